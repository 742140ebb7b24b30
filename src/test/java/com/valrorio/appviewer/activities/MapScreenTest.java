/*
 * Drives the map screen hosted by MainActivity against the local server: floor switching and back
 * navigation, placemark sheets and their links, amenity lookups, routes with and without a known
 * position, and the turn-around prompt. openLocation() posts a navigation event for app1 and takes
 * the startup intent it causes. It then builds MainActivity through a controller, kept for
 * lifecycle steps and teardown, and waits until the default map m101 shows markers. Helpers reach
 * the map fragment on top, markers by placemark id, the bottom sheet, and shown views by their
 * text. Maps, sheets and routes load on later looper turns, so each check waits through idleUntil.
 * Teardown turns the forced simulated location off and destroys the activity.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.search.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import ca.senecacollege.navigate.R;
import localserver.LocalServer;

/** The map screen as the main screen hosts it, against the local server. */
public class MapScreenTest extends ScreenTestCase {
    /**
     * App key used for every event and map key in these tests.
     */
    private static final EditorKey APP = EditorKey.forApp("app1");
    /**
     * Only openLocation sets it; a test that opens the screen otherwise leaves it null, so
     * teardown checks it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void closeScreen() {
        // Reset in every test because Meridian.getShared() outlives the test and several tests
        // force a simulated location.
        Meridian.getShared().setForceSimulatedLocation(false);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The main screen of app1, opened the app's way, showing its first screen: the default map. */
    private void openLocation() throws Exception {
        // The event starts an activity; nextStartedActivity takes that intent off the queue, and
        // the main screen is built directly below instead.
        NavigationEvent.ofKey(APP).post();
        nextStartedActivity();
        // setup() runs the activity through create, start and resume; the controller later drives
        // pause, resume, stop and destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        awaitMap("m101");
    }

    private MapFragment screen() {
        // Casts without a check; a null top gives null, which awaitMap tests for, and callers use
        // it while the map screen is on top.
        return (MapFragment) top(main);
    }

    private MapView map() {
        return screen().getView().findViewById(R.id.fm_mapview);
    }

    /** Waits for the screen's map to show that map with its placemarks. */
    private void awaitMap(String mapId) throws Exception {
        // Requiring at least one marker means the placemarks have loaded too, not just the map
        // info.
        idleUntil(() -> screen() != null && screen().getView() != null && map().getMapInfo() != null
                && map().getMapKey().getId().equals(mapId) && map().getAllMarkers().iterator().hasNext());
    }

    private Marker marker(String placemarkId) {
        for (Marker marker : map().getAllMarkers()) {
            // Markers with no associated placemark are skipped.
            if (map().getAssociatedPlacemark(marker) != null && map().getAssociatedPlacemark(marker).getKey().getId().equals(placemarkId)) {
                return marker;
            }
        }
        return null;
    }

