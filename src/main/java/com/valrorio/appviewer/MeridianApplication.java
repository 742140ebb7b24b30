package com.valrorio.appviewer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.valrorio.appviewer.activities.GDPRTermsOfServiceActivity;
import com.valrorio.appviewer.activities.LoginBarrierActivity;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.events.StateEvent;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ca.senecacollege.navigate.R;

/**
 * The application: the configured organization or location, the locations found nearby, the open
 * location and the signed-in user. Almost all members are static, for the screens to reach.
 */
public class MeridianApplication extends Application {
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("MeridianApplication");

	/** A single configured location (APP_ID) or an organization with several (ORG_ID). */
	public enum AppType {
		SINGLE_LOCATION, MULTIPLE_LOCATION
	}

	/**
	 * These are set in onCreate. Until then, getAppId, getOrgId and the getters built on them
	 * throw.
	 */
	private static MeridianApplication instance;
	private static RefWatcher refWatcher;
	private static boolean inForeground;
	/**
	 * Plain list: duplicates are kept and access is not synchronized.
	 */
	private static final List<App> registeredApps = new ArrayList<>();
	private static App currentApp;
	private static UserSession userProfile;
	private static UserInfo userInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		refWatcher = LeakCanary.install(this);
		WhitelabelPrefsManager prefs = WhitelabelPrefsManager.init(this);
		Meridian.getShared().setAPIBaseUri(prefs.getEditUri());
		Meridian.getShared().setTagsBaseUri(prefs.getTagsUri());
		Meridian.getShared().setEditorToken(getString(R.string.editor_token));
		UserSession session = prefs.getUserSession();
		// A stored session with an empty access token counts as signed out. User info is read only
		// when a session is kept.
		userProfile = StringUtils.isNullOrEmpty(session.getAccessToken()) ? null : session;
		userInfo = userProfile == null ? null : prefs.getUserInfo();
		LocationSharing.shared().setCurrentUser(prefs.getFriendsUser());
		// This is registered for the life of the process, so navigation and state events are
		// always heard here.
		EventBus.getDefault().register(this);
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel both notifications name.
			String channel = getString(R.string.friends_location_sharing_title);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * Opens a location: loads it with its maps and facilities, makes it the current one, then shows
	 * the login barrier where the organization requires login, the terms where the latest are not
	 * accepted yet, else the main screen (which opens the event's link, if any, first).
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNavigationEvent(final NavigationEvent event) {
		AppRequest.Builder builder = new AppRequest.Builder();
		// A key takes precedence over the path; the path is used only when there is no key.
		if (event.getKey() != null) {
			builder.setAppKey(event.getKey());
		} else {
			builder.setDomain(event.getPath());
		}
		builder.setContext(this)
				.setListener(new MeridianRequest.Listener<App>() {
					@Override
					public void onResponse(App app) {
						// This must come before startActivity: MainActivity reads the current
						// location as it creates its first screen.
						setCurrentApp(app);
						if (event.getCallback() != null) {
							event.getCallback().onSuccess();
						}
						startActivity(new Intent(MeridianApplication.this, nextScreen(app))
								.setData(event.getUri())
								.putExtra("LINK", event.getLink())
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
						// With the location known (its organization's login URL), the stored session is
						// refreshed, or cleared where it has expired (StateEvent then starts over).
						UserSession.validateSession(MeridianApplication.this, null);
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable e) {
						// On error the current location stays unchanged.
						LOG.error("Could not open the location", e);
						if (event.getCallback() != null) {
							event.getCallback().onFailure();
						}
					}
				})
				.build()
				.sendRequest();
	}

	/**
	 * Login comes before the terms. Terms show when the stored acceptance time is earlier than the
	 * terms' timestamp: accepted at 1000 ms with terms stamped 2000 ms shows them again.
	 */
	private static Class<?> nextScreen(App app) {
		Organization org = app.getOrganization();
		if (app.isOrgEnabled() && userProfile == null) {
			return LoginBarrierActivity.class;
		}
		if (org != null && !StringUtils.isNullOrEmpty(org.getTosPdfUrl()) && org.getTosPdfUrlTimestamp() != null
				&& WhitelabelPrefsManager.getInstance().getGdprAcceptanceTime(org) < org.getTosPdfUrlTimestamp().getTime()) {
			return GDPRTermsOfServiceActivity.class;
		}
		return MainActivity.class;
	}

	/** Inactive signs the user out; either state starts the app again from its launcher. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStateEvent(StateEvent event) {
		// An inactive state clears the session and user info; either state restarts the task.
		if (!event.isEnabled()) {
			setUserProfile(null);
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	public static MeridianApplication getInstance() {
		return instance;
	}

	public static boolean isCreated() {
		return instance != null;
	}

	public static RefWatcher getRefWatcher(Context context) {
		return refWatcher;
	}

	public static void onAppForeground() {
		inForeground = true;
	}

	public static void onAppBackground() {
		inForeground = false;
	}

	public static boolean isInForeground() {
		return inForeground;
	}

	/** Points the sharing client at the configured or open location; runs on every activity start. */
	public static void initLocationSharing() {
		// isCreated guards getAppKey, which reads string resources through the instance.
		if (isCreated() && getAppKey() != null) {
			LocationSharing.initWithAppKey(getAppKey());
		}
	}

	public static boolean isLocationFeatureEnabled() {
		return currentApp != null && currentApp.isBlueDotEnabled();
	}

	// The configuration: R.string.app_id names one location, else R.string.org_id an organization.

	public static AppType getAppType() {
		// app_id wins over org_id. When both are empty the type is null.
		if (!StringUtils.isNullOrEmpty(getAppId())) {
			return AppType.SINGLE_LOCATION;
		}
		return StringUtils.isNullOrEmpty(getOrgId()) ? null : AppType.MULTIPLE_LOCATION;
	}

	public static String getAppId() {
		return instance.getString(R.string.app_id);
	}

	public static EditorKey getAppEditorKey() {
		return EditorKey.forApp(getAppId());
	}

	public static EditorKey getAppKey() {
		// With app_id configured, this is always that key. Otherwise it is the open location's
		// key, or null when none is open.
		return StringUtils.isNullOrEmpty(getAppId()) ? getCurrentEditorKey() : getAppEditorKey();
	}

	public static String getOrgId() {
		return instance.getString(R.string.org_id);
	}

	public static EditorKey getOrganizationKey() {
		// An organization key has no parent key.
		return new EditorKey(getOrgId(), null);
	}

	// The locations found near the device.

	public static List<App> getRegisteredApps() {
		return registeredApps;
	}

	public static void registerApp(App app) {
		registeredApps.add(app);
	}

	public static void clearRegisteredApps() {
		registeredApps.clear();
	}

	public static void addApp(App app) {
		registerApp(app);
	}

	public static void clearApps() {
		clearRegisteredApps();
	}

	// The open location, kept in the preferences as the cached and the recent one.

	public static App getCurrentApp() {
		return currentApp;
	}

	public static App getApp() {
		return currentApp;
	}

	public static App getAppData() {
		return currentApp;
	}

	public static App getConfig() {
		return currentApp;
	}

	/**
	 * Clearing removes the cached location but keeps the recent one. The SKU and the maps flag
	 * always follow the app.
	 */
	public static void setCurrentApp(App app) {
		currentApp = app;
		Sku.getShared().setSku(app == null ? null : app.getComputedSku());
		Meridian.getShared().setShowMaps(app != null && app.isSub1MapsEnabled());
		WhitelabelPrefsManager prefs = WhitelabelPrefsManager.getInstance();
		prefs.setCacheApp(app == null ? null : app.getRawJson());
		if (app != null) {
			prefs.setRecentApp(app.getRawJson());
		}
	}

	/** The open location, or the one cached from the last run when none is open. */
	public static App loadCurrentApp(boolean load) {
		// The cache is parsed only while none is open. A parse failure is logged and leaves null,
		// and the next call tries again.
		if (currentApp == null) {
			try {
				currentApp = AppRequest.parse(WhitelabelPrefsManager.getInstance().getCacheApp());
				Sku.getShared().setSku(currentApp == null ? null : currentApp.getComputedSku());
				Meridian.getShared().setShowMaps(currentApp != null && currentApp.isSub1MapsEnabled());
			} catch (JSONException e) {
				LOG.error("Could not read the cached location", e);
			}
		}
		return currentApp;
	}

	/**
	 * The recent location survives setCurrentApp(null), unlike the cached one.
	 */
	public static App getSavedApp() {
		try {
			return AppRequest.parse(WhitelabelPrefsManager.getInstance().getRecentApp());
		} catch (JSONException e) {
			LOG.error("Could not read the recent location", e);
			return null;
		}
	}

	public static EditorKey getCurrentEditorKey() {
		return currentApp == null ? null : currentApp.getAppInfo().getKey();
	}

	public static EditorKey getEditorKey() {
		return getCurrentEditorKey();
	}

	public static EditorKey getEditorKey(boolean load) {
		// Unlike getCurrentEditorKey, this falls back to the cached location.
		App app = loadCurrentApp(load);
		return app == null ? null : app.getAppInfo().getKey();
	}

	public static String getEditorId() {
		EditorKey key = getCurrentEditorKey();
		return key == null ? null : key.getId();
	}

	public static String getCurrentAppId() {
		return getEditorId();
	}

	// The signed-in user: the session of the organization's login, its user info, and the
	// location-sharing user.

	public static UserSession getUserProfile() {
		return userProfile;
	}

	public static UserSession getActiveSession() {
		return userProfile;
	}

	/** Null signs out: the stored session and user info are cleared. */
	public static void setUserProfile(UserSession session) {
		// Null clears the session and the user info, in memory and in the preferences. A session
		// alone leaves the user info as it is.
		userProfile = session;
		if (session == null) {
			WhitelabelPrefsManager.getInstance().clearUserSession();
			setUserInfo(null);
		} else {
			WhitelabelPrefsManager.getInstance().setUserSession(session);
		}
	}

	public static void setUserSession(UserSession session) {
		setUserProfile(session);
	}

	public static void setMeridianSession(MeridianUserSession session) {
		// This is only stored; getUserProfile is unaffected.
		WhitelabelPrefsManager.getInstance().setSession(session);
	}

	public static UserInfo getAppUser() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo info) {
		userInfo = info;
		if (info == null) {
			WhitelabelPrefsManager.getInstance().clearUserInfo();
		} else {
			WhitelabelPrefsManager.getInstance().setUserInfo(info);
		}
	}

	public static User getCurrentUser() {
		return LocationSharing.shared().getCurrentUser();
	}

	public static User getLocationUser() {
		return getCurrentUser();
	}

	public static User getLocationSharingUser() {
		return getCurrentUser();
	}
}
