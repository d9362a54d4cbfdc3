/*
 * Converts WGS84 latitude and longitude to UTM, MGRS and Maidenhead strings and parses MGRS back
 * to a corner point. The forward paths pick a zone, with the Norway and Svalbard exceptions, and a
 * band letter, then run toUtm; MGRS splits the metres into 100 km square letters and a remainder.
 * The reverse path rebuilds easting and northing from the letters and digits, lifts the northing
 * by 2000 km cycles into the band's range and runs the inverse series in fromUtm. All methods are
 * stateless and share only the constants.
 */
package prinenix.geocam.geomarker;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WGS84 conversions between latitude/longitude and UTM, MGRS and Maidenhead locators. UTM uses the
 * transverse Mercator series (about a millimetre within a zone); MGRS uses the standard lettering
 * of 100 km squares on UTM.
 */
public class CoordinateConversion {

	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";
	private static final String[] COLUMN_SETS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
	private static final Pattern MGRS = Pattern.compile("\\s*(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])([A-HJ-NP-V])\\s*(\\d*)\\s*(\\d*)\\s*");

	/** "zone band easting northing", e.g. "31U 448251 5411932". */
	public String latLon2UTM(double latitude, double longitude) {
		int zone = zone(latitude, longitude);
		double[] en = toUtm(latitude, longitude, zone);
		return String.format(Locale.US, "%d%c %d %d", zone, band(latitude), (long) Math.floor(en[0]), (long) Math.floor(en[1]));
	}

