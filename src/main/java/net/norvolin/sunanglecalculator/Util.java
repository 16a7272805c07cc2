/*
 * Static helpers for a sun-angle calculator: the Julian day of a date, text formatting and parsing
 * of dates, times and angles, compass labels for bearings, a 3D traverse step, the calendar's UTC
 * offset, and spherical formulas for solar azimuth, altitude and local mean sidereal time.
 * parseDate reads the layout formatDate writes, and parseLatLon reads the DMS layout formatDMSDir
 * writes when no direction is appended. The astronomy methods work in radians, so callers convert
 * with degToRad and radToDeg. The methods share no state.
 */
package net.norvolin.sunanglecalculator;

import java.text.DecimalFormat;
import java.util.Calendar;

public class Util {
	public static double julianDay(int year, int month, int day) {
	    // January and February count as months 13 and 14 of the previous year. For 2000-01-01 this
	    // gives A=19, B=-13, C=2452653 and D=428, so the result is 2451544.5.
	    if (month <= 2) {
	        year--;
	        month += 12;
	    }
	    double A = Math.floor(year / 100.0);
	    // B is the Gregorian century correction, so dates are taken as Gregorian.
	    double B = 2 - A + Math.floor(A / 4);
	    double C = Math.floor(365.25 * ( year + 4716));
	    double D = Math.floor(30.6001 * (month + 1));
	    return B + C + D + day - 1524.5;
	}
	
	static public String twoDigitString(int n) {
		String res = Integer.toString(n);
		if (res.length() < 2) {
			res = "0" + res;
		}
		return res;
	}
	
	public static String formatDate(boolean mdy, int year, int month, int day) {
		
		return twoDigitString(mdy ? month : day) + "/" +
			twoDigitString(mdy ? day : month) + "/" +
			Integer.toString(year);
	}
	public static DateTimeZone parseDate(boolean mdy, String str) {
		String[] parts = str.split("/");
		// Null means the text is not a date, whether from the wrong part count, a non-numeric part
		// or an out-of-range field.
		if (parts.length != 3) return null;
		
		int month, day, year;
		try {
			month = Integer.parseInt(parts[mdy ? 0 : 1]);
			day = Integer.parseInt(parts[mdy ? 1 : 0]);
			year = Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			return null;
		}

		if (month < 1 || month > 12 ||
			day < 1 || day > 31 ||
			year < 1900 || year > 2999) return null;
		
		return new DateTimeZone(year, month, day, 0, 0, 0, 0);
	}
	
	public static String formatTime(int hours, int minutes) {
		
		return twoDigitString(hours) + ":" + twoDigitString(minutes);
	}

	static String DirectionString(double dd) {
		// The compass is split into eight 45° sectors centred on each point. Values below 0 or at
		// 360 and above pass the first test and give "N", so only NaN reaches "?".
		if (dd >= 337.5 || dd < 22.5) return "N";
		else if (dd >= 22.5 && dd < 67.5) return "NE";
		else if (dd >= 67.5 && dd < 112.5) return "E";
		else if (dd >= 112.5 && dd < 157.5) return "SE";
		else if (dd >= 157.5 && dd < 202.5) return "S";
		else if (dd >= 202.5 && dd < 247.5) return "SW";
		else if (dd >= 247.5 && dd < 292.5) return "W";
		else if (dd >= 292.5 && dd < 337.5) return "NW";
		else return "?";
	}
	
	public static String formatDMSDir(double dd, boolean forH, boolean withArr, boolean agu, boolean dms) {

		String res;
		if (dms) {

			boolean negative = dd < 0;
			double rem = Math.abs(dd);

			// Seconds keep two decimals only when forH is set, which is also the precision the
			// carry check below rounds to.
			DecimalFormat df = new DecimalFormat(forH ? "##.##" : "##");

			int degrees = (int) rem;
			rem -= degrees;
			int minutes = (int) (rem * 60);
			rem -=  minutes / 60.0;
			double seconds = rem * 3600.0;
			// Seconds that the format rounds up to 60 carry into the minutes and degrees
			if (Math.round(seconds * (forH ? 100 : 1)) >= (forH ? 6000 : 60)) {
				seconds = 0;
				if (++minutes == 60) {
					minutes = 0;
					degrees++;
				}
			}
			
			res =
				(negative ? "-" : "") + Integer.toString(degrees) + "° " +
				Integer.toString(minutes) + "' " +
				df.format(seconds) + "\"";
		}
		else {
			// agu picks two decimals instead of six.
			DecimalFormat df = new DecimalFormat(agu ? "#.##" : "#.######");
			res = df.format(dd);
		}
		
		// The direction is taken from the signed value, so a negative bearing always reads "N".
		return withArr ? res + " (" + DirectionString(dd) + ")" : res;
	}
	

	
	public static double DMStoDecDeg(int degrees, int minutes, double seconds) {
		// Minutes and seconds are added as magnitudes and the sign comes from degrees alone, so
		// -12, 30, 0 gives -12.5.
		double sign = degrees < 0 ? -1 : 1;
		double decDeg = Math.abs(degrees) + minutes / 60.0 + seconds / 3600.0;
		return decDeg * sign;
	}
	
