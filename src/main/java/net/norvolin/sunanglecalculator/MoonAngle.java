/*
 * Computes the Moon's equatorial coordinates from low-precision mean-element series, then derives
 * its local azimuth and refracted elevation, its illuminated fraction, phase and position angle
 * against the Sun, and the day's rise and set times. Each public entry turns a local clock time
 * into fractional days since the J2000 epoch by subtracting the UTC offset, so position and
 * illumination share one time base. The rise/set search calls computeMoonPosition hour by hour and
 * fits parabolas to the altitudes. Angles stay in radians internally; only computeMoonPosition and
 * the rise/set output convert to degrees or clock time.
 */
package net.norvolin.sunanglecalculator;

// Calculate Moon azimuth, elevation, phase and rise/set times.

public class MoonAngle//
{
  /**
   * Tilt of Earth's axis to the ecliptic, in radians, shared by both ecliptic-to-equatorial
   * conversions below.
   */
  static double obliquity = Util.degToRad(23.4397);

  /**
   * Inputs and result are in radians; atan2 keeps the right ascension in its correct quadrant,
   * within -π..π.
   */
  static double rightAscension(double eclipticLongitude, double eclipticLatitude)
  {
    return Math.atan2(Math.sin(eclipticLongitude) * Math.cos(obliquity)
            - Math.tan(eclipticLatitude) * Math.sin(obliquity), Math.cos(eclipticLongitude));
  }

  /**
   * Declination in radians, limited to -π/2..π/2 by asin.
   */
  static double declination(double eclipticLongitude, double eclipticLatitude)
  {
    return Math.asin(Math.sin(eclipticLatitude) * Math.cos(obliquity)
            + Math.cos(eclipticLatitude) * Math.sin(obliquity) * Math.sin(eclipticLongitude));
  }

  /**
   * Returns right ascension and declination in radians and distance in kilometres; the callers
   * here read only RA, Dec and Dist from the result.
   */
  private static AzimuthElevation computeMoonRADec(double daysSince2000)
  {

    double L = Util.degToRad(218.316 + 13.176396 * daysSince2000); // Mean ecliptic longitude
    double M = Util.degToRad(134.963 + 13.064993 * daysSince2000); // Mean anomaly
    double F = Util.degToRad(93.272 + 13.229350 * daysSince2000);  // Mean Argument of latitude
    double longitude = L + Util.degToRad(6.289) * Math.sin(M); // Longitude
    double latitude = Util.degToRad(5.128) * Math.sin(F);
    // Ranges from 364096 km at cos M = 1 to 405906 km at cos M = -1.
    double distance = 385001 - 20905 * Math.cos(M); // Distance
    double rightAscension = rightAscension(longitude, latitude);
    double declination = declination(longitude, latitude);
    return new AzimuthElevation(rightAscension, declination, distance, 0, 0);
  }

  // compute local apparent position of moon. Returned values are in degrees.
  static AzimuthElevation computeMoonPosition(int year, int month, int day, //
          int hour, int minute, int second, float UTCOffset, double latitude, double longitude)
  {
    // Local clock minus offset gives UT, e.g. 14:00 at offset +2 gives hourOfDay 12; a result
    // below 0 or above 24 just shifts the day fraction without changing the date.
    double timeDiff = -1.0 * UTCOffset;
    // 2451545 is the Julian day of the J2000 epoch.
    double days_since_2000 = Util.julianDay(year, month, day) - 2451545;
    double hourOfDay = hour + minute / 60.0 + second / 3600.0 + timeDiff;
    days_since_2000 += hourOfDay / 24.0; // Fraction of the current day
    AzimuthElevation moonRADec = computeMoonRADec(days_since_2000);
    double moonRightAscension = moonRADec.RA;
    double moonDeclination = moonRADec.Dec;

    // Degree inputs become radians here; longitude's sign is flipped first, so Util.siderealTime
    // receives the negated value.
    longitude = -longitude;
    longitude = Util.degToRad(longitude);
    latitude = Util.degToRad(latitude);

    // Local sidereal time
    double sidereal_time = Util.siderealTime(days_since_2000, longitude);
    // Hour Angle
    double hour_angle = sidereal_time - moonRightAscension;
    // Altitude stays geometric, in radians, until the refraction term is added after the azimuth
    // is taken.
    double altitude = Util.altitude(hour_angle, latitude, moonDeclination);

    // Atmospheric refraction
    double P = Util.degToRad(0.017) / Math.tan(Util.degToRad(10.26 / (5.10 + Util.radToDeg(altitude))) + altitude);
    double azimuth = Util.azimuth(hour_angle, latitude, moonDeclination);

    // Shifted by 180° and wrapped only when negative, e.g. a raw 90° gives -90 and then 270.
    azimuth = Util.radToDeg(azimuth) - 180.0;
    altitude += P;
    altitude = Util.radToDeg(altitude);
    if (azimuth < 0.0)
      azimuth += 360.0;
    // All angles returned here are in degrees; the distance slot is 0.
    return new AzimuthElevation(Util.radToDeg(moonRightAscension), Util.radToDeg(moonDeclination), 0, azimuth,
            altitude);
  }
  
