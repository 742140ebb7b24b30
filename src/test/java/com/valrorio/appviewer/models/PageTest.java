/*
 * Checks Page.fromJson and Page.Section.fromJson: required fields, type and mode parsing,
 * defaults, and which links, placemarks, slides, tabs and section items are kept or dropped. The
 * page helper appends extra fields after a fixed id and name, so each test states only what it
 * changes.
 */
package com.valrorio.appviewer.models;

import static org.junit.Assert.*;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Arguments are spliced in after the name, so each must start with a comma or be empty.
     */
    private static Page page(String fields) throws Exception {
        return Page.fromJson(new JSONObject("{id:'p1', name:'Page'" + fields + "}"));
    }

    @Test
    public void idAndNameAreRequired() {
        // A missing id and a missing name both throw JSONException.
        assertThrows(JSONException.class, () -> Page.fromJson(new JSONObject("{name:'n'}")));
        assertThrows(JSONException.class, () -> Page.fromJson(new JSONObject("{id:'p'}")));
    }

    @Test
    public void typeIsCaseInsensitiveAndUnknownTypeIsLeftNull() throws Exception {
        assertEquals(Page.Type.EVENT_LIST, page(", type:'event_list'").getType());
        // An unknown type leaves the type null without failing the parse. Mode is still read, and
        // the layout defaults to page_layout_1.
        Page unknown = page(", type:'carousel', mode:'hosted'");
        assertNull(unknown.getType());
        assertEquals(Link.Mode.HOSTED, unknown.getMode());
        assertEquals("page_layout_1", unknown.getLayout());
    }

    @Test
    public void imageWinsOverImageUrl() throws Exception {
        assertEquals("a.png", page(", image:'a.png', image_url:'b.png'").getImageUrl());
        assertEquals("b.png", page(", image_url:'b.png'").getImageUrl());
    }

    @Test
    public void requiresLoginDefaultsToFalse() throws Exception {
        assertTrue(page(", requires_login:true").isRequiresLogin());
        assertFalse(page("").isRequiresLogin());
    }

    @Test
    public void linksAndPlacemarksAreKeptOnlyWithAUrlLinksFirst() throws Exception {
        // Links come first, then placemarks. The placemark with link 'pm' uses it as its URL, and
        // the one without a URL is dropped. The URL-less page link and the bogus kind, which
        // parses to null, are dropped too. That leaves u1, then pm.
        Page p = page(", placemarks:[{kind:'placemark', link:'pm'}, {kind:'placemark'}]"
                + ", links:[{kind:'page', url:'u1'}, {kind:'page'}, {kind:'bogus', url:'u2'}]");
        assertEquals(2, p.getLinks().size());
        assertEquals("u1", p.getLinks().get(0).getUrl());
        assertEquals("pm", p.getLinks().get(1).getUrl());
        // A null links value gives an empty list.
        assertTrue(page(", links:null").getLinks().isEmpty());
    }

    @Test
    public void slidesWithoutUrlAreDropped() throws Exception {
        // A slide with no url, or with an empty one, is dropped, so one of the three remains.
        Page p = page(", slides:[{url:'s.png', caption:'c'}, {caption:'no url'}, {url:''}]");
        assertEquals(1, p.getSlides().size());
        assertEquals("s.png", p.getSlides().get(0).getUrl());
    }

    @Test
    public void onlyTabsLinkingToAPageAreKept() throws Exception {
        // A tab is kept only when its link has the form page/<id>, and its page id is the part
        // after the slash. A web URL, or no link at all, drops the tab.
        Page p = page(", tabs:[{link:'page/42', title:'A'}, {link:'https://x.org', title:'B'}, {title:'C'}]");
        assertEquals(1, p.getTabs().size());
        assertEquals("42", p.getTabs().get(0).getPageId());
    }

    @Test
    public void sectionKeepsItemsWithoutUrlButDropsUnparsableOnes() throws Exception {
        // Section items need no URL, so the event is kept. A bogus kind and an unknown page type
        // parse to null and are dropped.
        Page.Section s = Page.Section.fromJson(new JSONObject(
                "{items:[{kind:'event', id:'e1'}, {kind:'bogus'}, {kind:'page', type:'nope'}]}"));
        assertEquals(1, s.getItems().size());
        assertEquals("e1", s.getItems().get(0).getId());
        assertTrue(Page.Section.fromJson(new JSONObject("{items:null}")).getItems().isEmpty());
    }
}
