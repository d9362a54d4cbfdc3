/*
 * Draws the markers held by a KmlManager over the camera frame, using the last position and
 * orientation pushed in through the IGauge setters. setGps and setAltitude store the position,
 * setBearing stores elevation, inclination and compass direction, and each doDraw overload hands
 * that state to every marker's drawIfNeeded. Nothing is drawn until GeoCam.GPS_READY is true and
 * setKmlManager has supplied a manager, so the order in which these are set does not matter.
 */
package prinenix.geocam.geomarker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import prinenix.geocam.GeoCam;
import prinenix.geocam.gauges.IGauge;

public class MarkerView implements IGauge {

    private boolean isChunkMode = false;
    private int chunksWidth = 0;
    private int chunksHeight = 0;

    final Paint paint = new Paint();

    private KmlManager _mKmlManager;

    /**
     * Last received fix in degrees and altitude, all 0 until the first setGps and setAltitude
     * calls; every draw passes them unchanged to the markers.
     */
    private double lat, lon, alt;
    /**
     * Orientation from setBearing, read by the one-argument doDraw.
     */
    private float elev, incl, compass;

    public MarkerView(Context context) {
        paint.setStrokeWidth(10);
        paint.setColor(Color.RED);
    }

    public void setChunkMode(boolean isChunkMode, int chunksWidth, int chunksHeight) {
        this.isChunkMode = isChunkMode;
        this.chunksHeight = chunksHeight;
        this.chunksWidth = chunksWidth;
    }

    public void setKmlManager(KmlManager kmlManager) {
        _mKmlManager = kmlManager;
    }

    public void doDraw(Canvas canvas) {
        doDraw(canvas, compass, incl, elev);
    }

    /**
     * Lets the caller supply the orientation for this frame while the position still comes from
     * the stored fields.
     */
    public void doDraw(Canvas canvas, float compass, float incl, float elev) {
        if (!GeoCam.GPS_READY || _mKmlManager == null) {
            return;
        }

        // Markers decide for themselves whether they are in view; this loop only forwards the
        // shared state.
        for (GeoMarker marker : _mKmlManager.getMarkers()) {
            marker.drawIfNeeded(canvas, lat, lon, alt, compass, incl, elev);
        }

    }

    /**
     * The offsets are not used; every marker is drawn with the stored position and bearing, the
     * same as the full-frame draw.
     */
    public void doDraw(Canvas canvas, int offsetX, int offsetY) {
        if (!GeoCam.GPS_READY || _mKmlManager == null) {
            return;
        }

        for (GeoMarker marker : _mKmlManager.getMarkers()) {
            marker.drawIfNeeded(canvas, lat, lon, alt, compass, incl, elev);
        }
    }

    @Override
    public void setBearing(float elevation, float inclinaison, float compassDir) {
        elev = elevation;
        incl = inclinaison;
        compass = compassDir;
    }

    @Override
    public void setAltitude(double altitude) {
        alt = altitude;
    }

    @Override
    public void setGps(double latitude, double longitude, float accuracy, double speed) {
        lat = latitude;
        lon = longitude;
    }

    @Override
    public void setGForce(double gForce) {
    }
}
