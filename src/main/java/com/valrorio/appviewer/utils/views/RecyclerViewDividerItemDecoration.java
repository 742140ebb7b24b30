package com.valrorio.appviewer.utils.views;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The theme's list divider drawn below each row of a vertical list.
 */
public class RecyclerViewDividerItemDecoration extends DividerItemDecoration {

	public enum Style {
		BOTTOM
	}

	public RecyclerViewDividerItemDecoration(Context context, Style style) {
		// BOTTOM is the only style, and every style gives the same vertical divider.
		super(context, VERTICAL);
	}
}
