package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;

/**
 * One hit of a local search.
 */
public class LocalSearchResult {
	private final Placemark placemark;

	/**
	 * The placemark may be null; it stands for a hit of another kind.
	 */
	public LocalSearchResult(Placemark placemark) {
		this.placemark = placemark;
	}

	/** Null for hits that are not placemarks. */
	public Placemark getPlacemark() {
		return placemark;
	}
}
