/*
 * Walks the app's start from the launcher intent to MainActivity, through the location choice, the
 * login barrier, the terms screen and the priming screens, against the local server. Each test
 * first sets up the user's state: the first-time flag, the location permission, a session or a
 * GDPR acceptance. It then launches the launcher intent and feeds the screen a fix, a permission
 * result, a network change or a click. Each step is checked by reading the class of the next
 * started activity and the current editor key in MeridianApplication. Time on the main looper
 * moves only when a test advances it, so waits such as the five-second ones set how far the
 * startup code has got.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.NamedFlagEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import ca.senecacollege.navigate.R;
import localserver.LocalServer;

/** The start of the app, from the launcher to the main screen, against the local server. */
public class StartupFlowTest extends AppTestCase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The intent the launcher would use for this package, so each start goes through the package's
     * launcher activity.
     */
    private static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Clearing the first-time flag skips the priming screens that
     * firstRunPrimesLocationThenBluetoothThenLoadsLocations walks through. Without the grant,
     * tests answer the location request themselves through onRequestPermissionsResult.
     */
    private static void returningUser(boolean locationAllowed) {
        WhitelabelPrefsManager.getInstance().setFirstTimeUserExperience(false);
        if (locationAllowed) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * A GPS fix stamped with the current time and an accuracy of 20 metres.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void launchOpensTheNearestLocation() throws Exception {
        returningUser(true);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        launch(launcherIntent());
        // A fix near the second location makes app2 the one opened. It becomes both the current
        // key and the saved app, while all three locations stay registered.
        shadowOf(locations).simulateLocation(fix(43.7705, -79.3744));

        Intent next = nextStartedActivity();
        assertEquals(LoginBarrierActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("app2", MeridianApplication.getCurrentEditorKey().getId());
        assertEquals("app2", MeridianApplication.getSavedApp().getAppInfo().getKey().getId());
        assertEquals(3, MeridianApplication.getRegisteredApps().size());
    }

    @Test
    public void withoutLocationSeveralLocationsArePicked() throws Exception {
        returningUser(false);
        StartupActivity startup = launch(launcherIntent());
        // Request code 201 with a denial answers the start screen's location request as refused,
        // which leads to the location picker.
        startup.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        StartupShowLocationsActivity picker = launch(nextStartedActivity());
        RecyclerView list = picker.findViewById(R.id.ssl_list);
        assertEquals(4, list.getAdapter().getItemCount()); // three locations and the logout row
        Toolbar toolbar = picker.findViewById(R.id.ssl_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search_apps).getActionView();
        // "gallery" narrows the list to one row, and the empty query brings all the rows back.
        search.setQuery("gallery", false);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);

        // Measuring and laying out creates the view holders; findViewHolderForAdapterPosition
        // returns null for a row that was not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The row at position 1 picks app3 and leads to the login barrier.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(LoginBarrierActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("app3", MeridianApplication.getCurrentEditorKey().getId());
    }

    @Test
    public void logoutRowSignsOutAndStartsAgain() throws Exception {
        returningUser(false);
        // A session with a token gives the logout row a signed-in user to sign out.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token").build());
        StartupActivity startup = launch(launcherIntent());
        startup.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        StartupShowLocationsActivity picker = launch(nextStartedActivity());
        RecyclerView list = picker.findViewById(R.id.ssl_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        // Position 3 is the last of the four rows, the logout row.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(null, MeridianApplication.getUserProfile());
        // After the sign-out the picker finishes and StartupActivity starts again from the
        // beginning.
        assertEquals(StartupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noLocationsShowTheError() throws Exception {
        // A server whose apps array is empty leaves no location to choose.
        LocalServer none = startServerWith(serverData().put("apps", new JSONArray()));
        try {
            Meridian.getShared().setAPIBaseUri(Uri.parse(none.getBaseUrl()));
            returningUser(false);
            StartupActivity startup = launch(launcherIntent());
            startup.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_DENIED});
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs what the dialog's button posted to the main looper before checking that the
            // start screen is finishing.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(startup.isFinishing());
        } finally {
            none.stop();
        }
    }

    @Test
    public void offlineLaunchWaitsForTheNetwork() throws Exception {
        returningUser(true);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the same test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(launcherIntent());
        // Five seconds without a network pass and no activity is started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(null, shadowOf(app()).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The broadcast tells the waiting start screen that the network is back. No location is
        // simulated afterwards, so the picker is the expected outcome.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // No fix came in time: the locations are listed to pick from.
        assertEquals(StartupShowLocationsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginIsRefusedThenAcceptedThenTermsLeadToTheMainScreen() throws Exception {
        // Opening app1 with no session goes to the login barrier first.
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        LoginBarrierActivity barrier = launch(nextStartedActivity());
        ((EditText) barrier.findViewById(R.id.lb_email)).setText("alice@example.com");
        ((EditText) barrier.findViewById(R.id.lb_password)).setText("wrong");
        barrier.findViewById(R.id.lb_login_button).performClick();
        // With the wrong password an error dialog shows and no profile is stored.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, MeridianApplication.getUserProfile());

        ((EditText) barrier.findViewById(R.id.lb_password)).setText("alice123");
        barrier.findViewById(R.id.lb_login_button).performClick();
        // The right password stores a profile with an access token and opens the terms screen.
        GDPRTermsOfServiceActivity terms = launch(nextStartedActivity());
        assertNotNull(MeridianApplication.getUserProfile().getAccessToken());

        terms.findViewById(R.id.accept_terms_button).performClick();
        assertTrue(terms.isFinishing()); // back in the main screen does not show the terms again
        MainActivity main = launch(nextStartedActivity());
        assertEquals(main.getString(R.string.maps), main.getTitle().toString()); // the location opens on its map

        // Signed in with the terms accepted, the location opens straight on the main screen.
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        // Now signed in with the terms accepted, the same navigation skips the barrier and the
        // terms.
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunPrimesLocationThenBluetoothThenLoadsLocations() throws Exception {
        // Without returningUser the first-time flag stays set, so the launch goes to
        // MobilePrimingActivity.
        launch(launcherIntent());
        MobilePrimingActivity priming = launch(nextStartedActivity());
        ViewPager pager = priming.findViewById(R.id.pager_introduction);
        Button next = priming.findViewById(R.id.continue_button);
        next.performClick();
        // The first continue asks for location. A denial still moves the pager on to its second
        // page.
        priming.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, pager.getCurrentItem());

        next.performClick();
        // The second continue ends the first-time experience and opens the location picker.
        assertFalse(WhitelabelPrefsManager.getInstance().isFirstTimeUserExperience());
        assertEquals(StartupShowLocationsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startScreensLeftWithinThreeSecondsSearchNoMoreUntilBack() throws Exception {
        // With location granted, both screens start waiting for a fix that this test never
        // supplies.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The priming screen's search waits for a fix; the screen is rotated away.
        ActivityController<MobilePrimingActivity> priming = Robolectric.buildActivity(MobilePrimingActivity.class).setup();
        priming.get().findViewById(R.id.continue_button).performClick();
        priming.get().findViewById(R.id.continue_button).performClick();
        // Destroying the priming screen has to end its wait; any activity started later would come
        // from a search left running.
        priming.pause().stop().destroy();
        // The start screen's search waits too; the user leaves the screen.
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class, launcherIntent()).setup();
        startup.pause().stop();
        // After five seconds of looper time, the loop lets 20 × 25 ms = 500 ms of real time pass
        // for work on other threads, running whatever it posts back after each sleep.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Neither the destroyed priming screen nor the stopped start screen has started anything.
        assertNull(shadowOf(app()).peekNextStartedActivity());

        startup.restart().resume(); // back on the start screen, it searches again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // Once resumed, the start screen waits again and, with no fix, falls back to the picker.
        assertEquals(StartupShowLocationsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "en-rCA")
    public void drawerListsLocationsWithDistancesAndSwitchesBetweenThem() throws Exception {
        returningUser(true);
        // A session together with a GDPR acceptance for org1 lets the launch skip the barrier and
        // the terms and open MainActivity directly.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token").build());
        WhitelabelPrefsManager.getInstance().saveGdprAcceptance(Organization.fromJson(new JSONObject().put("id", "org1")));
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        launch(launcherIntent());
        // A fix near app1, which becomes the location opened.
        shadowOf(locations).simulateLocation(fix(43.7705, -79.4988));

        MainActivity main = launch(nextStartedActivity());
        assertEquals("app1", MeridianApplication.getCurrentEditorKey().getId());
        android.view.ViewGroup items = main.findViewById(R.id.drawer_items_list);
        // Settings, logout, the recent location, then the others nearest first.
        View nearestOther = items.getChildAt(items.getChildCount() - 2);
        assertEquals("Downtown Gallery", ((TextView) nearestOther.findViewById(R.id.menu_location_name)).getText().toString());
        // The expected text is built from R.string.distance_kms with 9.989, so the comparison
        // follows the locale's own number format.
        assertEquals(main.getString(R.string.distance_kms, 9.989),
                ((TextView) nearestOther.findViewById(R.id.menu_location_distance)).getText().toString());

        nearestOther.performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Picking another location starts MainActivity again with app2 as the current key.
        assertEquals("app2", MeridianApplication.getCurrentEditorKey().getId());
    }
}
