/*
 * Copies the app's saved settings from one SharedPreferences file into static fields of the gauge,
 * camera, video and picture classes. Each setting has its own block that checks contains() before
 * reading. Most blocks write a default back when the key is missing, so later runs find it stored.
 * The watermark, scale and rated blocks only act on keys that already exist. The loader must run
 * before those static fields are read if saved choices are to take effect.
 */
package prinenix.geocam.util;

import android.content.Context;
import android.content.SharedPreferences;

import prinenix.geocam.GeoCam;
import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.gauges.CompassGauge;
import prinenix.geocam.gauges.Cursor;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.photo.CustomWatermarkPic;
import prinenix.geocam.photo.CustomWatermarkText;
import prinenix.geocam.photo.PictureProcessor;
import prinenix.geocam.video.VideoProcessor;

/**
 * Holds the preference key names as public static strings and a single static loader, so other
 * classes can read and write the same entries.
 */
public class PreferenceLoader {
	
	/**
	 * Every call in the loader opens this file with mode 0, which is Context.MODE_PRIVATE. Android
	 * returns the same SharedPreferences instance for the same name, so the repeated lookups all
	 * reach one store.
	 */
	public static String SHARED_PREF_NAME = "theodoliteSharedPreferences";
	
	//////////////////////////////////////////////
	// Preference IDs 
	//////////////////////////////////////////////	
	
	/** Scales **/
	public static String SHOW_CALIBRATE_PREF_NAME = "showCalibratePrefName";
	
	/** Zoom **/
	public static String ZOOM_LEVEL_KEY = "zoomLevelKey";
	
	/** GAUGE STYLE */
	public static String SHARED_PREF_GAUGESTYLE_KEY = "gaugeStyle";
	
	/** USE AUTOFOCUS **/
	public static String USE_AUTOFOCUS_KEY = "useAutofocus";
	
	/** SHOW NUMERIC GAUGES **/
	public static String SHOW_NUMERIC_KEY = "showNumeric";
	
	/** SHOW CURSOR **/
	public static String SHOW_CURSOR_KEY = "showCursor";
	
	/** COMPASS READING METHOD **/
	public static String COMPASS_MILS_KEY = "compassInMilsKey";
	
	/** GPS DECIMAL FORMAT **/
	public static String GPS_FORMAT_KEY = "gpsDisplayFormat";
	
	/** Altitude display mode **/
	public static String ALTITUDE_MODE_KEY = "gpsAltitudeMode";

    /** CURSOR SIZE KEY */
    public static String CURSOR_SIZE_KEY = "cursorSizeKey";
	
	/** DISPLAY ALTITUDE **/
	public static String DISPLAY_ALTITUDE_KEY = "displayAltitude";
	
	/** DISPLAY TIME **/
	public static String DISPLAY_TIME_KEY = "displayTime";
	
	/** has the user rated this app before? **/
	public static String HAS_RATED_KEY = "hasRated";
	
	/** SHOW COMPASS KEY */
	public static String SHOW_COMPASS_KEY = "showCompass";
	public static String SHOW_ELEV_INCL_KEY = "showElevIncl";
	public static String SHOW_GPS_KEY = "showGps";
	public static String UNIT_STRING_KEY = "unitString";
	public static String SHOW_TRUE_NORTH_KEY = "showTrueNorth";
	
	/** PICTURE SIZE **/
	public static String PICTURE_SIZE_KEY = "pictureSize";
	public static String PICTURE_SIZE_KEY_2 = "pictureSize2";
	
	/** PICTURE QUALITY **/
	public static String PICTURE_QUALITY_KEY = "pictureQuality";
	
	/** VIDEO QUALITY **/
	public static String VIDEO_QUALITY_KEY = "videoQuality";
	
	/** USE FLASH **/
	public static String FLASH_MODE = "flashMode";
	
	/** DISPLAY PERCENT FOR SLOPE **/
	public static String SLOPES_AS_PERCENT = "slopesAsPercent";
	
	/** "FAR POINT MODE" (DISTANCE AND SLOPE DISPLAY) */
	public static String FAR_POINT_KEY = "farPoint";
	
