/*
 * Holds the app-wide length unit in static fields and converts between meters and that unit.
 * coeffInUse is meters per user unit, 1 for meters or 0.3048 for feet, and unitString names the
 * unit; switching or choosing a unit updates both and commits the choice to shared preferences.
 */
package prinenix.geocam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import prinenix.geocam.R;
import prinenix.geocam.ToastManager;

public class MetricConverter {
	
	public static String FEET = "ft";
	public static String METERS = "m";
	public static float coeffInUse = 1;
	public static String unitString = METERS;
	public static double FEET_PER_MILE = 5280;
	
		
	public static void switchUnits(Context ctx) {
		if(unitString.equals(METERS)) {
			ToastManager.showToast(ctx, R.string.toImperial, Toast.LENGTH_SHORT);
			useImperial(ctx);
		} else {
			ToastManager.showToast(ctx, R.string.toMetric, Toast.LENGTH_SHORT);
			useMeters(ctx);
		}
	}
	
	
	public static void useMeters(Context ctx) {

		coeffInUse = 1;
		unitString = METERS;
		//save to shared prefs
		SharedPreferences.Editor prefs = ctx.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
		prefs.putString(PreferenceLoader.UNIT_STRING_KEY, METERS);
		prefs.commit();
	}
	
	
	public static void useImperial(Context ctx) {
		coeffInUse = 0.3048f;
		unitString = FEET;
		//save to shared prefs
		SharedPreferences.Editor prefs = ctx.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
		prefs.putString(PreferenceLoader.UNIT_STRING_KEY, FEET);
		prefs.commit();
	}
	
	public static double outputDistance(double valueInMeters) {
		// Narrows the result to float precision, e.g. 100 m in feet mode gives about 328.084.
		return (float) (valueInMeters / coeffInUse);
	}
	
	/**
	 * In meters mode, values from 1000 show as km with two decimals, e.g. 1500 gives "1.50km"; in
	 * feet mode 2000 m is 6561.7 ft, at least a mile, so it shows "1.24mi", while 100 m shows
	 * "328ft".
	 */
	public static String outputNiceDistanceString(double meters ) {
		
		double val = metersToUser(meters);
		if(unitString.equals(METERS)) {
			//round to meters
			if(val >=1000) {	
				return GeocamDecimalFormat.TWO_DIGITS.format(val/1000) + "km";
			} else {
				return GeocamDecimalFormat.INTEGER.format(val)+unitString;
			}
		} else {
			//round to miles
			if(val >=FEET_PER_MILE) {
				return GeocamDecimalFormat.TWO_DIGITS.format((val/FEET_PER_MILE))+"mi";
			} else {
				return GeocamDecimalFormat.INTEGER.format(val)+unitString;
			}
		}
	}
	
	
	/**
	 * @param inAppFormat
	 * @return meter
	 */
	public static double inputDistance(double inAppFormat) {
		//to meters
		return inAppFormat * coeffInUse;
	}
	

	public static double userToMeters(double userValue) {
		// Multiplying only in feet mode gives the same value as inputDistance whenever meters mode
		// keeps the coefficient at 1, as useMeters sets it.
		if(unitString.equals(FEET)) {
			return userValue * coeffInUse;
		} else {
			return userValue;
		}
	}
	
	public static double metersToUser(double meters) {
		if(unitString.equals(FEET)) {
			return meters / coeffInUse;
		} else {
			return meters;//anything will be already meters
		}
	}
	

}
