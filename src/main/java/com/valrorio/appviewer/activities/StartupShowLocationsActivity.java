/*
 * Lists the locations a user can open at startup, drawn from MeridianApplication's registered
 * apps, with an optional "recent" section for the saved app and a closing logout row. Typing in
 * the toolbar search view stores the query and posts a NamedFlagEvent. onSearchEvent receives that
 * event, rebuilds filteredLocations and refreshes the adapter, which reads searchQuery to choose
 * between the full and the filtered list. Tapping a location posts a NavigationEvent for its
 * editor key while a progress dialog waits on the event's callback. Logging out, or starting
 * without a connection, posts an inactive StateEvent.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.NamedFlagEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.events.StateEvent;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.lists.ListUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.bumptech.glide.Glide;
import com.squareup.leakcanary.RefWatcher;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class StartupShowLocationsActivity extends BaseActivity2 {

	RecyclerView recyclerView;
	ShowLocationsAdapter adapter;
	Toolbar toolbar;
	SearchView searchView;
	MenuItem searchMenuItem;
	/**
	 * Null or empty means no filter is active. It is set on each keystroke and reset to null by
	 * onSearchEvent when the text is blank.
	 */
	String searchQuery;
	/**
	 * Holds the registered apps whose name matches the current query. It is replaced on each
	 * non-blank search and emptied when the search is cleared.
	 */
	List<App> filteredLocations = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_show_locations);
		toolbar = (Toolbar) findViewById(R.id.ssl_toolbar);
		setSupportActionBar(toolbar);
		if (toolbar != null) {
			toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.wl_color_primary));
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.locations));
		}
		// In production, devices below Marshmallow get the dark primary color darkened by 0.9f and
		// newer devices get the dedicated status bar color. Any non-production environment gets
		// material red 500.
		final int color;
		if (WhitelabelPrefsManager.getInstance().isProductionEnvironment()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				color = ViewUtils.darken(ContextCompat.getColor(this, R.color.wl_color_primary_dark), 0.9f);
			} else {
				color = ContextCompat.getColor(this, R.color.status_bar_color);
			}
		} else {
			color = ContextCompat.getColor(this, R.color.md_red_500);
		}
		ViewUtils.setStatusBarColor(this, color);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_show_locations, menu);
		searchMenuItem = menu.findItem(R.id.action_search_apps);
		searchView = (SearchView) searchMenuItem.getActionView();
		// If the action view is null, the menu shows without a styled search field or a query
		// listener, and the list stays unfiltered.
		if (searchView != null) {
			SearchView.SearchAutoComplete searchAutoComplete =
					(SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
			searchAutoComplete.setTextColor(ContextCompat.getColor(this, R.color.appviewer_text_grey_dark));
			searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.appviewer_text_grey_dark));

			ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
			searchButton.setImageResource(R.drawable.ic_search);
			ViewUtils.setTint(searchButton, ContextCompat.getColor(this, R.color.wl_color_primary));
			ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
			closeButton.setImageResource(R.drawable.ic_close);
			ViewUtils.setTint(closeButton, ContextCompat.getColor(this, R.color.wl_color_primary));

			// Setting the max width to the full screen width lets the expanded search field span
			// the toolbar instead of stopping at the default cap.
			searchView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(final String query) {
					// Storing the query here tells the adapter that a search is active. The
					// filtering itself happens when the posted event reaches onSearchEvent.
					searchQuery = query;
					NamedFlagEvent.of(query).post();
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(final String s) {
					// Returning false leaves submit handling to the SearchView's default behavior,
					// because filtering already runs on every text change.
					return false;
				}
			});
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		if (searchView != null){
			// Clearing the listener drops the anonymous listener's reference to this activity
			// before it is destroyed.
			searchView.setOnQueryTextListener(null);
		}
		// When the application provides a LeakCanary RefWatcher, the destroyed activity is watched
		// so that a lingering reference gets reported. Null means leak watching is off.
		RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
		if (refWatcher != null) {
			refWatcher.watch(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The list is wired up here, after onCreate has set the content view that holds it.
		recyclerView = (RecyclerView)findViewById(R.id.ssl_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ShowLocationsAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		MeridianAnalytics.screen("organization");
		super.onResume();
	}

	@Subscribe
	public void onSearchEvent(final NamedFlagEvent event) {
		// A blank or whitespace-only query counts as cleared. The filtered list is emptied and
		// searchQuery is reset to null, so the adapter falls back to all registered apps plus the
		// logout row.
		if (Strings.isNullOrEmpty(event.getName().trim())) {
			filteredLocations.clear();
			searchQuery = null;
		} else {
			filteredLocations = ListUtils.filter(MeridianApplication.getRegisteredApps(), new ListUtils.Predicate<App>() {
				@Override
				public boolean test(final App app) {
					// Matching is a case-insensitive substring test on the app name, so the query
					// "lib" matches "Main Library".
					return app.getAppInfo().getName().toUpperCase().contains(event.getName().toUpperCase());
				}
			});
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With no network connection, an inactive StateEvent is posted on every start, the same
		// event the logout row sends.
		if (!WhitelabelUtils.isConnected(this)) {
			StateEvent.inactive().post();
		}
	}

	/**
	 * View types are 0 for a location, 1 for a section header and 2 for logout. With the recent
	 * section, positions 0 and 2 are headers, 1 is the saved app and list entries start at 3. With
	 * no search, the list is all registered apps followed by one logout row; during a search it
	 * holds only filteredLocations and has no logout row.
	 */
	private class ShowLocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * This flag is set as a side effect of getItemCount. getItemViewType and onBindViewHolder
		 * rely on getItemCount having run first to get a current value.
		 */
		private boolean hasHeader = false;

		@Override
		public int getItemCount() {
			int result = 0;
			App lastApp = MeridianApplication.getSavedApp();
			// The recent section appears only if a saved app exists, has an organization, and that
			// organization's id equals the current org id. Example: a matching saved app, no
			// search and 4 registered apps give 3 + 1 + 4 = 8 rows: header, recent, header, four
			// locations, logout.
			if (lastApp != null && lastApp.getOrganization() != null && lastApp.getOrganization().getId().equals(MeridianApplication.getOrgId())) {
				hasHeader = true;
				result += 3; // recent header, recent location, locations header
			} else {
				hasHeader = false;
			}
			List<App> locations;
			if (Strings.isNullOrEmpty(searchQuery)) {
				locations = MeridianApplication.getRegisteredApps();
				result += 1; // the logout row
			} else {
				locations = filteredLocations;
			}
			result += locations.size();
			return result;
		}

		@Override
		public int getItemViewType(final int position) {
			if (hasHeader) {
				if (position == 0 || position == 2) {
					return 1;
				} else if (position == 1) {
					return 0;
				} else {
					// Subtracting 3 turns the adapter position back into a list index. With 4
					// registered apps, position 7 gives 4, which is past the list, so that row is
					// logout.
					final int newPosition = position - 3;
					if (!Strings.isNullOrEmpty(searchQuery)) {
						return 0; // item view type. but it's the items when we have filtered
					} else if (newPosition < MeridianApplication.getRegisteredApps().size()) {
						return 0;// item view type
					} else {
						return 2;// logout view type
					}
				}
			}

			// Without the header, positions map straight to list indexes. With 4 apps and no
			// search, positions 0–3 are locations and position 4 is logout.
			if (!Strings.isNullOrEmpty(searchQuery)) {
				return 0; // item view type. but it's the items when we have filtered
			} else if (position < MeridianApplication.getRegisteredApps().size()) {
				return 0;// item view type
			} else {
				return 2;// logout view type
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
			final int itemViewType = getItemViewType(position);
			if (itemViewType == 0) {
				App location = null;
				// The recent row binds the saved app itself, not an entry from either list.
				if (hasHeader && position == 1) {
					location = MeridianApplication.getSavedApp();
				} else {
					int appIndex = hasHeader ? position - 3 : position;
					List<App> myApps;
					if (!Strings.isNullOrEmpty(searchQuery)) {
						// If the index is past the end of the filtered list, location stays null
						// and the method returns below without binding, so the holder keeps
						// whatever it showed before.
						if (appIndex < filteredLocations.size()) {
							myApps = filteredLocations;
							location = myApps.get(appIndex);
						}
					} else {
						myApps = MeridianApplication.getRegisteredApps();
						location = myApps.get(appIndex);
					}
				}
				final LocationViewHolder locationViewHolder = (LocationViewHolder) viewHolder;
				if (location == null) {
					return;
				}
				((GradientDrawable) locationViewHolder.icon.getBackground()).setColor(location.getTheme().getBackgroundColor());
				// Glide loads the theme icon URL through the application context, crops it to a
				// circle using the shared bitmap pool, and skips the fade-in animation.
				Glide.with(locationViewHolder.icon.getContext().getApplicationContext())
						.load(location.getTheme().getIconUrl())
						.bitmapTransform(new CropCircleTransformation(Glide.get(locationViewHolder.icon.getContext()).getBitmapPool()))
						.dontAnimate()
						.into(locationViewHolder.icon);
				locationViewHolder.nameText.setText(location.getAppInfo().getName());
				final App finalLocation = location;
				locationViewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The progress dialog stays up until the NavigationEvent callback reports
						// success or failure.
						final ProgressDialog dialog = DialogUtils.showProgressDialog(StartupShowLocationsActivity.this, getString(R.string.loading_location));
						dialog.show();
						final NavigationEvent.Callback callback = new NavigationEvent.Callback() {
							@Override
							public void onSuccess() {
								// Both callbacks check isShowing, so a dialog that is already gone
								// is left alone. On failure, the error alert appears only if the
								// dialog was still showing.
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							}

							@Override
							public void onFailure() {
								if (dialog.isShowing()) {
									dialog.dismiss();
									DialogUtils.showAlertDialog(
											locationViewHolder.itemRoot.getContext(),
											getString(R.string.wl_error),
											getString(R.string.loading_location_error)).show();
								}
							}
						};
						// pass along the launch intent's data when there is any
						(getIntent() != null && getIntent().getData() != null
								? NavigationEvent.ofKeyWithCallback(finalLocation.getAppInfo().getEditorKey(), callback)
										.setUri(getIntent().getData())
								: NavigationEvent.ofKeyWithCallback(finalLocation.getAppInfo().getEditorKey(), callback)).post();
					}
				});
			} else if (itemViewType == 2) {
				// logout row
				final LocationViewHolder logoutViewHolder = (LocationViewHolder) viewHolder;
				// The logout row reuses the location layout, with a grey-tinted logout icon on a
				// white background instead of a theme color.
				logoutViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(StartupShowLocationsActivity.this, R.drawable.ic_logout));
				logoutViewHolder.icon.setBackgroundColor(Color.WHITE);
				ViewUtils.setTint(logoutViewHolder.icon,
								  ContextCompat.getColor(StartupShowLocationsActivity.this,
													  R.color.appviewer_text_grey_light));
				logoutViewHolder.nameText.setText(getString(R.string.logout));
				logoutViewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Finishes this screen, then posts the same inactive StateEvent that
						// onStart sends when offline.
						finish();
						StateEvent.inactive().post();
					}
				});
			} else if (itemViewType == 1) {
				// section header
				final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
				// The header at position 0 reads RECENT. The header at position 2 shows the saved
				// app's organization name in upper case, or the locations string if there is no
				// organization.
				if (position == 0) {
					headerViewHolder.headerText.setText(getString(R.string.recent).toUpperCase());
				} else { // position == 2
					App lastApp = MeridianApplication.getSavedApp();
					if (lastApp != null && lastApp.getOrganization() != null) {
						headerViewHolder.headerText.setText(lastApp.getOrganization().getName().toUpperCase());
					} else {
						headerViewHolder.headerText.setText(getString(R.string.locations).toUpperCase());
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// Only type 1 gets the header layout. Location and logout rows share the item layout,
			// which is why onBindViewHolder can cast both to LocationViewHolder.
			if (viewType == 1) {
				// header
				return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_header, parent, false));
			} else {
				return new LocationViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_item, parent, false));
			}
		}

		private class HeaderViewHolder extends RecyclerView.ViewHolder {
			TextView headerText;

			HeaderViewHolder(final View headerRoot) {
				super(headerRoot);
				headerText = (TextView) headerRoot.findViewById(R.id.ssl_header);
			}
		}

		class LocationViewHolder extends RecyclerView.ViewHolder {
			RippleView itemRoot;
			ImageView icon;
			TextView nameText;

			LocationViewHolder(View itemRoot) {
				super(itemRoot);
				// The item layout's root view must be a RippleView, because the row click
				// listeners are attached to it.
				this.itemRoot = (RippleView) itemRoot;
				icon = (ImageView) itemRoot.findViewById(R.id.ssl_location_icon);
				nameText = (TextView) itemRoot.findViewById(R.id.ssl_location_name);
			}
		}
	}

}
