/*
 * Builds a saved photo from the camera's JPEG in two steps. processPicture freezes the HUD
 * readings into a Shot at once, then either saves straight away or first shows a modal prompt for
 * the text watermark's line and saves from its OK button. savePicture decodes the JPEG and turns
 * it upright, draws the overlay with the Shot's angles and then the static text and picture
 * watermarks, and writes the file, its EXIF and a MediaStore row. Whether the save succeeds or
 * fails, it ends by setting GeoCam.doUpdateUi back to true.
 */
package prinenix.geocam.photo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.util.PreferenceLoader;

/**
 * Turns the camera's JPEG into a GeoCam photo: the HUD and the watermarks drawn in, saved under
 * DCIM/GeoCam with its GPS EXIF and a MediaStore row that the gallery, the map and the KMZ export
 * read.
 */
public class PictureProcessor {

	/**
	 * Static and shared by all shots; null means that watermark is not drawn.
	 */
	private static CustomWatermarkText customWatermarkText;
	private static CustomWatermarkPic customWatermarkPic;

	public static void setCustomWatermarkText(CustomWatermarkText watermark) {
		customWatermarkText = watermark;
	}

	public static void setCustomWatermarkPic(CustomWatermarkPic watermark) {
		customWatermarkPic = watermark;
	}

	/** The HUD's readings at the moment of the shot. */
	private static final class Shot {
		/**
		 * Taken at the press, so what is drawn, written to EXIF and stored in MediaStore all comes
		 * from the same moment even while the watermark prompt waits.
		 */
		final float compass, elevation, inclination;
		final double longitude, latitude, altitude, accuracy, speed;
		/**
		 * Capture time, used for the file name, EXIF DateTime and DATE_TAKEN.
		 */
		final Date time = new Date();

		Shot(GeoCam gc) {
			DataOverlayView overlay = gc.getOverlayView();
			compass = overlay.getCompassGauge().getDirection();
			elevation = overlay.getElevationGauge().getElevation();
			inclination = overlay.getInclinaisonGauge().getInclinaison();
			PositionIndicator position = overlay.getPositionIndicator();
			longitude = position.getPosX();
			latitude = position.getPosY();
			altitude = position.getPosZ();
			accuracy = position.getAccuracy();
			speed = position.getSpeed();
		}
	}

