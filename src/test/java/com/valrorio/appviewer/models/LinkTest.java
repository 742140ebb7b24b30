/*
 * Checks Link.parseJson and Link.parseLink: how kind selects the meaning of type, which inputs
 * return null and which throw, colour parsing, URL and name fallbacks, and how a map link is keyed
 * under the current app. The current app is global, so the After method clears it after every
 * test.
 */
package com.valrorio.appviewer.models;

import static org.junit.Assert.*;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private static Link parse(String json) throws Exception {
        return Link.parseJson(new JSONObject(json));
    }

    @After
    public void clearCurrentApp() {
        if (MeridianApplication.getCurrentApp() != null) {
            MeridianApplication.setCurrentApp(null);
        }
    }

    @Test
    public void kindIsCaseInsensitiveAndSelectsTheMeaningOfType() throws Exception {
        // Kind matches in any case. For a page, type is read as a page type. For a placemark, it
        // is read as a facility type and type_name is kept. For an event, neither is kept.
        Link page = parse("{kind:'Page', type:'list'}");
        assertEquals(Link.Kind.PAGE, page.getKind());
        assertEquals(Page.Type.LIST, page.getPageType());
        Link placemark = parse("{kind:'PLACEMARK', type:'atm', type_name:'Cash'}");
        assertEquals(Facility.Type.ATM, placemark.getFacilityType());
        assertEquals("Cash", placemark.getTypeName());
        Link event = parse("{kind:'event', type:'list', type_name:'x'}");
        assertNull(event.getPageType());
        assertNull(event.getTypeName());
    }

    @Test
    public void unknownKindOrUnknownPageTypeDropsTheLink() throws Exception {
        // An unknown kind makes parseJson return null instead of throwing, and so does an unknown
        // type on a page.
        assertNull(parse("{kind:'teleport', url:'u'}"));
        assertNull(parse("{kind:'page', type:'carousel', url:'u'}"));
    }

    @Test
    public void colourIsHexDefaultingToWhiteAndBadHexDropsTheLink() throws Exception {
        // The colour is hex without a '#', and no alpha is added, so 'ff0000' gives 0xff0000. With
        // no colour it is -1, all bits set. A string that is not hex drops the link.
        assertEquals(0xff0000, parse("{kind:'page', color:'ff0000'}").getColor());
        assertEquals(-1, parse("{kind:'page'}").getColor());
        assertNull(parse("{kind:'page', color:'red'}"));
    }

    @Test
    public void assetBeaconRequiresAMac() throws Exception {
        assertEquals("aa:bb", parse("{kind:'assetbeacon', mac:'aa:bb'}").getTagMac());
        // Unlike the cases above that return null, an asset beacon without a mac throws
        // JSONException.
        assertThrows(JSONException.class, () -> parse("{kind:'assetbeacon'}"));
    }

    @Test
    public void urlWinsOverLinkAndNameOverLabel() throws Exception {
        Link both = parse("{kind:'page', url:'u', link:'l', name:'N', label:'L'}");
        assertEquals("u", both.getUrl());
        assertEquals("N", both.getName());
        // An empty name counts as absent, so label is used. With no url, link gives the URL.
        Link fallback = parse("{kind:'page', link:'l', name:'', label:'L'}");
        assertEquals("l", fallback.getUrl());
        assertEquals("L", fallback.getName());
    }

    @Test
    public void aLinkStringWithoutAnIdKeepsItsKind() throws Exception {
        // parseLink takes the kind from the link string even when there is no id, and the id stays
        // null.
        Link home = Link.parseLink(new JSONObject("{link:'home'}"));
        assertEquals(Link.Kind.HOME, home.getKind());
        assertNull(home.getId());
    }

    @Test
    public void mapIdIsKeyedUnderTheCurrentApp() throws Exception {
        // The prefs manager is initialised with the Robolectric application before the app is
        // parsed and made current.
        WhitelabelPrefsManager.init(RuntimeEnvironment.getApplication());
        App app = App.parse(new JSONObject("{id:'app1'}"));
        MeridianApplication.setCurrentApp(app);
        Link link = parse("{kind:'map', map_id:'m1'}");
        // The map key holds the given id, with the current app's key as its parent. The link's app
        // key is that same key.
        assertEquals("m1", link.getMapKey().getId());
        assertEquals(app.getAppInfo().getKey(), link.getMapKey().getParent());
        assertEquals(app.getAppInfo().getKey(), link.getAppKey());
    }
}
