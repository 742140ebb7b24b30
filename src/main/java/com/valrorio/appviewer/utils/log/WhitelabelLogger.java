/*
 * Writes formatted messages to the Android log under a fixed tag, optionally prefixed by a
 * feature. Each logger is immutable, and withFeature returns a new one.
 */
package com.valrorio.appviewer.utils.log;

import android.util.Log;

/**
 * The app's logger: printf-style messages to android.util.Log under a tag and an optional feature.
 * A Throwable passed as the last argument is logged with its stack trace.
 */
public class WhitelabelLogger {

	public enum Feature {
		UI, REQUESTS, MAPS
	}

	private final String tag;

	private WhitelabelLogger(String tag) {
		this.tag = tag;
	}

	public static WhitelabelLogger getLogger(String tag) {
		return new WhitelabelLogger(tag);
	}

	public WhitelabelLogger withFeature(Feature feature) {
		// For REQUESTS and tag "Pages", the new tag is "REQUESTS/Pages".
		return new WhitelabelLogger(feature + "/" + tag);
	}

	public void verbose(String format, Object... args) {
		print(Log.VERBOSE, format, args);
	}

	public void debug(String format, Object... args) {
		print(Log.DEBUG, format, args);
	}

	public void info(String format, Object... args) {
		print(Log.INFO, format, args);
	}

	public void warn(String format, Object... args) {
		print(Log.WARN, format, args);
	}

	public void error(String format, Object... args) {
		print(Log.ERROR, format, args);
	}

	public void fatal(String format, Object... args) {
		print(Log.ASSERT, format, args);
	}

	private void print(int priority, String format, Object... args) {
		// Without arguments the format is logged as it is, so a stray % cannot make String.format
		// throw. String.format ignores extra arguments, so a trailing Throwable needs no
		// placeholder.
		String message = args.length == 0 ? format : String.format(format, args);
		Object last = args.length == 0 ? null : args[args.length - 1];
		if (last instanceof Throwable) {
			message += '\n' + Log.getStackTraceString((Throwable) last);
		}
		Log.println(priority, tag, message);
	}
}
