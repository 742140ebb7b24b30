/*
 * Checks Event.fromJson: the all-day flag, identity by id, and how start and end dates and the
 * name are read. The event helper turns a JSON literal into an Event so that each assertion fits
 * on one line.
 */
package com.valrorio.appviewer.models;

import static org.junit.Assert.*;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    private static Event event(String json) throws Exception {
        return Event.fromJson(new JSONObject(json));
    }

    @Test
    public void allDayMustBeABoolean() throws Exception {
        assertTrue(event("{allday:true}").isAllDay());
        assertFalse(event("{}").isAllDay());
        // A string where a boolean is expected throws JSONException instead of being read as
        // false.
        assertThrows(JSONException.class, () -> event("{allday:'yes'}"));
    }

    @Test
    public void equalityIsById() throws Exception {
        // Events with the same id are equal even when their names differ.
        assertEquals(event("{id:'e1', name:'A'}"), event("{id:'e1', name:'B'}"));
        assertNotEquals(event("{id:'e1'}"), event("{id:'e2'}"));
    }

    @Test
    public void eventsWithoutAnIdGoInASetEachOnItsOwn() throws Exception {
        Event first = event("{name:'A'}");
        // Both id-less events stay in the set, so they are not equal to each other. Yet contains
        // finds the first, so each still equals itself.
        Set<Event> events = new HashSet<>(Set.of(first, event("{name:'B'}")));
        assertEquals(2, events.size());
        assertTrue(events.contains(first));
        assertNotEquals(first, event("{id:'e1'}"));
    }

    @Test
    public void datesAreWallClockAndABadDateIsLeftNull() throws Exception {
        Event e = event("{id:'e', name:'', dtstart:'2020-01-02T03:04:05Z', dtend:'bad'}");
        Calendar expected = Calendar.getInstance();
        // clear zeroes the milliseconds and the other fields so that the two Dates can be compared
        // exactly.
        expected.clear();
        expected.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        // The expected time is built in the default time zone, so the trailing Z is not applied
        // and 03:04:05 is read as local clock time. The bad dtend leaves the end null, and the
        // empty name reads as null.
        assertEquals(expected.getTime(), e.getStartDate());
        assertNull(e.getEndDate());
        assertNull(e.getName());
    }
}
