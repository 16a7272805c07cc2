/*
 * Draws a compass: a dial bitmap turned by the negative azimuth, a fixed marker at the top, the
 * heading in whole degrees, optional pitch and roll readouts, and a two-colour needle. The
 * constructor reads the TextSize preference, shrinks the dial on small screens and then calls
 * init, which builds the paints and loads the scaled dial image. init depends on m_nImageWidth
 * already being final. updateData stores the latest angles and invalidates the view, so each
 * sensor update leads to an onDraw, which reads the preferences again on every pass.
 */
package net.norvolin.sunanglecalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class CompassView extends View {

	private Paint filledWhitePaint;
	private Paint blackPaint;
	private Paint textpaint;
	private Paint greenPaint;
	/**
	 * Angles in degrees as handed to updateData; onDraw rotates the dial by -m_azimuth and shows
	 * the pitch with its sign flipped.
	 */
	private float m_azimuth = 0;
	private float m_pitch = 0;
	private float m_roll = 0;
	/**
	 * True when the TextSize preference is below 15; it shrinks the dial to three quarters and
	 * shifts it right and down by an eighth of the display width.
	 */
	boolean m_bSmallScreen;
	Context m_context;
	int m_nDisplayWidth;
	int m_nDisplayHeight;
	/**
	 * Side length of the square dial bitmap in pixels, already reduced for small screens; the
	 * dial, marker and needle sizes are all measured from it.
	 */
	int m_nImageWidth;
	private Paint paint;
	Bitmap m_bitmapCompass;
	public int m_nCompassAccuracy; // -1 = not known yet
		
	/**
	 * Text paints use TextSize + 10, so the default 35 gives 45 pixel text. The dial bitmap is
	 * scaled once here, so m_nImageWidth must be final before this runs.
	 */
	private void init() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_context);
		int nTextSize = sharedPref.getInt("TextSize", 35);
		boolean bShowPitchAndRoll = sharedPref.getBoolean("ShowPitchAndRoll", false);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setTextSize(nTextSize + 10);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.LTGRAY);

        filledWhitePaint = new Paint();
        filledWhitePaint.setAntiAlias(true);
        filledWhitePaint.setStrokeWidth(2);
        filledWhitePaint.setTextSize(nTextSize+10);
        filledWhitePaint.setStyle(Style.FILL_AND_STROKE);
        filledWhitePaint.setColor(Color.WHITE);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setStrokeWidth(2);
        blackPaint.setTextSize(nTextSize+10);
        blackPaint.setStyle(Style.FILL_AND_STROKE);
        blackPaint.setColor(Color.DKGRAY);

        textpaint = new Paint();
        textpaint.setAntiAlias(true);
        textpaint.setStrokeWidth(2);
        textpaint.setTextSize(nTextSize+10);
        textpaint.setStyle(Style.FILL_AND_STROKE);
        textpaint.setColor(Color.WHITE);
        
        greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setStrokeWidth(2);
        greenPaint.setTextSize(nTextSize+10);
        greenPaint.setStyle(Style.STROKE);
        greenPaint.setColor(0xFF00FF00);
		
		AssetManager assetManager = m_context.getAssets();
        InputStream istr;
        
        try {
        	
            // If opening throws or decoding returns null, m_bitmapCompass stays null and onDraw
            // draws everything except the dial.
            istr = assetManager.open("CompassFace.png");
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            if (bitmap != null) {
                m_bitmapCompass = Bitmap.createScaledBitmap(bitmap, m_nImageWidth, m_nImageWidth, true);
            }
            
        } catch (IOException e) {
        	e.printStackTrace();
        	Toast toast = Toast.makeText(m_context, "Couldn't load bitmap", Toast.LENGTH_LONG);
        	toast.show();
        }
		
	}

	public CompassView(Context context,int nDisplayWidth, int nDisplayHeight, int nImageWidth) {
		super(context);
		m_context = context;
            
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_context);
		int nTextSize = sharedPref.getInt("TextSize", 35);
		m_bSmallScreen = false;
		// Example: TextSize 12 marks a small screen, so an 800 pixel image becomes 800 * 3 / 4 =
		// 600.
		if (nTextSize < 15) {
			m_bSmallScreen = true;
		}
		m_nDisplayWidth = nDisplayWidth;
		m_nDisplayHeight = nDisplayHeight;
		m_nImageWidth = nImageWidth;
		if (m_bSmallScreen)
			m_nImageWidth = m_nImageWidth * 3 / 4;
		m_nCompassAccuracy = -1;
		
		// init needs m_context and the final m_nImageWidth, so it runs last.
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_context);
		boolean bShowPitchAndRoll = sharedPref.getBoolean("ShowPitchAndRoll", false);
		boolean bMagneticCompass = sharedPref.getBoolean("MagneticCompass", false);
		Matrix m = new Matrix();
		float fImgWidth = m_nImageWidth;
		float fImgCenter_X =  (fImgWidth)/2.0f;
		float fImgCenter_Y =  (fImgWidth)/2.0f;
		int nFromLeft = 0;
		// The dial's top is placed half a display width above the vertical middle. Example: a 1080
		// x 1920 display gives 960 - 540 = 420 from the top and 0 from the left.
		int nFromTop = m_nDisplayHeight/2;
		if (m_bSmallScreen) {
			nFromLeft = m_nDisplayWidth / 8;
			nFromTop += m_nDisplayWidth / 8;
		}

		nFromTop = nFromTop - m_nDisplayWidth / 2;

		// The pivot is the dial centre on screen; the bitmap rotation, the marker and the needle
		// all use it.
		float fPivot_X = nFromLeft + fImgCenter_X;
		float fPivot_Y = nFromTop  + fImgCenter_Y;
		
        m.reset();
        // Translate to the dial position first, then rotate about the on-screen centre. Android
        // rotates clockwise for positive degrees, so -m_azimuth turns the dial counterclockwise by
        // the heading.
        m.setTranslate(nFromLeft, nFromTop);
        m.postRotate(-m_azimuth, fPivot_X, fPivot_Y);
        
        if (m_bitmapCompass != null) {
        	canvas.drawBitmap(m_bitmapCompass, m, null);
        }
        
        // Fixed marker triangle at the top of the dial
        float fSide = fImgWidth / 2.0f + fImgWidth / 2.0f * 0.07f;
        float fCenterX = fPivot_X;
        float fCenterY = fPivot_Y;
        // The marker is a thin triangle. Its base points sit at 1.025 of the dial radius, 1 degree
        // either side of straight up (angles -359 and -1 degrees), and its tip sits at 1.07 of the
        // radius above the centre, so it lies just outside the dial edge.
        double fRadius = fImgWidth / 2.0f * 1.025;
        float fX0, fY0, fX1, fY1, fX2, fY2, fXS, fYS;

		double fAngleOfFirst = -Math.PI * (360.0 - 1.0) / 180.0;
		fXS = (float) (fCenterX + fRadius * Math.sin(fAngleOfFirst));
		fYS = (float) (fCenterY - fRadius * Math.cos(fAngleOfFirst));
		
		double fAngleOfSecond = -Math.PI * 1.0 / 180.0;
		fX2 = (float) (fCenterX + fRadius * Math.sin(fAngleOfSecond));
		fY2 = (float) (fCenterY - fRadius * Math.cos(fAngleOfSecond));
		
		Path markerPath  = new Path();
		markerPath.moveTo(fCenterX, fCenterY - fSide);
        markerPath.lineTo(fXS, fYS);
        markerPath.lineTo(fX2, fY2);
        markerPath.lineTo(fCenterX, fCenterY - fSide);
        canvas.drawPath(markerPath, filledWhitePaint);
        
        String sDegrees;
        // Rounds the heading and folds one wrap into 0..359. Example: -10.6 rounds to -11 and
        // becomes 349; 359.6 rounds to 360 and becomes 0.
        int nDegree = Math.round(m_azimuth);
        if (nDegree < 0) nDegree += 360;
        if (nDegree == 360) nDegree = 0;
        sDegrees = String.valueOf(nDegree) + "\u00B0";

        Rect rect = new Rect();
        // Bounds come from paint but the text is drawn with textpaint; both have the same text
        // size, so the measured width centres the label. The baseline sits at one eighth of the
        // view height.
        paint.getTextBounds(sDegrees,  0, sDegrees.length(), rect);
        int centerX = (getMeasuredWidth() - rect.width()) / 2;
        int centerY = getMeasuredHeight() / 8 ;

        canvas.drawText(sDegrees, centerX, centerY, textpaint);
        
        if (bShowPitchAndRoll) {
        	// The value is drawn one and a half text heights below its arrow label.
        	String sPitch = String.valueOf(-Math.round(m_pitch)) + "\u00B0";
        	Rect rectPitch = new Rect();
            paint.getTextBounds(sPitch,  0, sPitch.length(), rectPitch);
            // Pitch sits near the left edge and roll near the right: x is one eighth or seven
            // eighths of the width left after the text, both at eleven twelfths of the view
            // height.
            centerX = (getMeasuredWidth() - rectPitch.width()) / 8;
            centerY = getMeasuredHeight() * 11 / 12 ;

        	canvas.drawText(" ^", centerX, centerY, textpaint);
        	canvas.drawText(sPitch, centerX, centerY + 3 * rectPitch.height() / 2, textpaint);

        	String sRoll = String.valueOf(Math.round(m_roll)) + "\u00B0";
        	Rect rectRoll = new Rect();
            paint.getTextBounds(sRoll,  0, sRoll.length(), rectRoll);
            centerX = (getMeasuredWidth() - rectRoll.width()) * 7 / 8;
            centerY = getMeasuredHeight() * 11 / 12 ;
        	canvas.drawText("<-->", centerX, centerY, textpaint);
        	canvas.drawText(sRoll, centerX, centerY + 3 * rectRoll.height() / 2, textpaint);
        }
     	

     	float fRadiusOfPoly = fImgWidth / 2.0f;
		int nTextSize = sharedPref.getInt("TextSize", 35);
		boolean bSmallPoly = false;
		// Same threshold as the constructor; a small screen gets a narrower needle, half-width 27
		// instead of 36 pixels.
		if (nTextSize < 15) {
			bSmallPoly = true;
		}

     	Paint myPaint = new Paint();
        myPaint.setStyle(Paint.Style.FILL);
        int nColor = Color.WHITE;

		float fSize = 12;
		if (bSmallPoly) {
			fSize = 9;
		}

		// Unrotated needle half: the base runs from -3 * fSize to +3 * fSize on the x axis, and
		// the tip is at 0.7 of the dial radius straight up (negative y on screen).
		fYS = -fRadiusOfPoly * 0.7f;
		fXS = -fSize * 3;
		float fXE = fSize * 3;
		
		// Needle: white half (rotated by 180 degrees) first, then the red half pointing north
        for (int i=1;i >= 0; i--) {
        	
        	// With screen y pointing down, the rotation below turns the same way as
        	// Matrix.postRotate, so the red tip points the same way as the top of the rotated
        	// dial. The white half adds pi and points the opposite way; it is drawn first so the
        	// red half lies on top where they meet.
        	double fAngle = -m_azimuth * Math.PI / 180.0;
			
			if (i == 1){
				nColor = Color.WHITE;
        		fAngle += Math.PI;
			} else {
				nColor = Color.RED;
			}
        	myPaint.setColor(nColor);

			// Each point is rotated by fAngle and then shifted to the dial centre; the zero terms
			// appear because every point lies on an axis.
			fX0 = (float) (fXS * Math.cos(fAngle) - 0.0f * Math.sin(fAngle));
			fY0 = (float) (fXS * Math.sin(fAngle) + 0.0f * Math.cos(fAngle));
   			fX1 = (float) (0.0f * Math.cos(fAngle) - fYS * Math.sin(fAngle));
			fY1 = (float) (0.0f * Math.sin(fAngle) + fYS * Math.cos(fAngle));
			fX2 = (float) (fXE * Math.cos(fAngle) - 0.0f * Math.sin(fAngle));
			fY2 = (float) (fXE * Math.sin(fAngle) + 0.0f * Math.cos(fAngle));
			
			fX0 += fCenterX;
			fY0 += fCenterY;
			fX1 += fCenterX;
			fY1 += fCenterY;
			fX2 += fCenterX;
			fY2 += fCenterY;
			
			Path needlePath  = new Path();
			needlePath.moveTo(fX0, fY0);
			needlePath.lineTo(fX1, fY1);
			needlePath.lineTo(fX2, fY2);
			needlePath.lineTo(fX0, fY0);
			canvas.drawPath(needlePath, myPaint);
			
			
        }

  		// The hub radius is 2 percent of the dial radius and it is drawn over the point where both
  		// needle halves meet.
  		canvas.drawCircle(fCenterX, fCenterY, fImgWidth / 2.0f * 0.02f, blackPaint);
	}
	
	/**
	 * invalidate schedules onDraw, so the new angles show on the next frame.
	 */
	public void updateData(float fAzimuth, float fPitch, float fRoll) {
		m_azimuth = fAzimuth;
		m_pitch = fPitch;
		m_roll = fRoll;
		invalidate();
	}
	/**
	 * Only stores the value; no redraw is requested.
	 */
	public void updateAccuracy(int nAccuracy) {
		m_nCompassAccuracy = nAccuracy;
	}
}
