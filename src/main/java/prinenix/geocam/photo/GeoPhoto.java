/*
 * Holds a photo's file path, the string fields lon, lat, incl, elev and ori, and an optional
 * bitmap. Two instances are equal whenever their paths are equal.
 */
package prinenix.geocam.photo;

import android.graphics.Bitmap;

public class GeoPhoto {

	private String path;
	private String lon;
	private String lat;
	private String incl;
	private String elev;
	private String ori;
	/**
	 * Stays null with the six-argument constructor until setBitmap is called.
	 */
	protected Bitmap bmp;

	public GeoPhoto(String p, String lo, String la, String i, String e, String o) {
		path = p;
		lon = lo;
		lat = la;
		incl = i;
		elev = e;
		ori = o;
	}
	
	public GeoPhoto(String p, String lo, String la, String i, String e, String o, Bitmap b) {
		this(p, lo, la, i, e, o);
		bmp = b;
	}
	
	public Bitmap getBitmap() {
		return bmp;
	}
	
	public void setBitmap(Bitmap b) {
		this.bmp = b;
	}

	public String getPath() {
		return path;
	}

	public String getLon() {
		return lon;
	}

	public String getLat() {
		return lat;
	}

	public String getIncl() {
		return incl;
	}

	public String getElev() {
		return elev;
	}

	public String getOri() {
		return ori;
	}

	public void setPath(String p) {
		path = p;
	}

	public void setLon(String l) {
		lon = l;
	}

	public void setLat(String l) {
		lat = l;
	}

	public void setIncl(String i) {
		incl = i;
	}

	public void setElev(String e) {
		elev = e;
	}

	public void setOri(String o) {
		ori = o;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof GeoPhoto)) return false;
		// Coordinates and bitmaps are ignored, and a null path on either side throws
		// NullPointerException.
		return ((GeoPhoto) o).getPath().equals(this.getPath());
	}
}
