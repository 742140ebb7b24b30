/*
 * Checks how an app and its parts are built from JSON. It covers App.parse for the app info,
 * licence flag, theme and organisation, AppFeatured.fromJson for its links, and AppTheme.fromJson
 * for colours. Each test parses small JSON literals, which org.json accepts with unquoted keys and
 * single quotes, and asserts on the getters. One test makes its app the process-wide current app
 * and clears it again in a finally block.
 */
package com.valrorio.appviewer.app;

import static org.junit.Assert.*;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.editor.EditorKey;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void parseReadsAppInfoAndNeedsAnId() throws Exception {
        // A null object gives null rather than an exception. An object without an id throws
        // JSONException, as the last assertion shows.
        assertNull(App.parse(null));
        App app = App.parse(new JSONObject("{id:'a1', is_locked:true}"));
        assertEquals(EditorKey.forApp("a1"), app.getAppInfo().getKey());
        assertTrue(app.getAppInfo().isLocked());
        // With no featured object in the JSON, a featured part is still present and its style is
        // LIST.
        assertEquals(AppFeatured.Style.LIST, app.getFeatured().getStyle());
        assertThrows(JSONException.class, () -> App.parse(new JSONObject("{name:'x'}")));
    }

    @Test
    public void sub1MapsDefaultsToTrueOnlyInsideComputedSku() throws Exception {
        // There are three cases. No computed_sku gives false. An empty computed_sku gives true,
        // because the flag defaults to true there. An explicit false inside it gives false.
        assertFalse(App.parse(new JSONObject("{id:'a'}")).isSub1MapsEnabled());
        assertTrue(App.parse(new JSONObject("{id:'a', computed_sku:{}}")).isSub1MapsEnabled());
        assertFalse(App.parse(new JSONObject("{id:'a', computed_sku:{sub1_maps_100:false}}")).isSub1MapsEnabled());
    }

    @Test
    public void topLevelThemeWinsOverPropertiesTheme() throws Exception {
        App both = App.parse(new JSONObject(
                "{id:'a', theme:{logo_url:'top'}, properties:{theme:{logo_url:'prop'}}}"));
        // Both themes are given, so the top-level logo must be the one read. The next case drops
        // the top-level theme to reach the nested one.
        assertEquals("top", both.getTheme().getLogoUrl());
        App nested = App.parse(new JSONObject("{id:'a', properties:{theme:{logo_url:'prop'}}}"));
        assertEquals("prop", nested.getTheme().getLogoUrl());
        // A properties object without a theme leaves the theme null rather than an empty theme.
        assertNull(App.parse(new JSONObject("{id:'a', properties:{}}")).getTheme());
    }

    @Test
    public void orgIsVerifiedOnlyWithValidLoginUrlAndOpenIdConfigs() throws Exception {
        App none = App.parse(new JSONObject("{id:'a'}"));
        assertFalse(none.isOrgEnabled());
        App login = App.parse(new JSONObject("{id:'a', organization:{id:'o', login_url:'https://x.org/login'}}"));
        assertTrue(login.isOrgEnabled());
        // A login URL alone enables the organisation but does not verify it. Verification also
        // needs a non-empty openid_configs array, here holding one empty object.
        assertFalse(login.isOrgEnabledAndVerified());
        App verified = App.parse(new JSONObject(
                "{id:'a', organization:{id:'o', login_url:'https://x.org/login', openid_configs:[{}]}}"));
        assertTrue(verified.isOrgEnabledAndVerified());
    }

    @Test
    public void nullLinksAndNoMapsGiveNone() throws Exception {
        assertTrue(AppFeatured.fromJson(new JSONObject("{links:null}")).getLinks().isEmpty());
        App app = App.parse(new JSONObject("{id:'a', computed_sku:{}}"));
        MeridianApplication.setCurrentApp(app); // its licence shows maps
        // The current app is global state, so it is reset in finally even when the assertion
        // fails, keeping it out of later tests.
        try {
            assertNull(app.findMapById("m1"));
        } finally {
            MeridianApplication.setCurrentApp(null);
        }
    }

    @Test
    public void themeColoursParseOrFallBackToZero() throws Exception {
        AppTheme missing = AppTheme.fromJson(new JSONObject());
        assertEquals(0, missing.getPrimaryColor());
        assertEquals(0, missing.getSecondaryColor());
        AppTheme theme = AppTheme.fromJson(new JSONObject("{primary_color:'#ff0000', secondary_color:'bogus'}"));
        // A six-digit colour string comes back with full alpha, so '#ff0000' reads as 0xffff0000.
        // The unparsable secondary colour falls back to 0, like a missing one.
        assertEquals(0xffff0000, theme.getPrimaryColor());
        assertEquals(0, theme.getSecondaryColor());
    }
}
