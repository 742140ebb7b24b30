package com.valrorio.meridian.internal.util;

import java.util.Locale;

/**
 * The unit system of the device's locale: imperial in the US, Liberia and Myanmar, metric elsewhere.
 */
public class UnitLocale {
	/**
	 * Two instances with no state; compare them by reference.
	 */
	public static final UnitLocale Imperial = new UnitLocale();
	public static final UnitLocale Metric = new UnitLocale();

	/**
	 * Reads the default locale's country each time. An empty country gives Metric.
	 */
	public static UnitLocale getDefault() {
		String country = Locale.getDefault().getCountry();
		if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
			return Imperial;
		}
		return Metric;
	}
}