	/** WATERMARK VALUES **/
	public static String WATERMARK_TOP_LEFT_KEY = "watermarkTopLeftKey";
	public static String WATERMARK_TOP_RIGHT_KEY = "watermarkTopRightKey";
	public static String WATERMARK_TOP_LEFT_SCALE_KEY = "watermarkTopLeftScaleKey";
	public static String WATERMARK_TOP_RIGHT_SCALE_KEY = "watermarkTopRightScaleKey";
	/**
	 * The saved top-left text is read only when the flag under WATERMARK_TOP_LEFT_KEY is true.
	 */
	public static String WATERMARK_TOP_LEFT_TEXT = "watermarkTopLeftTextKey";
	/**
	 * Passed into the CustomWatermarkText constructor together with the saved text.
	 */
	public static String WATERMARK_TOP_LEFT_ISCUSTOM = "watermarkTopLeftCustomKey";
	
	/** Nulled **/
	public static String NULL_INCLINAISON_KEY = "nullInclinaison";
	public static String NULL_ELEVATION_KEY = "nullElevation";
	
	
	/** Load everything **/
	public static void loadSharedPreferences(Context c, GaugeStyleManager gsm) {
		//load gauge style preferences
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHARED_PREF_GAUGESTYLE_KEY)) {
    		// The style is stored as an int index. Because contains() was checked first, the 0
    		// default is never used here, but a value stored under another type would make getInt
    		// throw ClassCastException.
    		int i = c.getSharedPreferences(SHARED_PREF_NAME, 0).getInt(SHARED_PREF_GAUGESTYLE_KEY, 0);
    		// The index maps 0 BRIGHT, 1 DARK_LIGHT, 2 COCKPIT, 3 AQUA, 4 HIGH_VIS. Any other
    		// value, such as 7, matches no branch, and the manager keeps whatever style it already
    		// had.
    		if (i == 0)
    			gsm.changeStyle(GaugeStyleManager.GaugeStyle.BRIGHT);
    		else if (i == 1)
    			gsm.changeStyle(GaugeStyleManager.GaugeStyle.DARK_LIGHT);
    		else if (i == 2)
    			gsm.changeStyle(GaugeStyleManager.GaugeStyle.COCKPIT);
    		else if (i == 3)
    			gsm.changeStyle(GaugeStyleManager.GaugeStyle.AQUA);
    		else if (i == 4)
    			gsm.changeStyle(GaugeStyleManager.GaugeStyle.HIGH_VIS);
    	} else {
    		//default to bright
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	// Writes index 0 and then applies BRIGHT, so the stored index and the shown style
        	// agree on first launch.
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putInt(SHARED_PREF_GAUGESTYLE_KEY, 0);
        	// commit() writes to disk synchronously and returns a success flag, which is not
        	// checked here.
        	editor.commit();
    		gsm.changeStyle(GaugeStyleManager.GaugeStyle.BRIGHT);
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHOW_NUMERIC_KEY)) {
			// For boolean settings, the stored value replaces the static field only when the key
			// exists.
			GaugeStyleManager.SHOW_NUMERIC = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SHOW_NUMERIC_KEY, true);
    	} else {
    		//default to showing numeric gauges
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	// When the key is missing, only the stored default is written. SHOW_NUMERIC is not
        	// assigned, so it keeps the value it already held during this run.
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SHOW_NUMERIC_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(USE_AUTOFOCUS_KEY)) {
			// Read into CameraManager rather than a gauge field. As with the other booleans, a
			// missing key leaves USE_AUTOFOCUS untouched on this call.
			CameraManager.USE_AUTOFOCUS = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(USE_AUTOFOCUS_KEY, true);
    	} else {
    		//default to using autofocus
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(USE_AUTOFOCUS_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHOW_CURSOR_KEY)) {
			GaugeStyleManager.DRAW_CURSOR = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SHOW_CURSOR_KEY, true);
    	} else {
    		//default to showing cursor
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SHOW_CURSOR_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(COMPASS_MILS_KEY)) {
			// The compass format is kept as a boolean: true selects MILS_6400 and false selects
			// DEGREES.
			boolean b = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(COMPASS_MILS_KEY, false);
			try {
				GaugeStyleManager.COMPASS_FORMAT = b ? CompassGauge.CompassTypes.MILS_6400 : CompassGauge.CompassTypes.DEGREES;
			} catch (IllegalArgumentException e) {
				GaugeStyleManager.COMPASS_FORMAT = CompassGauge.CompassTypes.DEGREES;
			}
    	} else {
    		//default to degrees
    		GaugeStyleManager.COMPASS_FORMAT = CompassGauge.CompassTypes.DEGREES;
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	// The stored boolean comes from the field just set, so it is false here and matches
        	// DEGREES.
        	editor.putBoolean(COMPASS_MILS_KEY, GaugeStyleManager.COMPASS_FORMAT.equals(CompassGauge.CompassTypes.MILS_6400));
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(GPS_FORMAT_KEY)) {
			// Enum settings are stored by constant name. valueOf needs an exact match, so an empty
			// string or an unknown name throws IllegalArgumentException.
			String s = c.getSharedPreferences(SHARED_PREF_NAME, 0).getString(GPS_FORMAT_KEY, "");
			try {
				GaugeStyleManager.GPS_FORMAT = PositionIndicator.CoordinateTypes.valueOf(s);
			} catch (IllegalArgumentException e) {
				// An unreadable stored name falls back to degrees-minutes-seconds. The bad value
				// stays in the file, so the fallback repeats on each load.
				GaugeStyleManager.GPS_FORMAT = PositionIndicator.CoordinateTypes.LAT_LON_MINUTES_DECONDS;
			}
    	} else {
    		//default to degrees, minutes and seconds
    		GaugeStyleManager.GPS_FORMAT = PositionIndicator.CoordinateTypes.LAT_LON_MINUTES_DECONDS;
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	// Storing name() lets valueOf read the same constant back on the next load.
        	editor.putString(GPS_FORMAT_KEY, GaugeStyleManager.GPS_FORMAT.name());
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(ALTITUDE_MODE_KEY)) {
			String s = c.getSharedPreferences(SHARED_PREF_NAME, 0).getString(ALTITUDE_MODE_KEY, "");
			try {
				// Same name round trip as the GPS format. An unknown name falls back to SEA_LEVEL.
				GaugeStyleManager.ALTITUDE_MODE = PositionIndicator.AltitudeTypes.valueOf(s);
			} catch (IllegalArgumentException e) {
				GaugeStyleManager.ALTITUDE_MODE = PositionIndicator.AltitudeTypes.SEA_LEVEL;
			}
    	} else {
    		//default to sea level altitude
    		GaugeStyleManager.ALTITUDE_MODE = PositionIndicator.AltitudeTypes.SEA_LEVEL;
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString(ALTITUDE_MODE_KEY, GaugeStyleManager.ALTITUDE_MODE.name());
        	editor.commit();
    	}

        if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(CURSOR_SIZE_KEY)) {
            String s = c.getSharedPreferences(SHARED_PREF_NAME, 0).getString(CURSOR_SIZE_KEY, "");
            try {
                // A stored box name that no longer matches a Cursor.BoxSizes constant falls back
                // to MEDIUM_BOX.
                GaugeStyleManager.CURSOR_SIZE = Cursor.BoxSizes.valueOf(s);
            } catch (IllegalArgumentException e) {
                GaugeStyleManager.CURSOR_SIZE = Cursor.BoxSizes.MEDIUM_BOX;
            }
        } else {
            //default to a medium cursor
            GaugeStyleManager.CURSOR_SIZE = Cursor.BoxSizes.MEDIUM_BOX;
            SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            // The default is written by name, matching how the read branch parses it.
            editor.putString(CURSOR_SIZE_KEY, GaugeStyleManager.CURSOR_SIZE.name());
            editor.commit();
        }
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(DISPLAY_ALTITUDE_KEY)) {
			GaugeStyleManager.SHOW_ALTITUDE = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(DISPLAY_ALTITUDE_KEY, true);
    	} else {
    		//default to showing
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(DISPLAY_ALTITUDE_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(VIDEO_QUALITY_KEY)) {
			// Video quality is a plain int copied into VideoProcessor without range checks. A
			// missing key stores 0 without assigning VIDEO_QUALITY.
			VideoProcessor.VIDEO_QUALITY = c.getSharedPreferences(SHARED_PREF_NAME, 0).getInt(VIDEO_QUALITY_KEY, 0);
    	} else {
    		//default 
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putInt(VIDEO_QUALITY_KEY, 0);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(DISPLAY_TIME_KEY)) {
			GaugeStyleManager.SHOW_TIME = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(DISPLAY_TIME_KEY, true);
    	} else {
    		//default to showing
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(DISPLAY_TIME_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SLOPES_AS_PERCENT)) {
			// Unlike the display toggles, slope percentage defaults to false when first written.
			GaugeStyleManager.SLOPES_AS_PERCENT = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SLOPES_AS_PERCENT, false);
    	} else {
    		//default to not showing
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SLOPES_AS_PERCENT, false);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHOW_COMPASS_KEY)) {
			GaugeStyleManager.SHOW_COMPASS = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SHOW_COMPASS_KEY, true);
    	} else {
    		//default to showing
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SHOW_COMPASS_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHOW_ELEV_INCL_KEY)) {
			GaugeStyleManager.SHOW_ELEV_INCL = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SHOW_ELEV_INCL_KEY, true);
    	} else {
    		//default to showing
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SHOW_ELEV_INCL_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHOW_GPS_KEY)) {
			GaugeStyleManager.SHOW_GPS = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SHOW_GPS_KEY, true);
    	} else {
    		//default to showing
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SHOW_GPS_KEY, true);
        	editor.commit();
    	}
		
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(SHOW_TRUE_NORTH_KEY)) {
			// A missing key stores true but leaves SHOW_TRUE_NORTH at its current value for this
			// run.
			GaugeStyleManager.SHOW_TRUE_NORTH = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(SHOW_TRUE_NORTH_KEY, true);
    	} else {
    		//default to true north
    		SharedPreferences settings = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean(SHOW_TRUE_NORTH_KEY, true);
        	editor.commit();
    	}
		
		// Only the key's presence matters here; its value is never read. The cast means c must be
		// a GeoCam whenever this key exists, or a ClassCastException ends the load before the
		// watermark settings.
		if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(HAS_RATED_KEY)) {
			// if we have rated, remove the buttons
			EventHandler.removeRateView((GeoCam)c);
		}
		
		//watermarks
		 if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(WATERMARK_TOP_LEFT_KEY)) {
		    	// The flag turns on the text watermark. A false flag or a missing key leaves
		    	// PictureProcessor's text watermark as it was.
		    	boolean b = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(WATERMARK_TOP_LEFT_KEY, false);
		    	if (b) {
		    		// If the text key is absent, the watermark is built with an empty string.
		    		String t = c.getSharedPreferences(SHARED_PREF_NAME, 0).getString(WATERMARK_TOP_LEFT_TEXT, "");
		    		boolean isCustom = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(WATERMARK_TOP_LEFT_ISCUSTOM, false);
		    		// The watermark is always placed at CustomWatermarkText.TOP_LEFT, and isCustom
		    		// is read from its own key with a false default.
		    		PictureProcessor.setCustomWatermarkText(new CustomWatermarkText(t, isCustom, CustomWatermarkText.TOP_LEFT));
		    	} 
		 }
		 
		 if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(WATERMARK_TOP_RIGHT_KEY)) {
		 	boolean b = c.getSharedPreferences(SHARED_PREF_NAME, 0).getBoolean(WATERMARK_TOP_RIGHT_KEY, false);
		 	if (b) {
		 		// The top-right flag only controls whether a CustomWatermarkPic is built from the
		 		// Context. No other stored value is passed in.
		 		PictureProcessor.setCustomWatermarkPic(new CustomWatermarkPic(c));
		 	} 
		 }
		 
		 // Scales are applied only when already stored. No default is written, so the class-level
		 // scale stays as it was until one is saved.
		 if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(WATERMARK_TOP_LEFT_SCALE_KEY)) {
			 CustomWatermarkText.setScale(c.getSharedPreferences(SHARED_PREF_NAME, 0).getInt(WATERMARK_TOP_LEFT_SCALE_KEY, 1));
		 }
		 
		 if (c.getSharedPreferences(SHARED_PREF_NAME, 0).contains(WATERMARK_TOP_RIGHT_SCALE_KEY)) {
			 // The picture watermark scale is read as an int. Since contains() passed, the default
			 // of 1 is used only in form.
			 CustomWatermarkPic.setScale(c.getSharedPreferences(SHARED_PREF_NAME, 0).getInt(WATERMARK_TOP_RIGHT_SCALE_KEY, 1));
		 }
	}

}
