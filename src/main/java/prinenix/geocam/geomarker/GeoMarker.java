/*
 * Represents a named geographic point (longitude, latitude, altitude) that projects and draws
 * itself onto a camera-preview canvas. The constructor stores the position and loads the placemark
 * bitmap once for all markers. drawIfNeeded takes the viewer's position and orientation, skips
 * markers outside the forward half-view or outside the near/far distance band, and then draws a
 * scaled placemark under a rounded label holding the name and distance. Paints are static and
 * created lazily, so all markers share them until resetPaints clears the two text paints. Inner
 * comparators order markers by name, date added, or last stored distance.
 */
package prinenix.geocam.geomarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import prinenix.geocam.R;
import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.util.MetricConverter;

/**
 * Markers.
 * Marker is a 'point' with name.
 */

public class GeoMarker {
    public static SimpleDateFormat MARKER_DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    /**
     * Day-month-year only; the list dialog uses it for its date column.
     */
    public static SimpleDateFormat MARKER_DATE_FORMAT_SIMPLE = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Distances are in meters; a marker is drawn only when CLOSE_POINT + 1 < distance <=
     * FAR_POINT, i.e. between 11 m and 50000 m.
     */
    public static int FAR_POINT = 50000;
    public static int CLOSE_POINT = 10; //10 meters to make marker disappear
    /**
     * Width divided by height of the placemark bitmap, kept so that scaling to a target height
     * preserves its aspect.
     */
    private static double bitmapRatio;
    private static Bitmap markerBitmap;
    private static Paint PAINT;
    private static Paint DISTANCE_PAINT;
    private static Paint BACK_FILL_PAINT;
    private static Paint BACK_STROKE_PAINT;
    /**
     * Screen densityDpi, overwritten by every constructor call and shared by all markers'
     * projections.
     */
    private static float CAMERA_DPI = -1;
    private final String name;
    private final Date dateAdded;
    private final double x;
    private final double y;
    private final double z;
    /**
     * -1 means not yet computed; the dialog's N/A display and DistanceComparator both rely on
     * negative values meaning unknown.
     */
    private double distance = -1;
    private boolean show = true;
    private Bitmap scaledPlacemarkBitmap;

