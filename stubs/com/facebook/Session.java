// Stand-in for Facebook SDK 3 (com.facebook.Session): signs in only the account a run or test gives with
// setAccount (none by default, so a login fails); callbacks are posted to the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session {
	static GraphUser account;
	private static Session active;
	private SessionState state;
	private String token;
	private StatusCallback callback;

	public static void setAccount(GraphUser user) {
		account = user;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static Session getActiveSession() {
		return active;
	}

	/**
	 * Unlike the SDK, shows no login UI and ignores activity and allowLoginUI.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		final Session s = active = new Session();
		s.callback = callback;
		s.state = account == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
		s.token = account == null ? null : "token-" + account.getId();
		s.call();
		return s;
	}

	private void call() {
		final SessionState st = state;
		post(() -> callback.call(this, st, null));
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return token;
	}

	/**
	 * Grants at once, with no permission dialog as in the SDK.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		state = SessionState.OPENED_TOKEN_UPDATED;
		call();
	}

	/**
	 * Unlike the SDK, notifies no status callback.
	 */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		token = null;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}
}
