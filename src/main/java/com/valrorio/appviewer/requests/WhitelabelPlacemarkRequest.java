/*
 * Fetches one placemark from the locations API and hands the parsed result to a listener. Builder
 * extends the base locations URI with the placemark path and a map_labels flag, and passes the app
 * key it stored to the private constructor. Each JSON response is parsed into a
 * WhitelabelPlacemark using that key. Parsing or listener exceptions and SSO JSON errors go to the
 * optional error listener.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

public class WhitelabelPlacemarkRequest extends WhitelabelRequest {
	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("WhitelabelPlacemarkRequest").withFeature(WhitelabelLogger.Feature.REQUESTS);

    /**
     * Set once by the private constructor, which only Builder.build calls.
     */
    private EditorKey appKey = null;
    private MeridianRequest.Listener<WhitelabelPlacemark> listener = null;
	private MeridianRequest.ErrorListener errorListener = null;
	
    private WhitelabelPlacemarkRequest(Context context, String uri, EditorKey appKey, MeridianRequest.Listener<WhitelabelPlacemark> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.appKey = appKey;
        this.listener = listener;
		this.errorListener = errorListener;
    }

	@Override
	protected String getRequestTag() {
		return "WhitelabelPlacemarkRequest";
	}

	@Override
    protected void onJSONResponse(JSONObject response) {
		logger.debug("Got this response: %s", response.toString());
        try {
            // Any exception while parsing, or thrown by the listener, goes to the error listener,
            // when there is one, instead of escaping.
            WhitelabelPlacemark placemark = WhitelabelPlacemark.fromJson(response, appKey);
            listener.onResponse(placemark);
        } catch (Exception ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
    }
	
	@Override
	protected void onSSOJSONError(Throwable e) {
        // The error listener is optional here as in onJSONResponse.
        if (errorListener != null) {
            errorListener.onError(e);
        }
	}

	public static class Builder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<WhitelabelPlacemark> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String placemarkId;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withAppKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        public WhitelabelPlacemarkRequest.Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public WhitelabelPlacemarkRequest.Builder setListener(MeridianRequest.Listener<WhitelabelPlacemark> listener) {
            this.listener = listener;
            return this;
        }

        public WhitelabelPlacemarkRequest.Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public WhitelabelPlacemarkRequest build() {
            // The URL is fixed at this point, and the app key is whatever was last given to
            // withAppKey or setAppKey.
            return new WhitelabelPlacemarkRequest(context, getUriBuilder().build().toString(), getAppKey(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // Appends placemarks and the id to the base path, plus map_labels=true. For example,
            // id 42 gives a path ending in placemarks/42?map_labels=true.
            Uri.Builder builder = super.getUriBuilder();
			builder.appendPath("placemarks");
            builder.appendPath(placemarkId);
            builder.appendQueryParameter("map_labels", "true");
            return builder;
        }

        @Override
        public MeridianRequest.APIBuilder setAppKey(EditorKey key) {
            // Routes the inherited setter through withAppKey, which calls super.setAppKey, so this
            // does not recurse.
            return withAppKey(key);
        }
    }
}
