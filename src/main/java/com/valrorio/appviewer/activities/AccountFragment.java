/*
 * Shows either a login form or the signed-in user's profile, chosen by whether a user profile
 * exists when the view is created. Password login goes through UserSession.login, while SSO login
 * fetches a config and hands an AppAuth request to StartupActivity through pending intents.
 * Profile data reaches the views as an AccountEvent posted by fetchAccountInfo and handled on the
 * main thread by onUpdateUIEvent, which also fills the links list. The sharing switch posts start
 * and stop events whose handlers call LocationSharing; that service's listener callbacks,
 * registered in onStart and removed in onStop, close the progress dialogs and keep the switch in
 * step. Logging out first waits for location posting to stop when it is running.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.NameValueEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.requests.AccountInfoRequest;
import com.valrorio.appviewer.requests.LogoutRequest;
import com.valrorio.appviewer.requests.SsoConfigRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ImageUtils;
import com.valrorio.appviewer.utils.NotificationHelper;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As a LocationSharing.Listener, the fragment learns when location posting has started or stopped;
 * those callbacks close the matching progress dialog and set the switch.
 */
public class AccountFragment extends BaseFragment implements LocationSharing.Listener {

    /**
     * One shared instance serves both slide-in animations in showUserInfo.
     */
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    private ImageView avatarView;
    private TextView nameText;
    private RelativeLayout badgeShape;
    private AutofitTextView badgeText;
    private TextInputLayout moreInfoLayout;
    private TextInputEditText moreInfoEdit;
    private RecyclerView linksRecycler;
    private AccountAdapter accountAdapter;
    private RelativeLayout userInfoLayout;
    private TextView loginText;
    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    private Button loginButton;
    private Button guestButton;
    private Button createAccountButton;
    private Button forgotPasswordButton;
    /**
     * Assigned by SwitchViewHolder only when location sharing is enabled. It stays null until the
     * adapter has created that row, so every use checks it first.
     */
    private SwitchCompat shareSwitch;
    /**
     * Drives canShareLocation and so whether the revoke row is in the list. It is reset in
     * onStart, set by loadInvites and cleared after a successful revoke.
     */
    private boolean hasPendingInvites = false;
    private Button revokeInvitesButton;
    /**
     * Counts the delayed re-posts of StartSharingEvent while no location user is loaded yet; reset
     * to 0 on success or after the last retry.
     */
    private int sharingRetryCount = 0;
    /**
     * Held from the stop request until onPostingLocationUpdatesStopped dismisses it and sets it to
     * null.
     */
    private Dialog stopSharingDialog;
    /**
     * Held from the start request until onPostingLocationUpdatesStarted dismisses it and sets it
     * to null.
     */
    private Dialog startSharingDialog;
    private AlertDialog errorDialog;
    /**
     * Shared by the password and SSO login paths; replaced on each login click and dismissed by
     * the response handlers, the SSO paths or onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * Keeps the picked image while the storage permission is requested, so
     * onRequestPermissionsResult can start the crop afterwards.
     */
    private Uri pendingCropUri;
    /**
     * Set when onStart adds this fragment as a LocationSharing listener; onStop checks it before
     * removing the listener.
     */
    private boolean listenerRegistered;
    private SsoConfig ssoConfig;
    /**
     * Created on the first SSO login and reused after that; onDestroy disposes it.
     */
    private AuthorizationService authService;
    private Button logoutButton;

    /**
     * fetchAccountInfo takes its request context from this view, so it must only run after
     * onCreateView.
     */
    private View rootView;
    /**
     * Kept so onStop can cancel a user-info request that is still running.
     */
    private AccountInfoRequest accountRequest;

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Carries the loaded UserInfo from fetchAccountInfo to onUpdateUIEvent on the event bus.
     */
    private static class AccountEvent extends AppEvent {

        UserInfo account;

        private AccountEvent(UserInfo account) {
            this.account = account;
        }

        public static AccountEvent create(UserInfo account) {
            return new AccountEvent(account);
        }

        UserInfo getAccount() {
            return account;
        }
    }

    /**
     * Posted by the share switch when it is turned on, and re-posted after a delay while the
     * location user is still missing.
     */
    private static class StartSharingEvent extends AppEvent {
    }

    /**
     * Posted by the share switch when it is turned off. It has no effect unless the uploading
     * service is running.
     */
    private static class StopSharingEvent extends AppEvent {
    }

