/*
 * Feeds a spinner with the gpsformats string array in the stock dropdown row; the preselected row
 * is the ordinal of the static GaugeStyleManager.GPS_FORMAT, so rows and enum constants pair up by
 * position.
 */
package prinenix.geocam.customviews;

import android.content.Context;
import android.widget.ArrayAdapter;

import prinenix.geocam.R;
import prinenix.geocam.gauges.GaugeStyleManager;

/**
 * Coordinate formats, one row per PositionIndicator.CoordinateTypes value in declaration order.
 */
public class GpsFormatSpinnerAdapter extends ArrayAdapter<String> {

	public GpsFormatSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.gpsformats));
	}

	public int getIndexForCurrentMode() {
		return GaugeStyleManager.GPS_FORMAT.ordinal();
	}
}
