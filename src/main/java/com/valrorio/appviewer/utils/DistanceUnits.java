/*
 * Converts meters to kilometers or miles rounded to two decimals, e.g. 1234 m gives 1.23 km.
 */
package com.valrorio.appviewer.utils;

public class DistanceUnits
{
	public static double metersToKilometers(double meters) {
		double kilos = meters * 100 / 1000;
		return Math.round(kilos) / 100.0;
	}

	public static double metersToMiles(double meters) {
		double miles = meters * 100 / 1609.344;
		return Math.round(miles) / 100.0;
	}
}
