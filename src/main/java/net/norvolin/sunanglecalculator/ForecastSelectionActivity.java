/*
 * Collects a date range, a position, a UTC offset and a sun, moon or both mode, checks each entry,
 * and passes them to ForecastActivity as intent extras. onCreate fills the form with defaults:
 * today and one month later in the order set by the "DateUS" preference, the last saved latitude
 * and longitude, and the current UTC offset. It then asks for fine location permission if it is
 * not held. GetLocation copies the network provider's last known fix into the form and into the
 * preferences that onCreate reads next time. ShowForecast checks fields in order and stops at the
 * first bad one with a toast.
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
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ForecastSelectionActivity extends AppCompatActivity {

    /**
     * Assigned at the end of onCreate; GetLocation skips the lookup while it is null.
     */
    LocationManager m_locationProvider;
    /**
     * Cached fix from the latest GetLocation call; null when the provider had none.
     */
    Location m_lastLocation = null;
    /**
     * Set in onCreate and updated by the permission callback; GetLocation checks the permission
     * again itself rather than reading this flag.
     */
    boolean m_bLocationPermissionGranted = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out this activity's request.
     */
    final static int MY_PERMISSIONS_REQUEST_ALL = 5010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast_selection);
        setTitle("Forecast Selection");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean dateUS = settings.getBoolean("DateUS",false);
        boolean darkMode = settings.getBoolean("DarkMode",true);
        // Dark mode is the default when the preference has never been saved.
        AppCompatDelegate.setDefaultNightMode(darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        TextView fromHeading = findViewById(R.id.fromDateHeading);
        fromHeading.setText(dateUS ? "From date (MM/DD/YYYY):" : "From date (DD/MM/YYYY):");

        TextView toHeading = findViewById(R.id.toDateHeading);
        toHeading.setText(dateUS ? "To date (MM/DD/YYYY):" : "To date (DD/MM/YYYY):");

        EditText fromDate = findViewById(R.id.fromDate);
        EditText toDate = findViewById(R.id.toDate);

        // Calendar.MONTH is zero-based, hence the +1 before formatting.
        Calendar calendar = Calendar.getInstance();

        fromDate.setText(Util.formatDate(dateUS,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.add clamps the day, so 31 January becomes the last day of February rather than
        // rolling into March.
        calendar.add(Calendar.MONTH,1);
        toDate.setText(Util.formatDate(dateUS,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH)));

        // "0" is used when no location has been saved yet.
        String currentLat = settings.getString("LastLatitude","0");
        String currentLon = settings.getString("LastLongitude","0");

        EditText currentLatBox = findViewById(R.id.latitude);
        EditText currentLonBox = findViewById(R.id.longitude);
        currentLatBox.setText(currentLat);
        currentLonBox.setText(currentLon);

        // The offset is taken for the current instant, so it follows whatever daylight saving rule
        // applies now.
        float fUtcOffset = Util.getUTCOffset(Calendar.getInstance());
        EditText utcOffsetBox = findViewById(R.id.UTCOffset);
        utcOffsetBox.setText(Float.toString(fUtcOffset));

        m_bLocationPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        List<String> permissionsNeeded = new ArrayList<>();

        // Only fine location is requested, and only when it is not already granted; the answer
        // arrives later in onRequestPermissionsResult.
        if (!m_bLocationPermissionGranted) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissionsNeeded.size() > 0) {
            String[] permissionsNeededStr = new String[permissionsNeeded.size()];
            for (int i=0;i<permissionsNeeded.size();i++) {
                permissionsNeededStr[i] = permissionsNeeded.get(i);
            }
            ActivityCompat.requestPermissions(this, permissionsNeededStr, MY_PERMISSIONS_REQUEST_ALL);
        }

        // Fetched whether or not permission was granted, since the user may grant it afterwards.
        m_locationProvider = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ALL:
                int iIndex = 0;
                // permissions and grantResults are parallel arrays, so iIndex walks permissions in
                // step with each result.
                for (int grantResult : grantResults) {
                    // compareTo returning 0 means the strings are equal.
                    if (permissions[iIndex].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                        m_bLocationPermissionGranted = (grantResult == PackageManager.PERMISSION_GRANTED);
                    }
                    ++iIndex;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Click handler from the layout; the permission is checked again because it may have changed
     * since onCreate.
     */
    public void GetLocation(View v)
    {
        boolean isLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean locationReceived = false;

        if (isLocationGranted && m_locationProvider != null) {
            // Returns only a cached fix from the network provider and may be null; no new fix is
            // requested.
            m_lastLocation = m_locationProvider.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (m_lastLocation != null) {
                double latitude = m_lastLocation.getLatitude();
                double longitude = m_lastLocation.getLongitude();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // DMS output is the default when the preference is unset; the flag is passed
                // straight to the formatter.
                boolean latLonDMS = settings.getBoolean("LatLonDMS", true);

                String latStr = Util.formatDMSDir(latitude, false, false, false, latLonDMS);
                String lonStr = Util.formatDMSDir(longitude, false, false, false, latLonDMS);

                // Save to preferences
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("LastLatitude",latStr);
                editor.putString("LastLongitude",lonStr);
                // commit writes synchronously, so the saved values are in place before the fields
                // are updated.
                editor.commit();

                EditText latField = findViewById(R.id.latitude);
                EditText lonField = findViewById(R.id.longitude);

                latField.setText(latStr);
                lonField.setText(lonStr);

                locationReceived = true;
            }
        }

        // Reached when permission is missing, the manager is null, or no cached fix exists.
        if (!locationReceived) {
            Toast.makeText(this,"Location not available", Toast.LENGTH_LONG).show();
        }
    }

    public void ShowForecast(View v) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean dateUS = settings.getBoolean("DateUS",false);

        EditText fromDateText = findViewById(R.id.fromDate);
        EditText toDateText = findViewById(R.id.toDate);
        String combinedDateStr;

        Intent forecastIntent = new Intent(this, ForecastActivity.class);

        // parseDate returns null for text it cannot read in the chosen order.
        DateTimeZone dateTimeZone = Util.parseDate(dateUS, fromDateText.getText().toString());
        if (null == dateTimeZone) {
            Toast.makeText(this, "Invalid from date!", Toast.LENGTH_LONG).show();
            return;
        }

        // Formatting with false writes the day-first form whatever the user's setting, so
        // "DateRange" becomes "from,to" in one fixed order.
        combinedDateStr = Util.formatDate(false, dateTimeZone.year,dateTimeZone.month, dateTimeZone.day) + ",";

        // The same variable is reused for the to date.
        dateTimeZone = Util.parseDate(dateUS, toDateText.getText().toString());
        if (null == dateTimeZone) {
            Toast.makeText(this, "Invalid to date!", Toast.LENGTH_LONG).show();
            return;
        }

        combinedDateStr += Util.formatDate(false, dateTimeZone.year,dateTimeZone.month, dateTimeZone.day);

        forecastIntent.putExtra("DateRange",combinedDateStr);

        EditText latText = findViewById(R.id.latitude);
        EditText lonText = findViewById(R.id.longitude);

        double latitude;
        double longitude;

        try {

            // parseLatLon throws NumberFormatException on bad text; a failure in either field ends
            // the method.
            latitude = Util.parseLatLon(latText.getText().toString());
            longitude = Util.parseLatLon(lonText.getText().toString());
        }
        catch (NumberFormatException err) {
           Toast.makeText(this, "Invalid lat/lon!", Toast.LENGTH_LONG).show();
           return;
        }

        forecastIntent.putExtra("Latitude", latitude);
        forecastIntent.putExtra("Longitude", longitude);

        EditText UTCOffsetText = findViewById(R.id.UTCOffset);

        float fUtcOffset = 0;

        try {
            fUtcOffset = Float.parseFloat(UTCOffsetText.getText().toString());
            // The range is inclusive: 14 is accepted and 14.5 is rejected.
            if (fUtcOffset < -14 || fUtcOffset > 14 ) {
                Toast.makeText(this, "Invalid UTC offset!", Toast.LENGTH_LONG).show();
                return;
            }
        }
        catch (NumberFormatException err) {
            Toast.makeText(this, "Invalid UTC offset!", Toast.LENGTH_LONG).show();
            return;
        }

        forecastIntent.putExtra("UTCOffset", fUtcOffset);

        RadioButton sunButton = findViewById(R.id.radioSun);
        RadioButton moonButton = findViewById(R.id.radioMoon);

        // Sun wins if checked, then moon; with neither checked the mode is "both".
        String strMode = sunButton.isChecked() ? "sun" : (moonButton.isChecked() ? "moon" : "both");

        forecastIntent.putExtra("Mode", strMode);

        // Reached only after every field has passed, so ForecastActivity always receives all five
        // extras.
        startActivity(forecastIntent);
    }
}
