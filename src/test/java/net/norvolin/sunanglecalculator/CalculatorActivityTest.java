/*
 * Drives CalculatorActivity through its own fields and buttons. setUp fixes the preferences,
 * toggles the current-date option off, and types a place at latitude 51.5 on the prime meridian
 * and a UTC instant. Each test then changes a field, picks Sun, Moon, Star, Zulu or Local, and
 * reads the result views. The text and click helpers come from MainActivityTest and find views by
 * id or by shown label.
 */
package net.norvolin.sunanglecalculator;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static net.norvolin.sunanglecalculator.MainActivityTest.click;
import static net.norvolin.sunanglecalculator.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    private CalculatorActivity a;

    @Before
    public void setUp() {
        // Written before the activity is built so it reads them on creation; DateUS false makes
        // the typed date day/month/year, and AngleDMS false matches the plain decimal angles typed
        // and parsed here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DateUS", false).putBoolean("AngleDMS", false).commit();
        a = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // Toggled before anything is typed so the fixed date and time below are what every
        // calculation uses, not the clock.
        a.findViewById(R.id.UseCurrentDateTime).performClick();
        type(R.id.Latitude, "51.5");
        type(R.id.Longitude, "0");
        type(R.id.Date, "1/1/2000");
        type(R.id.Time, "12:00:00");
        type(R.id.UTCOffset, "0");
    }

    /**
     * Minutes after midnight from an "HH:MM" or "HH:MM:SS" text; any seconds are ignored. Example:
     * "18:41:50" gives 18 * 60 + 41 = 1121. ForecastTest reuses it.
     */
    static int minutes(String hhmm) {
        String[] f = hhmm.split(":");
        return Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1]);
    }

    private void type(int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void starTypedGivesRiseSetAndPosition() {
        // At J2000.0 the Greenwich sidereal time is 18h 41m 50s, so this star is on the meridian
        type(R.id.RA, "18:41:50");
        type(R.id.Dec, "0");
        a.findViewById(R.id.RadioStar).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.RARow).getVisibility());
        // An equatorial star is up for twelve hours, centred on its transit
        assertEquals(6 * 60, minutes(text(a, R.id.RiseTime)), 5);
        assertEquals(18 * 60, minutes(text(a, R.id.SetTime)), 5);
        click(a, "Positions");
        assertEquals(View.VISIBLE, a.findViewById(R.id.AzimuthRow).getVisibility());
        // The azimuth text carries a suffix after a space, so only its first word is parsed; 180
        // is due south at transit.
        assertEquals(180, Double.parseDouble(text(a, R.id.Azimuth).split(" ")[0]), 0.5);
        // At transit a star at declination 0 stands 90 - 51.5 + 0 = 38.5 degrees up at latitude
        // 51.5.
        assertEquals(38.5, Double.parseDouble(text(a, R.id.Elevation)), 0.5);
        assertEquals("Yes", text(a, R.id.Visible));
    }

    @Test
    public void sunAndMoonModesShowTheirRows() {
        click(a, "Rise/Set");
        assertEquals(View.VISIBLE, a.findViewById(R.id.BMNTRow).getVisibility());
        assertTrue(text(a, R.id.daylight).matches("\\d+:\\d\\d"));
        a.findViewById(R.id.RadioMoon).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.BMNTRow).getVisibility());
        assertTrue(text(a, R.id.Illumination).matches("\\d+ %"));
        // Zulu shows the local 12:00 at +10 as UTC, and local time brings back the stored offset
        type(R.id.UTCOffset, "10");
        a.findViewById(R.id.RadioZulu).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.UTCRow).getVisibility());
        assertEquals("0", text(a, R.id.UTCOffset));
        // Local 12:00 at offset +10 is 12 - 10 = 02:00 UTC, and the offset field reads 0 while its
        // row is hidden.
        assertEquals("02:00:00", text(a, R.id.Time));
        a.findViewById(R.id.RadioLocal).performClick();
        assertEquals("12:00:00 +10.0", text(a, R.id.Time) + " " + text(a, R.id.UTCOffset));
        // Menu item 1 starts CompassActivity, checked through the intent Robolectric recorded.
        shadowOf(a).clickMenuItem(1);
        assertEquals(CompassActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types one value, presses Rise/Set and returns the latest toast text; if the press shows no
     * toast, the text of an earlier one is returned.
     */
    private String toastAfter(int id, String value) {
        type(id, value);
        click(a, "Rise/Set");
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void badInputShowsAToast() {
        // Nothing is computed from a value out of range
        assertEquals("Invalid date!", toastAfter(R.id.Date, "32/1/2000"));
        // An empty Visible field shows nothing was computed from the rejected date, first in Sun
        // mode and again after switching to Moon.
        assertEquals("", text(a, R.id.Visible));
        a.findViewById(R.id.RadioMoon).performClick();
        assertEquals("", text(a, R.id.Visible));
        // A date with dashes is rejected as a whole, not only a day out of range.
        assertEquals("Invalid date!", toastAfter(R.id.Date, "1-1-2000"));
        type(R.id.Date, "1/1/2000");
        assertEquals("Invalid time!", toastAfter(R.id.Time, "25:00"));
        assertEquals("", text(a, R.id.Visible));
        assertEquals("Invalid time!", toastAfter(R.id.Time, "12"));
        type(R.id.Time, "12:00");
        assertEquals("Invalid UTC offset!", toastAfter(R.id.UTCOffset, "15"));
        // A non-numeric offset gives the generic Error! instead of the range message, as does the
        // non-numeric latitude at the end.
        assertEquals("Error!", toastAfter(R.id.UTCOffset, "x"));
        type(R.id.UTCOffset, "0");
        a.findViewById(R.id.RadioStar).performClick();
        type(R.id.Dec, "0");
        // In Star mode the RA is checked too: 24:00 is rejected, and so is a bare 12 without
        // minutes.
        assertEquals("Invalid RA!", toastAfter(R.id.RA, "24:00"));
        assertEquals("", text(a, R.id.Visible));
        assertEquals("Invalid RA!", toastAfter(R.id.RA, "12"));
        assertEquals("Error!", toastAfter(R.id.Latitude, "north"));
    }
}
