package net.norvolin.sunanglecalculator;

public class SunAngle {
    /**
     * t is Julian centuries since J2000. The mean anomaly is not reduced to 0-360, because the
     * sines do not need it. The result is in degrees.
     */
    static double calcSunEqOfCenter(double t) {
        double mrad = Util.degToRad(calcGeomMeanAnomalySun(t));
        double sinm = Math.sin(mrad);
        double sin2m = Math.sin(mrad + mrad);
        double sin3m = Math.sin(mrad + mrad + mrad);
        double C = sinm * (1.914602 - t * (0.004817 + 0.000014 * t)) +
                sin2m * (0.019993 - 0.000101 * t) + sin3m * 0.000289;
        return (C);
    }

    static double calcSunTrueLong(double t) {
        return (calcGeomMeanLongSun(t) + calcSunEqOfCenter(t));
    }

    static double calcSunTrueAnomaly(double t){
        return (calcGeomMeanAnomalySun(t) + calcSunEqOfCenter(t));
    }

    static double calcSunRadVector(double t) {
        double v = calcSunTrueAnomaly(t);
        double e = calcEccentricityEarthOrbit(t);
        return ((1.000001018 * (1 - e * e)) /
                (1 + e * Math.cos(Util.degToRad(v))));
    }

    static double calcSunApparentLong(double t) {
        double o = calcSunTrueLong(t);
        // omega is the longitude of the moon's ascending node in degrees. It drives the small
        // nutation term.
        double omega = 125.04 - 1934.136 * t;
        return (o - 0.00569 - 0.00478 * Math.sin(Util.degToRad(omega)));
    }

    static double calcObliquityCorrection(double t) {
        double e0 = calcMeanObliquityOfEcliptic(t);
        double omega = 125.04 - 1934.136 * t;
        return (e0 + 0.00256 * Math.cos(Util.degToRad(omega)));
    }

    static double calcSunRtAscension(double t)
    {
        double e = calcObliquityCorrection(t);
        double lambda = calcSunApparentLong(t);
        double tananum = (Math.cos(Util.degToRad(e)) * Math.sin(Util.degToRad(lambda)));
        double tanadenom = (Math.cos(Util.degToRad(lambda)));
        // atan2 keeps the correct quadrant, and the result lies in -180 to 180. computeSunPosition
        // later moves negatives into 0-360.
        return (Util.radToDeg(Math.atan2(tananum, tanadenom)));
    }

    static double calcSunDeclination(double t) {
        double e = calcObliquityCorrection(t);
        double lambda = calcSunApparentLong(t);

        double sint = Math.sin(Util.degToRad(e)) * Math.sin(Util.degToRad(lambda));
        double theta = Util.radToDeg(Math.asin(sint));
        return (theta);
    }

    static double calcEquationOfTime(double t) {
        double epsilon = calcObliquityCorrection(t);
        double l0 = calcGeomMeanLongSun(t);
        double e = calcEccentricityEarthOrbit(t);
        double m = calcGeomMeanAnomalySun(t);

        // y is tan squared of half the obliquity.
        double y = Math.tan(Util.degToRad(epsilon) / 2.0);
        y *= y;

        double sin2l0 = Math.sin(2.0 * Util.degToRad(l0));
        double sinm = Math.sin(Util.degToRad(m));
        double cos2l0 = Math.cos(2.0 * Util.degToRad(l0));
        double sin4l0 = Math.sin(4.0 * Util.degToRad(l0));
        double sin2m = Math.sin(2.0 * Util.degToRad(m));

        double Etime = y * sin2l0 - 2.0 * e * sinm + 4.0 * e * y * sinm * cos2l0 -
                0.5 * y * y * sin4l0 - 1.25 * e * e * sin2m;

        // Etime is in radians. Each degree of rotation takes 4 minutes, so 0.01 rad gives 0.573
        // degrees, or about 2.29 minutes.
        return (Util.radToDeg(Etime) * 4.0);
    }


