package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

import com.valrorio.meridian.maprender.TextureProvider;

/**
 * Something drawn on the map at a map point: its bitmap comes from getBitmap(), the rest is the
 * state the map view reads (position, anchor, weight, collision, zoom range, callout).
 * <p>
 * The anchor is the point of the bitmap that sits on the position, as fractions of its width
 * (from the left) and height (from the bottom): (0.5, 0.5) centres it, (0.5, 0) puts its bottom
 * edge on the point.
 */
public abstract class Marker extends TextureProvider {

    private float x;
    private float y;
    private float anchorX;
    private float anchorY;
    private float weight;
    private boolean collision;
    /**
     * Callouts show unless turned off; every other flag starts false.
     */
    private boolean showsCallout = true;
    private String name;
    private String calloutTitle;
    private String calloutDetails;
    /**
     * Both limits start at 0, so a new marker shows at every zoom level.
     */
    private float minZoomLevel;
    private float maxZoomLevel;
    private MarkerListener listener;

    // The map view's copy of the bitmap; fetched once and again only after invalidate.
    MarkerListener host;
    Bitmap texture;
    boolean textureValid;

    public Marker(float x, float y) {
        // With no anchor given, the bitmap is centred on the position.
        this(x, y, 0.5f, 0.5f);
    }

    public Marker(float x, float y, float anchorX, float anchorY) {
        // The default weight is 1.
        this(x, y, anchorX, anchorY, 1f);
    }

    /** The weight orders markers: a heavier one is drawn on top and wins collisions. */
    public Marker(float x, float y, float anchorX, float anchorY, float weight) {
        this.x = x;
        this.y = y;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.weight = weight;
    }

    public float[] getPosition() {
        // A new array on each call: writing to it doesn't move the marker, setPosition() does.
        return new float[]{x, y};
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float[] getAnchor() {
        // A new array on each call: writing to it doesn't change the anchor.
        return new float[]{anchorX, anchorY};
    }

    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /** A colliding marker is hidden where it would overlap a heavier colliding one. */
    public boolean getCollision() {
        return collision;
    }

    public void setCollision(boolean collision) {
        this.collision = collision;
    }

    /**
     * Always true here; a subclass can override this to make its markers unselectable.
     */
    public boolean canBeSelected() {
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The callout's title; the name when none was set. */
    public String getCalloutTitle() {
        return calloutTitle != null ? calloutTitle : name;
    }

    public void setCalloutTitle(String calloutTitle) {
        this.calloutTitle = calloutTitle;
    }

    public String getCalloutDetails() {
        return calloutDetails;
    }

    public void setCalloutDetails(String calloutDetails) {
        this.calloutDetails = calloutDetails;
    }

    public boolean showsCallout() {
        return showsCallout;
    }

    public void setShowsCallout(boolean showsCallout) {
        this.showsCallout = showsCallout;
    }

    /** Zoom levels are map scales relative to the whole map fitting the view; 0 means no limit. */
    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(float minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(float maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the shown bitmap so getBitmap() is asked again, e.g. after an image has loaded;
     * with redraw the map is redrawn at once.
     */
    public void invalidate(boolean redraw) {
        // The flag and the bitmap are cleared before either listener runs, so both see the marker
        // as needing a fresh bitmap.
        textureValid = false;
        texture = null;
        if (listener != null) {
            listener.onMarkerInvalidated(this);
        }
        // The host hears only when a redraw is asked for. The marker's own listener hears every
        // time.
        if (redraw && host != null) {
            host.onMarkerInvalidated(this);
        }
    }
}
