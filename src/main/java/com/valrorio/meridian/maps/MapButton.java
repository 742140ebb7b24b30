/*
 * Image button for map controls with a white background and no padding; setSelected swaps in a
 * highlighted background and turns the icon white, or back to grey when deselected.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.valrorio.meridian.R;

public class MapButton extends AppCompatImageButton {

    /**
     * Opaque mid grey, the icon colour while the button is not selected.
     */
    private final int defaultIconColor = Color.argb(255, 120, 120, 120);

    public MapButton(Context context, int iconRes) {
        this(context, null);
        setIconResource(iconRes);
        setPadding(0, 0, 0, 0);
    }

    public MapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.mr_map_controls_bg_white);
        // Setting a background can apply that drawable's own padding, so padding is cleared after
        // every background change, here and in setSelected.
        setPadding(0, 0, 0, 0);
    }

    public void setIconResource(int iconRes) {
        // Any iconRes of 0 or below clears the image.
        setImageDrawable((iconRes > 0) ? ContextCompat.getDrawable(getContext(), iconRes) : null);
        setPadding(0, 0, 0, 0);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A button built with iconRes of 0 has no drawable to recolour. SRC_ATOP recolours the
        // icon while keeping its transparency.
        if (getDrawable() != null) {
            getDrawable().setColorFilter(new PorterDuffColorFilter(selected ? Color.WHITE : defaultIconColor, PorterDuff.Mode.SRC_ATOP));
        }
        setBackgroundResource((selected) ? R.drawable.mr_map_controls_bg_highlighted : R.drawable.mr_map_controls_bg_white);
        setPadding(0, 0, 0, 0);
    }
}
