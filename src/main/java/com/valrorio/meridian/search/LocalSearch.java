/*
 * Runs a text search of one app's content and hands back its hits as LocalSearchResult objects.
 * The Builder collects the app key, query, limit, location and listener, and build() refuses a
 * search without an app or a query. start() cancels any earlier fetch, builds the URI and passes
 * it to JSONFetch.object. The reply's "results" array is turned into results through placemark(),
 * and the listener gets either one LocalSearchResponse or the error. cancel() drops the pending
 * fetch, so the same object can be started again.
 */
package com.valrorio.meridian.search;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.JSONFetch;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A search of an app's content: GET {base}/api/locations/{app}/search?q=&limit= and, with a
 * location, map=&x=&y= so hits near it come first. Placemark hits carry their key, name and type
 * but no point (Placemark.isInvalid()); other hits have no placemark. Callbacks come on the main
 * thread, never after cancel().
 */
public class LocalSearch {

	public interface LocalSearchListener {
		void onSearchComplete(LocalSearchResponse response);

		void onSearchError(Throwable e);
	}

	private final EditorKey appKey;
	private final String query;
	private final int limit;
	private final MeridianLocation location;
	private final LocalSearchListener listener;
	private JSONFetch fetch;

	private LocalSearch(Builder builder) {
		appKey = builder.appKey;
		query = builder.query;
		limit = builder.limit;
		location = builder.location;
		listener = builder.listener;
	}

	public void start() {
		// Restarting replaces the earlier fetch instead of running two at once, so each
		// LocalSearch has at most one fetch outstanding.
		cancel();
		Uri.Builder uri = JSONFetch.locationsUri(appKey.getId()).appendPath("search").appendQueryParameter("q", query);
		// A limit of zero or less, which is the Builder's default, leaves the parameter off and
		// lets the server decide.
		if (limit > 0) {
			uri.appendQueryParameter("limit", String.valueOf(limit));
		}
		// A location without a map key is ignored, and its point is then never read.
		if (location != null && location.getMapKey() != null) {
			uri.appendQueryParameter("map", location.getMapKey().getId())
					.appendQueryParameter("x", String.valueOf(location.getPoint().x))
					.appendQueryParameter("y", String.valueOf(location.getPoint().y));
		}
		fetch = JSONFetch.object(uri.build(), new MeridianRequest.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				List<LocalSearchResult> results = new ArrayList<>();
				JSONArray array = json.optJSONArray("results");
				// A missing "results" key gives an empty list rather than an error, because the
				// null check sits in the loop condition.
				for (int i = 0; array != null && i < array.length(); i++) {
					// Every array entry yields one result, including entries that aren't objects
					// or aren't placemarks, which carry a null placemark. So the result count
					// always equals the array length.
					results.add(new LocalSearchResult(placemark(array.optJSONObject(i))));
				}
				// The listener is optional, and without one the reply is parsed and discarded.
				if (listener != null) {
					listener.onSearchComplete(new LocalSearchResponse(results));
				}
			}
		}, new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onSearchError(e);
				}
			}
		});
	}

	private Placemark placemark(JSONObject hit) {
		// The kind is compared case-insensitively, so "placemark" and "PLACEMARK" both match. A
		// null hit (an entry that isn't a JSON object) also gives null.
		if (hit == null || !"PLACEMARK".equalsIgnoreCase(hit.optString("kind"))) {
			return null;
		}
		Placemark placemark = new Placemark();
		// The map key is built under this search's app key from the hit's "map_id", and the
		// placemark key is built from its "id". org.json's optString gives "" for a missing field,
		// so neither value is null.
		placemark.setKey(new EditorKey(hit.optString("id"), EditorKey.forMap(hit.optString("map_id"), appKey)));
		placemark.setName(hit.optString("name"));
		placemark.setType(hit.optString("type"));
		placemark.setTypeName(hit.optString("type_name"));
		placemark.setFacility(hit.optBoolean("is_facility"));
		// NaN coordinates mark the point as unknown, since search hits carry no position.
		placemark.setX(Float.NaN);
		placemark.setY(Float.NaN);
		return placemark;
	}

	public void cancel() {
		if (fetch != null) {
			fetch.cancel();
			// Clearing the field makes a second cancel() a no-op.
			fetch = null;
		}
	}

	public static class Builder {
		private EditorKey appKey;
		private String query;
		private int limit;
		private MeridianLocation location;
		private LocalSearchListener listener;

		public Builder setApp(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setQuery(String query) {
			this.query = query;
			return this;
		}

		public Builder setLimit(int limit) {
			this.limit = limit;
			return this;
		}

		public Builder setLocation(MeridianLocation location) {
			this.location = location;
			return this;
		}

		public Builder setListener(LocalSearchListener listener) {
			this.listener = listener;
			return this;
		}

		public LocalSearch build() {
			// Limit, location and listener may stay unset; only the app and the query are
			// required.
			if (appKey == null || query == null) {
				throw new IllegalStateException("A search needs an app and a query");
			}
			return new LocalSearch(this);
		}
	}
}
