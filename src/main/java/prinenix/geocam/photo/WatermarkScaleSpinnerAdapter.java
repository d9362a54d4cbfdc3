package prinenix.geocam.photo;

import android.content.Context;
import android.widget.ArrayAdapter;

import prinenix.geocam.R;

/**
 * Watermark scales: row p is scale id p + 1, drawn at 1 / (p + 1) of the full size. Watermark 0
 * is the text one, 1 the picture one.
 */
public class WatermarkScaleSpinnerAdapter extends ArrayAdapter<String> {

	private final int watermark;

	public WatermarkScaleSpinnerAdapter(Context context, int watermark) {
		super(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.watermarkscales));
		this.watermark = watermark;
	}

	/**
	 * Row p is scale id p + 1, so a SCALE_ID of 3 selects row 2. Any watermark other than 0 reads
	 * the picture watermark's scale.
	 */
	public int getIndexForCurrentMode() {
		return (watermark == 0 ? CustomWatermarkText.SCALE_ID : CustomWatermarkPic.SCALE_ID) - 1;
	}
}
