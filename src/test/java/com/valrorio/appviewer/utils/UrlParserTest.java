/*
 * Checks UrlParser.parseSegmentAfter, which returns the path segment right after a label, or null
 * when the label is missing, comes last, or the URL is null.
 */
package com.valrorio.appviewer.utils;

import static org.junit.Assert.*;
import org.junit.Test;

public class UrlParserTest {

    @Test
    public void returnsTheSegmentAfterTheLabel() {
        assertEquals("abc", UrlParser.parseSegmentAfter("meridian://sharing/locations/abc/maps/m1", "locations"));
        assertEquals("abc", UrlParser.parseSegmentAfter("meridian://sharing/locations/abc", "locations"));
    }

    @Test
    public void returnsNullWithoutASegmentAfterTheLabel() {
        assertNull(UrlParser.parseSegmentAfter("meridian://sharing/maps/m1", "locations"));
        // The label is the final segment, so nothing follows it.
        assertNull(UrlParser.parseSegmentAfter("meridian://sharing/locations", "locations"));
        assertNull(UrlParser.parseSegmentAfter(null, "locations"));
    }
}
