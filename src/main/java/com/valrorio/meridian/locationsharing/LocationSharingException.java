package com.valrorio.meridian.locationsharing;

/**
 * A failed location-sharing call: a network failure, an error reply from the sharing server, or a
 * call made without an app key or a signed-in sharing user.
 */
public class LocationSharingException extends Exception {

	/**
	 * Used for a missing app key, API base or signed-in user, and for error replies.
	 */
	public LocationSharingException(String message) {
		super(message);
	}

	/**
	 * Wraps the IOException or JSONException behind a missing or unreadable reply.
	 */
	public LocationSharingException(String message, Throwable cause) {
		super(message, cause);
	}
}
