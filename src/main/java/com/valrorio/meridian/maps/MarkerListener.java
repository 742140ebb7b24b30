package com.valrorio.meridian.maps;

/**
 * Told when a marker's look changes, so whoever shows it can fetch its bitmap again.
 */
public interface MarkerListener {
    /**
     * Called on every invalidate. The map view's host is called only when a redraw is asked for.
     */
    void onMarkerInvalidated(Marker marker);
}
