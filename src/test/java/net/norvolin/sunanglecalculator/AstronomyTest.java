package net.norvolin.sunanglecalculator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SunAngle, MoonAngle and StarAngle against almanac figures. */
public class AstronomyTest {
    private static int minutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    /** The angle in degrees between two points of the sky. */
    private static double separation(AzimuthElevation a, AzimuthElevation b) {
        double e1 = Math.toRadians(a.elevation), e2 = Math.toRadians(b.elevation);
        return Math.toDegrees(Math.acos(Math.sin(e1) * Math.sin(e2)
                + Math.cos(e1) * Math.cos(e2) * Math.cos(Math.toRadians(a.azimuth - b.azimuth))));
    }

    @Test
    public void sunRiseSetAndTwilight() {
        // London on the 2024 solstice (BST): sunrise 04:43, sunset 21:21
        RiseSetTime london = SunAngle.computeSunRiseAndSet(2024, 6, 21, 1f, 51.5, -0.13, false);
        assertEquals(minutes(4, 43), minutes(london.riseHour, london.riseMinute), 3);
        assertEquals(minutes(21, 21), minutes(london.setHour, london.setMinute), 3);
        // Sydney (AEDT) on 2025-01-01: sunrise 05:47, sunset 20:09
        RiseSetTime sydney = SunAngle.computeSunRiseAndSet(2025, 1, 1, 11f, -33.87, 151.21, false);
        assertEquals(minutes(5, 47), minutes(sydney.riseHour, sydney.riseMinute), 3);
        assertEquals(minutes(20, 9), minutes(sydney.setHour, sydney.setMinute), 3);
        // February counts in the year before: London 2027-02-28 (UTC) sunrise 06:48, sunset 17:38
        RiseSetTime february = SunAngle.computeSunRiseAndSet(2027, 2, 28, 0f, 51.5, -0.13, false);
        assertEquals(minutes(6, 48), minutes(february.riseHour, february.riseMinute), 4);
        // A time before midnight in the zone: Sydney's 2024-12-21 sunrise is at 18:41 UTC the day before
        RiseSetTime zulu = SunAngle.computeSunRiseAndSet(2024, 12, 21, 0f, -33.87, 151.21, false);
        assertEquals(minutes(18, 41), minutes(zulu.riseHour, zulu.riseMinute), 3);
        // Nautical twilight at the equator lasts a little under 50 minutes
        RiseSetTime rise = SunAngle.computeSunRiseAndSet(2024, 3, 20, 0f, 0, 0, false);
        RiseSetTime twilight = SunAngle.computeSunRiseAndSet(2024, 3, 20, 0f, 0, 0, true);
        int lead = minutes(rise.riseHour, rise.riseMinute) - minutes(twilight.riseHour, twilight.riseMinute);
        assertTrue("twilight " + lead, lead > 40 && lead < 55);
        // Polar night in Tromsø: no rise or set, all times 00:00
        RiseSetTime tromso = SunAngle.computeSunRiseAndSet(2024, 12, 21, 1f, 69.65, 18.96, false);
        assertEquals(0, minutes(tromso.riseHour, tromso.riseMinute) + minutes(tromso.setHour, tromso.setMinute));
    }

    @Test
    public void sunPosition() {
        // London at solar noon on the 2024 solstice: due south, 90 - 51.5 + 23.44 degrees up
        AzimuthElevation noon = SunAngle.computeSunPosition(2024, 6, 21, 13, 2, 0, 1f, 51.5, -0.13);
        assertEquals(180, noon.azimuth, 1);
        assertEquals(61.94, noon.elevation, 0.3);
        AzimuthElevation morning = SunAngle.computeSunPosition(2024, 6, 21, 8, 0, 0, 1f, 51.5, -0.13);
        AzimuthElevation evening = SunAngle.computeSunPosition(2024, 6, 21, 18, 0, 0, 1f, 51.5, -0.13);
        assertTrue(morning.azimuth > 60 && morning.azimuth < 120);
        assertTrue(evening.azimuth > 240 && evening.azimuth < 300);
        // Sydney's summer noon sun stands in the north
        AzimuthElevation sydney = SunAngle.computeSunPosition(2025, 1, 1, 13, 0, 0, 11f, -33.87, 151.21);
        assertTrue(sydney.azimuth < 20 || sydney.azimuth > 340);
    }

