package net.norvolin.sunanglecalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private Sensor acc, mag;
    private float heading = Float.NaN;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private CompassActivity startWithSensors() {
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(acc);
        sensors.addSensor(mag);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        a.compassView = new CompassView(a, 480, 800, 480) {
            @Override
            public void updateData(float fAzimuth, float fPitch, float fRoll) {
                heading = fAzimuth;
                super.updateData(fAzimuth, fPitch, fRoll);
            }
        };
        return a;
    }

    /** The device lies flat with its top pointing east of magnetic north by the given angle. */
    private void feed(double degrees) {
        double r = Math.toRadians(degrees);
        float[] field = {(float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40};
        for (int i = 0; i < 16; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(field).build());
        }
    }

    @Test
    public void headingFollowsTheSensorsAndTrueModeAddsDeclination() {
        prefs.edit().putFloat("MagDeclination", 10f).commit();
        CompassActivity a = startWithSensors();
        assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("True compass", a.getTitle().toString());
        feed(90);
        assertEquals(100, heading, 0.5);
        shadowOf(a).clickMenuItem(3);
        assertEquals("Magnetic compass", a.getTitle().toString());
        feed(90);
        assertEquals(90, heading, 0.5);
        shadowOf(a).clickMenuItem(4);
        assertTrue(prefs.getBoolean("ShowPitchAndRoll", false));
    }

    @Test
    public void declinationDialogAccuracyAndCalibrationWarning() {
        CompassActivity a = startWithSensors();
        shadowOf(a).clickMenuItem(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.editMagDeclination);
        field.setText("east");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Declination invalid. Must be a number", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, prefs.getFloat("MagDeclination", 0), 0);
        shadowOf(a).clickMenuItem(5);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editMagDeclination)).setText("-3.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-3.5f, prefs.getFloat("MagDeclination", 0), 0);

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
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(a.isFinishing());
    }
}
