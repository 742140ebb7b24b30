/*
 * Signs a user in with a password and delivers the resulting UserSession. The Builder encodes the
 * credentials into a form once, at build time. buildRequest turns the base request into a POST
 * carrying that form, and onJSONResponse parses the token reply. The constructor is protected so
 * that FetchSessionRequest can reuse all of this with a different form.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Password login: POSTs the credentials as a form to the organization's login URL and reads the
 * token reply into a UserSession. Bad credentials (401) go to the error listener.
 */
public class LoginRequest extends WhitelabelRequest {
    /**
     * Built once by the builder and sent unchanged each time buildRequest runs.
     */
    private final FormBody form;
    private final MeridianRequest.Listener<UserSession> listener;
    private final MeridianRequest.ErrorListener errorListener;

    protected LoginRequest(Context context, String uri, FormBody form, MeridianRequest.Listener<UserSession> listener, MeridianRequest.ErrorListener errorListener) {
        super(context, uri);
        this.form = form;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected String getRequestTag() {
        return "LoginRequest";
    }

    @Override
    protected Request.Builder buildRequest(String url) {
        // The body is added on top of the base builder, which keeps the URL and headers the base
        // sets and only switches the method to POST.
        return super.buildRequest(url).post(form);
    }

    @Override
    protected void onJSONResponse(JSONObject response) {
        try {
            // Errors from parsing and exceptions thrown by the listener both reach the error
            // listener.
            listener.onResponse(UserSession.fromJson(response));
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

    public static class Builder {
        private MeridianRequest.Listener<UserSession> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String url;
        private String username;
        private String password;
        private Context context;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withListener(MeridianRequest.Listener<UserSession> listener) {
            this.listener = listener;
            return this;
        }

        public Builder withErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LoginRequest build() {
            // FormBody URL-encodes each value, so a password such as "a&b" arrives intact and
            // cannot be mistaken for another field.
            FormBody form = new FormBody.Builder().add("grant_type", "password").add("username", username).add("password", password).build();
            return new LoginRequest(context, url, form, listener, errorListener);
        }
    }
}