  // Compute illumination for MoonPhaseActivity
  private static double solarMeanAnomaly(double daysSince2000)
  {
    // Sun's mean anomaly in radians, growing about 0.9856° per day.
    return Util.degToRad(357.5291 + 0.98560028 * daysSince2000);
  }

  private static double eclipticLongitude(double solarMeanAnomaly)
  {    
    // Adds the equation of centre, 102.9372° and π to the anomaly, giving the Sun's ecliptic
    // longitude in radians.
    return solarMeanAnomaly+Util.degToRad(1.9148*Math.sin(solarMeanAnomaly)+0.02*Math.sin(2*solarMeanAnomaly)
            +0.0003*Math.sin(3*solarMeanAnomaly))+Util.degToRad(102.9372)+Math.PI;
  }

    // Compute Sun's position
  private static AzimuthElevation sunCoords(double daysSince2000)
  {
      double meanAnomaly = solarMeanAnomaly(daysSince2000);      
      double eclipticLongitude = eclipticLongitude(meanAnomaly);
        // The Sun's ecliptic latitude is taken as 0.
        return new AzimuthElevation(rightAscension(eclipticLongitude, 0), declination(eclipticLongitude, 0), 0, 0, 0);
   }
  
   /**
    * Integer Julian day number; argument order is day, month, year, unlike Util.julianDay. For 1
    * Jan 2000: A = 1999, Y = 6711, JD = 2451192, plus 306 and 60 gives 2451558, minus G = 13 gives
    * 2451545.
    */
   static private int JulianDayNumber(int day, int month, int year)
   {
      int A = (year - (12 - month) / 10);
      int M = month + 9;
      int Y = A + 4712;     
      int JD =(int) (Y*365.25);
      if (M >= 12) 
        Y = month - 3; 
      else 
        Y = month + 9;
      JD = JD + (int) (Y * 30.6001 + 0.5); 
      JD = JD + day + 59;
      int G = (int) (0.75*((A / 100) + 49)) - 38;
      // Gregorian correction, applied only after day number 2299160.
      if (JD > 2299160) 
        JD = JD - G;
       return JD;
   }
  
  // Compute Moon illumination, phase and angle
  public static MoonPhaseData computeMoonIllumination(int year, int month, int day, //
          int hour, int minute, int second, float UTCOffset)
  {

    double timeDiff = -1.0*UTCOffset;
    double daysSince2000 = Util.julianDay(year, month, day) - 2451545.0;
    double hourOfDay = hour + minute / 60.0 + second / 3600.0 + timeDiff;
    daysSince2000 += hourOfDay / 24.0;
      
    AzimuthElevation sun = sunCoords(daysSince2000);
    
    final double DISTANCE_SUN_EARTH_KM = 149598000;
    AzimuthElevation moon = computeMoonRADec(daysSince2000);
    // Angular separation of Sun and Moon by the spherical law of cosines.
    double elongation=Math.acos(Math.sin(sun.Dec)*Math.sin(moon.Dec)+
          Math.cos(sun.Dec)*Math.cos(moon.Dec)*Math.cos((sun.RA-moon.RA)));
    
    // Elongation 180° gives atan2(0, positive) = 0 and 100 % lit; elongation 0 gives atan2(0,
    // negative) = π and 0 %.
    double radiusVector=Math.atan2(Math.sin(elongation)*DISTANCE_SUN_EARTH_KM,
            moon.Dist-Math.cos(elongation)*DISTANCE_SUN_EARTH_KM);
    // Position angle in radians, -π..π, converted to degrees below.
    double positionAngle=Math.atan2((Math.cos(sun.Dec)*Math.sin(sun.RA-moon.RA)),
            Math.sin(sun.Dec)*Math.cos(moon.Dec)-Math.cos(sun.Dec)*Math.sin(moon.Dec)*Math.cos(sun.RA-moon.RA));
    
    MoonPhaseData data=new MoonPhaseData();
    data.illumination=100*(1+Math.cos(radiusVector))/2;
    data.angle=180*positionAngle/Math.PI;
    
    // Uses only the date, not hour or UTC offset, so the phase is constant over a day; the
    // fractional part keeps it in 0 ≤ phase < 1. For day 2451545 this is about 83017.31 cycles,
    // phase ≈ 0.31.
    double dMoonJulianCycleValue=(JulianDayNumber(day,month,year)+4.867+0.185)/29.53059;
    dMoonJulianCycleValue=dMoonJulianCycleValue-Math.floor(dMoonJulianCycleValue);
    data.phase=dMoonJulianCycleValue;
    return data;    
  }
  
