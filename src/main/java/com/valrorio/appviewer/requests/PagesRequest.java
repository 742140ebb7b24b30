/*
 * Fetches several pages in one call and delivers them as a list. The builder joins the ids into
 * one comma-separated ids query parameter on the pages path. Page.fromJsonArray parses the reply's
 * results array. Parse failures go to the error listener from onJSONResponse; other failures go
 * through WhitelabelRequest.deliverError to onSSOJSONError.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * Several pages by id (the links of a page or a placemark, the tabs of a tabs page).
 */
public class PagesRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<List<Page>> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private PagesRequest(Context context, String uri, MeridianRequest.Listener<List<Page>> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "PagesRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // getJSONArray throws when results is missing or is not an array. That, any parse
            // failure, or an exception from the listener goes to the error listener instead of a
            // list.
            listener.onResponse(Page.fromJsonArray(response.getJSONArray("results")));
        } catch (Exception ex) {
            errorListener.onError(ex);
        }
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        // Failures passed on by the base class are dropped when no error listener was set.
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    public static class PagesRequestBuilder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<List<Page>> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String[] pageIds;
        private Context context;

        public PagesRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PagesRequestBuilder setEditorKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        /**
         * Alias of setEditorKey for callers that use the other name; both store the key through
         * setAppKey.
         */
        public PagesRequestBuilder withAppKey(EditorKey key) {
            return setEditorKey(key);
        }

        public PagesRequestBuilder setPageIds(String[] pageIds) {
            this.pageIds = pageIds;
            return this;
        }

        public PagesRequestBuilder setListener(MeridianRequest.Listener<List<Page>> listener) {
            this.listener = listener;
            return this;
        }

        public PagesRequestBuilder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PagesRequest build() {
            // The ids are read when build runs, so setPageIds must come first.
            return new PagesRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // For ids {"a", "b"} the parameter value is "a,b", and appendQueryParameter encodes
            // it. A single id gives no comma.
            return super.getUriBuilder().appendPath("pages").appendQueryParameter("ids", TextUtils.join(",", pageIds));
        }
    }

    /** The same builder under its other name. */
    public static class Builder extends PagesRequestBuilder {
    }
}
