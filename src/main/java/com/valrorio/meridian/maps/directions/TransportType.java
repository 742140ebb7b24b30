package com.valrorio.meridian.maps.directions;

/**
 * How the user gets around: ACCESSIBLE routes avoid stairs.
 */
public enum TransportType {
	WALKING, ACCESSIBLE;

	/**
	 * The value sent as a request parameter: the constant's name in lowercase, e.g. "accessible".
	 */
	String param() {
		return name().toLowerCase();
	}
}