	/**
	 * Asks first for the photo's own watermark line when the text watermark wants one; the HUD
	 * stays frozen (GeoCam.doUpdateUi false) until the photo is saved.
	 */
	public static void processPicture(final GeoCam gc, final byte[] jpeg, Camera camera) {
		final Shot shot = new Shot(gc);
		// Local copy, so the prompt's OK handler sets the text on the same object that was checked
		// here.
		final CustomWatermarkText text = customWatermarkText;
		if (text == null || !text.getHasCustomText()) {
			savePicture(gc, jpeg, shot);
			return;
		}
		final EditText input = new EditText(gc);
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CustomWatermarkText.MAX_TEXT_LENGTH)});
		// Not cancelable and offering just an OK button, so a back press cannot skip the save that
		// unfreezes the HUD.
		new AlertDialog.Builder(gc, android.R.style.Theme_Material_Light_Dialog)
				.setTitle(R.string.watermarkcustomtextinput)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						text.setCustomText(input.getText().toString());
						savePicture(gc, jpeg, shot);
					}
				}).show();
	}

	private static void savePicture(GeoCam gc, byte[] jpeg, Shot shot) {
		try {
			Bitmap picture = decode(gc, jpeg);
			Canvas canvas = new Canvas(picture);
			DataOverlayView overlay = gc.getOverlayView();
			// Overlay first, at offset 0, 0 with the Shot's angles rather than the live gauges;
			// the watermarks follow so they land on top.
			overlay.draw(canvas, 0, 0, shot.compass, shot.inclination, shot.elevation);
			if (customWatermarkText != null) {
				// save and restore keep any transform the watermark applies from reaching the next
				// drawing.
				canvas.save();
				customWatermarkText.doDraw(canvas, false, 0, 0, 0, 0);
				canvas.restore();
			}
			if (customWatermarkPic != null) {
				canvas.save();
				customWatermarkPic.doDraw(canvas, false, 0, 0, 0, 0);
				canvas.restore();
			}

			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GeoCam");
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Cannot create " + dir);
			// Named from the capture time down to milliseconds, so two shots within one second get
			// different files.
			File file = new File(dir, "GeoCam_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(shot.time) + ".jpg");
			// JPEG quality from the preferences, 95 when never set.
			int quality = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getInt(PreferenceLoader.PICTURE_QUALITY_KEY, 95);
			FileOutputStream out = new FileOutputStream(file);
			// The stream is closed even when compress throws; the exception then reaches the outer
			// catch.
			try {
				picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
			picture.recycle();

			// EXIF is added to the closed file on disk; a negative result only logs a warning and
			// the photo is kept.
			if (ExifManager.writeToFile(file.getAbsolutePath(), exifData(shot)) < 0)
				GeoCam.LogWarning("EXIF not written to " + file);
			addToMediaStore(gc, file, shot);
			ToastManager.showToast(gc, R.string.savepic, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			// Any failure in decoding, drawing, writing or indexing ends here with a log line and
			// a long error toast.
			GeoCam.LogException(e, "Failed to save picture");
			ToastManager.showToast(gc, R.string.cameraunkerror, Toast.LENGTH_LONG);
		} finally {
			// Runs after success and failure alike, so the HUD does not stay frozen after a save
			// attempt.
			GeoCam.doUpdateUi = true;
		}
	}

	/** The JPEG as a mutable bitmap, turned upright for the screen's orientation. */
	private static Bitmap decode(GeoCam gc, byte[] jpeg) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A Canvas can only draw into a mutable bitmap.
		options.inMutable = true;
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (picture == null)
			throw new IOException("The camera gave no readable JPEG");
		int angle = CameraManager.getCameraRotationCorrectionAngle(gc, -1);
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
		}
		// The rotated bitmap may be immutable, so it is copied to a mutable ARGB_8888 bitmap when
		// needed.
		return picture.isMutable() ? picture : picture.copy(Bitmap.Config.ARGB_8888, true);
	}

	/** "Group.Tag=value;" pairs for ExifManager; the GPS values as unsigned decimals with refs. */
	private static String exifData(Shot shot) {
		StringBuilder exif = new StringBuilder();
		exif.append(ExifManager.GPSVersionID).append("=2 2 0 0;");
		// Coordinates go in as absolute values with the hemisphere in the ref tag: latitude -33.5
		// is written 33.500000 with ref S.
		exif.append(ExifManager.GPSLatitude).append('=').append(decimal(Math.abs(shot.latitude))).append(';');
		exif.append(ExifManager.GPSLatitudeRef).append('=').append(shot.latitude < 0 ? "S" : "N").append(';');
		exif.append(ExifManager.GPSLongitude).append('=').append(decimal(Math.abs(shot.longitude))).append(';');
		exif.append(ExifManager.GPSLongitudeRef).append('=').append(shot.longitude < 0 ? "W" : "E").append(';');
		exif.append(ExifManager.GPSAltitude).append('=').append(decimal(Math.abs(shot.altitude))).append(';');
		// Altitude ref 1 marks a point below sea level.
		exif.append(ExifManager.GPSAltitudeRef).append('=').append(shot.altitude < 0 ? "1" : "0").append(';');
		exif.append(ExifManager.GPSImgDirection).append('=').append(decimal(shot.compass)).append(';');
		// T when the heading shown is true north, M when it is magnetic.
		exif.append(ExifManager.GPSImgDirectionRef).append('=').append(GaugeStyleManager.SHOW_TRUE_NORTH ? "T" : "M").append(';');
		// m/s to km/h
		exif.append(ExifManager.GPSSpeed).append('=').append(decimal(shot.speed * 3.6)).append(';');
		// K marks km/h, so 10 m/s is written 36.000000.
		exif.append(ExifManager.GPSSpeedRef).append("=K;");
		exif.append(ExifManager.Software).append("=GeoCam;");
		exif.append(ExifManager.DateTime).append('=').append(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(shot.time)).append(';');
		// Elevation is stored negated here, unlike in the MediaStore description.
		exif.append(ExifManager.MakerNote).append('=').append(decimal(-shot.elevation)).append('/').append(decimal(shot.inclination)).append(';');
		return exif.toString();
	}

	private static String decimal(double value) {
		// Locale.US keeps a dot as the decimal separator on any device; 2.3 gives 2.300000.
		return String.format(Locale.US, "%.6f", value);
	}

	private static void addToMediaStore(GeoCam gc, File file, Shot shot) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, shot.time.getTime());
		values.put(MediaStore.Images.Media.LATITUDE, shot.latitude);
		values.put(MediaStore.Images.Media.LONGITUDE, shot.longitude);
		// Colon-separated compass, elevation, inclination and altitude after the GeoCam-kmldata
		// prefix; a reader must split them in this order.
		values.put(MediaStore.Images.Media.DESCRIPTION, "GeoCam-kmldata:" + decimal(shot.compass) + ":" + decimal(shot.elevation)
				+ ":" + decimal(shot.inclination) + ":" + decimal(shot.altitude));
		gc.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
