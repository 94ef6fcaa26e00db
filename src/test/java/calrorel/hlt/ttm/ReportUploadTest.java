/*
 * Drives the camera, report, account and upload screens and coreService under Robolectric against
 * a local HTTP server that StandIn.start points the app's address settings at. The results are
 * read from the post log database, the server's answers, the TTPinfo preferences and the posted
 * notification. Each test gets a fresh server and an 80×60 JPEG in the cache as its report photo.
 * Helpers build the report screen with a simulated GPS fix, make the choices, submit, run the
 * upload service and read one post log column back as text.
 */
package calrorel.hlt.ttm;

import static calrorel.hlt.ttm.StandIn.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

import calrorel.hlt.ttm.service.coreService;
import calrorel.hlt.ttm.source.NtConnection;
import calrorel.hlt.ttm.source.sql_PostlogManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Photo, report, upload and account, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {
	/**
	 * Tests that stop the server themselves set this to null, so down() does not stop it a second
	 * time.
	 */
	StandInServer server;
	Application app;
	File pic;

	@Before
	public void up() throws Exception {
		server = StandIn.start();
		app = RuntimeEnvironment.getApplication();
		pic = new File(app.getCacheDir(), "p.jpg");
		// seed() stores this path, and report() passes it as the IMAGE extra.
		write(pic, 80, 60);
	}

	@After
	public void down() {
		if (server != null)
			server.stop();
	}

	/** The media provider the capture intent is checked against (see the brief). */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers any method with a Bundle whose EXTRA_STREAM is a file URI for the path given as
		 * arg; every other operation returns null or 0.
		 */
		public Bundle call(String m, String arg, Bundle e) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void takePhotoOpensReportWithSquarePhoto() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		Camera_Activity cam = Robolectric.setupActivity(Camera_Activity.class);
		Intent ask = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
		// The camera screen names the file the capture should fill; the test writes an 800×600
		// JPEG there itself.
		File f = new File(((Uri) ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(f, 800, 600);
		shadowOf(cam).receiveResult(ask, Activity.RESULT_OK, null);
		Intent go = shadowOf(cam).getNextStartedActivity();
		assertEquals(FbUpload_Activity.class.getName(), go.getComponent().getClassName());
		assertEquals(f.getAbsolutePath(), go.getStringExtra("IMAGE"));
		// After RESULT_OK the same file decodes as 612×612, so the screen rewrote the photo as a
		// square.
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		assertEquals(612, b.getWidth());
		assertEquals(612, b.getHeight());

		// A fresh screen whose capture is cancelled goes back to main_Activity with GO_EVENT 2
		// instead of the report.
		cam = Robolectric.setupActivity(Camera_Activity.class);
		shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		go = shadowOf(cam).getNextStartedActivity();
		assertEquals(main_Activity.class.getName(), go.getComponent().getClassName());
		assertEquals(2, go.getIntExtra("GO_EVENT", 0));
	}

	@Test
	public void reportIsSavedAsProcessing() throws Exception {
		signIn();
		FbUpload_Activity f = report();
		// The place menu starts open; clicking list position 1 picks a place and closes it.
		assertTrue(f.viewActionsContentView.isSecondaryMenuShowing());
		((ListView) f.findViewById(R.id.camview_location)).performItemClick(null, 1, 0);
		assertFalse(f.viewActionsContentView.isSecondaryMenuShowing());
		pick(f);
		((EditText) f.findViewById(R.id.fb_upload_choice_des)).setText("Flooded road");
		Intent go = submit(f);
		assertEquals(main_Activity.class.getName(), go.getComponent().getClassName());
		assertEquals(2, go.getIntExtra("GO_EVENT", 0));
		assertTrue(go.getBooleanExtra("UPLOAD", false));
		assertEquals("" + ttpConfig.POST_PROCESSING, col(13));
		// Columns 5, 6, 7, 11, 12 and 15 hold main choice 2, sub-choice 2 (the second radio item),
		// the description, the picked place's id and name, and mood 3.
		assertEquals("2|2|Flooded road|102|Wat Arun|3", col(5) + "|" + col(6) + "|" + col(7) + "|" + col(11) + "|" + col(12) + "|" + col(15));
	}

	@Test
	public void reportFormChecksCancelAndTypedPlace() throws Exception {
		signIn();
		FbUpload_Activity f = report();
		f.findViewById(R.id.fb_upload_submitbt).performClick();
		assertEquals(f.getString(R.string.error_report_notselect), ShadowToast.getTextOfLatestToast());
		f.onBackPressed(); // closes the place menu
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With the menu closed, the second back press opens the fb_form_title dialog; its positive
		// button leaves with no UPLOAD extra and saves no row, so the status column is empty.
		f.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.fb_form_title), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent go = next(f);
		assertEquals(main_Activity.class.getName(), go.getComponent().getClassName());
		assertEquals(2, go.getIntExtra("GO_EVENT", 0));
		assertFalse(go.hasExtra("UPLOAD"));
		assertEquals("", col(13));

		// A place typed into the search box instead of picked is saved under its typed name with
		// an id that starts with unknown_.
		f = report();
		((EditText) f.findViewById(R.id.fb_loc_searcheditext)).setText("Soi Cafe");
		f.findViewById(R.id.fb_loc_searchbt).performClick();
		pick(f);
		submit(f);
		assertEquals("Soi Cafe", col(12));
		assertTrue(col(11).startsWith("unknown_"));
		// The typed place then appears among the server's suggestions near 13.751, 100.49; text()
		// turns a failed request into "" so until keeps polling.
		until(() -> text(() -> new NtConnection().getSuggestPoi("13.751", "100.49")).contains("Soi Cafe"));
	}

	@Test
	public void accountUploadSendsQueuedReports() throws Exception {
		String id = signIn();
		seed(id, ttpConfig.POST_PROCESSING);
		main_Activity m = Robolectric.buildActivity(main_Activity.class,
				new Intent().putExtra("GO_EVENT", 2).putExtra("UPLOAD", true)).setup().get();
		// The account screen is built from the content intent of the tab main_Activity shows for
		// GO_EVENT 2.
		Intent tab = shadowOf(shadowOf((TabHost) m.findViewById(R.id.tabhost)).getCurrentTabSpec()).getContentAsIntent();
		Robolectric.buildActivity(account_Activity.class, tab).setup();
		// Creating that screen moved the row to POST_UPLOADING and asked for coreService; the test
		// runs that service with the same intent.
		assertEquals("" + ttpConfig.POST_UPLOADING, col(13));
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(coreService.class.getName(), svc.getComponent().getClassName());
		upload(svc);
		assertEquals("" + ttpConfig.POST_SUCESS, col(13));
		JSONObject p = new NtConnection().getPost(0).getJSONObject(0);
		assertEquals("Flood|ann|Grand Palace", p.getString("description") + "|" + p.getString("post_name") + "|" + p.getString("loc"));
	}

	@Test
	public void accountShowsUserReportsAndSendsPhotoOnce() throws Exception {
		String id = signIn();
		String img = Base64.encodeToString(Files.readAllBytes(pic.toPath()), Base64.DEFAULT);
		new NtConnection().fbPost(img, id, "ann", "0800", "2", "1", "Flood", "android", "13.75", "100.49", "0", "101", "Grand Palace", "1", "3", "0", null, null);
		// ACC_PHOTOUPLOADED false with an ACC_PHOTO stored makes the account screen send the
		// photo; the test waits for the flag to turn true and the server to hold a profile image.
		prefs().edit().putBoolean("ACC_PHOTOUPLOADED", false).putString("ACC_PHOTO", img).commit();
		account_Activity a = Robolectric.buildActivity(account_Activity.class).setup().get();
		assertEquals("Ann Lee", ((TextView) account_Activity.header.findViewById(R.id.account_view_header_name)).getText().toString());
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.traffic_now_list)).getRefreshableView();
		// The wrapped adapter is polled until it is a traffic_now_Adapter holding the one posted
		// report.
		until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof traffic_now_Adapter);
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// With one report row wrapped, position 2 of the wrapping adapter maps to that row, after
		// two header views.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Grand Palace", ((TextView) row.findViewById(R.id.traffic_now_listview_header)).getText().toString());
		until(() -> prefs().getBoolean("ACC_PHOTOUPLOADED", false));
		assertNotEquals("", new NtConnection().loginAccount("ann", "x").getJSONArray("data").getJSONObject(0).getString("imgprofile"));
	}

	@Test
	public void uploadMarksSuccessFailBannedAndCounts() throws Exception {
		String id = signIn();
		// Created first because upload() waits on the upload bar in account_Activity's static
		// header.
		Robolectric.buildActivity(account_Activity.class).setup();
		seed(id, ttpConfig.POST_UPLOADING);
		seed("99", ttpConfig.POST_UPLOADING); // unknown client: the server answers "false"
		File kept = pic;
		// The third row stores the path of a file that does not exist; pic is restored right
		// after.
		pic = new File(app.getCacheDir(), "deleted.jpg"); // a photo file that is gone
		seed(id, ttpConfig.POST_UPLOADING);
		pic = kept;
		upload(new Intent());
		// Rows read 1,0,0 (POST_SUCESS, then two POST_FAIL): the unknown client and the missing
		// photo failed, giving 1 finished and 2 failed.
		assertEquals("1,0,0", col(13));
		assertEquals("1 " + app.getString(R.string.service_des_subfinish) + " 2 " + app.getString(R.string.service_des_subfail), note());
		server.stop(); // no answer
		server = null;
		seed(id, ttpConfig.POST_UPLOADING);
		upload(new Intent());
		// Only the new POST_UPLOADING row is sent, and the counts cover this run alone: 0
		// finished, 1 failed.
		assertEquals("1,0,0,0", col(13));
		assertEquals("0 " + app.getString(R.string.service_des_subfinish) + " 1 " + app.getString(R.string.service_des_subfail), note());
		// A new server that bans ann makes the next row fail, and the notification text mentions
		// the ban.
		server = StandIn.start("ann");
		seed(id, ttpConfig.POST_UPLOADING);
		upload(new Intent());
		assertEquals("1,0,0,0,0", col(13));
		assertTrue(note(), note().contains("banned"));
	}

	@Test
	public void postLogStatusMoves() {
		seed("1", ttpConfig.POST_PROCESSING);
		seed("1", ttpConfig.POST_FAIL);
		seed("1", ttpConfig.POST_SUCESS);
		sql_PostlogManager m = new sql_PostlogManager(app);
		m.openPostlog();
		m.updatePostProcessingToUpload();
		// Only the POST_PROCESSING row moves to POST_UPLOADING, which reads 2; the fail row stays
		// 0 and the success row 1.
		assertEquals("2,0,1", col(13));
		m.openPostlog();
		m.updateAllFailToUpload();
		// The fail row moves to 2 as well; the success row stays 1.
		assertEquals("2,2,1", col(13));
		seed("1", ttpConfig.POST_PROCESSING);
		m.openPostlog();
		m.updatePostProcessingToFail();
		m.closePostlog();
		assertEquals("2,2,1,0", col(13));
	}

	@Test
	public void breakerStringPacksServicePiecesIntoLines() {
		Paint p = new Paint();
		p.setTextSize(20);
		// w is just wide enough for "aaa bbb" at text size 20, so the third piece starts a new
		// line.
		int w = (int) Math.ceil(p.measureText("aaa bbb"));
		assertEquals("aaa bbb\nccc", Util.breakerString("aaa bbb ccc", w, 20));
		server.stop();
		server = null;
		// With no server to split the text into pieces, breakerString returns it unchanged.
		assertEquals("aaa bbb ccc", Util.breakerString("aaa bbb ccc", w, 20));
	}

	String signIn() throws Exception {
		// Registers the user on the server and stores the returned id, user name, phone and names
		// under the ACC_ keys of TTPinfo.
		String id = new NtConnection().registerAccount("ann", "x", "0800", "Ann", "Lee", "a@b.c", "13.7", "100.5", "normal").getString("data");
		prefs().edit().putString("ACC_ID", id).putString("ACC_USER", "ann").putString("ACC_PHONENO", "0800")
				.putString("ACC_NAME", "Ann").putString("ACC_LASTNAME", "Lee").commit();
		return id;
	}

	android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("TTPinfo", 0);
	}

	FbUpload_Activity report() throws Exception {
		FbUpload_Activity f = Robolectric.buildActivity(FbUpload_Activity.class, new Intent().putExtra("IMAGE", pic.getPath())).setup().get();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(13.75);
		l.setLongitude(100.49);
		// A GPS fix stamped with the current time; the test then waits for the screen to fill its
		// place list with a fb_local_Adapter.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) f.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ListView list = f.findViewById(R.id.camview_location);
		until(() -> list.getAdapter() instanceof fb_local_Adapter);
		return f;
	}

	/** Main choice 2, its second sub-choice, the third mood. */
	void pick(Activity f) {
		f.findViewById(R.id.tourism_report_choice_2).performClick();
		((radioSingle_Item) ((ViewGroup) f.findViewById(R.id.fb_upload_choice_rg)).getChildAt(1)).mRadioButton.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.fb_upload_popup_emo3).performClick();
	}

	Intent submit(Activity f) throws Exception {
		f.findViewById(R.id.fb_upload_submitbt).performClick();
		return next(f);
	}

	Intent next(Activity f) throws Exception {
		// until idles the main looper between polls and fails after about 15 s.
		until(() -> shadowOf(f).peekNextStartedActivity() != null);
		return shadowOf(f).getNextStartedActivity();
	}

	void upload(Intent i) throws Exception {
		// Runs coreService with start id 1, then waits until the account header's upload bar has
		// height 0, which the tests take as the end of the run.
		Robolectric.buildService(coreService.class, i).create().startCommand(0, 1);
		View bar = account_Activity.header.findViewById(R.id.account_view_header_upload_ln);
		until(() -> bar.getLayoutParams().height == 0);
	}

	String note() {
		// Notification 1337 is the one whose text the upload tests compare.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	void seed(String cid, int status) {
		sql_PostlogManager m = new sql_PostlogManager(app);
		m.openPostlog();
		// Adds one row with the current pic path, the given client id and status, and fixed report
		// values: choice 2, sub-choice 1, mood 3, place 101.
		m.savePostlog(pic.getPath(), cid, "ann", "0800", "2", "1", "Flood", "13.75", "100.49", "0", "101", "Grand Palace", "" + status, "1", "3", false, null, null);
		m.closePostlog();
	}

	/** The values of one post log column, row by row. */
	String col(int c) {
		sql_PostlogManager m = new sql_PostlogManager(app);
		m.openPostlog();
		Cursor k = m.getAllPostlog();
		StringJoiner j = new StringJoiner(",");
		while (k.moveToNext())
			j.add(k.getString(c));
		m.closePostlog();
		// Values come in the order getAllPostlog returns the rows, joined by commas; with no rows
		// the result is "".
		return j.toString();
	}

	static String text(Callable<Object> c) {
		try {
			// Any exception, such as a failed request, gives "", so a polling condition stays
			// false instead of throwing.
			return String.valueOf(c.call());
		} catch (Exception e) {
			return "";
		}
	}

	static void write(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// A blank bitmap of the given size saved as JPEG at quality 90; the parent folder is made
		// first so that a capture path in a new folder can be written.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
