/*
 * Adds join helpers on top of the SDK's Strings class. The Collection overload delegates to the
 * Iterator one.
 */
package com.valrorio.appviewer.utils;

import com.valrorio.meridian.internal.util.Strings;

import java.util.Collection;
import java.util.Iterator;

public class StringUtils extends Strings {

	public static String join(Collection<?> coll, String delimiter) {
		if (coll == null) {
			return "";
		}

		return join(coll.iterator(), delimiter);
	}

	public static String join(Iterator<?> it, String delimiter) {
		if (it == null || !it.hasNext()) {
			return "";
		}

		// Null items add nothing but still get their delimiter, so [a, null, b] with "," gives
		// "a,,b".
		Object item = it.next();
		StringBuilder buf = new StringBuilder(256); // Java default is 16, probably too small
		if (item != null) {
			buf.append(item);
		}

		while (it.hasNext()) {
			if (delimiter != null) {
				buf.append(delimiter);
			}

			item = it.next();
			if (item != null) {
				buf.append(item);
			}
		}

		return buf.toString();
	}

	public static String join(String[] elements, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// A null element is appended as "null". For example, ["x", "y"] with "-" gives "x-y".
		for(String element : elements) {
			if(!first)
				sb.append(separator);
			first = false;
			sb.append(element);
		}
		return sb.toString();
	}
}
