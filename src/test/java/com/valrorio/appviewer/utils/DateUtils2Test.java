/*
 * Pins the three parsers of DateUtils2 to fixed instants. local() builds the expected wall-clock
 * time in the default zone, and UTC is the absolute instant, so the assertions hold in any zone.
 * The cases show which input forms keep or drop zone information and which yield null.
 */
package com.valrorio.appviewer.utils;

import static org.junit.Assert.*;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

    /** 2020-01-02T03:04:05 in the device's zone; the suite's zone may be UTC. */
    private static Date local() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and every other field first; without it the current
        // milliseconds from getInstance would leak in and equality would fail.
        c.clear();
        c.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        return c.getTime();
    }

    private static final long UTC = 1577934245000L; // 2020-01-02T03:04:05Z

    @Test
    public void parseDateReadsLocalTimeUnlessItEndsInZ() {
        assertEquals(local(), DateUtils2.parseDate("2020-01-02T03:04:05"));
        // The +0100 offset is ignored: the result equals the zone-less local time, not an hour
        // earlier.
        assertEquals(local(), DateUtils2.parseDate("2020-01-02T03:04:05+0100"));
        assertEquals(UTC, DateUtils2.parseDate("2020-01-02T03:04:05Z").getTime());
        assertNull(DateUtils2.parseDate("garbage"));
    }

    @Test
    public void parseDateWithoutZoneDropsZOrTheLastSevenCharacters() {
        assertEquals(local(), DateUtils2.parseDateWithoutZone("2020-01-02T03:04:05Z"));
        // A six-digit fraction goes as the last seven characters (the dot plus six digits),
        // leaving the same local time.
        assertEquals(local(), DateUtils2.parseDateWithoutZone("2020-01-02T03:04:05.123456"));
        assertNull(DateUtils2.parseDateWithoutZone("2020"));
    }

    @Test
    public void parseDateCompatHonoursZAndOffsets() {
        assertEquals(UTC, DateUtils2.parseDateCompat("2020-01-02T03:04:05Z").getTime());
        // With the +01:00 offset honoured, 03:04:05 there is 02:04:05Z, one hour (3 600 000 ms)
        // before UTC.
        assertEquals(UTC - 3_600_000L, DateUtils2.parseDateCompat("2020-01-02T03:04:05+01:00").getTime());
        assertNull(DateUtils2.parseDateCompat(null));
    }
}
