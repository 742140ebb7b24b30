package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Compares the heading with the step's direction: within 75 degrees is right, beyond 105 wrong,
 * and in between the last verdict holds. Only changes of verdict are reported. A location on
 * another map than the step's is not checked.
 */
public class DefaultOrientationDetector extends OrientationDetector {
	private static final float RIGHT_BELOW = 75f;
	private static final float WRONG_ABOVE = 105f;

	private Boolean right;

	@Override
	public void reset() {
		right = null;
	}

	@Override
	public void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step) {
		if (orientation == null || step == null || Float.isNaN(step.getHeading())) {
			return;
		}
		// A null location or a null map key is still checked.
		if (location != null && location.getMapKey() != null && !location.getMapKey().equals(step.getMapKey())) {
			return;
		}
		// Angle between the two headings, folded into 0..180. Heading 350 and step 10: (340 % 360
		// + 540) % 360 - 180 = -20, so off = 20. Java's % keeps the sign, and the +540 covers
		// negative differences.
		float off = Math.abs(((orientation.getHeading() - step.getHeading()) % 360 + 540) % 360 - 180);
		// From 75 to 105, both ends included, the last verdict is kept. Before any verdict, that
		// is null.
		Boolean verdict = off < RIGHT_BELOW ? Boolean.TRUE : off > WRONG_ABOVE ? Boolean.FALSE : right;
		// Nothing is reported until the first clear verdict, and never twice in a row.
		if (verdict == null || verdict.equals(right)) {
			return;
		}
		// Stored even without a listener, so a listener set later hears only changes.
		right = verdict;
		if (getListener() != null) {
			if (verdict) {
				getListener().onOrientationRight();
			} else {
				getListener().onOrientationWrong();
			}
		}
	}
}
