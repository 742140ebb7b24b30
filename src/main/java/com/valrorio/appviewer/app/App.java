/*
 * Holds one app's configuration: parse builds it from JSON with its info, computed SKU,
 * organization, theme and a default featured setup, and maps and facilities are added later
 * through addMaps and setFacilities. The map getters depend on Meridian.getShared().showMaps() and
 * return null whenever maps are turned off. The feature checks combine organization, appInfo and
 * the shared Meridian flags. Several getters return the same theme, organization or info field
 * under different names.
 */
package com.valrorio.appviewer.app;

import androidx.annotation.Nullable;

import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class App {
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("App");


	private AppInfo appInfo;
	private AppTheme theme;
	private AppFeatured featured;
	private Organization organization;
	private List<MapInfo> maps;
	private List<Facility> facilities;
	private JSONObject rawJson;
	private JSONObject computedSku;
	private boolean sub1MapsEnabled;

	public App() {
	}

	/**
	 * Parses an app from the JSON object passed in.
	 *
	 * @param json The JSON to parse the app from.
	 * @return The App object that was parsed, or null if a null JSONObject was
	 * passed in
	 * @throws JSONException If a required key wasn't in the JSON or wasn't in
	 *                       the correct format.
	 */
	public static App parse(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}

		LOG.debug("Got this JSON for an app object: %s", json.toString());
		App parsedApp = new App();
		parsedApp.setRawJson(json);
		parsedApp.setAppInfo(AppInfo.fromJson(json));
		// computed_sku is optional. When it is present but has no sub1_maps_100 key, the flag
		// becomes true; when computed_sku is missing entirely, the flag keeps its default of
		// false.
		JSONObject computedSku = json.optJSONObject("computed_sku");
		parsedApp.setComputedSku(computedSku);
		if (computedSku != null) {
			parsedApp.setSub1MapsEnabled(parsedApp.getComputedSku().optBoolean("sub1_maps_100", true));
		}
		parsedApp.setOrganization(parseOrganization(json));
		parsedApp.setTheme(parseTheme(json));
		// Featured content is not read from the JSON here, so each parsed app starts with the LIST
		// style and no links.
		parsedApp.setFeatured(AppFeatured.createDefault());

		LOG.debug("GOT THIS APP: %s", parsedApp);

		return parsedApp;
	}

	private void setSub1MapsEnabled(boolean sub1MapsEnabled) {
		this.sub1MapsEnabled = sub1MapsEnabled;
	}

	@Nullable
	private static AppTheme parseTheme(JSONObject json) throws JSONException {
		if (json.has("theme")) {
			return AppTheme.fromJson(json.getJSONObject("theme"));
		}

		if (json.has("properties") && json.getJSONObject("properties").has("theme")) {
			return AppTheme.fromJson(json.getJSONObject("properties").getJSONObject("theme"));
		}

		return null;
	}

	@Nullable
	private static Organization parseOrganization(JSONObject json) throws JSONException {
		if (json.has("organization")) {
			return Organization.fromJson(json.getJSONObject("organization"));
		}

		return null;
	}

	private void setComputedSku(JSONObject computedSku) {
		this.computedSku = computedSku;
	}

	public Organization getOrganization() {
		return organization;
	}

	@Nullable
	public MapInfo findMapById(String mapId) {
		// maps is null until addMaps is called; with none added no map is found.
		if (Meridian.getShared().showMaps() && maps != null && !StringUtils.isNullOrEmpty(mapId)) {
			for (MapInfo map : maps) {
				if (map.getKey().getId().equals(mapId)) {
					return map;
				}
			}
		}
		return null;
	}

	public void setFeatured(AppFeatured featured) {
		this.featured = featured;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setTheme(AppTheme theme) {
		this.theme = theme;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * The first call keeps the list it is given as the maps list, and later calls append their
	 * maps to it.
	 */
	public void addMaps(List<MapInfo> maps) {
		if (this.maps == null) {
			this.maps = maps;
		} else {
			this.maps.addAll(maps);
		}
	}

	public AppInfo getAppInfo() {
		return this.appInfo;
	}

	public AppInfo getInfo() {
		return appInfo;
	}

	public void setRawJson(JSONObject rawJson) {
		this.rawJson = rawJson;
	}

	public void setFacilities(List<Facility> facilities) {
		this.facilities = facilities;
	}

	public AppTheme getTheme() {
		return this.theme;
	}

	public AppTheme getColors() {
		return theme;
	}

	public AppTheme getStyle() {
		return theme;
	}

	public AppTheme getBranding() {
		return theme;
	}

	public AppTheme getConfig() {
		return theme;
	}

	public Organization getAccountSettings() {
		return organization;
	}

	public Organization getAccountConfig() {
		return organization;
	}

	public AppFeatured getFeatured() {
		return featured;
	}

	@Nullable
	public List<MapInfo> getMaps() {
		if (Meridian.getShared().showMaps()) {
			return maps;
		}
		return null;
	}

	public JSONObject getRawJson() {
		return this.rawJson;
	}

	@Nullable
	public MapInfo getDefaultMap() {
		if (Meridian.getShared().showMaps() && maps != null && !maps.isEmpty()) {
			for (MapInfo map : this.maps) {
				if (map.isDefaultMap()) {
					return map;
				}
			}
		}
		return null;
	}

	@Nullable
	public List<Facility> getFacilities() {
		if (Meridian.getShared().showMaps()) {
			return facilities;
		}
		return null;
	}

	/**
	 * Requires a non-null organization even when only appInfo enables sharing. For example, org
	 * sharing off, app sharing on, showMaps true and showBlueDot true gives true; turning off
	 * showBlueDot alone makes it false.
	 */
	public boolean isBlueDotEnabled() {
		return organization != null && (organization.isLocationSharingEnabled() || appInfo.isLocationSharingEnabled())
			&& Meridian.getShared().showMaps() && Meridian.getShared().showBlueDot();
	}

	public boolean isLocationSharingEnabled() {
		return organization != null && (organization.isLocationSharingEnabled() || appInfo.isLocationSharingEnabled());
	}

	/** The friends features are location sharing's. */
	public boolean isFriendsEnabled() { return isLocationSharingEnabled(); }

	/** No location has a home screen of its own here (HOME opens its first screen): leaving the profile goes to FRIENDS. */
	public boolean isHomeEnabled() { return false; }

	/**
	 * Only a login URL is needed here, while isOrgEnabledAndVerified also needs OpenID configs,
	 * and SSO uses the stricter check.
	 */
	public boolean isOrgEnabled() {
		return organization != null && organization.hasLoginUrl();
	}

	public boolean isOrgEnabledAndVerified() { return organization != null && organization.hasLoginUrl() && organization.hasOpenIdConfigs(); }

	public boolean isSsoEnabled() {
		return isOrgEnabledAndVerified();
	}

	/**
	 * True only when the app info is neither incomplete nor locked.
	 */
	public boolean isNotRestricted() {
		return !appInfo.isIncomplete() && !appInfo.isLocked() && !appInfo.isIncomplete();
	}

	@Override
	public String toString() {
		return "App{" +
			"appInfo=" + appInfo +
			", organization=" + organization +
			", appTheme=" + theme +
			", appFeatured=" + featured +
			", maps=" + maps +
			", facilities=" + facilities +
			'}';
	}

	public JSONObject getComputedSku() {
		return computedSku;
	}

	public boolean isSub1MapsEnabled() {
		return sub1MapsEnabled;
	}
}
