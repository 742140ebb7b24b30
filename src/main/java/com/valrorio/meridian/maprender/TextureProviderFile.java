package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture read from an image file on disk.
 */
class TextureProviderFile extends TextureProvider {
	private final String path;

	TextureProviderFile(String path) {
		this.path = path;
	}

	@Override
	public Bitmap getBitmap() {
		// Decodes the file again on every call. The result is null when the file is missing or is
		// not an image.
		return BitmapFactory.decodeFile(path);
	}
}
