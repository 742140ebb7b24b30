/*
 * Fetches the app's OpenID configurations from the openid-configs path, one page of results at a
 * time. The results of each reply are parsed into a list and handed to the page listener. After
 * that, sendNextPage receives the same reply and listener. The request takes no context, and the
 * builder keys it by app id only.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's OpenID configurations, delivered page by page.
 */
public class SsoConfigRequest extends WhitelabelRequest {
    private final MeridianRequest.PageListener<List<SsoConfig>> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private SsoConfigRequest(String uri, MeridianRequest.PageListener<List<SsoConfig>> listener, MeridianRequest.ErrorListener errorListener) {
        // No Android context is passed, and WhitelabelRequest's constructor ignores that argument
        // anyway.
        super(null, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "SsoConfigRequest";
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            JSONArray results = response.getJSONArray("results");
            List<SsoConfig> configs = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                configs.add(SsoConfig.fromJson(results.getJSONObject(i)));
            }
            listener.onResponse(configs);
            // The current page reaches the listener before sendNextPage is called.
            sendNextPage(response, listener);
        } catch (Exception ex) {
            // A parse failure, or an exception from the listener, skips sendNextPage, so it is not
            // called for this reply.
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
        private MeridianRequest.PageListener<List<SsoConfig>> listener;
        private MeridianRequest.ErrorListener errorListener;

        /** The flag's meaning is not known; the server takes none, so it is not sent. */
        public Builder forApp(String appId, boolean flag) {
            // The id becomes the app key through EditorKey.forApp and setAppKey.
            super.setAppKey(EditorKey.forApp(appId));
            return this;
        }

        public Builder setListener(MeridianRequest.PageListener<List<SsoConfig>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public SsoConfigRequest build() {
            // The URI is built now from the key that forApp set, so forApp must be called first.
            return new SsoConfigRequest(getUriBuilder().build().toString(), listener, errorListener);
        }

        @Override
        protected Uri.Builder getUriBuilder() {
            return super.getUriBuilder().appendPath("openid-configs");
        }
    }
}
