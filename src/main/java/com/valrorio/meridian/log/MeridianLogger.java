/*
 * Wraps android.util.Log under one tag fixed per instance; andFeature returns a new logger with a
 * prefixed tag, and each method logs at its own level under that tag.
 */
package com.valrorio.meridian.log;

import android.util.Log;

/**
 * The SDK's logger: a tag, an optional feature, and android.util.Log underneath.
 */
public class MeridianLogger {

	public enum Feature {
		TAGS, MAPS, REQUESTS, LOCATION_SHARING
	}

	private final String tag;

	private MeridianLogger(String tag) {
		this.tag = tag;
	}

	public static MeridianLogger forTag(String tag) {
		return new MeridianLogger(tag);
	}

	public MeridianLogger andFeature(Feature feature) {
		// The feature's enum name comes first, so LOCATION_SHARING with tag LocationSharing gives
		// the tag LOCATION_SHARING/LocationSharing; the receiver is left unchanged.
		return new MeridianLogger(feature + "/" + tag);
	}

	public void d(String message) {
		Log.d(tag, message);
	}

	public void w(String message) {
		Log.w(tag, message);
	}

	/**
	 * The message is built with String.format before it is logged.
	 */
	public void w(String format, Object... args) {
		Log.w(tag, String.format(format, args));
	}

	public void e(String message, Throwable t) {
		Log.e(tag, message, t);
	}

	public void wtf(String message, Throwable t) {
		Log.wtf(tag, message, t);
	}
}