    public GeoMarker(Context context, double latitude, double longitude, 
		     double altitude, String name, Date dateAdded) {
	this.x = longitude;
	this.y = latitude;
	this.z = altitude;
	this.name = name;
	this.dateAdded = dateAdded;

	// Called on every construction, so the static value tracks the most recent context.
	CAMERA_DPI = context.getResources().getDisplayMetrics().densityDpi;

	// The bitmap is decoded once and shared, so later constructors skip the resource load.
	if (markerBitmap == null) {
	    markerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placemark);
	    bitmapRatio = markerBitmap.getWidth() * 1.0 / markerBitmap.getHeight();
	}
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public String getName() {
        return name;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public double getDistance() {
        return distance;
    }

    public boolean getShow() {
        return show;
    }

    public void show(boolean show) {
        this.show = show;
    }

    public void setDistance(double d) {
        distance = d;
    }

    @Override
    public boolean equals(Object obj) {
	// Equality depends on name alone, so two markers with the same name but different positions
	// are equal.
	if (obj instanceof GeoMarker) {
	    return ((GeoMarker)obj).name.equals(name);
	} 

	return false;
    }

    @Override
    public String toString() {
	return name;
    }

    /**
     * Clearing the text paints makes the next getPaint or getDistancePaint call rebuild them with
     * the current GaugeStyleManager colors. Locking on a null paint throws NullPointerException,
     * which is caught here, so when PAINT is already null the method returns without touching
     * DISTANCE_PAINT.
     */
    public static void resetPaints() {
        try {
            synchronized (PAINT) {
                PAINT = null;
            }

            synchronized (DISTANCE_PAINT) {
                DISTANCE_PAINT = null;
            }
        } catch (NullPointerException npe) {

        }
    }

    /**
     * The size argument only matters on the first call after a reset; later calls return the
     * cached paint unchanged. Callers pass half the canvas width, so with w = 540 the text size is
     * 21.6 px.
     */
    private Paint getPaint(float w) {
	if (PAINT == null) {
	    PAINT = new Paint();
	    PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
	    PAINT.setARGB(GaugeStyleManager.MARKER_A, GaugeStyleManager.MARKER_R,
			  GaugeStyleManager.MARKER_G, GaugeStyleManager.MARKER_B);
	    PAINT.setAntiAlias(true);
	    PAINT.setFakeBoldText(false);
	    PAINT.setTextSize(w * 0.04f);
	    PAINT.setTextAlign(Paint.Align.CENTER);
	    PAINT.setTypeface(GaugeStyleManager.TF);
	}
	return PAINT;
    }

    /**
     * Same caching as getPaint, but at 3% of w, so the distance line is smaller than the name.
     */
    private Paint getDistancePaint(float w) {
	if (DISTANCE_PAINT == null) {
	    DISTANCE_PAINT = new Paint();
	    DISTANCE_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
	    DISTANCE_PAINT.setARGB(GaugeStyleManager.MARKER_A, GaugeStyleManager.MARKER_R,
			   GaugeStyleManager.MARKER_G, GaugeStyleManager.MARKER_B);
	    DISTANCE_PAINT.setAntiAlias(true);
	    DISTANCE_PAINT.setFakeBoldText(false);
	    DISTANCE_PAINT.setTextSize(w * 0.03f);
	    DISTANCE_PAINT.setTextAlign(Paint.Align.CENTER);
	    DISTANCE_PAINT.setTypeface(GaugeStyleManager.TF);
	}
	return DISTANCE_PAINT;
    }

    private Paint getBackFillPaint(float w) {
      if (BACK_FILL_PAINT == null) {  
	BACK_FILL_PAINT = new Paint();
	BACK_FILL_PAINT.setStyle(Paint.Style.FILL);
	BACK_FILL_PAINT.setARGB(255, 255, 230, 230); 
	BACK_FILL_PAINT.setAntiAlias(true);
      }
      return BACK_FILL_PAINT;
    }

    /**
     * Stroke width is 0.7% of w truncated, at least 1; w = 540 gives 3.78, stored as 3.
     */
    private Paint getBackStrokePaint(float w) {
      if (BACK_STROKE_PAINT == null) {  
	BACK_STROKE_PAINT = new Paint();
	BACK_STROKE_PAINT.setStyle(Paint.Style.STROKE);
	BACK_STROKE_PAINT.setARGB(255, 50, 50, 80); 
	BACK_STROKE_PAINT.setAntiAlias(true);
	BACK_STROKE_PAINT.setStrokeWidth((int)Math.max(1, w * 0.007));
      }
      return BACK_STROKE_PAINT;
    }

    /**
     * Reused on every call to avoid allocating per frame; boundRect is overwritten several times
     * below, so its meaning changes from step to step.
     */
    final Rect boundRect = new Rect();
    final RectF textBckRect = new RectF();
    public void drawIfNeeded(Canvas canvas, 
                             double latitude, double longitude, double altitude,
			     float azimuth, float inclination, float elevation) {
        if (!show) return;

	final double dY = -Math.toRadians(latitude - y);
	final double dX = Math.toRadians(longitude - x);
	// Converts the offsets into a compass bearing: a marker due north gives atan2(+, 0) = 90,
	// minus 90 = 0; due east gives atan2(0, -) = 180, minus 90 = 90.
	final double direction = Math.toDegrees(Math.atan2(dY, dX)) - 90.0;
	// Bearing relative to the camera heading, in 0..360. With bearing 10 and azimuth 350 this is
	// 20, so the marker is drawn; with azimuth 180 it is 190 and the marker is skipped. Only
	// values within 90 degrees either side of the heading pass.
	double rotationInDegrees = Math.abs((direction - azimuth + 360) % 360.0);
	// skip markers behind the camera
	if (rotationInDegrees > 180) {
	  if (rotationInDegrees < 270) {
	    return;
	  }
	} else if (rotationInDegrees > 90) {
	  return;
	}

	// Positive when the viewer is higher than the marker.
	final double dZ = altitude - z;
        // haversine distance in meters
        final double calcA = Math.sin(dY/2) * Math.sin(dY/2) + 
          Math.sin(dX/2) * Math.sin(dX/2) * 
          Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(y));
        final double calcC = 2 * Math.atan2(Math.sqrt(calcA), Math.sqrt(1-calcA));
	// The central angle from the haversine steps times Triangulate.RT gives the ground distance.
	final double planeDistance = calcC * Triangulate.RT;
	// A marker 11 m away is skipped and one 12 m away is drawn.
	if (planeDistance > FAR_POINT || planeDistance <= (CLOSE_POINT + 1)) {
	    //far or close point
	    return;
	}

        // With dZ = 100 and planeDistance = 1000 the angle is 5.71 degrees, which becomes 0.571.
        final double angle = Math.toDegrees(Math.atan(dZ/planeDistance)) / 10.0;
 	final float hc = canvas.getWidth() / 2f;
	final float vc = canvas.getHeight() / 2f;
	//we will use standard focal width of 320 pixels
	final float yy = (float)(CAMERA_DPI * 2.54 * 320 * 
                                 (CameraManager.FOCAL_LENGTH * 0.001) * Math.tan(Math.toRadians(angle - elevation)));
	// The tangent grows without bound as the relative bearing nears 90 degrees, so markers near
	// the edge of the forward half land far from the screen centre.
	final float xx = (float)(CAMERA_DPI * 2.54 * 320 * 
                                 (CameraManager.FOCAL_LENGTH * 0.001) * Math.tan(Math.toRadians(direction - azimuth % 360)));
			
	// Shifts the vertical offset by the roll angle times the horizontal offset, so markers follow
	// a tilted horizon.
	final float viewYy = (float) (yy - Math.tan(Math.toRadians(inclination)) * xx);
	// Placemark height in pixels, shrinking slowly with distance. At 1000 m the inner product is
	// about 990, 990^0.1 is about 1.99, so with vc = 540 the height is about 216 / 1.99, roughly
	// 108 px; at 50000 m it is about 73 px.
	final float textSize = (float) Math.pow(1f / 
		((float) Math.max(0, ((planeDistance - CLOSE_POINT) / 
			     (FAR_POINT * 1f - CLOSE_POINT * 1f))) * FAR_POINT), 0.1) * (0.4f * vc);
	// A fresh scaled bitmap is made for each draw and recycled right after, so nothing holds it
	// between frames.
	scaledPlacemarkBitmap = Bitmap.createScaledBitmap(markerBitmap, 
							  (int)(bitmapRatio * textSize), 
							  (int)textSize, false);

	// Centred horizontally on xx + hc, with its bottom edge on the projected point vc + viewYy.
	canvas.drawBitmap(scaledPlacemarkBitmap, 
			  (int)(xx + hc - 0.5 * textSize * bitmapRatio), 
			  (int)(vc + viewYy - textSize), 
			  getPaint(hc));
	scaledPlacemarkBitmap.recycle();

	//draw text background
        getPaint(hc).getTextBounds(name.toUpperCase(), 0, name.length(), boundRect);
        // The background starts from the name's bounds and is extended downward by 5 px plus 1.2
        // name heights to leave room for the distance line.
        textBckRect.set(boundRect.left, boundRect.top, boundRect.right, 
                        (int)(boundRect.bottom + 5 + boundRect.height() * 1.2));
        //measure distance text
        String distanceString = getDistanceString(planeDistance);
	getDistancePaint(hc).getTextBounds(distanceString, 0, distanceString.length(), boundRect);
        // Widens the background when the distance text is wider than the name.
        if (boundRect.width() > textBckRect.width()) {
          //second text is bigger
          textBckRect.set(boundRect.left, textBckRect.top, 
                          boundRect.right, textBckRect.bottom);
        }
        // Adds 10 px of horizontal and 5 px of vertical padding.
        textBckRect.set(textBckRect.left - 10, textBckRect.top - 5, 
                        textBckRect.right + 10, textBckRect.bottom + 5);
        // Centres the box on xx + hc; the vertical shift uses the distance text's height because
        // boundRect now holds those bounds.
        textBckRect.offset((float)(xx + hc - 0.5 * (textBckRect.width() - 20)), 
                           boundRect.height() + (vc + viewYy));
        canvas.drawRoundRect(textBckRect, 10, 10, getBackFillPaint(hc));
        canvas.drawRoundRect(textBckRect, 10, 10, getBackStrokePaint(hc));

	//draw two texts
	//first text
	synchronized (PAINT) {
	    // The name's baseline sits one name-height below the projected point.
	    getPaint(hc).getTextBounds(name.toUpperCase(), 0, name.length(), boundRect);
	    canvas.drawText(name.toUpperCase(), xx + hc, boundRect.height() * 1f + (vc + viewYy), getPaint(hc));
	}

	//second text
	synchronized (DISTANCE_PAINT) {
	    // Keeps the name height before boundRect is overwritten with the distance bounds, since
	    // the second baseline depends on both.
	    final int textHeight = boundRect.height();
	    getDistancePaint(hc).getTextBounds(distanceString, 0, distanceString.length(), boundRect);
	    canvas.drawText(distanceString, xx + hc, (float)(vc + viewYy + textHeight * 1.2 + boundRect.height() * 1f), getDistancePaint(hc));
	}
    }

