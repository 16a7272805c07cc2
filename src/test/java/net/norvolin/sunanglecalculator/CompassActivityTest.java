/*
 * Exercises CompassActivity with Robolectric's shadow sensor manager. startWithSensors registers
 * an accelerometer and a magnetometer before the activity is built, then swaps in a CompassView
 * subclass that records each heading it is given. feed sends matching gravity and field readings
 * for one orientation, and drawn collects the texts the view paints. The tests check the heading
 * with and without declination, the declination dialog, the low-accuracy warning, and closing when
 * sensors are missing.
 */
package net.norvolin.sunanglecalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private Sensor acc, mag;
    /**
     * Last azimuth passed to the replaced view's updateData; NaN until the first update arrives.
     */
    private float heading = Float.NaN;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Both sensors must be registered before setup, since the activity looks them up while it is
     * created.
     */
    private CompassActivity startWithSensors() {
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(acc);
        sensors.addSensor(mag);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Installed after setup, so every update from fed events reaches this subclass and is
        // recorded in heading before the real drawing data is set.
        a.compassView = new CompassView(a, 480, 800, 480) {
            @Override
            public void updateData(float fAzimuth, float fPitch, float fRoll) {
                heading = fAzimuth;
                super.updateData(fAzimuth, fPitch, fRoll);
            }
        };
        return a;
    }

    /** The device's top points east of magnetic north by the given angle and is raised by tilt degrees. */
    private void feed(double degrees, double tilt) {
        // Gravity lies in the device's y-z plane and leans by the tilt; the field has a horizontal
        // part of 20 turned by the heading and a vertical part of 40, both rotated by the same
        // tilt so the two vectors describe one orientation.
        double r = Math.toRadians(degrees), t = Math.toRadians(tilt);
        float[] gravity = {0, (float) (9.81 * Math.sin(t)), (float) (9.81 * Math.cos(t))};
        float[] field = {(float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r) * Math.cos(t) - 40 * Math.sin(t)),
                (float) (-20 * Math.cos(r) * Math.sin(t) - 40 * Math.cos(t))};
        // Readings go out as repeated accelerometer-then-magnetometer pairs so the heading reached
        // comes from this orientation rather than from earlier input.
        for (int i = 0; i < 16; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(gravity).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(field).build());
        }
    }

    /** The texts that the compass draws. */
    private static List<String> drawn(CompassActivity a) {
        List<String> texts = new ArrayList<>();
        // Only drawText is overridden, so the view draws as usual while its texts are collected in
        // draw order.
        a.compassView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void headingFollowsTheSensorsAndTrueModeAddsDeclination() {
        // A stored declination of 12 is read at start, and the activity opens in true mode adding
        // it.
        prefs.edit().putFloat("MagDeclination", 12f).commit();
        CompassActivity a = startWithSensors();
        assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("True compass", a.getTitle().toString());
        // Menu item 4 turns on the pitch and roll display and saves that choice.
        shadowOf(a).clickMenuItem(4);
        assertTrue(prefs.getBoolean("ShowPitchAndRoll", false));
        // The sensors give -160 for a heading of 200; each angle rounds to the nearest degree
        feed(200, 25);
        // With 12 degrees east added, -160 + 12 = -148, drawn as 360 - 148 = 212 degrees; the 25
        // drawn is the tilt fed in.
        assertEquals(-148, heading, 0.5);
        assertTrue(drawn(a).toString(), drawn(a).containsAll(List.of("212\u00B0", "25\u00B0")));
        // Menu item 3 switches to magnetic mode, after which the raw -160 is used and drawn as
        // 200.
        shadowOf(a).clickMenuItem(3);
        assertEquals("Magnetic compass", a.getTitle().toString());
        feed(200, 25);
        assertEquals(-160, heading, 0.5);
        assertTrue(drawn(a).contains("200\u00B0"));
    }

    @Test
    public void declinationDialogAccuracyAndCalibrationWarning() {
        CompassActivity a = startWithSensors();
        shadowOf(a).clickMenuItem(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.editMagDeclination);
        // Text that is not a number is refused with a toast and leaves the stored declination at
        // its default.
        field.setText("east");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handling and its toast run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Declination invalid. Must be a number", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, prefs.getFloat("MagDeclination", 0), 0);
        shadowOf(a).clickMenuItem(5);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editMagDeclination)).setText("-3.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-3.5f, prefs.getFloat("MagDeclination", 0), 0);

        // Low accuracy on the magnetometer, sent to every registered listener, raises the
        // calibration dialog; menu item 2 then shows the accuracy in a dialog.
        for (SensorEventListener l : sensors.getListeners())
            l.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals("Calibration required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(a).clickMenuItem(2);
        assertEquals("Low accuracy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutSensorsItCloses() {
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        assertEquals("MAGNETIC FIELD Sensor not found", ShadowToast.getTextOfLatestToast());
        // Two toasts are counted, the latest naming the missing magnetic field sensor, and the
        // activity finishes itself.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(a.isFinishing());
    }
}
