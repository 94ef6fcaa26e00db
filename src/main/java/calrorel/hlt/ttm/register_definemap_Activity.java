/*
 * Lets the user choose the location to register with, on a map that shows one marker. The marker
 * starts at the ttpConfig default position. When online, it moves to the device fix from
 * NtLocationService, and each tap moves it again through register_definemap_overlay. A progress
 * dialog covers the wait for the fix. Next reads the marker's current point and passes it in
 * degrees to register_Activity.
 */
package calrorel.hlt.ttm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import calrorel.hlt.ttm.source.NtConnection;
import calrorel.hlt.ttm.source.NtLocationService;
import calrorel.hlt.ttm.source.NtLocationService.LocationResult;

public class register_definemap_Activity extends MapActivity {

	MapView mapView;
	List<Overlay> mapOverlays;
	MapController MapController;
	Drawable drawable;
	register_definemap_overlay itemizedOverlay;
	
	/**
	 * Start at the defaults and take the fix when one arrives; the next button reads the marker
	 * rather than these fields.
	 */
	double GPSlat;
	double GPSlong;

	ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_definemap_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		GPSlat = ttpConfig.Default_lat;
		GPSlong = ttpConfig.Default_lng;

		Button next = (Button) findViewById(R.id.acc_bt_nextpage);
		mapView = (MapView) findViewById(R.id.acc_mapview_map);

		ImageButton homeBt = (ImageButton) findViewById(R.id.pressback_bt);
		homeBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		// GeoPoint stores microdegrees as int, so a latitude of 13.75 becomes 13750000 and digits
		// beyond the sixth decimal are dropped.
		GeoPoint geo = new GeoPoint((int) (GPSlat * 1E6),
				(int) (GPSlong * 1E6));

		MapController = mapView.getController();
		MapController.animateTo(geo);
		MapController.setZoom(ttpConfig.zoomlv_Reg);

		// add zoom
		mapView.setBuiltInZoomControls(true);

		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(
				R.drawable.map_pointer_default);

		// The overlay keeps at most one item, since addOverlay clears it first.
		itemizedOverlay = new register_definemap_overlay(drawable);

		OverlayItem overlayitem = new OverlayItem(geo, "Title", "Snipper");

		itemizedOverlay.addOverlay(overlayitem);

		mapOverlays.add(itemizedOverlay);

		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getApplicationContext().getResources().getString(
				R.string.loading_loading));

		pDialog.setIndeterminate(false);
		// Cancelable, so the user can close it and place the marker by hand if no fix comes.
		pDialog.setCancelable(true);
		pDialog.show();

		// get user location
		NtConnection connect = new NtConnection();

		if (connect.isOnline(this)) {

			// Called by NtLocationService with the fix, or with null when none could be found.
			LocationResult locationResult = new LocationResult() {
				@Override
				public void gotLocation(Location location) {
					if (location != null) {

						Log.d("MAP", location.getLatitude() + ","
								+ location.getLongitude());

						GPSlat = location.getLatitude();
						GPSlong = location.getLongitude();

						GeoPoint geo = new GeoPoint((int) (GPSlat * 1E6),
								(int) (GPSlong * 1E6));

						MapController.animateTo(geo);
						OverlayItem overlayitem = new OverlayItem(geo, "Title",
								"Snipper");

						// Replaces the default marker with the fix.
						itemizedOverlay.addOverlay(overlayitem);

						mapView.invalidate();

						pDialog.dismiss();

					}

					else {

						notifyDialog(getResources().getString(
								R.string.error_cantgetlocation));
						// The marker stays at its current point, so Next still has a location.
						pDialog.dismiss();
					}
				}
			};
			NtLocationService myLocation = new NtLocationService();

			myLocation.getLocation(this, locationResult);
		}

		else {

			// no connection

			notifyDialog(getResources()
					.getString(R.string.error_cantgetlocation));
			pDialog.dismiss();
		}

		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(register_definemap_Activity.this,
						register_Activity.class);
				// the marker holds the fix or the point the user tapped
				GeoPoint point = itemizedOverlay.createItem(0).getPoint();
				// Converts microdegrees back to degrees, e.g. 13750000 / 1E6 = 13.75.
				intent.putExtra("LATITUDE", point.getLatitudeE6() / 1E6);
				intent.putExtra("LONGTITUDE", point.getLongitudeE6() / 1E6);

				startActivity(intent);
				finish();

			}

		});

	}

	void notifyDialog(final String message) {
		// Toasts must be shown from the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT);
				t.show();
			}
		});
	}

	/**
	 * Goes back to the splash screen rather than the previous activity, finishing this one.
	 */
	@Override
	public void onBackPressed() {

		Intent intent = new Intent(register_definemap_Activity.this,
				splash_Activity.class);
		startActivity(intent);

		this.finish();

	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	

}
