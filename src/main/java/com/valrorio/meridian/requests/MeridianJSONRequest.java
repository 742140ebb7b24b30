package com.valrorio.meridian.requests;

import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose reply body is a JSON object. A body that isn't one goes to deliverError like
 * any failed call.
 */
public abstract class MeridianJSONRequest extends MeridianRequest {
	private static final MeridianLogger LOG = MeridianLogger.forTag("MeridianJSONRequest").andFeature(MeridianLogger.Feature.REQUESTS);

	protected MeridianJSONRequest(String url) {
		super(url);
	}

	protected abstract String getRequestTag();

	protected abstract void onJSONResponse(JSONObject response);

	@Override
	protected void deliverResponse(String body) {
		JSONObject json;
		try {
			// A body that parses but isn't an object, such as an array, also throws here, so it
			// reaches deliverError and never onJSONResponse.
			json = new JSONObject(body);
		} catch (JSONException e) {
			deliverError(e);
			return;
		}
		onJSONResponse(json);
	}

	/**
	 * After one page of a list reply ({"results": [...], "next": url or null}): fetches the next
	 * page, or tells the listener the list is complete.
	 */
	protected void sendNextPage(JSONObject page, PageListener<?> listener) {
		// isNull is true for a missing "next" key as well as for JSON null, so a page without the
		// key ends the list.
		if (page.isNull("next")) {
			listener.onComplete();
		} else {
			send(page.optString("next"));
		}
	}

	@Override
	protected void deliverError(Throwable error) {
		// Here failures are only logged; no listener hears of them unless a subclass overrides
		// this.
		LOG.w("%s failed: %s", getRequestTag(), error);
	}
}
