/*
 * Runs a two-page onboarding pager, the location page and then the Bluetooth page, and then opens
 * the right location app. On the first page, Continue asks for location permission. On the second,
 * it marks the first-time experience as done, shows the loading dialog and starts the location
 * flow. A single-location build opens its configured app at once. A multi-location build searches
 * for nearby apps, using a device fix when one arrives or defaultLocation when there is no
 * permission or the 3-second timeout fires. The result of that search decides between a linked
 * app, a shared location, the first app, an error dialog and a list of locations.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.requests.nearby.NearbyAppsRequestBuilder;
import com.valrorio.appviewer.utils.LocationProvider;
import com.valrorio.appviewer.utils.UrlParser;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.CustomViewPager;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

public class MobilePrimingActivity extends AppCompatActivity implements LocationProvider.LocationListener {

	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("MobilePrimingActivity");

	/**
	 * A zero-coordinate fallback. searchNearbyApps compares against it by reference, so a real fix
	 * that happens to sit at 0,0 still counts as a real location.
	 */
	private static final Location defaultLocation;
	static {
		defaultLocation = new Location(LocationManager.GPS_PROVIDER);
		defaultLocation.setLongitude(0d);
		defaultLocation.setLatitude(0d);
	}

	private ProgressDialog loadingDialog;
	private Button continueButton;
	private CustomViewPager pager;
	private LinearLayout dotsLayout;
	private ImageView[] dots;
	/**
	 * Set by setupPageDots and read by onPageSelected when it repaints the dots.
	 */
	private int pageCount;
	private List<PrimingItem> primingPages = new ArrayList<>();
	private PrimingPagerAdapter pagerAdapter;
	private LocationProvider locationProvider;
	/**
	 * Created while the activity is constructed, so the location timeout runs on that thread's
	 * looper. Both searchNearbyApps and onDestroy clear it.
	 */
	private Handler timeoutHandler = new Handler();
	/**
	 * The incoming deep link, kept only when its scheme passes the check in onCreate. It is
	 * matched against app hosts and sent along with every navigation.
	 */
	private Uri linkUri;

	/**
	 * Called with null by the timeout, which searchNearbyApps turns into defaultLocation.
	 */
	private void onLocationFound(Location location) {
		stopLocationProvider();
		searchNearbyApps(location);
	}

	/**
	 * Every navigation carries linkUri. A failure dismisses the loading dialog so the user is not
	 * left behind a modal spinner, while a success leaves it to whatever screen opens next.
	 */
	private void openAppWithKey(EditorKey key) {
		// dismisses the loading dialog if the navigation fails
		NavigationEvent.Callback callback = new NavigationEvent.Callback() {
			@Override
			public void onSuccess() {
				// don't need to do anything here
			}

			@Override
			public void onFailure() {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		};

		NavigationEvent.ofKeyWithCallback(key, callback)
				.setUri(linkUri)
				.post();
	}

	/**
	 * Indices 0 and 1 match the page order set in buildPages. Any other index leaves the previous
	 * listener in place.
	 */
	private void configureContinueButton(int page) {
		switch (page) {
			case 0:
				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestLocationPermission();
					}
				});
				break;
			case 1:
				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The first-time flag is cleared before loading starts, so it stays
						// cleared even if the search later fails.
						WhitelabelPrefsManager.getInstance().setFirstTimeUserExperience(false);
						loadingDialog.show();
						startLocationFlow();
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Stopping updates and clearing the timeout first means a fix and the timeout do not both go
	 * on to start a search after this one.
	 */
	private void searchNearbyApps(Location location) {
		stopLocationProvider();
		timeoutHandler.removeCallbacksAndMessages(null);

		final Location searchLocation = location != null ? location : defaultLocation;

		new NearbyAppsRequestBuilder().setOrganizationKey(MeridianApplication.getOrganizationKey())
				.setContext(this)
				.setLocation(searchLocation)
				.setListener(new MeridianRequest.PageListener<List<App>>() {
					// Results can arrive in several pages. They are collected here, and the choice
					// waits for onComplete.
					List<App> apps = new ArrayList<>();

					@Override
					public void onResponse(List<App> response) {
						addApps(response);
					}

					public void addApps(List<App> newApps) {
						apps.addAll(newApps);
					}

					@Override
					public void onComplete() {

						// The application-wide app list is rebuilt so that it holds only this
						// search's results.
						MeridianApplication.clearApps();
						EditorKey key = null;
						for (App app : apps) {
							MeridianApplication.addApp(app);
							if (linkUri != null) {
								// The link host may be either an app's domain or its editor key
								// id. The loop keeps going, so the last app that matches wins.
								if (app.getAppInfo().getDomain().equals(linkUri.getHost()) || app.getAppInfo().getEditorKey().getId().equals(linkUri.getHost())) {
									key = app.getAppInfo().getEditorKey();
								}
							}
						}

						// A sharing link opens the location it names, unless that location is already the current one.
						if (linkUri != null) {
							// For a link whose host is "meridian" and whose path is
							// "/sharing/locations/X", this gives "meridian/sharing/locations/X",
							// which passes the prefix check.
							String urlPath = linkUri.getHost() + linkUri.getPath();
							if (urlPath.startsWith("meridian/sharing")) {
								String locationId = UrlParser.parseSegmentAfter(linkUri.toString(), "locations");

								if (locationId != null) {
									// When the shared location is already the current app, the
									// code falls through to the normal choice below.
									if (MeridianApplication.getCurrentAppId() == null || !MeridianApplication.getCurrentAppId().equals(locationId)) {
										openAppWithKey(EditorKey.forApp(locationId));
										return;
									}
								}
							}
						}

						// The choice is made in this order. With a real fix and 3 apps,
						// apps.get(0) opens. With defaultLocation and 3 apps, the locations list
						// opens. With defaultLocation and exactly 1 app, that app opens.
						if (key != null) {
							openAppWithKey(key);
						} else if (searchLocation != defaultLocation && apps.size() > 0) {
							openAppWithKey(apps.get(0).getAppInfo().getEditorKey());
						} else if (apps.size() == 0) {
							// no apps were found, so stay on this page with an error dialog
							showLoadError();
						} else if (apps.size() != 1) {
							openLocationsActivity();
						} else {
							openAppWithKey(apps.get(0).getAppInfo().getEditorKey());
						}
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(final Throwable error) {
						logger.error("Error searching nearby apps", error);
						// Skips the dialog when the activity is already finishing, so nothing is
						// shown over a closing screen.
						if (!isFinishing()) {
							showLoadError();
						}
					}
				})
				.build()
				.sendRequest();
	}

	/**
	 * Request code 201 is handled in onRequestPermissionsResult, which moves to page 1 whatever
	 * the user chose. When permission is already granted, the pager advances here directly.
	 */
	private void requestLocationPermission() {
		// check for location permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 201);
		} else {
			pager.setCurrentItem(1, true);
		}
	}

	/**
	 * Non-production environments always get a red bar. Production builds below Android M darken
	 * the primary dark colour by a factor of 0.9, and newer ones use status_bar_color.
	 */
	private void applyStatusBarColor() {
		int statusBarColor;
		if (WhitelabelPrefsManager.getInstance().isProductionEnvironment()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				statusBarColor = ViewUtils.darkenColor(ContextCompat.getColor(this, R.color.wl_color_primary_dark), 0.9f);
			} else {
				statusBarColor = ContextCompat.getColor(this, R.color.status_bar_color);
			}
		} else {
			statusBarColor = ContextCompat.getColor(this, R.color.md_red_500);
		}
		ViewUtils.setStatusBarColor(this, statusBarColor);
	}

	/**
	 * Without permission, no fix can come, so the search runs at once with defaultLocation instead
	 * of waiting out the 3-second timeout.
	 */
	private void startLocationFlow() {
		if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
			openAppWithKey(MeridianApplication.getAppKey());
		} else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
			// if we don't have have location permissions, don't wait to load the locations server!
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				searchNearbyApps(defaultLocation);
			} else {
				startLocationUpdates();
			}
		} else {
			logger.fatal("Configuration error, neither ORG_ID nor APP_ID were found");
		}
	}

	/**
	 * Updates go to onLocationResult. If no accepted fix has started a search within 3000 ms, the
	 * timeout searches with defaultLocation, but only while permission is still granted.
	 */
	private void startLocationUpdates() {
		try {
			locationProvider = new LocationProvider();
			locationProvider.startLocationUpdates(getApplicationContext(), this);

			timeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ContextCompat.checkSelfPermission(MobilePrimingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// if we still can't get a location by now, just do the default thing
						onLocationFound(null);
					}
				}
			}, 3000);
		} catch (SecurityException e) {
			logger.fatal("Got unexpected security exception", e);
		}
	}

	/**
	 * Forwards the intent's own data, not the filtered linkUri. It finishes this screen so that
	 * Back does not return to it. If the class cannot be found, the stack trace is printed and the
	 * screen stays.
	 */
	private void openLocationsActivity() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		try {
			Intent intent = new Intent(this, Class.forName("com.valrorio.appviewer.activities.StartupShowLocationsActivity"));
			if (getIntent() != null) {
				intent.setData(getIntent().getData());
			}
			startActivity(intent);
			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showLoadError() {
		// The dialog cannot be cancelled, so the only way out is OK, which closes this screen.
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.wl_error))
				.setMessage(getString(R.string.whitelabel_error_loading_locations))
				.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						finish();
					}
				})
				.create().show();
	}

	/**
	 * Must run after the adapter is set, because it sizes the dots from getCount. dots[0] needs at
	 * least one page, and buildPages supplies two.
	 */
	private void setupPageDots() {
		pageCount = pagerAdapter.getCount();
		dots = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			dots[i] = new ImageView(this);
			dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_selected_item_dot));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(6, 0, 6, 0);

			dotsLayout.addView(dots[i], params);
		}

		dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_item_dot));
	}

	private void stopLocationProvider() {
		if (locationProvider != null) {
			locationProvider.stopLocationUpdates();
		}
	}

	/**
	 * The three arrays are read by the same index while the loop is bounded by icons.length, so
	 * they must stay the same length. Their order fixes location as page 0 and Bluetooth as page
	 * 1.
	 */
	public void buildPages() {
		int[] titles = {R.string.location, R.string.bluetooth};
		int[] descriptions = {R.string.location_permission_description, R.string.bluetooth_permission_description};
		int[] icons = {R.drawable.priming_location, R.drawable.priming_bluetooth};

		for (int i = 0; i < icons.length; i++) {
			PrimingItem primingPage = new PrimingItem();
			primingPage.setIconRes(icons[i]);
			primingPage.setTitle(getResources().getString(titles[i]));
			primingPage.setDescription(getResources().getString(descriptions[i]));

			primingPages.add(primingPage);
		}
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		// Accepts only accuracies strictly between 0 and 10000 m. For example, 25 m passes, while
		// 12000 m or 0 is ignored, and the flow then waits for the next update or the timeout.
		if (locationResult != null && locationResult.getLastLocation() != null) {
			Location location = locationResult.getLastLocation();
			// only use locations with accuracy < 10 KM
			if (location.getAccuracy() > 0 && location.getAccuracy() < (10 * 1000)) {
				searchNearbyApps(location);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The base back handling is never called, so Back never finishes this screen. On page 1 it
		// returns to page 0, and on page 0 the setCurrentItem call below changes nothing.
		if (pager.getCurrentItem() == 0) {
			// On the first step, move the task to the background instead of finishing.
			moveTaskToBack(true);
		}
		pager.setCurrentItem(0, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mobile_priming);

		linkUri = getIntent().getData();
		// Keeps an incoming link only when its scheme matches R.string.url_scheme. Any other
		// scheme is logged and dropped, so the search matches no link and the navigation gets a
		// null URI.
		if (linkUri != null && !linkUri.getScheme().equals(this.getString(R.string.url_scheme))) {
			logger.warn("Trying to open a link with a wrong scheme (%s)", linkUri.getScheme());
			linkUri = null;
		}

		continueButton = (Button) findViewById(R.id.continue_button);
		pager = (CustomViewPager) findViewById(R.id.pager_introduction);
		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
		loadingDialog = DialogUtils.createProgressDialog(this, getString(R.string.loading));

		buildPages();

		ViewUtils.tintBackground(continueButton, getResources().getColor(R.color.wl_color_primary));

		// we're starting on the first page, so we want an active Button
		// that allows us to ask for location permission!
		configureContinueButton(0);

		pagerAdapter = new PrimingPagerAdapter(primingPages);
		// The adapter has to be set before setupPageDots reads its page count.
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pager.setPagingEnabled(false);
		pager.setScrollContainer(false);

		// attach a page listener that attaches a different listener
		// to the continue button for each page!
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int i) {
				// Rewires Continue for the new page, then clears every dot before marking the
				// selected one.
				configureContinueButton(i);

				for (int j = 0; j < pageCount; j++) {
					dots[j].setImageDrawable(ContextCompat.getDrawable(MobilePrimingActivity.this, R.drawable.non_selected_item_dot));
				}
				dots[i].setImageDrawable(ContextCompat.getDrawable(MobilePrimingActivity.this, R.drawable.selected_item_dot));
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		setupPageDots();
		applyStatusBarColor();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps it from outliving its window when the screen goes away
		// mid-load.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// A pending timeout would search and open a location or a dialog from the destroyed screen.
		timeoutHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// check what the permission were requested for
		switch (requestCode) {
			case 201:
				// Records 1 for granted and 0 otherwise. An empty result, as from a cancelled
				// request, counts as 0. A denial still advances, and startLocationFlow then falls
				// back to defaultLocation.
				MeridianAnalytics.event("Mobile_Priming", "Location", "userchoices", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1L : 0L);
				pager.setCurrentItem(1, true);
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops location updates when the screen is hidden. The pending timeout is not cancelled
		// here, so the search still runs and the flow ends; onDestroy cancels it.
		stopLocationProvider();
	}
}
