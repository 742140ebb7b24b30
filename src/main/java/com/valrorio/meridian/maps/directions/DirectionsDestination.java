package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.tags.TagBeacon;

import java.io.Serializable;

/**
 * Where a route goes.
 */
public class DirectionsDestination implements Serializable {
	private String tagMac;
	private MeridianLocation location;

	/** An asset tag, routed to where it was last seen. */
	public static DirectionsDestination forTag(TagBeacon tag) {
		DirectionsDestination destination = new DirectionsDestination();
		destination.tagMac = tag.getMac();
		destination.location = tag.getLocation();
		return destination;
	}
}
