/*
 * Serves as the entry screen. It either sends a user who already has an account straight to
 * main_Activity, or lets them register, sign in with a username and password, or sign in with the
 * Facebook login button. Both sign-in paths run as AsyncTasks that show a blocking progress dialog
 * and call NtConnection off the UI thread. On a "true" result they write the account into the
 * private "TTPinfo" preferences, set ACC_HAVE and open main_Activity with GO_EVENT 2. onCreate
 * checks ACC_HAVE, so this screen is skipped while the flag stays set, and errors reach the user
 * as toasts posted through notifyDialog.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import calrorel.hlt.secure.bytesToHex;
import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash Page
 * 
 */
public class splash_Activity extends Activity {

	static final String PENDING_REQUEST_BUNDLE_KEY = "calrorel.hlt.ttm.splash_Activity:PendingRequest";
	/**
	 * Username and raw password text, read from the fields on each login click; the task receives
	 * the hashed password instead of pw.
	 */
	private String user, pw;
	/**
	 * Handle to the private "TTPinfo" preferences, used by onCreate and by both background tasks.
	 */
	SharedPreferences TTPinfo;
	private boolean haveAcc;
	/**
	 * Facebook user id and access token, filled in by the user-info callback just before fbProcess
	 * starts; the task saves them as FB_ID and FB_TOKEN.
	 */
	private String fid, ftoken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TTPinfo = getSharedPreferences("TTPinfo", MODE_PRIVATE);

		// Defaults to false, so a first launch with no saved preferences shows the splash layout.
		haveAcc = TTPinfo.getBoolean("ACC_HAVE", false);
		// Returning right after finish() skips setContentView and all listener setup for a user
		// who already has an account.
		if (haveAcc) {
			Intent intent = new Intent(splash_Activity.this,
					main_Activity.class);
			intent.putExtra("GO_EVENT", 2);
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.splash_view);
		// limit now to PORTRAIT MODE!!
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Starts with no Facebook identity; the callback sets both values before fbProcess reads
		// them.
		fid = null;
		ftoken = null;
		//facebook stuff
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Button registerBt = (Button) findViewById(R.id.splash_bt_register);
		Button loginBt = (Button) findViewById(R.id.splash_bt_login);
		LoginButton facebookBt = (LoginButton) findViewById(R.id.splash_bt_facebook);

		final EditText username = (EditText) findViewById(R.id.login_edittxt_username);
		final EditText password = (EditText) findViewById(R.id.login_edittxt_password);
		
		final TextView facebookTitle = (TextView) findViewById(R.id.splash_tv_fb_title);
		final TextView facebookLogout = (TextView) findViewById(R.id.splash_tv_fb_logout);
		
