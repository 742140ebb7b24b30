package com.valrorio.appviewer.user;

import static org.junit.Assert.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(s.getExpiresAt() >= before + 7_200_000L);
        assertTrue(s.getExpiresAt() <= System.currentTimeMillis() + 7_200_000L);
        assertEquals(60, UserSession.fromJson(new JSONObject("{access_token:'a', expires_in:60}")).getExpiresIn());
    }
}
