// Stand-in for Facebook SDK 3 (com.facebook.Request): the "me" request hands back the given account.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
	/**
	 * Ignores the session, sends no Graph request and always reports success.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final GraphUser user = Session.account;
		Session.post(() -> callback.onCompleted(user, new Response()));
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
