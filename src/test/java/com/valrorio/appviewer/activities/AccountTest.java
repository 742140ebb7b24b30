/*
 * Drives the account screen, single sign-on and logout with Robolectric, against the local server:
 * the password form and its error dialog, the create-account and forgot-password links, the
 * signed-in account view, sign-in through AppAuth with a fake browser, both logout paths, and the
 * token refresh job. Most tests first post a NavigationEvent for a location and take the activity
 * it starts. They then sign in, either with UserSession.login or through singleSignOn, and wait
 * with idleUntil for results that arrive asynchronously. The session lives in
 * MeridianApplication's static user session and profile, so many assertions read that shared state
 * rather than the screen. signInAt plays the browser by posting the sign-in form straight to the
 * authorization endpoint over https and returning the redirect it gets back.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.services.UpdateTokensJob;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import ca.senecacollege.navigate.R;
import localserver.LocalServer;

/**
 * The account screen, single sign-on, logout and the session's refresh, against the local server.
 * Conscrypt is off: the JDK's TLS (for the sign-in service's https endpoints) can't start with it.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest extends AppTestCase {

    /** The sign-in service's endpoints are https (AppAuth sends nothing else): trust the local server's certificate. */
    @BeforeClass
    public static void trustTheSignInService() throws Exception {
        // Set once before any test runs, because the default socket factory only applies to
        // HttpsURLConnections created after this call, such as the one signInAt opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the location the app's way (signed out, so behind the login barrier), then its main screen. */
    private static MainActivity mainScreen(String appId) throws Exception {
        // The intent this navigation starts is taken off the queue and discarded; the main screen
        // is then launched directly with a fresh intent.
        NavigationEvent.ofKey(EditorKey.forApp(appId)).post();
        nextStartedActivity();
        return launch(new Intent(app(), MainActivity.class));
    }

    private static UserSession signIn(String email, String password) throws Exception {
        // A one-element array lets the callback lambda store its result. The wait ends only once
        // the callback has filled it.
        UserSession[] session = new UserSession[1];
        UserSession.login(app(), email, password, s -> session[0] = s);
        idleUntil(() -> session[0] != null);
        // Makes this the app-wide session, which MeridianApplication's getters and the refresh job
        // read from then on.
        MeridianApplication.setUserSession(session[0]);
        return session[0];
    }

    /** Posts the ACCOUNT link as the app's menus do; returns the account screen's view. */
    private static View showAccount(MainActivity main) throws Exception {
        return showAccount(main, Link.account());
    }

    /** Posts a link that opens the account screen; returns its view. */
    private static View showAccount(MainActivity main, Link link) throws Exception {
        LinkViewEvent.of(link).post();
        // The fragment is in place before its view is created, so the wait checks both the type
        // and a non-null view. findFragmentById is called again in the return because the lambda
        // keeps nothing.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AccountFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView() != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has shown yet or the latest one is already closed, so waits
        // that compare against an expected message keep polling rather than matching a dismissed
        // dialog.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Robolectric does no real layout, so findViewHolderForAdapterPosition returns null until
        // the list has been measured and laid out. A fixed 1000 by 3000 px area gives the rows
        // room to bind.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static JobScheduler jobs() {
        // The platform JobScheduler; the tests look the refresh job up in it by id 1009.
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Records the links the app posts. */
    public static class Links {
        /**
         * Filled in delivery order, so index 0 is the first link posted after registering. Only
         * links posted after register is called are recorded.
         */
        final List<Link> posted = new ArrayList<>();

        @Subscribe
        public void onLink(LinkViewEvent event) {
            posted.add(event.getLink());
        }
    }

    @Test
    public void passwordLoginShowsTheErrorThenOpensTheAccountWithTheRefreshScheduled() throws Exception {
        // On app1 the account screen shows the email and password form.
        MainActivity main = mainScreen("app1");
        View login = showAccount(main);
        ((TextView) login.findViewById(R.id.facc_email)).setText("alice@example.com");
        ((TextView) login.findViewById(R.id.facc_password)).setText("wrong");
        // Wrong password first: the error dialog must appear, and no profile may be stored.
        login.findViewById(R.id.facc_login_button).performClick();
        idleUntil(() -> app().getString(R.string.account_error_logging_in).equals(latestDialogMessage()));
        assertNull(MeridianApplication.getUserProfile());

        ((TextView) login.findViewById(R.id.facc_password)).setText("alice123");
        // Same form fields; only the password changes, and this second click succeeds.
        login.findViewById(R.id.facc_login_button).performClick();
        idleUntil(() -> MeridianApplication.getUserProfile() != null);
        // A successful password login schedules the refresh job, id 1009, straight away.
        assertNotNull(jobs().getPendingJob(1009));
        // The account link opens the account view in place of the form.
        idleUntil(() -> main.findViewById(R.id.facc_name) != null);
        // findViewById finds hidden views too, so a null here shows the form was removed rather
        // than merely hidden.
        assertNull(main.findViewById(R.id.facc_login_button));
    }

    @Test
    public void createAccountAndForgotPasswordOpenTheirPages() throws Exception {
        View login = showAccount(mainScreen("app1"));
        Links links = new Links();
        EventBus.getDefault().register(links);
        // The assertions follow the clicks with no wait, so both links are posted on the clicking
        // thread, in click order.
        login.findViewById(R.id.facc_create_account).performClick();
        login.findViewById(R.id.facc_forgot_password).performClick();
        assertEquals(server.getBaseUrl() + "/accounts/create", links.posted.get(0).getUrl());
        assertEquals(server.getBaseUrl() + "/accounts/forgot", links.posted.get(1).getUrl());
    }

    @Test
    public void theAccountViewShowsTheUserFromTheAccountInfoUrl() throws Exception {
        MainActivity main = mainScreen("app1");
        // Signed in before the account screen opens, so it shows the account view instead of the
        // form.
        signIn("alice@example.com", "alice123");
        View account = showAccount(main);
        // The name arrives from a request, so it is polled. The badge and extra info are checked
        // only once the name is there.
        idleUntil(() -> "Alice Example".equals(((TextView) account.findViewById(R.id.facc_name)).getText().toString()));
        assertEquals("Staff", ((TextView) account.findViewById(R.id.facc_badge)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.facc_badge_shape).getVisibility());
        assertEquals("Facilities team", ((TextView) account.findViewById(R.id.facc_more_info)).getText().toString());

        RecyclerView rows = laidOut(account.findViewById(R.id.facc_links));
        assertEquals(5, rows.getAdapter().getItemCount()); // three links, the sharing switch, logout
        Links links = new Links();
        EventBus.getDefault().register(links);
        // Row 0 is the first of the three links. Clicking its name posts the link for page p8.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.facc_link_name).performClick();
        assertEquals("p8", links.posted.get(0).getId());
    }

    /**
     * Runs in Robolectric's native graphics mode, which decodes bitmaps for real, so the avatar
     * picture can be loaded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aUserWithoutAPictureGetsTheDefaultAvatar() throws Exception {
        MainActivity main = mainScreen("app1");
        signIn("bob@example.com", "bob123");
        ImageView avatar = showAccount(main).findViewById(R.id.facc_avatar);
        // Glide decodes the app's default picture from the resources file, and it draws.
        idleUntil(() -> avatar.getDrawable() != null);
    }

    /** The user's browser: signs in on the page the authorization request opens; returns where it redirects. */
    private static Uri signInAt(Uri authorization, String email, String password) throws Exception {
        // The authorization URI without its query is the sign-in page's address. The query, which
        // holds the client's request parameters, goes in the POST body along with the credentials.
        HttpsURLConnection page = (HttpsURLConnection) new URL(authorization.buildUpon().clearQuery().build().toString()).openConnection();
        // Redirects are not followed, so the 302 itself and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        // setDoOutput turns the request into a POST with a body.
        page.setDoOutput(true);
        String form = authorization.getEncodedQuery() + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Any answer other than a redirect, such as a rejected password, fails the test here.
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }

    /** A browser on the device, for AppAuth to hand the sign-in page to. */
    private static void installBrowser() {
        // Robolectric's package manager starts with no browser. A fake package, plus a resolve
        // entry for browsable VIEW intents on http and https, gives AppAuth a browser to choose.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app().getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The resolve entry is registered against a browsable VIEW intent for a bare http URI.
        Intent browse = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(browse, info);
    }

    /** Signs in with the login button, in the browser AppAuth opens; returns the response as it reaches StartupActivity. */
    private static Intent singleSignOn(View login) throws Exception {
        // The click starts AppAuth's AuthorizationManagementActivity. Its intent is taken with
        // nextStartedActivity to build the controller below.
        login.findViewById(R.id.facc_login_button).performClick();

        // AppAuth opens the sign-in page in the browser, which covers it; the browser comes back to the app's redirect URI.
        ActivityController<AuthorizationManagementActivity> authorization =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, nextStartedActivity()).setup();
        // Setting up the management activity makes it start the browser intent, which is read here
        // from the application's queue.
        Intent page = shadowOf(app()).getNextStartedActivity();
        // The intent names the fake browser's package, which shows the entry from installBrowser
        // was the one chosen.
        assertEquals("com.example.browser", page.getPackage());
        // Stopped the way a covered activity would be, so the later restart and resume follow the
        // normal lifecycle order.
        authorization.pause().stop();
        Uri redirect = signInAt(page.getData(), "alice@example.com", "alice123");
        // Without its query, the redirect must be the app's redirect URI; the query carries the
        // authorization code and state.
        assertEquals("navigate://oauth", redirect.buildUpon().clearQuery().build().toString());
        // RedirectUriReceiverActivity turns the redirect into an intent back to the management
        // activity. That started intent is delivered with newIntent on the next line.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
        // Once the response is delivered, resuming the management activity makes it start the
        // completion intent, which is expected to target StartupActivity.
        authorization.newIntent(nextStartedActivity()).restart().resume();

        Intent response = nextStartedActivity();
        assertEquals(StartupActivity.class.getName(), response.getComponent().getClassName());
        return response;
    }

    @Test
    public void singleSignOnStoresTheTokensUserAndHeaders() throws Exception {
        // Must come before the login click, since app4 signs in through the browser that AppAuth
        // opens.
        installBrowser();
        View login = showAccount(mainScreen("app4"));
        // On app4 the password field is invisible, because its login button starts single sign-on
        // instead.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.facc_inputlayout_password).getVisibility());
        // The response reaches StartupActivity, which exchanges the code and reads the user.
        launch(singleSignOn(login));
        idleUntil(() -> MeridianApplication.getAppUser() != null);
        assertEquals("Alice Example", MeridianApplication.getAppUser().getName());
        String accessToken = MeridianApplication.getUserProfile().getAccessToken();
        // Sign-in also sets headers on the shared Meridian instance: the bearer token, the email,
        // the part after the @ (example.com here) and the user type.
        Map<String, String> headers = Meridian.getShared().getCustomHttpHeaders();
        assertEquals("Bearer " + accessToken, headers.get("Authorization"));
        assertEquals("alice@example.com", headers.get("User-Email"));
        assertEquals("example.com", headers.get("User-Domain"));
        assertEquals("openid", headers.get("User-Type"));
        // Single sign-on schedules the same refresh job as password login.
        assertNotNull(jobs().getPendingJob(1009));
        // The token is the sign-in service's: its user info endpoint knows it.
        assertEquals(200, status(server.getBaseUrl() + "/oauth/userinfo", accessToken));

        // The account view shows the signed-in user.
        View account = showAccount(launch(new Intent(app(), MainActivity.class)));
        // Polled, because the account view fills in the name after it appears.
        idleUntil(() -> "Alice Example".equals(((TextView) account.findViewById(R.id.facc_name)).getText().toString()));
    }

    @Test
    public void singleSignOnFromALoginOnlyPageOpensThePage() throws Exception {
        installBrowser();
        // A page link that requires login opens the account screen while signed out. After
        // sign-in, the app is expected to open the page itself.
        Link page = Link.forPage("p8", Page.Type.LIST, "Staff Notices");
        page.setRequiresLogin(true);
        launch(singleSignOn(showAccount(mainScreen("app4"), page)));
        // StartupActivity then starts the main screen, which must show the page as a list screen
        // with app4 still current.
        MainActivity main = launch(nextStartedActivity());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PageListFragment);
        assertEquals("app4", MeridianApplication.getCurrentEditorKey().getId());
    }

    /** Signs in at the sign-in service of sso; its answer reaches StartupActivity with the config as AccountFragment sends it. */
    private static void signInAndRespond(String sso, String email, String password, JSONObject config) throws Exception {
        // Built directly with AppAuth, so the sign-in service, client id and scopes are the test's
        // own. The same values go into the config below, so the app's code exchange goes to the
        // service that issued the code.
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(Uri.parse(sso + "/oauth/authorize"), Uri.parse(sso + "/oauth/token")),
                "navigate-app", "code", Uri.parse("navigate://oauth")).setScopes("openid profile email").build();
        Uri redirect = signInAt(request.toUri(), email, password);
        // Adds the endpoints and client id of the service that signed in. Callers put any other
        // keys, such as user_endpoint, into the config beforehand.
        config.put("auth_endpoint", sso + "/oauth/authorize").put("token_endpoint", sso + "/oauth/token")
                .put("client_id", "navigate-app").put("public_key_url", sso + "/oauth/keys");

        // As AccountFragment's pending intent and AppAuth's redirect handling deliver it.
        Intent response = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent()
                .setClass(app(), StartupActivity.class).setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE")
                .putExtra("SSO_CONFIG", config.toString());
        // Launching StartupActivity with the response makes it exchange the code and read the
        // user. Callers then wait for MeridianApplication's app user.
        launch(response);
    }

    @Test
    public void withoutAUserInfoEndpointTheIdTokenGivesTheUser() throws Exception {
        // An empty config has no user_endpoint, so the user must come from the ID token: the name,
        // the email as tagline, and no User-Domain header.
        signInAndRespond(server.getSsoBaseUrl(), "bob@example.com", "bob123", new JSONObject());
        idleUntil(() -> MeridianApplication.getAppUser() != null);
        assertEquals("Bob Visitor", MeridianApplication.getAppUser().getName());
        assertEquals("bob@example.com", MeridianApplication.getAppUser().getTagline());
        assertNull(Meridian.getShared().getCustomHttpHeaders().get("User-Domain"));
    }

    @Test
    public void aShortLivedTokenIsRefreshedBeforeTheUserIsRead() throws Exception {
        // AppAuth refreshes an access token that expires within 60 s before using it.
        JSONObject data = serverData();
        // 40 s is under the 60 s margin noted above, so the first access token is already due for
        // refresh when it is used.
        data.getJSONObject("accounts").put("access_token_lifetime", 40);
        // A separate server, so the changed lifetime leaves the shared one alone. It is stopped in
        // finally even when an assertion fails.
        LocalServer shortLived = startServerWith(data);
        try {
            signInAndRespond(shortLived.getSsoBaseUrl(), "alice@example.com", "alice123",
                    new JSONObject().put("user_endpoint", shortLived.getBaseUrl() + "/oauth/userinfo"));
            idleUntil(() -> MeridianApplication.getAppUser() != null);
            assertEquals("Alice Example", MeridianApplication.getAppUser().getName());
        } finally {
            shortLived.stop();
        }
    }

    @Test
    public void singleSignOnWithoutAConfigShowsTheErrorAndAFailedRequestEndsTheProgress() throws Exception {
        // The cached location says its organization signs in with OpenID; the server has no config for it.
        JSONObject json = new JSONObject(new String(new URL(server.getBaseUrl() + "/api/locations/app1").openStream().readAllBytes(), StandardCharsets.UTF_8));
        // The location JSON is fetched and edited locally, so the app believes app1's organization
        // uses OpenID config "gone", which the server does not have.
        json.getJSONObject("organization").put("openid_configs", new JSONArray().put(new JSONObject().put("id", "gone")));
        // Set directly as the current app, without navigation, so the edited JSON is what the
        // account screen reads.
        MeridianApplication.setCurrentApp(AppRequest.parse(json));
        View login = showAccount(launch(new Intent(app(), MainActivity.class)));
        login.findViewById(R.id.facc_login_button).performClick();
        idleUntil(() -> app().getString(R.string.account_no_SSO_config).equals(latestDialogMessage()));
        // Its OK button closes it.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, error.getButton(Dialog.BUTTON_POSITIVE).getVisibility());
        error.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !error.isShowing());

        // The server can't be reached: the progress the button shows closes.
        Meridian.getShared().setAPIBaseUri(Uri.parse("http://127.0.0.1:1"));
        login.findViewById(R.id.facc_login_button).performClick();
        // Taken right after the click, before the request fails, so this is the progress dialog
        // the wait watches close.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
    }

    /** The server's answer to a request with the bearer token. */
    private static int status(String url, String accessToken) {
        try {
            // The cast to HttpURLConnection covers an https URL too, since HttpsURLConnection
            // extends it.
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            // getResponseCode returns 401 and other error codes instead of throwing, so only
            // network failures reach the catch.
            return connection.getResponseCode();
        } catch (java.io.IOException e) {
            // Wrapped so that status stays a plain int function that can be used inside assertions
            // and wait conditions; an I/O failure fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void logoutOnTheAccountScreenEndsTheSessionAndShowsTheLoginForm() throws Exception {
        MainActivity main = mainScreen("app1");
        // The token is kept so the server can be asked afterwards whether it still accepts it.
        String token = signIn("alice@example.com", "alice123").getAccessToken();
        View account = showAccount(main);
        RecyclerView rows = laidOut(account.findViewById(R.id.facc_links));
        // Waits for all five rows (three links, the sharing switch, logout) before the logout row
        // at position 4 is used.
        idleUntil(() -> rows.getAdapter().getItemCount() == 5);
        // Laid out again now that the rows exist, so the view holder at position 4 is bound.
        laidOut(rows).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.facc_logout_button).performClick();
        idleUntil(() -> main.findViewById(R.id.facc_login_button) != null);
        assertNull(MeridianApplication.getUserProfile());
        // Logout clears the stored session too, not only the in-memory profile.
        assertNull(WhitelabelPrefsManager.getInstance().getUserSession().getAccessToken());
        // Polled, since the logout reaches the server asynchronously. A 401 then means the old
        // token is refused.
        idleUntil(() -> status(server.getBaseUrl() + "/accounts/me", token) == 401);
    }

    private static View drawerLogout(MainActivity main) {
        // Scans every drawer row and keeps the last one whose menu_text equals the logout string.
        // Rows without a menu_text are skipped, and null is returned when no row matches.
        ViewGroup items = main.findViewById(R.id.drawer_items_list);
        View logout = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = items.getChildAt(i).findViewById(R.id.menu_text);
            logout = text != null && text.getText().toString().equals(app().getString(R.string.logout)) ? items.getChildAt(i) : logout;
        }
        return logout;
    }

    @Test
    public void logoutInTheDrawerAlsoCancelsTheRefresh() throws Exception {
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        nextStartedActivity();
        // bob signs in without the account screen, and the refresh job is started by hand with a
        // delay of 3600 * 1000 ms, one hour, so it is still pending when logout runs.
        String token = signIn("bob@example.com", "bob123").getAccessToken();
        SsoHelper.startRefreshTokenJob(app(), 3600 * 1000);
        MainActivity main = launch(new Intent(app(), MainActivity.class));
        drawerLogout(main).performClick();
        idleUntil(() -> main.findViewById(R.id.facc_login_button) != null);
        assertNull(MeridianApplication.getUserProfile());
        // Drawer logout must also remove the pending job with id 1009.
        assertNull(jobs().getPendingJob(1009));
        idleUntil(() -> status(server.getBaseUrl() + "/accounts/me", token) == 401);
    }

    @Test
    public void logoutInTheDrawerWhileSharingEndsWhenSharingStopsAfterTheScreenIsGone() throws Exception {
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        nextStartedActivity();
        signIn("alice@example.com", "alice123");
        // A sharing user with its own key and password is installed, and location posting is
        // started, so logout happens while sharing is on.
        User alice = new User();
        alice.setKey("s_alice");
        alice.setPassword("alice-share");
        LocationSharing.shared().setCurrentUser(alice);
        LocationSharing.initWithAppKey(EditorKey.forApp("app1"));
        LocationSharing.shared().startPostingLocationUpdates(app());
        // Built with a controller so the screen can be torn down right after the logout click.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Links links = new Links();
        EventBus.getDefault().register(links);
        drawerLogout(main.get()).performClick();
        // The screen is destroyed before logout has finished, so the rest of logout must run
        // without it.
        main.pause().stop().destroy();
        // The posted ACCOUNT link marks the end of logout, even with no screen left.
        idleUntil(() -> !links.posted.isEmpty());
        assertEquals(Link.Kind.ACCOUNT, links.posted.get(0).getKind());
        assertNull(MeridianApplication.getUserProfile());
    }

    private static JobParameters refreshJob() {
        // Hand-built parameters with only job id 1009 set. The other fields are null, false or 0.
        return new JobParameters(null, null, 1009, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void theRefreshJobRenewsTheSessionAndARefusedRefreshLogsOut() throws Exception {
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        nextStartedActivity();
        UserSession first = signIn("alice@example.com", "alice123");
        // Created through Robolectric so the service has a context. onStartJob is then called
        // directly, not through the scheduler.
        UpdateTokensJob job = Robolectric.buildService(UpdateTokensJob.class).create().get();
        // true means the work carries on in the background; the test then waits for the service to
        // report the job finished.
        assertTrue(job.onStartJob(refreshJob()));
        idleUntil(() -> shadowOf(job).getIsJobFinished());
        String renewed = MeridianApplication.getUserProfile().getAccessToken();
        // The refreshed token differs from the first, is saved to preferences too, and is accepted
        // by the server.
        assertNotEquals(first.getAccessToken(), renewed);
        assertEquals(renewed, WhitelabelPrefsManager.getInstance().getUserSession().getAccessToken());
        assertEquals(200, status(server.getBaseUrl() + "/accounts/me", renewed));

        // The server refuses a refresh token that was already used: the user is logged out and the app starts over.
        MeridianApplication.setUserSession(first);
        // The first session, put back above, carries a refresh token the first run has already
        // used, so this refresh is refused.
        UpdateTokensJob again = Robolectric.buildService(UpdateTokensJob.class).create().get();
        again.onStartJob(refreshJob());
        idleUntil(() -> shadowOf(again).getIsJobFinished());
        assertNull(MeridianApplication.getUserProfile());
        // A refused refresh restarts the app at StartupActivity.
        assertEquals(StartupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingALocationRefreshesTheSessionOrClearsItOnceExpired() throws Exception {
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        nextStartedActivity();
        UserSession session = signIn("alice@example.com", "alice123");
        // Navigating to the same location again while signed in refreshes the session.
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        nextStartedActivity();
        // Polled until the profile's access token differs from the one sign-in gave.
        idleUntil(() -> !session.getAccessToken().equals(MeridianApplication.getUserProfile().getAccessToken()));

        // The session expired a second ago but keeps a live refresh token. This shows that expiry
        // alone signs the user out on navigation, without a refused refresh.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("old")
                .withRefreshToken(MeridianApplication.getUserProfile().getRefreshToken()).withExpiresAt(System.currentTimeMillis() - 1000).build());
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        // Expired: signed out, and the app starts over from its launcher (its last start, after the location's screen).
        assertEquals(StartupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(MeridianApplication.getUserProfile());
    }
}
