/*
 * Collects the registration form, checks it on the device, then in a background task sends the
 * account to the server together with the map location this screen was started with. The submit
 * handler copies the form into fields that the background task reads, so they are always filled
 * before the task runs. The password is sent and stored only as a SHA-1 digest converted by
 * bytesToHex. On success the account is saved to the "TTPinfo" preferences and the main activity
 * opens. Back returns to the location picker.
 */
package calrorel.hlt.ttm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import calrorel.hlt.secure.bytesToHex;
import calrorel.hlt.secure.regexPackage;
import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class register_Activity extends MapActivity {

	/**
	 * Set once in onCreate from intent extras in degrees, falling back to the ttpConfig defaults
	 * when an extra is missing; later sent to the server and stored as strings.
	 */
	double latitude;
	double longtitude;
	
	SharedPreferences TTPinfo;
	
	/**
	 * Written by the submit handler and read by regProcess on its worker thread; a new submit
	 * overwrites them.
	 */
	String user;
	String pw;
	String repw;
	String fname;
	String lname;
	String phoneNo;
	String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The keys, including the spelling "LONGTITUDE", must match those put by
		// register_definemap_Activity's next button.
		latitude = getIntent().getDoubleExtra("LATITUDE",
				ttpConfig.Default_lat);
		longtitude = getIntent().getDoubleExtra("LONGTITUDE",
				ttpConfig.Default_lng);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		ImageButton homeBt = (ImageButton) findViewById(R.id.pressback_bt);
		homeBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		Button regBt = (Button) findViewById(R.id.acc_bt_sumbit);
		regBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText username = (EditText) findViewById(R.id.acc_edittxt_username);
				EditText password = (EditText) findViewById(R.id.acc_edittxt_password);
				EditText repassword = (EditText) findViewById(R.id.acc_edittxt_repassword);

				EditText name = (EditText) findViewById(R.id.acc_edittxt_name);
				EditText sir = (EditText) findViewById(R.id.acc_edittxt_sir);

				EditText phoneno = (EditText) findViewById(R.id.acc_edittxt_phoneno);
				EditText emailbox = (EditText) findViewById(R.id.acc_edittxt_email);

				user = username.getText().toString();
				pw = password.getText().toString();
				repw = repassword.getText().toString();

				fname = name.getText().toString();
				lname = sir.getText().toString();

				phoneNo = phoneno.getText().toString();
				email = emailbox.getText().toString();

				// Checks run in a fixed order and the first failure shows its message and stops:
				// any empty field, password length, match with the repeat, email, then username.
				if (user.length() == 0 || pw.length() == 0
						|| repw.length() == 0 || fname.length() == 0
						|| lname.length() == 0 || phoneNo.length() == 0
						|| email.length() == 0) {

					notifyDialog(getApplicationContext().getResources()
							.getString(R.string.reg_fill_all));

				} else {

					// The password needs at least five characters: "abcd" has length 4 and gets
					// the acc_pw_hint message, while "abcde" passes.
					if (pw.length() > 4) {

						if (pw.equals(repw)) {

							regexPackage secure = new regexPackage();

							if (secure.EmailValidator(email)) {

								if (secure.UsernameValidator(user)) {

									// The only path that reaches the server; every other branch
									// only shows a toast.
									new regProcess().execute();

								} else {

									notifyDialog(getApplicationContext()
											.getResources()
											.getString(R.string.reg_username_notavailable));
								}

							} else {

								notifyDialog(getApplicationContext()
										.getResources().getString(
												R.string.reg_email_notavailable));

							}

						}

						else {

							notifyDialog(getApplicationContext().getResources()
									.getString(R.string.reg_pw_notmatch));

						}

					} else {

						notifyDialog(getApplicationContext().getResources()
								.getString(R.string.acc_pw_hint));

					}

				}

			}
		});

	}

	/**
	 * Posts the toast to the UI thread, so regProcess can call it from doInBackground.
	 */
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
	 * Reopens the map screen and finishes this one, so going back means picking the location
	 * again.
	 */
	@Override
	public void onBackPressed() {

		Intent intent = new Intent(register_Activity.this,
				register_definemap_Activity.class);
		startActivity(intent);

		this.finish();

	}

	class regProcess extends AsyncTask<Context, Integer, String> {

		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it, whatever
			// the result.
			pDialog = new ProgressDialog(register_Activity.this);

			pDialog.setMessage(getApplicationContext().getResources()
					.getString(R.string.loading_reg));

			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params) {

			NtConnection connect = new NtConnection();

			if (connect.isOnline(getApplicationContext())) {

				try {

					// The digest covers the password bytes in the platform default charset, and
					// only this hex form is sent and stored.
					MessageDigest md = MessageDigest.getInstance("SHA1");
					md.update(pw.getBytes());

					bytesToHex b2h = new bytesToHex();
					String pwSHA1 = b2h.asString(md.digest());

					// Location is passed as decimal strings from String.valueOf, with the fixed
					// value "ttm" as the last argument.
					JSONObject json = connect.registerAccount(user, pwSHA1,
							phoneNo, fname, lname, email,
							String.valueOf(latitude),
							String.valueOf(longtitude), "ttm");

					if (json != null) {

						try {

							// A "result" of exactly "true" counts as success; in both cases "data"
							// carries the payload, the account id on success and the message to
							// show on failure.
							if (json.getString("result").equals("true")) {

								TTPinfo = getSharedPreferences("TTPinfo",
										MODE_PRIVATE);

								SharedPreferences.Editor editor = TTPinfo
										.edit();

								// Saves the account under the ACC_ keys with the hashed password,
								// never the plain one.
								editor.putBoolean("ACC_HAVE", true);
								editor.putString("ACC_ID", json.getString("data"));
								editor.putString("ACC_USER", user);
								editor.putString("ACC_PW", pwSHA1);
								editor.putString("ACC_NAME", fname);
								editor.putString("ACC_LASTNAME", lname);
								editor.putString("ACC_PHONENO", phoneNo);
								editor.putString("ACC_EMAIL", email);
								editor.putString("ACC_LAT",
										String.valueOf(latitude));
								editor.putString("ACC_LONG",
										String.valueOf(longtitude));

								// commit writes synchronously, which is acceptable here because
								// this runs on the worker thread.
								editor.commit();

								Intent intent = new Intent(
										register_Activity.this,
										main_Activity.class);
								intent.putExtra("GO_EVENT", 2);
								startActivity(intent);
								finish();
								// register success
							}

							else {

								// error

								notifyDialog(json.getString("data"));
							}

						} catch (JSONException e) {

							// Thrown when the reply lacks "result" or "data".
							e.printStackTrace();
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

				} catch (NoSuchAlgorithmException e) {
					// Only logged; the task still finishes and onPostExecute dismisses the dialog.
					e.printStackTrace();
				}

			}

			else {

				// Offline: nothing is sent.
				notifyDialog(getApplicationContext().getResources().getString(
						R.string.error_connection));
			}

			// The result is not used by onPostExecute.
			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			pDialog.dismiss();

			super.onPostExecute(result);
		}

	}
	
	/**
	 * MapActivity requires this; no route is drawn on this screen.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