    // Compute Moon rise and set times
  public static RiseSetTime computeMoonRiseAndSet(int year, int month, int day, float UTCOffset, double latitude, double longitude)
  {
    // In degrees, as the elevations it is subtracted from
    final double refraction = 0.133;

    // Altitude at local midnight seeds the first three-point window.
    AzimuthElevation coords = computeMoonPosition(year, month, day,
            0, 0, 0, UTCOffset,
            latitude, longitude);

    double altitudePrev = coords.elevation - refraction;

    int i = 1;
    double rise = -1, set = -1;
    double x1 = 0, x2=0;
      
    // Each pass covers hours i-1, i and i+1, and i steps by 2, so twelve windows run 0–2, 2–4 …
    // 22–24; the last altitude of one window becomes the first of the next.
    while (i <= 24)
    {      
      // Rebuilt from midnight each pass so addHours always counts from the requested date, rolling
      // into the next day at hour 24.
      DateTimeZone dtz = new DateTimeZone(year, month, day, 0, 0, 0, UTCOffset);
      dtz.addHours(i);

      coords = computeMoonPosition(dtz.year, dtz.month, dtz.day,
              dtz.hour, dtz.min, dtz.sec, dtz.zone,
              latitude, longitude);
      
      double altitude1 = coords.elevation - refraction;
 
            
      dtz.addHours(1);
      coords = computeMoonPosition( dtz.year, dtz.month, dtz.day,
              dtz.hour, dtz.min, dtz.sec, dtz.zone,
              latitude, longitude);
      double altitude2 = coords.elevation - refraction;
      
      double z1 = altitudePrev, z2 = altitude1, z3 = altitude2;
     
      // Fit a parabola through the three altitudes and find its roots
      double a = 0.5 * (z1 + z3) - z2;
      double b = 0.5 * (z3 - z1);
      double c = z2;
      double xe = -b / (2 * a);
      double ye = (a * xe + b) * xe + c;
      double d = b * b - 4 * a * c;
      double dx;
      double nz = 0;
      
      // With no real roots the altitude doesn't cross zero in this window and nz stays 0.
      if (d >= 0)        
      {
        dx = Math.sqrt(d) / (2 * Math.abs(a));        
        x1 = xe - dx;
        x2 = xe + dx;
        if (Math.abs(x1) <= 1)
          nz = nz +1;
        if (Math.abs(x2) <= 1)
          nz = nz + 1;
        if (x1 < -1)
        { 
          x1 = x2;
          x2 = x1;
        }
        
      }
      
      if (nz == 1)
      {
        // One crossing: starting below the horizon makes it a rise, otherwise a set.
        if (z1 < 0)
        {
          rise = i + x1;          
        }
        else
        {
          set = i + x1;          
        }
      }
      else if (nz == 2)
      {
        // Two crossings: a vertex below the horizon means the Moon set and then rose, so the later
        // root is the rise.
        if (ye < 0)
        {
          rise = i + x2;
          set = i + x1;
        }
        else
        {
          rise = i + x1;
          set = i + x2;
        }
      }
      
      // Stops once both are found; until then a later window overwrites an earlier value of the
      // same kind.
      if (rise >= 0 && set >= 0)
      {
        break;
      }
      
      altitudePrev = altitude2;
      i += 2;
    }
    
    // Converts the fractional hours to clock hour and minute on the requested date. A time not
    // found (-1) gives 00:00, the "none" of SunAngle.
    DateTimeZone dtz = new DateTimeZone(year, month, day, 0, 0, 0, UTCOffset);
    dtz.addHours(Math.max(rise, 0));
    int rise_hour = dtz.hour;
    int rise_minute = dtz.min;
    dtz = new DateTimeZone(year, month, day, 0, 0, 0, UTCOffset);
    dtz.addHours(Math.max(set, 0));
    int set_hour = dtz.hour;
    int set_minute = dtz.min;
    return new RiseSetTime(rise_hour, rise_minute, set_hour, set_minute);
  }
  
}
