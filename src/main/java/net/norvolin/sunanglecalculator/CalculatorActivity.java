/*
 * Android screen that computes where the sun, the moon or a star given by right ascension and
 * declination appears from a latitude and longitude at a given date, time and UTC offset, or when
 * it rises and sets. Every calculation reads its inputs back from the text fields and hands them
 * to SunAngle, MoonAngle or StarAngle. The default SharedPreferences is the shared state: it holds
 * the last coordinates, the date, time and offset, and display options, and it carries values
 * between screen refreshes and app launches. Two display modes, positions or rise/set times, are
 * told apart by whether the azimuth row is visible. Zulu mode hides the offset row, and stored
 * local times are converted to UTC on display and back to local time on save.
 */
package net.norvolin.sunanglecalculator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The displayed date and time stay in step with the "Day".."UTCOffset" preference keys, which are
 * written by getCurrentDateTime and StoreCurrentDateTime and read by showDateTime.
 */
public class CalculatorActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in onCreate; onRequestPermissionsResult handles
     * only this code.
     */
    static final int MY_PERMISSIONS_REQUEST_ALL = 5010;
    /**
     * Holds the result of the most recent GetLocation call and is null until a location has been
     * found.
     */
    Location m_lastLocation = null;
    /**
     * Set at the end of onCreate; GetLocation checks it for null before any use.
     */
    LocationManager m_locationProvider;
    /**
     * Set from the permission check in onCreate and updated by onRequestPermissionsResult;
     * GetLocation checks the permission itself again at call time.
     */
    boolean m_bLocationPermissionGranted = false;

    /**
     * Reads the device clock in its default time zone, saves the values under the same keys that
     * manual entry uses and returns them, so switching automatic time off later starts from the
     * last clock reading.
     */
    private DateTimeZone getCurrentDateTime(SharedPreferences prefs) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DATE);
        // Calendar months run from 0 to 11, so adding 1 gives the 1..12 range that the date field
        // and the validators use.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        float zone = Util.getUTCOffset(c);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("Day", day);
        edit.putInt("Month", month);
        edit.putInt("Year", year);
        edit.putInt("Hour", hour);
        edit.putInt("Minute", min);
        edit.putInt("Second", sec);
        edit.putFloat("UTCOffset", zone);
        // commit writes synchronously, so showDateTime and StoreCurrentDateTime read the new
        // values at once.
        edit.commit();

        return new DateTimeZone(year, month, day, hour, min, sec, zone);
    }

    /**
     * Fills the date, time and offset fields from the clock when automatic time is on, or else
     * from the stored values. The result is formatted to the current date order and to Zulu mode.
     */
    private void showDateTime(SharedPreferences prefs) {
        boolean autoTime = prefs.getBoolean("UseCurrentDateTime", true);
        boolean dateUS = prefs.getBoolean("DateUS", false);

        // These starting values are always overwritten by one of the two branches below; the
        // getInt defaults in the manual branch match them for the case where no value was stored
        // yet.
        int day=1, month=1, year=2020, hour=12, min=0, sec=0;
        float zone = 0;
        if (autoTime) {
            DateTimeZone datetime = getCurrentDateTime(prefs);
            day = datetime.day;
            month = datetime.month;
            year = datetime.year;
            hour = datetime.hour;
            min = datetime.min;
            sec = datetime.sec;
            zone = datetime.zone;
        } else {
            day = prefs.getInt("Day", 1);
            month = prefs.getInt("Month", 1);
            year = prefs.getInt("Year", 2020);
            hour = prefs.getInt("Hour", 12);
            min = prefs.getInt("Minute", 0);
            sec = prefs.getInt("Second", 0);
            zone = prefs.getFloat("UTCOffset", 0);
        }
        // In Zulu mode (offset row hidden) the local date and time are shown as UTC
        if (findViewById(R.id.UTCRow).getVisibility() == View.GONE) {
            // Example: 12:00:00 stored at offset +2 is given to addHours as -2, which shows
            // 10:00:00 with the offset reset to 0.
            DateTimeZone utc = new DateTimeZone(year, month, day, hour, min, sec, 0);
            utc.addHours(-zone);
            day = utc.day; month = utc.month; year = utc.year; hour = utc.hour; min = utc.min; sec = utc.sec;
            zone = 0;
        }

        EditText txtDate = (EditText) findViewById(R.id.Date);
        String strDate = Integer.toString(day);
        String strMonth = Integer.toString(month);
        String strYear = Integer.toString(year);

        String date;
        // The date order must match the one that the compute methods and StoreCurrentDateTime use
        // to split the field, so both read the same "DateUS" preference.
        if (dateUS)
            date = strMonth + "/" + strDate + "/" + strYear;
        else
            date = strDate + "/" + strMonth + "/" + strYear;
        txtDate.setText(date);

        EditText txtTime = (EditText) findViewById(R.id.Time);
        // Hours, minutes and seconds are zero-padded with Util.twoDigitString, for example 9:05:00
        // becomes "09:05:00".
        String s = Util.twoDigitString(hour) + ":" + Util.twoDigitString(min) + ":" + Util.twoDigitString(sec);
        txtTime.setText(s);

        EditText txtUTCOffset = (EditText) findViewById(R.id.UTCOffset);
        // Float.toString gives "2.0" for 2, shown as "+2.0"; negative values already carry "-" and
        // zero shows "0.0". Float.parseFloat accepts the leading "+", so the compute methods can
        // read the text back.
        s = Float.toString(zone);
        if (zone>0)
            s = "+" + s;
        txtUTCOffset.setText(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen from stored preferences, runs a first rise/set calculation and asks
        // for fine location permission if it is not yet held.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calculator);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean darkMode = prefs.getBoolean("DarkMode", true);
        // The night mode comes from the "DarkMode" preference and is on unless the preference is
        // false.
        AppCompatDelegate.setDefaultNightMode(darkMode?AppCompatDelegate.MODE_NIGHT_YES:AppCompatDelegate.MODE_NIGHT_NO);

        boolean dateUS = prefs.getBoolean("DateUS", false);
        TextView txtDateFormat = (TextView) findViewById(R.id.DateFormat);
        // The label tells the user which field order the parsers below expect.
        txtDateFormat.setText(dateUS?"Date (MM/DD/YYYY):":"Date (DD/MM/YYYY):");

        // Coordinates are restored as the raw text saved by SaveLatLon or GetLocation, and default
        // to "0" on a first launch.
        String s1 = prefs.getString("LastLatitude", "0");
        String s2 = prefs.getString("LastLongitude", "0");

        EditText txtLatitude = (EditText) findViewById(R.id.Latitude);
        EditText txtLongitude = (EditText) findViewById(R.id.Longitude);
        txtLatitude.setText(s1);
        txtLongitude.setText(s2);

        boolean autoTime = prefs.getBoolean("UseCurrentDateTime", true);

        CheckBox checkCurrentTime = (CheckBox) findViewById(R.id.UseCurrentDateTime);
        checkCurrentTime.setChecked(autoTime);

        Button refreshDateTime = (Button) findViewById(R.id.RefreshDateTime);
        refreshDateTime.setEnabled(autoTime);

        // The date and time fields must be filled before ComputeRiseSetTimes, which stores and
        // then parses them.
        showDateTime(prefs);

        // No handler in the chain started here reads its View argument, so passing null is
        // allowed. Starting with ComputeRiseSetTimes also hides the azimuth row, which puts
        // Recompute into rise/set mode.
        ComputeRiseSetTimes(null);

        m_bLocationPermissionGranted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;

        // The list form lets more permissions be added to the same request; at present it holds at
        // most fine location.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (!m_bLocationPermissionGranted) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (listPermissionsNeeded.size() > 0) {
            String[] permissions = new String[listPermissionsNeeded.size()];
            for (int i = 0; i < listPermissionsNeeded.size(); ++i)
                permissions[i] = listPermissionsNeeded.get(i);
            // The answer arrives later in onRequestPermissionsResult under
            // MY_PERMISSIONS_REQUEST_ALL.
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_ALL);
        }

        m_locationProvider = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ALL: {
                for (int i = 0; i < grantResults.length; i++) {
                    int value = grantResults[i];
                    String perm = permissions[i];
                    // Matches by name rather than position, so the flag is updated correctly even
                    // if more permissions are requested later.
                    if (perm.compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0)
                        m_bLocationPermissionGranted = value == PackageManager.PERMISSION_GRANTED;
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the only id that onOptionsItemSelected acts on.
        menu.add(0, 1, 0, "Compass");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true; only id 1 opens the compass.
        int id = item.getItemId();
        if (id == 1)
            ShowCompass();
        return true;
    }

    public void ShowCompass() {
        // Opens CompassActivity on top of this screen; nothing is passed to it.
        Intent intent = new Intent(this, CompassActivity.class);
        startActivity(intent);
    }

    // Zero-based day of the year
    public static int dayOfYear(int D, int M, int Y) {
        // Cumulative day counts before each month in a common year. For example, 1 March 2024, a
        // leap year, gives 59 + 0 + 1 = 60, while 1 March 2023 gives 59. M must be 1..12 or the
        // array index fails.
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // Gregorian rule: 2000 is a leap year, 1900 is not, and 2024 is.
        int leapDay = (Y % 4 == 0 && (Y % 100 != 0 || Y % 400 == 0)) ? 1 : 0;
        // The leap day is added only after February, so dates in January and February are the same
        // in both kinds of year.
        return daysBeforeMonth[M - 1] + (D - 1) + (M > 2 ? leapDay : 0);
    }

    /**
     * Treats 360 degrees as 24 hours and splits the hours into whole hours, minutes and seconds by
     * truncation, not rounding. Example: 22.5 degrees gives 1.5 hours, shown as "01h 30m 00s".
     */
    static String ConvertFromDegToHMS(double deg) {

        int hours;
        int minutes;
        int seconds;

        double Fhours = deg / 360 * 24.0;
        hours = (int) Fhours;
        double Fminutes = (Fhours - hours) * 60.0;
        minutes = (int) Fminutes;
        double Fseconds = (Fminutes - minutes) * 60.0;
        seconds = (int) Fseconds;

        return Util.twoDigitString(hours) + "h " +
                Util.twoDigitString(minutes) + "m " +
                Util.twoDigitString(seconds) + "s";
    }

    /**
     * Saves the latitude and longitude text exactly as typed, even when it does not parse, so
     * onCreate shows it again on the next launch.
     */
    public void SaveLatLon() {
        EditText txtLatitude = (EditText) findViewById(R.id.Latitude);
        EditText txtLongitude = (EditText) findViewById(R.id.Longitude);
        String s1 = txtLatitude.getText().toString();
        String s2 = txtLongitude.getText().toString();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("LastLatitude", s1);
        edit.putString("LastLongitude", s2);
        edit.commit();
    }

    /**
     * Validates the shared inputs, then fills azimuth, elevation, visibility, rise and set, BMNT
     * and EENT and day length for the sun. Each validation failure shows a toast and stops before
     * any result field is updated.
     */
    public void ComputeSun(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean displayDMS = prefs.getBoolean("AngleDMS", true);
        boolean dateUS = prefs.getBoolean("DateUS", false);

        // Saved before any parsing, so the typed coordinates persist even when the calculation is
        // rejected.
        SaveLatLon();

        EditText txtVisible = (EditText) findViewById(R.id.Visible);
        txtVisible.setText("");
        EditText txtIllumination = (EditText) findViewById(R.id.Illumination);
        // The sun is always shown as fully lit; the moon handler replaces this with a computed
        // value.
        txtIllumination.setText("100 %");

        EditText txtLatitude = (EditText) findViewById(R.id.Latitude);
        EditText txtLongitude = (EditText) findViewById(R.id.Longitude);
        EditText txtDate = (EditText) findViewById(R.id.Date);
        EditText txtTime = (EditText) findViewById(R.id.Time);
        EditText txtUTCOffset = (EditText) findViewById(R.id.UTCOffset);

        TableRow rowRA = (TableRow) findViewById(R.id.RARow);
        // Right ascension and declination are inputs only for a star, so their rows are hidden
        // here.
        rowRA.setVisibility(View.GONE);
        TableRow rowDec = (TableRow) findViewById(R.id.DecRow);
        rowDec.setVisibility(View.GONE);

        try {
            // Util.parseLatLon parses the coordinate text; a NumberFormatException from it or from
            // any later parse ends up in the catch below as a generic "Error!" toast.
            double lat = Util.parseLatLon(txtLatitude.getText().toString());

            double lng = Util.parseLatLon(txtLongitude.getText().toString());

            String date = txtDate.getText().toString();
            String[] fields = date.split("/");
            if (fields.length != 3) {
                Toast.makeText(CalculatorActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();
            } else {
                // With "DateUS" the field reads MM/DD/YYYY, otherwise DD/MM/YYYY, and the year is
                // always the third field. For example, "3/4/2024" is 3 April in the default order
                // and 4 March in US order.
                int month = Integer.parseInt(fields[dateUS ? 0 : 1]);
                int day = Integer.parseInt(fields[dateUS ? 1 : 0]);
                int year = Integer.parseInt(fields[2]);
                // Only ranges are checked: any day from 1 to 31 passes whatever the month, and
                // years must be 1900..2999.
                if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1900 || year > 2999) {
                    Toast.makeText(CalculatorActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();
                    return;
                }

                String time = txtTime.getText().toString();
                fields = time.split(":");
                // Time may be "HH:MM" or "HH:MM:SS"; seconds are read only when exactly three
                // fields are present and otherwise stay 0.
                if (fields.length < 2) {
                    Toast.makeText(CalculatorActivity.this, "Invalid time!", Toast.LENGTH_LONG).show();
                } else {
                    int hour = Integer.parseInt(fields[0]);
                    int min = Integer.parseInt(fields[1]);
                    int sec = 0;
                    if (fields.length == 3)
                        sec = Integer.parseInt(fields[2]);
                    if (hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59) {
                        Toast.makeText(CalculatorActivity.this, "Invalid time!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    float zone = Float.parseFloat(txtUTCOffset.getText().toString());
                    // Offsets outside -14..14 hours are rejected. Fractional offsets such as 5.5
                    // pass because the field is parsed as a float.
                    if (zone < -14 || zone > 14) {
                        Toast.makeText(CalculatorActivity.this, "Invalid UTC offset!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    AzimuthElevation pos = SunAngle.computeSunPosition(year, month, day, hour, min, sec, zone, lat, lng);

                    EditText editAzimuth = (EditText) findViewById(R.id.Azimuth);
                    EditText editElevation = (EditText) findViewById(R.id.Elevation);
                    EditText editRiseTime = (EditText) findViewById(R.id.RiseTime);
                    EditText editSetTime = (EditText) findViewById(R.id.SetTime);
                    EditText editBMNT = (EditText) findViewById(R.id.BMNT);
                    EditText editEENT = (EditText) findViewById(R.id.EENT);
                    EditText editDaylight = (EditText) findViewById(R.id.daylight);

                    // Azimuth and elevation go to Util.formatDMSDir with different flags, and the
                    // "AngleDMS" preference picks the display style.
                    String s = Util.formatDMSDir(pos.azimuth, false, true, true, displayDMS);
                    editAzimuth.setText(s);

                    s = Util.formatDMSDir(pos.elevation, false, false, true, displayDMS);
                    editElevation.setText(s);

                    RiseSetTime riseset = SunAngle.computeSunRiseAndSet(year, month, day, zone, lat, lng, false);
                    s = Util.twoDigitString(riseset.riseHour) + ":" + Util.twoDigitString(riseset.riseMinute);
                    editRiseTime.setText(s);
                    s = Util.twoDigitString(riseset.setHour) + ":" + Util.twoDigitString(riseset.setMinute);
                    editSetTime.setText(s);

                    // The same rise/set call with its last argument true supplies the BMNT (rise
                    // fields) and EENT (set fields) times.
                    RiseSetTime bmnt = SunAngle.computeSunRiseAndSet(year, month, day, zone, lat, lng, true);
                    s = Util.twoDigitString(bmnt.riseHour) + ":" + Util.twoDigitString(bmnt.riseMinute);
                    editBMNT.setText(s);
                    s = Util.twoDigitString(bmnt.setHour) + ":" + Util.twoDigitString(bmnt.setMinute);
                    editEENT.setText(s);

                    // Day length in minutes is the set time minus the rise time. For example, rise
                    // 06:15 and set 18:40 give 1120 - 375 = 745 minutes, shown as "12:25". A
                    // negative difference leaves the field blank.
                    int daylight = (riseset.setHour * 60 + riseset.setMinute) - (riseset.riseHour * 60 + riseset.riseMinute);
                    if (daylight >= 0) {
                        int daylightHours = daylight / 60;
                        int daylightMin = daylight % 60;
                        String strMin = Util.twoDigitString(daylightMin);
                        editDaylight.setText(Integer.toString(daylightHours) + ":" + strMin);
                    } else {
                        editDaylight.setText("");
                    }

                    // An elevation of exactly 0 counts as visible.
                    s = pos.elevation >= 0 ? "Yes" : "No";
                    txtVisible.setText(s);
                }
            }
        }catch (NumberFormatException e){
            Toast.makeText(CalculatorActivity.this, "Error!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same input handling as ComputeSun, but fills azimuth, elevation, visibility, rise and set
     * and illumination for the moon. BMNT, EENT and day length are not touched, and
     * ComputeRiseSetTimes hides their rows for the moon.
     */
    public void ComputeMoon(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean displayDMS = prefs.getBoolean("AngleDMS", true);
        boolean dateUS = prefs.getBoolean("DateUS", false);

        SaveLatLon();

        EditText txtVisible = (EditText) findViewById(R.id.Visible);
        txtVisible.setText("");
        EditText txtIllumination = (EditText) findViewById(R.id.Illumination);
        // Cleared first so that a rejected input does not leave an old percentage showing.
        txtIllumination.setText("");

        EditText txtLatitude = (EditText) findViewById(R.id.Latitude);
        EditText txtLongitude = (EditText) findViewById(R.id.Longitude);
        EditText txtDate = (EditText) findViewById(R.id.Date);
        EditText txtTime = (EditText) findViewById(R.id.Time);
        EditText txtUTCOffset = (EditText) findViewById(R.id.UTCOffset);

        TableRow rowRA = (TableRow) findViewById(R.id.RARow);
        rowRA.setVisibility(View.GONE);
        TableRow rowDec = (TableRow) findViewById(R.id.DecRow);
        rowDec.setVisibility(View.GONE);

        try {
            double lat = Util.parseLatLon(txtLatitude.getText().toString());

            double lng = Util.parseLatLon(txtLongitude.getText().toString());

            String date = txtDate.getText().toString();
            String[] fields = date.split("/");
            if (fields.length != 3) {
                Toast.makeText(CalculatorActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();
            } else {
                int month = Integer.parseInt(fields[dateUS ? 0 : 1]);
                int day = Integer.parseInt(fields[dateUS ? 1 : 0]);
                int year = Integer.parseInt(fields[2]);
                if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1900 || year > 2999) {
                    Toast.makeText(CalculatorActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();
                    return;
                }

                String time = txtTime.getText().toString();
                fields = time.split(":");
                if (fields.length < 2) {
                    Toast.makeText(CalculatorActivity.this, "Invalid time!", Toast.LENGTH_LONG).show();
                } else {
                    int hour = Integer.parseInt(fields[0]);
                    int min = Integer.parseInt(fields[1]);
                    int sec = 0;
                    if (fields.length == 3)
                        sec = Integer.parseInt(fields[2]);
                    if (hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59) {
                        Toast.makeText(CalculatorActivity.this, "Invalid time!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    float zone = Float.parseFloat(txtUTCOffset.getText().toString());
                    if (zone < -14 || zone > 14) {
                        Toast.makeText(CalculatorActivity.this, "Invalid UTC offset!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    AzimuthElevation pos = MoonAngle.computeMoonPosition(year, month, day, hour, min, sec, zone, lat, lng);
                    // Illumination is computed from the date, time and offset only, without the
                    // observer's position, and only its illumination field is used.
                    double illumination = MoonAngle.computeMoonIllumination(year, month, day, hour, min, sec, zone).illumination;

                    EditText editAzimuth = (EditText) findViewById(R.id.Azimuth);
                    EditText editElevation = (EditText) findViewById(R.id.Elevation);
                    EditText editRiseTime = (EditText) findViewById(R.id.RiseTime);
                    EditText editSetTime = (EditText) findViewById(R.id.SetTime);

                    String s = Util.formatDMSDir(pos.azimuth, false, true, true, displayDMS);
                    editAzimuth.setText(s);

                    s = Util.formatDMSDir(pos.elevation, false, false, true, displayDMS);
                    editElevation.setText(s);

                    s = pos.elevation >= 0 ? "Yes" : "No";
                    txtVisible.setText(s);

                    RiseSetTime riseset = MoonAngle.computeMoonRiseAndSet(year, month, day, zone, lat, lng);
                    s = Util.twoDigitString(riseset.riseHour) + ":" + Util.twoDigitString(riseset.riseMinute);
                    editRiseTime.setText(s);
                    s = Util.twoDigitString(riseset.setHour) + ":" + Util.twoDigitString(riseset.setMinute);
                    editSetTime.setText(s);

                    // Rounds half up for non-negative values by adding 0.5 before truncating, for
                    // example 49.6 becomes "50 %" and 49.4 becomes "49 %".
                    s = Integer.toString((int)(illumination + 0.5)) + " %";
                    txtIllumination.setText(s);
                }
            }
        }catch (NumberFormatException e){
            Toast.makeText(CalculatorActivity.this, "Error!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same input handling as ComputeSun, plus right ascension in HH:MM[:SS] and declination in the
     * coordinate format. Both are converted to radians before StarAngle gives azimuth, elevation,
     * visibility and rise and set.
     */
    public void ComputeStar(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean displayDMS = prefs.getBoolean("AngleDMS", true);
        boolean dateUS = prefs.getBoolean("DateUS", false);

        SaveLatLon();

        EditText txtVisible = (EditText) findViewById(R.id.Visible);
        txtVisible.setText("");
        EditText txtIllumination = (EditText) findViewById(R.id.Illumination);
        txtIllumination.setText("");

        EditText txtLatitude = (EditText) findViewById(R.id.Latitude);
        EditText txtLongitude = (EditText) findViewById(R.id.Longitude);
        EditText txtDate = (EditText) findViewById(R.id.Date);
        EditText txtTime = (EditText) findViewById(R.id.Time);
        EditText txtUTCOffset = (EditText) findViewById(R.id.UTCOffset);

        TableRow rowRA = (TableRow) findViewById(R.id.RARow);
        // The RA and Dec rows are shown because the star calculation reads its target from them.
        rowRA.setVisibility(View.VISIBLE);
        TableRow rowDec = (TableRow) findViewById(R.id.DecRow);
        rowDec.setVisibility(View.VISIBLE);

        EditText editRA = (EditText) findViewById(R.id.RA);
        EditText editDec = (EditText) findViewById(R.id.Dec);

        try {
            double lat = Util.parseLatLon(txtLatitude.getText().toString());

            double lng = Util.parseLatLon(txtLongitude.getText().toString());

            // The declination is parsed with the same parser as latitude, then converted from
            // degrees to radians. It is parsed before the date, so a bad declination gives the
            // generic "Error!" toast even when the date is also wrong.
            double fdec = Util.parseLatLon(editDec.getText().toString()) * Math.PI / 180.0;

            String date = txtDate.getText().toString();
            String[] fields = date.split("/");
            if (fields.length != 3) {
                Toast.makeText(CalculatorActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();
            } else {
                int month = Integer.parseInt(fields[dateUS ? 0 : 1]);
                int day = Integer.parseInt(fields[dateUS ? 1 : 0]);
                int year = Integer.parseInt(fields[2]);
                if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1900 || year > 2999) {
                    Toast.makeText(CalculatorActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();
                    return;
                }

                String time = txtTime.getText().toString();
                fields = time.split(":");
                if (fields.length < 2) {
                    Toast.makeText(CalculatorActivity.this, "Invalid time!", Toast.LENGTH_LONG).show();
                } else {
                    int hour = Integer.parseInt(fields[0]);
                    int min = Integer.parseInt(fields[1]);
                    int sec = 0;
                    if (fields.length == 3)
                        sec = Integer.parseInt(fields[2]);
                    if (hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59) {
                        Toast.makeText(CalculatorActivity.this, "Invalid time!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    String ra = editRA.getText().toString();
                    fields = ra.split(":");
                    // Right ascension follows the same field rules as time: two or three
                    // colon-separated fields, hours 0..23 and minutes and seconds 0..59.
                    if (fields.length < 2) {
                        Toast.makeText(CalculatorActivity.this, "Invalid RA!", Toast.LENGTH_LONG).show();
                    } else {
                        int raHours = Integer.parseInt(fields[0]);
                        int raMinutes = Integer.parseInt(fields[1]);
                        int raSeconds = 0;
                        if (fields.length == 3)
                            raSeconds = Integer.parseInt(fields[2]);
                        if (raHours < 0 || raHours > 23 || raMinutes < 0 || raMinutes > 59 || raSeconds < 0 || raSeconds > 59) {
                            Toast.makeText(CalculatorActivity.this, "Invalid RA!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Right ascension as a fraction of a day, converted to radians
                        double fra = (raHours * 3600 + raMinutes * 60 + raSeconds) / 86400.0 * 360.0 * Math.PI / 180.0;

                        float zone = Float.parseFloat(txtUTCOffset.getText().toString());
                        if (zone < -14 || zone > 14) {
                            Toast.makeText(CalculatorActivity.this, "Invalid UTC offset!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        AzimuthElevation pos = StarAngle.computeStarPosition(year, month, day, hour, min, sec, zone, lat, lng, fra, fdec);

                        EditText editAzimuth = (EditText) findViewById(R.id.Azimuth);
                        EditText editElevation = (EditText) findViewById(R.id.Elevation);
                        EditText editRiseTime = (EditText) findViewById(R.id.RiseTime);
                        EditText editSetTime = (EditText) findViewById(R.id.SetTime);

                        String s = Util.formatDMSDir(pos.azimuth, false, true, true, displayDMS);
                        editAzimuth.setText(s);

                        s = Util.formatDMSDir(pos.elevation, false, false, true, displayDMS);
                        editElevation.setText(s);

                        s = pos.elevation >= 0 ? "Yes" : "No";
                        txtVisible.setText(s);

                        RiseSetTime riseset = StarAngle.computeStarRiseAndSet(year, month, day, zone, lat, lng, fra, fdec);
                        s = Util.twoDigitString(riseset.riseHour) + ":" + Util.twoDigitString(riseset.riseMinute);
                        editRiseTime.setText(s);
                        s = Util.twoDigitString(riseset.setHour) + ":" + Util.twoDigitString(riseset.setMinute);
                        editSetTime.setText(s);
                    }
                }
            }
        }catch (NumberFormatException e){
            Toast.makeText(CalculatorActivity.this, "Error!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the date, time and offset fields to preferences so showDateTime can restore them, with
     * no range checks. A wrong field count or a parse failure leaves the stored values as they
     * were.
     */
    public void StoreCurrentDateTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean dateUS = prefs.getBoolean("DateUS", false);

        EditText txtDate = (EditText) findViewById(R.id.Date);
        EditText txtTime = (EditText) findViewById(R.id.Time);
        EditText txtUTCOffset = (EditText) findViewById(R.id.UTCOffset);

        try {
            String date = txtDate.getText().toString();
            String[] fields = date.split("/");
            if (fields.length != 3) {
                return;
            } else {
                int month = Integer.parseInt(fields[dateUS ? 0 : 1]);
                int day = Integer.parseInt(fields[dateUS ? 1 : 0]);
                int year = Integer.parseInt(fields[2]);

                String time = txtTime.getText().toString();
                fields = time.split(":");
                if (fields.length < 2) {
                    return;
                } else {
                    int hour = Integer.parseInt(fields[0]);
                    int min = Integer.parseInt(fields[1]);
                    int sec = 0;
                    if (fields.length == 3)
                        sec = Integer.parseInt(fields[2]);

                    float zone = Float.parseFloat(txtUTCOffset.getText().toString());
                    // In Zulu mode the fields hold UTC: they are stored as local time at the stored offset
                    if (findViewById(R.id.UTCRow).getVisibility() == View.GONE) {
                        // The field shows "0" in Zulu mode, so the real offset comes from the last
                        // stored value, and the UTC fields are passed to addHours with that offset
                        // to get back the local time that is stored. This undoes the conversion in
                        // showDateTime.
                        zone = prefs.getFloat("UTCOffset", 0);
                        DateTimeZone local = new DateTimeZone(year, month, day, hour, min, sec, zone);
                        local.addHours(zone);
                        day = local.day; month = local.month; year = local.year; hour = local.hour; min = local.min; sec = local.sec;
                    }

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("Day", day);
                    edit.putInt("Month", month);
                    edit.putInt("Year", year);
                    edit.putInt("Hour", hour);
                    edit.putInt("Minute", min);
                    edit.putInt("Second", sec);
                    edit.putFloat("UTCOffset", zone);
                    // Only reached when every field parsed, so a partial set of values is never
                    // written.
                    edit.commit();
                }
            }
        } catch (NumberFormatException e) {
            // Invalid input is reported by the compute methods
        }
    }

    /**
     * Saves the inputs, runs the calculation for the chosen body, then switches the table to
     * rise/set mode. That mode hides azimuth, elevation and visibility, shows BMNT, EENT and day
     * length only for the sun, and shows illumination only for the moon.
     */
    public void ComputeRiseSetTimes(View v) {
        // Runs before the calculation so that the values used are also the ones restored later by
        // showDateTime.
        StoreCurrentDateTime();

        RadioButton radSun = (RadioButton) findViewById(R.id.RadioSun);
        RadioButton radMoon = (RadioButton) findViewById(R.id.RadioMoon);

        boolean sun = radSun.isChecked();
        boolean moon = radMoon.isChecked();

        // The star handler is the fallback when neither the sun nor the moon button is checked.
        if (sun)
            ComputeSun(v);
        else if (moon)
            ComputeMoon(v);
        else
            ComputeStar(v);

        TableRow rowAzimuth = (TableRow) findViewById(R.id.AzimuthRow);
        TableRow rowElevation = (TableRow) findViewById(R.id.ElevationRow);
        TableRow rowVisible = (TableRow) findViewById(R.id.VisibleRow);
        TableRow rowBMNT = (TableRow) findViewById(R.id.BMNTRow);
        TableRow rowRise = (TableRow) findViewById(R.id.RiseRow);
        TableRow rowSet = (TableRow) findViewById(R.id.SetRow);
        TableRow rowEENT = (TableRow) findViewById(R.id.EENTRow);
        TableRow rowDaylight = (TableRow) findViewById(R.id.DaylightRow);
        TableRow rowIllumination = (TableRow) findViewById(R.id.IllumniationRow);

        // Hiding the azimuth row is what makes Recompute choose rise/set mode next time.
        rowAzimuth.setVisibility(View.GONE);
        rowElevation.setVisibility(View.GONE);
        rowVisible.setVisibility(View.GONE);
        rowBMNT.setVisibility(sun ? View.VISIBLE : View.GONE);
        rowRise.setVisibility(View.VISIBLE);
        rowSet.setVisibility(View.VISIBLE);
        rowEENT.setVisibility(sun ? View.VISIBLE : View.GONE);
        rowDaylight.setVisibility(sun ? View.VISIBLE : View.GONE);
        rowIllumination.setVisibility(moon ? View.VISIBLE : View.GONE);
    }

    /**
     * Same dispatch as ComputeRiseSetTimes, but switches the table to position mode: azimuth,
     * elevation and visibility are shown, the rise and set rows are hidden, and illumination stays
     * visible for the moon.
     */
    public void ComputePositions(View v) {
        StoreCurrentDateTime();

        RadioButton radSun = (RadioButton) findViewById(R.id.RadioSun);
        RadioButton radMoon = (RadioButton) findViewById(R.id.RadioMoon);

        boolean sun = radSun.isChecked();
        boolean moon = radMoon.isChecked();

        if (sun)
            ComputeSun(v);
        else if (moon)
            ComputeMoon(v);
        else
            ComputeStar(v);

        TableRow rowAzimuth = (TableRow) findViewById(R.id.AzimuthRow);
        TableRow rowElevation = (TableRow) findViewById(R.id.ElevationRow);
        TableRow rowVisible = (TableRow) findViewById(R.id.VisibleRow);
        TableRow rowBMNT = (TableRow) findViewById(R.id.BMNTRow);
        TableRow rowRise = (TableRow) findViewById(R.id.RiseRow);
        TableRow rowSet = (TableRow) findViewById(R.id.SetRow);
        TableRow rowEENT = (TableRow) findViewById(R.id.EENTRow);
        TableRow rowDaylight = (TableRow) findViewById(R.id.DaylightRow);
        TableRow rowIllumination = (TableRow) findViewById(R.id.IllumniationRow);

        rowAzimuth.setVisibility(View.VISIBLE);
        rowElevation.setVisibility(View.VISIBLE);
        rowVisible.setVisibility(View.VISIBLE);
        rowBMNT.setVisibility(View.GONE);
        rowRise.setVisibility(View.GONE);
        rowSet.setVisibility(View.GONE);
        rowEENT.setVisibility(View.GONE);
        rowDaylight.setVisibility(View.GONE);
        rowIllumination.setVisibility(moon ? View.VISIBLE : View.GONE);
    }

    /**
     * Repeats whichever mode is showing, using the azimuth row's visibility as the mode flag, so a
     * change of body, time or time mode keeps the user's current view.
     */
    public void Recompute(View v) {
        TableRow rowAzimuth = (TableRow) findViewById(R.id.AzimuthRow);
        if (rowAzimuth.getVisibility() == View.VISIBLE)
            ComputePositions(v);
        else
            ComputeRiseSetTimes(v);
    }

    /**
     * Switching between sun, moon and star keeps the current mode and just recalculates.
     */
    public void ShowSunOrMoon(View v) {
        Recompute(v);
    }

    public void ShowLocalTime(View v) {
        // Showing the offset row first turns off the Zulu conversion in showDateTime, so
        // RefreshDateTime shows the stored local values, or the clock time when automatic time is
        // on.
        TableRow rowUTC = (TableRow) findViewById(R.id.UTCRow);
        rowUTC.setVisibility(View.VISIBLE);
        RefreshDateTime(v);
    }

    public void ShowZuluTime(View v) {
        // The local date, time and offset are stored while the offset row shows, then shown as UTC
        StoreCurrentDateTime();
        TableRow rowUTC = (TableRow) findViewById(R.id.UTCRow);
        rowUTC.setVisibility(View.GONE);
        showDateTime(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        EditText txtUTCOffset = (EditText) findViewById(R.id.UTCOffset);
        // Forcing the offset to "0" makes the date and time read as UTC.
        txtUTCOffset.setText("0");

        // The Recompute call passes through StoreCurrentDateTime again, now in Zulu mode, which
        // converts the UTC fields back to local time with the stored offset.
        Recompute(v);
    }

    /**
     * Saves the checkbox state, enables the refresh button only in automatic mode, and reloads the
     * clock when that mode is turned on. Turning it off keeps the fields showing their current
     * values for manual editing.
     */
    public void UseCurrentDateTime(View v) {
        CheckBox checkCurrentTime = (CheckBox) findViewById(R.id.UseCurrentDateTime);
        boolean autoTime = checkCurrentTime.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("UseCurrentDateTime", autoTime);
        edit.commit();

        Button refreshDateTime = (Button) findViewById(R.id.RefreshDateTime);
        refreshDateTime.setEnabled(autoTime);

        if (autoTime)
            RefreshDateTime(v);
    }

    /**
     * In automatic mode this reads the clock again; in manual mode it restores the last stored
     * values, dropping unsaved edits. Either way the current view is recalculated.
     */
    public void RefreshDateTime(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        showDateTime(prefs);

        Recompute(v);
    }

    public void GetLocation(View v) {
        // Checks the permission again at call time rather than trusting the stored flag, because
        // the user can revoke it while the screen is open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                m_locationProvider == null) {
            Toast.makeText(this, "Location not available", Toast.LENGTH_LONG).show();
            return;
        }

        // Only the network provider's cached fix is used and no new update is requested;
        // getLastKnownLocation returns null when no fix is cached, which is handled below.
        m_lastLocation = m_locationProvider.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (m_lastLocation != null) {
            double lat = m_lastLocation.getLatitude();
            double lon = m_lastLocation.getLongitude();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Coordinates use the "LatLonDMS" preference, which is separate from "AngleDMS" used
            // for azimuth and elevation.
            boolean displayDMS = prefs.getBoolean("LatLonDMS", true);
            String strLat = Util.formatDMSDir(lat, false, false, false, displayDMS);
            String strLon = Util.formatDMSDir(lon, false, false, false, displayDMS);

            // The formatted strings are stored as the restore values for onCreate, the same keys
            // SaveLatLon writes. No calculation is run here, so results update on the next
            // compute.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("LastLatitude", strLat);
            edit.putString("LastLongitude", strLon);
            edit.commit();

            EditText txtLatitude = (EditText) findViewById(R.id.Latitude);
            EditText txtLongitude = (EditText) findViewById(R.id.Longitude);
            txtLatitude.setText(strLat);
            txtLongitude.setText(strLon);
        } else {
            Toast.makeText(this, "Location not available", Toast.LENGTH_LONG).show();
        }
    }
}
