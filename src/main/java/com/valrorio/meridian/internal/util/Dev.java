/*
 * Answers device questions: converts dp to pixels with the system display density, and checks
 * whether Bluetooth is on and whether GPS or network location is on.
 */
package com.valrorio.meridian.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

/**
 * Device facts: screen density and whether Bluetooth and location are turned on.
 */
public class Dev {
	private static final Dev INSTANCE = new Dev();

	public static Dev get() {
		return INSTANCE;
	}

	public int dpToPix(float dp) {
		// Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static boolean isBluetoothEnabled(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter means the device has no Bluetooth, which counts as off.
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
