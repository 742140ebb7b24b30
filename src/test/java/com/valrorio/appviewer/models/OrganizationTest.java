/*
 * Checks Organization.fromJson for the login URL, the OpenID configs and the terms-of-service
 * timestamp, each alongside its missing case.
 */
package com.valrorio.appviewer.models;

import static org.junit.Assert.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganizationTest {

    private static Organization org(String json) throws Exception {
        return Organization.fromJson(new JSONObject(json));
    }

    @Test
    public void loginUrlMustBeAValidUrl() throws Exception {
        assertTrue(org("{login_url:'https://sso.example.org/login'}").hasLoginUrl());
        // A string that does not parse as a URL counts the same as no login URL.
        assertFalse(org("{login_url:'not a url'}").hasLoginUrl());
        assertFalse(org("{}").hasLoginUrl());
    }

    @Test
    public void openIdNeedsANonEmptyArray() throws Exception {
        assertTrue(org("{openid_configs:[{id:'x'}]}").hasOpenIdConfigs());
        assertFalse(org("{openid_configs:[]}").hasOpenIdConfigs());
        // Only a non-empty JSON array counts. An empty array or a single object gives false.
        assertFalse(org("{openid_configs:{id:'x'}}").hasOpenIdConfigs());
        assertFalse(org("{}").hasOpenIdConfigs());
    }

    @Test
    public void tosTimestampHonoursItsOffset() throws Exception {
        // The +01:00 offset is applied, so this instant is 3,600,000 ms, one hour, before the same
        // clock time in UTC below: 1577934245000 minus 1577930645000.
        assertEquals(1577930645000L,
                org("{tos_pdf_url_timestamp:'2020-01-02T03:04:05+01:00'}").getTosPdfUrlTimestamp().getTime());
        assertEquals(1577934245000L,
                org("{tos_pdf_url_timestamp:'2020-01-02T03:04:05Z'}").getTosPdfUrlTimestamp().getTime());
        assertNull(org("{}").getTosPdfUrlTimestamp());
    }
}
