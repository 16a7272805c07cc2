/*
 * Shows the Moon image masked to the current phase, drawing the mask row by row. Initial
 * illumination, phase, angle, date and UTC offset come from Intent extras; a seek bar then offsets
 * the date from today by its progress in days, recomputes the values with
 * MoonAngle.computeMoonIllumination and redraws. The display size measured in onCreate fixes the
 * drawing size, and init must run before onDraw because the lit rows use filledWhitePaint.
 */
package net.norvolin.sunanglecalculator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

// Show Moon phase

public class MoonPhaseActivity extends AppCompatActivity //
{
  /**
   * Screen size in pixels; the height is reduced by a density-dependent amount in onCreate.
   */
  int m_nDisplayWidth;
  int m_nDisplayHeight;
  boolean m_bSmallScreen;
  double m_illumination = 0;
  /**
   * Fraction of the lunar cycle, 0 up to 1; onDraw picks the lit side and width from it.
   */
  double m_phase = 0;
  double m_angle = 0;
  float m_UTCOffset = 0;
  Bitmap m_moonImage = null;
private Paint filledGreyPaint;
private Paint filledWhitePaint;

// Load Moon image bitmap from assets
  public static Bitmap getBitmapFromAsset(Context context, String filePath)
  {
    AssetManager assetManager = context.getAssets();
    InputStream istr;
    Bitmap bitmap = null;
    try
    {
      istr = assetManager.open(filePath);
      bitmap = BitmapFactory.decodeStream(istr);
      istr.close();
    }
    catch (IOException e)
    {
		}

    return bitmap;
  }
  
  /**
   * Both paints take their text size from the TextSize preference plus 10; the default 35 gives
   * 45.
   */
  private void init()
  {
  int nTextSize=35;
  SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
  nTextSize=prefs.getInt("TextSize", nTextSize);
  
  filledWhitePaint = new Paint();
  filledWhitePaint.setAntiAlias(true);
  filledWhitePaint.setStrokeWidth(1);
  filledWhitePaint.setTextSize(nTextSize + 10);
  filledWhitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
  filledWhitePaint.setColor(Color.WHITE);

  filledGreyPaint = new Paint();
  filledGreyPaint.setAntiAlias(true);
  filledGreyPaint.setStrokeWidth(1);
  filledGreyPaint.setTextSize(nTextSize + 10);
  filledGreyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
  filledGreyPaint.setColor(Color.DKGRAY);
}

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    int nDisplayWidth = 0;
    int nDisplayHeight = 0;
    Display display = getWindowManager().getDefaultDisplay();
    //noinspection deprecation
    nDisplayWidth = display.getWidth();
    //noinspection deprecation
    nDisplayHeight = display.getHeight();

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int dpi = metrics.densityDpi;
    switch (dpi)
    {
      case DisplayMetrics.DENSITY_LOW:
      // Low, medium and high densities lose 36, 48 and 72 pixels; any other density keeps the full
      // height.
      nDisplayHeight -= 36;
      break;
      case DisplayMetrics.DENSITY_HIGH:
      nDisplayHeight -= 72;
      break;
      case DisplayMetrics.DENSITY_MEDIUM:
      nDisplayHeight -= 48;
      break;
    }

    setContentView(R.layout.activity_moon_phase);
    
    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    // Keys must match those put into the launching Intent; missing numeric extras give 0 and a
    // missing date gives null.
    m_illumination = getIntent().getDoubleExtra("MoonIllumination", 0);
    m_phase = getIntent().getDoubleExtra("MoonPhase", 0);
    m_angle = getIntent().getDoubleExtra("MoonAngle", 0);
    String strDate = getIntent().getStringExtra("Date");
    m_UTCOffset = getIntent().getFloatExtra("UTCOffset", 0);

    setTitle("Moon Phase for " + strDate);
    final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
    // Uses the same TextSize default as init.
    int nTextSize=prefs.getInt("TextSize", 35);
    m_bSmallScreen=(nTextSize<15);
    m_nDisplayWidth = nDisplayWidth;
    m_nDisplayHeight = nDisplayHeight;
    m_moonImage = getBitmapFromAsset(this, "MoonImage.png");
    init();
        
    final ImageView image = (ImageView) findViewById(R.id.ivDiagram);
    onDraw(image);

    // Read once, so a date-format change made while this activity is open doesn't affect titles
    // set by the slider.
    boolean bDateUS = prefs.getBoolean("DateUS", false);

