/*
 * Presents the app's preference screen and, once a hidden debug mode is unlocked, a set of
 * developer controls. The debug flag is unlocked by tapping the version entry at least seven times
 * and shaking the device at least twice, in either order. Both gestures call unlockDebugMode,
 * which saves the flag and recreates the activity so that onCreate adds the debug preference XML.
 * Debug listeners are attached in onPostCreate, after onCreate has added the XML that
 * findPreference searches. Choosing another environment first waits for location sharing to stop
 * if it is uploading, then clears session, user, SSO and campaign state, points the SDK at the new
 * base URIs and posts a StateEvent two seconds later.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.EditorKeyEvent;
import com.valrorio.appviewer.events.SettingEvent;
import com.valrorio.appviewer.events.StateEvent;
import com.valrorio.appviewer.utils.ShakeDetector;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.debug.CampaignDebugActivity;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;
import com.squareup.leakcanary.RefWatcher;

import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.FeedbackManager;

public class SettingsActivity extends PreferenceActivity {

    //////////////////////////////////
    // region Member Vars
    //////////////////////////////////

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("SettingsActivity");

    /**
     * These four preferences are looked up only in the debug branch of onPostCreate, so they stay
     * null while debug mode is off; onResume null-checks environmentPreference for that reason.
     */
    ListPreference environmentPreference;
    CheckBoxPreference simulatedLocationPreference;
    EditTextPreference routeSnapPreference;
    CheckBoxPreference showTagsPreference;

    /**
     * Counters for the unlock gesture. They belong to this instance, so a recreate or leaving the
     * screen resets both to zero.
     */
    int versionTapCount = 0;
    int shakeCount = 0;

    /**
     * Created only when debug mode is off. onDestroy stops it and clears its listener so the
     * sensor callback no longer reaches this activity.
     */
    ShakeDetector shakeDetector;

    //endregion

    //////////////////////////////////
    // region Helpers
    //////////////////////////////////

    private void restartApplication() {
        // The toast shows first and StateEvent.active() is posted two seconds later. new Handler()
        // binds to the looper of the calling thread, so the delayed post runs on that thread.
        Toast.makeText(getApplicationContext(), "Restarting Application", Toast.LENGTH_SHORT).show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StateEvent.active().post();
            }
        }, 2000);
    }

    /**
     * The switch is deferred only when the current app has location sharing enabled and the upload
     * service is running. In that case a one-shot listener is registered, posting is stopped, and
     * the session is cleared from the stopped callback. In every other case the session is cleared
     * at once.
     */
    private void switchEnvironment(final String environmentName) {
        if (MeridianApplication.loadCurrentApp(false) != null && MeridianApplication.loadCurrentApp(false).isLocationSharingEnabled() &&
                LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.Listener l = new LocationSharing.Listener() {
                @Override
                public void onPostingLocationUpdatesStarted() {}

                @Override
                public void onPostingLocationUpdatesStopped() {
                    // The listener removes itself before switching, so a later stop event cannot
                    // trigger a second switch and the shared LocationSharing no longer holds this
                    // activity.
                    LocationSharing.shared().removeListener(this);
                    clearSessionAndSwitch(environmentName);
                }

                @Override
                public void onFriendsUpdated(List<Friend> friends) {}
            };
            // The listener is added before stopPostingLocationUpdates is called, so the stopped
            // callback cannot fire before anyone is listening.
            LocationSharing.shared().addListener(l);
            LocationSharing.shared().stopPostingLocationUpdates(getApplicationContext());
        } else {
            clearSessionAndSwitch(environmentName);
        }
    }

    /**
     * Builds the summary as app name, version name and version code, e.g. "Name 2.1 (42)". If the
     * package lookup throws, the summary stays the bare app name. findPreference returns null when
     * a key is absent, so pref_version must exist in the base XML.
     */
    private void initVersionSummary() {
        String version = getString(R.string.app_name);
        try {
            PackageInfo pInfo = this.getApplicationContext().getPackageManager()
                    .getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            version = String.format("%s %s (%s)", version, pInfo.versionName, pInfo.versionCode);
        } catch (Throwable e) {
            logger.error("PackageManager couldn't find app package", e);
        }
        Preference pref = findPreference("pref_version");
        pref.setSummary(version);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Every tap is counted and the threshold is checked on each one, so the seventh
                // tap unlocks only if two shakes have already been counted.
                versionTapCount++;
                unlockDebugMode();
                return true;
            }
        });
        // pref_sdk_version is defined only in the debug XML, so it is looked up only when debug
        // mode is on.
        if (isDebugEnabled()) {
            findPreference("pref_sdk_version").setSummary(Meridian.getShared().getSDKVersion() + " (" +
            Meridian.getShared().getSDKVersionCode() + ")");
        }
    }

    /**
     * The order matters. The editor key, session and user data, SSO state and campaign monitoring
     * are all cleared while the old environment is still set. The current app is dropped last of
     * these. Only then does applyEnvironment change the base URIs, and the restart event is posted
     * after that.
     */
    private void clearSessionAndSwitch(String newEnv) {
        EditorKeyEvent.of(null).post();
        MeridianApplication.setMeridianSession(null);
        MeridianApplication.setUserProfile(null);
        MeridianApplication.setUserInfo(null);

        // Location-sharing user state is cleared only for apps that have the feature enabled. This
        // check reads the current app, so it has to run before setCurrentApp(null) further down.
        if (MeridianApplication.loadCurrentApp(false) != null && MeridianApplication.loadCurrentApp(false).isLocationSharingEnabled()) {
            LocationSharing.shared().setCurrentUser(null);
            WhitelabelPrefsManager.getInstance().setFriendsUser(null);
        }

        SsoHelper.stopRefreshTokenJob(getApplicationContext());
        WhitelabelPrefsManager.getInstance().setAuthState(null);
        WhitelabelPrefsManager.getInstance().setSsoConfig(null);
        // Sharing of the user's own location is reset to on rather than left unset.
        WhitelabelPrefsManager.getInstance().setShareMyLocation(true);
        CampaignsService.stopMonitoring(getApplicationContext(), true);

        MeridianApplication.setCurrentApp(null);

        applyEnvironment(newEnv);

        restartApplication();
    }

    /**
     * Both thresholds must hold at the same time. For example, 7 taps and 1 shake do nothing, and
     * the second shake unlocks. recreate() runs onCreate again, this time with the debug XML.
     */
    private void unlockDebugMode() {
        //7 taps and 2 shakes
        if (versionTapCount >= 7 && shakeCount >= 2) {
            Toast.makeText(getApplicationContext(), "Debug mode unlocked", Toast.LENGTH_LONG).show();
            WhitelabelPrefsManager.getInstance().setDebugModeUnlocked(true);
            recreate();
        }
    }

    /**
     * The environment name is stored first, and the edit and tags URIs are then read back from the
     * prefs manager, so the SDK receives the URIs of the newly chosen environment.
     */
    private void applyEnvironment(String env) {
        WhitelabelPrefsManager.getInstance().setEnvironmentByName(env);
        Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.getInstance().getEditUri());
        Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.getInstance().getTagsUri());
    }

    /**
     * Reads the saved flag on every call, so a value saved by unlockDebugMode takes effect as soon
     * as the activity is recreated.
     */
    private boolean isDebugEnabled() {
        return WhitelabelPrefsManager.getInstance().isDebugModeUnlocked();
    }

    //endregion

    //////////////////////////////////
    // region Lifecycle Callbacks
    //////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base XML is added first and the debug XML is appended after it, so the debug entries
        // appear below the normal settings.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        if (isDebugEnabled()) {
            // Load the debug preferences when debug mode is on
            addPreferencesFromResource(R.xml.debug_prefs);
            addPreferencesFromResource(R.xml.debug_campaigns);

            // Start HockeyApp if there's a valid id
            String hockeyAppId = "";
            if (!Strings.isNullOrEmpty(hockeyAppId)) {
               FeedbackManager.register(SettingsActivity.this, hockeyAppId, null);
            }
        } else {
            // if debug mode is off, wait for shake gestures before
            // allowing the user to access the debug menu
            shakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
                @Override
                public void onShake() {
                    // Each shake is counted and goes through the same check as a version tap.
                    shakeCount++;
                    unlockDebugMode();
                }
            });
            // The detector is started here and stays registered until onDestroy stops it.
            SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            shakeDetector.start(sensorManager);
        }
        // On M and later the status bar uses status_bar_color; on older versions it uses the
        // primary color wl_color_primary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewUtils.setStatusBarColor(SettingsActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.status_bar_color));
        } else {
            ViewUtils.setStatusBarColor(SettingsActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.wl_color_primary));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop HockeyApp if it was started
        if (FeedbackManager.getLastListener() != null) {
            // Unregisters the feedback manager only when it reports a last listener.
            FeedbackManager.unregister();
        }

        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector.setListener(null);
            shakeDetector = null;
        }
        // The application may return no RefWatcher. When one is returned, it watches this
        // destroyed activity for leaks.
        RefWatcher watcher = MeridianApplication.getRefWatcher(this);
        if (watcher != null) {
            watcher.watch(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so every preference XML added there can be found by key.
        super.onPostCreate(savedInstanceState);
        // Initialize the version number summary
        initVersionSummary();
        if (isDebugEnabled()) {
            // Hook up the Send Feedback to HockeyApp (if HockeyApp is running)
            String hockeyAppId = "";
            if (!Strings.isNullOrEmpty(hockeyAppId)) {
                Preference hockeyFeedbackPref = findPreference("pref_feedback");
                hockeyFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FeedbackManager.showFeedbackActivity(SettingsActivity.this);
                        return true;
                    }
                });
            }
            // If the chosen name matches the current environment, ignoring case, nothing is torn
            // down. Both paths return true so the ListPreference saves the value.
            environmentPreference = (ListPreference) findPreference("pref_environment");
            environmentPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String environmentName = (String) newValue;
                    if (environmentName.equalsIgnoreCase(WhitelabelPrefsManager.getInstance().getEnvironment().toString())) {
                        return true;
                    }
                    switchEnvironment(environmentName);
                    return true;
                }
            });
            simulatedLocationPreference = (CheckBoxPreference) findPreference("pref_simulated_location");
            // The checkbox is set from the SDK's current value. A change is pushed to the SDK and
            // also posted as a SettingEvent under the same key.
            simulatedLocationPreference.setChecked(Meridian.getShared().shouldForceSimulatedLocation());
            simulatedLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Meridian.getShared().setForceSimulatedLocation((Boolean) newValue);
                    SettingEvent.of("pref_simulated_location").setValue(newValue).post();
                    return true;
                }
            });
            // The new value is parsed with Integer.valueOf. Text that is not a number is refused,
            // before the summary or the SDK value is updated, and the old value stays.
            routeSnapPreference = (EditTextPreference) findPreference("pref_route_snap_distance");
            // The summary shows the SDK's current distance, e.g. 25 becomes "25 meters".
            routeSnapPreference.setSummary(String.format(Locale.getDefault(), "%d meters", Meridian.getShared().getRouteSnapDistance()));
            routeSnapPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String snapDistanceStr = (String) newValue;
                    try {
                        routeSnapPreference.setSummary(String.format(Locale.getDefault(), "%d meters", Integer.valueOf(snapDistanceStr)));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // The text is parsed again here, and this parse cannot fail because the one
                    // inside the try already succeeded. For example, "30" sets the summary to "30
                    // meters" and the SDK value to 30. Any integer that Integer.valueOf accepts,
                    // negative ones included, gets through.
                    int snapDistance = Integer.valueOf(snapDistanceStr);
                    Meridian.getShared().setRouteSnapDistance(snapDistance);
                    return true;
                }
            });
            showTagsPreference = (CheckBoxPreference)findPreference("pref_show_tags");
            showTagsPreference.setChecked(Meridian.getShared().showTags());
            // When the SKU does not allow tags, the checkbox still shows the SDK value but is
            // disabled.
            if (!Sku.getShared().showTags()) {
                showTagsPreference.setEnabled(false);
            }
            showTagsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    Meridian.getShared().setShowTags((Boolean)o);
                    SettingEvent.of("pref_show_tags").setValue(o).post();
                    return true;
                }
            });
            // Monitoring is stopped before the reset. Whether the reset succeeds or fails,
            // monitoring is restarted and a toast shown only if getEditorKey(false) still returns
            // a key when the response arrives.
            findPreference("pref_key_debug_campaign_clear").
                    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            CampaignsService.stopMonitoring(SettingsActivity.this, true);
                            if (MeridianApplication.getCurrentEditorKey() != null) {
                                CampaignsService.resetAllCampaigns(SettingsActivity.this,
                                        MeridianApplication.getCurrentEditorKey(),
                                        new MeridianRequest.Listener<Void>() {
                                            @Override
                                            public void onResponse(Void response) {
                                                if (MeridianApplication.getEditorKey(false) != null) {
                                                    Toast.makeText(getApplicationContext(), R.string.mr_debug_mode_reset_succeeded, Toast.LENGTH_SHORT).show();
                                                    CampaignsService.startMonitoring(SettingsActivity.this, MeridianApplication.getCurrentEditorKey());
                                                }
                                            }
                                        }, new MeridianRequest.ErrorListener() {
                                            @Override
                                            public void onError(Throwable t) {
                                                if (MeridianApplication.getEditorKey(false) != null) {
                                                    Toast.makeText(getApplicationContext(), R.string.mr_debug_mode_reset_failed, Toast.LENGTH_SHORT).show();
                                                    CampaignsService.startMonitoring(SettingsActivity.this, MeridianApplication.getCurrentEditorKey());
                                                }
                                            }
                                        });
                            } else {
                                Toast.makeText(getApplicationContext(), "Campaign Reset Failed - No Application", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
            findPreference("pref_key_debug_campaigns").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With no editor key the debug screen is not opened. Otherwise it is launched
                    // with the key and the notifications-active flag as extras.
                    if (MeridianApplication.getCurrentEditorKey() == null) {
                        Toast.makeText(getApplicationContext(), "Campaign Debugging Unavailable - No Application", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), CampaignDebugActivity.class);
                        intent.putExtra("EDITOR_KEY_EXTRA", MeridianApplication.getCurrentEditorKey());
                        intent.putExtra("NOTIFICATIONS_ACTIVE_EXTRA", true);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        // Before super.onResume, the environment list's default is set to the current environment,
        // and only when that list was found in debug mode.
        if (isDebugEnabled() && environmentPreference != null) {
            environmentPreference.setDefaultValue(WhitelabelPrefsManager.getInstance().getEnvironment());
        }
        super.onResume();
    }

    //endregion
}
