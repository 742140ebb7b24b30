/*
 * Holds an organization's login-related URLs and labels, beacon UUIDs, a terms PDF link with its
 * timestamp, and feature flags, all filled once by fromJson from a JSON object. The constructor is
 * private and there are no setters, so values are fixed after parsing and are read through the
 * getters. equals and hashCode key on the id alone.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.appviewer.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Organization {

    private String id;
    private String name;
    private String loginUrl;
    private String logoutUrl;
    private String createAccountUrl;
    private String inboxCountUrl;
    private String forgotPasswordUrl;
    private String userInfoUrl;
    private String inboxUrl;
    private String loginText;
    private String loginNameLabel;
    private String locationBeaconUuid;
    private String proximityBeaconUuid;
    private boolean locationSharingEnabled;
    private boolean openIdConfigured;
    private Date tosPdfUrlTimestamp;
    private String tosPdfUrl;

    private List<Object> locations = new ArrayList<>();

    private Organization() {
        super();
    }

    /**
     * Every text key is read with a null fallback, so a missing key leaves its field null rather
     * than an empty string. None of the optString or optBoolean calls throws for a missing key.
     */
    public static Organization fromJson(JSONObject orgJSON) {
        Organization org = new Organization();

        org.id = orgJSON.optString("id", null);
        org.name = orgJSON.optString("name", null);
        org.loginUrl = orgJSON.optString("login_url", null);
        org.logoutUrl = orgJSON.optString("logout_url", null);
        org.createAccountUrl = orgJSON.optString("create_account_url", null);
        org.inboxCountUrl = orgJSON.optString("inbox_count_url", null);
        org.forgotPasswordUrl = orgJSON.optString("forgot_password_url", null);
        org.userInfoUrl = orgJSON.optString("user_info_url", null);
        org.inboxUrl = orgJSON.optString("inbox_url", null);
        org.loginText = orgJSON.optString("login_text", null);
        org.loginNameLabel = orgJSON.optString("login_name_label", null);
        org.locationBeaconUuid = orgJSON.optString("location_beacon_uuid", null);
        org.proximityBeaconUuid = orgJSON.optString("proximity_beacon_uuid", null);
        org.tosPdfUrl = orgJSON.optString("tos_pdf_url", null);
        // tosDate is null when the key is missing, and it is passed to DateUtils2.parseDateCompat
        // unchanged.
        String tosDate = orgJSON.optString("tos_pdf_url_timestamp", null);
        org.tosPdfUrlTimestamp = DateUtils2.parseDateCompat(tosDate);
        // optBoolean falls back to false when the key is absent or cannot be read as a boolean.
        org.locationSharingEnabled = orgJSON.optBoolean("is_location_sharing_enabled", false);
        // True only when openid_configs is a non-empty JSON array. An absent key, a value that is
        // not an array, or an empty array all give false: [] has length 0 and gives false, while a
        // one-element array gives true.
        org.openIdConfigured = orgJSON.has("openid_configs") && orgJSON.optJSONArray("openid_configs") != null
                && orgJSON.optJSONArray("openid_configs").length() > 0;
        return org;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLoginUrl() {
        return this.loginUrl;
    }

    public String getLogoutUrl() {
        return this.logoutUrl;
    }

    public String getCreateAccountUrl() {
        return this.createAccountUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getLoginText() {
        return loginText;
    }

    public String getLoginNameLabel() {
        return loginNameLabel;
    }

    /**
     * Validity is decided by ValidationUtils.isValidUrl on the stored login_url value, which is
     * null when the JSON lacked that key.
     */
    public boolean hasLoginUrl() {
        return ValidationUtils.isValidUrl(getLoginUrl());
    }

    /**
     * The check uses instanceof rather than comparing classes, so an instance of an Organization
     * subclass can also match.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Organization)){
            return false;
        }
        Organization otherOrg = (Organization) other;
        // An organization whose id is null equals only itself.
        return otherOrg == this || ((otherOrg.getId() != null) && otherOrg.getId().equals(this.id));
    }

    @Override
    public int hashCode() {
        // The id is null when the JSON lacks "id".
        return this.id != null ? this.id.hashCode() : 0;
    }

    public boolean isLocationSharingEnabled() {
        return locationSharingEnabled;
    }

    public boolean hasOpenIdConfigs() {
        return openIdConfigured;
    }

    public Date getTosPdfUrlTimestamp() {
        return tosPdfUrlTimestamp;
    }

    public String getTosPdfUrl() {
        return tosPdfUrl;
    }

    public String toString() {
        return "Organization{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", loginURL='" + loginUrl + '\'' +
                ", logoutURL='" + logoutUrl + '\'' +
                ", createAccountURL='" + createAccountUrl + '\'' +
                ", inboxCountURL='" + inboxCountUrl + '\'' +
                ", forgotPasswordURL='" + forgotPasswordUrl + '\'' +
                ", userInfoURL='" + userInfoUrl + '\'' +
                ", inboxURL='" + inboxUrl + '\'' +
                ", loginText='" + loginText + '\'' +
                ", loginNameLabel='" + loginNameLabel + '\'' +
                ", locationBeacondUUID='" + locationBeaconUuid + '\'' +
                ", proximityBeaconUUID='" + proximityBeaconUuid + '\'' +
                ", tosPdfUrl='" + tosPdfUrl + '\'' +
                ", tosPdfUrlTimestamp='" + tosPdfUrlTimestamp + '\'' +
                ", locations=" + locations +
                ", locationSharingEnabled=" + locationSharingEnabled +
                '}';
    }
}
