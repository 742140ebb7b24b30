/*
 * Holds one map placemark as plain fields, filled either through its setters or by
 * fromJSONObjectAndAppKey, which reads the server's JSON object field by field and nests the
 * placemark's key under a map key under the given app key. Missing optional fields fall back to
 * empty strings, zero, false or grey, while missing coordinates become NaN, which isInvalid then
 * reports.
 */
package com.valrorio.meridian.editor;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A point of interest on a map, as the server describes it.
 */
public class Placemark implements Serializable {
	/**
	 * The placemark id, whose parent is the map key; for app a, map m1 and id p7, its toString is
	 * a/m1/p7.
	 */
	private EditorKey key;
	private EditorKey relatedMapKey;
	private String name;
	private String type;
	private String typeName;
	/**
	 * Map coordinates; NaN in either one marks the placemark invalid.
	 */
	private float x;
	private float y;
	private int color;
	private float maxZoomLevel;
	private float minZoomLevel;
	private boolean hideOnMap;
	private int major;
	private int minor;
	private String area;
	private boolean facility;
	private String coordinates;
	private String imageURL;
	private String description;
	private String url;
	private String email;
	private String phone;

	/**
	 * Leaves x and y at 0, so a placemark built here and not parsed stays valid until a setter
	 * stores NaN.
	 */
	public Placemark() {
	}

	/**
	 * Parses a placemark of the given app; its key is placemark id under map id under the app.
	 */
	public static Placemark fromJSONObjectAndAppKey(JSONObject json, EditorKey appKey) throws JSONException {
		Placemark placemark = new Placemark();
		// getString throws JSONException when map or id is absent, so both are required, while the
		// fields below are optional.
		EditorKey mapKey = EditorKey.forMap(json.getString("map"), appKey);
		placemark.setKey(new EditorKey(json.getString("id"), mapKey));
		// optString yields an empty string when related_map is absent, which leaves the related
		// map key null; a present id is put under the same app key.
		String relatedMap = json.optString("related_map");
		if (!relatedMap.isEmpty()) {
			placemark.setRelatedMapKey(EditorKey.forMap(relatedMap, appKey));
		}
		placemark.setName(json.optString("name"));
		placemark.setType(json.optString("type"));
		placemark.setTypeName(json.optString("type_name"));
		// optDouble returns NaN when x or y is absent or not a number, which isInvalid later
		// detects.
		placemark.setX((float) json.optDouble("x"));
		placemark.setY((float) json.optDouble("y"));
		String color = json.optString("color");
		// An absent colour becomes grey; a present one goes to Color.parseColor, which throws
		// IllegalArgumentException for a string it can't parse, ending the whole parse.
		placemark.setColor(color.isEmpty() ? Color.GRAY : Color.parseColor(color));
		// Unlike x and y, absent zoom levels default to 0 rather than NaN.
		placemark.setMinZoomLevel((float) json.optDouble("min_zoom", 0));
		placemark.setMaxZoomLevel((float) json.optDouble("max_zoom", 0));
		placemark.setHideOnMap(json.optBoolean("hide_on_map"));
		// Absent major and minor read as 0.
		placemark.setMajor(json.optInt("major"));
		placemark.setMinor(json.optInt("minor"));
		placemark.setArea(json.optString("area"));
		placemark.setFacility(json.optBoolean("is_facility"));
		placemark.setCoordinates(json.optString("coordinates"));
		placemark.setImageURL(json.optString("image_url"));
		placemark.setDescription(json.optString("description"));
		placemark.setUrl(json.optString("url"));
		placemark.setEmail(json.optString("email"));
		placemark.setPhone(json.optString("phone"));
		return placemark;
	}

	/** A placemark without a point on its map can only be reached by its key. */
	public boolean isInvalid() {
		// Only NaN counts, so a point at 0,0 or outside the map's bounds still passes.
		return Float.isNaN(x) || Float.isNaN(y);
	}

	public EditorKey getKey() {
		return key;
	}

	public void setKey(EditorKey key) {
		this.key = key;
	}

	public EditorKey getRelatedMapKey() {
		return relatedMapKey;
	}

	public void setRelatedMapKey(EditorKey relatedMapKey) {
		this.relatedMapKey = relatedMapKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(float maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	public float getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setMinZoomLevel(float minZoomLevel) {
		this.minZoomLevel = minZoomLevel;
	}

	public boolean isHideOnMap() {
		return hideOnMap;
	}

	public void setHideOnMap(boolean hideOnMap) {
		this.hideOnMap = hideOnMap;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public boolean isFacility() {
		return facility;
	}

	public void setFacility(boolean facility) {
		this.facility = facility;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
