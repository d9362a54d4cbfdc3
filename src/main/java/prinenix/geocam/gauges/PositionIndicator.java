/*
 * Draws a GPS readout onto a canvas as a gauge: a centered line of coordinates or an address and,
 * below it, an accuracy line with a colored satellite icon. setGps, setAltitude and the other
 * setters store the latest fix in fields, then doDraw clips the canvas to a band near the top and
 * doDraw2 takes its whole layout from those clip bounds. The shared GaugeStyleManager.GPS_FORMAT
 * chooses the text format. A static MSG string, when set, replaces the coordinate text and makes
 * the icon blink. doDraw2 also starts background threads now and then that reverse-geocode the
 * stored position into volatile fields, which the address format shows on later draws.
 */
package prinenix.geocam.gauges;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ImageView;

import java.util.List;

import prinenix.geocam.R;
import prinenix.geocam.geomarker.CoordinateConversion;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;

public class PositionIndicator implements IGauge {
	/**
	 * Static, so every instance shares the Geocoder made by the most recent constructor call.
	 */
	private static Geocoder geocoder;

	private static CoordinateConversion converter = new CoordinateConversion();

	private boolean refreshBitmap = false;

	/**
	 * Shown as the address when geocoding finds nothing or fails.
	 */
	private static String positionNotAvailableString;

	/**
	 * Volatile because the geocoding thread reads these while the caller of setGps writes them.
	 */
	public volatile double positionX;
	public volatile double positionY;
	public volatile double positionZ;
	public volatile double speed;
	public double accuracy;
	public static int TIME_UPDATE_DELAY = 10000;
	/**
	 * When not null, this replaces the coordinate text in every format except ADDRESS, moves the
	 * baseline up to 0.6 of the height and makes the icon blink in place of the accuracy text.
	 * setGps clears it, and so does every draw in video mode.
	 */
	public static String MSG = null;

	/**
	 * Written only by the background thread in updatePosition. It starts empty, so ADDRESS draws
	 * nothing until the first lookup finishes.
	 */
	public volatile String positionAddress = "";

	public volatile String positionArea = "";
	private ImageView cachedImageView;
	private Bitmap cachedBitmap;

	public static int MIN_ACC = 10;

	public static int A = 255, R_2 = 200, G = 100, B = 100;

	/**
	 * Drawn as the prefix of the accuracy text. The two-argument constructor overrides it.
	 */
	private static String ERROR_STRING;

	private boolean showAccuracy = true;
	private boolean isVideoMode = false;

	Rect textBounds = new Rect();

	/**
	 * When chunk mode is on, doDraw lays out against chunksWidth and chunksHeight in place of the
	 * canvas size.
	 */
	private boolean isChunkMode = false;
	private int chunksWidth = 0;
	private int chunksHeight = 0;

	public void setNeedsRedraw() {
		this.refreshBitmap = true;
	}

	public void setVideoMode() {
		this.isVideoMode = true;
	}

	public double getPosX() {
		return this.positionX;
	}

	public double getPosY() {
		return this.positionY;
	}

	public double getPosZ() {
		return this.positionZ;
	}

	public double getSpeed() {
		return this.speed;
	}

	public double getAccuracy() {
		return this.accuracy;
	}

	public void setShowAccuracy(boolean show) {
		this.showAccuracy = show;
	}

