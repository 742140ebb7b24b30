/*
 * Fetches a single page by id and delivers it with its sections filled in. The builder builds the
 * URI from the locations API base plus pages/{id}, and keeps the context and listeners. build()
 * creates the request. Its JSON reply is turned into a Page by onJSONResponse. Other failures
 * reach onSSOJSONError through WhitelabelRequest.deliverError.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page by id, with its sections (Page.fromJson leaves them unset; an absent list gives an
 * empty one).
 */
public class PageRequest extends WhitelabelRequest {
    /**
     * Called with the parsed page. It is not null-checked, so it has to be set on the builder.
     */
    private final MeridianRequest.Listener<Page> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private PageRequest(Context context, String uri, MeridianRequest.Listener<Page> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "PageRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            Page page = Page.fromJson(response);
            List<Page.Section> sections = new ArrayList<>();
            // optJSONArray gives null when "sections" is missing or is not an array. The loop
            // condition checks for that, so such a page gets an empty list instead of failing.
            JSONArray sectionsJson = response.optJSONArray("sections");
            for (int i = 0; sectionsJson != null && i < sectionsJson.length(); i++) {
                // A malformed section throws and abandons the whole page: the listener is not
                // called, and the exception goes to the error listener.
                sections.add(Page.Section.fromJson(sectionsJson.getJSONObject(i)));
            }
            page.setSections(sections);
            // This call is inside the try, so an exception thrown by the listener itself also ends
            // up at the error listener.
            listener.onResponse(page);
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

    public static class PageRequestBuilder extends MeridianRequest.LocationsAPIBuilder {
        private MeridianRequest.Listener<Page> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String pageId;
        private Context context;

        public PageRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PageRequestBuilder setEditorKey(EditorKey key) {
            super.setAppKey(key);
            return this;
        }

        public PageRequestBuilder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public PageRequestBuilder setListener(MeridianRequest.Listener<Page> listener) {
            this.listener = listener;
            return this;
        }

        public PageRequestBuilder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PageRequest build() {
            // pageId must be set first, because getUriBuilder reads it when build runs; for
            // example, id "p1" gives .../pages/p1.
            return new PageRequest(context, getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            // appendPath encodes the id as one path segment, so a slash inside it does not add
            // another level.
            return super.getUriBuilder().appendPath("pages").appendPath(pageId);
        }
    }

    /** The same builder under its other name. */
    public static class Builder extends PageRequestBuilder {
    }
}
