/*
 * Covers parsing a session from a token reply and what validateSession does to location sharing
 * when given no refresh token. fromJson returns null without access_token, defaults expires_in to
 * 7200 seconds and stamps expiresAt from the current clock, so the test brackets that value
 * between clock readings taken before and after parsing. The second test changes static state
 * (current app, stored friend associations, the LocationSharing singleton) and clears the current
 * app at the end.
 */
package com.valrorio.appviewer.user;

import static org.junit.Assert.*;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void accessTokenIsRequiredAndExpiryDefaultsToTwoHours() throws Exception {
        assertNull(UserSession.fromJson(new JSONObject("{refresh_token:'r'}")));
        long before = System.currentTimeMillis();
        UserSession s = UserSession.fromJson(new JSONObject("{access_token:'a'}"));
        assertEquals("a", s.getAccessToken());
        assertNull(s.getRefreshToken());
        assertEquals(7200, s.getExpiresIn());
        // expiresAt is now plus 7200 s in milliseconds, so it must fall between before plus 7 200
        // 000 and the later clock reading plus the same amount.
        assertTrue(s.getExpiresAt() >= before + 7_200_000L);
        assertTrue(s.getExpiresAt() <= System.currentTimeMillis() + 7_200_000L);
        // An explicit expires_in replaces the 7200 default.
        assertEquals(60, UserSession.fromJson(new JSONObject("{access_token:'a', expires_in:60}")).getExpiresIn());
    }

    @Test
    public void withoutARefreshTokenASharingUserOfAnAssociationIsDropped() throws Exception {
        // The current app's organisation has location sharing enabled, and two friend associations
        // are stored before the sharing user is chosen.
        MeridianApplication.setCurrentApp(App.parse(new JSONObject("{id:'a', organization:{id:'o', is_location_sharing_enabled:true}}")));
        WhitelabelPrefsManager.getInstance().putFriendsAssociation("s1", "u1");
        WhitelabelPrefsManager.getInstance().putFriendsAssociation("s2", "u2");
        User user = new User();
        // The first of the associations, with another after it.
        user.setKey(WhitelabelPrefsManager.getInstance().getFriendsAssociations().values().iterator().next());
        LocationSharing.shared().setCurrentUser(user);
        // With a null refresh token, the current sharing user, whose key is one of the stored
        // associations, is cleared.
        UserSession.validateSession(RuntimeEnvironment.getApplication(), null);
        assertNull(LocationSharing.shared().getCurrentUser());
        // Clears the static current app so later tests do not inherit it.
        MeridianApplication.setCurrentApp(null);
    }
}
