/*
 * Unit tests of TagBeacon.fromJSON. A JSON object without a mac gives null. The tag helper always
 * supplies a fixed mac, so each test varies only the other fields. The tests fix which fields make
 * a control tag, where the name and labels are read from, and how the location and its age are
 * derived.
 */
package com.valrorio.meridian.tags;

import static org.junit.Assert.*;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagBeaconTest {

    private static TagBeacon tag(String fields) throws Exception {
        // fields must begin with a comma or be empty, because it is spliced after the mac inside
        // one JSON object.
        return TagBeacon.fromJSON(new JSONObject("{mac:'AABBCCDD1234'" + fields + "}"));
    }

    @Test
    public void macIsRequired() throws Exception {
        assertNull(TagBeacon.fromJSON(new JSONObject("{name:'n'}")));
    }

    @Test
    public void onlyANumericControlCoordinateMakesAControlTag() throws Exception {
        assertTrue(tag(", control_y:3").isControlTag());
        // A control coordinate inside editor_data counts too, and so does 0, so the test turns on
        // the value being numeric rather than non-zero.
        assertTrue(tag(", editor_data:{control_x:0}").isControlTag());
        assertFalse(tag(", control_x:'n/a'").isControlTag());
        assertFalse(tag("").isControlTag());
    }

    @Test
    public void labelsNeedBothNameAndIdAndComeFromEditorData() throws Exception {
        // Only the first tag entry has both name and id; the other two are left out of both lists,
        // and editor_data's name wins over the top-level one.
        TagBeacon t = tag(", name:'top', editor_data:{name:'inner', tags:[{name:'A', id:'1'}, {name:'B'}, {id:'3'}]}");
        assertEquals("inner", t.getName());
        assertEquals(Arrays.asList("A"), t.getLabels());
        assertEquals(Arrays.asList("1"), t.getLabelIDs());
    }

    @Test
    public void locationComesFromDefaultCalculationWithAgeFromSecondsTimestamp() throws Exception {
        // The timestamp is in seconds, so a minute ago is now/1000 minus 60; the age check then
        // allows up to ten seconds for the test's own run.
        double minuteAgo = System.currentTimeMillis() / 1000.0 - 60;
        TagBeacon t = tag(", calculations:{default:{"
                + "timestamp:" + minuteAgo + ", location:{map_id:'m', location_id:'app', x:10, y:20}}}");
        MeridianLocation loc = t.getLocation();
        assertEquals(EditorKey.forMap("m", "app"), loc.getMapKey());
        assertEquals(20f, loc.getPoint().y, 0f);
        assertTrue(loc.getAgeMillis() >= 60_000 && loc.getAgeMillis() < 70_000);
        // An empty map_id gives no location, and so does a tag with no calculations.
        assertNull(tag(", calculations:{default:{location:{map_id:'', location_id:'app'}}}").getLocation());
        assertNull(tag("").getLocation());
    }
}
