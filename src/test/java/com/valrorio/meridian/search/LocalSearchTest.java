/*
 * Tests LocalSearch against ServerTest's server, and tests the SearchActivity screen. The search
 * helper runs one query for app1 with a limit of 5. It collects the response's results, sets a
 * flag the test waits on, and turns any search error into an AssertionError. The activity test
 * opens SearchActivity with a pending directions destination, picks the first listed placemark,
 * and checks that both the pick and the destination come back in the result intent.
 */
package com.valrorio.meridian.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;

import org.robolectric.RuntimeEnvironment;

import com.valrorio.meridian.ServerTest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest extends ServerTest {
	private final EditorKey app = EditorKey.forApp("app1");

	private List<LocalSearchResult> search(String query, MeridianLocation near) throws Exception {
		final List<LocalSearchResult> results = new ArrayList<>();
		// A one-element array, because a local captured by the anonymous listener must be
		// effectively final and could not be set from inside it.
		final boolean[] done = {false};
		new LocalSearch.Builder().setApp(app).setQuery(query).setLimit(5).setLocation(near)
				.setListener(new LocalSearch.LocalSearchListener() {
					@Override
					public void onSearchComplete(LocalSearchResponse response) {
						results.addAll(response.getResults());
						done[0] = true;
					}

					@Override
					public void onSearchError(Throwable e) {
						// On this path done is never set, so the test cannot pass through an
						// error.
						throw new AssertionError(e);
					}
				}).build().start();
		await(() -> done[0]);
		return results;
	}

	@Test
	public void findsPlacemarksByName() throws Exception {
		// The query keeps only placemarks on published maps; exactly one, on map m101, must match
		// "cafe".
		List<LocalSearchResult> results = search("cafe AND (kind:placemark AND is_map_published=true)", null);
		assertEquals(1, results.size());
		assertEquals("Bluebird Cafe", results.get(0).getPlacemark().getName());
		assertEquals(EditorKey.forMap("m101", app), results.get(0).getPlacemark().getKey().getParent());
	}

	@Test
	public void ranksHitsNearTheLocationFirst() throws Exception {
		MeridianLocation level2 = new MeridianLocation();
		level2.setMap(EditorKey.forMap("m102", app));
		level2.setPoint(new PointF(170, 140));
		// Restrooms on both maps match. With the location on m102 at (170, 140), the m102 hit must
		// be first and the m101 one second.
		List<LocalSearchResult> results = search("type=restroom AND (kind:placemark AND is_map_published=true)", level2);
		assertEquals("m102_3", results.get(0).getPlacemark().getKey().getId());
		assertEquals("m101_2", results.get(1).getPlacemark().getKey().getId());
	}

	@Test
	public void searchActivityReturnsThePickAndThePendingDestination() throws Exception {
		DirectionsDestination destination = DirectionsDestination.forPlacemarkKey(new EditorKey("m102_2", EditorKey.forMap("m102", app)));
		Intent intent = SearchActivity.createIntent(RuntimeEnvironment.getApplication(), app, destination.getSearchExclusions());
		// The destination travels as a Serializable extra under this key, and the result intent
		// must carry the same key back.
		intent.putExtra("meridian.PendingDestinationKey", destination);
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		final SearchActivity activity = controller.get();
		await(() -> activity.placemarkCount() > 0);
		// The first wait only shows that loading has begun to list placemarks; the count must then
		// be exactly eight.
		assertEquals(8, activity.placemarkCount());
		activity.choose(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertNotNull(SearchActivity.getSearchResult(result).getPlacemark());
		// The returned destination is read back under the same key and compared by its search
		// exclusions.
		assertEquals(destination.getSearchExclusions(),
				((DirectionsDestination) result.getSerializableExtra("meridian.PendingDestinationKey")).getSearchExclusions());
	}
}
