package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.JSONFetch;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Continuous positioning for an app.
 * <p>
 * Stand-in: indoor positioning and the heading sensor need the device, which isn't available
 * here. When Meridian.shouldForceSimulatedLocation() is set, listening delivers the simulated
 * location (see SimulatedLocation) and a heading of 0 (facing the map's up); otherwise the listener
 * gets onLocationError.
 */
public class MeridianLocationManager {

	public interface LocationUpdateListener {
		void onLocationUpdate(MeridianLocation location);

		void onLocationError(Throwable error);

		void onEnableBluetoothRequest();

		void onEnableGPSRequest();

		void onEnableWiFiRequest();

		default void onOrientationUpdate(MeridianOrientation orientation) {
		}
	}

	private final EditorKey appKey;
	private final LocationUpdateListener listener;
	private JSONFetch fetch;
	private boolean listening;
	private MeridianLocation lastLocation;
	private long lastFixAt;

	public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
		this.appKey = appKey;
		this.listener = listener;
	}

	public void startListeningForLocation() {
		// Stopping first means a second start cancels the earlier fetch rather than running two.
		stopListeningForLocation();
		MeridianRequest.ErrorListener onError = new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable e) {
				listener.onLocationError(e);
			}
		};
		listening = true;
		// Without simulation or an app key, only an error is posted.
		if (!Meridian.getShared().shouldForceSimulatedLocation() || appKey == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Checked when the post runs, so a stop in between silences the error.
					if (listening) {
						listener.onLocationError(new IllegalStateException("Indoor positioning is not available on this device"));
					}
				}
			});
			return;
		}
		// One fetch gives one update; nothing repeats after it.
		fetch = SimulatedLocation.fetch(appKey, new MeridianRequest.Listener<MeridianLocation>() {
			@Override
			public void onResponse(MeridianLocation location) {
				// Null means the app has no maps.
				if (location == null) {
					listener.onLocationError(new IllegalStateException("The app has no maps"));
					return;
				}
				lastLocation = location;
				// elapsedRealtime is not moved by clock changes and keeps counting during sleep.
				lastFixAt = SystemClock.elapsedRealtime();
				listener.onLocationUpdate(location);
				// Heading 0 is sent after the location.
				listener.onOrientationUpdate(new MeridianOrientation(0));
			}
		}, onError);
	}

	public void stopListeningForLocation() {
		listening = false;
		if (fetch != null) {
			fetch.cancel();
			fetch = null;
		}
	}

	/** The last fix with its age brought up to now, or null. */
	public MeridianLocation getLastLocation() {
		if (lastLocation != null) {
			// Changes the stored object, so references already handed out show the new age too.
			// Fix at 1000 and call at 4500 gives 3500.
			lastLocation.setAgeMillis(SystemClock.elapsedRealtime() - lastFixAt);
		}
		return lastLocation;
	}
}
