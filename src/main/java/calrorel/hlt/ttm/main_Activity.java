/*
 * Hosts three tabs inside a TabHost backed by this ActivityGroup's local activity manager:
 * tourism_ar_Activity, traffic_now_Activity and account_Activity, each labelled from
 * ttpConfig.TabsMenu. The GO_EVENT intent extra picks the starting tab, and the UPLOAD extra is
 * passed on to the account tab. Three custom buttons act as the tab bar. Each click switches
 * tabHost and restyles all three buttons through setSelected and setUnselected, which need the
 * matching button and strip layout id. Right after setup, a dialog offering Wi-Fi settings appears
 * if NtConnection reports no connection.
 */
package calrorel.hlt.ttm;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import calrorel.hlt.ttm.source.NtConnection;

public class main_Activity extends ActivityGroup
{

	/**
	 * A single Intent field is reassigned for each tab, so every tab spec keeps its own Intent
	 * object.
	 */
	Intent intent;

	ListView listView;
	String account;
	TabHost tabHost;

	@SuppressWarnings("deprecation")
	TabHost.TabSpec[] spec = new TabHost.TabSpec[3];

	int GO_EVENT = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final Button tab0 = (Button) findViewById(R.id.tab0);
		final Button tab1 = (Button) findViewById(R.id.tab1);
		final Button tab2 = (Button) findViewById(R.id.tab2);

		// Defaults to 0, the tourism tab, when the extra is missing; login_Activity passes 2.
		GO_EVENT = getIntent().getIntExtra("GO_EVENT", 0);

		// CAMERA MENU
		ImageButton camera_bt = (ImageButton) findViewById(R.id.camera_bt);
		camera_bt.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), Camera_Activity.class);
				startActivity(intent);
				finish();
			}

		});


		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup(this.getLocalActivityManager());

		// tab0
		intent = new Intent().setClass(this, tourism_ar_Activity.class);
		// The same string is used as both the tab tag and its indicator.
		spec[0] = tabHost.newTabSpec(
				getResources().getString(ttpConfig.TabsMenu[0])).setIndicator(
				getResources().getString(ttpConfig.TabsMenu[0])).setContent(
				intent);
		tab0.setText(getResources().getString(ttpConfig.TabsMenu[0]));
		tabHost.addTab(spec[0]);

		// tab1
		intent = new Intent().setClass(this, traffic_now_Activity.class);
		spec[1] = tabHost.newTabSpec(
				getResources().getString(ttpConfig.TabsMenu[1])).setIndicator(
				getResources().getString(ttpConfig.TabsMenu[1])).setContent(
				intent);
		tab1.setText(getResources().getString(ttpConfig.TabsMenu[1]));
		tabHost.addTab(spec[1]);

		// tab2
		intent = new Intent().setClass(this, account_Activity.class);
		// The UPLOAD flag defaults to false when the launching intent does not carry it.
		intent.putExtra("UPLOAD", getIntent().getBooleanExtra("UPLOAD", false));
		spec[2] = tabHost.newTabSpec(
				getResources().getString(ttpConfig.TabsMenu[2]))
				.setIndicator(
						getResources().getString(ttpConfig.TabsMenu[2]))
				.setContent(intent);
		tab2.setText(getResources().getString(ttpConfig.TabsMenu[2]));
		tabHost.addTab(spec[2]);

		// set view selected
		setUnselected(tab0, R.id.vtab0);
		setUnselected(tab1, R.id.vtab1);
		setUnselected(tab2, R.id.vtab2);

		// go to page
		tabHost.setCurrentTab(GO_EVENT);
		if (GO_EVENT == 0)
		{
			setSelected(tab0, R.id.vtab0);
		}
		else if (GO_EVENT == 1)
		{
			setSelected(tab1, R.id.vtab1);
		}
		else if (GO_EVENT == 2)
		{
			setSelected(tab2, R.id.vtab2);
		}

		// check online
		NtConnection connect = new NtConnection();
		// Connectivity is checked once, at creation; a later loss of connection shows no dialog.
		if (!connect.isOnline(main_Activity.this))
		{
			showOfflineDialog();
		}

		// CLICK EVENT
		tab0.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				tabHost.setCurrentTab(0);
				setSelected(tab0, R.id.vtab0);

				setUnselected(tab1, R.id.vtab1);

				setUnselected(tab2, R.id.vtab2);
			}
		});

		tab1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				tabHost.setCurrentTab(1);

				setUnselected(tab0, R.id.vtab0);
				setSelected(tab1, R.id.vtab1);
				setUnselected(tab2, R.id.vtab2);
			}
		});

		tab2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				tabHost.setCurrentTab(2);

				setUnselected(tab0, R.id.vtab0);
				setUnselected(tab1, R.id.vtab1);
				setSelected(tab2, R.id.vtab2);

			}
		});

	}

	void showOfflineDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(R.string.network_err_title);
		alertDialog.setMessage(getText(R.string.network_err_des));
		
		// The first button opens the system Wi-Fi settings. The second has an empty handler, so
		// pressing it only closes the dialog.
		alertDialog.setButton(
				getText(R.string.network_err_setting),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(
								Settings.ACTION_WIFI_SETTINGS));
					}
				});
		alertDialog.setButton2(getText(R.string.fb_form_backtoform),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
		alertDialog.show();
	}
	
	void notifyDialog(final String str)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * The button gets the selected drawable and the strip below it the dark blue colour. linear
	 * must be the id of a LinearLayout in this layout, otherwise the cast or the call fails.
	 */
	void setSelected(Button tabs, int linear)
	{
		tabs.setBackgroundResource(R.drawable.tab_bg_selected);
		LinearLayout btnLayout = (LinearLayout) findViewById(linear);
		btnLayout.setBackgroundResource(R.color.fontcolor_blue_dark);
	}

	/**
	 * This mirrors setSelected with the unselected drawable and a black strip.
	 */
	void setUnselected(Button tabs, int linear)
	{
		tabs.setBackgroundResource(R.drawable.tab_bg_unselected);
		LinearLayout btnLayout = (LinearLayout) findViewById(linear);
		btnLayout.setBackgroundResource(R.color.fontcolor_black);
	}

}
