/*
 * Lets the user view and change display preferences, stored as boolean keys in the default
 * SharedPreferences. onCreate reads each key with its default, applies the stored dark-mode choice
 * to AppCompatDelegate, and sets the check boxes and radio pairs to match. Each handler reads its
 * own widget's checked state and writes one key synchronously with commit. Radio buttons come in
 * pairs that write the same key, one storing its checked state and the other its negation, so
 * either button of a pair leaves the key consistent.
 */
package net.norvolin.sunanglecalculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class PreferencesActivity extends AppCompatActivity //
{
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preferences);

    // Defaults here must agree with other readers of these keys; DateUS defaults to false, as in
    // MoonPhaseActivity.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // Defaults: dark mode, DMS angles and coordinates, east on the right and rise/set on the main
    // page are on; US dates and azimuth/elevation on the main page are off.
    boolean bDarkMode = prefs.getBoolean("DarkMode", true);
    boolean bAngleDMS = prefs.getBoolean("AngleDMS", true);
    boolean bLatLonDMS = prefs.getBoolean("LatLonDMS", true);
    boolean bDateUS = prefs.getBoolean("DateUS", false);
    boolean bShowRiseSetOnMainPage = prefs.getBoolean("ShowRiseSetOnMainPage", true);
    boolean bShowAzimElevOnMainPage = prefs.getBoolean("ShowAzimElevOnMainPage", false);
    boolean bEastIsOnRight = prefs.getBoolean("EastIsOnRight", true);

    // Night mode follows the stored flag each time this screen is created.
    AppCompatDelegate.setDefaultNightMode(
            bDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

    CheckBox checkBoxDarkMode = (CheckBox) findViewById(R.id.checkBoxDarkMode);
    checkBoxDarkMode.setChecked(bDarkMode);

    RadioButton radioAngleDecDeg = (RadioButton) findViewById(R.id.radioAngleDecDeg);
    RadioButton radioAngleDMS = (RadioButton) findViewById(R.id.radioAngleDMS);
    // Both buttons of each pair derive from one boolean, so exactly one starts checked.
    radioAngleDecDeg.setChecked(!bAngleDMS);
    radioAngleDMS.setChecked(bAngleDMS);

    RadioButton radioLatLonDecDeg = (RadioButton) findViewById(R.id.radioLatLonDecDeg);
    RadioButton radioLatLonDMS = (RadioButton) findViewById(R.id.radioLatLonDMS);
    radioLatLonDecDeg.setChecked(!bLatLonDMS);
    radioLatLonDMS.setChecked(bLatLonDMS);

    RadioButton radioDateDDMMYYYY = (RadioButton) findViewById(R.id.radioDateDDMMYYYY);
    RadioButton radioDateMMDDYYYY = (RadioButton) findViewById(R.id.radioDateMMDDYYYY);
    radioDateDDMMYYYY.setChecked(!bDateUS);
    radioDateMMDDYYYY.setChecked(bDateUS);

    RadioButton radioEastIsLeft = (RadioButton) findViewById(R.id.radioEastIsLeft);
    RadioButton radioEastIsRight = (RadioButton) findViewById(R.id.radioEastIsRight);
    radioEastIsLeft.setChecked(!bEastIsOnRight);
    radioEastIsRight.setChecked(bEastIsOnRight);

    CheckBox checkBoxShowRiseSetOnMainPage = (CheckBox) findViewById(R.id.checkBoxShowRiseSetOnMainPage);
    checkBoxShowRiseSetOnMainPage.setChecked(bShowRiseSetOnMainPage);
    CheckBox checkBoxShowAzimElevOnMainPage = (CheckBox) findViewById(R.id.checkBoxShowAzimElevOnMainPage);
    checkBoxShowAzimElevOnMainPage.setChecked(bShowAzimElevOnMainPage);
  }

  /**
   * Stores the flag only; the shown code applies it to the theme in onCreate, not here.
   */
  public void onDarkMode(View v)
  {
    CheckBox checkBoxDarkMode = (CheckBox) findViewById(R.id.checkBoxDarkMode);
    boolean bChecked = checkBoxDarkMode.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    // commit writes before returning; its boolean result is ignored.
    editor.putBoolean("DarkMode", bChecked);
    editor.commit();
  }

  /**
   * Stores the negation: a checked decimal-degree button means AngleDMS is false.
   */
  public void onAngleDecDeg(View v)
  {
    RadioButton radioAngleDecDeg = (RadioButton) findViewById(R.id.radioAngleDecDeg);
    boolean bChecked = radioAngleDecDeg.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("AngleDMS", !bChecked);
    editor.commit();
  }

  /**
   * Counterpart of onAngleDecDeg, writing the same key directly from its checked state.
   */
  public void onAngleDMS(View v)
  {
    RadioButton radioAngleDMS = (RadioButton) findViewById(R.id.radioAngleDMS);
    boolean bChecked = radioAngleDMS.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("AngleDMS", bChecked);
    editor.commit();
  }

  /**
   * Same pattern for coordinates: a checked decimal button stores LatLonDMS false.
   */
  public void onLatLonDecDeg(View v)
  {
    RadioButton radioLatLonDecDeg = (RadioButton) findViewById(R.id.radioLatLonDecDeg);
    boolean bChecked = radioLatLonDecDeg.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("LatLonDMS", !bChecked);
    editor.commit();
  }
  
   public void onLatLonDMS(View v)
  {
    RadioButton radioLatLonDMS = (RadioButton) findViewById(R.id.radioLatLonDMS);
    boolean bChecked = radioLatLonDMS.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("LatLonDMS", bChecked);
    editor.commit();
  }
  
  /**
   * A checked DD/MM/YYYY button stores DateUS false; onDateMMDDYYYY writes the same key from its
   * own state.
   */
  public void onDateDDMMYYYY(View v)
  {
    RadioButton radioDateDDMMYYYY = (RadioButton) findViewById(R.id.radioDateDDMMYYYY);
    boolean bChecked = radioDateDDMMYYYY.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("DateUS", !bChecked);
    editor.commit();
  }
  
    public void onDateMMDDYYYY(View v)
  {
    RadioButton radioDateMMDDYYYY = (RadioButton) findViewById(R.id.radioDateMMDDYYYY);
    boolean bChecked = radioDateMMDDYYYY.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("DateUS", bChecked);
    editor.commit();
  }
          
  /**
   * A checked east-on-left button stores EastIsOnRight false.
   */
  public void onEastIsLeft(View v)
  {
    RadioButton radioEastIsLeft = (RadioButton) findViewById(R.id.radioEastIsLeft);
    boolean bChecked = radioEastIsLeft.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("EastIsOnRight", !bChecked);
    editor.commit();
  }
  
  public void onEastIsRight(View v)
  {
    RadioButton radioEastIsRight = (RadioButton) findViewById(R.id.radioEastIsRight);
    boolean bChecked = radioEastIsRight.isChecked();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("EastIsOnRight", bChecked);
    editor.commit();
  }
     
  /**
   * Plain check-box mirror: the key holds the box's checked state.
   */
  public void onShowRiseSetOnMainPage(View v)
  {
    CheckBox checkBoxShowRiseSetOnMainPage = (CheckBox) findViewById(R.id.checkBoxShowRiseSetOnMainPage);
    boolean bChecked = checkBoxShowRiseSetOnMainPage.isChecked();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("ShowRiseSetOnMainPage", bChecked);
    editor.commit();
  }
  
  /**
   * Same mirror for the azimuth/elevation flag, which defaults to off in onCreate.
   */
  public void onShowAzimElevOnMainPage(View v)
  {
    CheckBox checkBoxShowAzimElevOnMainPage = (CheckBox) findViewById(R.id.checkBoxShowAzimElevOnMainPage);
    boolean bChecked = checkBoxShowAzimElevOnMainPage.isChecked();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("ShowAzimElevOnMainPage", bChecked);
    editor.commit();
  }
}
