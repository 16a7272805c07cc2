package net.norvolin.sunanglecalculator;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar date and clock time with its UTC offset in hours.
 */
public class DateTimeZone {
    int year, month, day;
    int hour, min, sec;
    float zone;

    DateTimeZone(int year, int month, int day, int hour, int min, int sec, float zone) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.zone = zone;
    }

    /**
     * Moves the date and time by a number of hours, which may be fractional or negative; the
     * offset stays as it is. The result is rounded to the second.
     */
    void addHours(double hours) {
        // The fields are clock values, so they are moved on a calendar with no daylight saving.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, min, sec);
        c.add(Calendar.SECOND, (int) Math.round(hours * 3600.0));
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
    }
}
