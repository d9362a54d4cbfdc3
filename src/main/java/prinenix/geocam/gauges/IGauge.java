package prinenix.geocam.gauges;

import android.graphics.Canvas;

public interface IGauge {

	/** Defines if gauge has to consider chunk mode. */
	public void setChunkMode(boolean isChunkMode, int chunksWidth, int chunksHeight);
	
	/** Do DRAW !*/
	public void doDraw(Canvas canvas) ;
	
	/** Do DRAW !*/
	public void doDraw(Canvas canvas, int offsetX, int offsetY);
	
	/** setGPS location for the gauge */
	public void setGps(double latitude, double longitude, float accuracy, double speed);
	
	/** set altitude instantly. */
	public void setAltitude(double altitude);
	
	/** Once north and elevation ready, set them */
	public void setBearing(float elevation, float inclination, float orientation) ;
		
	/** Once g-force ready, set it */
	public void setGForce(double gForce) ;
	
}
