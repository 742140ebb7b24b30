/*
 * Lists the events held at one placemark. The builder appends events to the location path from
 * LocationsAPIBuilder and filters by a placemark query parameter. The reply's "results" array is
 * turned into events by Event.fromJsonArray and handed to the listener. setVenueId and
 * setPlacemarkId write the same field, so whichever is called last wins.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * The events held at one placemark (the venue); the list is mutable.
 */
public class EventsAtVenueRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<List<Event>> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private EventsAtVenueRequest(Context context, String uri, MeridianRequest.Listener<List<Event>> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "EventsAtVenueRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // A reply without a "results" array makes getJSONArray throw, and that goes to the
            // error listener just like parse errors and exceptions from the listener.
            listener.onResponse(Event.fromJsonArray(response.getJSONArray("results")));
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

    public static class EventsAtVenueRequestBuilder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<List<Event>> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String placemarkId;
        private Context context;

        public EventsAtVenueRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Puts the key into the location path that the parent builder forms.
         */
        public EventsAtVenueRequestBuilder withAppKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        public EventsAtVenueRequestBuilder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        /** The venue is the placemark, so this is setPlacemarkId. */
        public EventsAtVenueRequestBuilder setVenueId(String venueId) {
            return setPlacemarkId(venueId);
        }

        public EventsAtVenueRequestBuilder setListener(MeridianRequest.Listener<List<Event>> listener) {
            this.listener = listener;
            return this;
        }

        public EventsAtVenueRequestBuilder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public EventsAtVenueRequest build() {
            // The URL is built once here, from whatever placemark id and key are set at this
            // moment.
            return new EventsAtVenueRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // The venue is a query filter, not a path segment: with placemarkId "p1" the path ends
            // in events and the query carries placemark=p1.
            return super.getUriBuilder().appendPath("events").appendQueryParameter("placemark", placemarkId);
        }
    }
}
