/*
 * Plain mutable holder for one sensor sample: heading angles, GPS position with its accuracy,
 * speed, g-force and a timestamp, all public fields set once by the constructor.
 */
package prinenix.geocam.video;

public class GeoCoord {
	public double lat;
	public double lon;
	public double alt;
	public double pre;
	public double orientation;
	public double elevation;
	public double inclinaison;
	public double speed;
	public double gForce;
	public long timeStamp;
	/**
	 * Angles come first here, and latitude comes before longitude.
	 */
	public GeoCoord(double tOrientation, double tElevation, double tInclinaison, double tLat, double tLon, double tAlt, double tPre, double tSpeed, double tgForce, long timeStamp) {
		lat = tLat;
		lon = tLon;
		alt = tAlt;
		pre = tPre;
		orientation = tOrientation;
		elevation = tElevation;
		inclinaison = tInclinaison;
		this.speed = tSpeed;
		this.gForce = tgForce;
		this.timeStamp = timeStamp;
	}
}
