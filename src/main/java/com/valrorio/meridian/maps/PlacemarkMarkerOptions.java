package com.valrorio.meridian.maps;

import android.content.res.Resources;

import com.valrorio.meridian.editor.Placemark;

import java.io.Serializable;

/**
 * The look of a PlacemarkMarker: icon (a drawable id, 0 for the type's icon), icon colour and
 * padding (dp), text size (dp) and whether the name shows.
 */
public class PlacemarkMarkerOptions implements Serializable {
    private int icon;
    private int iconColor;
    private int iconPadding;
    /**
     * Starts at 12 dp.
     */
    private float textSize = 12f;
    private boolean showsTextOnMap = true;

    public static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
        // Only the colour is taken from the placemark. Icon 0 means the type's icon, and the other
        // fields keep their defaults.
        PlacemarkMarkerOptions options = new PlacemarkMarkerOptions();
        options.iconColor = placemark.getColor();
        return options;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public int getIconPadding() {
        return iconPadding;
    }

    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
    }

    /** In dp. */
    public float getTextSize() {
        return textSize;
    }

    /** In pixels; kept in dp. */
    public void setTextSize(float textSize) {
        // Uses the system display's density. At density 2, 24 px is stored as 12 dp.
        this.textSize = textSize / Resources.getSystem().getDisplayMetrics().density;
    }

    public void setTextSizeInDP(float textSize) {
        this.textSize = textSize;
    }

    public boolean showsTextOnMap() {
        return showsTextOnMap;
    }

    public void setShowsTextOnMap(boolean showsTextOnMap) {
        this.showsTextOnMap = showsTextOnMap;
    }
}
