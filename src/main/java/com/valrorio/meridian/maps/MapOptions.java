package com.valrorio.meridian.maps;

import java.io.Serializable;

/**
 * How a MapView looks: whether the map's name and the levels button show, and the accent colour
 * of the route, the picker and the controls.
 */
public class MapOptions implements Serializable {
    public boolean HIDE_MAP_LABEL = false;
    public boolean HIDE_LEVELS_CONTROL = false;
    /**
     * Opaque blue in ARGB. It also colours the route, the destination dot and the picker's current
     * entry.
     */
    public int ACCENT_COLOR = 0xFF1E88E5;

    /** A fresh copy of the defaults, free to change. */
    public static MapOptions getDefaultOptions() {
        // A new instance on every call, so changing one view's options leaves the others alone.
        return new MapOptions();
    }
}
