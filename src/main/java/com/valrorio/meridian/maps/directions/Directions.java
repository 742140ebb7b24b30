/*
 * Builds one directions request and runs it. calculate() stops any earlier work, marks the request
 * as running and reports the start. It then builds the query from the given source, or first looks
 * up the current location and starts from that map point. request() adds the destination,
 * transport and reroute parameters, fetches the JSON and turns it into a DirectionsResponse. Every
 * ending path checks and clears the running flag, so each run reports at most one of complete,
 * error or canceled.
 */
package com.valrorio.meridian.maps.directions;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.JSONFetch;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A directions request to the server: GET {base}/api/locations/{app}/directions with the source
 * (from_placemark, or from_map, from_x, from_y), the destination (to_placemark, or to_map, to_x,
 * to_y), transport and reroute. With no source, the route starts at the current location.
 * Callbacks come on the main thread; after cancel() only onDirectionsRequestCanceled comes.
 */
public class Directions {

	public interface DirectionsRequestListener {
		void onDirectionsRequestStart();

		void onDirectionsRequestError(Throwable e);

		void onDirectionsRequestComplete(DirectionsResponse response);

		void onDirectionsRequestCanceled();
	}

	private final EditorKey appKey;
	private final DirectionsSource source;
	private final DirectionsDestination destination;
	private final TransportType transportType;
	private final boolean reroute;
	private final DirectionsRequestListener listener;
	/**
	 * These hold the work in flight so cancelWork() can stop it. running stays true from
	 * calculate() until the first ending callback.
	 */
	private JSONFetch fetch;
	private LocationRequest locationRequest;
	private boolean running;

	private Directions(Builder builder) {
		appKey = builder.appKey;
		source = builder.source;
		destination = builder.destination;
		transportType = builder.transportType;
		reroute = builder.reroute;
		listener = builder.listener;
	}

	public DirectionsDestination getDestination() {
		return destination;
	}

	public void calculate() {
		// Stopping earlier work first keeps an old fetch or location lookup from answering for
		// this new run, which has set running back to true.
		cancelWork();
		running = true;
		if (listener != null) {
			listener.onDirectionsRequestStart();
		}
		if (source != null) {
			request(source);
			return;
		}
		// With no source set, the route starts at the current location's map and point once the
		// lookup returns.
		locationRequest = LocationRequest.requestCurrentLocation(null, appKey, new LocationRequest.LocationRequestListener() {
			@Override
			public void onResult(MeridianLocation location) {
				if (location == null) {
					fail(new IllegalStateException("The current location is unknown"));
				} else {
					request(DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint()));
				}
			}

			@Override
			public void onError(LocationRequest.ErrorType errorType) {
				// A CANCELED result is not turned into an error; cancel() reports cancellation on
				// its own.
				if (errorType != LocationRequest.ErrorType.CANCELED) {
					fail(new IllegalStateException("No current location: " + errorType));
				}
			}
		});
	}

	private void request(DirectionsSource from) {
		Uri.Builder uri = JSONFetch.locationsUri(appKey.getId()).appendPath("directions");
		from.appendTo(uri);
		// A placemark destination always appends. A point, friend or tag destination returns false
		// until it has a map and a point, so the run ends in an error before any fetch is made.
		if (destination == null || !destination.appendTo(uri)) {
			fail(new IllegalStateException("The destination has no location"));
			return;
		}
		uri.appendQueryParameter("transport", transportType.param());
		if (reroute) {
			uri.appendQueryParameter("reroute", "true");
		}
		fetch = JSONFetch.object(uri.build(), new MeridianRequest.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				DirectionsResponse response;
				try {
					response = new DirectionsResponse(json, appKey);
				} catch (JSONException e) {
					fail(e);
					return;
				}
				// An empty routes array counts as a failure, as a parse error does. Completion is
				// reported only if no cancel or error has ended the run.
				if (response.getRoutes().isEmpty()) {
					fail(new IllegalStateException("No route found"));
				} else if (running) {
					running = false;
					if (listener != null) {
						listener.onDirectionsRequestComplete(response);
					}
				}
			}
		}, new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable e) {
				fail(e);
			}
		});
	}

	private void fail(Throwable e) {
		if (running) {
			running = false;
			if (listener != null) {
				listener.onDirectionsRequestError(e);
			}
		}
	}

	private void cancelWork() {
		if (fetch != null) {
			fetch.cancel();
			fetch = null;
		}
		if (locationRequest != null) {
			// The field is cleared before the request's cancel() is called, so anything that runs
			// during that call sees no pending lookup.
			LocationRequest request = locationRequest;
			locationRequest = null;
			request.cancel();
		}
	}

	/** Stops a running request; its listener hears onDirectionsRequestCanceled and nothing else. */
	public void cancel() {
		// running is read before it is cleared. Only a run in progress hears
		// onDirectionsRequestCanceled, so cancelling twice or after completion stays silent.
		boolean wasRunning = running;
		running = false;
		cancelWork();
		if (wasRunning && listener != null) {
			listener.onDirectionsRequestCanceled();
		}
	}

	public static class Builder {
		private EditorKey appKey;
		private DirectionsSource source;
		private DirectionsDestination destination;
		private TransportType transportType = TransportType.WALKING;
		private boolean reroute;
		private DirectionsRequestListener listener;

		public Builder() {
		}

		/** A builder holding everything the given request had. */
		public Builder(Directions copyFrom) {
			appKey = copyFrom.appKey;
			source = copyFrom.source;
			destination = copyFrom.destination;
			transportType = copyFrom.transportType;
			reroute = copyFrom.reroute;
			listener = copyFrom.listener;
		}

		public Builder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setSource(DirectionsSource source) {
			this.source = source;
			return this;
		}

		public Builder setDestination(DirectionsDestination destination) {
			this.destination = destination;
			return this;
		}

		public Builder setTransportType(TransportType transportType) {
			this.transportType = transportType;
			return this;
		}

		public Builder setReroute(boolean reroute) {
			this.reroute = reroute;
			return this;
		}

		public Builder setListener(DirectionsRequestListener listener) {
			this.listener = listener;
			return this;
		}

		public Directions build() {
			// Only the app key is checked here. A missing destination shows up later, as an error
			// from calculate().
			if (appKey == null) {
				throw new IllegalStateException("Directions need an app key");
			}
			return new Directions(this);
		}
	}
}
