package com.valrorio.meridian.internal.util;

/**
 * String helpers shared by the SDK and the app (the app's StringUtils extends this class).
 */
public class Strings {

	/**
	 * Protected so the class can be extended; it has only static helpers.
	 */
	protected Strings() {
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}
}
