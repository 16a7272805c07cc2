/*
 * Draws a sky diagram of the sun and moon above a dashed horizon line for one date and time, and
 * fills text rows with rise, set, twilight, illumination, azimuth and elevation values. The
 * activity runs in two modes: the main page follows the device clock and location, while the
 * forecast page takes its date, UTC offset and coordinates from the launching intent and hides the
 * buttons. onCreate fixes the mode and date fields. onResume checks the location permission,
 * registers a GPS listener, restarts the 15 second refresh and calls drawDiagram, which ends in
 * UpdateView. UpdateView also stores the moon phase and date string that ShowMoonPhase later
 * forwards. Magnetic declination is computed from the first network fix and saved to preferences.
 */
package net.norvolin.sunanglecalculator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by the GPS listener or by GetLocation from the network provider's last known fix. While
     * it is null, UpdateView reads the coordinates stored in preferences instead.
     */
    Location m_lastLocation = null;
    /**
     * Date that every redraw uses. The month is 1-based because onCreate and onResume add 1 to
     * Calendar.MONTH.
     */
    int m_day;
    int m_month;
    int m_year;
    /**
     * Phase data from the most recent UpdateView. It stays null until a draw gets past the
     * zero-size check, and ShowMoonPhase tests for that.
     */
    MoonPhaseData m_mpd = null;
    /**
     * Formatted date from the last UpdateView, passed to the moon phase screen.
     */
    String m_sDate;
    /**
     * The handler and its task are created only on the main page, so both stay null on the
     * forecast page and onPause checks for that.
     */
    Handler m_handler;
    Runnable m_rUpdateTimeTask;
    /**
     * Coordinates from the intent. UpdateView uses them only when m_bMainPage is false.
     */
    double m_lat = 0.0;
    double m_lon = 0.0;
    /**
     * Offset in hours. The main page takes it from Util.getUTCOffset, and the forecast page takes
     * it from the intent extra.
     */
    float m_UTCOffset = 0;
    /**
     * Set in onResume when the permission is held, and set to null by the listener after its first
     * fix. While it is null, GetLocation does not query the network provider.
     */
    LocationManager m_locationProvider;
    LocationListener m_locationListener;
    /**
     * Request code that onRequestPermissionsResult matches.
     */
    static final int MY_PERMISSIONS_REQUEST_ALL = 5010;
    boolean m_bLocationPermissionGranted = false;
    /**
     * Limits the declination computation to the first non-null network fix for each activity
     * instance.
     */
    public boolean bMagDecComputed = false;
    boolean m_bMainPage = true; //false for the forecast page
    /**
     * Returns null when the asset cannot be opened, because the IOException is ignored. Callers
     * hand the result straight to drawBitmap.
     */
    public Bitmap getBitmapFromAssets(String fileName) {
        AssetManager assetManager = getAssets();
        Bitmap image = null;

        try {
            InputStream inputStream = assetManager.open(fileName);
            image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
        }
        return image;
    }

    //Draws the lit part of the moon, masked over the moon image
    protected void drawMoonIntoBitmap(Bitmap outMoonImage, float phaseSizeInPixels, double illuminatedFractionOfMoon, Bitmap moonPhaseImage) {
        // Works row by row. For each distance l from the centre, c1 is the half-width of the disc
        // at that row. A translucent chord goes across the whole disc in the mask, and a white
        // chord runs from one limb to b1. The mask is then applied to the moon image.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);

        // offset is minus half the size, so x = value + size + offset places value 0 at the disc
        // centre. For size 42 the centre is x 21.
        float radius = phaseSizeInPixels / 2;
        float offset = -phaseSizeInPixels / 2;

        // Calculate where line starts and ends.
        int a1 = 0, a2 = 0, b1 = 0;

        // Calculate where curve ends.
        int c1 = 0, c2 = 0;

        float lx, rx, ty, by;

        //Construct the part of the moon image which is black
        Bitmap blackMoon = Bitmap.createBitmap((int) phaseSizeInPixels, (int) phaseSizeInPixels, Bitmap.Config.ARGB_8888);
        Canvas tcanvas = new Canvas(blackMoon);
        Paint blackPaint = new Paint();
        // Alpha 75 of 255 means the unlit part keeps about 29% of the moon image's opacity after
        // masking.
        blackPaint.setAlpha(75);

        // Each l gives two rows that mirror each other about the centre: ty below it and by above
        // it. For size 42 these are rows 21 + l and 20 − l.
        for (int l = 0; l <= radius; l++) {
            // Calculate c1, c2 for given l.
            c1 = (int) Math.sqrt((radius * radius) - (l * l));
            c2 = -c1;
            // Calculate a1, a2 for given l.
            a1 = c1;
            a2 = -a1;
            lx = phaseSizeInPixels - c1 + offset;
            rx = c1 + phaseSizeInPixels + offset;
            ty = l + phaseSizeInPixels + offset;
            by = phaseSizeInPixels - l - 1 + offset;
            tcanvas.drawLine(lx, ty, rx, ty, blackPaint);
            tcanvas.drawLine(lx, by, rx, by, blackPaint);
            int lineStart;
            if (illuminatedFractionOfMoon < 0.5) {

                // With a2 as the start, the lit chord runs from the left limb to b1. Trace for
                // radius 21, l = 0, so a1 − c2 = 42: fraction 0 gives b1 = 21, which is the whole
                // row. Fraction 0.25 gives b1 = 42 − 21 − 21 = 0, so the chord runs from the left
                // limb to the centre.
                b1 = (int) ((a1 - c2) - illuminatedFractionOfMoon * 2 * (a1 - c2) - c1);
                lineStart = a2;
            } else {
                //Strangely this is not symmetric with the illuminatedFraction < 0.5 case
                b1 = (int) (c1 - 2 * illuminatedFractionOfMoon * (a1 - c2) + (a1 - c2));
                lineStart = a1;
            }
            lx = lineStart + phaseSizeInPixels + offset;
            rx = b1 + phaseSizeInPixels + offset;
            tcanvas.drawLine(lx, by, rx, by, paint);
            tcanvas.drawLine(lx, ty, rx, ty, paint);
            // DST_IN keeps the destination scaled by the source's alpha. Moon pixels under white
            // chords stay opaque, those under the translucent chords drop to alpha 75, and pixels
            // outside the disc become transparent.
            Xfermode ix = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            Paint maskPaint = new Paint();
            maskPaint.setXfermode(ix);

            // Draw "moon".
            Canvas moonCanvas = new Canvas(outMoonImage);
            moonCanvas.drawBitmap(moonPhaseImage, 0, 0, null);

            // Draw mask.
            moonCanvas.drawBitmap(blackMoon, 0, 0, maskPaint);
        }
    }

    /**
     * Builds a new bitmap the size of the ImageView's measured bounds and fills every text row for
     * the given time. It writes m_mpd and m_sDate and, on the main page, may refresh the location
     * through GetLocation. It reads the display preferences on each call, so changes made in the
     * preferences screen show on the next redraw.
     */
    public void UpdateView(ImageView iv, int year, int month, int day, int hours, int minutes, int secondsInteger, float UTCOffset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bAngleDMS = prefs.getBoolean("AngleDMS", true);
        boolean bLatLonDMS = prefs.getBoolean("LatLonDMS", true);
        boolean bDateUS = prefs.getBoolean("DateUS", false);
        boolean bEastIsOnRight = prefs.getBoolean("EastIsOnRight", true);
        int width = iv.getMeasuredWidth();
        int height = iv.getMeasuredHeight();

        // Before layout the measured size is zero, and createBitmap rejects a zero size. This
        // return also leaves the text rows and m_mpd as they were.
        if (width == 0 || height == 0) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        boolean bSmallPhone = true;
        // Below 1000 pixels of display height, the code uses the small icon assets, half the icon
        // sizes and half the font size.
        if (displayMetrics.heightPixels >= 1000) {
            bSmallPhone = false;
        }

        String sLocationIcon = "LocationPin.png";
        if (bSmallPhone) {
            sLocationIcon = "LocationPinSmall.png";
        }
        String sSunIcon = "SunIcon.png";
        if (bSmallPhone)
            sSunIcon = "SunIconSmall.png";
        String sMoonIcon = "RealMoonIcon.png";
        if (bSmallPhone)
            sMoonIcon = "RealMoonIconSmall.png";

        // Pixel sizes used to centre each icon on its computed position. Each size is halved for
        // small phones.
        int locationPinWidth = 92;
        int locationPinHeight = 115;
        int moonIconWidth = 86;
        int moonIconHeight = 86;
        int sunIconWidth = 85;
        int sunIconHeight = 85;
        int phaseWidthAndHeight = 83;
        if (bSmallPhone) {
            locationPinWidth = 46;
            locationPinHeight = 58;
            moonIconWidth = 43;
            moonIconHeight = 43;
            sunIconWidth = 43;
            sunIconHeight = 43;
            phaseWidthAndHeight = 42;
        }

        //Create bitmap
        Bitmap protractor = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(protractor);

        // The horizon sits a quarter of the width above the bottom edge. For example, 1080 × 1500
        // puts the centre at (540, 1230).
        int horizonCenterX = width / 2;
        int horizonCenterY = height - width / 4;

        float horizonX = horizonCenterX;
        float horizonY = horizonCenterY;

        //Circle drawn below the horizon plane
        Paint paintSmallCircle = new Paint();
        paintSmallCircle.setColor(Color.WHITE);
        paintSmallCircle.setStyle(Paint.Style.STROKE);
        paintSmallCircle.setStrokeWidth(3);

        //Horizon plane
        Paint paintHorizonPlane = new Paint();
        paintHorizonPlane.setColor(Color.WHITE);
        paintHorizonPlane.setStrokeWidth(2);
        paintHorizonPlane.setStyle(Paint.Style.STROKE);
        paintHorizonPlane.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        //Red lines showing projection of the horizon plane up to the shoulder
        Paint paintRed = new Paint();
        paintRed.setColor(Color.rgb(255, 0, 0));
        paintRed.setStrokeWidth(2);
        paintRed.setStyle(Paint.Style.STROKE);
        paintRed.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        // The circle's centre is a quarter width below the bottom edge and its radius is half the
        // width, so only its top arc shows. That top is at height − width/4, which puts it on the
        // horizon line at the centre, for example y 1230 for 1080 × 1500.
        canvas.drawCircle(horizonX, height + width / 4, horizonX, paintSmallCircle);
        canvas.drawLine(0, horizonY, width, horizonY, paintHorizonPlane);

        //Draw the diroken flat diagram which shows the cross-section through the horizon plane
        float elevAt12Deg = (float) (horizonX * Math.tan(Util.degToRad(12)));
        canvas.drawLine(horizonX, horizonY, width, horizonY + elevAt12Deg, paintRed);
        canvas.drawLine(horizonX, horizonY, 0, horizonY + elevAt12Deg, paintRed);

        //Attention-grabbing pin at the bottom
        canvas.drawBitmap(getBitmapFromAssets(sLocationIcon), horizonX - locationPinWidth / 2, horizonY - locationPinHeight, new Paint());

        if (m_bMainPage)
            GetLocation(bLatLonDMS);
        double lat = 0.0;
        double lon = 0.0;
        // This path is taken when neither the GPS listener nor GetLocation has supplied a fix.
        if (m_lastLocation == null) {
            try {
                // Falls back to stored coordinates when there is no fix, stored as shown (degrees,
                // minutes and seconds or decimal). If a stored value does not parse, both stay 0.
                String sLastLat = prefs.getString("LastLatitude", "0");
                String sLastLon = prefs.getString("LastLongitude", "0");
                lat = Util.parseLatLon(sLastLat);
                lon = Util.parseLatLon(sLastLon);
            } catch (NumberFormatException nfe) {
            }
        } else {
            lat = m_lastLocation.getLatitude();
            lon = m_lastLocation.getLongitude();
        }
        int fontSize = 50;
        if (bSmallPhone)
            fontSize = 25;
        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(fontSize);
        paintText.setTextAlign(Paint.Align.CENTER);
        // On the forecast page the intent's coordinates replace whatever the code above found.
        if (!m_bMainPage)
            lat = m_lat;
        if (!m_bMainPage)
            lon = m_lon;
        String sLat = Util.formatDMSDir(lat, false, false, false, bLatLonDMS);
        String sLon = Util.formatDMSDir(lon, false, false, false, bLatLonDMS);
        // Baselines are counted from the bottom in font sizes. With font 50, latitude sits at
        // height − 100 and longitude at height − 40.
        canvas.drawText("Lat: " + sLat, horizonX, height - 2 * fontSize, paintText);
        canvas.drawText("Lon: " + sLon, horizonX, height - 8 * fontSize / 10, paintText);

        //E and W labels
        float xEast = width - fontSize;
        // Integer division gives 25 for font 50 and 12 for font 25. The labels swap sides when
        // east is set to the left, which pairs with the x mirroring of the icons below.
        float xWest = fontSize / 2;
        if (!bEastIsOnRight) {
            xEast = fontSize / 2;
            xWest = width - fontSize;
        }
        canvas.drawText("E", xEast, horizonY - fontSize / 4, paintText);
        canvas.drawText("W", xWest, horizonY - fontSize / 4, paintText);

        // The two calls differ only in the last flag. The result with true fills the BMNT and EENT
        // rows, and the result with false fills the rise and set rows.
        RiseSetTime risetime = SunAngle.computeSunRiseAndSet(year, month, day, UTCOffset, lat, lon, false);
        RiseSetTime risetimeBMNT_EENT = SunAngle.computeSunRiseAndSet(year, month, day, UTCOffset, lat, lon, true);
        String hIni00 = Util.twoDigitString(risetimeBMNT_EENT.riseHour);
        String mIni00 = Util.twoDigitString(risetimeBMNT_EENT.riseMinute);
        TextView tvBMNT = (TextView) findViewById(R.id.sunBMNT);
        tvBMNT.setText("BMNT: " + hIni00 + ":" + mIni00);
        String hIni01 = Util.twoDigitString(risetime.riseHour);
        String mIni01 = Util.twoDigitString(risetime.riseMinute);
        TextView tvAlba = (TextView) findViewById(R.id.sunRise);
        tvAlba.setText("Rise: " + hIni01 + ":" + mIni01);
        String hFin01 = Util.twoDigitString(risetime.setHour);
        String mFin01 = Util.twoDigitString(risetime.setMinute);
        TextView tvTramonto = (TextView) findViewById(R.id.sunSet);
        tvTramonto.setText("Set: " + hFin01 + ":" + mFin01);
        String hFin00 = Util.twoDigitString(risetimeBMNT_EENT.setHour);
        String mFin00 = Util.twoDigitString(risetimeBMNT_EENT.setMinute);
        TextView tvEENT = (TextView) findViewById(R.id.sunEENT);
        tvEENT.setText("EENT: " + hFin00 + ":" + mFin00);

        RiseSetTime moonRiseTime = MoonAngle.computeMoonRiseAndSet(year, month, day, UTCOffset, lat, lon);
        //Moonrise
        String hIni02 = Util.twoDigitString(moonRiseTime.riseHour);
        String mIni02 = Util.twoDigitString(moonRiseTime.riseMinute);
        TextView tvmoonRise = (TextView) findViewById(R.id.moonRise);
        tvmoonRise.setText("Rise: " + hIni02 + ":" + mIni02);
        //moonset
        String hFin02 = Util.twoDigitString(moonRiseTime.setHour);
        String mFin02 = Util.twoDigitString(moonRiseTime.setMinute);
        TextView tvmoonSet = (TextView) findViewById(R.id.moonSet);
        tvmoonSet.setText("Set: " + hFin02 + ":" + mFin02);

        // Kept for ShowMoonPhase. The percentage is rounded half up, so 49.5 shows as 50 and 49.4
        // shows as 49.
        m_mpd = MoonAngle.computeMoonIllumination(year, month, day, hours, minutes, secondsInteger, UTCOffset);
        double pa = m_mpd.illumination;

        TextView tvIlluminazione = (TextView) findViewById(R.id.moonIllumination);
        tvIlluminazione.setText("Illum: " + Integer.toString((int) (pa + 0.5)) + " %");

        AzimuthElevation moonPos = MoonAngle.computeMoonPosition(year, month, day, hours, minutes, secondsInteger, UTCOffset, lat, lon);
        AzimuthElevation sunPos = SunAngle.computeSunPosition(year, month, day, hours, minutes, secondsInteger, UTCOffset, lat, lon);
        TextView tvSunAzim = (TextView) findViewById(R.id.sunAz);
        TextView tvSunElev = (TextView) findViewById(R.id.sunElev);
        tvSunAzim.setText(Util.formatDMSDir(sunPos.azimuth, false, true, true, bAngleDMS));
        tvSunElev.setText(Util.formatDMSDir(sunPos.elevation, false, false, true, bAngleDMS));

        TextView tvMoonAzim = (TextView) findViewById(R.id.moonAz);
        TextView tvMoonElev = (TextView) findViewById(R.id.moonElev);
        tvMoonAzim.setText(Util.formatDMSDir(moonPos.azimuth, false, true, true, bAngleDMS));
        tvMoonElev.setText(Util.formatDMSDir(moonPos.elevation, false, false, true, bAngleDMS));

        TextView tvTime = (TextView) findViewById(R.id.selectedTime);
        TextView tvDate = (TextView) findViewById(R.id.selectedDate);
        String sTimeString = Util.twoDigitString(hours) + ":" + Util.twoDigitString(minutes);
        String sDateString = Util.formatDate(bDateUS, year, month, day);
        // Shows m_UTCOffset, not the UTCOffset parameter. A plus sign is added only for positive
        // values: 2.0 gives "(+2.0)", −5.5 gives "(-5.5)" and 0 gives "(0.0)".
        tvTime.setText("Time: " + sTimeString + " (" + ((m_UTCOffset > 0) ? "+" : "") + Float.toString(m_UTCOffset) + ")");
        tvDate.setText("Date: " + sDateString);
        m_sDate = sDateString;

        //The moon and sun images are placed on a circle
        float fRadius = width * 7 / 16;

        //Draw the moon
        float iconWidth = moonIconWidth / 2;
        float iconHeight = moonIconHeight / 2;
        CoordXYZ moonOrigin = new CoordXYZ();
        // Only the x and z of the point from Util.CalculateTraverse3D are used. x is the
        // horizontal offset from the horizon centre.
        CoordXYZ moonPosOnSphere = Util.CalculateTraverse3D(moonOrigin, fRadius, moonPos.azimuth, moonPos.elevation);
        AzimuthElevation moonAzimElevAtRiseTime = MoonAngle.computeMoonPosition(year, month, day, moonRiseTime.riseHour, moonRiseTime.riseMinute, 0, UTCOffset, lat, lon);

        CoordXYZ origin = new CoordXYZ();
        CoordXYZ moonPosOnSphereAtRiseTime = Util.CalculateTraverse3D(origin, fRadius, moonAzimElevAtRiseTime.azimuth, 0);
        float moonX = (float) moonPosOnSphere.x;
        // The height is measured from the z of a point at elevation 0 on the moon's azimuth at
        // rise time, not from z = 0.
        float moonY = (float) (moonPosOnSphere.z - moonPosOnSphereAtRiseTime.z);
        // The icon is drawn only when the moon is at most 12 degrees below the horizon, matching
        // the red lines.
        if (moonPos.elevation >= -12) {
            float finalx = horizonX - iconWidth + moonX;
            float finaly = horizonY - iconHeight - moonY;
            Bitmap moonBitmap = Bitmap.createBitmap(phaseWidthAndHeight, phaseWidthAndHeight, Bitmap.Config.ARGB_8888);
            // This uses m_UTCOffset, not the parameter, and drawMoonIntoBitmap shades the disc by
            // the phase field of this result.
            MoonPhaseData mpd = MoonAngle.computeMoonIllumination(year, month, day, hours, minutes, secondsInteger, m_UTCOffset);
            float diaInPixels = (float) phaseWidthAndHeight;
            drawMoonIntoBitmap(moonBitmap, diaInPixels, mpd.phase, getBitmapFromAssets(sMoonIcon));

            // Mirrors the icon's left edge across the bitmap. For width 1080, x 700 becomes 380.
            if (!bEastIsOnRight)
                finalx = width - finalx;
            canvas.drawBitmap(moonBitmap, finalx, finaly, new Paint());
        }

        //Draw the sun
        iconWidth = sunIconWidth / 2;
        iconHeight = sunIconHeight / 2;
        CoordXYZ sunOrigin = new CoordXYZ();
        CoordXYZ sunPosOnSphere = Util.CalculateTraverse3D(sunOrigin, fRadius, sunPos.azimuth, sunPos.elevation);
        // The rise-time reference uses the sun's rise hour and minute with zero seconds, as the
        // moon's does.
        AzimuthElevation sunAzimElevAtRiseTime = SunAngle.computeSunPosition(year, month, day, risetime.riseHour, risetime.riseMinute, 0, UTCOffset, lat, lon);

        origin = new CoordXYZ();
        CoordXYZ sunPosOnSphereAtRiseTime = Util.CalculateTraverse3D(origin, fRadius, sunAzimElevAtRiseTime.azimuth, 0);
        float sunX = (float) sunPosOnSphere.x;
        float sunY = (float) (sunPosOnSphere.z - sunPosOnSphereAtRiseTime.z);
        if (sunPos.elevation >= -12) {
            float finalx = horizonX - iconWidth + sunX;
            float finaly = horizonY - iconHeight - sunY;
            if (!bEastIsOnRight)
                finalx = width - finalx;
            canvas.drawBitmap(getBitmapFromAssets(sSunIcon), finalx, finaly, new Paint());
        }

        // Each call replaces the shown bitmap with a newly built one.
        iv.setImageBitmap(protractor);
    }

    /**
     * Combines the stored date with the current clock time, so the forecast page shows its chosen
     * date at the present time of day.
     */
    public void UpdateViewToNow(ImageView iv) {
        Calendar c = Calendar.getInstance();
        int day = m_day;
        int month = m_month;
        int year = m_year;
        int hours = c.get(Calendar.HOUR_OF_DAY);//24 hour format
        int minutes = c.get(Calendar.MINUTE);
        int secondsInteger = c.get(Calendar.SECOND);
        UpdateView(iv, year, month, day, hours, minutes, secondsInteger, m_UTCOffset);
    }

    /**
     * Posting defers the draw until the view has been laid out, when UpdateView's zero-size check
     * passes.
     */
    public void drawDiagram() {
        final ImageView iv = (ImageView) findViewById(R.id.ivDiagram);
        iv.post(new Runnable() {
            public void run() {
                UpdateViewToNow(iv);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Calendar c = Calendar.getInstance();
        // Seeds the date with today. Calendar.MONTH is 0-based, hence the +1.
        m_day = c.get(Calendar.DAY_OF_MONTH);
        m_month = c.get(Calendar.MONTH) + 1;
        m_year = c.get(Calendar.YEAR);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SeekBar seekbar = (SeekBar) findViewById(R.id.timeSlider);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            // Each step is a quarter hour. Progress 53 gives 13:15, and progress 96 gives 24:00,
            // which is clamped to 23:59. Seconds are always 0.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                Calendar c = Calendar.getInstance();
                int day = m_day;
                int month = m_month;
                int year = m_year;
                int hours = progressValue / 4;
                int minutes = (progressValue % 4) * 15;
                if (hours == 24) {
                    hours = 23;
                    minutes = 59;
                }
                ImageView iv = (ImageView) findViewById(R.id.ivDiagram);
                UpdateView(iv, year, month, day, hours, minutes, 0, m_UTCOffset);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekbar.setOnSeekBarChangeListener(listener);

        m_bMainPage = true;
        // Forecast mode needs a non-empty DateToShow that Util.parseDate accepts. The offset and
        // coordinates are read whenever the date extra is non-empty. If parsing fails, the page
        // stays in main mode and the code below overwrites the offset.
        Intent intent = getIntent();
        if (intent != null) {
            String sDate = intent.getStringExtra("DateToShow");
            if (sDate != null && sDate.length() > 0) {
                boolean bDateUS = prefs.getBoolean("DateUS", false);
                DateTimeZone dt = Util.parseDate(bDateUS, sDate);
                if (dt != null) {
                    m_year = dt.year;
                    m_month = dt.month;
                    m_day = dt.day;
                    m_bMainPage = false;

                    // The row is hidden and the title set only when the layout has the buttons
                    // row.
                    View buttonRow = findViewById(R.id.buttonsLayout);
                    if (buttonRow != null) {
                        buttonRow.setVisibility(View.GONE);
                        setTitle("Forecast for " + sDate);
                    }
                }
                m_UTCOffset = intent.getFloatExtra("UTCOffset", 0f);
                m_lat = intent.getDoubleExtra("Latitude", 0);
                m_lon = intent.getDoubleExtra("Longitude", 0);
            }
        }

        if (m_bMainPage) {
            // The task reschedules itself every 15 seconds. It skips the redraw while the
            // slide-time box is checked, so the slider's chosen time is not replaced by the
            // current time.
            m_handler = new Handler();
            m_rUpdateTimeTask = new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = (CheckBox) findViewById(R.id.slideTime);
                    if (!cb.isChecked()) {
                        final ImageView iv = (ImageView) findViewById(R.id.ivDiagram);
                        UpdateViewToNow(iv);
                    }
                    m_handler.postDelayed(this, 15000);
                }
            };
            // onResume, which always follows, posts the task.

            //Set UTC offset
            m_UTCOffset = Util.getUTCOffset(c);

            // first time ? show help
            boolean bFirstRun = prefs.getBoolean("FirstRun", true);
            // On first launch the DateUS preference is inferred from the locale's short date
            // pattern. For example, "M/d/yy" gives true and "dd/MM/yyyy" gives false. FirstRun is
            // then cleared and help is shown.
            if (bFirstRun) {
                java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
                String s = ((SimpleDateFormat) df).toPattern();
                boolean bDateUS = s.startsWith("M"); //A date pattern which begins with M implies date is US format
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("FirstRun", false);
                editor.putBoolean("DateUS", bDateUS); //Automatically set the Date US preference
                editor.commit();

                ShowHelp();
            }
        }
    }

    /**
     * Shows a help dialog whose OK button does nothing beyond closing it.
     */
    public void ShowHelp() {
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Sky Light")
                .setMessage("This app computes the rise/set, twilight, and current positions of the sun and moon for any given location and date.\n\nBMNT stands for \"Begin Morning Nautical Twilight\" and EENT stands for \"End Evening Nautical Twilight\".\n\nZulu time is the same as UTC time (Universal Time Coordinated).")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Walks the results alongside the permissions array by index and records only the
        // fine-location result. The listener itself is registered in onResume, which checks the
        // permission again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ALL:
                int i = 0;
                for (int result : grantResults) {
                    String sPermission = permissions[i];
                    if (sPermission.compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                        m_bLocationPermissionGranted = (result == PackageManager.PERMISSION_GRANTED);
                    }
                    i++;
                }
                break;
        }
    }

    /**
     * Rise/set rows follow ShowRiseSetOnMainPage (default true), and azimuth/elevation rows follow
     * ShowAzimElevOnMainPage (default false). The heading row shows if either is on, and the
     * spacer only if both are on. With the defaults, the heading and the four rise/set rows show,
     * and the spacer and azimuth rows are gone.
     */
    private void hideShowControls() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bShowRiseSet = prefs.getBoolean("ShowRiseSetOnMainPage", true);
        boolean bShowAzimElev = prefs.getBoolean("ShowAzimElevOnMainPage", false);

        TableRow row0 = (TableRow) findViewById(R.id.sunMoonRow);
        TableRow row1 = (TableRow) findViewById(R.id.BMNTRow);
        TableRow row2 = (TableRow) findViewById(R.id.riseRow);
        TableRow row3 = (TableRow) findViewById(R.id.setRow);
        TableRow row4 = (TableRow) findViewById(R.id.EENTRow);
        TableRow row5 = (TableRow) findViewById(R.id.spacerRow);
        TableRow row6 = (TableRow) findViewById(R.id.azimElevHeadingRow);
        TableRow row7 = (TableRow) findViewById(R.id.azimRow);
        TableRow row8 = (TableRow) findViewById(R.id.elevRow);

        int ivisible0 = View.VISIBLE;
        if (!bShowRiseSet && !bShowAzimElev)
            ivisible0 = View.GONE;
        row0.setVisibility(ivisible0);
        int ivisible1 = View.VISIBLE;
        if (!bShowRiseSet)
            ivisible1 = View.GONE;
        row1.setVisibility(ivisible1);
        int ivisible2 = View.VISIBLE;
        if (!bShowRiseSet)
            ivisible2 = View.GONE;
        row2.setVisibility(ivisible2);
        int ivisible3 = View.VISIBLE;
        if (!bShowRiseSet)
            ivisible3 = View.GONE;
        row3.setVisibility(ivisible3);
        int ivisible4 = View.VISIBLE;
        if (!bShowRiseSet)
            ivisible4 = View.GONE;
        row4.setVisibility(ivisible4);
        int ivisible5 = View.VISIBLE;
        if (!bShowRiseSet || !bShowAzimElev)
            ivisible5 = View.GONE;
        row5.setVisibility(ivisible5);
        int ivisible6 = View.VISIBLE;
        if (!bShowAzimElev)
            ivisible6 = View.GONE;
        row6.setVisibility(ivisible6);
        int ivisible7 = View.VISIBLE;
        if (!bShowAzimElev)
            ivisible7 = View.GONE;
        row7.setVisibility(ivisible7);
        int ivisible8 = View.VISIBLE;
        if (!bShowAzimElev)
            ivisible8 = View.GONE;
        row8.setVisibility(ivisible8);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission is requested again on every resume while it is not held.
        m_bLocationPermissionGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (!m_bLocationPermissionGranted)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (listPermissionsNeeded.size() > 0) {
            String[] strPermissionsNeeded = new String[listPermissionsNeeded.size()];
            for (int i = 0; i < listPermissionsNeeded.size(); i++)
                strPermissionsNeeded[i] = listPermissionsNeeded.get(i);
            ActivityCompat.requestPermissions(this,
                    strPermissionsNeeded,
                    MY_PERMISSIONS_REQUEST_ALL);
        }

        if (m_bLocationPermissionGranted) {
            // A new listener is registered on each resume while the permission is held. GPS
            // updates are requested with zero minimum time and distance. The first fix is stored,
            // updates are removed, the provider field is set to null so GetLocation stops
            // querying, and the diagram is redrawn unless the time slider is active.
            m_locationProvider = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            m_locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    m_lastLocation = location;
                    if (m_locationProvider != null) {
                        m_locationProvider.removeUpdates(m_locationListener);
                        m_locationProvider = null;
                    }

                    //Update the plot
                    CheckBox cb = (CheckBox) findViewById(R.id.slideTime);
                    if (!cb.isChecked()) {
                        final ImageView iv = (ImageView) findViewById(R.id.ivDiagram);
                        UpdateViewToNow(iv);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            m_locationProvider.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_locationListener);
        }

        // Refreshes the date and offset so a main page resumed on a later day shows today, and
        // restarts the 15 second refresh that onPause stopped.
        if (m_bMainPage) {
            // Removing before posting keeps at most one pending refresh task.
            m_handler.removeCallbacks(m_rUpdateTimeTask);
            m_handler.postDelayed(m_rUpdateTimeTask, 15000);
            //Update time and date and UTC offset
            Calendar c = Calendar.getInstance();
            m_day = c.get(Calendar.DAY_OF_MONTH);
            m_month = c.get(Calendar.MONTH) + 1;
            m_year = c.get(Calendar.YEAR);
            m_UTCOffset = Util.getUTCOffset(c);
        }

        //Make sure the az, elev, rise, set, data shows/hides depending on the preferences setting
        hideShowControls();

        // Drawn last, so the date and row visibility are already up to date.
        drawDiagram();
    }

    @Override
    public void onPause() {
        super.onPause();

        //Prevent the timer task from being called when paused; onResume posts it again
        if (m_handler != null) {
            if (m_rUpdateTimeTask != null) {
                m_handler.removeCallbacks(m_rUpdateTimeTask);
            }
        }
        // onResume registers a new listener
        if (m_locationProvider != null)
            m_locationProvider.removeUpdates(m_locationListener);
    }

    /**
     * Does nothing without permission or once the provider field is null. It takes the network
     * provider's last known fix, which may be null. A non-null fix triggers the one-time
     * declination computation. It stores the coordinates, formatted per the DMS preference so
     * Util.parseLatLon can read them back, only when no LastLatitude is stored yet.
     */
    public void GetLocation(boolean bLatLonDMS) {
        boolean bPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!bPermissionGranted)
            return;

        if (m_locationProvider != null) {
            m_lastLocation = m_locationProvider.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (m_lastLocation != null) {
                if (!bMagDecComputed) {
                    AutoComputeMagDeclination(this, m_lastLocation);
                    bMagDecComputed = true;
                }

                //Set the last latitude and longitude
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sLat = prefs.getString("LastLatitude", "");
                String sLon = prefs.getString("LastLongitude", "");
                if (sLat.length() == 0) {
                    double lat = m_lastLocation.getLatitude();
                    double lon = m_lastLocation.getLongitude();
                    sLat = Util.formatDMSDir(lat, false, false, false, bLatLonDMS);
                    sLon = Util.formatDMSDir(lon, false, false, false, bLatLonDMS);


                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("LastLatitude", sLat);
                    editor.putString("LastLongitude", sLon);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids depend on the mode: on the forecast page, id 1 means the moon phase screen
        // instead of Preferences. onOptionsItemSelected checks the mode in the same way.
        super.onCreateOptionsMenu(menu);

        if (m_bMainPage) {
            menu.add(0, 1, 0, "Preferences");
            menu.add(0, 2, 0, "Help");
            menu.add(0, 3, 0, "Show moon phase");
            menu.add(0, 4, 0, "About");
        } else {
            menu.add(0, 1, 0, "Show moon phase");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (m_bMainPage) {
            switch (item.getItemId()) {
                case 1:
                    ShowPreferences();
                    break;
                case 2:
                    ShowHelp();
                    break;
                case 3:
                    ShowMoonPhase();
                    break;
                case 4:
                    ShowAbout();
                    break;
            }
        } else {
            if (item.getItemId() == 1)
                ShowMoonPhase();
        }
        return true;
    }

    /**
     * DarkMode defaults to true, so the first toggle stores false.
     */
    public void ToggleDarkMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bDark = prefs.getBoolean("DarkMode", true);
        bDark = !bDark;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DarkMode", bDark);
        editor.commit();

        Toast.makeText(this, (bDark) ? "Dark mode" : "Light mode", Toast.LENGTH_LONG).show();
    }

    public void ShowPreferences() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Forwards the values from the last drawn time, which may be the slider's time, not the
     * current time.
     */
    public void ShowMoonPhase() {
        if (m_mpd == null) {
            Toast.makeText(this, "The moon phase has not been computed yet", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, MoonPhaseActivity.class);
            intent.putExtra("MoonIllumination", m_mpd.illumination);
            intent.putExtra("MoonPhase", m_mpd.phase);
            intent.putExtra("MoonAngle", m_mpd.angle);
            intent.putExtra("Date", m_sDate);
            intent.putExtra("UTCOffset", m_UTCOffset);

            startActivity(intent);
        }
    }

    /**
     * The title and version line stay empty if the package lookup fails.
     */
    public void ShowAbout() {
        String versionName = "";
        String appName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appName = getString(R.string.app_name);
            versionName = "Version " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }


        //Make the link in the dialog clickable
        String message = versionName + "\n\nhttp://www.moon-sun.example";
        // Linkify makes the address in the message clickable. The movement method is set on the
        // message view after show(), because that view exists only once the dialog is shown.
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.ALL);

        ((TextView) new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(appName)
                .setMessage(s)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show()
                .findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * These public methods that take a View can be bound as click handlers from the layout.
     */
    public void ShowCalculator(View v) {
        Intent intent = new Intent(this, CalculatorActivity.class);
        startActivity(intent);
    }

    public void ShowForecast(View v) {
        Intent intent = new Intent(this, ForecastSelectionActivity.class);
        startActivity(intent);
    }

    public void ShowCompass(View v) {
        Intent intent = new Intent(this, CompassActivity.class);
        startActivity(intent);
    }

    /**
     * When checked, the slider is shown and set to the current time floored to a quarter hour on
     * the main page, or to midnight on the forecast page, and the diagram is drawn at that time.
     * When unchecked, the diagram returns to the present time.
     */
    public void SlideTimePressed(View view) {
        CheckBox cb = (CheckBox) findViewById(R.id.slideTime);
        boolean bVisible = cb.isChecked();
        SeekBar sb = (SeekBar) findViewById(R.id.timeSlider);
        sb.setVisibility((bVisible) ? View.VISIBLE : View.INVISIBLE);

        final ImageView iv = (ImageView) findViewById(R.id.ivDiagram);
        if (bVisible) {
            int day = m_day;
            int month = m_month;
            int year = m_year;
            int hours = (m_bMainPage) ? Calendar.getInstance().get(Calendar.HOUR_OF_DAY) : 0;//24 hour format
            int minutes = (m_bMainPage) ? Calendar.getInstance().get(Calendar.MINUTE) : 0;
            // Floors the slider to the quarter hour. For example, 13:50 gives 52 + 3 = 55, which is
            // 13:45.
            sb.setProgress(hours * 4 + minutes / 15);
            // The main-page minutes are floored the same way so the diagram matches the slider.
            // setProgress notifies the listener when the value changes, so the diagram may be
            // drawn twice here.
            minutes = (m_bMainPage) ? (minutes / 15) * 15 : minutes;
            UpdateView(iv, year, month, day, hours, minutes, 0, m_UTCOffset);
        } else {
            UpdateViewToNow(iv);
        }
    }

    //----------------------------------------------------------------------
    //Automatic magnetic declination
    //----------------------------------------------------------------------
    public String[] COFFile;
    /**
     * Zero means the coefficient lines have not been loaded yet. AutoComputeMagDeclination loads
     * them on demand.
     */
    int m_nNofLinesInCOFFile = 0;

    /**
     * Reads the IGRF.COF asset in two passes: the first counts lines to size the array (one slot
     * extra), and the second fills it. It returns false on an IOException. A failure in the first
     * pass leaves the count at 0, so the next call tries again.
     */
    boolean ReadCOFFileIntoMemory() {
        AssetManager assetManager = getAssets();

        try {
            InputStream inputStream = assetManager.open("IGRF.COF");
            DataInputStream in = new DataInputStream(inputStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            int nLines = 0;
            while (br.readLine() != null) {
                nLines++;
            }

            br.close();
            in.close();
            inputStream.close();

            m_nNofLinesInCOFFile = nLines;
            COFFile = new String[nLines + 1];
        } catch (IOException ex) {
            return false;
        }

        try {
            InputStream inputStream = assetManager.open("IGRF.COF");
            DataInputStream in = new DataInputStream(inputStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String strLine;
            int i = 0;
            while ((strLine = br.readLine()) != null) {
                COFFile[i] = strLine;
                i++;
            }

            br.close();
            in.close();
            inputStream.close();
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * Loads the coefficients on first use, then builds a sea-level position from the fix and
     * passes today's date, converted by IGRF.julday, to IGRF.Compute. A null result shows a toast
     * and saves nothing. Otherwise the declination is stored as a float under MagDeclination.
     */
    void AutoComputeMagDeclination(Context context, Location location) {
        if (m_nNofLinesInCOFFile == 0) {
            ReadCOFFileIntoMemory();
        }

        IGRF.GlobalPosition gp = new IGRF.GlobalPosition();
        gp.latitude = location.getLatitude();
        gp.longitude = location.getLongitude();
        gp.altitude = 0;

        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        // Clamps an out-of-range month or day to 1 before the conversion.
        if (month < 1 || month > 12)
            month = 1;
        if (day < 1 || day > 31)
            day = 1;
        double dYear = IGRF.julday(month, day, year);

        IGRF igrf = new IGRF();
        IGRF.MagneticField mf = igrf.Compute(COFFile, m_nNofLinesInCOFFile, gp, dYear);
        if (mf == null) {
            Toast.makeText(getApplicationContext(), "Could not compute magnetic declination!", Toast.LENGTH_LONG).show();
            return;
        }

        Context actualContext = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(actualContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("MagDeclination", (float) mf.declination);
        editor.commit();
    }
}
