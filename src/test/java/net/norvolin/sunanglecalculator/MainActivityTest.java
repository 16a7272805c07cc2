/*
 * Tests MainActivity, the launcher screen, and provides helpers the other screen tests share. text
 * reads a TextView by id, click finds a view by its shown label and clicks it, location builds a
 * fix, and sunTimes recomputes with SunAngle the four sun times the screen should show today in
 * the default zone, for comparison with shownSunTimes. The tests cover the first run, network and
 * GPS fixes, the stored location, periodic refresh, the time slider and the menu.
 */
package net.norvolin.sunanglecalculator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the visible view that shows this text, as a person would. */
    static void click(android.app.Activity a, String label) {
        // The search starts at the decor view, so a label anywhere in the window is found; the
        // first match in depth-first order wins.
        View v = find(a.getWindow().getDecorView(), label);
        // A missing label fails here with the label as message instead of a null pointer later.
        assertNotNull(label, v);
        v.performClick();
    }

    /**
     * Matches any TextView, Buttons included, whose text equals label exactly, returning null when
     * none does.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the messages posted during start-up before any test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Location location(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The four sun times that the main screen shows for a place today. */
    static String sunTimes(double lat, double lon) {
        Calendar c = Calendar.getInstance();
        // Offset and date come from one Calendar in the default zone, so the expected times refer
        // to the same local day the screen shows.
        float zone = Util.getUTCOffset(c);
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        RiseSetTime rs = SunAngle.computeSunRiseAndSet(y, m, d, zone, lat, lon, false);
        RiseSetTime tw = SunAngle.computeSunRiseAndSet(y, m, d, zone, lat, lon, true);
        // The twilight computation gives BMNT and EENT and the plain one rise and set;
        // Util.formatTime is the app's own formatter, so the strings compare exactly.
        return "BMNT: " + Util.formatTime(tw.riseHour, tw.riseMinute) + " Rise: " + Util.formatTime(rs.riseHour, rs.riseMinute)
                + " Set: " + Util.formatTime(rs.setHour, rs.setMinute) + " EENT: " + Util.formatTime(tw.setHour, tw.setMinute);
    }

    static String shownSunTimes(android.app.Activity a) {
        return text(a, R.id.sunBMNT) + " " + text(a, R.id.sunRise) + " " + text(a, R.id.sunSet) + " " + text(a, R.id.sunEENT);
    }

    @Test
    public void launcherScreenShowsSunAndMoonTimesAndHelpOnFirstRun() {
        MainActivity a = start();
        assertTrue(shownSunTimes(a).matches("BMNT: \\d\\d:\\d\\d Rise: \\d\\d:\\d\\d Set: \\d\\d:\\d\\d EENT: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.moonRise).matches("Rise: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.moonSet).matches("Set: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.moonIllumination).matches("Illum: \\d+ %"));
        assertNotNull(((ImageView) a.findViewById(R.id.ivDiagram)).getDrawable());
        assertEquals("Sky Light", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The first run writes default preferences, so DateUS exists afterwards.
        assertTrue(prefs.contains("DateUS"));
    }

    @Test
    public void networkLocationPlacesTheDiagramAndStoresDeclination() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A last known network fix is set before start so the screen can use it at once.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 51.5, -0.13));
        MainActivity a = start();
        assertEquals(sunTimes(51.5, -0.13), shownSunTimes(a));
        // The fix is stored in degrees, minutes and seconds: 0.5 degree is 30', and 0.13 * 60 =
        // 7.8 minutes, which is 7' and 0.8 * 60 = 48".
        assertEquals("51° 30' 0\"", prefs.getString("LastLatitude", ""));
        assertEquals("-0° 7' 48\"", prefs.getString("LastLongitude", ""));
        // IGRF gives about 1.2 degrees east for London in 2026 and 2027
        float declination = prefs.getFloat("MagDeclination", 0);
        assertTrue("declination " + declination, declination > 0.8f && declination < 2.0f);

        // The first GPS fix replaces it
        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, -33.87, 151.21));
        // The simulated fix is delivered through the main looper, so idling is needed before the
        // shown times change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sunTimes(-33.87, 151.21), shownSunTimes(a));
    }

    @Test
    public void aResumedMainPageRefreshesEveryQuarterMinuteWithOneLocationListener() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class).setup();
        // Two pause/resume cycles must still leave exactly one location listener registered.
        page.pause().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        ImageView diagram = page.get().findViewById(R.id.ivDiagram);
        Drawable drawn = diagram.getDrawable();
        // Advancing the clock 15 seconds lets the periodic redraw run, which sets a new drawable
        // object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotSame(drawn, diagram.getDrawable());
    }

    @Test
    public void withoutFixTheStoredLocationIsUsed() {
        prefs.edit().putString("LastLatitude", "51° 30' 0\"").putString("LastLongitude", "-0° 7' 48\"").commit();
        MainActivity a = start();
        assertEquals(sunTimes(51.5, -0.13), shownSunTimes(a));
    }

    @Test
    public void timeSliderRedrawsForTheChosenQuarterHour() {
        // A zone whose clock stands 11 minutes past a quarter: the slider floors as the drawn time does
        TimeZone zone = TimeZone.getDefault();
        int minute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
        // The offset makes the local minute 11 past a quarter: at UTC minute 40, 40 % 15 = 10 and
        // (26 - 10) % 15 = 1, so the local clock reads :41.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+00:%02d", (26 - minute % 15) % 15)));
        MainActivity a = start();
        a.findViewById(R.id.slideTime).performClick();
        // Restored once the slider has opened, so later tests see the real zone.
        TimeZone.setDefault(zone);
        SeekBar slider = a.findViewById(R.id.timeSlider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        int quarter = slider.getProgress();
        // Progress counts quarter hours from midnight: hours are progress / 4 and minutes progress
        // % 4 * 15.
        assertTrue(text(a, R.id.selectedTime).startsWith(String.format("Time: %02d:%02d ", quarter / 4, quarter % 4 * 15)));
        // 53 is 13 hours and 1 quarter, so the label reads 13:15.
        slider.setProgress(53);
        assertTrue(text(a, R.id.selectedTime).startsWith("Time: 13:15 "));
        a.findViewById(R.id.slideTime).performClick();
        assertEquals(View.INVISIBLE, slider.getVisibility());
    }

    @Test
    public void menuOpensPreferencesHelpMoonPhaseAndAbout() {
        MainActivity a = start();
        // Menu items 1 to 4 open preferences, the help dialog, the moon phase screen with a
        // MoonPhase extra, and the About dialog.
        shadowOf(a).clickMenuItem(1);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(2);
        assertEquals("Sky Light", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(a).clickMenuItem(3);
        Intent phase = shadowOf(a).getNextStartedActivity();
        assertEquals(MoonPhaseActivity.class.getName(), phase.getComponent().getClassName());
        assertTrue(phase.hasExtra("MoonPhase"));
        shadowOf(a).clickMenuItem(4);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 1.0"));
    }
}
