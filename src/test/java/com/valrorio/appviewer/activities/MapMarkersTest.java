/*
 * Checks that live tag positions and friends who share their location appear as markers on the
 * main screen's map, and that they move when the local server's data changes. Each test opens the
 * main screen, waits through map() until the top fragment shows the expected map, then changes
 * positions by POSTing to the server. It then waits through marker() and at() until the marker
 * reaches the new coordinates. The main field keeps the opened screen for teardown, which removes
 * the screen's fragment, stops any location posting and clears the sharing user and app key.
 * LocationSharing.shared() outlives each test, so without that reset its state would carry into
 * the next one.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.tags.TagMarker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import ca.senecacollege.navigate.R;

/** Live tags and sharing friends as markers on the map screen, against the local server. */
public class MapMarkersTest extends ScreenTestCase {
    /**
     * Set once a test opens the main screen; it stays null if a test fails before that, which is
     * why teardown checks it.
     */
    private MainActivity main;

    @After
    public void closeMapAndEndSharing() throws Exception {
        if (main != null) { // the screen stops its tag stream and friend polls
            // commitNow removes the fragment synchronously, before the sharing state below is
            // reset.
            main.getSupportFragmentManager().beginTransaction().remove(top(main)).commitNow();
        }
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            // A one-element array gives the anonymous listener a flag it can set, and lets the
            // idleUntil lambda read it, since captured locals must be effectively final.
            boolean[] stopped = {false};
            LocationSharing.Listener listener = new LocationSharing.Listener() {
                public void onFriendsUpdated(List<Friend> friends) { }
                public void onPostingLocationUpdatesStarted() { }
                public void onPostingLocationUpdatesStopped() {
                    stopped[0] = true;
                }
            };
            // The listener is registered before the stop call so the stopped callback cannot be
            // missed.
            LocationSharing.shared().addListener(listener);
            LocationSharing.shared().stopPostingLocationUpdates(RuntimeEnvironment.getApplication());
            idleUntil(() -> stopped[0]); // the server is told, in this test's application
            // Removed afterwards so it gets no callbacks in later tests.
            LocationSharing.shared().removeListener(listener);
        }
        // The app key and user are cleared so the next test starts with no sharing identity.
        LocationSharing.shared().setAppKey(null);
        LocationSharing.shared().setCurrentUser(null);
    }

    /** The map of the screen on top, once it shows that map. */
    private MapView map(String mapId) throws Exception {
        // All four conditions must hold: map fragment on top, its view created, map info loaded
        // and the map key matching; without the key check the previous floor's map would also
        // satisfy the wait.
        idleUntil(() -> top(main) instanceof MapFragment && top(main).getView() != null
                && ((MapView) top(main).getView().findViewById(R.id.fm_mapview)).getMapInfo() != null
                && ((MapView) top(main).getView().findViewById(R.id.fm_mapview)).getMapKey().getId().equals(mapId));
        return top(main).getView().findViewById(R.id.fm_mapview);
    }

    /** The marker of that tag (by MAC) or friend (by name) on the map, or null. */
    private static Marker marker(MapView map, String macOrName) {
        for (Marker marker : map.getAllMarkers()) {
            // Tag markers match on their beacon's MAC, other markers on their name; calling equals
            // on macOrName makes a null marker name give false instead of throwing.
            if (marker instanceof TagMarker ? ((TagMarker) marker).getTagBeacon().getMac().equals(macOrName) : macOrName.equals(marker.getName())) {
                return marker;
            }
        }
        return null;
    }

    private static boolean at(Marker marker, float x, float y) {
        // Compares exactly; the whole-number positions used here are exact in float. A null marker
        // gives false, so idleUntil keeps waiting while the marker is missing.
        return marker != null && marker.getPosition()[0] == x && marker.getPosition()[1] == y;
    }

    /** Posts a JSON body to the server as the given Authorization. */
    private static void post(String path, String authorization, String body) throws Exception {
        // Every path sits under /api/locations/app1/, so only app1's data changes.
        HttpURLConnection call = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/locations/app1/" + path).openConnection();
        call.setRequestMethod("POST");
        call.setRequestProperty("Authorization", authorization);
        call.setDoOutput(true);
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the call; asserting 200 makes a rejected post fail
        // here rather than as a later timeout.
        assertEquals(200, call.getResponseCode());
    }

    private static void moveTag(String mac, String map, int x, int y) throws Exception {
        // Tag moves are authorized as "Token " plus the shared Meridian editor token, with a JSON
        // body of map id and x, y.
        post("tags/" + mac + "/location", "Token " + Meridian.getShared().getEditorToken(),
                "{\"map_id\":\"" + map + "\",\"x\":" + x + ",\"y\":" + y + "}");
    }

    @Test
    public void aTagMovedByTheServerMovesOnTheMapAndAnotherFloorShowsItsOwnTags() throws Exception {
        main = openMain();
        MapView map = map("m101");
        // The tag first shows at 420,130 on m101, while the control tag must stay absent from this
        // map.
        idleUntil(() -> at(marker(map, "F0C1A2000003"), 420, 130));
        assertNull("control tag shown", marker(map, "F0C1A2000009"));
        moveTag("F0C1A2000003", "m101", 500, 300);
        idleUntil(() -> at(marker(map, "F0C1A2000003"), 500, 300));

        // Setting the key in place keeps the same MapView, so the map variable keeps pointing at
        // the shown map.
        map.setMapKey(EditorKey.forMap("m102", "app1")); // as the floor picker does
        // Only waits for m102 to load; the returned view is the one already held.
        map("m102");
        idleUntil(() -> at(marker(map, "F0C1A2000002"), 600, 400));
    }

    @Test
    public void followingATagThatMovedToAnotherFloorOpensThatFloor() throws Exception {
        main = openMain();
        map("m101");
        // The tag is moved to m102 before the link is followed, so following it must switch
        // floors.
        moveTag("F0C1A2000001", "m102", 150, 160);
        open(main, Link.assetBeacon("Wheelchair 1", "F0C1A2000001"));
        // map("m102") returns only once the followed tag's floor is shown.
        MapView followed = map("m102");
        idleUntil(() -> at(marker(followed, "F0C1A2000001"), 150, 160));
    }

    @Test
    public void friendsSharingOnTheShownMapAppearAndMoveOnTheNextPoll() throws Exception {
        User alice = new User();
        alice.setKey("s_alice");
        alice.setPassword("alice-share");
        // The same user is stored in preferences and handed to LocationSharing, which posts and
        // polls as that user.
        WhitelabelPrefsManager.getInstance().setFriendsUser(alice);
        LocationSharing.shared().setCurrentUser(alice);
        // Alice shares her location (as the profile screen's switch starts it), then opens the map.
        LocationSharing.initWithAppKey(EditorKey.forApp("app1"));
        LocationSharing.shared().startPostingLocationUpdates(RuntimeEnvironment.getApplication());
        main = openMain();
        MapView map = map("m101");

        // Bob shares on Level 2, Carol on Level 1 doesn't share: neither is shown until Bob comes here.
        String bob = "Basic " + Base64.getEncoder().encodeToString("s_bob:bob-share".getBytes(StandardCharsets.UTF_8));
        post("sharing/users/s_bob/location", bob, "{\"map_id\":\"m101\",\"x\":250,\"y\":260}");
        idleUntil(() -> at(marker(map, "Bob Visitor"), 250, 260));
        // That user does not share, so no marker appears even after a poll.
        assertNull(marker(map, "Carol Staff"));
        // A second position on the same map must show on a later poll, not only the first.
        post("sharing/users/s_bob/location", bob, "{\"map_id\":\"m101\",\"x\":330,\"y\":280}");
        idleUntil(() -> at(marker(map, "Bob Visitor"), 330, 280));

        // The tap is simulated by calling onMarkerClick with the friend's marker.
        map.onMarkerClick(marker(map, "Bob Visitor"));
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_sheet) instanceof FriendSheetFragment);
        // The sheet has looked the friend up.
        View sheet = main.getSupportFragmentManager().findFragmentById(R.id.main_sheet).getView();
        // The loader is hidden once the sheet's lookup has finished.
        idleUntil(() -> sheet.findViewById(R.id.ffs_loader).getVisibility() == View.GONE);
    }
}
