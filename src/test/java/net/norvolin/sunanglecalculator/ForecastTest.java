/*
 * Tests the forecast flow from ForecastSelectionActivity, where dates, place and UTC offset are
 * typed, to ForecastActivity's table, and from a tapped day to MainActivity in forecast mode.
 * setUp fixes day-first dates and the light theme before building the selection screen. toastAfter
 * types one field, presses Show forecast and returns the latest toast, and cell reads the text at
 * a table row and column.
 */
package net.norvolin.sunanglecalculator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static net.norvolin.sunanglecalculator.MainActivityTest.click;
import static net.norvolin.sunanglecalculator.MainActivityTest.shownSunTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    private ForecastSelectionActivity selection;

    @Before
    public void setUp() {
        // DateUS false makes dd/MM/yyyy the form typed below, and DarkMode false is what the white
        // table background check relies on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DateUS", false).putBoolean("DarkMode", false).commit();
        selection = Robolectric.buildActivity(ForecastSelectionActivity.class).setup().get();
    }

    private void type(int id, String value) {
        ((EditText) selection.findViewById(id)).setText(value);
    }

    private String toastAfter(int id, String value) {
        type(id, value);
        click(selection, "Show forecast");
        return ShadowToast.getTextOfLatestToast();
    }

    private String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void weekForATypedPlaceOpensEachDayOnTheMainScreen() {
        type(R.id.fromDate, "01/06/2026");
        type(R.id.toDate, "07/06/2026");
        // The place is typed in degrees, minutes and seconds; -0° 7' 48" becomes -(7/60 + 48/3600)
        // = -0.13 in the intent.
        type(R.id.latitude, "51° 30' 0\"");
        type(R.id.longitude, "-0° 7' 48\"");
        type(R.id.UTCOffset, "1");
        click(selection, "Show forecast");
        Intent intent = shadowOf(selection).getNextStartedActivity();
        assertEquals("01/06/2026,07/06/2026", intent.getStringExtra("DateRange"));
        assertEquals(-0.13, intent.getDoubleExtra("Longitude", 0), 0.001);

        // The selection screen's intent is passed on unchanged, so the forecast is built from
        // exactly those extras.
        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class, intent).setup().get();
        assertEquals("Forecast 01/06/2026 .. 07/06/2026", forecast.getTitle().toString());
        TableLayout table = forecast.findViewById(R.id.TableLayout);
        // Seven days of four rows each plus two more rows gives 7 * 4 + 2 = 30 children, with the
        // first day's rows starting at index 2.
        assertEquals(7 * 4 + 2, table.getChildCount());
        // London on 1 June 2026 (BST): sunrise 04:48, sunset 21:07
        assertEquals("01/06/2026", cell(table, 2, 0));
        assertEquals("SUN", cell(table, 3, 0));
        // The rise cell carries padding spaces, so it is trimmed before parsing.
        assertEquals(4 * 60 + 48, CalculatorActivityTest.minutes(cell(table, 3, 2).trim()), 4);
        assertEquals(21 * 60 + 7, CalculatorActivityTest.minutes(cell(table, 3, 3)), 4);
        assertEquals("MOON", cell(table, 4, 0));
        // DarkMode off: the table is light
        assertEquals(0xFFFFFFFF, ((ColorDrawable) table.getBackground()).getColor());

        ((TableRow) table.getChildAt(6)).getChildAt(0).performClick();
        Intent day = shadowOf(forecast).getNextStartedActivity();
        assertEquals("02/06/2026", day.getStringExtra("DateToShow"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, day).setup().get();
        // Idling lets work posted by MainActivity during start finish before the title and sun
        // times are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Forecast for 02/06/2026", main.getTitle().toString());
        // In forecast mode the row of buttons is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.buttonsLayout).getVisibility());
        RiseSetTime rs = SunAngle.computeSunRiseAndSet(2026, 6, 2, 1f, 51.5, -0.13, false);
        // shownSunTimes begins with the BMNT label and time, so cutting before " Set" and
        // splitting into at most three parts on spaces leaves "Rise: HH:MM".
        assertEquals("Rise: " + Util.formatTime(rs.riseHour, rs.riseMinute), shownSunTimes(main).split(" Set")[0].split(" ", 3)[2]);
    }

    @Test
    public void badInputShowsAToastAndStartsNothing() {
        shadowOf(selection).getNextStartedActivity(); // the location permission request
        assertEquals("Invalid from date!", toastAfter(R.id.fromDate, "ab/01/2026"));
        type(R.id.fromDate, "01/01/2026");
        assertEquals("Invalid to date!", toastAfter(R.id.toDate, "31/13/2026"));
        type(R.id.toDate, "02/01/2026");
        assertEquals("Invalid lat/lon!", toastAfter(R.id.latitude, "north"));
        type(R.id.latitude, "10");
        assertEquals("Invalid UTC offset!", toastAfter(R.id.UTCOffset, "15"));
        // None of the rejected presses started an activity, since the queue was emptied at the
        // start of the test.
        assertNull(shadowOf(selection).getNextStartedActivity());
    }

    @Test
    public void getLocationFillsTheFields() {
        click(selection, "Get location");
        // Before the permission is granted the button only shows this toast.
        assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, MainActivityTest.location(LocationManager.NETWORK_PROVIDER, 40.0, -105.25));
        click(selection, "Get location");
        // The network fix comes back in degrees, minutes and seconds: 0.25 degree is 15 minutes,
        // so -105.25 reads -105° 15' 0".
        assertEquals("40° 0' 0\"", ((EditText) selection.findViewById(R.id.latitude)).getText().toString());
        assertEquals("-105° 15' 0\"", ((EditText) selection.findViewById(R.id.longitude)).getText().toString());
    }
}
