// Stand-in for Facebook SDK 3 (com.facebook.Settings): logging settings, ignored.
package com.facebook;

public class Settings {
	/**
	 * Ignores the behavior; the SDK turns that logging on.
	 */
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
