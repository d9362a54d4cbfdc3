/*
 * Stores the latest g-force for getGForce to return and draws nothing; the chunk settings are
 * stored but never read, and bearing, GPS and altitude updates are ignored.
 */
package prinenix.geocam.gauges;

import android.graphics.Canvas;

public class ForceGauge implements IGauge {

    private boolean isChunkMode = false;
    private int chunksWidth = 0;
    private int chunksHeight = 0;
    private double gForce;

    public double getGForce() { return gForce; }

    public void setChunkMode(boolean isChunkMode, int totalWidth, int totalHeight)
    {
        this.isChunkMode = isChunkMode;
        this.chunksHeight = totalHeight;
        this.chunksWidth = totalWidth;
    }

    /**
     * Each call replaces the stored value as it is, without clamping it.
     */
    public void setGForce(double gForce) {
        this.gForce = gForce;
    }

    public void doDraw(Canvas canvas)
    {

    }

    public void doDraw(Canvas canvas, int offsetX, int offsetY)
    {

    }

    public void setBearing(float elevation, float inclination, float orientation) {
    }
    public void setGps(double latitude, double longitude, float accuracy, double speed) {
    }
    public void setAltitude(double altitude) {
    }

}
