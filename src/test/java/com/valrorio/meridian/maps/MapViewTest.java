/*
 * Loads map m101 of app1 from the local server that ServerTest starts into a MapView built without
 * attributes, then checks markers, selection, removal, switching maps and marker drawing. Both
 * listeners append to the shared events list, so tests assert on the order of the recorded
 * strings. load() waits until "placemarks" appears, so every test starts with the markers in
 * place. The helpers find markers by placemark id through getAssociatedPlacemark.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import org.robolectric.RuntimeEnvironment;

import com.valrorio.meridian.ServerTest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends ServerTest {
	private final EditorKey app = EditorKey.forApp("app1");
	/**
	 * Filled by both listeners in the order callbacks arrive; a new list for each test instance.
	 */
	private final List<String> events = new ArrayList<>();
	private MapView mapView;

	@Before
	public void load() throws Exception {
		mapView = new MapView(RuntimeEnvironment.getApplication(), null);
		// Listeners are attached before the keys are set, so the first event, start, is captured,
		// as the first test checks.
		mapView.setMapEventListener(new Events());
		mapView.setMarkerEventListener(new Selection());
		mapView.setAppKey(app);
		mapView.setMapKey(EditorKey.forMap("m101", app));
		await(() -> events.contains("placemarks"));
	}

	@Test
	public void loadsTheMapAndItsShownPlacemarks() {
		assertEquals("Level 1", mapView.getMapInfo().getName());
		assertEquals("start", events.get(0));
		List<String> ids = new ArrayList<>();
		for (Marker marker : mapView.getAllMarkers()) {
			ids.add(mapView.getAssociatedPlacemark(marker).getKey().getId());
		}
		// Six markers are shown, and m101_6, a hidden placemark, is not among them.
		assertEquals(6, ids.size());
		assertFalse("hidden placemark shown", ids.contains("m101_6"));
	}

	@Test
	public void selectsAndDeselectsMarkers() {
		Marker cafe = marker("m101_1");
		Marker exit = marker("m101_4");
		mapView.onMarkerClick(cafe);
		mapView.onMarkerClick(exit);
		mapView.onMapClick();
		// Clicking a second marker deselects the first before selecting it, and a map click
		// deselects the current one; the sublist starts at the first select so load events are
		// skipped.
		assertEquals(List.of("select m101_1", "deselect m101_1", "select m101_4", "deselect m101_4"), events.subList(events.indexOf("select m101_1"), events.size()));
	}

	@Test
	public void removedMarkersLeaveTheMap() {
		Marker cafe = marker("m101_1");
		// A REMOVE transaction drops the marker from the map and its placemark association, so the
		// lookup returns null.
		mapView.commitTransaction(new Transaction.Builder().setType(Transaction.Type.REMOVE).addMarker(cafe).build());
		assertNull(mapView.getAssociatedPlacemark(cafe));
		for (Marker marker : mapView.getAllMarkers()) {
			assertFalse(marker == cafe);
		}
	}

	@Test
	public void anotherMapReplacesTheMarkers() throws Exception {
		// Cleared so that await waits for the new map's placemarks event, not the one from load().
		events.clear();
		mapView.setMapKey(EditorKey.forMap("m102", app));
		await(() -> events.contains("placemarks"));
		assertEquals("Level 2", mapView.getMapInfo().getName());
		// m102 has three markers, which replace the six from m101.
		assertEquals(3, count());
	}

	@Test
	public void placemarkMarkersRedrawWithNewOptionsAndDrawNothingWhenEmpty() {
		Placemark cafe = mapView.getAssociatedPlacemark(marker("m101_1"));
		PlacemarkMarker named = new PlacemarkMarker.Builder(mapView.getContext(), cafe).build();
		int height = named.getBitmap().getHeight();
		PlacemarkMarkerOptions iconOnly = PlacemarkMarkerOptions.fromPlacemark(cafe);
		iconOnly.setShowsTextOnMap(false);
		// New options with the text turned off redraw the bitmap shorter than the one with a
		// label.
		named.setPlacemarkMarkerOptions(iconOnly);
		assertTrue(named.getBitmap().getHeight() < height);
		// A label has no icon: with its text hidden there is nothing to draw.
		Placemark label = mapView.getAssociatedPlacemark(marker("m101_7"));
		// A label with its text hidden yields a null bitmap rather than an empty one.
		assertNull(new PlacemarkMarker.Builder(mapView.getContext(), label).setShowsTextOnMap(false).build().getBitmap());
	}

	@Test
	public void aMapButtonWithoutAnIconCanBeSelected() {
		// An icon id of 0 means the button has no icon.
		MapButton button = new MapButton(mapView.getContext(), 0);
		button.setSelected(true);
		assertTrue(button.isSelected());
	}

	/**
	 * Counts by iterating, as getAllMarkers is only walked here.
	 */
	private int count() {
		int n = 0;
		for (Marker ignored : mapView.getAllMarkers()) {
			n++;
		}
		return n;
	}

	private Marker marker(String placemarkId) {
		for (Marker marker : mapView.getAllMarkers()) {
			if (mapView.getAssociatedPlacemark(marker).getKey().getId().equals(placemarkId)) {
				return marker;
			}
		}
		// The message names the placemark id that had no marker.
		throw new AssertionError(placemarkId);
	}

	private String id(Marker marker) {
		return mapView.getAssociatedPlacemark(marker).getKey().getId();
	}

	private class Selection implements MapView.MarkerEventListener {
		@Override
		public boolean onMarkerSelect(Marker marker) {
			events.add("select " + id(marker));
			return false;
		}

		@Override
		public boolean onMarkerDeselect(Marker marker) {
			events.add("deselect " + id(marker));
			return false;
		}

		@Override
		public boolean onCalloutClick(Marker marker) {
			return false;
		}

		@Override
		public Marker markerForPlacemark(Placemark placemark) {
			return null;
		}

		@Override
		public Marker markerForSelectedMarker(Marker marker) {
			return null;
		}
	}

	private class Events implements MapView.MapEventListener {
		@Override
		public void onMapLoadStart() {
			events.add("start");
		}

		@Override
		public void onMapLoadFinish() {
			events.add("finish");
		}

		@Override
		public void onMapLoadFail(Throwable throwable) {
			// A failed load is recorded with its throwable's text, though await in load() would
			// still time out waiting for placemarks.
			events.add("fail " + throwable);
		}

		@Override
		public void onMapRenderFinish() {
			events.add("render");
		}

		@Override
		public void onMapTransformChange(Matrix transform) {
		}

		@Override
		public void onPlacemarksLoadFinish() {
			events.add("placemarks");
		}

		@Override
		public boolean onLocationButtonClick() {
			return false;
		}

		@Override
		public void onLocationUpdated(MeridianLocation location) {
		}

		@Override
		public void onOrientationUpdated(MeridianOrientation orientation) {
		}
	}
}
