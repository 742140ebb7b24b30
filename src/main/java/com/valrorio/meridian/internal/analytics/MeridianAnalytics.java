package com.valrorio.meridian.internal.analytics;

import android.util.Log;

import java.util.Arrays;

/**
 * A stand-in for the analytics service, which this build has no access to: screen views, events
 * and tracker changes are only written to android.util.Log.
 */
public class MeridianAnalytics {

	private static final String TAG = "MeridianAnalytics";

	public static void screen(String name) {
		// Everything is logged at info level under one tag.
		Log.i(TAG, "screen " + name);
	}

	public static void event(String category, String action) {
		Log.i(TAG, "event " + category + "/" + action);
	}

	public static void event(String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	public static void event(String category, String action, String label, long value) {
		// event("a", "b", "c", 3) logs "event a/b/c = 3".
		Log.i(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
	}

	public static void replaceActiveTrackers(String[] add, String[] remove) {
		// Arrays.toString prints "null" for a null array, so either argument may be null.
		Log.i(TAG, "trackers +" + Arrays.toString(add) + " -" + Arrays.toString(remove));
	}
}
