/*
 * Lists an organization's apps near a location, one page at a time. The Builder forms an
 * organizations/<id>/apps URL on the API base, with lat and lng query parameters. Each reply's
 * "results" array becomes a list of App that is passed to the page listener. After that,
 * sendNextPage is called with the same reply and listener.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of an organization near a location (0,0 meaning no fix), delivered page by page.
 */
public class NearbyAppsRequest extends WhitelabelRequest {
    /**
     * A page listener rather than a plain one, so it can receive several calls for one request.
     */
    private final MeridianRequest.PageListener<List<App>> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private NearbyAppsRequest(Context context, String uri, MeridianRequest.PageListener<List<App>> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "NearbyAppsRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            JSONArray results = response.getJSONArray("results");
            List<App> apps = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                // Apps are parsed with App.parse alone, without the maps and facilities that
                // AppRequest.parse adds.
                apps.add(App.parse(results.getJSONObject(i)));
            }
            listener.onResponse(apps);
            // The current page is delivered before sendNextPage runs. An exception thrown by
            // either one goes to the error listener.
            sendNextPage(response, listener);
        } catch (Exception ex) {
            errorListener.onError(ex);
        }
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        // When the error listener is null, errors from the base class are dropped.
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    /**
     * Unlike the location-based builders, this one extends APIBuilder and spells out the
     * api/organizations path itself.
     */
    public static class Builder extends MeridianRequest.APIBuilder {
        private MeridianRequest.PageListener<List<App>> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String orgId;
        private Location location;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setListener(MeridianRequest.PageListener<List<App>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public NearbyAppsRequest build() {
            return new NearbyAppsRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // The location must be set before build, since getLatitude is called on it here.
            // Latitude 51.5 and longitude -0.12 give lat=51.5&lng=-0.12.
            return super.getUriBuilder().appendPath("api").appendPath("organizations").appendPath(orgId).appendPath("apps")
                    .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("lng", String.valueOf(location.getLongitude()));
        }
    }
}
