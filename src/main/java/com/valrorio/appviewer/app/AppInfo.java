/*
 * Holds an app's identity and status read from its JSON: key, domain, name, level, location and
 * the published, locked, incomplete and sharing flags. Only "id" is required; every other key
 * falls back to the opt* default, which is an empty string, 0, false, or NaN for distance. The
 * getters return the stored values, with getEditorKey returning the same key as getKey and getSlug
 * returning the domain.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("AppInfo");

	private EditorKey key;
	private String domain;
	private String organizationId;
	private String name;
	private String versionName;
	private int appLevel;
	private boolean standardUi;
	private String location;
	private String address;
	/**
	 * Stays -1 only for an instance built without fromJson; fromJson always overwrites it, and a
	 * missing "distance" key becomes NaN.
	 */
	private double distance = -1;
	private boolean published;
	private boolean locked;
	private boolean incomplete;
	private boolean locationSharingEnabled;

	public static AppInfo fromJson(JSONObject appData) throws JSONException {
		AppInfo appInfo = new AppInfo();

		// "id" is the single required key; without it parsing fails with a JSONException that
		// includes the JSON.
		if (!appData.has("id")) {
			throw new JSONException("Trying to retrieve AppInfo from JSON, but no id specified (" + appData.toString() + ")");
		}
		appInfo.setKey(EditorKey.forApp(appData.optString("id")));
		appInfo.setDomain(appData.optString("domain"));
		appInfo.setOrganizationId(appData.optString("organization_id"));
		appInfo.setName(appData.optString("name"));
		appInfo.setVersionName(appData.optString("version_name"));
		appInfo.setAppLevel(appData.optInt("app_level"));
		appInfo.setStandardUi(appData.optBoolean("standard_ui"));
		appInfo.setLocation(appData.optString("location"));
		appInfo.setAddress(appData.optString("address"));
		appInfo.setDistance(appData.optDouble("distance"));
		// Location sharing defaults to false when the key is missing; App reads it through
		// isLocationSharingEnabled.
		appInfo.locationSharingEnabled = appData.optBoolean("is_location_sharing_enabled", false);
		appInfo.setPublished(appData.optBoolean("is_published"));
		appInfo.setLocked(appData.optBoolean("is_locked"));
		appInfo.setIncomplete(appData.optBoolean("is_incomplete"));

		return appInfo;
	}

	public EditorKey getKey() {
		return key;
	}

	public EditorKey getEditorKey() {
		return key;
	}

	/**
	 * The slug is the same value as the domain.
	 */
	public String getSlug() {
		return domain;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setAppLevel(int appLevel) {
		this.appLevel = appLevel;
	}

	public void setKey(EditorKey key) {
		this.key = key;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setStandardUi(boolean standardUi) {
		this.standardUi = standardUi;
	}

	public String getDomain() {
		return domain;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getLocation() {
		return location;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}

	public double getDistance() {
		return distance;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isPublished() {
		return published;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isIncomplete() {
		return incomplete;
	}

	public boolean isLocationSharingEnabled() {
		return locationSharingEnabled;
	}

	@Override
	public String toString() {
		return "App{" +
			"appKey='" + key + '\'' +
			", domain='" + domain + '\'' +
			", orgId='" + organizationId + '\'' +
			", name='" + name + '\'' +
			", versionName='" + versionName + '\'' +
			", appLevel=" + appLevel +
			", standardUI=" + standardUi +
			", location='" + location + '\'' +
			", address='" + address + '\'' +
			", distance=" + distance +
			'}';
	}
}
