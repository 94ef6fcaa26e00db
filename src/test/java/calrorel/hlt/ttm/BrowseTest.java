/*
 * Robolectric tests of the browsing screens, run against a server that StandIn starts before each
 * test. post registers an account and sends a report through NtConnection, and fix feeds a GPS
 * location. ptr, rows, shows and loc read the pull-to-refresh list through its header-wrapping
 * adapter. The tests cover tab switching, list order, the extras a tap passes to
 * traffic_details_Activity, the search panel, the details screen and the Facebook view.
 * listBranches drives paging, pull, retry and empty rows on both list screens, and tearDown
 * restores the defualt_limit it lowers.
 */
package calrorel.hlt.ttm;

import static calrorel.hlt.ttm.StandIn.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;

import calrorel.hlt.ttm.source.NtConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The main screen, latest reports, reports around a point, details and the Facebook view, and the lists' branches. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	StandInServer server;
	Application app;
	int limit = ttpConfig.defualt_limit;
	/**
	 * The rating post sends; one test sets it to "" to send a report without a rating.
	 */
	String rate = "3";

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
		ttpConfig.defualt_limit = limit;
	}

	// Registers "ann" (client 1) on first use and sends a report; the server numbers them 1, 2, ...
	void post(String wall, double lat, double lng, String loc) throws Exception {
		NtConnection c = new NtConnection();
		c.registerAccount("ann", "a9993e364706816aba3e25717850c26c9cd0d89d", "0812345678", "Ann", "Lee", "ann@mail.co", "13.7", "100.5", "normal");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A 40 by 30 JPEG, so a details screen that loads it shows a bitmap 40 pixels wide.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		// The fixed time lets the details test match uploadtime. wall decides whether the report
		// gets a Facebook link, as facebookViewLoadsWallLinkOrShowsError shows.
		assertEquals("true", c.fbPost(Base64.getEncoder().encodeToString(o.toByteArray()), "1", "ann", "0812345678", "1", "2", "about " + loc, "0",
				"" + lat, "" + lng, "0", "0", loc, "2024-01-01 10:00:00", rate, wall, "", "").getString("result"));
	}

	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	static PullToRefreshListView ptr(Activity a) {
		return (PullToRefreshListView) a.findViewById(R.id.traffic_now_list);
	}

	static ListAdapter rows(Activity a) {
		// The list's headers make it wrap the app's adapter in a HeaderViewListAdapter; this
		// unwraps it.
		return ((HeaderViewListAdapter) ptr(a).getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	static boolean shows(Activity a, int n) {
		// False while the spinner, empty or retry row is shown, because those rows come from other
		// adapter types.
		return rows(a) instanceof traffic_now_Adapter && rows(a).getCount() == n;
	}

	// Place name shown on data row i
	static String loc(Activity a, int i) {
		// Passing no recycled view makes the adapter build a fresh row to read.
		return ((TextView) rows(a).getView(i, null, null).findViewById(R.id.traffic_now_listview_header)).getText().toString();
	}

	static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// null when the view is not on screen, for example before the empty row appears.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static void pull(PullToRefreshListView p) {
		// A touch at x 20 is dragged from y 5 to y 150 and released, pulling the list down by 145
		// pixels.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}})
			p.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 20, e[1], 0));
	}

	static Intent tab(TabHost t) {
		return shadowOf(shadowOf(t).getCurrentTabSpec()).getContentAsIntent();
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mainScreenTabsCameraAndOfflineDialog() {
		// These extras make main open on tab 2 and pass UPLOAD on to account_Activity.
		main_Activity m = Robolectric.buildActivity(main_Activity.class, new Intent().putExtra("GO_EVENT", 2).putExtra("UPLOAD", true)).setup().get();
		TabHost t = m.findViewById(R.id.tabhost);
		Intent i = tab(t);
		assertEquals(2, t.getCurrentTab());
		assertEquals(account_Activity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("UPLOAD", false));
		// With a network, main shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		int[] tabs = {R.id.tab0, R.id.tab1, R.id.tab2};
		Class<?>[] screens = {tourism_ar_Activity.class, traffic_now_Activity.class, account_Activity.class};
		for (int k = 0; k < 3; k++) {
			m.findViewById(tabs[k]).performClick();
			assertEquals(k, t.getCurrentTab());
			assertEquals(screens[k].getName(), tab(t).getComponent().getClassName());
		}
		m.findViewById(R.id.camera_bt).performClick();
		assertEquals(Camera_Activity.class.getName(), next(m).getComponent().getClassName());
		// Opening the camera also finishes main.
		assertTrue(m.isFinishing());

		// With no active network, a new main screen shows the network error dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(main_Activity.class).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.network_err_title), shadowOf(d).getTitle().toString());
	}

	@Test
	public void latestReportsNewestFirstAndTapOpensDetails() throws Exception {
		rate = ""; // no mood: the first emoticon
		post("0", 13.7, 100.5, "Old Town");
		rate = "3";
		post("0", 13.8, 100.6, "River Pier");
		traffic_now_Activity a = Robolectric.setupActivity(traffic_now_Activity.class);
		until(() -> shows(a, 2));
		assertEquals("River Pier", loc(a, 0));
		assertEquals("Old Town", loc(a, 1));
		ListView l = ptr(a).getRefreshableView();
		l.performItemClick(null, 1, 0); // row 0 of the data, after the pull-to-refresh header
		Intent i = next(a);
		assertEquals(traffic_details_Activity.class.getName(), i.getComponent().getClassName());
		// The newer report comes first, and the server numbers reports in order, so row 0 is
		// report 2.
		assertEquals("2", i.getStringExtra("postid"));
		assertEquals("about River Pier", i.getStringExtra("event_des"));
		assertEquals(a.getString(R.string.tourism_report_choice_1), i.getStringExtra("event"));
		assertEquals(a.getString(R.string.tourism_report_choice_1_1), i.getStringExtra("event_lv"));
		assertEquals(13.8f, i.getFloatExtra("latitude", 0), 0);
		assertEquals(100.6f, i.getFloatExtra("longtitude", 0), 0);
		assertEquals(3, i.getIntExtra("rate", 0));
		assertEquals("ann", i.getStringExtra("post_name"));
		assertEquals("images/2.jpg", i.getStringExtra("image_url"));
		l.performItemClick(null, 2, 0);
		// The older report was sent without a rating, so it opens with rate 0.
		assertEquals(0, next(a).getIntExtra("rate", -1));
	}

	// The device's geocoder fails (Robolectric's only answers after a minute)
	@Implements(Geocoder.class)
	public static class NoGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			throw new IOException("no geocoder");
		}
	}

	@Test
	@Config(shadows = NoGeocoder.class)
	public void reportsAroundPointSearchPanelAndTap() throws Exception {
		// From the fix at latitude 13.70, Far, Near and Mid lie 0.10, 0.01 and 0.05 degrees away,
		// so the list orders them Near, Mid, Far.
		post("0", 13.80, 100.5, "Far");
		post("0", 13.71, 100.5, "Near");
		post("0", 13.75, 100.5, "Mid");
		tourism_ar_Activity a = Robolectric.setupActivity(tourism_ar_Activity.class);
		fix(13.70, 100.5);
		until(() -> shows(a, 3));
		assertEquals("Near Mid Far", loc(a, 0) + " " + loc(a, 1) + " " + loc(a, 2));
		a.findViewById(R.id.btn_mylocation).performClick();
		// From 13.81 the distances become 0.01, 0.10 and 0.06, so the order turns to Far, Mid,
		// Near.
		fix(13.81, 100.5);
		until(() -> shows(a, 3) && loc(a, 0).equals("Far"));
		assertEquals("Mid", loc(a, 1));
		// Position 2 is Far, the first report sent, hence postid 1.
		ptr(a).getRefreshableView().performItemClick(null, 2, 0); // after the pull-to-refresh and map headers
		assertEquals("1", next(a).getStringExtra("postid"));

		Button panel = a.findViewById(R.id.tourism_define_bt);
		View place = a.findViewById(R.id.findplace_layout);
		// The panel opens to the map's height plus 50.
		int open = a.findViewById(R.id.tourism_define_mapview).getLayoutParams().height + 50;
		panel.performClick();
		until(() -> place.getLayoutParams().height == open);
		assertEquals(a.getString(R.string.tourism_ar_define_srch_close_txt), panel.getText().toString());
		panel.performClick();
		// A second click shrinks the panel back to 0.
		until(() -> place.getLayoutParams().height == 0);

		((EditText) a.findViewById(R.id.edt_search)).setText("Atlantis");
		// With the geocoder failing, the search shows the error toast and leaves the empty-list
		// row.
		a.findViewById(R.id.btn_search).performClick();
		until(() -> a.getString(R.string.tourism_ar_define_err_txt).equals(ShadowToast.getTextOfLatestToast()));
		until(() -> a.getString(R.string.loading_empty_now).equals(text(a, R.id.loading_empty_txt)));

		// The define screen shows the map only, with no report list.
		Activity d = Robolectric.setupActivity(tourism_ar_define_Activity.class);
		assertNotNull(d.findViewById(R.id.tourism_define_mapview));
		assertNull(d.findViewById(R.id.traffic_now_list));
	}

	@Test
	public void detailsShowPhotoTextMarkerAndButtons() throws Exception {
		post("0", 13.75, 100.49, "Grand Palace");
		Intent in = new Intent().putExtra("postid", "1").putExtra("event_des", "about Grand Palace").putExtra("uploadtime", "2024-01-01 10:00:00")
				.putExtra("post_name", "ann").putExtra("loc", "Grand Palace").putExtra("image_url", "images/1.jpg")
				.putExtra("latitude", 13.75f).putExtra("longtitude", 100.49f);
		traffic_details_Activity a = Robolectric.buildActivity(traffic_details_Activity.class, in).setup().get();
		// The wait ends when the progress image is gone; the photo is read after that.
		until(() -> a.findViewById(R.id.process_img).getVisibility() == View.GONE);
		Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.traffic_details_imgview)).getDrawable()).getBitmap();
		// 40 is the width post gave the JPEG.
		assertEquals(40, b.getWidth());
		assertEquals("about Grand Palace", text(a, R.id.traffic_details_traffic_details));
		assertEquals("Grand Palace", text(a, R.id.traffic_details_loc));
		assertTrue(text(a, R.id.traffic_details_uploadtime).contains("2024-01-01 10:00:00") && text(a, R.id.traffic_details_uploadtime).endsWith(" ann"));
		assertEquals(1, a.itemizedOverlay.size());
		assertEquals((int) (13.75f * 1E6), a.itemizedOverlay.createItem(0).getPoint().getLatitudeE6());
		assertEquals((int) (100.49f * 1E6), a.itemizedOverlay.createItem(0).getPoint().getLongitudeE6());

		a.findViewById(R.id.to_fb).performClick();
		Intent i = next(a);
		assertEquals(FBWebviewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("postid"));
		a.findViewById(R.id.home_bt).performClick();
		i = next(a);
		assertEquals(main_Activity.class.getName(), i.getComponent().getClassName());
		// The home button opens main on tab 2.
		assertEquals(2, i.getIntExtra("GO_EVENT", 0));
		a.findViewById(R.id.camera_bt).performClick();
		assertEquals(Camera_Activity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void facebookViewLoadsWallLinkOrShowsError() throws Exception {
		post("1", 13.7, 100.5, "Wall");
		post("0", 13.7, 100.5, "No wall");
		FBWebviewActivity a = Robolectric.buildActivity(FBWebviewActivity.class, new Intent().putExtra("postid", "1")).setup().get();
		WebView w = a.findViewById(R.id.fb_webview);
		until(() -> shadowOf(w).getLastLoadedUrl() != null);
		// Report 1 was sent with wall "1", so the server has a link for it at /wall/1.
		assertEquals("http://127.0.0.1:" + server.port() + "/wall/1", shadowOf(w).getLastLoadedUrl());
		assertNull(ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(FBWebviewActivity.class, new Intent().putExtra("postid", "2")).setup();
		// Report 2 was sent with wall "0" and has no link, so the screen shows the connection
		// error.
		until(() -> app.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
	}

	// Waits for the app's fetches that have started, then for their answers on the main thread.
	static void settle() throws Exception {
		boolean[] done = {false};
		// SERIAL_EXECUTOR runs tasks one after another, so this flag is set only after every task
		// queued before it has run.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		until(() -> done[0]);
		until(() -> true);
	}

	// Last row: the next page at offset + defualt_limit, appended, one fetch at a time; a failed page
	// shows the retry row, whose button loads it again. Pull: the first page again (at 0), dropping a
	// page still loading. No answer: the retry row; an empty answer: the empty row.
	void listBranches(Class<? extends Activity> c) throws Exception {
		// With a page limit of 8, twelve reports give a first page of 8 rows and a second page of
		// 4.
		ttpConfig.defualt_limit = 8;
		for (int i = 1; i <= 12; i++)
			post("0", 13.7 + i / 100.0, 100.5, "P" + i);
		Activity a = Robolectric.setupActivity(c);
		fix(13.7, 100.5);
		until(() -> shows(a, 8));
		PullToRefreshListView p = ptr(a);
		ListView l = p.getRefreshableView();
		String first = loc(a, 0);
		int idle = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		// Each scroll call shows the last row. The first call starts the next page and adds the
		// footer; the second finds that fetch running and starts nothing, so only one footer is
		// present.
		p.onScroll(l, 0, 20, 21);
		p.onScrollStateChanged(l, idle);
		p.onScroll(l, 0, 21, 22);
		p.onScrollStateChanged(l, idle);
		assertEquals(1, l.getFooterViewsCount());
		// Pulling while that page loads asks for the first page again. The page still loading is
		// dropped, so 8 rows remain, with the same first row and no footer.
		pull(p);
		settle();
		assertTrue(shows(a, 8));
		assertEquals(first, loc(a, 0));
		assertEquals(0, l.getFooterViewsCount());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// Offline, reaching the end gives a null page and the retry row.
		shadowOf(cm).setActiveNetworkInfo(null);
		l.setSelection(l.getCount() - 1);
		until(() -> true);
		p.onScrollStateChanged(l, idle);
		until(() -> a.findViewById(R.id.refresh_bt) != null);
		shadowOf(cm).setActiveNetworkInfo(net);
		// With the network back, retry asks for offset 8 again and adds the last 4 rows, 12 in
		// all.
		a.findViewById(R.id.refresh_bt).performClick();
		until(() -> shows(a, 12));
		l.setSelection(0);
		until(() -> true);
		// A pull loads only the first page, back to 8 rows.
		pull(p);
		until(() -> shows(a, 8));
		server.stop();
		// With the server stopped, the pull gets no answer and shows the retry row.
		pull(p);
		until(() -> a.findViewById(R.id.refresh_bt) != null);
		server = StandIn.start();
		// The new server holds no reports, so retry gives the empty row.
		a.findViewById(R.id.refresh_bt).performClick();
		until(() -> a.getString(R.string.loading_empty_now).equals(text(a, R.id.loading_empty_txt)));
	}

	@Test
	public void latestListBranches() throws Exception {
		listBranches(traffic_now_Activity.class);
	}

	@Test
	public void aroundListBranches() throws Exception {
		listBranches(tourism_ar_Activity.class);
	}
}
