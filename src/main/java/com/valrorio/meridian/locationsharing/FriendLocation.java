package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;
import java.util.Date;

/**
 * The last location a friend posted: a point in the coordinates of a map, and when it was posted.
 */
public class FriendLocation implements Serializable {
	private final EditorKey mapKey;
	/**
	 * Map coordinates, in the units of the map's own width and height.
	 */
	private final Float x;
	private final Float y;
	private final Date timestamp;

	/**
	 * LocationSharing.friend builds it from a reply's "location" object, turning its timestamp
	 * from seconds into a Date.
	 */
	FriendLocation(EditorKey mapKey, Float x, Float y, Date timestamp) {
		this.mapKey = mapKey;
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	public Float getX() {
		return x;
	}

	public Float getY() {
		return y;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
