package com.valrorio.meridian.internal.util;

/**
 * The features the SDK's licence (SKU) includes.
 */
public class Sku {
	private static final Sku SHARED = new Sku();

	public static Sku getShared() {
		return SHARED;
	}

	public boolean showTags() {
		return true;
	}
}
