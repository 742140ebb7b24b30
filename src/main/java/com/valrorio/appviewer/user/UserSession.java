/*
 * Holds an OAuth access token, refresh token and expiry, built from an AppAuth token response, a
 * JSON body or a builder, and drives sign-in and session refresh against the organization's login
 * URL. login and fetchSession send a request and hand the resulting session, or null on any error,
 * to a listener. validateSession reads the session stored in WhitelabelPrefsManager and then
 * clears it, trims location-sharing state, or refreshes it through fetchSession and passes the
 * result to MeridianApplication.setUserProfile. generateDeviceUuid separately derives a device
 * identifier from the Android ID or the phone's device ID.
 */
package com.valrorio.appviewer.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.StateEvent;
import com.valrorio.appviewer.requests.FetchSessionRequest;
import com.valrorio.appviewer.requests.LoginRequest;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.UUID;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("UserSession");
    String accessToken;
    String refreshToken;
    /**
     * Absolute expiry in epoch milliseconds; validateSession compares it with the current time.
     */
    long expiresAt;
    /**
     * Lifetime in seconds as reported or computed when the session was made; it is not updated as
     * time passes.
     */
    int expiresIn;

    private UserSession() {
    }

    public static UserSession fromTokenResponse(TokenResponse response) {
        UserSession session = new UserSession();
        session.setAccessToken(response.accessToken);
        session.setRefreshToken(response.refreshToken);
        // Without an expiration time both expiry fields stay 0, so validateSession treats the
        // session as already expired.
        if (response.accessTokenExpirationTime != null) {
            session.setExpiresAt(response.accessTokenExpirationTime);
            // The remaining milliseconds are cast to int before dividing by 1000: an expiration
            // 3,600,000 ms ahead gives 3600.
            session.setExpiresIn((int) (response.accessTokenExpirationTime - System.currentTimeMillis()) / 1000);
        }
        return session;
    }

    public static UserSession fromJson(JSONObject json) {
        try {
            UserSession session = new UserSession();
            // A missing access_token throws here, and the method returns null instead of a
            // session.
            session.setAccessToken(json.getString("access_token"));
            session.setRefreshToken(json.optString("refresh_token", null));
            // expires_in is in seconds and defaults to 7200; a value of 3600 sets expiresAt to now
            // plus 3,600,000 ms.
            long expiresIn = json.optLong("expires_in", 7200L);
            session.setExpiresAt(System.currentTimeMillis() + 1000 * expiresIn);
            session.setExpiresIn((int) expiresIn);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uses the Android ID unless it equals the one excluded constant. In that case it hashes the
     * device ID when READ_PHONE_STATE is granted, and otherwise falls back to a random UUID.
     * Name-based results repeat for the same input, while random ones differ on every call.
     */
    @SuppressLint("HardwareIds")
    public static UUID generateDeviceUuid(Context context) {
        try {
            // With a null context the literal text "null" is hashed, giving the same UUID every
            // time.
            final String androidId = (context != null) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : "null";
            UUID result = null;
            if (!"9774d56d682e549c".equals(androidId)) {
                result = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        final String imei = telephonyManager.getDeviceId();
                        if (imei != null) {
                            result = UUID.nameUUIDFromBytes(imei.getBytes("utf8"));
                        } else {
                            result = UUID.randomUUID();
                        }
                    }
                }
                if (result == null) {
                    result = UUID.randomUUID();
                }
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Private, so only the factory methods and the builder set the lifetime.
     */
    private void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * Three outcomes depend on the stored session. A refresh token with a past expiry clears the
     * session and posts an inactive state. No refresh token only detaches a location-sharing user
     * whose key is among the friend associations. A refresh token with a future expiry triggers a
     * refresh. The callback is used only in the refresh path, and it is not called at all when
     * fetchSession returns early on an invalid login URL.
     */
    public static void validateSession(Context context, SessionCallback callback) {
        if (Strings.isNullOrEmpty(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken()) ||
                WhitelabelPrefsManager.getInstance().getUserSession().getExpiresAt() <= System.currentTimeMillis()) {
            // A refresh token here means the expiry check failed, so the stored session is
            // discarded.
            if (!Strings.isNullOrEmpty(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken())) {
                WhitelabelPrefsManager.getInstance().clearUserSession();
                // Location-sharing state is reset only when the app has that feature enabled.
                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                    WhitelabelPrefsManager.getInstance().setFriendsUser(null);
                    LocationSharing.shared().setCurrentUser(null);
                }

                StateEvent.inactive().post();
            } else {
                // Will be here if there are no authenticated users

                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                    if (LocationSharing.shared().getCurrentUser() != null) {
                        Collection<String> friendKeys = WhitelabelPrefsManager.getInstance().getFriendsAssociations().values();

                        for (String friendKey : friendKeys) {
                            // The current location-sharing user is cleared only if its key matches
                            // one of the stored friend association values; the loop stops at the
                            // first match.
                            if (LocationSharing.shared().getCurrentUser().getKey().equals(friendKey)) {
                                WhitelabelPrefsManager.getInstance().setFriendsUser(null);
                                LocationSharing.shared().setCurrentUser(null);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            fetchSession(context, WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken(), new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession session) {
                    // A null session covers both a failed request and an error response, since
                    // fetchSession maps errors to null.
                    if (session == null) {
                        WhitelabelPrefsManager.getInstance().clearUserSession();
                        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                            WhitelabelPrefsManager.getInstance().setFriendsUser(null);
                            LocationSharing.shared().setCurrentUser(null);
                        }
                        if (callback != null) {
                            callback.onLoggedOut();
                        }
                        StateEvent.inactive().post();
                    } else {
                        // A refresh response without a new refresh token keeps the stored one, so
                        // the next validation can refresh again.
                        if (Strings.isNullOrEmpty(session.getRefreshToken())) {
                            session.setRefreshToken(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken());
                        }

                        // The refresh token is filled in before the session is passed on, so the
                        // session MeridianApplication receives carries one.
                        MeridianApplication.setUserProfile(session);
                        if (callback != null) {
                            callback.onLoggedIn();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns without notifying the listener when the listener is null or the login URL is
     * invalid. Otherwise every outcome reaches the listener, with errors logged and delivered as
     * null.
     */
    public static void fetchSession(Context context, String refreshToken, final MeridianRequest.Listener<UserSession> listener) {
        if (listener == null) {
            return;
        }
        if (!ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getLoginUrl())) {
            return;
        }
        FetchSessionRequest request =
                new FetchSessionRequest
                        .Builder()
                        .withContext(context)
                        .withUrl(MeridianApplication.getCurrentApp().getOrganization().getLoginUrl())
                        .withRefreshToken(refreshToken)
                        .withListener(new MeridianRequest.Listener<UserSession>() {
                            @Override
                            public void onResponse(UserSession response) {
                                listener.onResponse(response);
                            }
                        })
                        .withErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable error) {
                                LOG.debug("Error logging user in", error);
                                listener.onResponse(null);
                            }
                        })
                        .build();
        request.sendRequest();
    }

    /**
     * Unlike fetchSession, an invalid login URL is reported to the listener as null and logged as
     * an error; a null listener still makes it return silently.
     */
    public static void login(Context context, String username, String password, final MeridianRequest.Listener<UserSession> listener) {
        if (listener == null) {
            return;
        }
        if (!ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getLoginUrl())) {
            LOG.error("Invalid login URL");
            listener.onResponse(null);
            return;
        }
        LoginRequest request =
                new LoginRequest
                        .Builder()
                        .withContext(context)
                        .withUrl(MeridianApplication.getCurrentApp().getOrganization().getLoginUrl())
                        .withUsername(username)
                        .withPassword(password)
                        .withListener(new MeridianRequest.Listener<UserSession>() {
                            @Override
                            public void onResponse(UserSession response) {
                                listener.onResponse(response);
                            }
                        })
                        .withErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable error) {
                                LOG.debug("Error logging user in", error);
                                listener.onResponse(null);
                            }
                        })
                        .build();
        request.sendRequest();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        return "UserSession{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresAt=" + expiresAt +
                '}';
    }

    public interface SessionCallback {
        void onLoggedIn();
        void onLoggedOut();
    }

    /**
     * Sets fields directly on one shared instance with no derivation, so the caller must give
     * expiresIn and expiresAt consistently; build returns that same instance.
     */
    public static class UserSessionBuilder {
        UserSession session = new UserSession();

        public UserSessionBuilder withExpiresIn(int expiresIn) {
            session.expiresIn = expiresIn;
            return this;
        }

        public UserSessionBuilder withExpiresAt(long expiresAt) {
            session.expiresAt = expiresAt;
            return this;
        }

        public UserSessionBuilder withAccessToken(String accessToken) {
            session.accessToken = accessToken;
            return this;
        }

        public UserSession build() {
            return session;
        }

        public UserSessionBuilder withRefreshToken(String refreshToken) {
            session.refreshToken = refreshToken;
            return this;
        }
    }
}
