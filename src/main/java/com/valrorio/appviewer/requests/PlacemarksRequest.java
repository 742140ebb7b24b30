/*
 * Fetches several placemarks in one call and builds each one from its JSON and the app key. The
 * builder stores the key through setAppKey and joins the ids into an ids query on the placemarks
 * path. At build time it hands the key to the request, so onJSONResponse can pass it to every
 * placemark. Parse failures are caught in onJSONResponse; other failures reach onSSOJSONError
 * through WhitelabelRequest.deliverError.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Several placemarks of the app by id.
 */
public class PlacemarksRequest extends WhitelabelRequest {
    /**
     * Taken from the builder's getAppKey when build runs, so setting a new key on the builder
     * afterwards does not change it.
     */
    private final EditorKey appKey;
    private final MeridianRequest.Listener<List<Placemark>> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private PlacemarksRequest(Context context, String uri, EditorKey appKey, MeridianRequest.Listener<List<Placemark>> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.appKey = appKey;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "PlacemarksRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // A missing or non-array results field throws, and the exception goes to the error
            // listener.
            JSONArray results = response.getJSONArray("results");
            List<Placemark> placemarks = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                // One bad entry fails the whole batch, and no partial list is delivered.
                placemarks.add(Placemark.fromJSONObjectAndAppKey(results.getJSONObject(i), appKey));
            }
            listener.onResponse(placemarks);
        } catch (Exception ex) {
            errorListener.onError(ex);
        }
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        if (errorListener != null) {
            // Failures passed on by the base class are dropped when no error listener was set.
            errorListener.onError(e);
        }
    }

    public static class Builder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<List<Placemark>> listener;
        private MeridianRequest.ErrorListener errorListener;
        private List<String> placemarkIds;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setEditorKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        public Builder setPlacemarkIds(List<String> placemarkIds) {
            this.placemarkIds = placemarkIds;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<List<Placemark>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PlacemarksRequest build() {
            // The key and the ids must both be set before this, because both are read now.
            return new PlacemarksRequest(context, getUriBuilder().build().toString(), getAppKey(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // For the list ["x", "y", "z"] the ids value is "x,y,z"; a single id gives no comma.
            return super.getUriBuilder().appendPath("placemarks").appendQueryParameter("ids", TextUtils.join(",", placemarkIds));
        }
    }
}
