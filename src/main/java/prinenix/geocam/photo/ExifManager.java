/*
 * Reads and writes EXIF tags through a native library that is loaded when the class is
 * initialised. Reading fills a 2000-byte direct buffer and parses its text as semicolon-separated
 * key=value pairs into a map, whose keys are compared with names such as the constants here.
 * getLatitude and getLongitude turn those entries into signed decimal values, and getGpsLatLon and
 * getRational parse slash-separated rational strings.
 */
package prinenix.geocam.photo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import prinenix.geocam.GeoCam;

public class ExifManager {

	static {
		// If the library cannot be loaded, initialising this class fails with an
		// UnsatisfiedLinkError.
		System.loadLibrary("jpgexif");
	}

	public static final String GPSSpeedRef = "GPSInfo.GPSSpeedRef";

	public static final String GPSSpeed = "GPSInfo.GPSSpeed";

	public static final String GPSImgDirectionRef = "GPSInfo.GPSImgDirectionRef";

	public static final String GPSImgDirection = "GPSInfo.GPSImgDirection";

	public static final String GPSAltitude = "GPSInfo.GPSAltitude";

	public static final String GPSLatitudeRef = "GPSInfo.GPSLatitudeRef";

	public static final String GPSAltitudeRef = "GPSInfo.GPSAltitudeRef";

	public static final String GPSLatitude = "GPSInfo.GPSLatitude";

	public static final String GPSLongitudeRef = "GPSInfo.GPSLongitudeRef";

	public static final String GPSLongitude = "GPSInfo.GPSLongitude";

	public static final String MakerNote = "Photo.MakerNote";

	public static final String Software = "Image.Software";

	public static final String DateTime = "Image.DateTime";

	public static final String GPSVersionID = "GPSInfo.GPSVersionID";

	private static native int WriteExifData(String path, String data);

	private static native int ReadExifData(String path, Object b/* ByteBuffer */);

	/**
	 * The data string and the native return code are passed through unchanged.
	 */
	public static int writeToFile(String path, String data) {
		return WriteExifData(path, data);
	}

	public static Map<String, String> readFromFile(String path) {
		try {
			// The whole array becomes the string, however many bytes the native call filled.
			ByteBuffer b = ByteBuffer.allocateDirect(2000);
			byte[] bb = new byte[2000];
			// native read failed: return empty map
			if (ReadExifData(path, b) < 0) {
				return new HashMap<String, String>();
			}
			b.get(bb);
			return parseExif(new String(bb));
		} catch (Exception e) {
			return new HashMap<String, String>();
		}
	}

	/**
	 * Entries without exactly one '=' are dropped, and a repeated key keeps its last value;
	 * "A=1;B=x=y" yields only A=1.
	 */
	private static Map<String, String> parseExif(String exifInfo) {
		Map<String, String> ret = new HashMap<String, String>();
		if (exifInfo == null || exifInfo.length() == 0)
			return ret;
		try {
			String[] lines = exifInfo.split(";");
			for (String line : lines) {
				String[] keyValue = line.split("=");
				if (keyValue.length == 2)
					ret.put(keyValue[0], keyValue[1]);
			}
		} catch (Exception e) {
			GeoCam.LogException(e);
		}
		return ret;
	}

	public static double getLatitude(Map<String, String> exif) {
		try {
			String latitude = exif.get(GPSLatitude);
			String latitudeRef = exif.get(GPSLatitudeRef);
			// The value is read as a plain decimal and negated when the ref is "S" in any case, so
			// "12.5" with "S" gives -12.5. A missing entry throws inside the try and gives 0.0,
			// which is the same as a real coordinate of zero.
			return Double.parseDouble(latitude)
					* ("s".equals(latitudeRef.toLowerCase()) ? -1.0d : 1.0d);
		} catch (Exception e) {
			return 0.0d;
		}
	}

	public static double getLongitude(Map<String, String> exif) {
		try {
			String longitude = exif.get(GPSLongitude);
			String longitudeRef = exif.get(GPSLongitudeRef);			
			// Negated when the ref is "W" in any case; a missing or unparsable entry gives 0.0.
			return Double.parseDouble(longitude)
					* ("w".equals(longitudeRef.toLowerCase()) ? -1.0d : 1.0d);
		} catch (Exception e) {
			return 0.0d;
		}
	}

	/**
	 * Expects six slash-separated numbers: degrees, minutes and seconds, each as
	 * numerator/denominator. "48/1/30/1/3600/100" gives 48 + 30/60 + 36/3600 = 48.51; fewer parts
	 * or bad numbers give NaN.
	 */
	public static double getGpsLatLon(String rat) {
		double ret = 0d;
		try {
			String[] parts = rat.split("/");
			ret = (Double.parseDouble(parts[0])/Double.parseDouble(parts[1])) 
					+ (Double.parseDouble(parts[2])/Double.parseDouble(parts[3]))
					/ 60.0d 
					+ (Double.parseDouble(parts[4])/Double.parseDouble(parts[5]))
					/ (60.0d * 60.0d);
		} catch (Exception e) {
			return Double.NaN;
		}
		return ret;
	}

	/**
	 * "1/2" gives 0.5, and a non-numeric part gives NaN; "5/0" gives Infinity, because the
	 * division is in double.
	 */
	public static double getRational(String rat) {
		double ret = 0d;
		try {
			String[] parts = rat.split("/");
			ret = Double.parseDouble(parts[0])
					/ Double.parseDouble(parts[1]);
		} catch (Exception e) {
			return Double.NaN;
		}
		return ret;
	}
}
