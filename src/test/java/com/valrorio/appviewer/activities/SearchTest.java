/*
 * Drives the search screen inside MainActivity, opened by openMain, and checks what it lists and
 * which links its rows and tiles post. Most tests reach the screen by expanding the toolbar search
 * or by posting Link.search(). They then wait in results for the progress view to go away before
 * laying out the rows. LinkViewEvents collect in the inherited posted list, and EditorKeyEvents
 * update shownMap through the same EventBus registration, so tests clear posted just before the
 * click they check. Shared Meridian state, a forced simulated location or another server, is
 * undone by the teardown or by a finally block.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.events.EditorKeyEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import ca.senecacollege.navigate.R;
import localserver.LocalServer;

/** The search screen: from the toolbar or a SEARCH link, against the local server. */
public class SearchTest extends ScreenTestCase {
    /**
     * Key of the last map announced by an EditorKeyEvent; it stays null until a map is shown,
     * which aTileLooksOnTheMapShown waits for.
     */
    private EditorKey shownMap;

    @Subscribe
    public void onEditorKeyEvent(EditorKeyEvent event) {
        shownMap = event.getKey();
    }

    /**
     * Meridian.getShared() outlives each test, so the forced simulated location that one test
     * turns on is switched off here before the next test runs.
     */
    @After
    public void noSimulatedLocation() {
        Meridian.getShared().setForceSimulatedLocation(false);
    }

    /** Types the query into the main screen's toolbar search, as the user does, and waits for the results. */
    private static List<View> searchFor(MainActivity main, String query) throws Exception {
        ((SearchView) expandSearch(main).getActionView()).setQuery(query, true);
        return results(main);
    }

