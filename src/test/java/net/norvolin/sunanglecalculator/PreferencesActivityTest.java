/*
 * Robolectric test that each control on the preferences screen writes its own boolean key to the
 * default shared preferences. It also checks that the main and calculator screens built afterwards
 * honour those keys: the rise/set row is hidden, the azimuth row is shown, azimuth is decimal and
 * dates are month first.
 */
package net.norvolin.sunanglecalculator;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static net.norvolin.sunanglecalculator.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    @Test
    public void eachControlStoresItsKeyAndTheScreensHonourIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes at once, so FirstRun is already false when the activities below read it.
        prefs.edit().putBoolean("FirstRun", false).commit();
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        int[] controls = {R.id.checkBoxDarkMode, R.id.radioAngleDecDeg, R.id.radioLatLonDecDeg, R.id.radioDateMMDDYYYY,
                R.id.radioEastIsLeft, R.id.checkBoxShowRiseSetOnMainPage, R.id.checkBoxShowAzimElevOnMainPage};
        for (int id : controls)
            p.findViewById(id).performClick();
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // the click did not write fails the check.
        assertFalse(prefs.getBoolean("DarkMode", true));
        assertFalse(prefs.getBoolean("AngleDMS", true));
        assertFalse(prefs.getBoolean("LatLonDMS", true));
        assertTrue(prefs.getBoolean("DateUS", false));
        assertFalse(prefs.getBoolean("EastIsOnRight", true));
        assertFalse(prefs.getBoolean("ShowRiseSetOnMainPage", true));
        assertTrue(prefs.getBoolean("ShowAzimElevOnMainPage", false));

        // Clicking the other radio in two of the groups must write the reverse value to the same
        // key.
        p.findViewById(R.id.radioAngleDMS).performClick();
        p.findViewById(R.id.radioDateDDMMYYYY).performClick();
        assertTrue(prefs.getBoolean("AngleDMS", false));
        assertFalse(prefs.getBoolean("DateUS", true));
        // These clicks put back month-first dates and decimal degrees for the screens built next.
        p.findViewById(R.id.radioDateMMDDYYYY).performClick();
        p.findViewById(R.id.radioAngleDecDeg).performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work the main screen posted during setup before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.riseRow).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.azimRow).getVisibility());
        // A decimal number followed by a word in brackets, such as 123.4 (SE), with no degree
        // sign.
        assertTrue(text(main, R.id.sunAz).matches("-?[\\d.]+ \\(\\w+\\)"));
        assertTrue(text(main, R.id.selectedDate).matches("Date: (0\\d|1[0-2])/\\d\\d/\\d{4}"));
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        assertEquals("Date (MM/DD/YYYY):", text(calculator, R.id.DateFormat));
    }
}
