package net.norvolin.sunanglecalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * The International Geomagnetic Reference Field, read from the lines of a coefficient (.COF) file.
 * Each model there starts with a header line (name, epoch, main-field degree, secular-variation
 * degree, first and last valid year), followed by a line "n m g h" per coefficient; the last
 * model's lines also carry the yearly changes of g and h.
 */
public class IGRF {
    // WGS84 ellipsoid and the magnetic reference radius, in km
    static final double A = 6378.137;
    static final double B = 6356.7523142;
    static final double RE = 6371.2;

    public static class GlobalPosition {
        public double latitude;  // geodetic, degrees
        public double longitude; // degrees, east positive
        public double altitude;  // km above the ellipsoid
    }

    public static class MagneticField {
        public double declination; // degrees, east positive
    }

    private static class Model {
        double epoch, yearMin, yearMax;
        int degree;
        List<double[]> lines = new ArrayList<>(); // n, m, g, h, gdot, hdot
    }

    /**
     * The date as a decimal year, e.g. 2 July 2025 gives 2025.5.
     */
    public static double julday(int month, int day, int year) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int leap = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 1 : 0;
        int dayOfYear = daysBeforeMonth[month - 1] + day - 1 + (month > 2 ? leap : 0);
        return year + dayOfYear / (365.0 + leap);
    }

    /**
     * Returns null when the lines cannot be read or hold no model for the date.
     */
    public MagneticField Compute(String[] lines, int nLines, GlobalPosition position, double decimalYear) {
        List<Model> models = readModels(lines, nLines);
        if (models == null)
            return null;
        int index = -1;
        for (int i = 0; i < models.size(); i++) {
            Model m = models.get(i);
            if (decimalYear >= m.yearMin && decimalYear <= m.yearMax) {
                index = i;
                break;
            }
        }
        if (index < 0)
            return null;

        Model model = models.get(index);
        Model next = index + 1 < models.size() ? models.get(index + 1) : null;
        int degree = model.degree;
        if (next != null)
            degree = Math.max(degree, next.degree);
        double[][] g = new double[degree + 1][degree + 1];
        double[][] h = new double[degree + 1][degree + 1];
        double dt = decimalYear - model.epoch;
        // Between two epochs the coefficients are interpolated; after the last one they move on by
        // their yearly change.
        double fraction = next != null ? dt / (next.epoch - model.epoch) : 0;
        for (double[] c : model.lines) {
            int n = (int) c[0], mm = (int) c[1];
            if (next == null) {
                g[n][mm] = c[2] + dt * c[4];
                h[n][mm] = c[3] + dt * c[5];
            } else {
                g[n][mm] = (1 - fraction) * c[2];
                h[n][mm] = (1 - fraction) * c[3];
            }
        }
        if (next != null) {
            for (double[] c : next.lines) {
                int n = (int) c[0], mm = (int) c[1];
                g[n][mm] += fraction * c[2];
                h[n][mm] += fraction * c[3];
            }
        }

        MagneticField field = new MagneticField();
        field.declination = declination(g, h, degree, position);
        return field;
    }

    private static List<Model> readModels(String[] lines, int nLines) {
        if (lines == null || nLines <= 0)
            return null;
        List<Model> models = new ArrayList<>();
        Model model = null;
        try {
            for (int i = 0; i < nLines && i < lines.length; i++) {
                if (lines[i] == null)
                    return null;
                String[] f = lines[i].trim().split("\\s+");
                if (f.length < 4)
                    continue;
                if (!Character.isDigit(f[0].charAt(0))) {
                    model = new Model();
                    model.epoch = Double.parseDouble(f[1]);
                    model.degree = Integer.parseInt(f[2]);
                    model.yearMin = Double.parseDouble(f[4]);
                    model.yearMax = Double.parseDouble(f[5]);
                    models.add(model);
                } else if (model != null) {
                    double[] c = new double[6];
                    for (int k = 0; k < f.length && k < 6; k++)
                        c[k] = Double.parseDouble(f[k]);
                    model.lines.add(c);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return models.isEmpty() ? null : models;
    }

    /**
     * Sums the Schmidt semi-normalised spherical harmonics at the geocentric point of the
     * geodetic position and turns the field into the geodetic frame.
     */
    private static double declination(double[][] g, double[][] h, int degree, GlobalPosition position) {
        double lat = Math.toRadians(position.latitude);
        double lon = Math.toRadians(position.longitude);
        double alt = position.altitude;
        double slat = Math.sin(lat), clat = Math.cos(lat);

        // Geodetic to geocentric: r is the distance from the centre, cd and sd turn one frame
        // into the other.
        double aa = A * A, bb = B * B;
        double one = aa * clat * clat, two = bb * slat * slat;
        double rho = Math.sqrt(one + two);
        double r = Math.sqrt(alt * (alt + 2.0 * rho) + (aa * one + bb * two) / (one + two));
        double cd = (alt + rho) / r;
        double sd = (aa - bb) / rho * slat * clat / r;
        double cosTheta = slat * cd - clat * sd; // cosine of the geocentric colatitude
        double sinTheta = clat * cd + slat * sd;

        // Gauss-normalised associated Legendre functions and their derivatives by colatitude
        double[][] p = new double[degree + 1][degree + 1];
        double[][] dp = new double[degree + 1][degree + 1];
        p[0][0] = 1;
        for (int n = 1; n <= degree; n++) {
            for (int m = 0; m <= n; m++) {
                if (n == m) {
                    p[n][m] = sinTheta * p[n - 1][m - 1];
                    dp[n][m] = sinTheta * dp[n - 1][m - 1] + cosTheta * p[n - 1][m - 1];
                } else {
                    double k = n > 1 ? ((n - 1) * (n - 1) - m * m) / (double) ((2 * n - 1) * (2 * n - 3)) : 0;
                    double p2 = n - 2 >= m ? p[n - 2][m] : 0;
                    double dp2 = n - 2 >= m ? dp[n - 2][m] : 0;
                    p[n][m] = cosTheta * p[n - 1][m] - k * p2;
                    dp[n][m] = cosTheta * dp[n - 1][m] - sinTheta * p[n - 1][m] - k * dp2;
                }
            }
        }

        double bR = 0, bTheta = 0, bPhi = 0;
        double schmidt0 = 1;
        for (int n = 1; n <= degree; n++) {
            double ratio = Math.pow(RE / r, n + 2);
            schmidt0 *= (2 * n - 1) / (double) n;
            double schmidt = schmidt0;
            for (int m = 0; m <= n; m++) {
                if (m > 0)
                    schmidt *= Math.sqrt((n - m + 1) * (m == 1 ? 2.0 : 1.0) / (n + m));
                double cosM = Math.cos(m * lon), sinM = Math.sin(m * lon);
                double gh = g[n][m] * cosM + h[n][m] * sinM;
                bR += (n + 1) * ratio * gh * schmidt * p[n][m];
                bTheta -= ratio * gh * schmidt * dp[n][m];
                bPhi += ratio * m * (g[n][m] * sinM - h[n][m] * cosM) * schmidt * p[n][m];
            }
        }
        bPhi /= sinTheta;

        // North, east and down components; north is turned into the geodetic frame.
        double north = -bTheta;
        double east = bPhi;
        double down = -bR;
        double northGeodetic = north * cd + down * sd;
        return Math.toDegrees(Math.atan2(east, northGeodetic));
    }
}