    /**
     * The logout request is sent without waiting for it, and a failure is only logged. The
     * session, the location-sharing state and the back stack are cleared in any case, and then the
     * account link is posted so navigation opens that page again.
     */
    private void logout(){
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountSettings().getLogoutUrl())) {
            new LogoutRequest.Builder().setContext(getContext()).setUrl(MeridianApplication.getCurrentApp().getAccountSettings().getLogoutUrl())
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            logger.error("Error logging out the user", error);
                        }
                    })
                    .build().sendRequest();
        }
        MeridianApplication.setUserSession(null);
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            if (getContext() != null) {
                LocationSharing.shared().stopPostingLocationUpdates(getContext());
            }
            // The current location user and the stored friends user are both cleared, and the
            // saved sharing preference is set back to true.
            LocationSharing.shared().setCurrentUser(null);
            WhitelabelPrefsManager.getInstance().setFriendsUser(null);
            WhitelabelPrefsManager.getInstance().setShareMyLocation(true);
        }

        if (getActivity() != null) {
            // A null name with POP_BACK_STACK_INCLUSIVE removes every entry on the back stack.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        LinkViewEvent.of(Link.account()).post();
    }

    /**
     * True only when invites are pending, location sharing is enabled and a location user exists.
     * The adapter uses it to add the revoke row, and RevokeInvitesViewHolder uses it to enable the
     * button.
     */
    private boolean canShareLocation() {
        return hasPendingInvites && MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getLocationUser() != null;
    }

    /**
     * Only acts before the first profile fill, while initialLoad is true. It parks both views
     * above their places so showUserInfo can slide them down. For a 200 px info block and 300 px
     * links list, the block moves to -200 and the list to -700.
     */
    private void hideUserInfo() {
        if (!initialLoad) {
            return;
        }

        userInfoLayout.setVisibility(View.INVISIBLE);
        linksRecycler.setVisibility(View.INVISIBLE);

        userInfoLayout.setTranslationY(-userInfoLayout.getHeight());
        linksRecycler.setTranslationY(-userInfoLayout.getHeight() * 2 - linksRecycler.getHeight());
    }

    private void showUserInfo() {
        userInfoLayout.setVisibility(View.VISIBLE);
        linksRecycler.setVisibility(View.VISIBLE);

        // The info block starts after 100 ms and runs for 400 ms. The list starts at 500 ms, just
        // as the block finishes, so the two slide in one after the other.
        userInfoLayout.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(decelerateInterpolator);
        linksRecycler.animate().translationY(0).setDuration(400).setStartDelay(500).setInterpolator(decelerateInterpolator);
    }

    /**
     * Returns null when the fragment has no context; fetchAccountInfo checks getActivity before it
     * calls this. The dialog cannot be dismissed by a back press or an outside touch, only by one
     * of its two buttons.
     */
    private AlertDialog createErrorDialog() {

        AlertDialog alertDialog = null;
        if (getContext() != null) {
            alertDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.account_error))
                    .setMessage(getResources().getString(R.string.account_error_loading))
                    .setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Logout from the error dialog also stops location posting first, when
                            // it is running.
                            logoutAfterStopSharing();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.wl_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            alertDialog.setCanceledOnTouchOutside(false);
        }
        return alertDialog;
    }

    /**
     * Fetches invites in the background. Each result sets hasPendingInvites, and a successful
     * result refreshes the adapter so the revoke row is added or removed.
     */
    private void loadInvites() {
        LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
            @Override
            public void onSuccess(List<Invite> invites) {
                // A null list and an empty list both count as having no pending invites.
                hasPendingInvites = invites != null && invites.size() != 0;
                if (accountAdapter != null) {
                    accountAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(LocationSharingException exception) {
                hasPendingInvites = false;
                logger.warn("Error retrieving invites", exception);
            }
        });
    }

    /**
     * The timer fires every 500 ms until the fragment is added. It cancels itself before showing
     * the notification, so the reminder is shown at most once per call. A fragment that has left
     * its activity is never added again, so its timer is cancelled without a reminder.
     */
    private void scheduleSharingReminder() {
        // java.util.Timer runs its task on its own background thread, not on the main thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAdded()) {
                    timer.cancel();
                    NotificationHelper.showLocationSharingNotification(getResources(), getActivity(), R.drawable.ic_friends_pausesharing, getString(R.string.friends_location_sharing_title),
                            getString(R.string.friends_location_sharing_notification_sharing_location), getString(R.string.friends_location_sharing_notification_sharing_location_explain),
                            getString(R.string.friends_location_sharing_pause_sharing));
                } else if (getActivity() == null) {
                    timer.cancel();
                }
            }
        }, 500, 500);
    }

    /**
     * Does nothing when the fragment has no activity, and it needs shareSwitch to be non-null.
     * Turning the switch on with Bluetooth enabled posts StartSharingEvent, and turning it off
     * posts StopSharingEvent.
     */
    private void setupShareSwitch() {
        final Activity activity = getActivity();
        if (activity != null) {
            shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // With Bluetooth off and no upload running, the switch is turned back off.
                        // That change re-enters this listener with false and posts
                        // StopSharingEvent, which has no effect because nothing is uploading. With
                        // Bluetooth off but an upload already running, nothing happens.
                        if (!Dev.isBluetoothEnabled(activity)) {
                            if (!LocationSharing.shared().isUploadingServiceRunning()) {
                                if (MeridianApplication.isLocationFeatureEnabled()) {
                                    // The Bluetooth message is shown only when the location
                                    // feature is enabled; the switch is reset either way.
                                    DialogUtils.createMessageDialog(activity, getString(R.string.friends_location_sharing_share_your_location),
                                            getString(R.string.friends_location_sharing_turn_ble_on)).show();
                                }
                                shareSwitch.setChecked(false);
                            }
                        } else {
                            new StartSharingEvent().post();
                        }
                    } else {
                        new StopSharingEvent().post();
                    }
                }
            });
        }
    }

    /**
     * When posting is running, a one-shot listener removes itself and logs out once posting has
     * stopped. If the context is null at that point, the stop is never requested, so the logout
     * waits for posting to stop some other way.
     */
    private void logoutAfterStopSharing() {
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.Listener listener = new LocationSharing.Listener() {
                @Override
                public void onFriendsUpdated(List<Friend> friends) {
                }

                @Override
                public void onPostingLocationUpdatesStarted() {
                }

                @Override
                public void onPostingLocationUpdatesStopped() {
                    LocationSharing.shared().removeListener(this);
                    logout();
                }
            };
            LocationSharing.shared().addListener(listener);
            if (getContext() != null) {
                LocationSharing.shared().stopPostingLocationUpdates(getContext());
            }
        } else {
            logout();
        }
    }

    /**
     * Asks for the app's SSO configs, which may come back over several pages. Only after the last
     * page is the first config used to start the login. When no config comes back, an error dialog
     * is shown; when the request fails, the failure is logged and the progress dialog is closed.
     */
    private void fetchSsoConfig() {
        new SsoConfigRequest.Builder().forApp(MeridianApplication.getCurrentApp().getAppInfo().getKey().getId(), false)
                .setListener(new MeridianRequest.PageListener<List<SsoConfig>>() {
                    // Belongs to this listener instance, so every fetch starts from an empty list
                    // and gathers the pages of that one request.
                    List<SsoConfig> pages = new ArrayList<>();

                    @Override
                    public void onResponse(List<SsoConfig> pages) {
                        this.pages.addAll(pages);
                    }

                    @Override
                    public void onComplete() {
                        if (pages.size() == 0) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (getActivity() != null) {
                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.account_error))
                                        .setMessage(getString(R.string.account_no_SSO_config))
                                        .setPositiveButton(getString(R.string.mr_ok), null)
                                        .create()
                                        .show();
                            }
                        } else {
                            // When several configs are returned, only the first one is used.
                            ssoConfig = pages.get(0);
                            logger.debug("Using sso %s", ssoConfig);
                            if (getActivity() != null) {
                                startSsoLogin(getActivity().getWindow().getDecorView(), ssoConfig);
                            }
                        }
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                logger.warn("Error getting SSO information", error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }).build().sendRequest();
    }
    /**
     * The link, which may be null, is stored under REDIRECT_TO. onViewCreated, the password login
     * response and startSsoLogin read it to decide where to navigate after login.
     */
    public static AccountFragment newInstance(@Nullable Link link) {
        AccountFragment f = new AccountFragment();
        Bundle b = f.getArguments() != null ? f.getArguments() : new Bundle();
        b.putSerializable("REDIRECT_TO", link);
        f.setArguments(b);
        return f;
    }

    /**
     * The parameters hide the fields of the same names. A dialog is dismissed only while the
     * fragment has an activity and the dialog is showing, and the fields themselves are not
     * cleared.
     */
    private void dismissDialogs(Dialog startDialog, Dialog stopSharingDialog) {
        if (getActivity() != null) {
            if (startDialog != null && startDialog.isShowing()) {
                startDialog.dismiss();
            }
            if (stopSharingDialog != null && stopSharingDialog.isShowing()) {
                stopSharingDialog.dismiss();
            }
        }
    }


    /**
     * Builds an authorization-code request from the config's endpoints, with a redirect URI made
     * of the app's URL scheme plus "://oauth". It then lets AppAuth open the login, so the result
     * reaches StartupActivity through one of two pending intents.
     */
    private void startSsoLogin(View v, SsoConfig ssoConfig) {
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(ssoConfig.getAuthEndpoint()),
                Uri.parse(ssoConfig.getTokenEndpoint()),
                null);
        String clientId = ssoConfig.getClientId();
        Uri redirectUri = Uri.parse(getString(R.string.url_scheme) + "://oauth");
        AuthorizationRequest.Builder builder;
        try {
            // If the builder rejects the config, an error dialog explains that there is no SSO
            // config, and the progress dialog closes when it is acknowledged.
            builder = new AuthorizationRequest.Builder(
                    serviceConfig,
                    clientId,
                    "code",
                    redirectUri);
        } catch (Exception e) {
            logger.error("Error starting SSO", e);
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(getString(R.string.account_error))
                        .setMessage(getString(R.string.account_no_SSO_config))
                        .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
            return;
        }

        // The three scopes are passed as a single space-separated element.
        builder.setScopes(new String[] {"openid profile email"});

        // A prompt is added to the request only when one has been saved in the preferences.
        String prompt = WhitelabelPrefsManager.getInstance().getSsoPrompt();
        if (prompt != null) {
            builder.setPrompt(prompt);
        }

        AuthorizationRequest request = builder.build();
        if (authService == null) {
            if (getActivity()  == null) return;
            authService = new AuthorizationService(getActivity());
        }

        Intent postAuthorizationIntent = new Intent(v.getContext(), StartupActivity.class);
        postAuthorizationIntent.setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
        // The config goes along as JSON so StartupActivity has it when the authorization response
        // arrives.
        postAuthorizationIntent.putExtra("SSO_CONFIG", ssoConfig.toJson().toString());
        if (getArguments() != null){
            Link onSuccessRedirect = (Link)getArguments().getSerializable("REDIRECT_TO");
            if (onSuccessRedirect != null) {
                Bundle bundle = new Bundle();
                // When a redirect link was given, its page type ordinal, id and title are passed
                // as plain extras so StartupActivity can open that page after login.
                bundle.putBoolean("REDIRECT_TO", true);
                bundle.putInt("PAGE_TYPE", onSuccessRedirect.getPageType().ordinal());
                bundle.putString("PAGE_ID", onSuccessRedirect.getId());
                bundle.putString("PAGE_NAME", onSuccessRedirect.getTitle());
                postAuthorizationIntent.putExtras(bundle);
            }
        }
        // Both pending intents use request.hashCode() as their request code. They stay distinct
        // because their actions differ, and PendingIntent matching compares actions.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                v.getContext(), request.hashCode(), postAuthorizationIntent, 0);

        Intent failureIntent = new Intent(v.getContext(), StartupActivity.class);
        failureIntent.setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE");
        PendingIntent failurePendingIntent = PendingIntent.getActivity(v.getContext(), request.hashCode(), failureIntent, 0);

        authService.performAuthorizationRequest(request, pendingIntent, failurePendingIntent);
        // The progress dialog is closed once the authorization request has been handed off. The
        // result comes back to StartupActivity through the pending intents, not to this fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Crops the image to a 1:1 oval and writes it as JPEG at quality 40. The result comes back
     * through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCrop(Uri uri) {
        if (getContext() == null) return;
        CropImage.activity(uri).setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(40)
                .start(getContext(), this);
    }

    /**
     * A focused field is tinted with the app's primary colour and a field that loses focus turns
     * light grey. When the fragment is detached, the grey tint is skipped.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int color;
            if (hasFocus) {
                color = MeridianApplication.getCurrentApp().getColors().getPrimaryColor();
            } else {
                if (getActivity() == null) return;
                color = ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_lighter);
            }
            ViewUtils.setTintColor(v, color);
        }
    };

    /**
     * Binds and sets up every login view. The e-mail hint may be swapped for a string resource
     * named after the configured login label, and the create-account and forgot-password buttons
     * are hidden when their URLs are invalid.
     */
    private void initLoginViews(final View root) {
        loginText = (TextView) root.findViewById(R.id.facc_login_text);
        loginText.setText(MeridianApplication.getCurrentApp().getAccountSettings().getLoginText());

        emailField = (TextInputEditText) root.findViewById(R.id.facc_email);
        TextInputLayout emailInputLayout = (TextInputLayout) root.findViewById(R.id.facc_inputlayout_email);
        if (MeridianApplication.getCurrentApp().getAccountSettings() != null && !Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getAccountSettings().getLoginNameLabel())) {
            // For the label "Student Number " this gives "student number ", then "student number",
            // then "student_number", so the lookup is for "account_student_number_hint".
            String id = "account_" + MeridianApplication.getCurrentApp().getAccountSettings().getLoginNameLabel().toLowerCase().trim().replace(" ", "_") + "_hint";

            int resId = getResources().getIdentifier(id, "string", emailInputLayout.getContext().getPackageName());
            // A result of 0 means no string has that name, and the layout keeps its default hint.
            if (resId != 0) {
                emailInputLayout.setHint(getString(resId));
            }
        }
        passwordField = (TextInputEditText) root.findViewById(R.id.facc_password);
        loginButton = (Button) root.findViewById(R.id.facc_login_button);
        ViewUtils.setTintColor(loginButton, MeridianApplication.getCurrentApp().getColors().getAccentColor());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = DialogUtils.createProgressDialog(loginButton.getContext(), getString(R.string.loading));
                progressDialog.show();
                // The keyboard is hidden using the password field's window token before any
                // network call is made.
                InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                }

                if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
                    WhitelabelPrefsManager.getInstance().setShareMyLocation(true);
                    // With SSO the typed fields are not read at all; the config fetch goes on to
                    // startSsoLogin.
                    fetchSsoConfig();
                } else {

                    // The e-mail is trimmed; the password is sent as typed, spaces at its ends
                    // included.
                    final String email = emailField.getText().toString().trim();
                    final String password = passwordField.getText().toString();

                    emailField.clearFocus();
                    passwordField.clearFocus();
                    // A null session means the login failed: the session is cleared, and an error
                    // dialog appears if the fragment is still attached.
                    UserSession.login(loginText.getContext(), email, password, new MeridianRequest.Listener<UserSession>() {
                        @Override
                        public void onResponse(UserSession userSession) {
                            progressDialog.dismiss();
                            if (userSession != null) {
                                MeridianApplication.setUserSession(userSession);
                                // The token refresh is scheduled as the login barrier does it.
                                if (userSession.getExpiresAt() > 0) {
                                    // expiresAt is compared with System.currentTimeMillis, so it
                                    // is taken as epoch milliseconds. A session expiring in ten
                                    // minutes gives a delay of 600000.
                                    SsoHelper.startRefreshTokenJob(loginText.getContext().getApplicationContext(), userSession.getExpiresAt() - System.currentTimeMillis());
                                }
                                // The e-mail and password are posted as they were sent, before
                                // both fields are cleared.
                                NameValueEvent.of(email, password).post();
                                emailField.setText("");
                                passwordField.setText("");
                                // After login, navigation goes to the redirect link when one was
                                // given and to the account page otherwise.
                                LinkViewEvent.of(getArguments()!=null && getArguments().getSerializable("REDIRECT_TO")!=null ? (Link)getArguments().getSerializable("REDIRECT_TO") : Link.account()).post();
                            } else {
                                MeridianApplication.setUserSession(null);
                                if (isAdded()) {
                                    DialogUtils.createMessageDialog(loginText.getContext(), getString(R.string.account_error), getString(R.string.account_error_logging_in)).show();
                                }
                            }
                        }
                    });
                }
            }
        });

        guestButton = (Button) root.findViewById(R.id.facc_guest_button);
        guestButton.setTextColor(MeridianApplication.getCurrentApp().getColors().getAccentColor());
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest button opens the profile link, and it is only shown when location
                // sharing is enabled.
                LinkViewEvent.of(Link.profile()).post();
            }
        });

        if (!MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            guestButton.setVisibility(View.GONE);
        }

        createAccountButton = (Button) root.findViewById(R.id.facc_create_account);
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountSettings().getCreateAccountUrl())) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the configured create-account URL as a hosted web page titled with the
                    // create-account string.
                    LinkViewEvent.of(Link.forWebPage(getString(R.string.account_create_account), MeridianApplication.getCurrentApp().getAccountSettings().getCreateAccountUrl(), Link.Mode.HOSTED)).post();
                }
            });
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton = (Button) root.findViewById(R.id.facc_forgot_password);
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountSettings().getForgotPasswordUrl())) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the configured forgot-password URL as a hosted web page titled with
                    // the forgot-password string.
                    LinkViewEvent.of(Link.forWebPage(getString(R.string.account_forgot_password), MeridianApplication.getCurrentApp().getAccountSettings().getForgotPasswordUrl(), Link.Mode.HOSTED)).post();
                }
            });
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }

        TextInputLayout passwordInputLayout = (TextInputLayout) root.findViewById(R.id.facc_inputlayout_password);
        // With SSO the input fields are made INVISIBLE, not GONE, so they keep their space in the
        // layout, and they get no focus tinting.
        if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
            emailInputLayout.setVisibility(View.INVISIBLE);
            passwordInputLayout.setVisibility(View.INVISIBLE);
        } else {
            emailInputLayout.setVisibility(View.VISIBLE);
            passwordInputLayout.setVisibility(View.VISIBLE);
            emailField.setOnFocusChangeListener(focusChangeListener);
            passwordField.setOnFocusChangeListener(focusChangeListener);
        }
    }

    /**
     * Binds the profile views and attaches the adapter before any account data exists. Until then
     * the list holds only the switch and logout rows, plus the revoke row when canShareLocation is
     * true.
     */
    private void initProfileViews(final View v) {
        userInfoLayout = (RelativeLayout) v.findViewById(R.id.facc_userinfo);
        avatarView = (ImageView) v.findViewById(R.id.facc_avatar);
        nameText = (TextView) v.findViewById(R.id.facc_name);
        badgeShape = (RelativeLayout) v.findViewById(R.id.facc_badge_shape);
        badgeShape.setBackgroundColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
        badgeText = (AutofitTextView) v.findViewById(R.id.facc_badge);
        moreInfoLayout = (TextInputLayout) v.findViewById(R.id.facc_inputlayout_more_info);
        moreInfoEdit = (TextInputEditText) v.findViewById(R.id.facc_more_info);

        linksRecycler = (RecyclerView) v.findViewById(R.id.facc_links);
        linksRecycler.setLayoutManager(new LinearLayoutManager(linksRecycler.getContext()));
        accountAdapter = new AccountAdapter();
        linksRecycler.setAdapter(accountAdapter);

        // Shows the location user's photo, or the default avatar when there is none, until account
        // info arrives with an image URL.
        loadAvatar(null);
    }

    /**
     * A valid photo URL on the location user takes precedence over the URL from account info. When
     * sharing is enabled, every call replaces the avatar's click listener, and the listener keeps
     * the user read at that call.
     */
    private void loadAvatar(String url) {
        final User currentUser = MeridianApplication.getLocationUser();
        if (currentUser != null && ValidationUtils.isValidUrl(currentUser.getPhotoURL())) {
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext()).load(currentUser.getPhotoURL()).bitmapTransform(new CropCircleTransformation(Glide.get(avatarView.getContext()).getBitmapPool())).into(avatarView);
            }
        } else {
            showAvatar(url);
        }
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  String[] items;
                                                  // The remove option is offered only when the user
                                                  // has a valid photo. In the list, index 0 picks a
                                                  // new picture and index 1 removes the current one.
                                                  if (currentUser != null && ValidationUtils.isValidUrl(currentUser.getPhotoURL())) {
                                                      items = new String[]{getString(R.string.friends_location_sharing_select_picture), getString(R.string.friends_location_sharing_remove)};
                                                  } else {
                                                      items = new String[]{getString(R.string.friends_location_sharing_select_picture)};
                                                  }
                                                  DialogUtils.createListDialog(v.getContext(), items, new DialogUtils.DialogActionListener() {
                                                      @Override
                                                      public void onItemSelected(int which) {
                                                          if (which == 0) {
                                                              if (getContext() != null) {
                                                                  // The picked image comes back through
                                                                  // onActivityResult with
                                                                  // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                                                                  CropImage.startPickImageActivity(getContext(), AccountFragment.this);
                                                              }
                                                          } else if (which == 1) {
                                                              LocationSharing.shared().removeUserPhoto(new LocationSharing.Callback<User>() {
                                                                  @Override
                                                                  public void onSuccess(User updatedUser) {
                                                                      WhitelabelPrefsManager.getInstance().setFriendsUser(updatedUser);
                                                                      // Reloading account info posts a new AccountEvent,
                                                                      // which calls loadAvatar again with the updated
                                                                      // user.
                                                                      fetchAccountInfo();
                                                                  }

                                                                  @Override
                                                                  public void onError(LocationSharingException exception) {
                                                                      logger.error("Error deleting users image", exception);
                                                                  }
                                                              });
                                                          }
                                                      }
                                                  }).show();
                                              }
                                          }
            );
        }
    }

    /**
     * A non-empty URL gets an oval background in the primary colour behind the circle-cropped
     * image. An empty or null URL clears the background and shows the bundled default avatar.
     */
    private void showAvatar(String imageUrl) {
        if (!Strings.isNullOrEmpty(imageUrl)) {
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.getPaint().setStrokeWidth(Dev.get().dpToPix(4));
            drawable.getPaint().setColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
            avatarView.setBackground(drawable);
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext()).load(imageUrl).bitmapTransform(new CropCircleTransformation(Glide.get(avatarView.getContext()).getBitmapPool())).into(avatarView);
            }
        } else {
            avatarView.setBackground(null);
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext()).load(Integer.valueOf(R.drawable.ic_account_avatar)).into(avatarView);
            }
        }
    }

    /**
     * Uploads only when the profile views exist, the URI is non-null and location sharing is
     * enabled. The progress dialog here is a local variable that hides the field of the same name.
     */
    public void uploadPhoto(Uri uri) {
        if (avatarView != null && uri != null && MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            final ProgressDialog progressDialog = DialogUtils.createProgressDialog(getContext(), getString(R.string.friends_location_sharing_uploading_photo));
            progressDialog.show();
            LocationSharing.shared().uploadUserPhoto(avatarView.getContext(), uri, new LocationSharing.Callback<User>() {
                @Override
                public void onSuccess(User updatedUser) {
                    // The updated user is saved even after the fragment has detached. The dialog
                    // is closed and the info reloaded only while the fragment is still added.
                    WhitelabelPrefsManager.getInstance().setFriendsUser(updatedUser);
                    if (isAdded()) {
                        progressDialog.dismiss();
                        fetchAccountInfo();
                    }
                }

                @Override
                public void onError(LocationSharingException exception) {
                    logger.error("Error uploading users image", exception);
                    if (isAdded()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread and has no effect while the uploading service is running. Without a
     * current location user, it retries by re-posting itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountStartSharingEvent(StartSharingEvent event) {
        if (!LocationSharing.shared().isUploadingServiceRunning()) {
            if (LocationSharing.shared().getCurrentUser() == null) {
                // Need to retry loading the user, otherwise we won't be able to share the location
                if (sharingRetryCount < 3) {
                    // The Handler is bound to the main looper, because this handler is delivered
                    // on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new StartSharingEvent().post();
                        }
                    }, 500);
                    sharingRetryCount++;
                } else {
                    sharingRetryCount = 0;
                    if (shareSwitch != null) {
                        // Turning the switch off here posts StopSharingEvent, which has no effect
                        // because nothing is uploading.
                        shareSwitch.setChecked(false);
                    }
                }
                return;
            }
            sharingRetryCount = 0;

            WhitelabelPrefsManager.getInstance().setShareMyLocation(true);
            // The dialog stays open until onPostingLocationUpdatesStarted dismisses it.
            startSharingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_starting_location_sharing_service));
            startSharingDialog.show();
            loadInvites();

            if (getActivity() != null) {
                // The app key is set here only when none is set yet; onStart always sets it.
                if (LocationSharing.shared().getAppKey() == null) {
                    LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());
                }
                LocationSharing.shared().startPostingLocationUpdates(getActivity());
            }
        }
    }

    /**
     * Runs on the main thread, and only when posting is running. It saves the preference as off
     * and keeps a progress dialog open until onPostingLocationUpdatesStopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountStopSharingEvent(StopSharingEvent event) {
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            WhitelabelPrefsManager.getInstance().setShareMyLocation(false);
            stopSharingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_stopping_sharing));
            stopSharingDialog.show();
            if (getActivity() != null) {
                LocationSharing.shared().stopPostingLocationUpdates(getActivity());
            }
        }
    }

    /**
     * Only successful results are handled, and only while a context exists. Three request codes
     * lead to the crop: 1234 resizes the image first, the picker result may ask for storage
     * permission first, and the crop result is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && getContext() != null) {
            logger.debug("And it's ok with code %s", requestCode);
            if (requestCode == 1234) {
                Uri selectedImage = data.getData();
                // start cropping activity for pre-acquired image saved on the device
                CropImage.activity(ImageUtils.resizeAndCompressImage(getContext().getContentResolver(), selectedImage))
                        .start(getContext(), this);
            }

            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri uri = CropImage.getPickImageResultUri(getContext(), data);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isReadExternalStoragePermissionsRequired(getContext(), uri)) // For API >= 23 we need to check specifically that we have permissions to read external storage.
                {
                    // The URI is kept so onRequestPermissionsResult can start the crop once the
                    // user has answered.
                    pendingCropUri = uri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already granted, can start cropping
                    startCrop(uri);
                }
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped file's URI is passed to uploadPhoto, which sends it as the location
                // user's photo.
                uploadPhoto(CropImage.getActivityResult(data).getUri());
            }
        }

    }

    /**
     * The layout is chosen by whether a user profile exists. onViewCreated makes the same check to
     * decide which views to set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MeridianApplication.getUserProfile() == null) {
            rootView = inflater.inflate(R.layout.fragment_account_login, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                // A horizontal scale of -1 mirrors the badge triangle for right-to-left locales.
                rootView.findViewById(R.id.facc_badge_triangle).setScaleX(-1);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authService != null) {
            // Releases the AppAuth service created in startSsoLogin.
            authService.dispose();
        }
    }

    /**
     * Required by the listener interface; the friends list is not used here.
     */
    @Override
    public void onFriendsUpdated(List<Friend> friends) {

    }

    /**
     * Closes the start dialog, calling dismiss only while the fragment is added, and clears the
     * field in both cases. Checking the switch fires its listener only when the state changes; the
     * StartSharingEvent that follows has no effect while the service reports it is running. It
     * then schedules the sharing notification.
     */
    @Override
    public void onPostingLocationUpdatesStarted() {
        if (startSharingDialog != null) {
            if (isAdded()) {
                startSharingDialog.dismiss();
            }
            startSharingDialog = null;
        }
        if (shareSwitch != null) {
            shareSwitch.setChecked(true);
        }
        scheduleSharingReminder();
    }

    /**
     * Closes the stop dialog in the same way, turns the switch off and saves the preference as
     * off. If the switch was on, its listener posts StopSharingEvent, which has no effect unless
     * posting is still running.
     */
    @Override
    public void onPostingLocationUpdatesStopped() {
        if (stopSharingDialog != null) {
            if (isAdded()) {
                stopSharingDialog.dismiss();
            }
            stopSharingDialog = null;
        }
        if (shareSwitch != null) {
            shareSwitch.setChecked(false);
        }
        WhitelabelPrefsManager.getInstance().setShareMyLocation(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // An empty result, as when the request is cancelled, counts as denied and shows the
            // toast, as does a missing pending URI.
            boolean permitted = pendingCropUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permitted) {
                // required permissions granted, start crop image activity
                startCrop(pendingCropUri);
            } else {
                if (getContext() != null) {
                    Toast.makeText(getContext().getApplicationContext(), getString(R.string.permissions_cancel), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the account screen to analytics each time the fragment resumes.
        MeridianAnalytics.screen("account");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener and app key are set up before any sharing call below.
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            LocationSharing.shared().addListener(this);
            listenerRegistered = true;
            LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());
        }

        // Cleared so a stale value cannot add the revoke row before the invites have been
        // reloaded.
        hasPendingInvites = false;
        if (MeridianApplication.getUserProfile() != null) {
            // If location sharing is enabled, load pending invites
            if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
                loadInvites();
            }
            // Turned on here and turned off again when fetchAccountInfo posts its result or its
            // error.
            ToggleEvent.on().post();
            fetchAccountInfo();

            // On the first start the switch row does not exist yet, so this re-attaches the
            // listener that onStop removed.
            if (shareSwitch != null) {
                setupShareSwitch();
            }
        }
    }

    /**
     * Cancels the account request, detaches the switch and LocationSharing listeners, closes every
     * open dialog and posts ToggleEvent.off.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (accountRequest != null) {
            accountRequest.cancel();
        }
        if (shareSwitch != null) {
            // With the listener gone, setChecked calls made while stopped post no sharing events.
            shareSwitch.setOnCheckedChangeListener(null);
        }
        if (listenerRegistered) {
            LocationSharing.shared().removeListener(this);
        }
        if (errorDialog != null && getActivity() != null) {
            errorDialog.dismiss();
        }
        dismissDialogs(startSharingDialog, stopSharingDialog);
        ToggleEvent.off().post();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread. On the first call the views are hidden, filled and then slid in,
     * and initialLoad is cleared so later calls update the views in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(AccountEvent accountEvent) {

        hideUserInfo();

        nameText.setText(accountEvent.getAccount().getName());

        // The badge is hidden when it is null, empty or the literal text "null".
        if (Strings.isNullOrEmpty(accountEvent.getAccount().getBadge()) || "null".equals(accountEvent.getAccount().getBadge())) {
            badgeShape.setVisibility(View.GONE);
        } else {
            badgeText.setText(accountEvent.getAccount().getBadge());
            badgeShape.setVisibility(View.VISIBLE);
        }

        loadAvatar(accountEvent.getAccount().getImageUrl());

        if (!Strings.isNullOrEmpty(accountEvent.getAccount().getInfo())) {
            moreInfoLayout.setVisibility(View.VISIBLE);
            moreInfoEdit.setText(accountEvent.getAccount().getInfo());

        } else {
            moreInfoLayout.setVisibility(View.GONE);
        }

        accountAdapter.setAccount(accountEvent.getAccount());
        accountAdapter.notifyDataSetChanged();

        if (shareSwitch != null) {
            // Setting the saved preference fires the switch listener when the state changes. For
            // example, true on an unchecked switch with Bluetooth on posts StartSharingEvent.
            boolean shouldShare = WhitelabelPrefsManager.getInstance().isShareMyLocation();
            shareSwitch.setChecked(shouldShare);
        }

        showUserInfo();
        initialLoad = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarTitle(getString(R.string.account_account));

        if (MeridianApplication.getUserProfile() == null) {
            initLoginViews(view);
        } else {
            // When the user is already logged in, a redirect link is followed at once, before the
            // profile views are set up.
            if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO")!=null) {
                LinkViewEvent.of((Link) getArguments().getSerializable("REDIRECT_TO")).post();
            }
            initProfileViews(view);
        }
    }

    /**
     * With SSO the cached app user is posted with no network call; if there is none, nothing is
     * posted and ToggleEvent.off is not sent. Without SSO, the user-info URL is requested; if no
     * URL is configured, nothing happens.
     */
    public void fetchAccountInfo() {
        if (MeridianApplication.getCurrentApp().isSsoEnabled()){
            if(MeridianApplication.getAppUser() != null)
            {
               AccountEvent.create(MeridianApplication.getAppUser()).post();
               ToggleEvent.off().post();
            }

        } else if (!Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getAccountSettings().getUserInfoUrl())) {
            accountRequest = new AccountInfoRequest.Builder()
                    .setUrl(MeridianApplication.getCurrentApp().getAccountSettings().getUserInfoUrl())
                    .setContext(rootView.getContext())
                    .setListener(new MeridianRequest.Listener<UserInfo>() {
                        @Override
                        public void onResponse(UserInfo userInfo) {
                            AccountEvent.create(userInfo).post();
                            ToggleEvent.off().post();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {

                        @Override
                        public void onError(Throwable error) {
                            if (getActivity() != null) {
                                errorDialog = createErrorDialog();
                                errorDialog.show();
                                // getButton is called after show(), when the dialog's buttons
                                // exist; the logout button is given the warning colour.
                                errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
                            }
                            logger.error("Error retrieving info", error);
                            ToggleEvent.off().post();
                        }
                    }).build();
            accountRequest.sendRequest();
        }
    }

    /**
     * Rows are laid out as all links first, then the switch, then the revoke row when
     * canShareLocation is true, then logout. With 2 links and sharing possible there are 5 rows: 0
     * and 1 are links, 2 the switch, 3 revoke and 4 logout. Without sharing there are 4, and
     * logout moves to 3.
     */
    private class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private UserInfo account;

        @Override
        public int getItemViewType(int position) {
            // A null account or null links list counts as zero links.
            int linkCount = account != null && account.getLinks() != null ? account.getLinks().size() : 0;
            if (linkCount > 0 && position < linkCount) {
                return VIEW_TYPE_LINK;
            } else if (position - linkCount == 0) {
                return VIEW_TYPE_SWITCH;
            } else if (canShareLocation() && position - linkCount == 1) {
                return VIEW_TYPE_REVOKE;
            } else {
                return VIEW_TYPE_LOGOUT;
            }
        }

        private final int VIEW_TYPE_LINK = 0;
        private final int VIEW_TYPE_SWITCH = 1;
        private final int VIEW_TYPE_REVOKE = 2;
        private final int VIEW_TYPE_LOGOUT = 3;

        void setAccount(UserInfo account) {
            this.account = account;
        }

        @Override
        public int getItemCount() {
            // switch and logout rows are always shown
            int itemCount = 2;
            if (canShareLocation()) {
                itemCount++;
            }
            // Added to the fixed rows: 2 or 3, plus the number of links.
            return (account != null && account.getLinks() != null ? account.getLinks().size() : 0) + itemCount;
        }

        /**
         * Only link rows are bound per position. Links come first, so the position is also the
         * link's index; the other rows are set up in their holder constructors.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_LINK) {
                LinkViewHolder linkViewHolder = (LinkViewHolder) holder;
                final Link link = account.getLinks().get(position);
                linkViewHolder.linkNameView.setText(link.getTitle());
                linkViewHolder.linkNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkViewEvent.of(link).post();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_SWITCH) {
                return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_switch_item, parent, false));
            } else if (viewType == VIEW_TYPE_REVOKE) {
                return new RevokeInvitesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_revoke_invites_item, parent, false));
            } else if (viewType == VIEW_TYPE_LOGOUT) {
                return new LogoutViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_logout_item, parent, false));
            } else {
                return new LinkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_links_item, parent, false));
            }
        }

        class LinkViewHolder extends RecyclerView.ViewHolder {

            TextView linkNameView;

            LinkViewHolder(View itemView) {
                super(itemView);
                linkNameView = (TextView) itemView.findViewById(R.id.facc_link_name);
                linkNameView.setTextColor(MeridianApplication.getCurrentApp().getColors().getAccentColor());
            }
        }

        /**
         * Colours the switch from the app's primary colour and assigns the fragment's shareSwitch
         * field, so the most recently created switch row is the one the fragment controls. When
         * sharing is disabled, a local variable of the same name hides the switch and the field is
         * left null.
         */
        class SwitchViewHolder extends RecyclerView.ViewHolder {

            SwitchViewHolder(View itemView) {
                super(itemView);

                // The first state matches an unchecked switch, using the negated attribute, and
                // the second a checked one; the colour arrays follow the same order.
                int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked},};
                int[] thumbColors = new int[]{
                        ContextCompat.getColor(itemView.getContext(), R.color.appviewer_text_grey_lighter),
                        MeridianApplication.getCurrentApp().getColors().getPrimaryColor()
                };

                // An alpha of 128 out of 255 draws the checked track at about half opacity.
                int trackColorA100 = ColorUtils.setAlphaComponent(MeridianApplication.getCurrentApp().getColors().getPrimaryColor(), 128);
                int[] trackColors = new int[]{
                        ContextCompat.getColor(itemView.getContext(), R.color.appviewer_text_grey_light),
                        trackColorA100
                };

                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                    shareSwitch = (SwitchCompat) itemView.findViewById(R.id.facc_share_switch);
                    shareSwitch.setTrackTintList(new ColorStateList(states, trackColors));
                    shareSwitch.setThumbTintList(new ColorStateList(states, thumbColors));
                    setupShareSwitch();

                    // restore the saved switch state when the app user is already known
                    if (MeridianApplication.getCurrentApp().isSsoEnabled() && MeridianApplication.getAppUser() != null){
                        shareSwitch.setChecked(WhitelabelPrefsManager.getInstance().isShareMyLocation());
                    }
                } else {
                    TextView shareText = (TextView) itemView.findViewById(R.id.facc_switch_text);
                    shareText.setVisibility(View.GONE);
                    SwitchCompat shareSwitch = (SwitchCompat) itemView.findViewById(R.id.facc_share_switch);
                    shareSwitch.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Assigns the fragment's revokeInvitesButton field and wires the button only when
         * canShareLocation is true. A confirmed revoke shows progress; success clears
         * hasPendingInvites and refreshes the adapter, which removes this row.
         */
        class RevokeInvitesViewHolder extends RecyclerView.ViewHolder {

            RevokeInvitesViewHolder(View itemView) {
                super(itemView);

                revokeInvitesButton = (Button) itemView.findViewById(R.id.facc_revoke_invites);
                if (canShareLocation()) {
                    revokeInvitesButton.setVisibility(View.VISIBLE);
                    revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.account_revoke_invitations_dialog_title));
                            builder.setMessage(getString(R.string.account_revoke_invitations_dialog_message));
                            builder.setPositiveButton(R.string.account_revoke_invitations_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    final Dialog loadingDialog = DialogUtils.createProgressDialog(revokeInvitesButton.getContext(), getString(R.string.account_location_sharing_revoking));
                                    loadingDialog.show();

                                    LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            loadingDialog.dismiss();
                                            if (getView() != null) {
                                                Snackbar.make(getView(), getString(R.string.account_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
                                            }
                                            hasPendingInvites = false;
                                            accountAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onError(LocationSharingException exception) {
                                            loadingDialog.dismiss();
                                            if (getView() != null) {
                                                Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
                                            }
                                            // On failure hasPendingInvites is left unchanged, so
                                            // the row stays in the list.
                                            logger.error("Error revoking invites", exception);
                                        }
                                    });
                                }
                            });

                            builder.setNegativeButton(R.string.mr_cancel, null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            // The button colours are set after show(), when the dialog's buttons
                            // exist: warning for revoke, primary for cancel.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(v.getContext(), R.color.appviewer_warning_color));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
                        }
                    });
                }
            }
        }

        class LogoutViewHolder extends RecyclerView.ViewHolder {

            LogoutViewHolder(View itemView) {
                super(itemView);

                // The button is always shown, and it logs out through logoutAfterStopSharing so
                // that location posting stops first.
                logoutButton = (Button) itemView.findViewById(R.id.facc_logout_button);
                logoutButton.setVisibility(View.VISIBLE);
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutAfterStopSharing();
                    }
                });
            }
        }
    }
}
