/*
 * Checks Placemark.fromJSONObjectAndAppKey. The key is built as the placemark id under its map
 * under the given app key, and related_map becomes an optional map key in the same app. id and map
 * are required, and a missing one throws JSONException. color and hide_on_map fall back to gray
 * and false.
 */
package com.valrorio.meridian.editor;

import static org.junit.Assert.*;
import android.graphics.Color;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkTest {

    private static final EditorKey APP = EditorKey.forApp("a");

    private static Placemark parse(String json) throws Exception {
        return Placemark.fromJSONObjectAndAppKey(new JSONObject(json), APP);
    }

    @Test
    public void keyIsPlacemarkUnderMapUnderAppAndMapAndIdAreRequired() throws Exception {
        Placemark p = parse("{id:'p', map:'m', related_map:'m2', x:1, y:2}");
        assertEquals(EditorKey.forPlacemark("p", "m", "a"), p.getKey());
        assertEquals(EditorKey.forMap("m2", APP), p.getRelatedMapKey());
        // Without related_map the related key is null.
        assertNull(parse("{id:'p', map:'m'}").getRelatedMapKey());
        assertThrows(JSONException.class, () -> parse("{id:'p'}"));
        assertThrows(JSONException.class, () -> parse("{map:'m'}"));
    }

    @Test
    public void colourAndHideOnMapParseOrDefaultToGrayAndShown() throws Exception {
        Placemark set = parse("{id:'p', map:'m', color:'#00ff00', hide_on_map:true}");
        // #00ff00 is read with full alpha added, giving 0xff00ff00.
        assertEquals(0xff00ff00, set.getColor());
        assertTrue(set.isHideOnMap());
        Placemark unset = parse("{id:'p', map:'m'}");
        assertEquals(Color.GRAY, unset.getColor());
        assertFalse(unset.isHideOnMap());
    }
}
