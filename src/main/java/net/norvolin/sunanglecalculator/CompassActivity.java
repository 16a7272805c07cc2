package net.norvolin.sunanglecalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Portrait compass screen. Accelerometer and magnetometer readings are low-pass filtered, combined
 * into a rotation matrix, averaged over m_nNofSamples matrices and passed to CompassView as
 * azimuth, pitch and roll in degrees.
 */
public class CompassActivity extends AppCompatActivity {
	private static SensorManager sensorService;
	private Sensor AccSensor, MagSensor;
	private float[] AccValues;
	private float[] MagValues;
	// Number of sensor readings averaged per orientation update
	private final int m_nNofSamples = 15;
	/**
	 * Number of matrices added to RA since its last reset; it counts up to m_nNofSamples (15), an
	 * update is published, then it returns to 0.
	 */
	private int m_nSampleCount;
	// display rotation at startup
	private int m_nRotation;

	// low pass filter time smoothing constant
	static final float ALPHA = 0.03f;

	// Set reference to custom compass view
	public CompassView compassView;
	// Set if the warning message has been shown
	public boolean m_bCompassWarningShown;

	public CompassActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set orientation
		setRequestedOrientation (android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// initialise warning message indicator
		m_bCompassWarningShown = false;

		// CALCULATE ACTUAL DRAWING AREA
		Display display = getWindowManager().getDefaultDisplay();
		// Raw display size; height is then reduced by a status bar estimate, e.g. 800 on an hdpi
		// screen becomes 728.
		int height = display.getHeight();
		int width = display.getWidth();
		int measured_width = width;

		// determine density of display to subtract the correct height for the status bar height
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;

		// status bar heights per density (guess)
		// ~ 36 for ldpi
		// ~ 48 for mdpi
		// ~ 72 for hdpi
		switch (density)
		{
			case DisplayMetrics.DENSITY_HIGH:		// 240
				height -= 72; break;
			case DisplayMetrics.DENSITY_MEDIUM:	// 160
				height -= 48; break;
			case DisplayMetrics.DENSITY_LOW:		// 120
				height -= 36; break;
			default:
				// unknown dpi so don't reduce the height
		}

		// Read once here; the remap in onSensorChanged uses this value for the life of the
		// activity.
		m_nRotation = display.getRotation();

		// Create our Preview view and set it as the content of our activity.
		compassView = new CompassView(this, width, height, measured_width);
		setContentView(compassView);

		// Set the window background colour to black
		Window window = getWindow();
		View decorView = window.getDecorView();
		decorView.setBackgroundColor(Color.BLACK);

		// Test if we have sensors
		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
		AccSensor = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (AccSensor == null)
			Toast.makeText(this, "ACCELEROMETER Sensor not found",
					Toast.LENGTH_LONG).show();
		MagSensor = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (MagSensor == null)
			Toast.makeText(this, "MAGNETIC FIELD Sensor not found",
					Toast.LENGTH_LONG).show();

		// getRotationMatrix needs both sensors, so the activity closes if either is absent.
		if (AccSensor == null || MagSensor == null) {
			finish();
			return;
		}

		// initialise preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// if you are running the application for the first time, show the opening message
		boolean bFirstRun = sharedPref.getBoolean("ShowCompassStartMessage", true);
		// The preference defaults to true, so only a run before it was ever saved shows the
		// message.
		if (bFirstRun)
		{
			ShowInfo(compassView);
			// Do not show the opening message again
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("ShowCompassStartMessage", false);
			editor.commit();
		}
		// Read only at creation, so a changed KeepScreenOn value takes effect on the next
		// onCreate.
		if (sharedPref.getBoolean("KeepScreenOn", false))
			getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	} // onCreate

	@Override
	public void onResume() {
		// Each resume starts with an empty average and no filter state, so readings from before
		// the pause never mix in.
		m_nSampleCount = 0;
		for (int i = 0; i < 16; i++)
			RA[i] = 0.0f;
		AccValues = null;
		MagValues = null;
		// turn on view sensor listeners
		if (AccSensor != null)
			sensorService.registerListener(mySensorEventListener, AccSensor, SensorManager.SENSOR_DELAY_GAME);
		if (MagSensor != null)
			sensorService.registerListener(mySensorEventListener, MagSensor, SensorManager.SENSOR_DELAY_GAME);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bMagCompass = sharedPref.getBoolean("MagneticCompass", false);
		setTitle(bMagCompass ? "Magnetic compass" : "True compass");
		super.onResume();
	}

