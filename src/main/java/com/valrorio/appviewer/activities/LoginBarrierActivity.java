/*
 * Shows a full-screen login page styled from the app's branding: a sized logo, a background image
 * or plain color under a dark overlay, and labels from the account config. The login button sends
 * the credentials through UserSession.login. On success it stores the session, schedules a token
 * refresh when the session expires, and posts a credentials event. It then posts a navigation
 * event that carries any deep link. On failure it clears the session and shows an alert. The
 * create-account and forgot-password buttons open configured external URLs, and both are hidden
 * when there is no account config.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.NameValueEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.leakcanary.RefWatcher;

public class LoginBarrierActivity extends BaseActivity {
    ImageView logoView;
    ImageView backgroundView;
    RelativeLayout backgroundTopLayer;
    TextInputEditText emailInput;
    TextInputLayout emailLayout;
    TextInputEditText passwordInput;
    Button loginButton;
    TextView loginText;
    Button createAccountButton;
    Button forgotPasswordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_barrier);
        logoView = (ImageView) findViewById(R.id.lb_logo);
        backgroundView = (ImageView) findViewById(R.id.lb_background);
        backgroundTopLayer = (RelativeLayout) findViewById(R.id.lb_background_top_layer);

        // Lets the layout extend under the status bar. With the transparent color set next, the
        // background image shows through it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        int color = ContextCompat.getColor(getApplicationContext(), R.color.transparent);
        ViewUtils.setStatusBarColor(this, color);

        // Only a valid logo URL is loaded. The logo is sized to half the screen width and a tenth
        // of its height; for example, 1080 by 1920 pixels gives 540 by 192.
        if (ValidationUtils.isValidUrl(MeridianApplication.getApp().getTheme().getLogoUrl())) {
            Integer[] screenSize = ViewUtils.getScreenSize(logoView.getContext());
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];

            int logoWidth = (int) Math.round(screenWidth * 0.5);
            int logoHeight = (int) Math.round(screenHeight * 0.1);

            Glide.with(getApplicationContext())
                    .load(MeridianApplication.getApp().getTheme().getLogoUrl())
                    .override(logoWidth, logoHeight)
                    .into(logoView);
        } else {
            // With no usable logo, a 64 dp minimum height keeps the space the logo would take in
            // the layout.
            logoView.setMinimumHeight(Dev.get().dpToPix(64));
        }

        if (ValidationUtils.isValidUrl(MeridianApplication.getApp().getBranding().getBackgroundImageUrl())) {
            // thumbnail(0.1f) makes Glide show a copy at a tenth of the size first, while the full
            // image loads.
            Glide.with(getApplicationContext())
                    .load(MeridianApplication.getApp().getBranding().getBackgroundImageUrl())
                    .thumbnail(0.1f)
                    .into(backgroundView);
        } else {
            // Falls back to the theme's primary color when there is no valid background image URL.
            backgroundView.setBackgroundColor(MeridianApplication.getApp().getTheme().getPrimaryColor());
        }

        // Alpha 179 of 255 is about 70 percent opaque black, which darkens the background under
        // the white login text.
        backgroundTopLayer.setBackgroundColor(Color.argb(179, 0, 0, 0));

        loginText = (TextView) findViewById(R.id.lb_login_text);
        // Without an account config, the login text from the layout is kept.
        if (MeridianApplication.getApp() != null && MeridianApplication.getApp().getAccountConfig() != null)
            loginText.setText(MeridianApplication.getApp().getAccountConfig().getLoginText());

        emailInput = (TextInputEditText) findViewById(R.id.lb_email);
        emailLayout = (TextInputLayout) findViewById(R.id.lb_inputlayout_email);
        if (MeridianApplication.getApp() != null && MeridianApplication.getApp().getAccountConfig() != null && !Strings.isNullOrEmpty(MeridianApplication.getApp().getAccountConfig().getLoginNameLabel())) {
            // Builds a string resource name from the configured label: lowercased, trimmed, and
            // each space turned into an underscore. For example, "Student ID" becomes
            // account_student_id_hint.
            String emailHintKey = "account_" + MeridianApplication.getApp().getAccountConfig().getLoginNameLabel()
                    .toLowerCase()
                    .trim()
                    .replace(" ", "_") + "_hint";

            int emailHintResId = getResources().getIdentifier(
                    emailHintKey,
                    "string",
                    emailInput.getContext().getPackageName()
            );
            // getIdentifier returns 0 when no such resource exists, and then the layout's default
            // hint stays.
            if (emailHintResId != 0) {
                emailLayout.setHint(getString(emailHintResId));
            }
        }

        passwordInput = (TextInputEditText) findViewById(R.id.lb_password);
        loginButton = (Button) findViewById(R.id.lb_login_button);
        // The color comes from the app's branding theme via MeridianApplication, not from the
        // activity's own Android theme.
        loginButton.setTextColor(MeridianApplication.getApp().getTheme().getPrimaryColor());
        ViewUtils.tintBackground(loginButton, ContextCompat.getColor(this, R.color.white));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


               // Shown before the request starts, and dismissed in the response callback only if
               // it is still showing.
               final ProgressDialog progressDialog = DialogUtils.createProgressDialog(loginText.getContext(), getString(R.string.loading));
               progressDialog.show();

               // Closes the soft keyboard before the request runs. The service lookup is
               // null-checked before use.
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               if (imm != null) {
                   imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
               }

               // The email is trimmed, unlike the password.
               final String email = emailInput.getText().toString().trim();
               // The password is sent as typed: spaces at its ends are part of it.
               final String password = passwordInput.getText().toString();

               // Only a success listener is passed, so a null session in the response is how a
               // failed login arrives here.
               UserSession.login(
                       loginText.getContext(),
                       email,
                       password,
                       new MeridianRequest.Listener<UserSession>() {
                           @Override
                           public void onResponse(UserSession response) {

                               if (progressDialog.isShowing()) {
                                   progressDialog.dismiss();
                               }

                               if(response != null) {
                                   // On success the fields are cleared and made non-focusable, and
                                   // they stay that way for the rest of this activity's life.
                                   emailInput.setFocusable(false);
                                   passwordInput.setFocusable(false);

                                   emailInput.setText("");
                                   passwordInput.setText("");

                                   MeridianApplication.setUserSession(
                                           response
                                   );

                                   // An expiry of 0 or less schedules no refresh job. Otherwise
                                   // the delay is the expiry time minus now, in milliseconds; an
                                   // expiry one hour ahead gives 3,600,000.
                                   if (response.getExpiresAt() > 0) {
                                       SsoHelper.startRefreshTokenJob(getApplicationContext(), response.getExpiresAt() - System.currentTimeMillis());
                                   }

                                   // Posts the trimmed email and the untrimmed password as a
                                   // name/value event for any subscriber.
                                   NameValueEvent.of(email, password).post();

                                   NavigationEvent event;
                                   // A deep link that opened this screen rides on the navigation
                                   // event to the current editor key.
                                   if (getIntent().getDataString() != null) {
                                       event = NavigationEvent.ofKey(MeridianApplication.getCurrentEditorKey()).setUri(getIntent().getData());
                                   } else {
                                       event = NavigationEvent.ofKey(MeridianApplication.getCurrentEditorKey());
                                   }
                                   event.post();
                               } else {
                                   // Any earlier session is cleared before the error alert is
                                   // shown.
                                   MeridianApplication.setUserSession(null);
                                   DialogUtils.createAlertDialog(
                                           loginText.getContext(),
                                           getString(R.string.account_error),
                                           getString(R.string.account_error_logging_in)
                                   ).show();
                               }
                           }
                       }
               );
            }
        });

        createAccountButton = (Button) findViewById(R.id.lb_create_account);
        // With no account config, this button and the forgot-password button are hidden. With a
        // config but an invalid URL, the button stays visible and no click listener is set here.
        if (MeridianApplication.getApp() != null && MeridianApplication.getApp().getAccountConfig() != null) {
            if (ValidationUtils.isValidUrl(MeridianApplication.getApp().getAccountConfig().getCreateAccountUrl())) {
                createAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the configured URL in whichever app handles a VIEW intent for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(MeridianApplication.getApp().getAccountConfig().getCreateAccountUrl()));
                        startActivity(intent);
                    }
                });
            }
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton = (Button) findViewById(R.id.lb_forgot_password);
        if (MeridianApplication.getApp() != null && MeridianApplication.getApp().getAccountConfig() != null) {
            if (ValidationUtils.isValidUrl(MeridianApplication.getApp().getAccountConfig().getForgotPasswordUrl())) {
                forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(MeridianApplication.getApp().getAccountConfig().getForgotPasswordUrl()));
                        startActivity(intent);
                    }
                });
            }
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }

        loginText.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hands the destroyed activity to LeakCanary's watcher, when one is available, so that a
        // lingering reference to it gets reported.
        RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }
}