    private String getDistanceString(double planeDistance) {
	// Formatting, including the unit, is delegated to MetricConverter.
	return MetricConverter.outputNiceDistanceString(planeDistance);
    }

    /**
     * Inner (non-static) class, so callers need an outer GeoMarker instance to create it; the
     * outer instance plays no part in the ordering. Names compare with case-sensitive String
     * ordering.
     */
    public class NameComparator implements Comparator<GeoMarker> {
	@Override
	    public int compare(GeoMarker s, GeoMarker s2) {
            return s.getName().compareTo(s2.getName());
        }
    }

    public class DateAddedComparator implements Comparator<GeoMarker> {
	@Override
	    public int compare(GeoMarker s, GeoMarker s2) {
            // Markers without a date sort before any dated marker.
            if (s.getDateAdded() == null && s2.getDateAdded() == null) {
                return 0;
            } else if (s.getDateAdded() == null && s2.getDateAdded() != null) {
                return -1;
            } else if (s.getDateAdded() != null && s2.getDateAdded() == null) {
                return 1;
            } else {
                return s.getDateAdded().compareTo(s2.getDateAdded());
            }
        }
    }

    public class DistanceComparator implements Comparator<GeoMarker> {
	@Override
	    public int compare(GeoMarker s, GeoMarker s2) {
            // Unknown (negative) distances sort before measured ones.
            if (s.getDistance() < 0 && s2.getDistance() < 0) {
                return 0;
            } else if (s.getDistance() < 0 && s2.getDistance() >= 0) {
                return -1;
            } else if (s.getDistance() >= 0 && s2.getDistance() < 0) {
                return 1;
            } else {
                return Double.compare(s.getDistance(), s2.getDistance());
            }
        }
    }
}
