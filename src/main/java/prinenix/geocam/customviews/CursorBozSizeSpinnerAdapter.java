/*
 * Feeds a spinner with the cursorsizes string array in the stock dropdown row; the preselected row
 * is the ordinal of the static GaugeStyleManager.CURSOR_SIZE, so rows and enum constants pair up
 * by position.
 */
package prinenix.geocam.customviews;

import android.content.Context;
import android.widget.ArrayAdapter;

import prinenix.geocam.R;
import prinenix.geocam.gauges.GaugeStyleManager;

/**
 * Cursor sizes, one row per Cursor.BoxSizes value in declaration order.
 */
public class CursorBozSizeSpinnerAdapter extends ArrayAdapter<String> {

	public CursorBozSizeSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.cursorsizes));
	}

	public int getIndexForCurrentMode() {
		return GaugeStyleManager.CURSOR_SIZE.ordinal();
	}
}
