/*
 * Builds the navigation drawer's item list and handles its taps. Each onResume clears and refills
 * the list: a settings item, a logout item when a user profile is present, and, when more than one
 * app is registered, a header with the saved app followed by the other registered apps. Tapping an
 * app posts a navigation event for its editor key behind a progress dialog, which onDestroy
 * dismisses. When blue dot is enabled and the upload service is running, logout first stops
 * location posting and only clears the session once that stop is reported.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.EditorKeyEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.LogoutRequest;
import com.valrorio.appviewer.utils.DistanceUnits;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.UnitLocale;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.squareup.leakcanary.RefWatcher;

import java.util.List;

public class NavDrawerFragment extends Fragment {

    private LinearLayout itemsList;
    private RelativeLayout drawerLayout;

    /**
     * At most one dialog is held. A new tap dismisses the previous one, and onDestroy dismisses
     * the last.
     */
    private ProgressDialog loadingDialog;

    private ImageView logoView;
    private View logoSeparator;

    protected final WhitelabelLogger logger = WhitelabelLogger
            .getLogger(this.getClass().getSimpleName())
            .withFeature(WhitelabelLogger.Feature.UI);
    
    /**
     * Adds one tappable row for an app, with its themed icon, its name and, when known, its
     * distance.
     */
    private void addLocationItem(final App app) {
        RippleView view = (RippleView) getLayoutInflater().inflate(
                R.layout.drawer_list_location_item, itemsList, false);
        ImageView locationIcon = (ImageView) view
                .findViewById(R.id.menu_location_icon);
        TextView locationName = (TextView) view.findViewById(R.id.menu_location_name);
        TextView locationDistance = (TextView) view.findViewById(R.id.menu_location_distance);

        if (app.getTheme() != null && getContext() != null) {
            ((GradientDrawable)locationIcon.getBackground()).setColor(app.getTheme().getPrimaryColor());

            // Glide is bound to the application context rather than to the fragment.
            Glide.with(getContext().getApplicationContext())
                    .load(app.getTheme().getIconUrl())
                    .bitmapTransform(new Transformation[]{
                            new CropCircleTransformation(Glide.get(getContext()).getBitmapPool())
                    }).dontAnimate()
                    .into(locationIcon);
        }


        locationName.setText(app.getAppInfo().getName());

        // Distance is shown only when location is enabled and the distance is zero or more. A
        // negative distance hides the field.
        if (getContext() != null && Dev.isLocationEnabled(getContext()) && app.getAppInfo().getDistance() >= 0) {
            int key = R.string.distance_kms;
            Object args;
            // Metric locales use distance_kms with meters converted to kilometers; all others use
            // distance_miles with miles. For 1500 meters in a metric locale,
            // metersToKilometers(1500) becomes the format argument of distance_kms.
            if(UnitLocale.getDefault() == UnitLocale.Metric){
                args = DistanceUnits.metersToKilometers(app.getAppInfo().getDistance());
            } else {
                key = R.string.distance_miles;
                args = DistanceUnits.metersToMiles(app.getAppInfo().getDistance());
            }
            locationDistance.setText(getString(key, args));
        } else {
            locationDistance.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Posts an EditorKeyEvent with null before the navigation event for the chosen
                // app's editor key.
                EditorKeyEvent.of(null).post();

                if(loadingDialog !=null) {
                    loadingDialog.dismiss();
                }

                loadingDialog = DialogUtils.createProgressDialog(getContext(), getString(R.string.loading_location));
                loadingDialog.show();

                NavigationEvent.ofKey(app.getAppInfo().getEditorKey()).post();
            }

        });

        itemsList.addView(view);
    }

    /**
     * stringResName is a drawable name, not a string id; getIdentifier resolves it to a drawable
     * id at runtime. actionId is passed to handleMenuItem on tap.
     */
    private void addMenuItem(String text, String stringResName, final int actionId) {
        RippleView view = (RippleView) getLayoutInflater().inflate(
                R.layout.drawer_list_item, itemsList, false);
        ImageView iconView = (ImageView) view.findViewById(R.id.menu_icon);
        TextView textView = (TextView) view.findViewById(R.id.menu_text);

        if (getContext() != null) {
            iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(stringResName, "drawable", getContext().getPackageName())));
        }
        textView.setText(text);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleMenuItem(actionId);
            }

        });
        itemsList.addView(view);
    }

    private void handleMenuItem(final int actionId) {
        // 0 is the action id of the settings menu item
        if (actionId == 0) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);
            return;
        }

        // Any actionId other than 0 logs out. While location posting is running, logout waits
        // until the listener reports that posting has stopped.
        if(MeridianApplication.getCurrentApp().isBlueDotEnabled() && LocationSharing.shared().isUploadingServiceRunning()) {
            final LocationSharing.Listener stopListener = new LocationSharing.Listener() {
                @Override
                public void onFriendsUpdated(List<Friend> friends) {

                }

                @Override
                public void onPostingLocationUpdatesStarted() {

                }

                @Override
                public void onPostingLocationUpdatesStopped() {
                    // The listener removes itself before logging out, so the deferred logout runs
                    // once.
                    LocationSharing.shared().removeListener(this);
                    logout();
                }
            };
            // Without a context the stop cannot be requested, so control falls through to an
            // immediate logout.
            if(getContext() != null) {
                LocationSharing.shared().addListener(stopListener);
                LocationSharing.shared().stopPostingLocationUpdates(getContext().getApplicationContext());
                return;
            }
        }

        logout();
    }

    private void logout() {
        // The server logout request is sent only with a valid logout URL and a context. Its errors
        // are only logged, and the local state below is cleared either way.
        if(ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getLogoutUrl()) && getContext() != null) {
            new LogoutRequest.Builder()
                    .setContext(getContext().getApplicationContext())
                    .setUrl(MeridianApplication.getCurrentApp().getOrganization().getLogoutUrl())
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable throwable) {
                            logger.error("Error logging out the user", throwable);
                        }
                    })
                    .build()
                    .sendRequest();
        }

        MeridianApplication.setUserSession(null);
        // The location-sharing user and the stored friends user are only cleared when blue dot is
        // enabled.
        if(MeridianApplication.getCurrentApp().isBlueDotEnabled()) {
            LocationSharing.shared().setCurrentUser(null);
            WhitelabelPrefsManager.getInstance().setFriendsUser(null);
        }
        if(getActivity() != null) {
            // Campaign monitoring and the token refresh job need the activity, so both are skipped
            // when the fragment is detached.
            CampaignsService.stopMonitoring(getActivity().getApplicationContext(), true);

            SsoHelper.stopRefreshTokenJob(getActivity());
        }
        // The auth state is cleared before the back stack is popped and the account screen is
        // linked; a fragment already detached has no back stack to pop.
        WhitelabelPrefsManager.getInstance().setAuthState(null);
        // pop the whole back stack
        if(getActivity() != null) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Posted even when detached, so the account screen is still linked.
        LinkViewEvent.of(Link.account()).post();
    }

    public void populateMenu() {
        // Clearing first stops repeated calls from onResume from stacking duplicate rows.
        itemsList.removeAllViews();

        // Action ids: 0 opens settings and 1 logs out, as handled in handleMenuItem.
        addMenuItem(getString(R.string.settings_about), getString(R.string.settings_icon), 0);

        if (MeridianApplication.getUserProfile() != null) {
            addMenuItem(getString(R.string.logout), getString(R.string.logout_icon), 1);
        }

        // The location section appears only with two or more registered apps.
        if (MeridianApplication.getRegisteredApps().size() > 1) {
            App savedApp = MeridianApplication.getSavedApp();

            // The saved app is not excluded from the loop below, so it appears a second time
            // unless it is the current app.
            if(savedApp != null) {
                TextView recentlyAccessed = (TextView) getLayoutInflater().inflate(R.layout.drawer_locations_textview,
                        itemsList, false);
                recentlyAccessed.setText(getString(R.string.recent));
                itemsList.addView(recentlyAccessed);

                addLocationItem(savedApp);
            }

            // This header is added with the layout's own text.
            TextView allLocations = (TextView) getLayoutInflater().inflate(R.layout.drawer_locations_textview,
                    itemsList, false);
            itemsList.addView(allLocations);

            for (App app : MeridianApplication.getRegisteredApps()) {
                // The current app is left out of the list, matched by editor key.
                if (app.getAppInfo().getEditorKey().equals(MeridianApplication.getCurrentEditorKey())) {
                    continue;
                }
                addLocationItem(app);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_drawer, container, false);
        drawerLayout = (RelativeLayout) view.findViewById(R.id.left_drawer);
        itemsList = (LinearLayout) view.findViewById(R.id.drawer_items_list);
        // Clears the flag that lets a ViewGroup skip its own drawing, so the list's onDraw runs.
        itemsList.setWillNotDraw(false);

        logoSeparator = view.findViewById(R.id.drawer_logo_separator);
        logoView = (ImageView) view.findViewById(R.id.drawer_logo);

        // Multi-location apps show an "organization" drawable as the logo when the package has
        // one. getIdentifier returns 0 when it does not, and the logo is then left as inflated.
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            int defaultImg = 0;
            if (getContext() != null) {
                defaultImg = getResources()
                        .getIdentifier("organization", "drawable", getContext().getPackageName());
            }
            if(defaultImg != 0){
                logoView.setImageDrawable(ContextCompat.getDrawable(getContext()
                        .getApplicationContext(), defaultImg));
            }
        }  else {
            // Other app types keep a 24dp logo that is invisible but still takes up space, while
            // the separator is removed from the layout.
            logoView.getLayoutParams().height = Dev.get().dpToPix(24);
            logoView.setVisibility(View.INVISIBLE);
            logoSeparator.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps an open progress dialog from outliving the fragment.
        if(loadingDialog!=null)
            loadingDialog.dismiss();

        if(itemsList != null) {
            itemsList.removeAllViews();
        }
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // LeakCanary's RefWatcher, when present, is told to watch this fragment so it is
            // flagged if it is not garbage collected after destruction.
            RefWatcher refWatcher = MeridianApplication.getRefWatcher(activity);
            if(refWatcher != null) {
                refWatcher.watch(this);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the logout item and the app list follow the current user
        // profile and registered apps.
        populateMenu();
    }
}
