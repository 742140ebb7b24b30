/*
 * Stand-in for Google Play services' LocationRequest: the settings the app gives.
 */
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * This defaults to 0 here, not to Play services' one hour.
     */
    private long interval;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    /** Every request is served by GPS here, so the priority changes nothing. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
