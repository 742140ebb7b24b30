/*
 * Stand-in for Google Play services' location API, which needs Play services on the device and so
 * can't run here. Only the members the app calls; the fused client hands on to
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
