/*
 * Startup screen that picks which location app to open, and that also completes an AppAuth login
 * when it is relaunched with an authorization response. onStart registers the activity on the
 * EventBus and either handles an authorization intent or runs the permission check, which leads to
 * ensureLocationEnabled posting a LoadLocationsEvent once the device is online.
 * onLoadLocationsEvent runs on the main thread: it reads the launch link into dataUri, then sends
 * the user to the priming screen, to the single configured app, or into a nearby-apps search. That
 * search starts on the first usable location fix or, three seconds after location updates start,
 * with no fix, and its completion chooses an app from the results and the link. handler,
 * locationTracker and the connectivity receiver are shared by these steps and are stopped in
 * onStop.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.requests.NearbyAppsRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.LocationProvider;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.UrlParser;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.gms.location.LocationResult;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends Activity implements LocationProvider.LocationListener {

    /**
     * Request code for the startup location prompt; onRequestPermissionsResult matches on it to
     * decide how to continue.
     */
    private static final int ACCESS_STARTUP_LOCATION = 201;

    /**
     * Fallback search position at latitude and longitude 0 with provider "gps". searchNearbyApps
     * compares against this exact instance by reference to tell it apart from a real fix, so
     * callers must pass this field itself, not a copy.
     */
    private static final Location defaultLocation = new Location("gps");
    static {
        defaultLocation.setLongitude(0.0);
        defaultLocation.setLatitude(0.0);
    }

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("StartupActivity");

    /**
     * Link from the launch intent, set in onLoadLocationsEvent and nulled there when its scheme
     * differs from url_scheme. The search completion reads it to match an app, and it is passed on
     * to navigation and to the picker.
     */
    private Uri dataUri;

    private CircleProgressBar progressBar;
    private LocationProvider locationTracker;
    /**
     * Created on the first authorization response and disposed in onDestroy.
     */
    private AuthorizationService authService;
    /**
     * Loaded from prefs on the first authorization response and kept for the activity's life. The
     * token callback reads it to choose between the userinfo endpoint and ID token validation.
     */
    private SsoConfig whitelabelConfig;

    /**
     * Created when the activity is constructed, so it posts to the main looper. It holds only the
     * delayed fallback search, which searchNearbyApps and onStop clear.
     */
    private Handler handler = new Handler();

    /**
     * With an AppAuth response, exchanges the code for tokens, saves the AuthState, schedules a
     * token refresh, resolves user info and then navigates. Without a response it logs the error
     * and finishes. onStart calls it at most once per intent.
     */
    private void handleAuthResponse(Intent intent) {
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);

        // Built from both the response and the error so the token result can later be merged into
        // the same state object.
        final AuthState authState = new AuthState(resp, ex);

        if (resp != null) {
            if (authService == null) {
                authService = new AuthorizationService(this);
            }
            // The config that AccountFragment sent along is kept where the login steps read it.
            if (intent.hasExtra("SSO_CONFIG")) {
                try {
                    // On malformed JSON only the error is logged and nothing is stored, so the
                    // config already saved in prefs, if any, is what the steps below read.
                    WhitelabelPrefsManager.getInstance().setSsoConfig(SsoConfig.fromJson(new JSONObject(intent.getStringExtra("SSO_CONFIG"))));
                } catch (JSONException e) {
                    logger.error("Unreadable SSO config", e);
                }
            }
            if (whitelabelConfig == null) {
                whitelabelConfig = WhitelabelPrefsManager.getInstance().getSsoConfig();
            }

            // Final copy so the anonymous callback can use the service.
            final AuthorizationService service = authService;
            AuthorizationService.TokenResponseCallback callback = new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authEx) {

                	// The state is updated and saved before the error check, so a failed exchange
                	// is persisted too.
                	authState.update(tokenResponse, authEx);
                	WhitelabelPrefsManager.getInstance().setAuthState(authState);

                    if (authEx != null) {
                        logger.verbose("Token Exchange failed", authEx);
                        // Not cancellable, so the only way out is OK, which finishes the activity.
                        new AlertDialog.Builder(StartupActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.account_error))
                                .setMessage(getString(R.string.account_error_logging_in) + "(" + authEx.getLocalizedMessage() + ")")
                                .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // With neither an error nor a response, it returns without any dialog or
                        // navigation.
                        if (tokenResponse == null) {
                            return;
                        }

                        logger.verbose("Token response: refresh token %s",
                                Strings.isNullOrEmpty(tokenResponse.refreshToken) ? "missing" : "received");

                        // The session is set application-wide before user info is resolved, so it
                        // is in place even if the user info step later fails.
                        UserSession session = UserSession.fromTokenResponse(tokenResponse);
                        MeridianApplication.setUserSession(session);

                        if (!Strings.isNullOrEmpty(tokenResponse.refreshToken)) {
                            // Delay is the absolute expiry in milliseconds minus now. An expiry
                            // 60000 ms from now gives 60000. AuthState's expiry takes priority,
                            // and the token response's expiry is used only when the state has
                            // none. When neither is known the delay stays 0.
                            long delay = 0;
                            if (authState.getAccessTokenExpirationTime() == null) {
                                if (tokenResponse.accessTokenExpirationTime != null) {
                                    delay = tokenResponse.accessTokenExpirationTime - System.currentTimeMillis();
                                }
                            } else {
                                delay = authState.getAccessTokenExpirationTime() - System.currentTimeMillis();
                            }
                            SsoHelper.startRefreshTokenJob(getApplicationContext(), delay);
                        }

                        SsoHelper.AuthCallback authCallback = new SsoHelper.AuthCallback() {
                            @Override
                            public void onFailure() {
                                new AlertDialog.Builder(StartupActivity.this)
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.account_error))
                                    .setMessage(getString(R.string.account_error_logging_in))
                                    .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .create()
                                    .show();
                                }

                                @Override
                                public void onSuccess(UserInfo userInfo) {
                                    // A null userInfo leads to no dialog and no navigation, so the
                                    // screen stays as it is.
                                    if (userInfo != null) {
                                        SsoConfig ssoConfig = WhitelabelPrefsManager.getInstance().getSsoConfig();
                                        // The domain header value is null when no SSO config is
                                        // saved.
                                        SsoHelper.applyHttpHeaders(authState.getAccessToken(), userInfo.getTagline(), ssoConfig == null ? null : ssoConfig.getDomain());
                                        MeridianApplication.setUserInfo(userInfo);
                                        // The saved SSO prompt is cleared only after user info has
                                        // been applied.
                                        WhitelabelPrefsManager.getInstance().setSsoPrompt(null);
                                        // A login started from a login-only page goes back to
                                        // its location with that page open.
                                        if (intent.getBooleanExtra("REDIRECT_TO", false)) {
                                            // The page type travels as an ordinal into
                                            // Page.Type.values(); a missing PAGE_TYPE extra
                                            // selects the first constant.
                                            Link page = Link.forPage(intent.getStringExtra("PAGE_ID"), Page.Type.values()[intent.getIntExtra("PAGE_TYPE", 0)], intent.getStringExtra("PAGE_NAME"));
                                            NavigationEvent.ofKey(MeridianApplication.getCurrentEditorKey()).setLink(page).post();
                                        } else {
                                            // Otherwise the normal startup load runs again through
                                            // onLoadLocationsEvent.
                                            LoadLocationsEvent.create(true).post();
                                        }
                                    }
                                }
                            };

                         // The userinfo endpoint takes priority; ID token validation is used only
                         // when no endpoint is configured.
                         if (!Strings.isNullOrEmpty(whitelabelConfig.getUserEndpoint())) {
                             // use the userinfo endpoint
                             SsoHelper.fetchUserInfo(authState, service, whitelabelConfig, authCallback);
                         } else {
                             if (tokenResponse.idToken != null) {
                                 // fall back to the ID token
                                 SsoHelper.validateIdToken(tokenResponse.idToken, whitelabelConfig, authCallback);
                             } else if (isFinishing()) {
                                 return;
                             } else { // error
                                 new AlertDialog.Builder(StartupActivity.this)
                                     .setCancelable(false)
                                     .setTitle(getString(R.string.account_error))
                                     .setMessage(getString(R.string.account_error_logging_in))
                                     .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             dialog.dismiss();
                                             finish();
                                         }
                                     })
                                     .create()
                                     .show();
                             }
                         }
                     }
                }
            };

            // no client secret is set, so the token request goes without client authentication
            String clientSecret = "";
            if (!Strings.isNullOrEmpty(clientSecret)) {
                ClientSecretBasic clientAuth = new ClientSecretBasic(clientSecret);
                service.performTokenRequest(resp.createTokenExchangeRequest(), clientAuth, callback);
            } else {
                service.performTokenRequest(resp.createTokenExchangeRequest(), callback);
            }

        } else {
            logger.debug("Login failed", ex);
            finish();
        }
    }

    /**
     * Called by the three-second fallback with null, which searches from defaultLocation.
     */
    private void refreshLocation(Location location) {
        stopLocationUpdates();
        searchNearbyApps(location);
    }

    /**
     * Posts navigation to the given app, carrying dataUri so the target can resolve the link. Both
     * callbacks are empty, so success and failure are not acted on here.
     */
    private void openSharedApp(EditorKey key) {
        NavigationEvent.Callback callback = new NavigationEvent.Callback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure() {}
        };
        NavigationEvent.ofKeyWithCallback(key, callback)
            .setUri(dataUri)
            .post();
    }

    /**
     * Cancels location updates and the pending fallback first. A fix that arrives before the timer
     * therefore drops the timer, and a timer that fires first stops the updates.
     */
    private void searchNearbyApps(Location location) {
        stopLocationUpdates();
        handler.removeCallbacksAndMessages(null);

        final Location searchLocation = location;

        new NearbyAppsRequest.Builder()
            .setOrgId(MeridianApplication.getOrgId())
            .setContext(this)
            .setLocation(searchLocation != null ? searchLocation : defaultLocation)
            .setListener(
                new MeridianRequest.PageListener<List<App>>() {

                    // Results may come in several pages; each onResponse appends, and onComplete
                    // works on the total.
                    List<App> apps = new ArrayList<>();
                    public void addApps(List<App> newApps) {
                        apps.addAll(newApps);
                    }

                    @Override
                    public void onResponse(List<App> response) {
                        addApps(response);
                    }

                    @Override
                    public void onComplete() {
                        // The app registry is cleared and refilled from this search on every
                        // completion.
                        MeridianApplication.clearRegisteredApps();
                        EditorKey currentKey = null;
                        for (App app : apps) {
                            MeridianApplication.registerApp(app);
                            if (dataUri != null) {
                                // The link host is matched against each app's slug or editor key
                                // id. When more than one app matches, the last one in the list
                                // wins.
                                if (app.getInfo().getSlug().equals(dataUri.getHost()) || app.getInfo().getEditorKey().getId().equals(dataUri.getHost())) {
                                    currentKey = app.getInfo().getEditorKey();
                                }
                            }
                        }

                        // Host and path are joined without a separator, so for a link with host
                        // "meridian" and path "/sharing/..." the test reads
                        // "meridian/sharing/...". The editor id parsed from the link is opened
                        // only when it differs from the current editor id; otherwise the normal
                        // choice below runs.
                        if (dataUri != null && (dataUri.getHost() + dataUri.getPath()).startsWith("meridian/sharing")) {
                            String appEditorId = UrlParser.parseSegmentAfter(dataUri.toString(), "locations");
                            if (appEditorId != null && (MeridianApplication.getEditorId() == null || !MeridianApplication.getEditorId().equals(appEditorId))) {
                                openSharedApp(EditorKey.forApp(appEditorId));
                                return;
                            }
                        }

                        if (currentKey != null) {
                            openSharedApp(currentKey);
                        } else { // current app not on the list
                            // Order of choice: a real fix with any results opens the first app.
                            // Otherwise, no results shows the error, one result opens it, and
                            // several open the picker. For example, a search from defaultLocation
                            // that returns 3 apps shows the picker, while a real fix that returns
                            // 3 opens the first.
                            if (searchLocation != null && searchLocation != defaultLocation && apps.size() > 0) {
                                openSharedApp(apps.get(0).getInfo().getEditorKey()); // open the first nearby app
                            } else if (apps.size() == 0) {
                                showLoadError();
                            } else if (apps.size() == 1) {
                                openSharedApp(apps.get(0).getInfo().getEditorKey()); // try to open the only one
                            } else {
                                showLocationPicker(); // show the list and let the user make the call
                            }
                        }
                    }
                }
            )
            .setErrorListener(
                new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        logger.warn("Error searching nearby apps", throwable);
                        // No dialog is shown while the activity is finishing.
                        if (isFinishing()) {
                            return;
                        }
                        showLoadError();
                    }
                }
            )
            .build()
            .sendRequest();
    }

    /**
     * Prompts only outside the first-time experience and only when fine location is not granted.
     * In every other case it goes straight to ensureLocationEnabled, and the first-time path is
     * then routed to the priming screen by onLoadLocationsEvent on M and above.
     */
    private void checkLocationPermission() {
        if (!WhitelabelPrefsManager.getInstance().isFirstTimeUserExperience() && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, ACCESS_STARTUP_LOCATION);
        } else {
            ensureLocationEnabled();
        }
    }

    /**
     * Checks network connectivity, not location settings. When offline it hides the spinner and
     * waits; the first connected callback unregisters the receiver and posts the load, so the load
     * is posted only once.
     */
    private void ensureLocationEnabled() {
        if (WhitelabelUtils.isConnected(this)) {
            LoadLocationsEvent.create(false).post();
        } else {
            progressBar.setVisibility(View.GONE);
            WhitelabelUtils.registerConnectivityReceiver(this, new WhitelabelUtils.ConnectivityListener() {
                @Override
                public void onConnectivityChanged(boolean hasConnectivity) {
                    if (hasConnectivity) {
                        progressBar.setVisibility(View.VISIBLE);
                        WhitelabelUtils.unregisterConnectivityReceiver(StartupActivity.this);
                        LoadLocationsEvent.create(false).post();
                    }
                }
            });
        }
    }

    /**
     * The picker gets the link as its data so the chosen app can still open it.
     */
    private void showLocationPicker() {
        Intent intent = new Intent(this, StartupShowLocationsActivity.class);
        intent.setData(dataUri);
        startActivity(intent);
    }

    /**
     * Starts location updates and, if the permission is granted, searches without
     * a location after three seconds.
     */
    private void startLocationUpdates() {
        // If starting updates throws, the exception is only logged and no fallback timer is
        // scheduled.
        try {
            locationTracker = new LocationProvider();
            locationTracker.startLocationUpdates(getApplicationContext(), this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Permission is checked again when the timer fires; without it the timer does
                    // nothing.
                    if (ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        refreshLocation(null);
                    }
                }
            }, 3000);
        } catch (SecurityException e) {
            logger.error("Got unexpected security exception", e);
        }
    }

    /**
     * Does nothing until startLocationUpdates has created a tracker.
     */
    private void stopLocationUpdates() {
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }

    /**
     * Shown when a search returns no apps or fails; OK hides the spinner and finishes.
     */
    private void showLoadError() {
        new AlertDialog.Builder(StartupActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.wl_error))
                .setMessage(getString(R.string.whitelabel_error_loading_locations))
                .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult != null && locationResult.getLastLocation() != null) {
            // Accuracy is a radius in metres and must lie strictly between 0 and 10000. A 25 m fix
            // starts the search, while a 15000 m or 0 reading is ignored, and waiting continues
            // until a better fix or the timer.
            if (locationResult.getLastLocation().getAccuracy() > 0 && locationResult.getLastLocation().getAccuracy() < 10000) {
                searchNearbyApps(locationResult.getLastLocation());
            }
        }
    }

    /**
     * Only builds the splash UI; loading starts from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        int color = Color.parseColor("#da291c");
        View background = findViewById(R.id.startup_background);
        background.setBackgroundColor(color);

        progressBar = (CircleProgressBar) findViewById(R.id.startup_progress);
        progressBar.setColorSchemeColors(color);

        ImageView image = (ImageView) findViewById(R.id.startup_splash);
        image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.splash));

        // Lets the layout extend under the status bar, which is then made transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.transparent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the AppAuth service created for a token exchange.
        if (authService != null) {
            authService.dispose();
        }
        // When a LeakCanary watcher is available, the destroyed activity is handed to it.
        RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * Private event used to trigger onLoadLocationsEvent through the EventBus. It is delivered
     * only while the activity is registered, between onStart and onStop.
     */
    private static class LoadLocationsEvent extends AppEvent {

        private LoadLocationsEvent(boolean enabled) {
            super();
            this.enabled = enabled;
        }

        static LoadLocationsEvent create(boolean enabled) {
            return new LoadLocationsEvent(enabled);
        }

        boolean enabled;
    }

    /**
     * Delivered on the main thread, so views, the handler and navigation can be used directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLocationsEvent(LoadLocationsEvent event) {

        dataUri = getIntent().getData();

        logger.debug("Trying to open link: %s", dataUri != null ? dataUri.toString() : "null");

        // A link whose scheme is not url_scheme is dropped; a link with no scheme is kept.
        if (dataUri != null &&
                !Strings.isNullOrEmpty(dataUri.getScheme()) &&
                !dataUri.getScheme().equals(getString(R.string.url_scheme)))
        {
            logger.debug("Trying to open a link with a wrong scheme (%s)", dataUri.getScheme());
            dataUri = null;
        }

        // The intent action and data are cleared so that coming back to this activity does not
        // replay the link or the auth response; the link goes on to the priming screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WhitelabelPrefsManager.getInstance().isFirstTimeUserExperience()) {
            if (getIntent() != null) {
                getIntent().setAction(null);
                getIntent().setData(null);
            }
            startActivity(new Intent(this, MobilePrimingActivity.class).setData(dataUri));
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            openSharedApp(MeridianApplication.getAppEditorKey());
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // Without permission it searches from defaultLocation at once. With permission it
            // waits for a fix or the three-second fallback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                searchNearbyApps(defaultLocation);
            } else {
                startLocationUpdates();
            }
        } else {
            // Nothing is opened in this case, and the splash stays on screen.
            logger.fatal("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == ACCESS_STARTUP_LOCATION) {
            // On grant it re-runs the check, which now passes on to ensureLocationEnabled. On
            // denial, a single-location build opens its app and any other build searches from
            // defaultLocation, without the connectivity check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                checkLocationPermission();
            } else {
                if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
                    openSharedApp(MeridianApplication.getAppEditorKey());
                } else {
                    searchNearbyApps(defaultLocation);
                }
            }
        }

        if (requestCode == 3) {
            checkLocationPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on each return to the activity, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE": {
                        // USED_INTENT marks the intent once handled, so a later onStart with the
                        // same intent skips the token exchange. Either way this branch returns
                        // before the permission check and the load.
                        if (!intent.hasExtra("USED_INTENT")) {
                            handleAuthResponse(intent);
                            intent.putExtra("USED_INTENT", true);
                        }
                        return;
                    }
                    // A failed authorization only hides the spinner and finishes.
                    case "com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE": {
                        progressBar.setVisibility(View.GONE);
                        finish();
                        return;
                    }
                    default:
                        break;
                }
            }
            intent.getData();
        }
        // Reached only on launches that are not authorization responses.
        MeridianAnalytics.event("Application", "Launch");

        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistered while stopped so no LoadLocationsEvent is handled in the background.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Connectivity and location callbacks and the pending fallback search are stopped with
        // the activity so they do not post loads or searches while it is not visible; onStart
        // starts the load again.
        WhitelabelUtils.unregisterConnectivityReceiver(this);
        stopLocationUpdates();
        handler.removeCallbacksAndMessages(null);
    }

}