	@Override
	public void onPause() {
		// One unregister call removes the listener from both sensors.
		if (AccSensor != null || MagSensor != null)
			// turn off view sensor listeners
			sensorService.unregisterListener(mySensorEventListener);
		super.onPause();
	}

	public void ShowInfo(View view) {
		new AlertDialog.Builder(view.getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Info")
				.setMessage("The compass uses your device's magnetic field sensor to indicate the direction of north and your bearing.\n\n" +
						"If your magnetic field sensor is not calibrated, move the phone in a figure-eight pattern and/or rotate it on each 3D axis in turn.")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
							}
						}).show();
	}

	public void ShowAccuracy(View view) {
		String acc = "Unknown";
		if (compassView != null)
		{
			// A null view or any value other than the four listed leaves the text as Unknown.
			switch (compassView.m_nCompassAccuracy)
			{
				case SensorManager.SENSOR_STATUS_UNRELIABLE: acc = "Unreliable"; break;
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW: acc = "Low accuracy"; break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: acc = "Medium accuracy"; break;
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: acc = "High accuracy"; break;
			}
		}
		new AlertDialog.Builder(view.getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Current compass status")
				.setMessage(acc)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
							}
						}).show();
	}

	/**
	 * onSensorChanged reads MagneticCompass on every published update, so the toggle applies from
	 * the next one.
	 */
	public void ToggleTrueMagnetic(View view) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Toggle value
		boolean bMagCompass = !sharedPref.getBoolean("MagneticCompass", false);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("MagneticCompass", bMagCompass);
		editor.commit();
		Toast.makeText(this, bMagCompass ? "Showing magnetic bearing" : "Showing true bearing", Toast.LENGTH_LONG).show();
		setTitle(bMagCompass ? "Magnetic compass" : "True compass");
	}

	public void ToggleShowHidePitchRoll(View view) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Toggle value
		boolean bShow = !sharedPref.getBoolean("ShowPitchAndRoll", false);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("ShowPitchAndRoll", bShow);
		editor.commit();
		Toast.makeText(this, bShow ? "Showing pitch and roll" : "Hiding pitch and roll", Toast.LENGTH_LONG).show();
	}

	public void EnterMagDeclination(View view) {
		// get current mag declination from preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		float fldMagDeclination = sharedPref.getFloat("MagDeclination", 0);

		final LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.enter_mag_declination_layout, null);

		EditText e = (EditText) textEntryView.findViewById(R.id.editMagDeclination);
		e.setText(Float.toString(fldMagDeclination));

		final Context context = view.getContext();
		new AlertDialog.Builder(CompassActivity.this)
				.setTitle("Enter magnetic declination in decimal degrees")
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText editMagDeclination = (EditText) textEntryView.findViewById(R.id.editMagDeclination);
						float fldMagDeclination;
						// Unparseable text, including an empty field, shows a message and keeps
						// the stored declination.
						try {
							fldMagDeclination = Float.parseFloat(editMagDeclination.getText().toString());
						} catch (Exception e) {
							Toast.makeText(context, "Declination invalid. Must be a number", Toast.LENGTH_LONG).show();
							return;
						}
						// save mag declination to preferences
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putFloat("MagDeclination", fldMagDeclination);
						editor.commit();
					}
				})
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 to 5 must match the cases in onOptionsItemSelected.
		menu.add(0,  1,  0,  "Info").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0,  2,  0,  "Accuracy").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0,  3,  0,  "Toggle true/magnetic").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0,  4,  0,  "Show/hide pitch and roll").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0,  5,  0,  "Edit magnetic declination").setIcon(android.R.drawable.ic_menu_compass);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		View view = compassView;
		switch(item.getItemId()) {
			case 1: ShowInfo(view); break;
			case 2: ShowAccuracy(view); break;
			case 3: ToggleTrueMagnetic(view); break;
			case 4: ToggleShowHidePitchRoll(view); break;
			case 5: EnterMagDeclination(view); break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	} // onDestroy

	// DEFINE SENSOR LISTENER 
	// Accumulated rotation matrix, averaged over m_nNofSamples readings
	private float[] RA = new float[16];

	private SensorEventListener mySensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Only track accuracy for magnetic field readings
			if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
				return;
			if (compassView != null)
				compassView.updateAccuracy(accuracy);
			// Inform the user if the sensor accuracy is not high
			if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean bShowWarning = sharedPref.getBoolean("ShowCompassWarning", true);
				// If the warning message has not already been shown, then show it now
				if (!m_bCompassWarningShown && compassView != null && bShowWarning)
				{
					// Shown at most once per activity instance, since the flag is reset only in
					// onCreate; ShowCompassWarning (default true) can suppress it.
					new AlertDialog.Builder(compassView.getContext())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Calibration required")
							.setMessage("Your magnetic field sensor may need calibration.\n\n" +
									"Move the phone in a figure-eight pattern and/or rotate it on each 3D axis in turn.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int whichButton) {
										}
									}).show();
					// Indicate the warning message has been shown
					m_bCompassWarningShown = true;
				}
			}
		}

		public void onSensorChanged(SensorEvent event) {

			// values is cloned because lowPass keeps the first array it receives as its stored
			// state, and the framework may reuse the event's array.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				AccValues = lowPass(event.values.clone(), AccValues);
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				MagValues = lowPass(event.values.clone(), MagValues);
			else
				return;

			// No matrix is built until each sensor has delivered at least one reading.
			if (AccValues == null || MagValues == null)
				return;

			float[] R = new float[16];
			float[] values = new float[3];

			// A 16-element array gives a 4x4 matrix, a layout getOrientation also accepts for RA.
			SensorManager.getRotationMatrix(R, null, AccValues,
					MagValues);

			// adjust rotation depending on device orientation
			switch (m_nRotation) {
				// ROTATION_0 matches no case and leaves R unchanged.
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R); break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, R); break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, R); break;
			}

			// Average the rotation matrix over a window of samples
			for (int i = 0; i < 16; i++)
				RA[i] += R[i] / m_nNofSamples;

			// Each term is pre-divided by 15, so after 15 additions RA holds the mean matrix, e.g.
			// fifteen entries of 0.6 average to 0.6.
			m_nSampleCount++;
			// calculate orientation once data sampled enough times
			if (m_nSampleCount >= m_nNofSamples) {
				// Calculate compass heading
				SensorManager.getOrientation(RA, values);

				// reset sample count
				m_nSampleCount = 0;
				// reset sample total
				for (int i = 0; i < 16; i++)
					RA[i] = 0.0f;

				// Change radian to degrees
				float azimuth = (float) Math.toDegrees(values[0]); // mag compass
				// getOrientation returns radians; after conversion azimuth and roll span -180 to
				// 180 degrees, pitch -90 to 90.
				float pitch = (float) Math.toDegrees(values[1]);
				float roll = (float) Math.toDegrees(values[2]);

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Stored as a float; 0 when never entered.
				double fldMagDeclination = sharedPref.getFloat("MagDeclination", 0);

				// If a true bearing is required, add
				// magnetic declination to reported bearing
				boolean bMagCompass = sharedPref.getBoolean("MagneticCompass", false);
				// The sum is not wrapped, e.g. 175 + 12 gives 187 rather than -173.
				if (!bMagCompass)
					// add magnetic declination to azimuth (which is a magnetic compass bearing)
					azimuth += (float) fldMagDeclination;

				// Update the data
				compassView.updateData(azimuth, pitch, roll);
			}
		}
	};

	// low pass filter function to process incoming sensor data
	protected float[] lowPass(float[] input, float[] output) {
		// The first call adopts the input array as the filter state and returns it unfiltered.
		if (output == null)
			return input;
		for (int i = 0; i < input.length; i++) {
			// Each step moves 3% of the way toward the new reading, e.g. output 10 and input 20
			// give 10.3.
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}
} // class