    @Test
    public void moonPositionAndIlluminationAtTheEclipseAndFullMoon() {
        // Totality over Dallas on 2024-04-08 at 13:41 CDT: the moon covers the sun
        AzimuthElevation moon = MoonAngle.computeMoonPosition(2024, 4, 8, 13, 41, 0, -5f, 32.78, -96.8);
        AzimuthElevation sun = SunAngle.computeSunPosition(2024, 4, 8, 13, 41, 0, -5f, 32.78, -96.8);
        assertTrue(separation(moon, sun) < 1.5);
        MoonPhaseData eclipse = MoonAngle.computeMoonIllumination(2024, 4, 8, 13, 41, 0, -5f);
        assertTrue(eclipse.illumination < 2);
        // The phase counts from full moon (0 and 1) through new moon (0.5), as the moon is drawn
        assertEquals(0.5, eclipse.phase, 0.05);
        // Full moon on 2024-01-25 at 17:54 UTC
        MoonPhaseData full = MoonAngle.computeMoonIllumination(2024, 1, 25, 17, 54, 0, 0f);
        assertTrue(full.illumination > 98);
        assertEquals(0, Math.abs(full.phase - Math.round(full.phase)), 0.05);
    }

    @Test
    public void fullMoonRisesAtSunsetAndSetsAtSunrise() {
        RiseSetTime moon = MoonAngle.computeMoonRiseAndSet(2024, 1, 25, 0f, 51.5, -0.13);
        RiseSetTime sun = SunAngle.computeSunRiseAndSet(2024, 1, 25, 0f, 51.5, -0.13, false);
        assertEquals(minutes(sun.setHour, sun.setMinute), minutes(moon.riseHour, moon.riseMinute), 60);
        assertEquals(minutes(sun.riseHour, sun.riseMinute), minutes(moon.setHour, moon.setMinute), 60);
        // At the rise time found the moon is on the horizon
        AzimuthElevation atRise = MoonAngle.computeMoonPosition(2024, 1, 25, moon.riseHour, moon.riseMinute, 0, 0f, 51.5, -0.13);
        assertEquals(0, atRise.elevation, 0.6);
        // No moonrise in Sydney on 2024-12-21 (AEDT): the rise shows the "none" time 00:00
        RiseSetTime noRise = MoonAngle.computeMoonRiseAndSet(2024, 12, 21, 11f, -33.87, 151.21);
        assertEquals(0, minutes(noRise.riseHour, noRise.riseMinute));
    }

    @Test
    public void starPositionAndRiseSet() {
        // The celestial pole stands as high as the latitude at any hour
        for (int hour = 0; hour < 24; hour += 6)
            assertEquals(51.5, StarAngle.computeStarPosition(2026, 12, 17, hour, 0, 0, 0f, 51.5, 0, 0, Math.PI / 2).elevation, 0.1);
        // On the equator at J2000.0 (sidereal time 280.16 degrees) a star 90 degrees west of the
        // meridian is on the horizon; refraction lifts it about 0.48 degrees
        double ra = Math.toRadians(280.16 - 90);
        assertEquals(0.48, StarAngle.computeStarPosition(2000, 1, 1, 12, 0, 0, 0f, 0, 0, ra, 0).elevation, 0.05);
        // The moon is refracted as a star at its place
        AzimuthElevation moon = MoonAngle.computeMoonPosition(2026, 12, 17, 12, 0, 0, 0f, 51.5, 0);
        AzimuthElevation star = StarAngle.computeStarPosition(2026, 12, 17, 12, 0, 0, 0f, 51.5, 0, Math.toRadians(moon.RA), Math.toRadians(moon.Dec));
        assertEquals(star.elevation, moon.elevation, 0.001);
        // A star that never rises or never sets has neither time: both show the "none" time 00:00
        for (double dec : new double[]{-60, 80}) {
            RiseSetTime none = StarAngle.computeStarRiseAndSet(2026, 12, 17, 0f, 51.5, 0, 1.0, Math.toRadians(dec));
            assertEquals(0, minutes(none.riseHour, none.riseMinute));
            assertEquals(0, minutes(none.setHour, none.setMinute));
        }
    }
}
