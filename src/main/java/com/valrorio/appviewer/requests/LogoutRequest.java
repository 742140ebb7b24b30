/*
 * Ends the server-side session without waiting on the outcome. build copies the access token from
 * the user profile into a final field. buildRequest then adds that token to an empty-body POST.
 * deliverResponse and onJSONResponse are empty, so a successful reply reaches no one. Failures
 * that the base class reports through onSSOJSONError go to the optional error listener.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Server logout, fire and forget: POSTs to the organization's logout URL with the bearer token of
 * the session current at build time (callers clear the session right after). The reply is ignored.
 */
public class LogoutRequest extends WhitelabelRequest {
    /**
     * Captured in Builder.build, so clearing the profile afterwards does not remove the token from
     * this request.
     */
    private final String accessToken;
    private final MeridianRequest.ErrorListener errorListener;

    private LogoutRequest(Context context, String uri, String accessToken, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.accessToken = accessToken;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "LogoutRequest";
    }

    @Override
    protected Request.Builder buildRequest(String url) {
        // An empty byte array with no media type gives a POST with a zero-length body.
        Request.Builder builder = super.buildRequest(url).post(RequestBody.create(null, new byte[0]));
        // If no profile existed at build time, the POST is sent without an Authorization header.
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        return builder;
    }

    /**
     * Left empty, so nothing at all is done with a reply body.
     */
    @Override
    protected void deliverResponse(String body) {
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    public static class Builder {
        private MeridianRequest.ErrorListener errorListener;
        private String url;
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LogoutRequest build() {
            String accessToken = MeridianApplication.getUserProfile() != null ? MeridianApplication.getUserProfile().getAccessToken() : null;
            return new LogoutRequest(context, url, accessToken, errorListener);
        }
    }
}
