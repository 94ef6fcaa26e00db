/*
 * Robolectric tests of starting, logging in, registering and Facebook sign-up. Each test runs
 * against a server that StandIn starts before it; afterwards the server is stopped and the
 * Facebook session account is cleared. Helpers register and log in straight through NtConnection
 * with SHA1-hex passwords, fill form fields by id, and wait for a given toast. Another helper
 * checks that a screen hands over to main_Activity with a saved account. The tests drive the
 * screens and then check both the TTPinfo preferences and what the server stored.
 */
package calrorel.hlt.ttm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import calrorel.hlt.secure.bytesToHex;
import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Start, log in, register and Facebook sign-up, and their form checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Each pair is a screen and its sign-in button, so the login tests run the same steps on
	 * splash_Activity and on login_Activity.
	 */
	static final Object[][] LOGIN = {{splash_Activity.class, R.id.splash_bt_login}, {login_Activity.class, R.id.login_bt_sumbit}};
	/**
	 * The order of the register form fields. The values passed to type and the indexes in
	 * registerFormChecks follow it: 0 is the user name, 5 the phone and 6 the email.
	 */
	static final int[] FORM = {R.id.acc_edittxt_username, R.id.acc_edittxt_password, R.id.acc_edittxt_repassword, R.id.acc_edittxt_name, R.id.acc_edittxt_sir, R.id.acc_edittxt_phoneno, R.id.acc_edittxt_email};
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		Session.setAccount(null);
		server.stop();
	}

	/**
	 * A SHA1 digest as lower-case hex, the form logInOnSplashAndLoginScreen expects the app to
	 * save as ACC_PW.
	 */
	static String sha(String s) throws Exception {
		return new bytesToHex().asString(MessageDigest.getInstance("SHA1").digest(s.getBytes()));
	}

	/**
	 * Registers through NtConnection without any screen and returns the new account id from the
	 * answer's "data" field.
	 */
	static String reg(String user) throws Exception {
		return new NtConnection().registerAccount(user, sha("secret1"), "0812345678", "Anna", "Lee", "anna@mail.example", "13.7", "100.5", "ttm").getString("data");
	}

	/**
	 * The first account record of a login answer, used to read what the server stored.
	 */
	static JSONObject account(String user, String pw) throws Exception {
		return new NtConnection().loginAccount(user, sha(pw)).getJSONArray("data").getJSONObject(0);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TTPinfo", Context.MODE_PRIVATE);
	}

	/**
	 * Field ids[i] gets v[i]; v needs at least as many values as ids has.
	 */
	static void type(Activity a, int[] ids, String... v) {
		for (int i = 0; i < ids.length; i++)
			((EditText) a.findViewById(ids[i])).setText(v[i]);
	}

	static void logIn(Activity a, int bt, String user, String pw) {
		type(a, new int[] {R.id.login_edittxt_username, R.id.login_edittxt_password}, user, pw);
		a.findViewById(bt).performClick();
	}

	static void toast(Object msg) throws Exception {
		// An Integer is a string resource id and anything else is literal text, so server messages
		// can be matched as they are.
		String s = msg instanceof Integer ? RuntimeEnvironment.getApplication().getString((Integer) msg) : (String) msg;
		StandIn.until(() -> s.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The screen closes, main_Activity opens on tab 2 and the account is saved. */
	static void toMain(Activity a) throws Exception {
		// Sign-in answers come over the network, so the check waits until the screen finishes
		// before it reads the intent the screen started.
		StandIn.until(a::isFinishing);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(main_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("GO_EVENT", 0));
		assertTrue(prefs().getBoolean("ACC_HAVE", false));
	}

	@Test
	public void startShowsFormOrOpensMainWithSavedAccount() throws Exception {
		Activity a = Robolectric.setupActivity(splash_Activity.class);
		for (int id : new int[] {R.id.login_edittxt_username, R.id.login_edittxt_password, R.id.splash_bt_login, R.id.splash_bt_register, R.id.splash_bt_facebook})
			assertTrue(a.findViewById(id).isShown());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		// With ACC_HAVE saved, a new splash goes straight to main.
		prefs().edit().putBoolean("ACC_HAVE", true).commit();
		toMain(Robolectric.setupActivity(splash_Activity.class));
	}

	@Test
	public void logInOnSplashAndLoginScreen() throws Exception {
		String id = reg("anna");
		// a profile photo that the server takes but the device cannot decode
		BufferedImage tiff = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(tiff, "tiff", o);
		// Uploaded before logging in, so the login answer carries this photo.
		assertTrue(new NtConnection().uploadProfileImage(id, Base64.encodeToString(o.toByteArray(), Base64.DEFAULT)));
		for (Object[] s : LOGIN) {
			prefs().edit().clear().commit();
			Activity a = Robolectric.setupActivity((Class<? extends Activity>) s[0]);
			logIn(a, (Integer) s[1], "anna", "secret1");
			toMain(a);
			assertEquals(id, prefs().getString("ACC_ID", null));
			assertEquals("Anna", prefs().getString("ACC_NAME", null));
			assertEquals(sha("secret1"), prefs().getString("ACC_PW", null));
			// A photo that does not decode is not saved.
			assertNull(prefs().getString("ACC_PHOTO", null));
		}
	}

	@Test
	public void logInFormChecks() throws Exception {
		reg("anna");
		for (Object[] s : LOGIN) {
			Activity a = Robolectric.setupActivity((Class<? extends Activity>) s[0]);
			int bt = (Integer) s[1];
			// Empty fields give the fill-all toast before any request; the wrong password gets the
			// server's own message text.
			logIn(a, bt, "", "secret1");
			toast(R.string.reg_fill_all);
			logIn(a, bt, "anna", "");
			toast(R.string.reg_fill_all);
			logIn(a, bt, "anna", "secret2");
			toast("Wrong user name or password");
			assertFalse(a.isFinishing());
			assertFalse(prefs().getBoolean("ACC_HAVE", false));
		}
	}

	@Test
	public void registerFromTappedMapPoint() throws Exception {
		Activity m = Robolectric.setupActivity(register_definemap_Activity.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.8);
		fix.setLongitude(100.6);
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = m.findViewById(R.id.acc_mapview_map);
		int x = map.getWidth() / 4, y = map.getHeight() / 4;
		GeoPoint p = map.getProjection().fromPixels(x, y);
		double lat = p.getLatitudeE6() / 1E6, lng = p.getLongitudeE6() / 1E6;
		// The tapped quarter point differs from the fix by more than 0.001 degrees on both axes,
		// so the checks below can tell which of the two the app used.
		assertTrue(Math.abs(lat - 13.8) > 1e-3 && Math.abs(lng - 100.6) > 1e-3);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		m.findViewById(R.id.acc_bt_nextpage).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(register_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals(lat, i.getDoubleExtra("LATITUDE", 0), 1e-9);
		assertEquals(lng, i.getDoubleExtra("LONGTITUDE", 0), 1e-9);

		// Built from the map screen's intent so register_Activity receives the chosen coordinates.
		Activity r = Robolectric.buildActivity(register_Activity.class, i).setup().get();
		type(r, FORM, "bob", "secret1", "secret1", "Bob", "Ray", "0811111111", "bob@mail.example");
		r.findViewById(R.id.acc_bt_sumbit).performClick();
		toMain(r);
		JSONObject d = account("bob", "secret1");
		assertEquals(lat, d.getDouble("latitude"), 1e-9);
		assertEquals(lng, d.getDouble("longtitude"), 1e-9);
		assertEquals(d.getString("id"), prefs().getString("ACC_ID", null));
		assertEquals(String.valueOf(lat), prefs().getString("ACC_LAT", null));
	}

	@Test
	public void registerFormChecks() throws Exception {
		reg("anna");
		Activity r = Robolectric.setupActivity(register_Activity.class);
		String[] ok = {"bob", "secret1", "secret1", "Bob", "Ray", "0811111111", "bob@mail.example"};
		// Each case is an index into ok, a new value and the expected toast. "bob@mail" lacks the
		// dot and letter ending that regexPackage's email pattern needs. "bo b" has a space the
		// user name pattern rejects. "anna" was registered above, so the server's taken message is
		// expected.
		Object[][] cases = {{5, "", R.string.reg_fill_all}, {1, "abcd", R.string.acc_pw_hint}, {2, "secret2", R.string.reg_pw_notmatch}, {6, "bob@mail", R.string.reg_email_notavailable}, {0, "bo b", R.string.reg_username_notavailable}, {0, "anna", "The user name anna is taken"}};
		for (Object[] c : cases) {
			// Cloned so each case differs from ok in one field only.
			String[] v = ok.clone();
			v[(Integer) c[0]] = (String) c[1];
			type(r, FORM, v);
			r.findViewById(R.id.acc_bt_sumbit).performClick();
			toast(c[2]);
		}
		assertFalse(r.isFinishing());
		assertFalse(prefs().getBoolean("ACC_HAVE", false));
	}

	@Test
	public void facebookSignUp() throws Exception {
		Session.setAccount(new GraphUser("4242", "fbuser", "Fay", "Bee", "fay@mail.example"));
		Activity a = Robolectric.setupActivity(splash_Activity.class);
		a.findViewById(R.id.splash_bt_facebook).performClick();
		toMain(a);
		SharedPreferences p = prefs();
		byte[] photo = Base64.decode(p.getString("ACC_PHOTO", ""), Base64.DEFAULT);
		// The Facebook picture is kept as Base64 and must decode, here to a width of 64.
		assertEquals(64, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		// Stays false until account_Activity's upload succeeds.
		assertFalse(p.getBoolean("ACC_PHOTOUPLOADED", true));
		assertEquals("4242", p.getString("FB_ID", null));
		// Registering fbuser again through NtConnection must give back the id the app saved.
		assertEquals(new NtConnection().registerAccount("fbuser", "", "", "", "", "", "0", "0", "fb").getString("data"), p.getString("ACC_ID", null));
		// The Facebook account cannot be logged into with this hashed password.
		assertEquals("false", new NtConnection().loginAccount("fbuser", sha("fbpassword")).getString("result"));

		// no email given, and a picture that does not decode
		p.edit().clear().commit();
		// The Graph address now points at the word-break address, so the picture fetch gets a
		// reply that is not an image.
		ttpConfig.FBGRAPHAPI = ttpConfig.WRAPTEXTAPI + "?text=";
		Session.setAccount(new GraphUser("4343", "gususer", "Gus", "Bee", null));
		a = Robolectric.setupActivity(splash_Activity.class);
		a.findViewById(R.id.splash_bt_facebook).performClick();
		toMain(a);
		// A missing email is saved as an empty string.
		assertEquals("", p.getString("ACC_EMAIL", null));
		assertNull(p.getString("ACC_PHOTO", null));
	}
}
