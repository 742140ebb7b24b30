package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.view.ViewGroup;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.debug.CampaignDebugActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import ca.senecacollege.navigate.R;

/** The settings screen from the drawer: version, the debug unlock and the debug settings. */
public class SettingsTest extends AppTestCase {

    private static SettingsActivity openFromDrawer() throws Exception {
        MainActivity main = openMainScreen("app1");
        ViewGroup items = main.findViewById(R.id.drawer_items_list);
        // The first drawer item opens settings. Its intent is taken from the started queue and
        // launched.
        items.getChildAt(0).performClick();
        return launch(nextStartedActivity());
    }

    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // The click listener is called directly. A preference without one throws
        // NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static boolean change(SettingsActivity settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // The listener's result is returned; false means the value was refused.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Four readings of 20 along x, 100 ms apart. Timestamps are in nanoseconds, so 100_000_000 is
     * 100 ms; a start of 0 gives 0, 100, 200 and 300 ms.
     */
    private static void shake(SensorManager sensors, long start) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 0})
                    .setTimestamp(start + i * 100_000_000L).build());
        }
    }

    @Test
    public void debugSettingsUnlockOnlyAfterTapsAndShakes() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so that getDefaultSensor in shake finds one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SettingsActivity settings = openFromDrawer();
        assertTrue(settings.findPreference("pref_version").getSummary().toString().startsWith("Navigate 1.0"));

        // Seven taps on the version alone do not unlock debug mode.
        for (int i = 0; i < 7; i++) {
            click(settings, "pref_version");
        }
        assertFalse(WhitelabelPrefsManager.getInstance().isDebugModeUnlocked());
        // One burst of shaking after the taps is still not enough.
        shake(sensors, 0);
        assertFalse(WhitelabelPrefsManager.getInstance().isDebugModeUnlocked());
        // A second burst, starting 1_000_000_000 ns (one second) after the first, unlocks debug
        // mode.
        shake(sensors, 1_000_000_000L);
        assertTrue(WhitelabelPrefsManager.getInstance().isDebugModeUnlocked());
    }

    @Test
    public void debugSettingsSetTheSdkAndResetCampaigns() throws Exception {
        // Debug mode is marked unlocked directly, without taps or shakes.
        WhitelabelPrefsManager.getInstance().setDebugModeUnlocked(true);
        SettingsActivity settings = openFromDrawer();

        change(settings, "pref_simulated_location", true);
        change(settings, "pref_route_snap_distance", "12");
        change(settings, "pref_show_tags", false);
        assertTrue(Meridian.getShared().shouldForceSimulatedLocation());
        // The string "12" reaches the SDK as the number 12.
        assertEquals(12, Meridian.getShared().getRouteSnapDistance());
        assertFalse(change(settings, "pref_route_snap_distance", "")); // not a number: refused
        assertFalse(Meridian.getShared().showTags());

        click(settings, "pref_key_debug_campaign_clear");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.mr_debug_mode_reset_succeeded), ShadowToast.getTextOfLatestToast());

        click(settings, "pref_key_debug_campaigns");
        assertEquals(CampaignDebugActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The shared SDK keeps these flags between tests, so they are set back here.
        Meridian.getShared().setForceSimulatedLocation(false);
        Meridian.getShared().setShowTags(true);
    }

    @Test
    public void switchingEnvironmentSignsOutAndRestarts() throws Exception {
        WhitelabelPrefsManager.getInstance().setDebugModeUnlocked(true);
        SettingsActivity settings = openFromDrawer();
        change(settings, "pref_environment", "staging");

        assertEquals(WhitelabelPrefsManager.Environment.STAGING, WhitelabelPrefsManager.getInstance().getEnvironment());
        // The sign-out takes effect as soon as the environment changes.
        assertNull(MeridianApplication.getUserProfile());
        assertNull(MeridianApplication.getCurrentApp());
        // The restart comes later, so three seconds of main-looper time pass before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(StartupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNotNull(Meridian.getShared().getAPIBaseUri());
    }
}