    SeekBar dateSlider = (SeekBar) findViewById(R.id.dateSlider);
    final Activity activity = this;
    
    dateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, // 
              int progress, boolean fromUser)
      {
        // Progress counts days from the current moment, keeping today's clock time; Calendar rolls
        // month and year as needed, and its 0-based month is shifted to 1..12.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, progress);
        int nDay = calendar.get(Calendar.DATE);
        int nMonth = calendar.get(Calendar.MONTH) + 1;
        int nYear = calendar.get(Calendar.YEAR);
        int nHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nMinute = calendar.get(Calendar.MINUTE);
        int nSec = calendar.get(Calendar.SECOND);
        
        // Uses the UTC offset from the Intent, not the zone of the device Calendar.
        MoonPhaseData moonPhaseData = MoonAngle.computeMoonIllumination(nYear, nMonth, nDay, //
                nHour, nMinute, nSec, m_UTCOffset);

        m_illumination = moonPhaseData.illumination;
        m_phase = moonPhaseData.phase;
        m_angle = moonPhaseData.angle;
        String strDate = Util.formatDate(bDateUS, nYear, nMonth, nDay);
        activity.setTitle("Moon Phase for " + strDate);
        final ImageView image = (ImageView) findViewById(R.id.ivDiagram);
        onDraw(image);

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
        
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        
      }
    });
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  // Draw Moon with correct phase
  protected void onDraw(ImageView image)
  {    
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The integer division happens before the float conversion; e.g. a width of 1080 gives
		// radius 405 and an 810-pixel bitmap.
		float radius = m_nDisplayWidth * 3 / 8;
    float size=radius*2;
    int centerX = m_nDisplayWidth / 2;
		int centerY = m_nDisplayHeight / 2;
    // Equals size/2, the centre of the square bitmap on both axes.
    float moonLeft=-size/2+size;
    
    Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
    Canvas tempCanvas = new Canvas(bitmap);
    
    // Each pass draws two mirrored rows, below at moonLeft+i and above at moonLeft-i-1, so the
    // centre row isn't drawn twice; width is the half-chord of the circle at that offset.
    for (int i = 0; i <= (int) radius; i++)
    {
      int width = (int) Math.sqrt(radius * radius - i * i);
      // Default black at alpha 50 marks the whole disc faintly; under DST_IN only alpha counts, so
      // the dark side keeps about 50/255 of the image.
      Paint paint = new Paint();
      paint.setAlpha(50);
      tempCanvas.drawLine(moonLeft-width, moonLeft+i, moonLeft+width, moonLeft+i, paint);
      tempCanvas.drawLine(moonLeft-width, moonLeft-i-1, moonLeft+width, moonLeft-i-1, paint);
      int diameter = width * 2;

      // Horizontal end of the lit part of this row
      int litEnd;
      // With w the half-chord: below 0.5 the lit segment runs from -w to w(1-4·phase), so phase 0
      // lights the whole row, 0.25 the left half and 0.5 nothing; from 0.5 it runs from w to
      // w(3-4·phase), so 0.75 lights the right half and values near 1 the whole row.
      if (m_phase < 0.5f)
      {
        litEnd = (int) (diameter - m_phase * 2 * diameter - width);
        width = -width;
      }
      else
      {
        litEnd = (int) (width - m_phase * 2 * diameter + diameter);
      }
      tempCanvas.drawLine(moonLeft+width, moonLeft+i, moonLeft+litEnd, moonLeft+i, filledWhitePaint);
      tempCanvas.drawLine(moonLeft+width, moonLeft-i-1, moonLeft+litEnd, moonLeft-i-1, filledWhitePaint);
    }
    
    Matrix matrix = new Matrix();
    matrix.reset();
    matrix.setTranslate(m_nDisplayWidth / 8.0F, m_nDisplayHeight / 4.0F);
       
    Bitmap scaledBitmap= Bitmap.createScaledBitmap(m_moonImage, (int) size, (int) size, false);
    
    Paint paintTemp  = new Paint();
    // DST_IN keeps the destination image scaled by the source alpha: opaque white rows show the
    // image fully, alpha-50 rows dimly, and pixels outside the circle become transparent.
    paintTemp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(resultBitmap);

    // The image must be on the canvas before the mask is drawn over it, or DST_IN has nothing to
    // keep.
    canvas.drawBitmap(scaledBitmap, 0, 0, null);
    canvas.drawBitmap(bitmap, 0, 0, paintTemp);
    
    image.setImageBitmap(resultBitmap);
  }
}
