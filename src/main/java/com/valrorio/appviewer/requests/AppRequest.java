/*
 * Loads one location as an App, together with its maps and facilities. The Builder forms the URL
 * from the domain when one is set, and otherwise from the key-based path of LocationsAPIBuilder.
 * The reply may be a single location object or a wrapper holding a list, and onJSONResponse
 * reduces both to one object before handing it to parse. parse is static and public, so it can
 * turn JSON obtained elsewhere into the same App without making a request.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One location with its maps and facilities, by its key or by its domain.
 */
public class AppRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<App> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private AppRequest(Context context, String uri, MeridianRequest.Listener<App> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /** Parses a location as served or as cached: the app, its maps and its facilities. */
    public static App parse(JSONObject json) throws JSONException {
        // Null input gives a null App rather than an exception, so callers must check the result.
        if (json == null) {
            return null;
        }
        App app = App.parse(json);
        // Every map and facility is tagged with the location's own key, taken from the app already
        // parsed.
        EditorKey appKey = app.getAppInfo().getKey();
        List<MapInfo> maps = new ArrayList<>();
        JSONArray mapsJson = json.optJSONArray("maps");
        // A missing or non-array "maps" entry leaves the list empty, and addMaps is still called
        // with it. An element that is not an object makes getJSONObject throw, which aborts the
        // whole parse.
        for (int i = 0; mapsJson != null && i < mapsJson.length(); i++) {
            maps.add(MapInfo.fromJson(mapsJson.getJSONObject(i), appKey));
        }
        app.addMaps(maps);
        List<Facility> facilities = new ArrayList<>();
        JSONArray facilitiesJson = json.optJSONArray("facilities");
        for (int i = 0; facilitiesJson != null && i < facilitiesJson.length(); i++) {
            // Each facility is first read as a placemark and then converted, so one malformed
            // entry throws and fails the whole location.
            facilities.add(Facility.fromPlacemark(WhitelabelPlacemark.fromJson(facilitiesJson.getJSONObject(i), appKey)));
        }
        app.setFacilities(facilities);
        return app;
    }

    @Override
    protected String getRequestTag() {
        return "AppRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // When the reply has a "results" array, only its first element is used:
            // {"results":[A,B]} parses A. Without that array the reply itself is the location. An
            // empty array makes getJSONObject(0) throw, and the error listener receives it.
            JSONArray results = response.optJSONArray("results");
            listener.onResponse(parse(results == null ? response : results.getJSONObject(0)));
        } catch (Exception ex) {
            errorListener.onError(ex);
        }
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        errorListener.onError(e);
    }

    public static class Builder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<App> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String domain;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** Looks the location up by its domain instead of its key. */
        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<App> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AppRequest build() {
            // The URL is fixed here at build time, so setter calls made afterwards do not change
            // this request.
            return new AppRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // With a domain set, the base API URI gets /api/locations?domain=..., and the key path
            // from the parent builder is not used at all.
            if (domain != null) {
                return Meridian.getShared().getAPIBaseUri().buildUpon()
                        .appendPath("api").appendPath("locations").appendQueryParameter("domain", domain);
            }
            return super.getUriBuilder();
        }
    }
}
