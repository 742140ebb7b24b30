/*
 * Renews a session by posting a refresh token to the login URL and delivering a new UserSession.
 * Only the request tag and the form differ from LoginRequest. The POST, the parsing of the reply
 * and the error handling are all inherited from it.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianRequest;

import okhttp3.FormBody;

/**
 * Trades a refresh token for a new session at the organization's login URL; the same call and
 * reply as LoginRequest with another grant.
 */
public class FetchSessionRequest extends LoginRequest {

    private FetchSessionRequest(Context context, String uri, FormBody form, MeridianRequest.Listener<UserSession> listener, MeridianRequest.ErrorListener errorListener) {
        // The protected LoginRequest constructor accepts a ready-made form, which lets this class
        // replace the password grant with a refresh grant.
        super(context, uri, form, listener, errorListener);
    }

    @Override
    protected String getRequestTag() {
        return "FetchSessionRequest";
    }

    public static class Builder {
        private MeridianRequest.Listener<UserSession> listener;
        private MeridianRequest.ErrorListener errorListener;
        private String url;
        private String refreshToken;
        private Context context;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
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

        public FetchSessionRequest build() {
            // The form is grant_type=refresh_token plus the token. It is built here, so the token
            // is captured once, and calling withRefreshToken later does not change this request.
            FormBody form = new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken).build();
            return new FetchSessionRequest(context, url, form, listener, errorListener);
        }
    }
}
