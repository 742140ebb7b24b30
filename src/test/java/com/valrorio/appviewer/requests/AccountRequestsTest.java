/*
 * Runs the paged listings (nearby apps and SSO configs) and the account requests (login, session
 * refresh, account info and logout) against a local server started for each test. Each test builds
 * a request and passes a Reply as both its listener and its error listener. It then calls send,
 * which sends the request and runs the main looper until the reply has an answer, or an onComplete
 * for paged requests. Login results feed the later steps: the session's refresh token drives
 * FetchSessionRequest, and the session set as user profile comes before the account-info and
 * logout calls.
 */
package com.valrorio.appviewer.requests;

import static com.valrorio.appviewer.requests.RequestTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.requests.RequestTestSupport.Reply;
import com.valrorio.appviewer.requests.nearby.NearbyAppsRequestBuilder;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;

import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The paged listings (nearby apps, SSO configs) and the account requests, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // startServer binds a free port, loads the data file and points Meridian's API base at the
        // server. Requests that build their URL from that base therefore reach it.
        server = RequestTestSupport.startServer();
        WhitelabelPrefsManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Clears the profile set in accountInfoThenLogout before the server is stopped.
        MeridianApplication.setUserProfile(null);
        server.stop();
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void nearbyAppsNearestFirst() throws Exception {
        Reply<List<App>> reply = new Reply<>();
        // paged is true, so send waits for onComplete. value() is the first page, whose first app
        // is app2, the nearest to this point.
        send(new NearbyAppsRequest.Builder().setOrgId("org1").setLocation(at(43.77, -79.37)).setListener(reply).setErrorListener(reply).build(), reply, true);
        assertTrue(reply.complete);
        assertEquals("app2", reply.value().get(0).getAppInfo().getKey().getId());
        assertEquals(3, reply.value().size());
    }

    @Test
    public void nearbyAppsFollowsNextPages() throws Exception {
        Reply<List<App>> reply = new Reply<>();
        // The anonymous builder appends page_size=1, so each page holds one app. The three
        // responses show the request following next pages to the end.
        NearbyAppsRequest.Builder builder = new NearbyAppsRequestBuilder() {
            @Override
            protected Uri.Builder getUriBuilder() {
                return super.getUriBuilder().appendQueryParameter("page_size", "1");
            }
        }.setOrganizationKey(new EditorKey("org1", null)).setLocation(at(0, 0));
        send(builder.setListener(reply).setErrorListener(reply).build(), reply, true);
        assertTrue(reply.complete);
        assertEquals(3, reply.responses.size());
        // Consecutive pages hold different apps.
        assertNotEquals(reply.responses.get(0).get(0).getAppInfo().getKey(), reply.responses.get(1).get(0).getAppInfo().getKey());
    }

    @Test
    public void ssoConfigsOfAnAppWithoutAny() throws Exception {
        Reply<List<SsoConfig>> reply = new Reply<>();
        send(new SsoConfigRequest.Builder().forApp("app1", false).setListener(reply).setErrorListener(reply).build(), reply, true);
        assertTrue(reply.complete);
        // An app without SSO configs still completes, with an empty list rather than an error.
        assertTrue(reply.value().isEmpty());
    }

    private UserSession login(String username, String password) throws Exception {
        Reply<UserSession> reply = new Reply<>();
        // The request is not paged, so send waits for the first response or an error. An error
        // makes login return null, which the bad-credentials case relies on.
        send(new LoginRequest.Builder().withContext(null).withUrl(server.getBaseUrl() + "/accounts/login").withUsername(username).withPassword(password)
                .withListener(reply).withErrorListener(reply).build(), reply, false);
        return reply.error != null ? null : reply.value();
    }

    @Test
    public void loginAndBadCredentials() throws Exception {
        UserSession session = login("alice@example.com", "alice123");
        assertNotNull(session.getAccessToken());
        assertNotNull(session.getRefreshToken());
        assertNull(login("alice@example.com", "wrong"));
    }

    @Test
    public void refreshTokenGivesANewSession() throws Exception {
        UserSession session = login("bob@example.com", "bob123");
        Reply<UserSession> reply = new Reply<>();
        send(new FetchSessionRequest.Builder().withUrl(server.getBaseUrl() + "/accounts/login").withRefreshToken(session.getRefreshToken())
                .withListener(reply).withErrorListener(reply).build(), reply, false);
        // The refreshed session carries a new access token.
        assertNotEquals(session.getAccessToken(), reply.value().getAccessToken());

        // Sending the same refresh token a second time fails, so here a refresh token works only
        // once.
        Reply<UserSession> reused = new Reply<>();
        send(new FetchSessionRequest.Builder().withUrl(server.getBaseUrl() + "/accounts/login").withRefreshToken(session.getRefreshToken())
                .withListener(reused).withErrorListener(reused).build(), reused, false);
        assertNotNull(reused.error);
    }

    private Reply<UserInfo> accountInfo() throws Exception {
        Reply<UserInfo> reply = new Reply<>();
        // A fresh request is built on each call, so it can be sent again in the retry loop below.
        return send(new AccountInfoRequest.Builder().setUrl(server.getBaseUrl() + "/accounts/me").setListener(reply).setErrorListener(reply).build(), reply, false);
    }

    @Test
    public void accountInfoThenLogout() throws Exception {
        // The logged-in session becomes the user profile before account info is fetched.
        MeridianApplication.setUserProfile(login("alice@example.com", "alice123"));
        assertEquals("Alice Example", accountInfo().value().getName());

        Reply<Void> logout = new Reply<>();
        new LogoutRequest.Builder().setUrl(server.getBaseUrl() + "/accounts/logout").setErrorListener(logout).build().sendRequest();
        // Logout has no listener: the token stops working once the server has handled it.
        Reply<UserInfo> after = accountInfo();
        // Polls up to 20 more times, with each send waiting up to 5 s, until account info fails
        // because the logout has taken effect.
        for (int i = 0; i < 20 && after.error == null; i++) {
            after = accountInfo();
        }
        assertNotNull(after.error);
        // The logout itself reported no error.
        assertNull(logout.error);
    }
}
