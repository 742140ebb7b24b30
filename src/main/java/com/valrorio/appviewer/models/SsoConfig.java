/*
 * Holds one single sign-on configuration parsed from a JSON object: endpoint URLs, client id,
 * public key URL, domain, id and a timestamp. fromJson copies each key only when it is present and
 * non-empty, and fromNonNullJson first rejects null. toJson writes the same keys back, skipping
 * blanks, so a config can be stored and reloaded. Equality and hashing use only the id, so two
 * configs with the same id but different endpoints count as the same.
 */
package com.valrorio.appviewer.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoConfig {

    private static final MeridianLogger logger = MeridianLogger.forTag("SsoConfig");
    @Nullable private String id;
    @Nullable private String authEndpoint;
    @Nullable private String tokenEndpoint;
    @Nullable private String userEndpoint;
    @Nullable private String clientId;
    @Nullable private String publicKeyUrl;
    @Nullable private String domain;
    /**
     * Has no setter or getter; fromJson always sets it and toJson writes it as epoch milliseconds.
     */
    @Nullable
    private Date timestamp;

    /**
     * Private so instances come only from fromJson, which fills the fields through the setters.
     */
    private SsoConfig() {
    }

    @NonNull
    public static SsoConfig fromJson(@NonNull final JSONObject json) throws JSONException {


        SsoConfig config = new SsoConfig();

        // id is taken whenever the key exists, even if its value is empty. The other string fields
        // are skipped when optString gives an empty string, whether the key is absent or blank.
        if (json.has("id"))
            config.setId(json.getString("id"));

        if (!StringUtils.isNullOrEmpty(json.optString("auth_endpoint")))
            config.setAuthEndpoint(json.getString("auth_endpoint"));

        if (!StringUtils.isNullOrEmpty(json.optString("token_endpoint")))
            config.setTokenEndpoint(json.getString("token_endpoint"));

        if (!StringUtils.isNullOrEmpty(json.optString("user_endpoint")))
            config.setUserEndpoint(json.getString("user_endpoint"));

        // mobile_client_id wins over client_id. For {"mobile_client_id":"m","client_id":"c"}
        // clientId becomes "m", and with only client_id it becomes "c". toJson writes the value
        // back as client_id, so a reload takes the second branch.
        if (!StringUtils.isNullOrEmpty(json.optString("mobile_client_id"))) {
            config.setClientId(json.getString("mobile_client_id"));
        } else if (!StringUtils.isNullOrEmpty(json.optString("client_id"))) {
            config.setClientId(json.getString("client_id"));
        }

        if (!StringUtils.isNullOrEmpty(json.optString("public_key_url")))
            config.setPublicKeyUrl(json.getString("public_key_url"));

        // A missing timestamp means now, so the config is stamped at parse time. A present one
        // must be numeric epoch milliseconds, so 0 gives the epoch; otherwise getLong throws
        // JSONException.
        if (!json.has("timestamp"))
            config.timestamp = new Date();
        else
            config.timestamp = new Date(json.getLong("timestamp"));

        if (!StringUtils.isNullOrEmpty(json.optString("domain")))
            config.setDomain(json.getString("domain"));

        return config;
    }

    @NonNull
    public static SsoConfig fromNonNullJson(@Nullable final JSONObject json) throws JSONException {
        // Turns a null argument into a JSONException, so callers handle one exception type for bad
        // or absent input.
        if (json == null)
            throw new JSONException("json cannot be null");
        return fromJson(json);
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@NonNull final String id) {
        this.id = id;
    }

    @Nullable
    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public void setAuthEndpoint(@NonNull final String authEndpoint) {
        this.authEndpoint = authEndpoint;
    }

    @Nullable
    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(@NonNull final String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    @Nullable
    public String getUserEndpoint() {
        return userEndpoint;
    }

    public void setUserEndpoint(@NonNull final String userEndpoint) {
        this.userEndpoint = userEndpoint;
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    public void setClientId(@NonNull final String clientId) {
        this.clientId = clientId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared and other fields such as the endpoints do not affect equality,
        // which keeps it consistent with hashCode.
        if (!(o instanceof SsoConfig)) {
            return false;
        }
        SsoConfig other = (SsoConfig) o;
        //noinspection ConstantConditions
        return getId().equals(other.getId());
    }

    @Nullable
    public String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setPublicKeyUrl(@NonNull final String publicKeyUrl) {
        this.publicKeyUrl = publicKeyUrl;
    }

    @Nullable
    public String getDomain() {
        return domain;
    }

    public void setDomain(@NonNull final String domain) {
        this.domain = domain;
    }

    /**
     * The id is written too, so fromJson on this output gives a config equal to this one. Empty
     * fields are left out, which matches how fromJson skips blanks.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        // A JSONException is rethrown as an unchecked IllegalStateException, so toJson declares no
        // checked exception.
        try {
            if (!StringUtils.isNullOrEmpty(id)) {
                json.put("id", id);
            }

            if (!StringUtils.isNullOrEmpty(authEndpoint)) {
                json.put("auth_endpoint", authEndpoint);
            }

            if (!StringUtils.isNullOrEmpty(tokenEndpoint)) {
                json.put("token_endpoint", tokenEndpoint);
            }

            if (!StringUtils.isNullOrEmpty(userEndpoint)) {
                json.put("user_endpoint", userEndpoint);
            }

            if (!StringUtils.isNullOrEmpty(clientId)) {
                json.put("client_id", clientId);
            }

            if (!StringUtils.isNullOrEmpty(publicKeyUrl)) {
                json.put("public_key_url", publicKeyUrl);
            }

            // Stored as epoch milliseconds, the form fromJson reads back with getLong.
            if (timestamp != null) {
                json.put("timestamp", timestamp.getTime());
            }

            if (!StringUtils.isNullOrEmpty(domain)) {
                json.put("domain", domain);
            }

        } catch (JSONException ex) {
            throw new IllegalStateException("JSONException thrown in SSO serialize, ex");
        }
        return json;
    }

    @Override
    public int hashCode() {
        //noinspection ConstantConditions
        return getId().hashCode();
    }

    @Override
    @SuppressWarnings("prefer_compile_time_constant")
    public String toString() {
        // The labels userInfoEndpoint and publicKeyEndpoint differ from the JSON keys, and the
        // timestamp is not printed.
        return "SsoConfig {" +
                "id='" + id + '\'' +
                ", authEndpoint='" + authEndpoint + '\'' +
                ", tokenEndpoint='" + tokenEndpoint + '\'' +
                ", userInfoEndpoint='" + userEndpoint + '\'' +
                ", clientId='" + clientId + '\'' +
                ", publicKeyEndpoint='" + publicKeyUrl + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
