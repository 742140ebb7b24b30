package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;
import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.FriendLocation;
import com.valrorio.meridian.tags.TagBeacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where a route goes: a placemark (PlacemarkKey), a point on a map, a friend (FriendPoint) or an
 * asset tag (TagPoint). Friends and tags move: the route goes to the point taken when the
 * destination was made or at the last updateInitialLocation().
 */
public class DirectionsDestination implements Serializable {
	EditorKey mapKey;
	/**
	 * A NaN x means there is no point yet. appendTo refuses until setPoint gives one.
	 */
	float x = Float.NaN;
	float y = Float.NaN;

	DirectionsDestination() {
	}

	public static PlacemarkKey forPlacemarkKey(EditorKey placemarkKey) {
		return new PlacemarkKey(placemarkKey);
	}

	public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF point) {
		DirectionsDestination destination = new DirectionsDestination();
		destination.setPoint(mapKey, point.x, point.y);
		return destination;
	}

	public static FriendPoint forFriend(Friend friend) {
		FriendPoint destination = new FriendPoint(friend);
		// Takes the friend's location now. If it is unknown, the destination has no point until a
		// later updateInitialLocation finds one.
		destination.updateInitialLocation();
		return destination;
	}

	/** An asset tag, routed to where it was last seen. */
	public static TagPoint forTag(TagBeacon tag) {
		TagPoint destination = new TagPoint();
		destination.setTag(tag);
		return destination;
	}

	/** Placemark keys a search for the route's start should leave out; empty for points. */
	public List<EditorKey> getSearchExclusions() {
		return Collections.emptyList();
	}

	void setPoint(EditorKey mapKey, float x, float y) {
		this.mapKey = mapKey;
		this.x = x;
		this.y = y;
	}

	void setPoint(MeridianLocation location) {
		// A null location, or one with no map, leaves the earlier point in place.
		if (location != null && location.getMapKey() != null) {
			setPoint(location.getMapKey(), location.getPoint().x, location.getPoint().y);
		}
	}

	/** Adds the to_ parameters of the directions request; false while there's no point yet. */
	boolean appendTo(Uri.Builder uri) {
		// Checking x alone is enough because setPoint sets x and y together.
		if (mapKey == null || Float.isNaN(x)) {
			return false;
		}
		uri.appendQueryParameter("to_map", mapKey.getId())
				.appendQueryParameter("to_x", String.valueOf(x))
				.appendQueryParameter("to_y", String.valueOf(y));
		return true;
	}

	public static class PlacemarkKey extends DirectionsDestination {
		private final EditorKey placemarkKey;

		PlacemarkKey(EditorKey placemarkKey) {
			this.placemarkKey = placemarkKey;
		}

		public EditorKey getPlacemarkKey() {
			return placemarkKey;
		}

		@Override
		public List<EditorKey> getSearchExclusions() {
			// A new mutable list, so callers can add their own exclusions.
			return new ArrayList<>(Collections.singletonList(placemarkKey));
		}

		@Override
		boolean appendTo(Uri.Builder uri) {
			// Only the key is sent and the server finds the placemark. This never returns false
			// and ignores any map point.
			uri.appendQueryParameter("to_placemark", placemarkKey.getId());
			return true;
		}
	}

	public static class FriendPoint extends DirectionsDestination {
		private final Friend friend;

		FriendPoint(Friend friend) {
			this.friend = friend;
		}

		public Friend getFriend() {
			return friend;
		}

		/** Takes the friend's present location as the route's end. */
		public void updateInitialLocation() {
			FriendLocation location = friend.getLocation();
			// If any part is missing, the earlier point is kept.
			if (location != null && location.getMapKey() != null && location.getX() != null && location.getY() != null) {
				setPoint(location.getMapKey(), location.getX().floatValue(), location.getY().floatValue());
			}
		}
	}

	public static class TagPoint extends DirectionsDestination {
		private TagBeacon tag;
		private MeridianLocation location;

		public TagPoint() {
		}

		public TagBeacon getTag() {
			return tag;
		}

		/** The tag to go to; its present location becomes the route's end. */
		public void setTag(TagBeacon tag) {
			this.tag = tag;
			// A null tag clears the stored location, but setPoint keeps any earlier point.
			location = tag == null ? null : tag.getLocation();
			updateInitialLocation();
		}

		/** Records where the tag is now; the route's end moves at the next updateInitialLocation(). */
		public void updateLocation(MeridianLocation location) {
			// Nulls are ignored, so the last seen location is kept.
			if (location != null) {
				this.location = location;
			}
		}

		public void updateInitialLocation() {
			setPoint(location);
		}
	}
}
