package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.JSONFetch;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * A one-shot request for the current location.
 * <p>
 * Stand-in: indoor positioning needs the device's Bluetooth and Wi-Fi radios, which aren't
 * available here. When Meridian.shouldForceSimulatedLocation() is set the result is the simulated
 * location (see SimulatedLocation); otherwise the listener gets ErrorType.NO_POSITIONING.
 */
public class LocationRequest {

	public enum ErrorType {
		CANCELED, NO_POSITIONING, NETWORK
	}

	public interface LocationRequestListener {
		void onResult(MeridianLocation location);

		void onError(ErrorType errorType);
	}

	private final LocationRequestListener listener;
	private JSONFetch fetch;
	/**
	 * Starts running; finish() flips this once.
	 */
	private boolean running = true;

	private LocationRequest(LocationRequestListener listener) {
		this.listener = listener;
	}

	public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener listener) {
		final LocationRequest request = new LocationRequest(listener);
		if (Meridian.getShared().shouldForceSimulatedLocation()) {
			request.fetch = SimulatedLocation.fetch(appKey, new MeridianRequest.Listener<MeridianLocation>() {
				@Override
				public void onResponse(MeridianLocation location) {
					if (request.finish()) {
						// The location is null when the app has no maps; it is passed on as is.
						request.listener.onResult(location);
					}
				}
			}, new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable e) {
					if (request.finish()) {
						// Any fetch failure is reported as NETWORK.
						request.listener.onError(ErrorType.NETWORK);
					}
				}
			});
		} else {
			// Posted, so the listener is never called before requestCurrentLocation returns. A
			// cancel() before the post runs wins.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (request.finish()) {
						request.listener.onError(ErrorType.NO_POSITIONING);
					}
				}
			});
		}
		return request;
	}

	/**
	 * True only for the first caller, so only one of result, error or cancel ever reaches the
	 * listener.
	 */
	private boolean finish() {
		boolean was = running;
		running = false;
		return was;
	}

	public boolean isRunning() {
		return running;
	}

	/** Stops the request; the listener gets ErrorType.CANCELED, and nothing after that. */
	public void cancel() {
		if (finish()) {
			if (fetch != null) {
				// Stopped so no late reply arrives after the cancel.
				fetch.cancel();
			}
			// Reported right away on the thread that called cancel().
			listener.onError(ErrorType.CANCELED);
		}
	}
}
