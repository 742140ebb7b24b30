package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.JSONFetch;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for indoor positioning, which needs the device's radios: the simulated location is the
 * centre of the app's default map (or its first map), fetched from the server, accuracy 5, age 0.
 */
final class SimulatedLocation {
	private SimulatedLocation() {
	}

	static JSONFetch fetch(final EditorKey appKey, final MeridianRequest.Listener<MeridianLocation> listener,
			MeridianRequest.ErrorListener errorListener) {
		// Fetches every page of the app's maps before choosing.
		return JSONFetch.list(JSONFetch.locationsUri(appKey.getId()).appendPath("maps").build(),
				new MeridianRequest.Listener<List<JSONObject>>() {
					@Override
					public void onResponse(List<JSONObject> maps) {
						// The first map is the fallback; a default map wins wherever it is in the
						// list.
						JSONObject chosen = maps.isEmpty() ? null : maps.get(0);
						for (JSONObject map : maps) {
							if (map.optBoolean("is_default")) {
								chosen = map;
								break;
							}
						}
						MeridianLocation location = null;
						if (chosen != null) {
							location = new MeridianLocation();
							// A missing id gives a key with an empty id.
							location.setMap(EditorKey.forMap(chosen.optString("id"), appKey));
							// Width 1000 and height 600 give the point (500, 300); missing sizes
							// give 0.
							location.setPoint(new PointF(chosen.optInt("width") / 2f, chosen.optInt("height") / 2f));
							location.setAccuracy(5);
						}
						// Null when the app has no maps; callers must handle it. The age is left
						// at 0.
						listener.onResponse(location);
					}
				}, errorListener);
	}
}
