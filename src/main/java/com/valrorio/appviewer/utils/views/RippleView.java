package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * A clickable row (a FrameLayout) that shows the theme's ripple over its children when touched.
 */
public class RippleView extends FrameLayout {

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedValue value = new TypedValue();
		// The final argument true follows attribute references, so resourceId points at the actual
		// drawable.
		context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
		// Because the ripple is set as the foreground, it draws over the children, which a
		// background would not.
		setForeground(ContextCompat.getDrawable(context, value.resourceId));
		// Being clickable lets the view show the ripple on touch even with no click listener.
		setClickable(true);
	}
}
