/*
 * Plain JUnit checks of the Util helpers: reading latitudes and longitudes as decimal or
 * degrees-minutes-seconds, formatting angles, parsing and formatting dates in either day order,
 * zero-padded times and Julian day numbers.
 */
package net.norvolin.sunanglecalculator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilTest {
    @Test
    public void parseLatLonReadsDecimalAndDegreesMinutesSeconds() {
        assertEquals(51.5, Util.parseLatLon("51.5"), 1e-9);
        assertEquals(51.5, Util.parseLatLon("51° 30' 0\""), 1e-9);
        assertEquals(-105.25, Util.parseLatLon("-105° 15' 0\""), 1e-9);
        // Two bare numbers separated by a space are read as degrees and minutes, so -33 30 gives
        // -33.5.
        assertEquals(-33.5, Util.parseLatLon("-33 30"), 1e-9);
        // London's longitude: the sign of a value between -1 and 0 degrees stays
        assertEquals(-0.13, Util.parseLatLon("-0° 7' 48\""), 1e-9);
        assertEquals(-0.13, Util.parseLatLon(Util.formatDMSDir(-0.13, false, false, false, true)), 1e-9);
    }

    @Test(expected = NumberFormatException.class)
    public void parseLatLonRejectsText() {
        Util.parseLatLon("north");
    }

    @Test
    public void formatDMSDir() {
        // 12.5125 degrees is 12 degrees plus 0.5125 × 60 = 30.75 minutes, which is 30 minutes and
        // 45 seconds.
        assertEquals("12° 30' 45\"", Util.formatDMSDir(12.5125, false, false, false, true));
        assertEquals("-0° 7' 48\"", Util.formatDMSDir(-0.13, false, false, false, true));
        assertEquals("90° 0' 0\" (E)", Util.formatDMSDir(90, false, true, true, true));
        assertEquals("12.35 (N)", Util.formatDMSDir(12.3456789, false, true, true, false));
        assertEquals("-0.123457", Util.formatDMSDir(-0.1234567, false, false, false, false));
    }

    @Test
    public void parseAndFormatDates() {
        // With the first argument true the text is read month first, so the same string gives June
        // 1 here and January 6 below.
        DateTimeZone us = Util.parseDate(true, "06/01/2026");
        assertEquals(6, us.month);
        assertEquals(1, us.day);
        DateTimeZone eu = Util.parseDate(false, "06/01/2026");
        assertEquals(1, eu.month);
        assertEquals(6, eu.day);
        assertEquals(2026, eu.year);
        // Each of these returns null rather than throwing: a non-digit field, month 13, the year
        // 1899 and a missing year.
        assertNull(Util.parseDate(false, "ab/01/2026"));
        assertNull(Util.parseDate(false, "31/13/2026"));
        assertNull(Util.parseDate(false, "01/01/1899"));
        assertNull(Util.parseDate(false, "01/01"));
        assertEquals("01/06/2026", Util.formatDate(false, 2026, 6, 1));
        assertEquals("06/01/2026", Util.formatDate(true, 2026, 6, 1));
        assertEquals("07:05", Util.formatTime(7, 5));
        // Julian days begin at noon, so midnight on a calendar date ends in .5.
        assertEquals(2451544.5, Util.julianDay(2000, 1, 1), 1e-9);
        assertEquals(2460389.5, Util.julianDay(2024, 3, 20), 1e-9);
    }
}
