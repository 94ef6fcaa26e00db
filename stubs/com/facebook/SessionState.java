// Stand-in for Facebook SDK 3 (com.facebook.SessionState).
package com.facebook;

/**
 * Lacks the SDK's CREATED and OPENING states.
 */
public enum SessionState {
	OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
