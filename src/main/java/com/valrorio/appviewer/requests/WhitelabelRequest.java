package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.meridian.requests.MeridianJSONRequest;

/**
 * Base of the app's requests: a JSON request whose failures (network, HTTP status, unreadable
 * body) reach the subclass through onSSOJSONError.
 */
public abstract class WhitelabelRequest extends MeridianJSONRequest {

    protected WhitelabelRequest(Context context, String uri) {
        super(uri);
    }

    @Override
    protected void deliverError(Throwable error) {
        // The base handling runs first, and the subclass hook runs after it for every error.
        super.deliverError(error);
        onSSOJSONError(error);
    }

    protected void onSSOJSONError(Throwable e) {
    }
}