    static AzimuthElevation computeSunPosition(int year, int month, int day, int hour, int min, int sec, float zone, double latitude, double longitude) {
        double jd;
        double T;
        double UTC;
        double R;
        double a;
        double d;
        double e;
        double altitude;
        double azimuth;

        UTC = hour + (min / 60.0) + (sec / 3600.0) + (-1.0 * zone);

        // Julian date of the day plus the UTC time of day...
        jd = Util.julianDay(year, month, day);
        jd += UTC / 24.0;

        // Get the time julian century...
        T = calcTimeJulianCent(jd);

        // The sun's radius vector (not used further)...
        R = calcSunRadVector(T);

        // Ok, time to hit up some other functions, first the sun's RA...
        a = calcSunRtAscension(T);

        // Next is the sun's declination (in degrees)...
        d = calcSunDeclination(T);

        // Equation of time (in minutes)...
        e = calcEquationOfTime(T);

        // Using the variables, calculate the true solar time and the hour angle of the sun...
        double t = -1.0 * longitude;
        double Etime = e;
        double DST = -1.0 * zone;
        // True solar time in minutes: clock minutes plus E plus 4 per degree of longitude minus 60
        // per zone hour. Example: 12:00, zone +10, longitude 150, E 0 gives 720 + 600 - 600 = 720,
        // which is solar noon.
        double TST = (hour * 60.0) + min + (sec / 60.0) + (Etime - (4.0 * t) + (60.0 * DST));

        // Only values above a day are reduced. A negative TST gives an hour angle below -180,
        // which the check below lifts by 360 once.
        while (TST > 1440.0)
            TST -= 1440.0;

        // Hour angle in degrees, zero at solar noon: TST 720 gives 0, and 780 gives 15.
        double w_double = (TST / 4.0) - 180.0;

        if (w_double < -180.0)
            w_double += 360.0;

        // Latitude, declination and hour angle in radians...
        double latRad = Util.degToRad(latitude);
        double decRad = Util.degToRad(d);
        double wRad = Util.degToRad(w_double);

        // Cosine of the solar zenith angle, clamped to [-1, 1]...
        double cosZenith = Math.sin(latRad) * Math.sin(decRad) + Math.cos(latRad) * Math.cos(decRad) * Math.cos(wRad);
        // Rounding can push the value just past plus or minus 1, where acos would return NaN.
        if (cosZenith > 1.0)
            cosZenith = 1.0;
        else if (cosZenith < -1.0)
            cosZenith = -1.0;

        // Zenith angle in degrees...
        altitude = Util.radToDeg(Math.acos(cosZenith));

        // From here until the final conversion, altitude holds the zenith angle in degrees.
        double A = Math.cos(Util.degToRad(latitude)) * Math.sin(Util.degToRad(altitude));

        // When the sun is (nearly) directly overhead, or at the poles, the azimuth
        // formula breaks down and a fixed value is used instead...
        if (Math.abs(A) > 0.001)
        {
            double argument = (Math.sin(Util.degToRad(latitude)) * Math.cos(Util.degToRad(altitude)) - Math.sin(decRad)) / A;
            if (Math.abs(argument) > 1.0)
            {
                if (argument < 0.0)
                    argument = -1.0;
                else
                    argument = 1.0;
            }

            azimuth = 180.0 - Util.radToDeg(Math.acos(argument));

            // A positive hour angle means afternoon. Negating here and adding 360 below places the
            // sun west of south.
            if (w_double > 0.0)
                azimuth = -azimuth;
        }
        else
        {
            if (latitude > 0.0)
                azimuth = 180.0;
            else
                azimuth = 0.0;
        }

        if (azimuth < 0.0)
            azimuth += 360.0;

        // Elevation angle before refraction...
        double elev_angle = 90.0;
        elev_angle -= altitude;

        // Atmospheric refraction correction (in degrees), depending on the elevation...
        double refraction = 0;

        // Refraction is computed in arcseconds for each elevation band and then divided by 3600.
        // Above 85 degrees it is ignored.
        if (elev_angle > 85.0)
            refraction = 0.0;
        else
        {
            double te = Math.tan(Util.degToRad(elev_angle));

            if (elev_angle > 5.0)
                refraction = 58.1 / te - 0.07 / (te * te * te) + 0.000086 / (te * te * te * te * te);
            else if (elev_angle > -0.575)
                refraction = 1735.0 + elev_angle * (-518.2 + elev_angle * (103.4 + elev_angle * (-12.79 + elev_angle * 0.711)));
            else
                refraction = -20.774 / te;

            refraction /= 3600.0;
        }

        // Shrinking the zenith angle raises the apparent elevation.
        altitude -= refraction;

        if (a < 0.0)
            a += 360.0;

        // floor truncates downward to two decimals, so -23.456 becomes -23.46, not -23.45.
        d = Math.floor(d * 100.0) / 100.0;
        azimuth = Math.floor(azimuth * 100.0) / 100.0;
        altitude = 90.0 - altitude;
        altitude = Math.floor(altitude * 100.0) / 100.0;

        return new AzimuthElevation(a, d, 0.0, azimuth, altitude);
    }

    // Trigonometric helpers working in degrees
    static double dsin( double val ) {
        return Math.sin( (val * Math.PI) / 180.0 ) ;
    }

    static double dcos( double val ) {
        return Math.cos( (val * Math.PI) / 180.0 );
    }

    static double dasin( double val ) {
        return Math.asin( val ) * 180.0 / Math.PI;
    }

    static double dacos( double val ) {
            return Math.acos( val ) * 180.0 / Math.PI;
    }

    // Julian day number for the day we need to compute our sunrise/set for...
    static long DayMonthYearToJulian( int day, int mon, int year ) {
        // January and February count as months 13 and 14 of the year before, as the March-based
        // month term needs. Every division is integer division, so each term truncates toward zero.
        if (mon < 3) { mon += 12; year--; }
        return day + (mon * 153 - 457) / 5 + year * 365 + year / 4 - year / 100 + year / 400 + 1721119;
    }

