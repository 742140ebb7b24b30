package com.valrorio.appviewer.utils.views;

import android.graphics.drawable.GradientDrawable;

/**
 * A transparent rounded rectangle outlined in one colour, the background of a label chip.
 */
public class RoundedBackgroundDrawable extends GradientDrawable {

	public RoundedBackgroundDrawable(int color, int cornerRadius, int strokeWidth) {
		// No fill colour is set, so the inside stays transparent. Both sizes are in pixels.
		setCornerRadius(cornerRadius);
		setStroke(strokeWidth, color);
	}
}
