/*
 * Shows a table of sun and moon rise and set times for each day of a date range. onCreate first
 * takes the location from the saved latitude and longitude and the UTC offset from the current
 * time. When the intent carries a DateRange, it instead takes the dates, location, offset and mode
 * from the intent. onResume sets the title and calls ShowListItems, which enumerates the days,
 * computes each day's times, turns them into comma-separated lines and builds one table row per
 * line. Clicking a date cell passes that date to MainActivity through clickItem. Mode sun or moon
 * narrows the table to one line per day; otherwise each day gets four.
 */
package net.norvolin.sunanglecalculator;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class ForecastActivity extends AppCompatActivity {
	
	double m_lat;
	double m_lon;
	float m_UTCOffset;
	private int m_nCurrentItem;
	AlertDialog m_chooseActionDialog;
	/**
	 * Start and end of the range, both inclusive; only year, month and day are read.
	 */
	DateTimeZone m_fromDate;
	DateTimeZone m_toDate;
	/**
	 * Starts as both; it is replaced by the intent's Mode extra when a DateRange is given.
	 */
	String m_sMode;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    ActionBar actionBar = getActionBar();
	    if (actionBar != null) {
		    getActionBar().setDisplayShowHomeEnabled(false);
		    Drawable logo = getResources().getDrawable(R.drawable.action_bar_gradient);
		    actionBar.setBackgroundDrawable(logo);
	    }

	    m_chooseActionDialog = null;
	    m_lat = 0.0;
	    m_lon = 0.0;
	    m_UTCOffset = 0.0f;
	    m_sMode = "both";

		SharedPreferences sharedPref;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bDateUS = sharedPref.getBoolean("DateUS", false);
		String sLatitude = sharedPref.getString("LastLatitude", "0");
		String sLongitude = sharedPref.getString("LastLongitude", "0");

		// If parsing fails, a toast is shown and any value not yet parsed keeps its zero default.
		try {
    			m_lat = Util.parseLatLon(sLatitude);
    			m_lon = Util.parseLatLon(sLongitude);
    		} catch (NumberFormatException e) {
    			Toast.makeText(ForecastActivity.this, "Invalid lat/lon!", Toast.LENGTH_LONG).show();	
    		}
		m_UTCOffset = Util.getUTCOffset(Calendar.getInstance());
		
		// Check if an intent is present, if so => initialize from intent
	    Intent intent = getIntent();
	    if (intent != null) {
	       String sDates = intent.getStringExtra("DateRange");
	       // The expected form is comma-separated dates, each day/month/year as integers. The
	       // first part sets m_fromDate and each later part overwrites m_toDate. A part without
	       // exactly three fields shows a toast and is skipped.
	       if (sDates != null && sDates.length() > 0) {
		       String[] split = sDates.split(",");
		       for (int i=0;i < split.length; i++) {
			       String sSplit = split[i];
			       String[] vals = sSplit.split("/");
			       if (vals.length != 3) {
			    	   Toast.makeText(ForecastActivity.this, "Invalid date!", Toast.LENGTH_LONG).show();	
			       } else {
			    	   	int nDay = Integer.parseInt(vals[0]);
			    	   	int nMonth= Integer.parseInt(vals[1]);
			    	   	int nYear = Integer.parseInt(vals[2]);
			    	   	// The zone is 0 here; ShowListItems rebuilds each day with the real
			    	   	// offset.
			    	   	DateTimeZone dateTimeZone = new DateTimeZone(nYear, nMonth, nDay, 0, 0, 0, 0.0f);
			    	   	if (i==0) {
			    	   			m_fromDate = dateTimeZone;
			    	   	} else {
			    	   			m_toDate = dateTimeZone;
			    	   	}
			       }
			}
			// Location, offset and mode come from the intent only when a DateRange is present, and
			// they replace the saved values. A missing number extra gives 0.0.
			m_lat = intent.getDoubleExtra("Latitude", 0.0);
		    m_lon = intent.getDoubleExtra("Longitude", 0.0);
		    m_UTCOffset = intent.getFloatExtra("UTCOffset", 0.0f);
		    m_sMode = intent.getStringExtra("Mode");
	       }
		}

		setContentView(R.layout.activity_forecast);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * The title is Sun, Moon or Forecast followed by the from and to dates formatted per bDateUS;
	 * both dates must be set before this runs.
	 */
	void SetPageTitle(boolean bDateUS) {
    		String sFrom = Util.formatDate(bDateUS, m_fromDate.year, m_fromDate.month, m_fromDate.day);
		String sTo = Util.formatDate(bDateUS, m_toDate.year, m_toDate.month, m_toDate.day);
    		String sTitle = "Forecast";
    		if (m_sMode.equalsIgnoreCase("sun")) {
    			sTitle = "Sun";
    		} else if (m_sMode.equalsIgnoreCase("moon")) {
    			sTitle = "Moon";
    		}
		setTitle(sTitle + " " + sFrom + " .. " + sTo);		
	}
	
	
	@Override
	public void onResume() {
		// The table uses the location and offset fields set in onCreate, not the coordinates read
		// here.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bDateUS = sharedPref.getBoolean("DateUS", false);
		String sLatitude = sharedPref.getString("LastLatitude", "0");
		String sLongitude = sharedPref.getString("LastLongitude", "0");
		
		SetPageTitle(bDateUS);
		// The table is rebuilt on every resume, so a changed DarkMode or DateUS setting shows on
		// return.
		ShowListItems(bDateUS, m_UTCOffset, m_lat, m_lon);

		super.onResume();
	}
	
	/**
	 * Builds the list of days, then a String array with one comma-separated line per table row,
	 * then one TableRow per line. Existing rows are removed first, so each call replaces the whole
	 * table.
	 */
	public void ShowListItems(boolean bDateUS, float fUTCOffset, double fLatitude, double fLongitude) {
	    ArrayList<DateTimeZone> list = new ArrayList<DateTimeZone>();

		int nCurDay = m_fromDate.day;
		int nCurMonth = m_fromDate.month;
		int nCurYear = m_fromDate.year;
		Calendar cal = Calendar.getInstance();
		// Calendar months are 0-based, hence month - 1. The loop adds each day from start to end
		// inclusive; if the start is after the end, the list is empty and only the header lines
		// appear.
		cal.set(nCurYear,nCurMonth-1,nCurDay);
		Calendar calTo = Calendar.getInstance();
		calTo.set(m_toDate.year, m_toDate.month-1, m_toDate.day);

		while (!cal.after(calTo)) {
			DateTimeZone date = new DateTimeZone(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0, fUTCOffset);
			list.add(date);
			cal.add(Calendar.DATE, 1);
		}
		
		boolean bSunOnly = m_sMode.equalsIgnoreCase("sun");
		boolean bMoonOnly = m_sMode.equalsIgnoreCase("moon");

		// Example: 3 days in both mode give 3 * 4 + 2 = 14 lines: header and blank, then date,
		// SUN, MOON and blank per day. In sun or moon mode they give 3 * 1 + 1 = 4.
		int nMult = 4;
		if (bSunOnly || bMoonOnly) nMult = 1;
		int nTitleLines = 2;
		if (bSunOnly || bMoonOnly) nTitleLines = 1;
		int nLines = list.size() * nMult + nTitleLines;
	    String[] array = new String[nLines];
		if (bMoonOnly) {
			array[0] = "DATE,RISE,SET,ILLUM";
		} else {
			array[0] = "DATE,BMNT,RISE,SET,EENT";
		}
		if (nTitleLines>1) {
			array[1] = "";
		}
	    for (int i=0;i < list.size(); i++) {
	    	DateTimeZone dateTimeZone = list.get(i);
		// The call with false fills the RISE and SET columns; the one with true fills the BMNT and
		// EENT columns around them.
		RiseSetTime riseAndSet = SunAngle.computeSunRiseAndSet(dateTimeZone.year, dateTimeZone.month, dateTimeZone.day, dateTimeZone.zone, fLatitude, fLongitude, false);
		RiseSetTime riseAndSetCivil = SunAngle.computeSunRiseAndSet(dateTimeZone.year, dateTimeZone.month, dateTimeZone.day, dateTimeZone.zone, fLatitude, fLongitude, true);
    	        RiseSetTime moonRiseSet = MoonAngle.computeMoonRiseAndSet(dateTimeZone.year, dateTimeZone.month, dateTimeZone.day, dateTimeZone.zone, fLatitude, fLongitude);
		// Illumination is taken at local noon and rounded half up to a whole percent, e.g. 49.5
		// becomes 50.
		double illumination = MoonAngle.computeMoonIllumination(dateTimeZone.year, dateTimeZone.month, dateTimeZone.day, 12, 0, 0, dateTimeZone.zone).illumination;
		String sSun = Util.formatTime(riseAndSetCivil.riseHour, riseAndSetCivil.riseMinute) + "," ;
			sSun += Util.formatTime(riseAndSet.riseHour, riseAndSet.riseMinute) + "," ;
			sSun += Util.formatTime(riseAndSet.setHour, riseAndSet.setMinute) + "," ;
			sSun += Util.formatTime(riseAndSetCivil.setHour, riseAndSetCivil.setMinute);    
        
		String sMoon = Util.formatTime(moonRiseSet.riseHour, moonRiseSet.riseMinute) + "," ;
			sMoon += Util.formatTime(moonRiseSet.setHour, moonRiseSet.setMinute) + "," ;
			sMoon += Integer.toString((int)(illumination+0.5)) + " %";
			
		    // A day's lines start at index i * nMult + nTitleLines, so they follow the header
		    // lines.
		    if (bSunOnly) {
		    		array[i*nMult + nTitleLines] = Util.formatDate(bDateUS, dateTimeZone.year, dateTimeZone.month, dateTimeZone.day) + "," + sSun;
		    } else if (bMoonOnly) {
		    		array[i*nMult + nTitleLines] = Util.formatDate(bDateUS, dateTimeZone.year, dateTimeZone.month, dateTimeZone.day) + "," + sMoon;			
		    } else {
   		    		array[i*nMult + nTitleLines] = Util.formatDate(bDateUS, dateTimeZone.year, dateTimeZone.month, dateTimeZone.day);
	    		array[i*nMult + 1 + nTitleLines] = "SUN, " + sSun;
	    		// The double comma leaves column 1 empty, so moon rise and set fall under RISE and
	    		// SET and the illumination falls under EENT.
	    		array[i*nMult + 2 + nTitleLines] = "MOON,," + sMoon;
	    		array[i*nMult + 3 + nTitleLines] = "";
		    }
	    }
	    
	    TableLayout ll = (TableLayout)findViewById(R.id.TableLayout);

	    if(ll != null) {
	    	ll.removeAllViews();
	    }
	    
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// DarkMode defaults to true; it chooses the background, text and divider colours.
		boolean bDarkTheme = sharedPref.getBoolean("DarkMode", true);
		int nBackgroundColor = Color.BLACK;
		if (!bDarkTheme) {
			nBackgroundColor= Color.WHITE;
		}
	    
		ViewGroup list2 = (ViewGroup) findViewById(R.id.activityListItems);
	    if (list2 != null) {
	    		list2.setBackgroundColor(nBackgroundColor);
	    }
	    if( ll != null) {
	    	ll.setBackgroundColor(nBackgroundColor);
	    
		    Resources r = getResources();
		    
		    for (int i = 0; i < nLines; i++)
		    {	String sLine = array[i];
			    View view = new View(getApplicationContext());
			    view.setBackgroundColor(nBackgroundColor);
				view.setLayoutParams(new ViewGroup.LayoutParams(9, ViewGroup.LayoutParams.MATCH_PARENT));
	
			    TableRow tr = new TableRow(getApplicationContext());
				tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)); 
	
				// Every row gets exactly five cells. Missing fields become empty text, so a blank
				// line yields five empty cells.
				String[] colors = sLine.split(",");
				for (int j = 0; j < 5; j++) {
		    			String sHeader = "";
		    			if (colors.length > j) {
		    				sHeader = colors[j];
		    			}
				    TextView labelField = new TextView(getApplicationContext());
	
				    labelField.setText(sHeader);
				    labelField.setId(i+1);
				    // Date cells (single-column lines, or first column in sun/moon mode) open the main screen
				    boolean bClickable = false;
				    // && binds tighter than ||. A cell is clickable when it is the only cell of
				    // a line that is not blank, or when it is the first cell of a non-header line
				    // in sun or moon mode.
				    if (j==0 && colors.length==1 && !sLine.isEmpty() || j==0 && (bSunOnly || bMoonOnly) && i != 0) {
				    		bClickable = true;
				    }
				    if (!bDarkTheme) {
				    		labelField.setTextColor(Color.BLACK);
				    } else {
				    		labelField.setTextColor(Color.WHITE);
				    }
				    // Header cells are grey and underlined. A clickable cell then switches to
				    // teal, and in both mode a non-clickable first cell (DATE, SUN or MOON) stays
				    // grey.
				    if (i == 0) {
				    		labelField.setTextColor(Color.GRAY);
				    		labelField.setPaintFlags(labelField.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				    }
				    if (bClickable) {
				    		labelField.setPaintFlags(labelField.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				    		labelField.setTextColor(Color.rgb(0, 133, 119));
				    } else if (j==0 && !bSunOnly && !bMoonOnly) {
				    		labelField.setTextColor(Color.GRAY);
				    }
				    labelField.setLayoutParams(new TableRow.LayoutParams (TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
				    labelField.setPadding(0,5,0,5);
				    labelField.setTypeface(null,Typeface.BOLD);
				    labelField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				    labelField.setGravity(Gravity.CENTER_VERTICAL);
	
				    // Only clickable cells get a listener; it hands the cell itself to clickItem.
				    if (bClickable) {
				    		labelField.setOnClickListener(new View.OnClickListener() {
					    	    @Override
					    	    public void onClick(View v) {
					    	       clickItem(v);
					            }
			            	});
				    }
				    tr.addView(labelField);
				}
			
			    ll.addView(tr);
			
				View viewLine = new View(getApplicationContext());
				int nLineColor;
				if (bDarkTheme) {
		    			nLineColor = Color.rgb(96, 96, 96);
				} else {
		    			nLineColor = Color.rgb(208, 208, 208);
				}
			    viewLine.setBackgroundColor(nLineColor);
				viewLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
	    } else {
	    		Toast.makeText(getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show(); 
	    }
	}

	/**
	 * The cell text is the formatted date. It is sent as DateToShow together with the stored
	 * location and offset.
	 */
	public void clickItem(View view) {
		TextView item = (TextView) view;
    		String sItem = item.getText().toString();

    		Intent intent = new Intent(this, MainActivity.class);
	    intent.putExtra("DateToShow", sItem);
	    intent.putExtra("Latitude",m_lat);
	    intent.putExtra("Longitude",m_lon);
	    intent.putExtra("UTCOffset",m_UTCOffset);    
	    startActivity(intent);
	}
	
	public void ShowChoiceDialog(View view) {
	}	
	
}
