/*
 * Checks SsoConfig.fromJson and its toJson round trip: which client id wins, how blank values are
 * read, and where the timestamp comes from.
 */
package com.valrorio.appviewer.models;

import static org.junit.Assert.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsoConfigTest {

    private static SsoConfig sso(String json) throws Exception {
        return SsoConfig.fromJson(new JSONObject(json));
    }

    @Test
    public void mobileClientIdWinsAndBlankValuesStayNull() throws Exception {
        // mobile_client_id is preferred over client_id, and the empty auth_endpoint reads as null.
        SsoConfig c = sso("{id:'s', mobile_client_id:'mobile', client_id:'web', auth_endpoint:'', domain:'d.org'}");
        assertEquals("mobile", c.getClientId());
        assertNull(c.getAuthEndpoint());
        assertEquals("d.org", c.getDomain());
        assertEquals("web", sso("{client_id:'web'}").getClientId());
    }

    @Test
    public void timestampIsEpochMillisOrParseTime() throws Exception {
        // A given timestamp is kept as epoch milliseconds. Without one, the parse time is used, so
        // the value must lie between the clock readings taken before and after.
        assertEquals(1234L, sso("{timestamp:1234}").toJson().getLong("timestamp"));
        long before = System.currentTimeMillis();
        long parsed = sso("{}").toJson().getLong("timestamp");
        assertTrue(parsed >= before && parsed <= System.currentTimeMillis());
    }

    @Test
    public void aConfigReadBackFromItsJsonIsEqual() throws Exception {
        SsoConfig c = sso("{id:'s', client_id:'web'}");
        // The config written by toJson, timestamp included, reads back equal and with the same
        // hash code.
        SsoConfig back = SsoConfig.fromJson(c.toJson());
        assertEquals(c, back);
        assertEquals(c.hashCode(), back.hashCode());
    }
}