	/** MGRS to the metre, e.g. "31U DQ 48251 11932". */
	public String latLon2MGRUTM(double latitude, double longitude) {
		int zone = zone(latitude, longitude);
		double[] en = toUtm(latitude, longitude, zone);
		long e = (long) Math.floor(en[0]);
		long n = (long) Math.floor(en[1]);
		// Worked through the example above: zone 31 picks set 0, ABCDEFGH, and 448251 / 100000 = 4
		// gives index 3, D; for the row, 5411932 / 100000 = 54, an odd zone adds 0, and 54 % 20 =
		// 14 gives Q.
		char column = COLUMN_SETS[(zone - 1) % 3].charAt((int) (e / 100000) - 1);
		char row = ROWS.charAt((int) ((n / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
		return String.format(Locale.US, "%d%c %c%c %05d %05d", zone, band(latitude), column, row, e % 100000, n % 100000);
	}

	/** Six-character Maidenhead locator, e.g. "JN18du". */
	public String latLonToMaidenhead(double latitude, double longitude) {
		// Shifted to 0..360 and 0..180, so fields are 20° by 10°, squares 2° by 1° and subsquares
		// 1/12° by 1/24°; longitude 2.3 and latitude 48.85 give J, N, 1, 8, d, u.
		double lon = longitude + 180;
		double lat = latitude + 90;
		return "" + (char) ('A' + (int) (lon / 20)) + (char) ('A' + (int) (lat / 10))
				+ (char) ('0' + (int) ((lon % 20) / 2)) + (char) ('0' + (int) (lat % 10))
				+ (char) ('a' + (int) ((lon % 2) * 12)) + (char) ('a' + (int) ((lat % 1) * 24));
	}

	/**
	 * {latitude, longitude} of the south-west corner of an MGRS square such as "31U DQ 48251 11932"
	 * (spaces allowed, 0 to 5 digits for each of easting and northing, both of one length). Throws
	 * IllegalArgumentException for anything else.
	 */
	public double[] mgrutm2LatLon(String mgrs) {
		Matcher m = MGRS.matcher(mgrs);
		if (!m.matches())
			throw new IllegalArgumentException("Not an MGRS reference: " + mgrs);
		// easting and northing either as two groups of equal length or as one run of digits
		String digits = m.group(5) + m.group(6);
		if (digits.length() % 2 != 0 || digits.length() > 10
				|| (m.group(6).length() > 0 && m.group(5).length() != m.group(6).length()))
			throw new IllegalArgumentException("Not an MGRS reference: " + mgrs);
		int zone = Integer.parseInt(m.group(1));
		char band = m.group(2).charAt(0);
		int column = COLUMN_SETS[(zone - 1) % 3].indexOf(m.group(3).charAt(0));
		int row = ROWS.indexOf(m.group(4).charAt(0));
		// Zones outside 1..60 and a column letter outside this zone's set are rejected; the row
		// cannot be missing because the regex only admits letters of ROWS.
		if (zone < 1 || zone > 60 || column < 0)
			throw new IllegalArgumentException("Not an MGRS reference: " + mgrs);
		// The digits per axis set the precision: "31U DQ 482 119" gives half 3 and scale 100, so
		// 482 becomes 48200 m, the south-west corner of a 100 m square; no digits at all give the
		// corner of the 100 km square.
		int half = digits.length() / 2;
		double scale = Math.pow(10, 5 - half);
		double easting = (column + 1) * 100000 + (half == 0 ? 0 : Long.parseLong(digits.substring(0, half)) * scale);
		// Undoes the even-zone row shift to get the northing within one 2000 km cycle: Q is 14, so
		// zone 31 with 11932 gives 1411932.
		double northing = ((row - (zone % 2 == 0 ? 5 : 0) + 20) % 20) * 100000
				+ (half == 0 ? 0 : Long.parseLong(digits.substring(half)) * scale);
		double bandSouth = -80 + 8 * BANDS.indexOf(band);
		// Lowest northing expected in the band, taken as the band's south edge on the central
		// meridian minus a 50 km margin; for band U (48° N) in zone 31 this is about 5.27 million,
		// so 1411932 is raised twice by 2000 km to 5411932.
		double minNorthing = toUtm(bandSouth, centralMeridian(zone), zone)[1] - 50000;
		while (northing < minNorthing)
			northing += 2000000;
		// Bands whose south edge is at or above the equator count as northern; for the others
		// fromUtm takes off the 10 000 km false northing.
		return fromUtm(easting, northing, zone, bandSouth >= 0);
	}

	private static int zone(double latitude, double longitude) {
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12)
			return 32;
		if (latitude >= 72 && longitude >= 0 && longitude < 42)
			return longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;
		// Plain 6° zones counted from 180° W, with % 60 folding longitude 180 back into zone 1;
		// longitude 2.3 gives floor(182.3 / 6) = 30, zone 31.
		return (int) Math.floor((longitude + 180) / 6) % 60 + 1;
	}

	private static char band(double latitude) {
		// Clamped to the ends of BANDS, so anything below 72° S reads C and anything from 72° N
		// upward reads X.
		return BANDS.charAt(Math.max(0, Math.min(20, (int) Math.floor((latitude + 80) / 8))));
	}

	private static double centralMeridian(int zone) {
		return zone * 6 - 183;
	}

	/**
	 * Distance in metres along the meridian from the equator to latitude phi in radians, as a
	 * series in the eccentricity.
	 */
	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	/** {easting, northing} in the given zone; southern latitudes get the 10 000 km false northing. */
	private static double[] toUtm(double latitude, double longitude, int zone) {
		double phi = Math.toRadians(latitude);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		// Longitude offset from the zone's central meridian in radians, scaled by cos φ; the
		// easting and northing series below are powers of it.
		double a = cos * Math.toRadians(longitude - centralMeridian(zone));
		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double northing = K0 * (meridianArc(phi) + n * tan * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		if (latitude < 0)
			northing += 10000000;
		return new double[]{easting, northing};
	}

	private static double[] fromUtm(double easting, double northing, int zone, boolean north) {
		double e4 = E2 * E2, e6 = e4 * E2;
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		// Rectifying latitude from the northing after removing the southern false northing; phi1
		// below is the footpoint latitude that the corrections start from.
		double mu = (north ? northing : northing - 10000000) / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = (easting - 500000) / (n1 * K0);
		double phi = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new double[]{Math.toDegrees(phi), centralMeridian(zone) + Math.toDegrees(lambda)};
	}
}
