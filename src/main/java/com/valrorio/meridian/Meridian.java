package com.valrorio.meridian;

import android.net.Uri;

import java.util.Map;

/**
 * Process-wide SDK settings: the server base URIs, the credentials sent with requests, feature
 * flags and debug options.
 */
public class Meridian {
	/**
	 * There is one instance for the whole process, and getShared always returns it.
	 */
	private static final Meridian SHARED = new Meridian();

	private Uri apiBaseUri;
	private Uri tagsBaseUri;
	private Map<String, String> customHttpHeaders;
	private String editorToken;
	/**
	 * By default tags are shown and maps are hidden, until setShowMaps turns them on.
	 */
	private boolean showTags = true;
	private boolean showMaps;
	private boolean forceSimulatedLocation;
	/**
	 * The default is 5 metres.
	 */
	private int routeSnapDistance = 5;

	public static Meridian getShared() {
		return SHARED;
	}

	public Uri getAPIBaseUri() {
		return apiBaseUri;
	}

	public void setAPIBaseUri(Uri apiBaseUri) {
		this.apiBaseUri = apiBaseUri;
	}

	public Uri getTagsBaseUri() {
		return tagsBaseUri;
	}

	public void setTagsBaseUri(Uri tagsBaseUri) {
		this.tagsBaseUri = tagsBaseUri;
	}

	/** Null when no headers are set. */
	public Map<String, String> getCustomHttpHeaders() {
		// The map is returned as it was set, without a copy.
		return customHttpHeaders;
	}

	public void setCustomHttpHeaders(Map<String, String> customHttpHeaders) {
		this.customHttpHeaders = customHttpHeaders;
	}

	public String getEditorToken() {
		return editorToken;
	}

	public void setEditorToken(String editorToken) {
		this.editorToken = editorToken;
	}

	public boolean showMaps() {
		return showMaps;
	}

	/** Whether the open location's licence (its computed SKU) includes maps; false while none is open. */
	public void setShowMaps(boolean showMaps) {
		this.showMaps = showMaps;
	}

	public boolean showTags() {
		return showTags;
	}

	public void setShowTags(boolean showTags) {
		this.showTags = showTags;
	}

	/**
	 * These features always report true, and none of them has a setter.
	 */
	public boolean showBlueDot() {
		return true;
	}

	public boolean showCompass() {
		return true;
	}

	public boolean appMakerEnabled() {
		return true;
	}

	public boolean campaignsEnabled() {
		return true;
	}

	/**
	 * The version name and code are fixed values, 1.0 and 1.
	 */
	public String getSDKVersion() {
		return "1.0";
	}

	public int getSDKVersionCode() {
		return 1;
	}

	/**
	 * This is false until setForceSimulatedLocation sets it.
	 */
	public boolean shouldForceSimulatedLocation() {
		return forceSimulatedLocation;
	}

	public void setForceSimulatedLocation(boolean forceSimulatedLocation) {
		this.forceSimulatedLocation = forceSimulatedLocation;
	}

	/** Metres within which a location is snapped onto the route. */
	public int getRouteSnapDistance() {
		return routeSnapDistance;
	}

	public void setRouteSnapDistance(int routeSnapDistance) {
		this.routeSnapDistance = routeSnapDistance;
	}
}