    private Fragment sheet() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_sheet);
    }

    private void awaitSheet(Class<?> type, String title) throws Exception {
        // The title must be shown text inside the sheet, so a sheet of the right type still
        // showing another title keeps the wait going.
        idleUntil(() -> type.isInstance(sheet()) && sheet().getView() != null && withText(sheet().getView(), title) != null);
    }

    private RecyclerView sheetList(int id) {
        return sheet().getView().findViewById(id);
    }

    /** The shown view with that text, or null. */
    private static View withText(View view, String text) {
        // A hidden view ends the search down that branch, so text under a hidden parent is never
        // found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Depth-first in child order; non-groups skip the loop, and the first match is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void awaitRoute() throws Exception {
        idleUntil(() -> screen().getView() != null && map().getRoute() != null);
    }

    private Link lastPosted() {
        // Takes the link of the most recent event the base class recorded; an empty list throws
        // IndexOutOfBoundsException.
        return posted.get(posted.size() - 1).getLink();
    }

    private static String instructions(MapView map) {
        StringBuilder out = new StringBuilder();
        // One line per step, so a contains check searches every instruction of the route.
        for (RouteStep step : map.getRoute().getSteps()) {
            out.append(step.getInstruction()).append('\n');
        }
        return out.toString();
    }

    private static void enablePositioning() {
        // Bluetooth is switched on and a simulated location forced; tests call this before the
        // screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Meridian.getShared().setForceSimulatedLocation(true);
    }

    @Test
    public void aLocationWhoseLicenceLeavesMapsOutOpensWithItsDrawerButNoMap() throws Exception {
        // app3's licence leaves maps out: the drawer is there, but no screen on top, no search
        // item and no location feature.
        main = openMainScreen("app3");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_drawer_container) instanceof NavDrawerFragment);
        assertNull(top(main));
        assertFalse(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.main_search).isVisible());
        assertFalse(MeridianApplication.isLocationFeatureEnabled()); // no blue dot
    }

    @Test
    public void theMapOpensOnTheDefaultFloorAndSwitchesFloorsWithBackToThePreviousOne() throws Exception {
        openLocation();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The subtitle joins building and floor with an en dash.
        assertEquals("Main Building \u2013 Level 1", toolbar.getSubtitle().toString());
        // m101_6 is a hidden placemark; the placemark-link test opens it later.
        assertNull("hidden placemark shown", marker("m101_6"));

        // Tapping the toolbar opens the floor picker, whose "Level 2" entry is found as text
        // inside the map view.
        toolbar.performClick();
        withText(map(), "Level 2").performClick();
        awaitMap("m102");
        assertEquals("Main Building \u2013 Level 2", toolbar.getSubtitle().toString());
        // This marker switches maps instead of opening a sheet, which the null sheet below checks.
        map().onMarkerClick(marker("m102_1")); // the elevator leads to Level 1
        awaitMap("m101");
        assertNull(sheet());

        // Back walks the map history m101, m102, m101, then finishes the activity.
        main.onBackPressed();
        awaitMap("m102");
        main.onBackPressed();
        awaitMap("m101");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSelectedPlacemarkShowsItsSheetWithItsDetailsAndLinks() throws Exception {
        openLocation();
        map().onMarkerClick(marker("m101_1"));
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
        // Event rows can arrive after the contact rows, so the list is awaited until "This Week"
        // appears.
        idleUntil(() -> texts(rows(sheetList(R.id.fps_links)), R.id.fps_section_name).contains("This Week"));
        // The past events at the cafe are left out.
        List<View> rows = rows(sheetList(R.id.fps_links));
        assertEquals(List.of("Send email", "Call", "Visit website", "This Week"), texts(rows, R.id.fps_section_name));
        // The event row has empty details; the website row carries the local server's base URL.
        assertEquals(List.of("cafe@example.com", "+1 416 555 0101", server.getBaseUrl() + "/web/info.html?place=cafe", ""),
                texts(rows, R.id.fps_section_details));

        // Row taps post a link event instead of navigating here, so the last posted link is
        // checked.
        row(rows, R.id.fps_section_name, "This Week").performClick();
        assertEquals(Link.Kind.PAGE, lastPosted().getKind());
        assertEquals("p7", lastPosted().getId());

        sheet().getView().findViewById(R.id.fps_directions_button).performClick();
        assertEquals(Link.Kind.DIRECTIONS, lastPosted().getKind());
        // The directions button posts a DIRECTIONS link whose id is the placemark's.
        assertEquals("m101_1", lastPosted().getId());
    }

    @Test
    public void anEventAtAPlaceListsTheOtherEventsThere() throws Exception {
        openLocation();
        map().onMarkerClick(marker("m101_5"));
        awaitSheet(PlacemarkSheetFragment.class, "Room 101");
        idleUntil(() -> texts(rows(sheetList(R.id.fps_links)), R.id.fps_section_name).contains("Study Group"));
        row(rows(sheetList(R.id.fps_links)), R.id.fps_section_name, "Study Group").performClick();
        // the place, then the Book Club (the Study Group itself is left out); its row lists the Study Group in turn
        idleUntil(() -> "Study Group".contentEquals(main.getTitle()) && eventRows() == 2);
        rows((RecyclerView) top(main).getView().findViewById(R.id.fe_links)).get(1).performClick();
        idleUntil(() -> "Book Club".contentEquals(main.getTitle()) && eventRows() == 2);
    }

    private int eventRows() {
        // Counts adapter items rather than bound views, so rows off-screen are counted too.
        return ((RecyclerView) top(main).getView().findViewById(R.id.fe_links)).getAdapter().getItemCount();
    }

    @Test
    public void callingAPlacemarkAsksForThePermissionThenDials() throws Exception {
        openLocation();
        map().onMarkerClick(marker("m101_1"));
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
        idleUntil(() -> texts(rows(sheetList(R.id.fps_links)), R.id.fps_section_name).contains("Call"));
        row(rows(sheetList(R.id.fps_links)), R.id.fps_section_name, "Call").performClick();
        // The first tap only requests CALL_PHONE, and the next started activity must not be a
        // call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertFalse("dialed before the permission", Intent.ACTION_CALL.equals(prompt.getAction()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted on the shadow application, then the result is delivered by
        // calling onRequestPermissionsResult directly with request code 202.
        main.onRequestPermissionsResult(202, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI with its spaces as written.
        assertEquals("tel:+1 416 555 0101", call.getData().toString());
    }

    @Test
    public void selectionAndSheetFollowEachOther() throws Exception {
        openLocation();
        map().onMarkerClick(marker("m101_1"));
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
        map().onMarkerClick(marker("m101_4"));
        awaitSheet(PlacemarkSheetFragment.class, "North Exit");

        // Tapping beside the markers closes the sheet.
        map().onMapClick();
        idleUntil(() -> sheet() == null);

        // Swiping the sheet away clears the selection: selecting the same marker again opens it again.
        map().onMarkerClick(marker("m101_4"));
        awaitSheet(PlacemarkSheetFragment.class, "North Exit");
        // Hiding the sheet through its BottomSheetBehavior stands for a swipe.
        BottomSheetBehavior.from(main.findViewById(R.id.main_sheet)).setState(BottomSheetBehavior.STATE_HIDDEN);
        idleUntil(() -> sheet() == null);
        map().onMarkerClick(marker("m101_4"));
        awaitSheet(PlacemarkSheetFragment.class, "North Exit");
    }

    @Test
    public void aPlacemarkLinkOpensItsMapWithItSelectedEvenWhenHidden() throws Exception {
        openLocation();
        // The link names the hidden placemark, which must get a marker and a sheet.
        LinkViewEvent.of(Link.forPlacemark("Storage", "m101_6")).post();
        idleUntil(() -> screen() != null && screen().getView() != null && marker("m101_6") != null);
        awaitSheet(PlacemarkSheetFragment.class, "Storage");
    }

    @Test
    public void theCurrentLocationShowsItsPlaceholderSheet() throws Exception {
        Meridian.getShared().setForceSimulatedLocation(true);
        openLocation();
        MapView map = map();
        // The point is in map coordinates.
        float[] here = {400, 300}; // the simulated location: the middle of Level 1
        // The map is drawn once into a bitmap of its own size before its transform is read.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // The transform maps the map point in place; the result is then used as the touch
        // position.
        map.getCurrentScreenToMapTransform().mapPoints(here);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, here[0], here[1], 0));
        // A down and an up 50 ms apart at the same point form a tap, and 500 ms of looper time let
        // it be handled.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, here[0], here[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitSheet(PlaceHolderSheetFragment.class, "You are here");
    }

    @Test
    public void theNearestAmenityIsSelectedOrListedFromOtherFloors() throws Exception {
        openLocation();
        // Restrooms exist on m101 itself, so the nearest one opens its placemark sheet directly.
        LinkViewEvent.of(Link.nearestAmenityType("Restrooms", EditorKey.forMap("m101", APP), Facility.Type.RESTROOM)).post();
        awaitSheet(PlacemarkSheetFragment.class, "Restrooms");

        // No cafe on Level 2: the sheet lists the ones on other floors, and a row opens it.
        LinkViewEvent.of(Link.nearestAmenityType("Cafes", EditorKey.forMap("m102", APP), Facility.Type.CAFE)).post();
        awaitSheet(AmenitiesSheetFragment.class, "Cafes");
        List<View> rows = rows(sheetList(R.id.fas_list));
        assertEquals(List.of("Bluebird Cafe"), texts(rows, R.id.fs_li_link_title));
        // The details use a plain hyphen, unlike the toolbar subtitle.
        assertEquals(List.of("Main Building - Level 1"), texts(rows, R.id.fs_li_link_details));
        row(rows, R.id.fs_li_link_title, "Bluebird Cafe").performClick();
        awaitMap("m101");
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
    }

    @Test
    public void anAmenityOpenedBeforeItsMapHasLoadedIsStillFound() throws Exception {
        openLocation();
        // A second server with the same data has none of its maps loaded by the app yet.
        LocalServer fresh = startServerWith(serverData()); // its maps are not loaded yet
        try {
            // The app's API base is pointed at the fresh server, which is stopped in finally.
            Meridian.getShared().setAPIBaseUri(Uri.parse(fresh.getBaseUrl()));
            LinkViewEvent.of(Link.nearestAmenityType("Restrooms", EditorKey.forMap("m101", APP), Facility.Type.RESTROOM)).post();
            awaitSheet(PlacemarkSheetFragment.class, "Restrooms");
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void directionsFromTheCurrentLocationShowTheRouteStepsAndTurnAccessible() throws Exception {
        enablePositioning();
        openLocation();
        LinkViewEvent.of(Link.forDirections("Restrooms Level 2", "m102_3", EditorKey.forMap("m102", APP))).post();
        awaitRoute();
        MapView map = map();
        // The route starts at the simulated position 400,300.
        float[] start = map.getRoute().getSteps().get(0).getPoints()[0];
        assertEquals(400f, start[0], 0f);
        assertEquals(300f, start[1], 0f);
        assertTrue(instructions(map), instructions(map).contains("stairs"));
        // The step counter shows "1/N", two spaces, then the first instruction.
        assertNotNull(withText(map, "1/" + map.getRoute().getSteps().size() + "  " + map.getRoute().getSteps().get(0).getInstruction()));

        // The wheelchair-symbol button makes the route accessible, so it is recomputed via the
        // elevator instead of the stairs.
        withText(map, "\u267F").performClick();
        idleUntil(() -> instructions(map).contains("elevator"));
        assertFalse(instructions(map).contains("stairs"));
    }

    @Test
    public void withoutALocationTheStartIsChosenAndAWrongWayOffTheRouteIsRerouted() throws Exception {
        openLocation();
        LinkViewEvent.of(Link.forDirections("Lecture Hall", "m102_2", EditorKey.forMap("m102", APP))).post();
        // With no known position, directions first open a search to choose the start.
        Intent search = nextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        SearchActivity picker = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // The list is reached by position: the second child of the first child of the content
        // view.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        idleUntil(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse("the destination is offered as a start", list.getItemAtPosition(i).toString().startsWith("Lecture Hall"));
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().startsWith("Bluebird Cafe")) {
                // Every row starting with "Bluebird Cafe" is clicked to choose it as the start.
                list.performItemClick(null, i, i);
            }
        }
        // The picker's result is handed to the main screen by hand, as the shadow does not deliver
        // it.
        shadowOf(main).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        awaitRoute();
        float[] start = map().getRoute().getSteps().get(0).getPoints()[0];
        // The route then starts at 170,140, from the chosen cafe.
        assertEquals(170f, start[0], 0f);
        assertEquals(140f, start[1], 0f);

        // Back on the screen with a fix in the middle of Level 1, far from the route, facing up
        // while the route first heads down: the user is told to turn, and the route starts again here.
        enablePositioning();
        // Pause and resume with positioning now on make the screen read the simulated position and
        // reroute from 400,300.
        controller.pause().resume();
        MapView map = map();
        idleUntil(() -> map.getRoute().getSteps().get(0).getPoints()[0][0] == 400f);
        assertNotNull(withText(map, main.getString(R.string.mr_reorient_yourself)));
    }

    @Test
    public void aStepOnTheNextFloorIsFramed() throws Exception {
        enablePositioning();
        openLocation();
        LinkViewEvent.of(Link.forDirections("Restrooms Level 2", "m102_3", EditorKey.forMap("m102", APP))).post();
        awaitRoute();
        MapView map = map();
        List<RouteStep> steps = map.getRoute().getSteps();
        // The next-step button is pressed until the current step lies on m102.
        while (!steps.get(map.getRouteStepIndex()).getMapKey().getId().equals("m102")) {
            withText(map, "\u203A").performClick();
        }
        awaitMap("m102");
        // The stairs step is one point: it is shown in the middle.
        float[] stairs = steps.get(map.getRouteStepIndex()).getPoints()[0].clone();
        map.getCurrentScreenToMapTransform().mapPoints(stairs);
        // The single-point step is centred to within one pixel.
        assertEquals(map.getWidth() / 2f, stairs[0], 1f);
        assertEquals(map.getHeight() / 2f, stairs[1], 1f);
    }

    @Test
    public void aLocationRequestCanceledByLeavingTheScreenOpensNoSearch() throws Exception {
        enablePositioning();
        openLocation();
        LinkViewEvent.of(Link.forDirections("Lecture Hall", "m102_2", EditorKey.forMap("m102", APP))).post();
        // Running pending transactions creates the route's screen so it asks for the position
        // before the pause.
        main.getSupportFragmentManager().executePendingTransactions(); // the route's screen asks where the user is
        controller.pause().stop();
        // One second of wall time passes while the looper idles, giving any late location answer
        // time to arrive.
        long later = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > later);
        // Neither a search nor a route may follow once the screen has stopped.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(map().getRoute());
    }

    @Test
    public void theTurnAroundPromptComesOnlyWhileRouting() throws Exception {
        openLocation();
        MapView map = map();
        // Outside a route, the wrong-orientation callback shows no reorient prompt, while the
        // right-orientation callback still shows the finished message.
        screen().onOrientationWrong();
        assertNull(withText(map, main.getString(R.string.mr_reorient_yourself)));
        screen().onOrientationRight();
        assertNotNull(withText(map, main.getString(R.string.mr_reorient_finished)));
    }
}
