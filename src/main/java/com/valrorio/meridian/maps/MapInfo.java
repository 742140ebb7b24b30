package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One map (a floor or an outdoor area) of an app, with the group (building) it belongs to.
 */
public class MapInfo implements Serializable {
	private EditorKey key;
	private EditorKey groupKey;
	private String name;
	private String groupName;
	private boolean defaultMap;
	private boolean outdoor;
	private int width;
	private int height;
	private String imageUrl;

	public static MapInfo fromJson(JSONObject json, EditorKey appKey) throws JSONException {
		MapInfo info = new MapInfo();
		// "id" is required, and a map without it fails parsing. Map keys go through
		// EditorKey.forMap, while group keys use the plain constructor.
		info.key = EditorKey.forMap(json.getString("id"), appKey);
		String groupId = json.optString("group_id");
		// A missing group_id reads as "", which gives no group key.
		info.groupKey = groupId.isEmpty() ? null : new EditorKey(groupId, appKey);
		info.name = json.optString("name");
		info.groupName = json.optString("group_name");
		info.defaultMap = json.optBoolean("is_default");
		info.outdoor = json.optBoolean("is_outdoor");
		// A missing width or height reads as 0, which isInvalid reports.
		info.width = json.optInt("width");
		info.height = json.optInt("height");
		// A missing image_url gives "" rather than null.
		info.imageUrl = json.optString("image_url");
		return info;
	}

	public EditorKey getKey() {
		return key;
	}

	public EditorKey getGroupKey() {
		return groupKey;
	}

	public String getName() {
		return name;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isDefaultMap() {
		return defaultMap;
	}

	/** A map without a size has no image to show. */
	public boolean isInvalid() {
		return width <= 0 || height <= 0;
	}

	public boolean isOutdoor() {
		return outdoor;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The URL of the map's image; empty when it has none. */
	public String getImageUrl() {
		return imageUrl;
	}
}
