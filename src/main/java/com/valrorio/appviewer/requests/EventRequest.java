/*
 * Fetches a single event and delivers it as an Event. The builder's URL starts with the location
 * path that LocationsAPIBuilder forms for the key given to withAppKey, followed by events/<id>.
 * The request goes through WhitelabelRequest, and onJSONResponse parses the body with
 * Event.fromJson.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

/**
 * One event by id.
 */
public class EventRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<Event> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private EventRequest(Context context, String uri, MeridianRequest.Listener<Event> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "EventRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // Parse failures and exceptions thrown by the listener both end up at the error
            // listener.
            listener.onResponse(Event.fromJson(response));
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

    public static class EventRequestBuilder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<Event> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String eventId;
        private Context context;

        public EventRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Delegates to the parent builder, so the key ends up in the location path returned by
         * super.getUriBuilder.
         */
        public EventRequestBuilder withAppKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        public EventRequestBuilder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public EventRequestBuilder setListener(MeridianRequest.Listener<Event> listener) {
            this.listener = listener;
            return this;
        }

        public EventRequestBuilder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * build reads the event id and the app key at this moment, so both must be set before it
         * is called.
         */
        public EventRequest build() {
            return new EventRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // appendPath encodes the id as one segment, so an id containing a slash still forms a
            // single segment after events.
            return super.getUriBuilder().appendPath("events").appendPath(eventId);
        }
    }
}