	static public double parseLatLon(String str) {

		str = str.replace("°", "");
		str = str.replace("'", "");
		str = str.replace("\"", "");
		// Parts are split on single spaces, so a doubled space leaves an empty part that the
		// integer parse rejects with NumberFormatException. Parts after the third are ignored.
		String parts[] = str.split(" ");
		double result;
		
		if (parts.length == 1) {
			result = Double.parseDouble(str);
		}
		else if (parts.length == 2) {
			result = DMStoDecDeg(
				Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]), 0);
		}
		else {
			result = DMStoDecDeg(
				Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]),
				Double.parseDouble(parts[2]));
		}
		// DMStoDecDeg takes the sign from the degrees, which "-0" loses.
		if (parts.length > 1 && parts[0].startsWith("-"))
			result = -Math.abs(result);
		
		return result;
	}
		
	public static CoordXYZ CalculateTraverse3D(
			CoordXYZ start, double distance, double azimuth, double latitude) {
		// latitude is used here as an elevation angle. For distance 10, azimuth 90 and latitude
		// 30, zenith is 60, the horizontal run is 8.66 along +x, and z rises by 5.
		double zenith = 90 - latitude;
		CoordXYZ result = new CoordXYZ();
		// Zenith 0 is a vertical shot: no horizontal run, and z rises by the whole distance.
		double rise = distance;
		if (zenith != 0)
			distance = distance * Math.sin(zenith * Math.PI / 180);
		else
			distance = 0;
		// This turns a clockwise-from-north azimuth into a counter-clockwise angle from +x, so x
		// points east and y points north.
		double azCm = (90.0 - azimuth) * Math.PI / 180.0;
		result.x = start.x + distance * Math.cos(azCm);
		result.y = start.y + distance * Math.sin(azCm);
		result.z = start.z + (zenith == 0 ? rise : distance / Math.tan(zenith * Math.PI / 180));
		
		return result;
	}

	public static float getUTCOffset(Calendar instance) {
		// The offset is the raw zone offset plus DST at the calendar's set time. For example,
		// 19800000 ms gives 5.5 hours.
		int gmtOffset = instance.getTimeZone().getRawOffset() + instance.get(Calendar.DST_OFFSET);
		return gmtOffset / (float) (1000 * 60 * 60);
	}
	
    /** 
     * Calculate the Azimuth
     * ha : Hour Angle (rad)
     * lat: Latitude (rad)
     * de : Declination (rad)
     * Return: Azimuth (rad)
     */
    static double azimuth( double ha, double lat, double de )
    {
        return Math.atan2( Math.sin( ha ), Math.cos( ha ) * Math.sin( lat ) - Math.tan( de ) * Math.cos( lat ) );
    }
    /** 
     * Calculate the Altitude
     * ha : Hour Angle (rad)
     * lat: Latitude (rad)
     * de : Declination (rad)
     * Return: Altitude (rad)
     */
    static double altitude( double ha, double lat, double de )
    {
        return Math.asin( Math.sin( lat ) * Math.sin( de ) + Math.cos( lat ) * Math.cos( de ) * Math.cos( ha ) );
    }
    /**
     * Calculate the Sideral Time. To be precise, the Local Mean Sideral Time.
     * d: DayNumber
     * lng: Longitude (rad)
     * return LMST (rad)
     */
    static double siderealTime( double d, double lng )
    {
        // Subtracting lng means longitude counts positive to the west. The result is not reduced
        // modulo 2π.
        return degToRad( 280.16 + 360.9856235 * d ) - lng;
    }
    
    public static double degToRad( double deg )
    {
        return deg * Math.PI / 180.0;
    }
    public static double radToDeg( double rad )
    {
    	return rad * 180 / Math.PI;
    }
	
}
