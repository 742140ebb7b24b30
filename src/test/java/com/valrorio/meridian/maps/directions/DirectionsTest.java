/*
 * Tests of Directions route requests against the server that ServerTest provides. Each request
 * runs from a placemark keyed under map m101 to one under map m102 of app app1. All four listener
 * callbacks write into one shared list. A test then reads that list's size, order and entry types
 * to tell which path the request took. The route helper clears the list, calculates, and expects
 * exactly a start marker followed by the response's first Route.
 */
package com.valrorio.meridian.maps.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrorio.meridian.ServerTest;
import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest extends ServerTest {
	private final EditorKey app = EditorKey.forApp("app1");
	/**
	 * Filled in firing order: the strings "start" and "canceled", the Throwable on error, or the
	 * response's first Route on completion. JUnit makes a new test instance per test method, so
	 * each test begins with this list empty.
	 */
	private final List<Object> heard = new ArrayList<>();

	private Directions directions(String fromPlacemark, String toPlacemark, TransportType transport) {
		EditorKey m101 = EditorKey.forMap("m101", app);
		return new Directions.Builder()
				.setAppKey(app)
				.setSource(DirectionsSource.forPlacemarkKey(new EditorKey(fromPlacemark, m101)))
				.setDestination(DirectionsDestination.forPlacemarkKey(new EditorKey(toPlacemark, EditorKey.forMap("m102", app))))
				.setTransportType(transport)
				.setListener(new Directions.DirectionsRequestListener() {
					@Override
					public void onDirectionsRequestStart() {
						heard.add("start");
					}

					@Override
					public void onDirectionsRequestError(Throwable e) {
						heard.add(e);
					}

					@Override
					public void onDirectionsRequestComplete(DirectionsResponse response) {
						// Only the first route is recorded; a response with an empty route list
						// would throw on get(0) instead of recording anything.
						heard.add(response.getRoutes().get(0));
					}

					@Override
					public void onDirectionsRequestCanceled() {
						heard.add("canceled");
					}
				})
				.build();
	}

	private Route route(TransportType transport) throws Exception {
		// Cleared because accessibleRouteAvoidsStairs calls route twice; without it, the second
		// call's size check would already be met by the first call's two entries.
		heard.clear();
		directions("m101_1", "m102_2", transport).calculate();
		await(() -> heard.size() == 2);
		assertEquals("start", heard.get(0));
		return (Route) heard.get(1);
	}

	private static String instructions(Route route) {
		StringBuilder out = new StringBuilder();
		for (RouteStep step : route.getSteps()) {
			out.append(step.getMapKey().getId()).append(": ").append(step.getInstruction()).append('\n');
		}
		return out.toString();
	}

	@Test
	public void walkingRouteTakesTheStairsToTheOtherFloor() throws Exception {
		Route route = route(TransportType.WALKING);
		List<RouteStep> steps = route.getSteps();
		assertEquals("m101", steps.get(0).getMapKey().getId());
		assertEquals("m102", steps.get(steps.size() - 1).getMapKey().getId());
		// getPoints gives [x, y] pairs, so this is the last point of the last step, with end[0] as
		// x and end[1] as y.
		float[] end = steps.get(steps.size() - 1).getPoints()[steps.get(steps.size() - 1).getPoints().length - 1];
		assertEquals(580f, end[0], 0f);
		assertEquals(450f, end[1], 0f);
		assertTrue(instructions(route), instructions(route).contains("Take the stairs to Level 2"));
	}

	@Test
	public void accessibleRouteAvoidsStairs() throws Exception {
		Route route = route(TransportType.ACCESSIBLE);
		assertFalse(instructions(route), instructions(route).contains("stairs"));
		assertTrue(instructions(route), instructions(route).contains("Take the elevator to Level 2"));
		// The elevator route must be strictly longer; the second route call clears heard before it
		// records the walking route.
		assertTrue(route.getDistance() > route(TransportType.WALKING).getDistance());
	}

	@Test
	public void canceledRequestNeverCallsBack() throws Exception {
		Directions directions = directions("m101_1", "m102_2", TransportType.WALKING);
		directions.calculate();
		directions.cancel();
		// The pause leaves time for a late completion or error to be recorded, so the comparison
		// below catches any callback after "canceled".
		Thread.sleep(300);
		await(() -> true);
		assertEquals(List.of("start", "canceled"), heard);
	}

	@Test
	public void unknownPlacemarkIsAnError() throws Exception {
		// m101_99 is an id the test expects the server not to know; the second entry must then be
		// the error, not a Route.
		directions("m101_99", "m102_2", TransportType.WALKING).calculate();
		await(() -> heard.size() == 2);
		assertTrue(heard.get(1) instanceof Throwable);
	}
}
