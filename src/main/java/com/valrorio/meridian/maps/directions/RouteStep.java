package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One leg of a route on one map: its path in map coordinates, what to do, how far (metres) and
 * the heading at its start (degrees clockwise from the map's up; NaN when unknown).
 */
public class RouteStep implements Serializable {
	private final EditorKey mapKey;
	private final float[][] points;
	private final String instruction;
	private final double distance;
	private final float heading;

	RouteStep(JSONObject json, EditorKey appKey) throws JSONException {
		// The map id is resolved under the app's key.
		mapKey = EditorKey.forMap(json.getString("map"), appKey);
		JSONArray path = json.getJSONArray("points");
		points = new float[path.length()][];
		for (int i = 0; i < points.length; i++) {
			JSONArray point = path.getJSONArray(i);
			// Each point is [x, y]; further elements are ignored, and fewer than two throw.
			points[i] = new float[]{(float) point.getDouble(0), (float) point.getDouble(1)};
		}
		// A missing instruction reads as an empty string.
		instruction = json.optString("instruction");
		distance = json.optDouble("distance", 0);
		// With no fallback, optDouble gives NaN for a missing heading, which stands for an unknown
		// heading.
		heading = (float) json.optDouble("heading");
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	/** The path's points, each {x, y}. */
	public float[][] getPoints() {
		return points;
	}

	public String getInstruction() {
		return instruction;
	}

	public double getDistance() {
		return distance;
	}

	public float getHeading() {
		return heading;
	}
}
