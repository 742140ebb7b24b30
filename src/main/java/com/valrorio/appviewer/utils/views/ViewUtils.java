package com.valrorio.appviewer.utils.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Colour and tint helpers. Tinting colours an ImageView's image, an IconView's glyph, and the
 * background of any other view (a button's fill, an edit text's underline).
 */
public class ViewUtils {

	public static void setStatusBarColor(Activity activity, int color) {
		// setStatusBarColor has an effect only when the window draws the system bar backgrounds.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(color);
	}

	/** Scales the colour's HSV value by factor, so 0.9f gives a 10% darker colour. */
	public static int darken(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only value (brightness) is scaled. Value 0.8 with factor 0.5 gives 0.4, and hue and
		// saturation stay the same.
		hsv[2] *= factor;
		// The original alpha is kept.
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	public static int darkenColor(int color, float factor) {
		return darken(color, factor);
	}

	/** alpha is 0..255. */
	public static int withAlpha(int color, int alpha) {
		return ColorUtils.setAlphaComponent(color, alpha);
	}

	/** alpha is a fraction, 0..1. */
	public static int withAlpha(int color, float alpha) {
		// The result is rounded, so 0.5f becomes 128, since 127.5 rounds up.
		return withAlpha(color, Math.round(alpha * 255));
	}

	/** The screen's {width, height} in pixels. */
	public static Integer[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// This returns boxed Integers, so callers unbox index 0 for width and index 1 for height.
		return new Integer[]{metrics.widthPixels, metrics.heightPixels};
	}

	public static void tint(View view, int color) {
		// An IconView is a TextView rather than an ImageView, so its glyph is coloured through the
		// text colour. Any other view gets its background tinted.
		if (view instanceof ImageView) {
			ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(color));
		} else if (view instanceof IconView) {
			((IconView) view).setTextColor(color);
		} else {
			ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
		}
	}

	/** alpha is 0..255 and replaces the colour's own alpha. */
	public static void tint(View view, int color, int alpha) {
		// withAlpha replaces the colour's own alpha rather than combining with it.
		tint(view, withAlpha(color, alpha));
	}

	public static void setTint(View view, int color) {
		tint(view, color);
	}

	public static void setTintColor(View view, int color) {
		tint(view, color);
	}

	public static void applyTint(View view, int color) {
		tint(view, color);
	}

	public static void tintImageView(View view, int color) {
		tint(view, color);
	}

	public static void tintButton(View button, int color) {
		tint(button, color);
	}

	public static void applyButtonColor(View button, int color) {
		tint(button, color);
	}

	public static void tintBackground(View button, int color) {
		tint(button, color);
	}

	/** Colours a view that is itself an icon's background (a circle image), as tint does. */
	public static void setBackgroundColor(View view, int color) {
		// This goes through tint, so an ImageView gets its image tinted, not its background.
		tint(view, color);
	}

	public static void setBackgroundColor(View view, int color, int alpha) {
		tint(view, color, alpha);
	}
}