    /**
     * val2 must be positive. The result lies in 0 to val2, inclusive of val2 because the test is
     * strictly greater. The loop count grows with the size of the input.
     */
    static double dmod( double val1, double val2 ) {
        while( val1 > val2 )
            val1 -= val2 ;
        while( val1 < 0 )
            val1 += val2 ;
        return val1 ;
    }

    public static RiseSetTime computeSunRiseAndSet(int year, int month, int day, float zone, double latitude, double longitude, boolean twilight) {
        double JD;

        int     varRiseHour, varRiseMinute, varSetHour, varSetMinute;


        // Convert the date to a julian date and do some quick calculations from it...
        JD = DayMonthYearToJulian(day, month, year);

        // days since start of Jan 2000
        double n = JD - 2451545.5;

        // mean solar noon
        double Jstar = -1.0 * longitude / 360.0 + 2451545.0009 + n;

        // solar mean anomaly
        double M = dmod( (Jstar - 2451545.0) * 0.98560028 + 357.5291, 360 );

        // equation of the center
        double C = 1.9418 * dsin( M ) + 0.0200 * dsin( 2 * M ) + 0.0003 * dsin( 3 * M );

        // ecliptic longitude
        double lambda = dmod( M + 102.9372 + C + 180, 360 );

        // solar transit
        double Jtransit = Jstar + 0.0053 * dsin( M ) - 0.0069 * dsin( 2 * lambda ) ;

        // declination of sun
        double delta = dasin( dsin( lambda ) * dsin( 23.45 ) ) ;

        // hour angle
        // [ sin(h0) - sin(latitude)*sin(delta) ] / [cos(latitude)cos(delta)]
        double hourAngle = dacos( (dsin( twilight ? -12 : -0.83 ) - dsin( latitude ) * dsin( delta )) /
                (dcos( latitude ) * dcos( delta )) );



        // The acos argument lies outside -1 to 1 when the sun never reaches the target angle that
        // day, i.e. -12 degrees for nautical twilight or -0.83 degrees otherwise. All four times
        // are then 0.
        if ( Double.isNaN( hourAngle ) )
        {
            // The sun does not cross the horizon angle on this day...
            varRiseHour = varRiseMinute = varSetHour = varSetMinute = 0;
        }
        else
        {

            double  Jset, JsetCalc, JriseCalc;

            // Julian date of sunset; sunrise lies symmetrically before the transit...
            Jset = ((hourAngle - longitude) / 360.0) + 2451545.0009 + n + 0.0053 * dsin( M ) - 0.0069 * dsin( 2 * lambda );
            // Sunrise mirrors sunset around the transit. Subtracting JD leaves a day fraction, and
            // zone/24 moves it from UTC to local time.
            JriseCalc = Jtransit - (Jset - Jtransit) + 1 + zone / 24.0 - JD;
            JsetCalc = Jset + 1 + zone / 24.0 - JD;

            JsetCalc *= 24.0;
            // The hour is the floor, so the fractional hour becomes the minutes below, never negative.
            varSetHour = (int)Math.floor(JsetCalc);
            JriseCalc *= 24.0;
            varRiseHour = (int)Math.floor(JriseCalc);

            // Adding 0.5 rounds to the nearest minute, which can reach 60; RiseSetTime carries
            // that into the hour.
            varSetMinute = (int)((JsetCalc - varSetHour) * 60.0 + 0.5);
            varRiseMinute = (int)((JriseCalc - varRiseHour) * 60.0 + 0.5);

            // Only one day of overflow is removed.
            if (varRiseHour >= 24)
                varRiseHour -= 24;

            if (varSetHour >= 24)
                varSetHour -= 24;
        }

        return new RiseSetTime(varRiseHour, varRiseMinute, varSetHour, varSetMinute);
    }


    // Orbital parameters used by the equation of time and the sun position

    static double calcEccentricityEarthOrbit(double t) {
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        return (e);
    }

    static double calcGeomMeanAnomalySun(double t) {
        double M = 357.52911 + t * (35999.05029 - 0.0001537 * t);
        return (M);
    }

    static double calcGeomMeanLongSun(double t) {
        double L0 = 280.46646 + t * (36000.76983 + 0.0003032 * t);
        // Reduced into 0-360 degrees, since t times 36000 grows quickly with t.
        while(L0 > 360.0)
        {
            L0 -= 360.0;
        }
        while(L0 < 0.0)
        {
            L0 += 360.0;
        }
        return L0;// in degrees
    }

    static double calcMeanObliquityOfEcliptic(double t) {
        double seconds = 21.448 - t*(46.8150 + t*(0.00059 - t*(0.001813)));
        double e0 = 23.0 + (26.0 + (seconds/60.0))/60.0;
        return (e0); // in degrees
    }

    // Julian centuries since J2000.0
    static double calcTimeJulianCent( double jd )
    {
        // One Julian century is 36525 days, so jd 2451545.0 gives 0 and jd 2488070.0 gives 1.
        double t = (jd - 2451545.0) / 36525.0 ;
        return t ;
    }
}
