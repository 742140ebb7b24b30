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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.search.SearchActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.senecacollege.navigate.R;

/** The map screen as the main screen hosts it, against the local server. */
public class MapScreenTest extends AppTestCase {
    private static final EditorKey APP = EditorKey.forApp("app1");
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Links the screens post, as the host hears them. */
    public static class Heard {
        final List<Link> links = new ArrayList<>();

        @Subscribe
        public void on(LinkViewEvent event) {
            links.add(event.getLink());
        }
    }

    @After
    public void closeScreen() {
        Meridian.getShared().setForceSimulatedLocation(false);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The main screen of app1, as the app opens it, showing its first screen. */
    private void openLocation() throws Exception {
        App[] app = new App[1];
        AppRequest.Builder request = new AppRequest.Builder().setContext(RuntimeEnvironment.getApplication())
                .setListener(a -> app[0] = a);
        request.setAppKey(APP);
        request.build().sendRequest();
        idleUntil(() -> app[0] != null);
        MeridianApplication.setCurrentApp(app[0]);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        awaitMap("m101");
    }

    private MapFragment screen() {
        return (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private MapView map() {
        return screen().getView().findViewById(R.id.fm_mapview);
    }

    /** Waits for the screen's map to show that map with its placemarks. */
    private void awaitMap(String mapId) throws Exception {
        idleUntil(() -> screen() != null && screen().getView() != null && map().getMapInfo() != null
                && map().getMapKey().getId().equals(mapId) && map().getAllMarkers().iterator().hasNext());
    }

    private Marker marker(String placemarkId) {
        for (Marker marker : map().getAllMarkers()) {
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
        idleUntil(() -> type.isInstance(sheet()) && sheet().getView() != null && texts(sheet().getView()).contains(title));
    }

    /** The texts shown in a view and its children, rows laid out. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof RecyclerView) {
            view.measure(0, 0);
            view.layout(0, 0, 1000, 3000);
        }
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The shown view with that text, or null. */
    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a sheet list whose texts include the given one. */
    private static View row(RecyclerView list, String text) {
        texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    private void goToRoute() throws Exception {
        idleUntil(() -> screen().getView() != null && map().getRoute() != null);
    }

    private static String instructions(MapView map) {
        StringBuilder out = new StringBuilder();
        for (RouteStep step : map.getRoute().getSteps()) {
            out.append(step.getInstruction()).append('\n');
        }
        return out.toString();
    }

    private static void enablePositioning() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Meridian.getShared().setForceSimulatedLocation(true);
    }

    @Test
    public void theMapOpensOnTheDefaultFloorAndSwitchesFloorsWithBackToThePreviousOne() throws Exception {
        openLocation();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertEquals("Main Building \u2013 Level 1", toolbar.getSubtitle().toString());
        assertNull("hidden placemark shown", marker("m101_6"));

        toolbar.performClick();
        withText(map(), "Level 2").performClick();
        awaitMap("m102");
        assertEquals("Main Building \u2013 Level 2", toolbar.getSubtitle().toString());
        map().onMarkerClick(marker("m102_1")); // the elevator leads to Level 1
        awaitMap("m101");
        assertNull(sheet());

        main.onBackPressed();
        awaitMap("m102");
        main.onBackPressed();
        awaitMap("m101");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSelectedPlacemarkShowsItsSheetWithItsDetailsAndLinks() throws Exception {
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        openLocation();
        map().onMarkerClick(marker("m101_1"));
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
        RecyclerView rows = sheet().getView().findViewById(R.id.fps_links);
        idleUntil(() -> texts(rows).contains("This Week"));
        // The past events at the cafe are left out.
        assertEquals(List.of("Send email", "cafe@example.com", "Call", "+1 416 555 0101",
                "Visit website", server.getBaseUrl() + "/web/info.html?place=cafe", "This Week"), texts(rows));

        row(rows, "This Week").performClick();
        Link page = heard.links.get(heard.links.size() - 1);
        assertEquals(Link.Kind.PAGE, page.getKind());
        assertEquals("p7", page.getId2());

        sheet().getView().findViewById(R.id.fps_directions_button).performClick();
        Link directions = heard.links.get(heard.links.size() - 1);
        assertEquals(Link.Kind.DIRECTIONS, directions.getKind());
        assertEquals("m101_1", directions.getId2());
        EventBus.getDefault().unregister(heard);
    }

    @Test
    public void callingAPlacemarkAsksForThePermissionThenDials() throws Exception {
        openLocation();
        map().onMarkerClick(marker("m101_1"));
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
        RecyclerView rows = sheet().getView().findViewById(R.id.fps_links);
        row(rows, "Call").performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertFalse("dialed before the permission", Intent.ACTION_CALL.equals(prompt.getAction()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(202, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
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
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(main.findViewById(R.id.main_sheet))
                .setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN);
        idleUntil(() -> sheet() == null);
        map().onMarkerClick(marker("m101_4"));
        awaitSheet(PlacemarkSheetFragment.class, "North Exit");
    }

    @Test
    public void aPlacemarkLinkOpensItsMapWithItSelectedEvenWhenHidden() throws Exception {
        openLocation();
        LinkViewEvent.of(Link.forPlacemark("Storage", "m101_6")).post();
        idleUntil(() -> screen() != null && screen().getView() != null && marker("m101_6") != null);
        awaitSheet(PlacemarkSheetFragment.class, "Storage");
    }

    @Test
    public void theCurrentLocationShowsItsPlaceholderSheet() throws Exception {
        Meridian.getShared().setForceSimulatedLocation(true);
        openLocation();
        MapView map = map();
        float[] here = {400, 300}; // the simulated location: the middle of Level 1
        idleUntil(() -> {
            map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
            return true;
        });
        map.getCurrentScreenToMapTransform().mapPoints(here);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, here[0], here[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, here[0], here[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitSheet(PlaceHolderSheetFragment.class, "You are here");
    }

    @Test
    public void theNearestAmenityIsSelectedOrListedFromOtherFloors() throws Exception {
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        openLocation();
        LinkViewEvent.of(Link.nearestAmenityType("Restrooms", EditorKey.forMap("m101", APP), Facility.Type.RESTROOM)).post();
        awaitSheet(PlacemarkSheetFragment.class, "Restrooms");

        // No cafe on Level 2: the sheet lists the ones on other floors, and a row opens it.
        LinkViewEvent.of(Link.nearestAmenityType("Cafes", EditorKey.forMap("m102", APP), Facility.Type.CAFE)).post();
        awaitSheet(AmenitiesSheetFragment.class, "Cafes");
        RecyclerView rows = sheet().getView().findViewById(R.id.fas_list);
        assertEquals(List.of("Bluebird Cafe", "Main Building - Level 1"), texts(rows));
        row(rows, "Bluebird Cafe").performClick();
        awaitMap("m101");
        awaitSheet(PlacemarkSheetFragment.class, "Bluebird Cafe");
        EventBus.getDefault().unregister(heard);
    }

    @Test
    public void directionsFromTheCurrentLocationShowTheRouteStepsAndTurnAccessible() throws Exception {
        enablePositioning();
        openLocation();
        LinkViewEvent.of(Link.forDirections("Restrooms Level 2", "m102_3", EditorKey.forMap("m102", APP))).post();
        goToRoute();
        MapView map = map();
        float[] start = map.getRoute().getSteps().get(0).getPoints()[0];
        assertEquals(400f, start[0], 0f);
        assertEquals(300f, start[1], 0f);
        assertTrue(instructions(map), instructions(map).contains("stairs"));
        assertNotNull(withText(map, "1/" + map.getRoute().getSteps().size() + "  " + map.getRoute().getSteps().get(0).getInstruction()));

        withText(map, "\u267F").performClick();
        idleUntil(() -> instructions(map).contains("elevator"));
        assertFalse(instructions(map).contains("stairs"));
    }

    @Test
    public void withoutALocationTheStartIsChosenAndAWrongWayOffTheRouteIsRerouted() throws Exception {
        openLocation();
        LinkViewEvent.of(Link.forDirections("Lecture Hall", "m102_2", EditorKey.forMap("m102", APP))).post();
        Intent search = nextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        SearchActivity picker = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        idleUntil(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse("the destination is offered as a start", list.getItemAtPosition(i).toString().startsWith("Lecture Hall"));
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().startsWith("Bluebird Cafe")) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(main).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        goToRoute();
        float[] start = map().getRoute().getSteps().get(0).getPoints()[0];
        assertEquals(170f, start[0], 0f);
        assertEquals(140f, start[1], 0f);

        // Back on the screen with a fix in the middle of Level 1, far from the route, facing up
        // while the route first heads down: the user is told to turn, and the route starts again here.
        enablePositioning();
        controller.pause().resume();
        MapView map = map();
        idleUntil(() -> map.getRoute().getSteps().get(0).getPoints()[0][0] == 400f);
        assertNotNull(withText(map, main.getString(R.string.mr_reorient_yourself)));
    }

    @Test
    public void aLocationRequestCanceledByLeavingTheScreenOpensNoSearch() throws Exception {
        enablePositioning();
        openLocation();
        LinkViewEvent.of(Link.forDirections("Lecture Hall", "m102_2", EditorKey.forMap("m102", APP))).post();
        main.getSupportFragmentManager().executePendingTransactions(); // the route's screen asks where the user is
        controller.pause().stop();
        long later = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > later);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(map().getRoute());
    }

    @Test
    public void theTurnAroundPromptComesOnlyWhileRouting() throws Exception {
        openLocation();
        MapView map = map();
        screen().onOrientationWrong();
        assertNull(withText(map, main.getString(R.string.mr_reorient_yourself)));
        screen().onOrientationRight();
        assertNotNull(withText(map, main.getString(R.string.mr_reorient_finished)));
    }
}
