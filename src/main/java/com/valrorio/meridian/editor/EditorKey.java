package com.valrorio.meridian.editor;

import java.io.Serializable;
import java.util.Objects;

/**
 * A hierarchical id: an app (location) key has no parent, a map key's parent is its app key and a
 * placemark key's parent is its map key.
 */
public class EditorKey implements Serializable {
	private final String id;
	private final EditorKey parent;

	/**
	 * Neither id nor parent is checked, so both may be null.
	 */
	public EditorKey(String id, EditorKey parent) {
		this.id = id;
		this.parent = parent;
	}

	public static EditorKey forApp(String appId) {
		return new EditorKey(appId, null);
	}

	public static EditorKey forMap(String mapId, EditorKey appKey) {
		return new EditorKey(mapId, appKey);
	}

	public static EditorKey forMap(String mapId, String appId) {
		return forMap(mapId, forApp(appId));
	}

	public static EditorKey forPlacemark(String placemarkId, String mapId, String appId) {
		return new EditorKey(placemarkId, forMap(mapId, appId));
	}

	public String getId() {
		return id;
	}

	public EditorKey getParent() {
		return parent;
	}

	/**
	 * Looks at this key's own id only, not at its parents.
	 */
	public boolean isEmpty() {
		return id == null || id.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EditorKey)) {
			return false;
		}
		EditorKey other = (EditorKey) o;
		// The whole parent chain takes part, so the same id under two different maps gives unequal
		// keys.
		return Objects.equals(id, other.id) && Objects.equals(parent, other.parent);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, so keys work in maps and sets.
		return Objects.hash(id, parent);
	}

	@Override
	public String toString() {
		// forPlacemark("p", "m", "a") prints "a/m/p"; a null id prints as "null".
		return parent == null ? id : parent + "/" + id;
	}
}