		// The logout label starts hidden, and the callback's null-user branch only hides it again.
		facebookLogout.setVisibility(View.GONE);
		registerBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens registration and finishes this screen, so pressing back from there does
				// not return here.
				Intent intent = new Intent(splash_Activity.this,
						register_definemap_Activity.class);
				startActivity(intent);
				finish();

			}
		});

		loginBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				user = username.getText().toString();
				pw = password.getText().toString();

				// An empty username or an empty password gives the same reg_fill_all toast and
				// makes no network call.
				if (!user.equals("")) {
					if (!pw.equals("")) {
						MessageDigest md;
						try {
							// Only the SHA-1 digest of the typed password, rendered as hex by
							// bytesToHex, is sent to the server.
							md = MessageDigest.getInstance("SHA1");
							md.update(pw.getBytes());
							//digest as encrypt pw use to compare on database server
							String pwSHA1 = new bytesToHex().asString(md
									.digest());
							// The task runs on a background thread; this listener returns at once
							// and the non-cancelable dialog blocks further input.
							new loginProcess(user, pwSHA1).execute();
						} catch (NoSuchAlgorithmException e) {
							// If SHA1 is unavailable, no login is attempted and no toast is shown.
							e.printStackTrace();
						}
					} else {
						notifyDialog(getResources().getString(
								R.string.reg_fill_all));
					}
				} else {
					notifyDialog(getResources().getString(R.string.reg_fill_all));
				}

			}
		});
        //clear facebook session befor use
        clearFacebookSession();
        
        facebookBt.setText(R.string.facebook_login);
        // Asks only for the email permission; the callback still copes with a missing email by
        // passing an empty string.
        facebookBt.setReadPermissions(Arrays.asList("email"));
        facebookBt.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                // A null user resets the title text to the login label and keeps the logout label
                // hidden.
                if (user != null) {
			    	Log.d("DEBUG", "Get access token");
                	// The token and id must be in the fields before fbProcess starts, because the
                	// task reads them when it writes preferences.
                	ftoken = Session.getActiveSession().getAccessToken();
                    fid = user.getId();
			    	Log.d("DEBUG", "Authentication UserId "+user.getUsername());
			    	Log.d("DEBUG", "Authentication Email "+user.getProperty("email"));

                    // Phone is sent as "0", and a missing email property becomes "".
                    new fbProcess(user.getId(),user.getUsername(),user.getFirstName(), user.getLastName(),user.getProperty("email") != null ? user.getProperty("email").toString() : "","0").execute();
                } else {
                	facebookTitle.setText(getResources().getString(R.string.facebook_login));
                	facebookLogout.setVisibility(View.GONE);
                }
            }
        });
        

	}

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login dialog's result to the active session so the SDK can complete the login
        // started by the LoginButton.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }


    /**
     * Closes the active session and drops its saved token; does nothing when there is no session.
     * Called at startup and after fbProcess gets a parsed server reply.
     */
    private void clearFacebookSession(){
        if(Session.getActiveSession()!=null){
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }


	/**
	 * Posts the toast through runOnUiThread so that doInBackground in both tasks can call it from
	 * a worker thread.
	 */
	void notifyDialog(final String message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Registers a Facebook user as a server account and saves it locally; the six constructor
	 * strings are the profile values forwarded to registerAccount.
	 */
	class fbProcess extends AsyncTask<Context, Integer, String> {
		ProgressDialog pDialog;
		String fbId, username, firstname, lastname, email, phone;
		fbProcess(String fbId, String username, String firstname, String lastname, String email, String phone){
			this.fbId = fbId;
			this.username = username;
			this.firstname = firstname;
			this.lastname = lastname;
			this.email = email;
			this.phone = phone;
		}
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; it is not cancelable, so
			// the user waits until onPostExecute dismisses it.
			pDialog = new ProgressDialog(splash_Activity.this);
			pDialog.setMessage(getApplicationContext().getResources()
					.getString(R.string.loading_loading));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... arg0) {

			NtConnection connect = new NtConnection();
			// The connection check comes before any download; when offline, only the connection
			// toast is shown.
			if (connect.isOnline(getApplicationContext())) {
				try {
					// Builds the Graph API profile picture URL from the Facebook id, asking for
					// the large size.
					URL pictureUrl = new URL(ttpConfig.FBGRAPHAPI+fbId+"/picture?type=large");
					InputStream picture = pictureUrl.openConnection().getInputStream();
					Bitmap pictureBitmap = BitmapFactory.decodeStream(picture);
					picture.close();
					// a picture that does not decode leaves the account without a photo
					String imgByteStr = null;
					if (pictureBitmap != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Re-encoded as PNG and then Base64 so that the image fits in a
						// preferences string.
						pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						imgByteStr = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
					}
					// Facebook signs the user in, so the account's password is random and known to no one
					byte[] secret = new byte[20];
					new SecureRandom().nextBytes(secret);
					// The 20 random bytes go through SHA-1, so the password has the same hex form
					// as a hashed typed password.
					MessageDigest md = MessageDigest.getInstance("SHA1");
					md.update(secret);
					String pwSHA1 = new bytesToHex().asString(md
							.digest());
					//send web service
					JSONObject json = connect
							.registerAccount(
									username, 
									pwSHA1, 
									"",
									firstname, 
									lastname, 
									email,
									"0", 
									"0", 
									"fb");

					// A null reply produces no toast; only the dialog closes.
					if (json != null) {
						try {
							if (json.getString("result").equals("true")) {
								
								TTPinfo = getSharedPreferences("TTPinfo",
										MODE_PRIVATE);
								SharedPreferences.Editor editor = TTPinfo
										.edit();
								editor.putBoolean("ACC_HAVE", true);
								// The photo is stored locally and flagged as not uploaded; it is
								// null when the picture did not decode.
								editor.putBoolean("ACC_PHOTOUPLOADED", false);
								editor.putString("ACC_PHOTO", imgByteStr);
								// On success, "data" holds the new account id.
								editor.putString("ACC_ID",
										json.getString("data"));
								editor.putString("ACC_USER", username);
								editor.putString("ACC_PW", pwSHA1);
								editor.putString("ACC_NAME", firstname);
								editor.putString("ACC_LASTNAME", lastname);
								editor.putString("ACC_PHONENO", "0");
								editor.putString("ACC_EMAIL", email);
								editor.putString("ACC_LAT", "0");
								editor.putString("ACC_LONG", "0");
								// fid and ftoken come from the activity fields set by the
								// callback, not from this task's constructor.
								editor.putString("FB_ID", fid);
								editor.putString("FB_TOKEN", ftoken);
								
								// commit writes synchronously on this worker thread, so ACC_HAVE
								// is saved before main_Activity is started.
								editor.commit();
								Intent intent = new Intent(
										splash_Activity.this,
										main_Activity.class);
								intent.putExtra("GO_EVENT", 2);
								startActivity(intent);

								finish();
							} else {
								notifyDialog(json.getString("data")); // data
																		// use
																		// only
																		// on
																		// fail
																		// case
							}

							// Runs after any reply whose result field parsed, whether registration
							// succeeded or failed.
							clearFacebookSession();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (UnsupportedEncodingException e) {
					notifyDialog(getApplicationContext().getResources()
							.getString(R.string.error_crash));
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// Stream or network failures show the connection toast; a malformed URL or a
					// missing SHA1 shows nothing.
					notifyDialog(getApplicationContext().getResources()
							.getString(R.string.error_connection));
				}
			} else {
				notifyDialog(getApplicationContext().getResources().getString(
						R.string.error_connection));
			}

			// The result carries nothing; onPostExecute only closes the dialog.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			super.onPostExecute(result);
		}

	}

	/**
	 * Signs in with a username and a SHA-1 hex password, then copies the server's profile into
	 * preferences.
	 */
	class loginProcess extends AsyncTask<Context, Integer, String> {
		ProgressDialog pDialog;
		String user, pw;

		loginProcess(String user, String pw) {
			this.user = user;
			this.pw = pw;
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(splash_Activity.this);
			pDialog.setMessage(getApplicationContext().getResources()
					.getString(R.string.loading_loading));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... arg0) {

			NtConnection connect = new NtConnection();
			if (connect.isOnline(getApplicationContext())) {
				try {
					// pw is already the hex digest, and it is also the value saved as ACC_PW.
					JSONObject json = connect.loginAccount(user, pw);

					if (json != null) {
						try {
							if (json.getString("result").equals("true")) {

								// On success, "data" is a JSON array string, and only its first
								// object is read.
								JSONArray jAForm = new JSONArray(
										json.getString("data"));
								JSONObject dataObj = jAForm.getJSONObject(0);

								TTPinfo = getSharedPreferences("TTPinfo",
										MODE_PRIVATE);
								SharedPreferences.Editor editor = TTPinfo
										.edit();

								editor.putBoolean("ACC_HAVE", true);
								editor.putString("ACC_ID",
										dataObj.getString("id"));
								editor.putString("ACC_USER", user);
								editor.putString("ACC_PW", pw);
								editor.putString("ACC_NAME",
										dataObj.getString("f_name"));
								editor.putString("ACC_LASTNAME",
										dataObj.getString("l_name"));
								editor.putString("ACC_PHONENO",
										dataObj.getString("phone"));
								editor.putString("ACC_EMAIL",
										dataObj.getString("email"));

								// location
								editor.putString("ACC_LAT",
										dataObj.getString("latitude"));
								// The key is read exactly as "longtitude", the spelling the reply
								// must contain; a missing key throws JSONException.
								editor.putString("ACC_LONG",
										dataObj.getString("longtitude"));

								// get image imgprofile
								if (dataObj.getString("imgprofile") != null
										&& !dataObj.getString("imgprofile")
												.equalsIgnoreCase("")) {
									// imgprofile is a path appended to ttpConfig.SERVERIP to form
									// the download URL.
									InputStream imgstream = connect
											.downloadUrl(ttpConfig.SERVERIP
													+ dataObj
															.getString("imgprofile"));
									Drawable dw = Drawable.createFromStream(imgstream, "src");
									// an image that fails to download or decode leaves no photo
									String imgByteStr = null;
									if (dw != null) {
										Bitmap bitmap = ((BitmapDrawable)dw).getBitmap();
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										// Stored as Base64 JPEG, unlike the PNG that fbProcess
										// stores.
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
										imgByteStr = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
									}
									editor.putString("ACC_PHOTO", imgByteStr);
									
								} else {
									// With no image path, ACC_PHOTO is put as null, which removes
									// any earlier saved photo.
									editor.putString("ACC_PHOTO", null);
								}

								editor.commit();

								Intent intent = new Intent(
										splash_Activity.this,
										main_Activity.class);
								intent.putExtra("GO_EVENT", 2);
								startActivity(intent);

								finish();
							} else {
								notifyDialog(json.getString("data")); // data
																		// use
																		// only
																		// on
																		// fail
																		// case
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Any missing key or malformed data array lands here and shows the
							// generic crash toast; the preferences are not committed.
							notifyDialog(getApplicationContext().getResources()
									.getString(R.string.error_crash));
						}
					} else {
						notifyDialog(getApplicationContext().getResources()
								.getString(R.string.error_crash));
					}
				} catch (UnsupportedEncodingException e) {
					notifyDialog(getApplicationContext().getResources()
							.getString(R.string.error_crash));
				}
			} else {
				notifyDialog(getApplicationContext().getResources().getString(
						R.string.error_connection));
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so the dialog closes whether sign-in
			// succeeded or failed.
			pDialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
