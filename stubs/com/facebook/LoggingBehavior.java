// Stand-in for Facebook SDK 3 (com.facebook.LoggingBehavior).
package com.facebook;

/**
 * Only one value here; the SDK's LoggingBehavior has several.
 */
public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
