/*
 * Logs a user in by hashing the typed password with SHA1, turning the digest into a string, and
 * sending it with the username from a background task. On success, the account record in the
 * server response is written to the "TTPinfo" preferences and main_Activity opens on tab 2. Every
 * failure becomes a short toast through notifyDialog, which posts to the UI thread so
 * doInBackground can call it. Both the home button and system back return to splash_Activity and
 * finish this screen. The progress dialog opened in onPreExecute is closed in onPostExecute.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import calrorel.hlt.secure.bytesToHex;
import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class login_Activity extends Activity
{
	/**
	 * These fields hold the text last read from the inputs when login was pressed.
	 */
	String user, pw;
	EditText username, password;

	/**
	 * This is assigned only after a successful login, just before the account fields are written.
	 */
	SharedPreferences TTPinfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_view);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final Button login_Bt = (Button) findViewById(R.id.login_bt_sumbit);
		username = (EditText) findViewById(R.id.login_edittxt_username);
		password = (EditText) findViewById(R.id.login_edittxt_password);

		// HOME BUTTON
		ImageButton homeBt = (ImageButton) findViewById(R.id.pressback_bt);
		homeBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login_Activity.this.onBackPressed();
			}
		});

		
		// LOGIN
		login_Bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				user = username.getText().toString();
				pw = password.getText().toString();

				// An empty username or an empty password shows the same toast, and no request is
				// sent.
				if (!user.equals(""))
				{
					if (!pw.equals(""))
					{
						try
						{
							// new SHA1
							MessageDigest md = MessageDigest.getInstance("SHA1");
							// getBytes uses the platform default charset, so the digest of a
							// non-ASCII password depends on that charset.
							md.update(pw.getBytes());
							// Only this converted digest is handed to loginProcess, never the
							// typed text.
							String pwSHA1 = new bytesToHex().asString(md.digest());

							new loginProcess(user, pwSHA1).execute();
						}
						catch (NoSuchAlgorithmException e)
						{
							// If SHA1 is unavailable, only a stack trace is printed; no request is
							// sent and no message is shown.
							e.printStackTrace();
						}

					}
					else
					{
						notifyDialog(getResources().getString(R.string.reg_fill_all));
					}
				}
				else
				{
					notifyDialog(getResources().getString(R.string.reg_fill_all));
				}
			}
		});

	}

	/**
	 * Posts the toast through runOnUiThread, so it can be called from the background thread in
	 * loginProcess.
	 */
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

	@Override
	public void onBackPressed()
	{
		// Back navigation goes explicitly to splash_Activity and finishes this activity instead of
		// using the default back behaviour.
		Intent intent = new Intent(this, splash_Activity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The Context parameters and the String result are not used; doInBackground always returns
	 * null and does all its work as side effects.
	 */
	class loginProcess extends AsyncTask<Context, Integer, String>
	{
		String user;
		String pw;

		loginProcess(String user, String pw)
		{
			this.user = user;
			this.pw = pw;
		}

		ProgressDialog pDialog;

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute()
		{
			pDialog = new ProgressDialog(login_Activity.this); // pDialog(Progress
																// dialog) เป็นตัวแปลที่ใช้เปิดป๊อปอัพ
																// ที่บอกให้ผู้ใช้งานรู้ว่ากำลังทำงานอะไรอยู่
			pDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading_loading));
			pDialog.setIndeterminate(false);
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params)
		{
			NtConnection connect = new NtConnection();

			// When there is no connection, only the error_connection toast is shown and no request
			// is made.
			if (connect.isOnline(getApplicationContext()))
			{
				try
				{
					JSONObject json = connect.loginAccount(user, pw);

					if (json != null)
					{
						try
						{
							// The server's "result" value is compared as the string "true", not as
							// a JSON boolean.
							if (json.getString("result").equals("true"))
							{
								// The "data" field holds a JSON array encoded as a string; the
								// account record is its first element.
								JSONArray data = new JSONArray(json.getString("data"));
								JSONObject obj = data.getJSONObject(0);

								TTPinfo = getSharedPreferences("TTPinfo", MODE_PRIVATE);

								SharedPreferences.Editor editor = TTPinfo.edit();
								// Every getString below runs before commit, so a missing key
								// throws JSONException before any preference is saved.
								editor.putBoolean("ACC_HAVE", true);
								editor.putString("ACC_ID", obj.getString("id"));
								editor.putString("ACC_USER", user);
								// ACC_PW receives the hashed string held by this task, not the
								// typed password.
								editor.putString("ACC_PW", pw);
								editor.putString("ACC_NAME", obj.getString("f_name"));
								editor.putString("ACC_LASTNAME", obj.getString("l_name"));
								editor.putString("ACC_PHONENO", obj.getString("phone"));
								editor.putString("ACC_EMAIL", obj.getString("email"));

								editor.putString("ACC_LAT", obj.getString("latitude"));
								editor.putString("ACC_LONG", obj.getString("longtitude"));
								editor.commit();

								Log.d("LOGIN", "SUCCESS");
								
								// go to page
								Intent intent = new Intent(login_Activity.this, main_Activity.class);
								// GO_EVENT 2 makes main_Activity open the account tab.
								intent.putExtra("GO_EVENT", 2);
								startActivity(intent);
								finish();
							}
							else
							{
								// On a failed login, the server's "data" string is shown to the
								// user as the message.
								notifyDialog(json.getString("data"));
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
							notifyDialog(getApplicationContext().getResources().getString(R.string.error_crash));
						}
					}
					else
					{
						notifyDialog(getApplicationContext().getResources().getString(R.string.error_crash));
					}
				}
				catch (UnsupportedEncodingException e1)
				{
					notifyDialog(getApplicationContext().getResources().getString(R.string.error_crash));
				}
			}
			else
			{
				notifyDialog(getApplicationContext().getResources().getString(R.string.error_connection));
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// This runs after doInBackground returns on any of its handled paths, so the blocking
			// dialog is always closed.
			pDialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
