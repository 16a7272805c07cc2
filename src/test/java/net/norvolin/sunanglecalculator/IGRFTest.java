/*
 * Checks IGRF.Compute against stored declinations at several places and decimal years, reading the
 * coefficient lines from the app's asset file, and checks that julday gives the decimal year.
 * Compute takes the lines, their count, a GlobalPosition and a decimal year and returns a
 * MagneticField whose declination must lie within 0.1 degree. A year past the coefficients' range,
 * or no lines at all, gives null.
 */
package net.norvolin.sunanglecalculator;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class IGRFTest {
    // Decimal year, latitude, longitude, declination from an independent implementation of IGRF-14
    private static final double[][] REFERENCE = {
            {2021.5, 51.5, -0.13, 0.289}, {2021.5, 40.0, -105.25, 8.093}, {2021.5, -33.87, 151.21, 12.673},
            {2025.0, 51.5, -0.13, 0.899}, {2025.0, 40.0, -105.25, 7.797}, {2025.0, -33.87, 151.21, 12.777},
            {2026.96, 51.5, -0.13, 1.230}, {2026.96, 40.0, -105.25, 7.629}, {2026.96, -33.87, 151.21, 12.814},
            {2026.96, 35.68, 139.69, -7.942}, {2026.96, 64.84, -147.72, 14.703},
            {2029.9, 51.5, -0.13, 1.725}, {2029.9, 40.0, -105.25, 7.378}, {2029.9, -33.87, 151.21, 12.871},
    };

    private static IGRF.GlobalPosition at(double lat, double lon) {
        IGRF.GlobalPosition gp = new IGRF.GlobalPosition();
        gp.latitude = lat;
        gp.longitude = lon;
        return gp;
    }

    @Test
    public void declinationMatchesReferenceFrom2020To2030() throws Exception {
        String[] lines = Files.readAllLines(Paths.get("src/main/assets/IGRF.COF")).toArray(new String[0]);
        for (double[] r : REFERENCE) {
            IGRF.MagneticField mf = new IGRF().Compute(lines, lines.length, at(r[1], r[2]), r[0]);
            assertEquals("at " + r[0] + " " + r[1] + " " + r[2], r[3], mf.declination, 0.1);
        }
        assertNull(new IGRF().Compute(lines, lines.length, at(51.5, 0), 2031.0));
        assertNull(new IGRF().Compute(null, 0, at(51.5, 0), 2025.0));
    }

    @Test
    public void juldayGivesTheDecimalYear() {
        assertEquals(2025.0, IGRF.julday(1, 1, 2025), 1e-9);
        // The fraction counts whole days already past: July 1 in a common year follows 181 days of
        // 365, and March 1 in a leap year follows 60 of 366.
        assertEquals(2025.0 + 181 / 365.0, IGRF.julday(7, 1, 2025), 1e-9);
        assertEquals(2024.0 + 60 / 366.0, IGRF.julday(3, 1, 2024), 1e-9);
    }
}
