/*
 * Holds the gauge look as public static fields (typeface, four ARGB colour sets, display toggles
 * and formats) that gauge classes read directly while drawing. changeStyle overwrites the typeface
 * and colour fields with one of five fixed palettes and then calls GeoMarker.resetPaints(). Gauges
 * that read these fields on each draw, as InclinaisonGauge does, pick up a new style on their next
 * frame. loadTypeFace has to run before the cockpit style is chosen, because that palette copies
 * cockpitFont into TF. Gauges are collected and emptied through addGauge and clearGauges.
 */
package prinenix.geocam.gauges;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import prinenix.geocam.gauges.CompassGauge.CompassTypes;
import prinenix.geocam.gauges.Cursor.BoxSizes;
import prinenix.geocam.gauges.PositionIndicator.AltitudeTypes;
import prinenix.geocam.gauges.PositionIndicator.CoordinateTypes;
import prinenix.geocam.geomarker.GeoMarker;

public class GaugeStyleManager {
	
	public enum GaugeStyle
	{
		DARK_LIGHT,
		BRIGHT,
		COCKPIT,
		AQUA,
		HIGH_VIS,
	}
	
	public static Typeface cockpitFont;
	public static Typeface squareFont;
	
	// Common gauge customization
	public static Typeface TF;
	
	/**
	 * Each colour is split into alpha, red, green and blue ints in 0..255 so callers can pass them
	 * straight to setARGB or Color.argb; these defaults hold until changeStyle first runs.
	 */
	public static int CURSOR_A = 160, CURSOR_R = 200, CURSOR_G = 100, CURSOR_B = 100;
	public static int MAIN_A = 255, MAIN_R = 100, MAIN_G = 200, MAIN_B = 100;
	public static int ERROR_A = 255, ERROR_R = 200, ERROR_G = 100, ERROR_B = 100;
	/**
	 * MARKER_R and MARKER_G have no initializer, so they start at Java's default 0, giving opaque
	 * blue until a palette sets all four.
	 */
	public static int MARKER_A = 255, MARKER_R, MARKER_G, MARKER_B = 255;
	
	// GPS gauge customization
	public static boolean SHOW_GPS = true;
	public static CoordinateTypes GPS_FORMAT = CoordinateTypes.LAT_LON_MINUTES_DECONDS;

	// Altitude gauge customization
	public static boolean SHOW_ALTITUDE = true;
	public static AltitudeTypes ALTITUDE_MODE = AltitudeTypes.SEA_LEVEL;
	
	// Compass gauge customization
	public static boolean SHOW_COMPASS = true;
	public static CompassTypes COMPASS_FORMAT = CompassTypes.DEGREES;
	public static boolean SHOW_TIME = true;
	
	// Clinometer gauge customization
	public static boolean SHOW_ELEV_INCL = true;
	
	// Main gauge customization
	public static boolean DRAW_CURSOR = true;
	public static BoxSizes CURSOR_SIZE = BoxSizes.MEDIUM_BOX;
	public static boolean SHOW_NUMERIC = true;
	public static boolean SHOW_TRUE_NORTH = true;
	public static boolean SLOPES_AS_PERCENT = false;
	
	private List<IGauge> gauges = new ArrayList<IGauge>();
	
	/**
	 * Loads both fonts from the app's assets. It must run before changeStyle(COCKPIT), otherwise
	 * TF is set to a null cockpitFont; none of the five palettes assigns squareFont.
	 */
	public void loadTypeFace(Context context)
	{
		cockpitFont = Typeface.createFromAsset(context.getAssets(), "cockpit_font");
		squareFont = Typeface.createFromAsset(context.getAssets(), "square_font");
	}
	
	public void addGauge(IGauge gauge)
	{
		gauges.add(gauge);
	}
	
	public void clearGauges()
	{
		gauges.clear();
	}
	
	/**
	 * Each enum value maps to exactly one palette setter. A null style makes the switch throw
	 * NullPointerException before any field changes, and GeoMarker.resetPaints() runs only after
	 * the new values are in place.
	 */
	public void changeStyle(GaugeStyle gs) 
	{
		switch(gs)
		{
		case DARK_LIGHT: setDarkLight();
			break;
		case BRIGHT: setBright();
			break;
		case COCKPIT: setCockpit();
			break;
		case AQUA: setAqua();
			break;
		case HIGH_VIS: setHighVis();
			break;
		}
		
		GeoMarker.resetPaints();
	}

	
	private void setDarkLight()
	{
		// Every palette sets the same seventeen fields (TF and all sixteen colour ints), so
		// switching styles never leaves values from the previous one.
		TF = Typeface.DEFAULT;
		CURSOR_A = 200; CURSOR_R = 250; CURSOR_G = 250; CURSOR_B = 250;
		MAIN_A = 180; MAIN_R = 120; MAIN_G = 120; MAIN_B = 120;
		ERROR_A = 255; ERROR_R = 250; ERROR_G = 100; ERROR_B = 100;
		MARKER_A = 255; MARKER_R = 0; MARKER_G = 0; MARKER_B = 0;
	}
	
	private void setAqua()
	{
		TF = Typeface.DEFAULT;
		CURSOR_A = 200; CURSOR_R = 160; CURSOR_G = 100; CURSOR_B = 250;
		MAIN_A = 180; MAIN_R = 0; MAIN_G = 230; MAIN_B = 255;
		ERROR_A = 255; ERROR_R = 200; ERROR_G = 200; ERROR_B = 10;
		MARKER_A = 255; MARKER_R = 0; MARKER_G = 0; MARKER_B = 0;	
	}
	
	private void setHighVis()
	{
		TF = Typeface.DEFAULT;
		CURSOR_A = 255; CURSOR_R = 50; CURSOR_G = 255; CURSOR_B = 50;
		MAIN_A = 255; MAIN_R = 255; MAIN_G = 120; MAIN_B = 10;
		ERROR_A = 255; ERROR_R = 200; ERROR_G = 200; ERROR_B = 10;
		MARKER_A = 255; MARKER_R = 0; MARKER_G = 0; MARKER_B = 0;
	}
	
	private void setBright()
	{
		TF = Typeface.DEFAULT;
		CURSOR_A = 200; CURSOR_R = 255; CURSOR_G = 150; CURSOR_B = 150;
		MAIN_A = 255; MAIN_R = 200; MAIN_G = 200; MAIN_B = 200;
		ERROR_A = 255; ERROR_R = 255; ERROR_G = 100; ERROR_B = 100;
		MARKER_A = 255; MARKER_R = 0; MARKER_G = 0; MARKER_B = 0;
	}
	
	private void setCockpit()
	{
		// The only palette with a custom typeface; TF stays null here if loadTypeFace has not run.
		TF = cockpitFont;
		CURSOR_A = 200; CURSOR_R = 200; CURSOR_G = 100; CURSOR_B = 100;
		MAIN_A = 255; MAIN_R = 100; MAIN_G = 200; MAIN_B = 100;
		ERROR_A = 255; ERROR_R = 200; ERROR_G = 100; ERROR_B = 100;
		MARKER_A = 255; MARKER_R = 0; MARKER_G = 0; MARKER_B = 0;
	}
	
	
}
