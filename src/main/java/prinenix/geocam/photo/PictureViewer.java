package prinenix.geocam.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import prinenix.geocam.R;
import prinenix.geocam.gauges.CompassGauge;
import prinenix.geocam.image.ImageViewActivity;
import prinenix.geocam.util.BitmapUtils;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;

/**
 * Thumbnails for the gallery, the full-screen photo, and the bearing details dialog.
 */
public class PictureViewer {

	/**
	 * Keyed by path only, so a later call with another size gets the first crop back. Entries stay
	 * until removeThumbFromCache drops them.
	 */
	private static final Map<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();

	/**
	 * A width x height crop of the photo's centre, decoded at a reduced sample size and cached by
	 * path; null when the file cannot be read.
	 */
	public static synchronized Bitmap getThumbnail(String path, int width, int height) {
		// The method is synchronized, so concurrent callers decode one photo at a time and never
		// store the same path twice.
		Bitmap thumb = thumbnails.get(path);
		if (thumb != null)
			return thumb;
		int[] dimensions = BitmapUtils.getBitmapDimensions(path);
		if (dimensions[0] <= 0 || dimensions[1] <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Sample size is the smaller of the two ratios, at least 1. For a 4000x3000 photo and a
		// 200x200 thumbnail, min(20, 15) = 15. The decoder rounds this down to a power of two. A
		// zero width or height counts as 1, so it never divides by zero.
		options.inSampleSize = Math.max(1, Math.min(dimensions[0] / Math.max(1, width), dimensions[1] / Math.max(1, height)));
		Bitmap full = BitmapFactory.decodeFile(path, options);
		if (full == null)
			return null;
		// OPTIONS_RECYCLE_INPUT recycles full, so full must not be used after this line.
		thumb = ThumbnailUtils.extractThumbnail(full, Math.max(1, width), Math.max(1, height), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		thumbnails.put(path, thumb);
		return thumb;
	}

	/**
	 * Call this after a photo is deleted or rewritten, so the next getThumbnail decodes the file
	 * again.
	 */
	public static synchronized void removeThumbFromCache(String path) {
		thumbnails.remove(path);
	}

	public static void showPicture(String path, Activity activity) {
		Intent intent = new Intent(activity, ImageViewActivity.class);
		intent.putExtra("path", path);
		activity.startActivity(intent);
	}

	/**
	 * Fills the showbearings dialog: position, altitude in the user's unit, and the angles in the
	 * compass format for the heading and degrees for the slopes.
	 */
	public static void writeBearingDetails(Dialog dialog, double lon, double lat, double alt, double heading, double inclination, double elevation) {
		setDetail(dialog, R.id.bearinglon, R.string.detailslon, GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(lon));
		setDetail(dialog, R.id.bearinglat, R.string.detailslat, GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(lat));
		setDetail(dialog, R.id.bearingalt, R.string.detailsalt,
				GeocamDecimalFormat.INTEGER.format(MetricConverter.outputDistance(alt)) + " " + MetricConverter.unitString);
		setDetail(dialog, R.id.bearingcompass, R.string.detailscompass,
				GeocamDecimalFormat.ONE_DIGIT.format(CompassGauge.getValue(heading)) + CompassGauge.getUnit());
		setDetail(dialog, R.id.bearingroll, R.string.detailsroll, GeocamDecimalFormat.ONE_DIGIT.format(inclination) + "°");
		setDetail(dialog, R.id.bearingpitch, R.string.detailspitch, GeocamDecimalFormat.ONE_DIGIT.format(elevation) + "°");
	}

	/**
	 * The dialog must hold a TextView with viewId. The value follows the label and ": ".
	 */
	private static void setDetail(Dialog dialog, int viewId, int labelId, String value) {
		((TextView) dialog.findViewById(viewId)).setText(dialog.getContext().getString(labelId) + ": " + value);
	}
}
