/*
 * Fetches one asset tag by its MAC address and delivers it as a TagBeacon. The builder puts the
 * address as the last path segment under tags, and TagBeacon.fromJSON parses the reply object
 * itself. Parse or listener failures are reported from onJSONResponse; other failures go through
 * WhitelabelRequest.deliverError to onSSOJSONError.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.tags.TagBeacon;

import org.json.JSONObject;

/**
 * One asset tag of the app by its MAC address.
 */
public class TagBeaconRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<TagBeacon> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private TagBeaconRequest(Context context, String uri, MeridianRequest.Listener<TagBeacon> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "TagBeaconRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // The whole response is the tag; unlike the list requests, there is no results
            // wrapper.
            listener.onResponse(TagBeacon.fromJSON(response));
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
        private MeridianRequest.Listener<TagBeacon> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String mac;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Overridden only to return this Builder type, so chained calls can still reach setMac and
         * the other setters.
         */
        @Override
        public Builder setAppKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        public Builder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<TagBeacon> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public TagBeaconRequest build() {
            return new TagBeaconRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // mac is read when build runs and is appended as one encoded segment, giving
            // .../tags/{mac}.
            return super.getUriBuilder().appendPath("tags").appendPath(mac);
        }
    }
}
