package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user who shares their location. Only what directions to a friend need: the key and where
 * the friend is; the location-sharing client adds the rest.
 */
public class Friend implements Serializable {
	private String key;
	private Location location;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Friend && Objects.equals(key, ((Friend) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	/** Where a friend was last seen: a point on a map. */
	public static class Location implements Serializable {
		private final EditorKey mapKey;
		private final Float x;
		private final Float y;

		public Location(EditorKey mapKey, Float x, Float y) {
			this.mapKey = mapKey;
			this.x = x;
			this.y = y;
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
	}
}
