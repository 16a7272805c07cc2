/*
 * Checks DateTimeZone.addHours through moved, which shifts a date-time in place by a fractional
 * number of hours and formats every field with the zone, which stays unchanged. The cases cross a
 * leap day, the end of a common February and a year end in both directions; for example 23:00 plus
 * 2.5 hours gives 01:30 on the next day.
 */
package net.norvolin.sunanglecalculator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DateTimeZoneTest {
    private static String moved(DateTimeZone d, double hours) {
        d.addHours(hours);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d %.1f", d.year, d.month, d.day, d.hour, d.min, d.sec, d.zone);
    }

    @Test
    public void addHoursCrossesDayMonthYearAndLeapDays() {
        assertEquals("2024-03-01 01:30:00 5.5", moved(new DateTimeZone(2024, 2, 29, 23, 0, 0, 5.5f), 2.5));
        assertEquals("2024-02-29 23:00:00 0.0", moved(new DateTimeZone(2024, 3, 1, 0, 0, 0, 0f), -1));
        assertEquals("2023-03-01 00:00:00 0.0", moved(new DateTimeZone(2023, 2, 28, 23, 0, 0, 0f), 1));
        assertEquals("2025-12-31 23:00:00 -5.0", moved(new DateTimeZone(2026, 1, 1, 0, 0, 0, -5f), -1));
        assertEquals("2027-01-01 00:15:00 0.0", moved(new DateTimeZone(2026, 12, 31, 23, 0, 0, 0f), 1.25));
    }
}
