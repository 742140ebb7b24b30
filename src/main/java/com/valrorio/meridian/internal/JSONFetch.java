package com.valrorio.meridian.internal;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A GET of one JSON object, or of a whole paged list ({"results": [...], "next": url or null}),
 * for the SDK's own calls. Replies and errors arrive on the main thread, never after cancel().
 */
public final class JSONFetch extends MeridianJSONRequest {
	private final MeridianRequest.Listener<JSONObject> objectListener;
	private final MeridianRequest.Listener<List<JSONObject>> listListener;
	private final MeridianRequest.ErrorListener errorListener;
	private final List<JSONObject> items = new ArrayList<>();

	private JSONFetch(Uri uri, MeridianRequest.Listener<JSONObject> objectListener,
			MeridianRequest.Listener<List<JSONObject>> listListener, MeridianRequest.ErrorListener errorListener) {
		super(uri.toString());
		this.objectListener = objectListener;
		this.listListener = listListener;
		this.errorListener = errorListener;
	}

	public static JSONFetch object(Uri uri, MeridianRequest.Listener<JSONObject> listener, MeridianRequest.ErrorListener errorListener) {
		JSONFetch fetch = new JSONFetch(uri, listener, null, errorListener);
		// The request is sent before the factory returns; the returned object is for cancel().
		fetch.sendRequest();
		return fetch;
	}

	/** Fetches every page of a list and hands over all its results at once. */
	public static JSONFetch list(Uri uri, MeridianRequest.Listener<List<JSONObject>> listener, MeridianRequest.ErrorListener errorListener) {
		JSONFetch fetch = new JSONFetch(uri, null, listener, errorListener);
		fetch.sendRequest();
		return fetch;
	}

	/** {base}/api/locations/{appId}, the root of an app's paths. */
	public static Uri.Builder locationsUri(String appId) {
		return new MeridianRequest.LocationsAPIBuilder() {
			Uri.Builder uri() {
				setAppKey(EditorKey.forApp(appId));
				return getUriBuilder();
			}
		}.uri();
	}

	@Override
	protected String getRequestTag() {
		return "JSONFetch " + getUrl();
	}

	@Override
	protected void onJSONResponse(JSONObject response) {
		// Object mode: one reply, no paging.
		if (objectListener != null) {
			objectListener.onResponse(response);
			return;
		}
		try {
			// A missing "results" or an item that is not an object fails the whole list through
			// deliverError.
			JSONArray results = response.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				items.add(results.getJSONObject(i));
			}
		} catch (JSONException e) {
			deliverError(e);
			return;
		}
		// isNull is true both for a missing "next" and for a JSON null, and either one ends the
		// paging. Pages of 2 and then 1 result reach the listener as one list of 3.
		if (response.isNull("next")) {
			// The listener gets this fetch's own list, not a copy.
			listListener.onResponse(items);
		} else {
			// The next page goes through this same request, so items keeps growing across pages.
			// Each fetch is for one list only.
			send(response.optString("next"));
		}
	}

	@Override
	protected void deliverError(Throwable error) {
		// The base handling runs before the error listener.
		super.deliverError(error);
		if (errorListener != null) {
			errorListener.onError(error);
		}
	}
}