	/**
	 * The three source icons are decoded once here, and drawSatellite scales them later. Every
	 * text paint uses Align.CENTER, so the x passed to drawText is the center of the text.
	 */
	public PositionIndicator(Context context) {

		geocoder = new Geocoder(context);
		positionNotAvailableString = context.getResources().getString(
				R.string.posNotAvailable);

		this.satelliteNo = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.gpsred, null);
		this.satelliteBof = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.gpsyellow, null);
		this.satelliteYes = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.gpsgreen, null);

		this.ERROR_STRING = context.getResources().getString(R.string.error);

		paint.setTextAlign(Align.CENTER);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(false);
		paint.setStyle(Style.FILL_AND_STROKE);

		// A translucent white fill drawn last, over the colored text, to lighten it.
		whitePaint.setARGB(180, 255, 255, 255);
		whitePaint.setTextAlign(Align.CENTER);
		whitePaint.setAntiAlias(true);
		whitePaint.setFakeBoldText(false);
		whitePaint.setStyle(Style.FILL);

		// A translucent black stroke, drawn first and wider than the main paint's stroke, so it
		// shows as an outline around the text.
		shadowPaint.setARGB(150, 0, 0, 0);
		shadowPaint.setTextAlign(Align.CENTER);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setFakeBoldText(false);
		shadowPaint.setStyle(Style.STROKE);

		accuracyPaint.setTextAlign(Align.CENTER);
		accuracyPaint.setAntiAlias(true);
		accuracyPaint.setFakeBoldText(false);
		accuracyPaint.setStyle(Style.FILL_AND_STROKE);

		whiteAccuracyPaint.setStyle(Style.FILL);
		whiteAccuracyPaint.setARGB(180, 255, 255, 255);
		whiteAccuracyPaint.setTextAlign(Align.CENTER);
		whiteAccuracyPaint.setAntiAlias(true);
		whiteAccuracyPaint.setFakeBoldText(false);

		shadowAccuracyPaint.setARGB(150, 0, 0, 0);
		shadowAccuracyPaint.setTextAlign(Align.CENTER);
		shadowAccuracyPaint.setAntiAlias(true);
		shadowAccuracyPaint.setFakeBoldText(false);
		shadowAccuracyPaint.setStyle(Style.STROKE);

	}

	public PositionIndicator(Context context, String ERROR) {
		// The one-argument constructor sets ERROR_STRING from resources first, and this line then
		// overwrites it.
		this(context);
		this.ERROR_STRING = ERROR;
	}

	@Override
	public void setChunkMode(boolean chunkMode, int width, int height) {
		this.isChunkMode = chunkMode;
		this.chunksHeight = height;
		this.chunksWidth = width;
	}

	@Override
	public void doDraw(Canvas c) {

		doDraw(c, 0, 0);

	}

	@Override
	public void doDraw(Canvas c, int left, int top) {
		// For example, on a 1000x500 canvas the clip runs from left+200 to left+800 across and
		// from top to top+100 down.
		float maxx = this.isChunkMode ? this.chunksWidth : c.getWidth();
		float maxy = this.isChunkMode ? this.chunksHeight : c.getHeight();

		// The drawing is clipped to the middle 60% of the width and the top 20% of the height.
		// doDraw2 finds its layout from these clip bounds, so save and restore must stay around
		// it.
		c.save();
		c.clipRect(left + maxx * 0.2f, top, left + maxx * 0.8f, top + maxy
				* 0.2f);
		doDraw2(c);
		c.restore();
		return;
	}

	private boolean drawGpsImage = true;

	public void setDrawGpsImage(boolean yes) {
		this.drawGpsImage = yes;

	}

	public enum CoordinateTypes {
		LAT_LON_DECIMAL, LAT_LON_MINUTES_DECONDS, ADDRESS, UTM, MGRS, MAIDENHEAD

	}

	public enum AltitudeTypes {
		SEA_LEVEL, WGS84;
	}

	/**
	 * Synchronized so that concurrent draws do not share the Paint objects while their sizes are
	 * being changed.
	 */
	public synchronized void doDraw2(Canvas c) {
		if (!GaugeStyleManager.SHOW_GPS) {
			return;
		}
		// Everything is sized from the clip. width is half the clip width, so x + width is the
		// horizontal center, and height is the clip height divided by 1.9.
		Rect r = c.getClipBounds();
		float width = r.width() / 2.0f;
		float height = r.height() / 1.9f;

		int x = r.left;
		int y = r.top;

		// In video mode, a position of exactly 0,0 counts as no fix, so nothing is drawn and no
		// geocoding starts.
		if (this.isVideoMode
				&& this.positionX == 0.0
				&& this.positionY == 0.0) {
			// do not draw anything
			return;
		}

		if (this.isVideoMode) {
			PositionIndicator.MSG = null;
		}

		// refresh the geocoded address in the background at most once per delay
		if (System.currentTimeMillis() - lastPositionAddressCalc > PositionIndicator.TIME_UPDATE_DELAY) {
			// The timestamp is set before the thread starts, so later draws inside the delay do
			// not start more threads. Because it begins at 0, the first draw always starts one.
			lastPositionAddressCalc = System.currentTimeMillis();
			new Thread() {
				public void run() {
					updatePosition();
				}
			}.start();
		}

		// Paint sizes are reset on every draw because the clip size can change between calls. For
		// example, a 600x100 clip gives width 300, height about 52.6 and a coordinate text size of
		// about 23.7.
		paint.setStrokeWidth(width * 0.015f);
		paint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R,
				GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
		paint.setTextSize(height * 0.45f);
		paint.setTypeface(GaugeStyleManager.TF);

		whitePaint.setTypeface(GaugeStyleManager.TF);
		whitePaint.setTextSize(height * 0.45f);

		shadowPaint.setStrokeWidth(width * 0.022f);
		shadowPaint.setTextSize(height * 0.45f);
		shadowPaint.setTypeface(GaugeStyleManager.TF);

		accuracyPaint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R,
				GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);

		accuracyPaint.setStrokeWidth(width * 0.015f);
		accuracyPaint.setTextSize(height * 0.35f);
		accuracyPaint.setTypeface(GaugeStyleManager.TF);

		whiteAccuracyPaint.setTextSize(height * 0.35f);
		whiteAccuracyPaint.setTypeface(GaugeStyleManager.TF);

		shadowAccuracyPaint.setStrokeWidth(width * 0.019f);
		shadowAccuracyPaint.setTextSize(height * 0.35f);
		shadowAccuracyPaint.setTypeface(GaugeStyleManager.TF);

		// The values are made absolute here because the hemisphere letters carry the sign. A value
		// of exactly 0 gets S or W.
		double latitude = Math.abs(positionY);
		double longitude = Math.abs(positionX);

		switch (GaugeStyleManager.GPS_FORMAT) {
		case LAT_LON_DECIMAL:
			String coord = GeocamDecimalFormat.UP_TO_FIVE_DIGITS
					.format(latitude)
					+ " "
					+ (positionY > 0 ? "N" : "S")
					+ ", "
					+ GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(longitude)
					+ " " + (positionX > 0 ? "E" : "W");
			// The same string is drawn three times with the same position, as shadow outline, then
			// colored text, then white overlay. The later draws cover the earlier ones.
			c.drawText(PositionIndicator.MSG == null ? coord
							: PositionIndicator.MSG, x + width, y + ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), shadowPaint);
			c.drawText(PositionIndicator.MSG == null ? coord
							: PositionIndicator.MSG, x + width,
					y
							+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
									: (height * 0.6f)), paint);
			c
					.drawText(
							PositionIndicator.MSG == null ? coord
									: PositionIndicator.MSG,
							x + width,
							((PositionIndicator.MSG == null) ? (y + height * 0.7f)
									: (y + height * 0.6f)), whitePaint);
			break;
		case LAT_LON_MINUTES_DECONDS:
			String minsec = getMinSecText(longitude, latitude);
			c.drawText(PositionIndicator.MSG == null ? minsec
							: PositionIndicator.MSG, x + width, y + ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), shadowPaint);
			c.drawText(PositionIndicator.MSG == null ? minsec
							: PositionIndicator.MSG, x + width,
					y
							+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
									: (height * 0.6f)), paint);
			c
					.drawText(
							PositionIndicator.MSG == null ? minsec
									: PositionIndicator.MSG,
							x + width,
							((PositionIndicator.MSG == null) ? (y + height * 0.7f)
									: (y + height * 0.6f)), whitePaint);
			break;
		case ADDRESS:
			// This branch never shows MSG. MSG only moves the baseline.
			c.drawText(positionAddress, x + width, y
					+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), shadowPaint);
			c.drawText(positionAddress, x + width, y
					+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), paint);
			c
					.drawText(
							positionAddress,
							x + width,
							((PositionIndicator.MSG == null) ? (y + height * 0.7f)
									: (y + height * 0.6f)), whitePaint);
			break;

		case UTM:
			String utm = getUtmText();
			c.drawText(PositionIndicator.MSG == null ? utm
							: PositionIndicator.MSG, x + width, y + ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), shadowPaint);
			c.drawText(PositionIndicator.MSG == null ? utm
							: PositionIndicator.MSG, x + width,
					y
							+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
									: (height * 0.6f)), paint);
			c
					.drawText(
							PositionIndicator.MSG == null ? utm
									: PositionIndicator.MSG,
							x + width,
							((PositionIndicator.MSG == null) ? (y + height * 0.7f)
									: (y + height * 0.6f)), whitePaint);
			break;
		case MGRS:
			String mgrs = getMgrsText();
			c.drawText(PositionIndicator.MSG == null ? mgrs
							: PositionIndicator.MSG, x + width, y + ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), shadowPaint);
			c.drawText(PositionIndicator.MSG == null ? mgrs
							: PositionIndicator.MSG, x + width,
					y
							+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
									: (height * 0.6f)), paint);
			c
					.drawText(
							PositionIndicator.MSG == null ? mgrs
									: PositionIndicator.MSG,
							x + width,
							((PositionIndicator.MSG == null) ? (y + height * 0.7f)
									: (y + height * 0.6f)), whitePaint);
			break;
		case MAIDENHEAD:
			String maidenhead = getMaidenheadText();
			c.drawText(PositionIndicator.MSG == null ? maidenhead
							: PositionIndicator.MSG, x + width, y + ((PositionIndicator.MSG == null) ? (height * 0.7f)
							: (height * 0.6f)), shadowPaint);
			c.drawText(PositionIndicator.MSG == null ? maidenhead
							: PositionIndicator.MSG, x + width,
					y
							+ ((PositionIndicator.MSG == null) ? (height * 0.7f)
									: (height * 0.6f)), paint);
			c
					.drawText(
							PositionIndicator.MSG == null ? maidenhead
									: PositionIndicator.MSG,
							x + width,
							((PositionIndicator.MSG == null) ? (y + height * 0.7f)
									: (y + height * 0.6f)), whitePaint);
			break;
		}

		// An accuracy above 999, or a message being shown, replaces the accuracy text with a
		// blinking red icon drawn below the center of the text.
		if (this.accuracy > 999 || PositionIndicator.MSG != null) {
			flashGpsAccuracy(c, (int) (x + width), (int) (y + height * 1.2f),
					(int) height);
		} else {
			// paint accuracy
			String acc = PositionIndicator.MSG == null ? ERROR_STRING + " "
					+ GeocamDecimalFormat.INTEGER.format((MetricConverter
							.outputDistance(this.accuracy)))
					+ MetricConverter.unitString
					: "";
			accuracyPaint.getTextBounds(acc, 0, acc.length(), textBounds);
			// The accuracy baseline sits at 1.5 heights, raised by half the text's own height.
			float yPos = y + 1.5f * height - 0.5f * textBounds.height();
			c.drawText(acc, x + width, yPos, shadowAccuracyPaint);
			c.drawText(acc, x + width, yPos, accuracyPaint);
			c.drawText(acc, x + width, yPos, whiteAccuracyPaint);
			// The icon is placed left of the centered accuracy text: 0.55 of the text width from
			// the center, plus half a height of margin.
			drawGpsIcon(c, (int) (x + width - 0.55f * textBounds.width() - 0.5f
					* height), (int) (y + 1.25f * height), (int) height);
		}
	}

	private long lastFlashMillis;
	private boolean flashShowing = false;
	private long flashDelay = 1000;

	/**
	 * Only one flip happens per flashDelay, and the frame that flips draws nothing. With a delay
	 * of 1000 ms, the red icon is therefore visible for about one second and hidden for about one
	 * second.
	 */
	private void flashGpsAccuracy(Canvas canvas, int x, int y, int height) {
		if (System.currentTimeMillis() - lastFlashMillis < this.flashDelay) {
			// dont flip the showing var
			if (this.flashShowing) {
				this.drawSatellite(canvas, x, y, height, 2);
			}
		} else {
			this.flashShowing = !this.flashShowing;
			this.lastFlashMillis = System.currentTimeMillis();

		}

	}

	/**
	 * An accuracy of 10 or less is green (0), above 10 up to 25 is yellow (1), and above 25 is red
	 * (2). For example, 18.0 gives yellow.
	 */
	private void drawGpsIcon(Canvas canvas, int x, int y, int height) {
		int gpsType = 0;
		if (this.accuracy > 10.0f) {
			if (this.accuracy > 25.0f) {
				// RED
				gpsType = 2;
			} else {
				// YELLOW
				gpsType = 1;
			}
		} else {
			// GREEN

		}
		drawSatellite(canvas, x, y, height, gpsType);

	}

	public void drawSatellite(Canvas canvas, int x, int y, int height,
			int gpsType) {
		// The scaled copies are made from the height passed on the first call with icons enabled.
		// Later calls with a different height reuse those sizes.
		if (this.showAccuracy && this.drawGpsImage) {
			// scaled bitmaps are created once, on first draw
			if (this.satelliteRed == null || this.satelliteYellow == null
					|| this.satelliteGreen == null) {
				this.satelliteRed = Bitmap.createScaledBitmap(this.satelliteNo,
						(int) (height * 0.7), (int) (height * 0.7), false);

				this.satelliteYellow = Bitmap.createScaledBitmap(
						this.satelliteBof, (int) (height * 0.6),
						(int) (height * 0.6), false);
				this.satelliteGreen = Bitmap.createScaledBitmap(
						this.satelliteYes, (int) (height * 0.6),
						(int) (height * 0.6), false);
			}

			switch (gpsType) {
			// Each offset is half the icon's scaled size (0.3 for 0.6, 0.35 for 0.7), so the icon
			// is centered on x, y. A gpsType other than 0, 1 or 2 draws nothing.
			case 0:
				canvas.drawBitmap(this.satelliteGreen, (int) (x - height * 0.3),
						(int) (y - height * 0.3), this.shadowPaint);
				break;
			case 1:
				canvas.drawBitmap(this.satelliteYellow, (int) (x - height
						* 0.3), (int) (y - height * 0.3), this.shadowPaint);
				break;
			case 2:
				canvas.drawBitmap(this.satelliteRed, (int) (x - height * 0.35),
						(int) (y - height * 0.35), this.shadowPaint);
				break;
			}
		}
	}

	private Bitmap satelliteRed, satelliteYellow, satelliteGreen;

	private final Bitmap satelliteNo, satelliteBof, satelliteYes;

	/**
	 * latLon2UTM, latLon2MGRUTM and latLonToMaidenhead are called here with latitude first and
	 * longitude second.
	 */
	protected String getUtmText() {
		return converter.latLon2UTM(this.positionY, this.positionX);
	}

	protected String getMgrsText() {
		return converter.latLon2MGRUTM(this.positionY, this.positionX);
	}

	protected String getMaidenheadText() {
		return converter.latLonToMaidenhead(this.positionY, this.positionX);
	}

	/**
	 * The callers pass absolute values, and the hemisphere letters come from the signed fields.
	 * Seconds are cut off, not rounded. For example, latitude 48.8583 gives 48°, 0.8583*60 =
	 * 51.498 gives 51', and 0.498*60 = 29.88 gives 29".
	 */
	protected String getMinSecText(double longitude, double latitude) {
		int degX = (int) Math.floor((longitude));
		int minX = (int) Math
				.floor(Math.abs(Math.abs(longitude - degX)) * 60.0);
		int secX = (int) Math.floor(Math.abs(Math
				.abs(Math.abs(longitude - degX)) * 60.0 - minX) * 60.0);

		int degY = (int) Math.floor(Math.abs(latitude));
		int minY = (int) Math.floor(Math.abs(latitude - degY) * 60.0);
		int secY = (int) Math.floor(Math.abs(Math.abs(latitude
				- degY) * 60.0 - minY) * 60.0);
		String minsec = Integer.toString(degY) + "\u00B0"
				+ Integer.toString(minY) + "'" + Integer.toString(secY) + "\""
				+ (positionY > 0 ? "N" : "S")
				+ ", "
				+ Integer.toString(degX)
				+ "\u00B0"
				+ Integer.toString(minX)
				+ "'"
				+ Integer.toString(secX)
				+ "\"" + (positionX > 0 ? "E" : "W");
		return minsec;
	}

	/**
	 * Returns degrees, minutes, rounded seconds and a sign of 1 or -1. Seconds rounded up to 60
	 * carry into the minutes, and 60 minutes into the degrees; for example, 6.6 gives 6°36'0".
	 */
	public static int[] getDegMinSec(double deg) {
		double degAbs = Math.abs(deg);
		int degrees = (int) Math.floor(degAbs);
		double minutesExact = Math.abs(degAbs - degrees) * 60;
		int minutes = (int) Math.floor(minutesExact);
		int seconds = (int) Math.round(Math.abs((minutesExact - minutes) * 60));
		if (seconds == 60) {
			seconds = 0;
			minutes++;
		}
		if (minutes == 60) {
			minutes = 0;
			degrees++;
		}
		// The sign is returned separately because degrees alone cannot carry it when the input
		// lies between -1 and 0. For example, -0.5 gives 0°30'0" with sign -1.
		int sign = (deg < 0) ? -1 : 1;
		return new int[] { degrees, minutes, seconds, sign };
	}

	private long lastPositionAddressCalc = 0;

	/**
	 * Runs on its own thread and reads the fields at the moment it starts. It asks for at most one
	 * result.
	 */
	private void updatePosition() {
		String address = "";
		String area = "";
		try {
			List<Address> list = geocoder.getFromLocation(this.positionY,
					this.positionX, 1);

			if (list.size() == 1) {
				Address iAmHere = list.get(0);

				// It prefers the first address line. Without one, it uses the subthoroughfare and
				// thoroughfare joined by a space, or the thoroughfare alone, or an empty string.
				address += iAmHere.getAddressLine(0) == null ? iAmHere
						.getThoroughfare() == null ? "" : iAmHere
						.getSubThoroughfare() == null ? iAmHere
						.getThoroughfare() : iAmHere.getSubThoroughfare()
						+ " " + iAmHere.getThoroughfare() : iAmHere
						.getAddressLine(0);

				area += iAmHere.getAdminArea() == null ? "" : iAmHere
						.getAdminArea();

				// The space is always added, so an area with neither part is a single space.
				area += " ";
				area += iAmHere.getPostalCode() == null ? "" : iAmHere
						.getPostalCode();
			}
		} catch (Exception e) {
		} finally {

			// Any exception leaves address empty and lands here. In that case only positionAddress
			// is replaced, and positionArea keeps its previous value.
			if (address.equals("")) {
				this.positionAddress = positionNotAvailableString;
			} else {
				this.positionArea = area;
				this.positionAddress = address;
			}
		}

	}

	/**
	 * Bold text paints: the colored main paint, the white overlay and the outline shadow. The
	 * other three paints do the same job at a smaller size for the accuracy line.
	 */
	final Paint paint = new Paint();
	final Paint whitePaint = new Paint();
	final Paint shadowPaint = new Paint();

	final Paint accuracyPaint = new Paint();
	final Paint whiteAccuracyPaint = new Paint();
	final Paint shadowAccuracyPaint = new Paint();

	@Override
	public void setGps(double latitude, double longitude, float accuracy,
			double speed) {

		// The latitude is kept in positionY and the longitude in positionX. getUtmText and
		// updatePosition depend on this mapping, because they pass positionY first and positionX
		// second.
		// positionDiffersEnough always returns true, so every fix replaces the stored position.
		// Clearing MSG here lets the coordinate text return as soon as a fix arrives.
		if (positionDiffersEnough(longitude, latitude, accuracy)) {
			this.positionX = longitude;
			this.positionY = latitude;
			this.speed = speed;
			this.accuracy = accuracy;
			this.refreshBitmap = true;
			PositionIndicator.MSG = null;
		}
	}

	private boolean positionDiffersEnough(double newLongitude, double newLatitude,
			double accuracy) {
		return true;
	}

	@Override
	public void setGForce(double gForce) {
		// not needed in this gauge
	}

	@Override
	public void setBearing(float elevation, float inclination, float orientation) {
		// not needed in this gauge
	}

	public void setStaticImageView(ImageView imageView) {
		this.cachedImageView = imageView;

	}

	@Override
	public void setAltitude(double altitude) {
		// Stored only for getPosZ. doDraw2 does not draw altitude.
		this.positionZ = altitude;

	}
}
