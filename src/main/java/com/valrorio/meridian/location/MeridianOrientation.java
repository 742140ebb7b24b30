package com.valrorio.meridian.location;

import java.io.Serializable;

/**
 * Which way the device faces: a heading in degrees clockwise from the map's up direction.
 */
public class MeridianOrientation implements Serializable {
	private final float heading;

	/**
	 * Not normalised: 370 or -10 are kept as given, and the detector folds them.
	 */
	public MeridianOrientation(float heading) {
		this.heading = heading;
	}

	public float getHeading() {
		return heading;
	}
}
