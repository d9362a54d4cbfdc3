/*
 * Feeds a spinner with the altitudemodes string array in the stock dropdown row; the row to
 * preselect is the ordinal of the static GaugeStyleManager.ALTITUDE_MODE, so rows and enum
 * constants pair up by position.
 */
package prinenix.geocam.customviews;

import android.content.Context;
import android.widget.ArrayAdapter;

import prinenix.geocam.R;
import prinenix.geocam.gauges.GaugeStyleManager;

/**
 * Altitude modes, one row per PositionIndicator.AltitudeTypes value in declaration order.
 */
public class AltitudeModeSpinnerAdapter extends ArrayAdapter<String> {

	public AltitudeModeSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.altitudemodes));
	}

	public int getIndexForCurrentMode() {
		return GaugeStyleManager.ALTITUDE_MODE.ordinal();
	}
}
