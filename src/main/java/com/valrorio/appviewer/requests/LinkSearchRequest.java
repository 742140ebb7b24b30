/*
 * Searches an app's content and returns the hits as links. The builder adds the search path, the
 * query, an optional limit and any extra parameters to the location URL from LocationsAPIBuilder.
 * The reply's "results" array is walked in order, and each element goes through Link.parseJson.
 * Only non-null results are kept, so the list can be shorter than the number of hits.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-text search of the app's content; each hit is parsed as a link and hits that give no link
 * are dropped.
 */
public class LinkSearchRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<List<Link>> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private LinkSearchRequest(Context context, String uri, MeridianRequest.Listener<List<Link>> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "LinkSearchRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // A missing "results" array throws and goes to the error listener, so only an empty
            // array yields an empty list.
            JSONArray results = response.getJSONArray("results");
            List<Link> links = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                // A null from Link.parseJson is skipped rather than failing the whole search.
                Link link = Link.parseJson(results.getJSONObject(i));
                if (link != null) {
                    links.add(link);
                }
            }
            // The listener gets the links in the same order as the hits in the reply.
            listener.onResponse(links);
        } catch (Exception ex) {
            errorListener.onError(ex);
        }
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    public static class Builder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<List<Link>> listener;
        private MeridianRequest.ErrorListener errorListener;
        /**
         * LinkedHashMap keeps the parameters in the order they were added, and that is the order
         * they appear in the URL. Adding the same name twice keeps only the last value.
         */
        private final Map<String, Object> params = new LinkedHashMap<>();
        private String query;
        private int limit;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setEditorKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        /**
         * The same as setEditorKey; both put the app key into the parent builder.
         */
        public Builder setApp(EditorKey key) {
            return setEditorKey(key);
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /** 0, the default, sends no limit. */
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder addParam(String name, Object value) {
            params.put(name, value);
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<List<Link>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LinkSearchRequest build() {
            return new LinkSearchRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            Uri.Builder builder = super.getUriBuilder().appendPath("search").appendQueryParameter("q", query);
            // A limit of 20 adds limit=20; a negative value, like 0, adds nothing.
            if (limit > 0) {
                builder.appendQueryParameter("limit", String.valueOf(limit));
            }
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Extra parameters come after q and limit and are appended, not replaced, so a
                // param named "q" produces a second q. Values go through String.valueOf, so a null
                // becomes the text "null".
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            return builder;
        }
    }
}
