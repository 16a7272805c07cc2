package net.norvolin.sunanglecalculator;

public class StarAngle
{

    /**
     * Right ascension and declination must be in radians, because they are subtracted from the
     * sidereal time in radians. Zone is hours east of UTC. Azimuth and elevation come back in
     * degrees.
     */
    static AzimuthElevation computeStarPosition(int year, int month, int day, int hour, int min, int sec, float zone, double latitude, double longitude, double rightAscension, double declination)
    {
        double d;
        double UTC;
        double jd;
        double sidereal;
        double twilightRefraction;
        double altitude, alphaStar, deltaStar, azimuthStar;

        // Local clock time converted to UTC hours, e.g. 14:30 at zone +10 gives 4.5. Early local
        // times give a negative value, which moves jd back into the previous day.
        UTC = hour + (min / 60.0) + (sec / 3600.0) + (-1.0 * zone);

        //   Get the julian date of current day (relative to J2000) and add the time of day to it...
        jd = Util.julianDay(year, month, day) - 2451545.0;

        jd += UTC / 24.0;
        longitude = -longitude;

        latitude = Util.degToRad(latitude);
        longitude = Util.degToRad(longitude);

        //   Local sidereal time in radians...
        sidereal = Util.siderealTime(jd, longitude);

        // Used unconverted as radians; they are only turned into degrees for the returned object.
        alphaStar = rightAscension;
        deltaStar = declination;

        //   How many radians WEST or EAST from the MERIDIAN is the star...
        d = sidereal - alphaStar;

        altitude = Util.altitude(d, latitude, deltaStar);

        //   Now correct the altitude for atmospheric refraction...
        twilightRefraction = Util.degToRad(0.017);
        twilightRefraction /= Math.tan(altitude + Util.degToRad(10.26 / (Util.radToDeg(altitude) + 5.1)));

        // Refracted altitude, still in radians...
        altitude += twilightRefraction;

        //   What is the azimuth (in degrees) of the star...
        azimuthStar = Util.radToDeg(Util.azimuth(d, latitude, deltaStar));

        // For some reason our azimuth calculation is off by 180 degrees.  Adjust it...
        azimuthStar -= 180.0;

        // Azimuth needs to range from 0 - 360, most calculators don't like negative azimuths.  This occures now because of the modification above...
        altitude = Util.radToDeg(altitude);

        if (azimuthStar < 0.0)
            azimuthStar += 360.0;

        // Azimuth and altitude are returned in degrees...
        return new AzimuthElevation(Util.radToDeg(alphaStar), Util.radToDeg(deltaStar), 0.0, azimuthStar, altitude);
    }

    public static RiseSetTime computeStarRiseAndSet(int year, int month, int day, float zone, double latitude, double longitude, double rightAscension, double declination) {
        double h;
        double alpha[] = new double[3];

        // In degrees, as the elevations it is subtracted from
        double refraction = 0.133;

        //   Using the day provided above...
        //   Calculate the star's elevation at 00:00 (alpha[0]) and subtract our refraction from it...
        alpha[0] = computeStarPosition(year, month, day, 0, 0, 0, zone, latitude, longitude, rightAscension, declination).elevation - refraction;

        //   Ok, this is where the math gets kind of weird.  We are finding our rise to set times.  Basically, we
        //   are going to fit a quadratic curve.  Given 3 points on that curve (1 hour apart), we
        //   compute the time when the curve crosses above and below our provided elevation.  Then report that
        //   time back...

        //   The next loop goes through every 2 hours...
        double rise = -1, set = -1;

        // Each pass covers a two-hour window centred on hour i, with samples at i-1, i and i+1. So
        // i = 1, 3, ..., 23 spans the whole day.
        for (int i = 1; i <= 24; i += 2) {
            //   Each time through the loop, calculate the star's elevation one hour after
            //   the previous point and one hour after that...
            double B = 0, C = 0, D = 0;

            // Rebuilt from midnight on every pass, so td sits exactly i hours, and then i+1 hours,
            // after midnight.
            DateTimeZone td = new DateTimeZone(year, month, day, 0, 0, 0, zone);
            td.addHours(i);
            AzimuthElevation _computePos = computeStarPosition(td.year, td.month, td.day, td.hour, td.min, td.sec, td.zone, latitude, longitude, rightAscension, declination);
            alpha[1] = _computePos.elevation - refraction;

            td.addHours(1.0);
            _computePos = computeStarPosition(td.year, td.month, td.day, td.hour, td.min, td.sec, td.zone, latitude, longitude, rightAscension, declination);
            alpha[2] = _computePos.elevation - refraction;

            //   This is the "math" part...
            h = 1;

            double xe, ye, z1 = 0, z2 = 0;
            int nRoots;

            // Quadratic through the three samples, with x in hours relative to i. B is the middle
            // value, C half the slope across the window and D half the curvature. xe and ye are
            // the vertex position and its value.
            B = alpha[1];
            C = (alpha[2] - alpha[0]) / 2.0;
            D = ((alpha[0] + alpha[2]) / 2.0) - B;
            xe = (-C / (2.0 * D));
            ye = (((D * xe) + C) * xe + B);
            double discriminant = ((C * C) - 4.0 * D * B);

            if (discriminant < 0.0)
                nRoots = 0;
            else {
                double dx = Math.sqrt(discriminant) / (Math.abs(D) * 2.0);
                nRoots = 0;
                z1 = xe - dx;
                z2 = dx + xe;

                // Only roots within one hour of i fall inside this window.
                if (Math.abs(z1) <= 1.0)
                    nRoots = 1;

                if (Math.abs(z2) <= 1.0)
                    nRoots++;

                if (z1 < -1.0) {
                    z1 = z2;
                    z2 = z1;
                }
            }

            switch (nRoots) {
                case 1:
                    // With one crossing, a start value below zero means the star is coming up, so
                    // the crossing is a rise.
                    if (alpha[0] < 0.0)
                        rise = i + z1 * h;
                    else
                        set = i + z1 * h;

                    break;

                case 2:
                    // When the vertex is below zero the curve dips, so the earlier root z1 is a
                    // set and the later z2 a rise.
                    if (ye < 0.0) {
                        rise = i + z2 * h;
                        set = i + z1 * h;
                    } else {
                        rise = i + z1 * h;
                        set = i + z2 * h;
                    }

                    break;
            }

            // Stops at the first window where both times are known. Later crossings on the same
            // day are ignored.
            if (rise >= 0 && set >= 0)
                break;

            // The last sample becomes the first one of the next window, because the next window
            // starts at hour i+1.
            alpha[0] = alpha[2];
        }

        // If no rise was found, rise is still -1 here and gives 00:00, the "none" of SunAngle.
        DateTimeZone temp_date_time = new DateTimeZone(year, month, day, 0, 0, 0, zone);
        temp_date_time.addHours(Math.max(rise, 0));
        int varRiseHour, varRiseMinute;
        varRiseHour = temp_date_time.hour;
        varRiseMinute = temp_date_time.min;

        //   This converts our set time back to hours and minutes again...
        temp_date_time = new DateTimeZone(year, month, day, 0, 0, 0, zone);
        temp_date_time.addHours(Math.max(set, 0));
        int varSetHour, varSetMinute;
        varSetHour = temp_date_time.hour;
        varSetMinute = temp_date_time.min;

        return new RiseSetTime(varRiseHour, varRiseMinute, varSetHour, varSetMinute);
    }
}
