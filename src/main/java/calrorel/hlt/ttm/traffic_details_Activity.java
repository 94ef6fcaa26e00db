/*
 * Shows one traffic report handed over in intent extras: text fields fill the views, a map marker
 * is placed at the report's coordinates, and the photo is fetched off the UI thread. onCreate
 * reads every extra first, because the view setup and the image task below use those fields.
 * loadingTask calls downloadUrl on a background thread with the server prefix added to image_url,
 * then sets the image and hides the progress bar on the UI thread. The camera and home buttons
 * start another screen and finish this one, while the to_fb button starts FBWebviewActivity and
 * keeps this screen.
 */
package calrorel.hlt.ttm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;

public class traffic_details_Activity extends MapActivity {
	ImageView imgView;
	TextView detailsView;
	TextView directionView;
	TextView uploadtimeView;
	TextView fromuserView;

	String imageid;
	String post_name;
	String event;
	int rate;
	String eventlv;
	String eventdes;
	String direction;
	String uploadtime;
	Float latitude;
	Float longtitude;
	String loc;
	String image_url;
	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

	List<Overlay> mapOverlays;
	Drawable drawable;
	map_define_overlay itemizedOverlay;
	MapView mapView;
	MapController MapController;
	byte[] imgData;
	Button goto_fb;
	ProgressBar img_loading;
	TextView loctv;
	FrameLayout img_marge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_details_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// A string extra is null when the sender did not put it; loc and post_name are
		// null-checked below.
		event = getIntent().getStringExtra("event");
		eventlv = getIntent().getStringExtra("event_lv");
		eventdes = getIntent().getStringExtra("event_des");
		post_name = getIntent().getStringExtra("post_name");
		image_url = getIntent().getStringExtra("image_url");
		direction = getIntent().getStringExtra("direction");
		uploadtime = getIntent().getStringExtra("uploadtime");
		// Missing coordinates default to 0.0, which places the marker at latitude 0, longitude 0.
		latitude = getIntent().getFloatExtra("latitude", 0.0f);
		longtitude = getIntent().getFloatExtra("longtitude", 0.0f);
		rate = getIntent().getIntExtra("rate", 0);
		loc = getIntent().getStringExtra("loc");

		img_marge = (FrameLayout) findViewById(R.id.traffic_details_bgimg);
		imgView = (ImageView) findViewById(R.id.traffic_details_imgview);
		mapView = (MapView) findViewById(R.id.traffic_details_mapview);
		directionView = (TextView) findViewById(R.id.traffic_details_traffic_direction);
		loctv = (TextView) findViewById(R.id.traffic_details_loc);
		uploadtimeView = (TextView) findViewById(R.id.traffic_details_uploadtime);
		detailsView = (TextView) findViewById(R.id.traffic_details_traffic_details);
		ImageButton camera_bt = (ImageButton) findViewById(R.id.camera_bt);
		camera_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						Camera_Activity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so back from the camera
				// screen does not return here.
				finish();
			}
		});

		ImageButton root_bt = (ImageButton) findViewById(R.id.home_bt);
		root_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						main_Activity.class);
				// Passes GO_EVENT = 2 to main_Activity and then finishes this screen.
				intent.putExtra("GO_EVENT", 2);
				startActivity(intent);
				finish();
			}
		});

		goto_fb = (Button) findViewById(R.id.to_fb);
		goto_fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fb = new Intent(traffic_details_Activity.this,
						FBWebviewActivity.class);
				// Forwards the postid extra this screen was started with, read from the intent at
				// click time rather than stored in onCreate.
				fb.putExtra("postid", getIntent().getStringExtra("postid"));
				startActivity(fb);
			}
		});

		Log.d("img_url", image_url);
		// The task starts before img_loading is looked up below; this works because onPostExecute
		// is delivered on the UI thread only after onCreate has returned.
		new loadingTask(imgView, image_url).execute();

		// A loc of "0" counts as no location and leaves the label's layout text.
		if (loc != null && !loc.equals("0")) {
			loctv.setText(loc);
		}

		directionView.setText("");
		// Builds "<date label> <uploadtime> <from-user label>" and appends post_name only when it
		// is present.
		uploadtimeView.setText(getString(R.string.tourism_report_date) + " "
				+ uploadtime + "");
		uploadtimeView.append(" " + getString(R.string.tourism_now_fromuser));
		if (post_name != null) {
			uploadtimeView.append(" " + post_name);
		}
		// An empty description shows a single dash instead of a blank area.
		if (eventdes.equals("")) {
			detailsView.setText("-");
		} else {
			detailsView.setText(eventdes);
		}
		img_loading = (ProgressBar) findViewById(R.id.process_img);

		MapController = mapView.getController();
		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(ttpConfig.pointerDirection[0]);
		itemizedOverlay = new map_define_overlay(drawable);
		// GeoPoint takes integer microdegrees, so degrees are scaled by one million and truncated:
		// a latitude of 13.75 becomes 13750000.
		GeoPoint geo = new GeoPoint((int) (latitude * 1E6),
				(int) (longtitude * 1E6));
		OverlayItem overlayitem = new OverlayItem(geo, "Title", "Snipper");
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);
		// Centres the map on the marker at the configured zoom, with the built-in zoom buttons
		// turned off.
		MapController.animateTo(geo);
		MapController.setZoom(ttpConfig.zoomlv);
		mapView.setBuiltInZoomControls(false);

		ImageButton homeBt = (ImageButton) findViewById(R.id.pressback_bt);
		homeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Routes through onBackPressed so that this button and the hardware back key
				// behave the same.
				onBackPressed();

			}
		});
	}

	/**
	 * Fetches and decodes an image synchronously from the URL's content stream, returning null
	 * after printing the stack trace when the URL is malformed or the read fails. It does network
	 * work, so it must not run on the UI thread.
	 */
	public static Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream((InputStream) new URL(url)
					.getContent());

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Shows a short toast; posting through runOnUiThread lets background code call it.
	 */
	void notifyDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns null on any IOException. The connection is never disconnected here, and the caller
	 * owns the stream and closes it.
	 */
	private InputStream downloadUrl(String urlString) {
		URL uri;
		InputStream is = null;
		HttpURLConnection con = null;
		try {
			uri = new URL(urlString);
			con = (HttpURLConnection) uri.openConnection();
			// A stalled server is cut off after 15 seconds to connect or 10 seconds between reads,
			// and the resulting IOException gives a null return.
			con.setReadTimeout(10000 /* milliseconds */);
			con.setConnectTimeout(15000 /* milliseconds */);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			// getInputStream throws IOException for HTTP error statuses, so an error response also
			// gives a null return.
			con.connect();
			is = con.getInputStream();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Holds its target view and relative image path. The String result is always null, and the
	 * decoded Drawable reaches onPostExecute through field d, which AsyncTask makes visible on the
	 * UI thread.
	 */
	class loadingTask extends AsyncTask<Context, Integer, String> {
		ImageView imgView;
		Drawable d;
		String url;

		loadingTask(ImageView imgView, String url) {
			this.imgView = imgView;
			this.url = url;
		}

		@Override
		protected String doInBackground(Context... params) {
			InputStream is = downloadUrl(ttpConfig.SERVERIP + url);
			// The stream is closed only after decoding has read it.
			d = Drawable.createFromStream(is, "src");
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			imgView.setImageDrawable(d);
			// The progress bar is hidden whether or not a drawable was produced, so a failed
			// download does not leave the spinner running.
			img_loading.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; no route is drawn on this map.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back only finishes this screen and returns to whatever started it.
		this.finish();
	}

}
