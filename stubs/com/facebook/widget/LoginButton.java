// Stand-in for Facebook SDK 3 (com.facebook.widget.LoginButton): a tap opens a new active session and
// reports the signed-in user, or null when the login fails.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {
	private UserInfoChangedCallback callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> Session.openActiveSession(null, true, (s, state, e) -> {
			if (s.isOpened())
				Request.executeMeRequestAsync(s, (user, r) -> fetched(user));
			else
				fetched(null);
		}));
	}

	private void fetched(GraphUser user) {
		if (callback != null)
			callback.onUserInfoFetched(user);
	}

	/**
	 * Ignored; the SDK requests these permissions at login.
	 */
	public void setReadPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		this.callback = callback;
	}

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}
}
