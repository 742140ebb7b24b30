/*
 * Holds a route's start, either a placemark key or a map key with a point, and writes it as from_
 * query parameters.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;
import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Where a route starts: a placemark, or a point on a map.
 */
public class DirectionsSource implements Serializable {
	private final EditorKey key;
	private final float x;
	private final float y;

	private DirectionsSource(EditorKey key, float x, float y) {
		this.key = key;
		this.x = x;
		this.y = y;
	}

	public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
		// NaN coordinates mark a placemark source; appendTo() tests x for this.
		return new DirectionsSource(placemarkKey, Float.NaN, Float.NaN);
	}

	public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
		return new DirectionsSource(mapKey, point.x, point.y);
	}

	/**
	 * For example, a map point (12.5, 40) adds from_map, from_x=12.5 and from_y=40. A placemark
	 * adds only from_placemark.
	 */
	void appendTo(Uri.Builder uri) {
		if (Float.isNaN(x)) {
			uri.appendQueryParameter("from_placemark", key.getId());
		} else {
			uri.appendQueryParameter("from_map", key.getId())
					.appendQueryParameter("from_x", String.valueOf(x))
					.appendQueryParameter("from_y", String.valueOf(y));
		}
	}
}
