package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A way from the source to the destination, as steps; a new step begins on each map and at each
 * change of floor.
 */
public class Route implements Serializable {
	private final ArrayList<RouteStep> steps = new ArrayList<>();
	private final double distance;

	Route(JSONObject json, EditorKey appKey) throws JSONException {
		// A missing "steps" throws and fails the whole response. Steps are kept in server order.
		JSONArray array = json.getJSONArray("steps");
		for (int i = 0; i < array.length(); i++) {
			steps.add(new RouteStep(array.getJSONObject(i), appKey));
		}
		// A missing distance reads as 0.
		distance = json.optDouble("distance", 0);
	}

	public List<RouteStep> getSteps() {
		return steps;
	}

	/** In metres. */
	public double getDistance() {
		return distance;
	}
}
