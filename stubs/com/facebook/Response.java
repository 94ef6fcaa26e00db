// Stand-in for Facebook SDK 3 (com.facebook.Response): a request's answer, unread by the app.
package com.facebook;

/**
 * Empty here; the SDK's Response carries the result and any error.
 */
public class Response {
}
