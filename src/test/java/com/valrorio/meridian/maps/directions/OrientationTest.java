/*
 * Checks DefaultOrientationDetector against a route step whose heading is 90. Headings are fed in
 * turn, and the listener should be told only when the verdict changes. Calling reset makes the
 * detector forget its last verdict, so the same verdict is reported again.
 */
package com.valrorio.meridian.maps.directions;

import static org.junit.Assert.assertEquals;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

	@Test
	public void reportsRightAndWrongOrientationOnChange() throws Exception {
		// The step is built from JSON with two points along x and heading 90, the direction each
		// orientation is judged against.
		RouteStep east = new RouteStep(new JSONObject("{map: 'm101', points: [[0, 0], [10, 0]], heading: 90}"), EditorKey.forApp("app1"));
		final List<String> heard = new ArrayList<>();
		DefaultOrientationDetector detector = new DefaultOrientationDetector();
		detector.setListener(new OrientationDetector.Listener() {
			@Override
			public void onOrientationRight() {
				heard.add("right");
			}

			@Override
			public void onOrientationWrong() {
				heard.add("wrong");
			}
		});
		for (float heading : new float[]{80, 100, 270, 250, 90, 0, 170}) {
			detector.checkOrientation(null, new MeridianOrientation(heading), east);
		}
		detector.reset();
		// 95 is "right", as was the last verdict before reset. It is heard again only because
		// reset cleared it, which makes the fourth entry.
		detector.checkOrientation(null, new MeridianOrientation(95), east);
		// 80 right; 100 still right; 270 wrong; 250 still wrong; 90 right; 0 (90 off) undecided; 170 (80 off) right.
		assertEquals(List.of("right", "wrong", "right", "right"), heard);
	}
}
