package com.valrorio.meridian.internal.util;

import org.json.JSONObject;

/**
 * The features the open location's licence (its computed SKU, from the server) includes.
 */
public class Sku {
	private static final Sku SHARED = new Sku();

	/**
	 * Never null: it starts empty, so every feature is off until setSku.
	 */
	private JSONObject sku = new JSONObject();

	public static Sku getShared() {
		return SHARED;
	}

	/** The computed SKU of the location that opened; null includes nothing. */
	public void setSku(JSONObject sku) {
		this.sku = sku != null ? sku : new JSONObject();
	}

	public boolean showTags() {
		// A missing "tags" reads false.
		return sku.optBoolean("tags");
	}
}
