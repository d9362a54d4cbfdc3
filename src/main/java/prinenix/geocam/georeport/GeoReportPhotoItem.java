/*
 * Represents one photo of a report and renders it as a single PDF page. The editor fills in the
 * comment and, once a map loads, the map bitmap; writeToDocument later opens a new page, draws the
 * header, the content and the footer through the base class hooks, and closes the page.
 * writeContent lays the page out from top to bottom: the photo, with the map to its right when one
 * is present, then a grid of position and orientation readings taken from the photo's EXIF tags,
 * then the comment, shrunk to fit the space left.
 */
package prinenix.geocam.georeport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.util.Map;

import prinenix.geocam.photo.ExifManager;
import prinenix.geocam.util.BitmapUtils;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;

public class GeoReportPhotoItem extends AbstractGeoReportItem {
	/**
	 * Only the path is kept; the photo is decoded and its tags are read again each time the page
	 * is written.
	 */
	private File geoPhoto;
	private String comment = "";
	/**
	 * Null means no map, which makes writeContent center the photo alone.
	 */
	private Bitmap mapView;

	public GeoReportPhotoItem(String geoPhoto) {
		this.geoPhoto = new File(geoPhoto);
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setMapView(Bitmap mapView) {
		this.mapView = mapView;
	}

	@Override
	public void writeToDocument(PdfDocument document) {
		// The count of existing pages is the new page's number, so items written one after another
		// get 0, 1, 2 and so on; finishPage has to run before the next item calls startPage,
		// because a PdfDocument allows only one open page at a time.
		int pageNum = document.getPages().size();
		PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(GeoReport.PAGE_WIDTH,
				GeoReport.PAGE_HEIGHT, pageNum).create();
		PdfDocument.Page page = document.startPage(info);
		Canvas canvas = page.getCanvas();

		writeHeader(canvas, pageNum);
		writeContent(canvas);
		writeFooter(canvas, pageNum);

		document.finishPage(page);
	}

	@Override
	protected void writeContent(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		Paint contentPaint = new Paint(getContentPaint());
		int padding = (int) (margin_left * 0.5);

		Paint titlePaint = new Paint(getTitlePaint());
		// The font's top is negative and its bottom positive, so titleHeight is negative: top -20
		// and bottom 5 give -25, and subtracting it moves text 25 down the page. contentHeight
		// below has the same sign.
		float titleHeight = titlePaint.getFontMetrics().top
				- titlePaint.getFontMetrics().bottom;
		canvas.drawText(GeoReport.IMAGE_DATA_STRING, margin_left,
				margin_top * 2 - titleHeight, titlePaint);

		// a bit was made complicated since photo could be gigantic
		int[] dimensions = BitmapUtils.getBitmapDimensions(geoPhoto
				.getAbsolutePath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The sample size is the width ratio truncated, plus one, e.g. 4000 / 600 gives 6 + 1 = 7;
		// the added one also keeps it at least 1.
		options.inSampleSize = (int) (dimensions[0] * 1.0 / width) + 1;

		Bitmap bmp = BitmapFactory.decodeFile(geoPhoto.getAbsolutePath(),
				options);

		double imageRatio = bmp.getWidth() * 1.0 / bmp.getHeight();
		// a is the photo width chosen so that the photo plus a map as wide as the photo is tall
		// fill the space between the margins, a + a / ratio = available width; e.g. 500 available
		// at ratio 1.5 gives a = 500 / 1.667 = 300, a 300 by 200 photo and a 200-wide map.
		int a = (int) ((width - margin_left * 2) / (1.0 / imageRatio + 1.0));

		if (mapView == null) {
			Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			// Without a map the photo keeps width a but is centered between (width - a) / 2 and
			// (width + a) / 2.
			Rect dst = new Rect((int) ((width - a) * 0.5),
					(int) (margin_top * 2 - titleHeight * 2),
					(int) ((width + a) * 0.5),
					(int) ((int) (margin_top * 2 - titleHeight * 2) + a / imageRatio
							- padding));
			canvas.drawBitmap(bmp, src, dst, contentPaint);
		} else {
			Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			Rect dst = new Rect(margin_left,
					(int) (margin_top * 2 - titleHeight * 2), margin_left
							+ a - padding, (int) ((int) (margin_top * 2
							- titleHeight * 2) + a / imageRatio - padding));
			canvas.drawBitmap(bmp, src, dst, contentPaint);
		}

		Map<String, String> geotags = ExifManager.readFromFile(geoPhoto
				.getAbsolutePath());

		double latitude = ExifManager.getLatitude(geotags);
		double longitude = ExifManager.getLongitude(geotags);
		// -1 marks a missing altitude, which prints as N/A.
		double altitude = geotags.get(ExifManager.GPSAltitude) == null ? -1
				: Double.parseDouble(geotags.get(ExifManager.GPSAltitude));

		if (mapView != null) {
			Rect src2 = new Rect(0, 0, mapView.getWidth(),
					mapView.getHeight());
			Rect dst2 = new Rect(margin_left + a, (int) (margin_top * 2
					- titleHeight * 2), (int) (margin_left + a
					+ a / imageRatio - padding),
					(int) ((int) (margin_top * 2 - titleHeight * 2) + a / imageRatio
							- padding));
			canvas.drawBitmap(mapView, src2, dst2, contentPaint);
		}

		// The readings section starts one top margin below the bottom of the image.
		int locationStartY = (int) ((int) (margin_top * 2 - titleHeight * 2)
				+ a / imageRatio + margin_top);
		
		canvas.drawText(GeoReport.BEARINGS_STRING, margin_left, locationStartY
				- titleHeight, titlePaint);

		float limitY = locationStartY - titleHeight * 2;

		// Like altitude, a missing direction tag or maker note prints as N/A (NaN here).
		double compass = geotags.get(ExifManager.GPSImgDirection) == null ? Double.NaN
				: Double.parseDouble(geotags.get(ExifManager.GPSImgDirection));

		// maker note holds "pitch/roll"
		String pitchRoll = geotags
				.get(ExifManager.MakerNote);
		// A present maker note must contain a slash; otherwise the split index throws.
		double pitch = pitchRoll == null ? Double.NaN : Double.parseDouble(pitchRoll.split("/")[0]);
		double roll = pitchRoll == null ? Double.NaN : Double.parseDouble(pitchRoll.split("/")[1]);

		String latitudeString = "N/A";
		// Any zero coordinate prints as N/A, so a point exactly on the equator or the prime
		// meridian shows N/A as well.
		if (latitude != 0.0) {
			latitudeString = GeocamDecimalFormat.UP_TO_FIVE_DIGITS
					.format(latitude)
					+ "°";
		}

		String longitudeString = "N/A";
		if (longitude != 0.0) {
			longitudeString = GeocamDecimalFormat.UP_TO_FIVE_DIGITS
					.format(longitude)
					+ "°";
		}

		String altitudeString = "N/A";
		if (altitude != -1) {
			altitudeString = MetricConverter
					.outputNiceDistanceString(altitude);
		}

		// The modulo turns e.g. 365 into 5.0°.
		String compassString = Double.isNaN(compass) ? "N/A" : GeocamDecimalFormat.ONE_DIGIT
				.format(compass % 360)
				+ "°";
		String pitchString = Double.isNaN(pitch) ? "N/A" : GeocamDecimalFormat.UP_TO_THREE_DIGITS
				.format(pitch) + "°";
		String rollString = Double.isNaN(roll) ? "N/A" : GeocamDecimalFormat.UP_TO_THREE_DIGITS
				.format(roll) + "°";

		Rect textBounds = new Rect();

		// leftMax ends as the widest of all six labels and six values at the current text size.
		int leftMax = 0;
		contentPaint.getTextBounds(GeoReport.LATITUDE_STRING, 0,
				GeoReport.LATITUDE_STRING.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(GeoReport.LONGITUDE_STRING, 0,
				GeoReport.LONGITUDE_STRING.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(GeoReport.ALTITUDE_STRING, 0,
				GeoReport.ALTITUDE_STRING.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());

		contentPaint.getTextBounds(GeoReport.COMPASS_STRING, 0,
				GeoReport.COMPASS_STRING.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(GeoReport.PITCH_STRING, 0,
				GeoReport.PITCH_STRING.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(GeoReport.ROLL_STRING, 0,
				GeoReport.ROLL_STRING.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());

		contentPaint.getTextBounds(latitudeString, 0, latitudeString.length(),
				textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(longitudeString, 0, longitudeString.length(),
				textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(altitudeString, 0, altitudeString.length(),
				textBounds);
		leftMax = Math.max(leftMax, textBounds.width());

		contentPaint
				.getTextBounds(compassString, 0, compassString.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(pitchString, 0, pitchString.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());
		contentPaint.getTextBounds(rollString, 0, rollString.length(), textBounds);
		leftMax = Math.max(leftMax, textBounds.width());

		float leftWidth = width * 0.12f;

		// Scales the text so the widest string spans 12% of the page: leftMax 200 at size 10 on a
		// 600-wide page gives 72 / 200 = 0.36, so size 3.6; label and value columns sit 15% apart,
		// which leaves room for that 12%.
		contentPaint.setTextSize(contentPaint.getTextSize() * (leftWidth * 1.0f
				/ leftMax));

		float contentHeight = contentPaint.getFontMetrics().top
				- contentPaint.getFontMetrics().bottom;
		float leftLabelX = width * 0.15f;
		float leftValueX = width * 0.3f;

		float rightLabelX = width * 0.55f;
		float rightValueX = width * 0.7f;

		// Rows are 1.5 content heights apart, and since contentHeight is negative each row is
		// lower than the one before.
		float firstRowY = limitY - contentHeight;
		canvas.drawText(GeoReport.LATITUDE_STRING, leftLabelX, firstRowY, contentPaint);

		float secondRowY = limitY - 2.5f * contentHeight;
		canvas.drawText(GeoReport.LONGITUDE_STRING, leftLabelX, secondRowY, contentPaint);

		float thirdRowY = limitY - 4.0f * contentHeight;
		canvas.drawText(GeoReport.ALTITUDE_STRING, leftLabelX, thirdRowY, contentPaint);

		canvas.drawText(GeoReport.COMPASS_STRING, rightLabelX, firstRowY, contentPaint);
		canvas.drawText(GeoReport.PITCH_STRING, rightLabelX, secondRowY, contentPaint);
		canvas.drawText(GeoReport.ROLL_STRING, rightLabelX, thirdRowY, contentPaint);

		canvas.drawText(latitudeString, leftValueX, firstRowY, contentPaint);
		canvas.drawText(longitudeString, leftValueX, secondRowY, contentPaint);
		canvas.drawText(altitudeString, leftValueX, thirdRowY, contentPaint);

		canvas.drawText(compassString, rightValueX, firstRowY, contentPaint);
		canvas.drawText(pitchString, rightValueX, secondRowY, contentPaint);
		canvas.drawText(rollString, rightValueX, thirdRowY, contentPaint);

		float commentStartY = limitY - contentHeight * 6.0f;

		canvas.drawText(GeoReport.COMMENTS_STRING, margin_left, commentStartY
				- titleHeight, titlePaint);

		float textStartY = commentStartY - titleHeight * 2;

		@SuppressWarnings("deprecation")
		TextPaint textPaint = new TextPaint(getContentPaint());
		textPaint.setTextSize(14.0f);
		textPaint.setAntiAlias(true);
		StaticLayout staticLayout = new StaticLayout(comment, textPaint, width
				- margin_left * 2, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

		// The comment area spans the width between the margins and runs from textStartY to three
		// top margins above the bottom of the page.
		Bitmap commentBitmap = Bitmap.createBitmap(width - margin_left * 2,
				(int) (height - textStartY - margin_top * 3),
				Bitmap.Config.ARGB_8888);

		// shrink the text until the comment fits in the remaining space
		while (staticLayout.getHeight() > commentBitmap.getHeight()) {
			// Each pass cuts the size by 5%, e.g. 14, then 13.3, then 12.6, and lays the text out
			// again.
			textPaint.setTextSize(textPaint.getTextSize() * 0.95f);

			staticLayout = new StaticLayout(comment, textPaint, width
					- margin_left * 2, Layout.Alignment.ALIGN_NORMAL, 1, 0,
					false);
		}

		staticLayout.draw(new Canvas(commentBitmap));
		canvas.drawBitmap(commentBitmap, margin_left, textStartY, contentPaint);

		commentBitmap.recycle();
	}
}