    /**
     * Asserting visibility first makes a screen that hides search fail here, rather than at an
     * expand that has nothing to show.
     */
    private static MenuItem expandSearch(MainActivity main) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.main_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        return item;
    }

    /**
     * The rows are read only once fs_progress is GONE, so they hold the finished results rather
     * than an empty or partial list.
     */
    private static List<View> results(MainActivity main) throws Exception {
        View screen = top(main).getView();
        idleUntil(() -> screen.findViewById(R.id.fs_progress).getVisibility() == View.GONE);
        return rows((RecyclerView) screen.findViewById(R.id.fs_list));
    }

    @Test
    public void theToolbarSearchFindsAndOpensAResult() throws Exception {
        MainActivity main = openMain();
        // "wheelchair" is expected to match the tags Wheelchair 1 and Wheelchair 2 and the label
        // Wheelchairs, in that order.
        List<View> found = searchFor(main, "wheelchair");

        assertTrue(top(main) instanceof SearchFragment);
        // The tags and the label that match.
        assertEquals(Arrays.asList("Wheelchair 1", "Wheelchair 2", "Wheelchairs"), texts(found, R.id.fs_li_link_title));
        row(found, R.id.fs_li_link_title, "Wheelchairs").performClick();
        idleUntil(() -> top(main) instanceof TagListFragment);
        // Clicking the label result opens the tag list for that label, which gets the label id L1
        // as its TAG_LABEL_ID argument.
        assertEquals("L1", top(main).getArguments().getString("TAG_LABEL_ID"));
    }

    @Test
    public void withAFreshFixNearbyPlacemarksComeFirstOnThisFloor() throws Exception {
        // The simulated location: the middle of Level 1.
        Meridian.getShared().setForceSimulatedLocation(true);
        MainActivity main = openMain();
        open(main, Link.search());
        SearchFragment search = (SearchFragment) top(main);
        // SearchFragment keeps its fix in a private field. Reading it by reflection lets the test
        // wait until a location has arrived before it searches, so the results can be ranked by
        // nearness.
        Field location = SearchFragment.class.getDeclaredField("location");
        location.setAccessible(true);
        idleUntil(() -> fieldValue(location, search) != null);

        List<View> found = searchFor(main, "elevator");
        // Both placemarks are named Elevator A. The details line tells them apart, and the one on
        // the fix's floor comes first.
        assertEquals(Arrays.asList("Elevator A", "Elevator A"), texts(found, R.id.fs_li_link_title));
        assertEquals(Arrays.asList("Current floor", "Main Building - Level 2"), texts(found, R.id.fs_li_link_details));
    }

    /**
     * setAccessible(true) has already been called, so the IllegalAccessException is only rethrown
     * as an AssertionError that ends the test.
     */
    private static Object fieldValue(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFoundWebPageOpensWithItsUrlAndMode() throws Exception {
        MainActivity main = openMain();
        row(searchFor(main, "visitor info"), R.id.fs_li_link_title, "Visitor Info").performClick();
        idleUntil(() -> top(main) instanceof WebViewFragment && top(main).getView() != null);
        WebView view = top(main).getView().findViewById(R.id.fwv_webview);
        // Only the prefix is compared; what follows the "?" carries the page's parameters.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(server.getBaseUrl() + "/web/info.html?"));
    }

    @Test
    public void aFoundPosterOpensAsAPage() throws Exception {
        MainActivity main = openMain();
        row(searchFor(main, "spring festival"), R.id.fs_li_link_title, "Spring Festival").performClick();
        idleUntil(() -> top(main) instanceof PageDetailFragment);
    }

    @Test
    public void expandingTheToolbarSearchShowsTheSearchScreen() throws Exception {
        MainActivity main = openMain();
        expandSearch(main);
        // With no query typed, the screen shows its facility tiles; tile throws if no Cafe tile is
        // found.
        tile(results(main), "Cafe");
    }

    @Test
    public void aTileLooksOnTheMapShown() throws Exception {
        MainActivity main = openMain();
        open(main, Link.forMapWithDestination("Level 2", EditorKey.forMap("m102", EditorKey.forApp("app1")), null));
        // Waiting until an EditorKeyEvent reports m102 makes sure that map is the one shown before
        // the search opens.
        idleUntil(() -> shownMap != null && shownMap.getId().equals("m102"));
        expandSearch(main);
        // Cleared so that posted.get(0) is the tile's link and not the earlier map link.
        posted.clear();
        tile(results(main), "Restroom").performClick();
        assertEquals("m102", posted.get(0).getLink().getMapKey().getId());
    }

    @Test
    public void aQueryWithoutResultsIsNamed() throws Exception {
        MainActivity main = openMain();
        searchFor(main, "zeppelin");
        TextView none = top(main).getView().findViewById(R.id.fs_no_results_text);
        assertEquals(View.VISIBLE, none.getVisibility());
        // The message quotes the query exactly as it was typed.
        assertEquals("No results for \"zeppelin\"", none.getText().toString());
    }

    @Test
    public void anOpenedResultIsOfferedAgainAmongTheRecents() throws Exception {
        MainActivity main = openMain();
        row(searchFor(main, "carts"), R.id.fs_li_link_title, "Carts").performClick();

        open(main, Link.search());
        List<View> start = results(main);
        View recent = row(start, R.id.fs_li_link_title, "Carts");
        // Recent results sit under a section header row, so the row just before Carts should be
        // named Recent.
        assertEquals("Recent", texts(start, R.id.fel_section_name).get(start.indexOf(recent) - 1));
        posted.clear();
        recent.performClick();
        assertEquals(Link.Kind.BEACONTAG, posted.get(0).getLink().getKind());
        assertEquals("L2", posted.get(0).getLink().getId());
    }

    @Test
    public void facilityTilesOpenTheNearestAmenityOrTheLabels() throws Exception {
        MainActivity main = openMain();
        open(main, Link.search());
        // With no query, the first two rows are the rows of facility tiles, and only they are
        // searched for tiles.
        List<View> tiles = results(main).subList(0, 2);

        posted.clear();
        tile(tiles, "Cafe").performClick();
        Link nearest = posted.get(0).getLink();
        assertEquals(Link.Kind.NEAREST_AMENITY_TYPE, nearest.getKind());
        assertEquals(Facility.Type.CAFE, nearest.getFacilityType());
        // The Cafe tile opens no screen; it posts a nearest-amenity link for cafes on map m101.
        assertEquals("m101", nearest.getMapKey().getId());

        tile(tiles, "Tags").performClick();
        idleUntil(() -> top(main) instanceof LabelListFragment);
    }

    @Test
    public void aFacilityWithoutATypeNameLeavesTheTilesShown() throws Exception {
        JSONObject data = serverData();
        // Drops type_name from the fifth placemark of app1 in the served data; the test passes if
        // the Cafe tile still shows.
        data.getJSONObject("content").getJSONObject("app1").getJSONArray("placemarks").getJSONObject(4).remove("type_name");
        LocalServer own = startServerWith(data);
        try {
            Meridian.getShared().setAPIBaseUri(Uri.parse(own.getBaseUrl()));
            MainActivity main = openMain();
            open(main, Link.search());
            tile(results(main), "Cafe");
        } finally {
            // Stopped in finally, so the server is released even when an assertion fails.
            own.stop();
        }
    }

    /** The facility tile with the title. */
    private static View tile(List<View> rows, String title) {
        // Each row is checked for four tile slots in order, and the first slot whose title matches
        // is returned.
        for (View row : rows) {
            for (int id : new int[] {R.id.fs_facility_icon_0, R.id.fs_facility_icon_1, R.id.fs_facility_icon_2, R.id.fs_facility_icon_3}) {
                View tile = row.findViewById(id);
                if (title.equals(((TextView) tile.findViewById(R.id.fs_facility_icon_title)).getText().toString())) {
                    return tile;
                }
            }
        }
        // Reached only when no row holds a tile with that title.
        throw new AssertionError("no tile " + title);
    }
}
