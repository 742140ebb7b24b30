/*
 * Parses the server's JSON into a list of Route objects, kept in the array's order.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes the server found, best first.
 */
public class DirectionsResponse {
	private final List<Route> routes = new ArrayList<>();

	DirectionsResponse(JSONObject json, EditorKey appKey) throws JSONException {
		// A missing routes array throws JSONException. Directions reports that as a request error.
		JSONArray array = json.getJSONArray("routes");
		for (int i = 0; i < array.length(); i++) {
			routes.add(new Route(array.getJSONObject(i), appKey));
		}
	}

	public List<Route> getRoutes() {
		return routes;
	}
}
