/*
 * Fetches the signed-in user's profile and hands it to a listener as a UserInfo. The Builder
 * collects the context, URL and listeners, and build passes them to the private constructor. The
 * request then runs through WhitelabelRequest, which uses buildRequest to form the HTTP call and
 * reports the outcome to onJSONResponse or onSSOJSONError. The bearer token is read inside
 * buildRequest, so it is the profile current at that call that counts, not the one current when
 * the Builder ran.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import okhttp3.Request;

/**
 * The signed-in user's profile from the organization's user info URL, sent with the bearer token
 * of the current session.
 */
public class AccountInfoRequest extends WhitelabelRequest {
    private final MeridianRequest.Listener<UserInfo> listener;
    private final MeridianRequest.ErrorListener errorListener;

    private AccountInfoRequest(Context context, String uri, MeridianRequest.Listener<UserInfo> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "AccountInfoRequest";
    }

    @Override
    protected Request.Builder buildRequest(String url) {
        Request.Builder builder = super.buildRequest(url);
        // With no profile signed in, the request still goes out, just without an Authorization
        // header.
        if (MeridianApplication.getUserProfile() != null) {
            builder.header("Authorization", "Bearer " + MeridianApplication.getUserProfile().getAccessToken());
        }
        return builder;
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // Any failure while turning the JSON into a UserInfo is reported to the error listener
            // instead of escaping, and so is an exception thrown by the listener itself.
            listener.onResponse(UserInfo.fromJson(response));
        } catch (Exception ex) {
            errorListener.onError(ex);
        }
    }

    @Override
    protected void onSSOJSONError(Throwable e) {
        // The error listener is optional here; when it is null, errors from the base class are
        // dropped.
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    public static class Builder {
        private MeridianRequest.Listener<UserInfo> listener;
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

        public Builder setListener(MeridianRequest.Listener<UserInfo> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * No field is checked, so any setter left uncalled reaches the constructor as null.
         */
        public AccountInfoRequest build() {
            return new AccountInfoRequest(context, url, listener, errorListener);
        }
    }
}
