package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Tells whether the user faces the way the current route step goes.
 */
public abstract class OrientationDetector {

	public interface Listener {
		void onOrientationRight();

		void onOrientationWrong();
	}

	private Listener listener;

	/**
	 * Null is allowed; verdicts are still tracked but not reported.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	protected Listener getListener() {
		return listener;
	}

	/** Forgets the last verdict, so the next check reports again. */
	public abstract void reset();

	/**
	 * Any argument may be null; the default detector returns without a verdict when orientation or
	 * step is null.
	 */
	public abstract void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step);
}
