package prinenix.geocam.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import prinenix.geocam.GeoCam;
import prinenix.geocam.geomarker.Triangulate;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;

/**
 * Overlay drawn on top of the map: range circles around the current position,
 * the viewing direction, a crosshair and the coordinates of the map centre
 * together with the distance to the current position.
 */
public class MapOverlayView extends SurfaceView implements SurfaceHolder.Callback {
	
	// View elements
	private SurfaceHolder surfaceHolder = null;
	private volatile boolean run = true;
	private Thread updateThread;
	/**
	 * Target frame period in milliseconds; 1000 / 30 is about 33.3, so modulateFps sleeps for
	 * whatever is left of that period after each frame.
	 */
	private final double frameDuration = (1E3 / 30); //  1 / 30FPS (in ms)
	private long lastFrameMillis;
	
	// Paint tools
	private final Paint circlePaint;
	private final Paint textPaint;
	private final Paint shadowPaint;
	private final Paint viewPaint;
	private final Paint dataTextPaint;
	private final Paint gridPaint;
	
	// Map contexts
	private Projection projection;			// 2D-projection to screen
	private GMapsActivity mapsActivity;		// mapsActivity instance
	private GoogleMap googleMap;			// google map instance
	private CameraPosition camPosition;		// object describing a 3d position of the camera
	/**
	 * Read by the refresh thread without synchronization; until initialize() sets it, frames are
	 * only cleared and nothing depending on the map is drawn.
	 */
	private boolean initialized = false;	// set to true as the view is ready to draw
	
	// Logging
	private long lastLogFps = System.currentTimeMillis();
	private boolean logFps = true;
	private int frameCount = 0;
	

	/**
	 * Creates the overlay view.
	 * @param context
	 */
	public MapOverlayView (Context context) {
		super(context);
		GeoCam.LogEvent("Creating new MapOverlayView");
		
		// Place the surface on top of the window so that it is drawn over the map
		this.setZOrderOnTop(true);
		
		// View holder enables drawing directly to canvas; transparent format lets the map show through
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		
		// Initialize paints
		circlePaint = new Paint();
		textPaint = new Paint();
		shadowPaint = new Paint();
		viewPaint = new Paint();
		dataTextPaint = new Paint();
		gridPaint = new Paint();
		
		// Common paint
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setARGB(255, 200, 100, 0);
		circlePaint.setStrokeWidth(3);
		circlePaint.setAntiAlias(true);
		
		// Text paint
		textPaint.setARGB(255, 200, 100, 0);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// Shadow paint
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setARGB(125, 0, 0, 0);
		shadowPaint.setAntiAlias(true);
		
		// View paint
		viewPaint.setStyle(Paint.Style.FILL);
		viewPaint.setAntiAlias(true);
		viewPaint.setARGB(80, 120, 120, 255);
		
		// Grid paint
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setARGB(255, 230, 230, 230);
		gridPaint.setStrokeWidth(2);
		gridPaint.setAntiAlias(true);
		
		// Data text paint
		dataTextPaint.setARGB(255, 230, 230, 230);
		dataTextPaint.setAntiAlias(true);
		dataTextPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	// Initialize references to MapsActivity
	public void initialize (GMapsActivity mapsActivity, GoogleMap googleMap) {
		this.mapsActivity = mapsActivity;
		this.googleMap = googleMap;
		
		// Get a 2D projection that maps coordinates of the map to the screen
		this.projection = this.googleMap.getProjection();
		this.camPosition = this.googleMap.getCameraPosition();
		
		// Get display size
		Point size = new Point();
		mapsActivity.getWindowManager().getDefaultDisplay().getSize(size);
		// Set text size
		textPaint.setTextSize(size.y * 0.05F);
		dataTextPaint.setTextSize(size.y * 0.03F);
		
		this.initialized = true;
	}
	
	public void startRefreshThread () {
		GeoCam.LogEvent("Starting maps refresh thread");
		// Only one refresh thread may run at a time; a living one is stopped and joined before the
		// next is created.
		if (this.updateThread != null && this.updateThread.isAlive()) {
			this.stopRefreshThread();
		}
		
		this.run = true;
		this.updateThread = new Thread() {
			public void run() {
				while (run) {
					// Refresh projection and camera position on the UI thread
					if (initialized) {
						// GoogleMap may only be queried on the UI thread, so the refresh is posted
						// there and this thread carries on drawing with the previous values until
						// it runs.
						mapsActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Under the view's lock, which doDraw holds, so a frame reads one
								// camera state.
								synchronized (MapOverlayView.this) {
									projection = googleMap.getProjection();
									camPosition = googleMap.getCameraPosition();
								}
							}
						});
					}
					
					// Limit the frame rate
					modulateFps();
					Canvas c = null;
					try {
						surfaceHolder = getHolder();
						// lockCanvas returns null while the surface is not ready; such frames are
						// skipped but still pass through the finally block and the FPS count.
						c = surfaceHolder.lockCanvas();
						if (c != null) {					
							synchronized (surfaceHolder) {
								// Make canvas transparent
								c.drawColor(Color.TRANSPARENT, 
										PorterDuff.Mode.CLEAR);
								// Draw only if everything is initialized
								if (initialized) {
									doDraw(c);
								}
							}
						}
					} catch (Exception e) {
						GeoCam.LogException(e);
					} finally {
						try {
							// Each canvas that was locked must be unlocked and posted, including
							// when doDraw throws, or the surface stays locked.
							if ((surfaceHolder != null) && (c != null)) {
								surfaceHolder.unlockCanvasAndPost(c);
							}
						} catch (Exception e) {
							GeoCam.LogException(e);
						}
						
						// Log FPS
						if (logFps) {
							frameCount += 1;
							if (System.currentTimeMillis() - lastLogFps > 1000) {
								GeoCam.LogInfo("FPS: " + frameCount);
								frameCount = 0;
								lastLogFps = System.currentTimeMillis();
							}
						}
					}
				}
			}
		};
		this.updateThread.start();
	}
	
	private void modulateFps () {
		// Sleeps at least 1 ms when the frame came early, e.g. 33.3 - 20 ms elapsed gives
		// floor(13.3) = 13 ms; a late frame does not sleep.
		if (System.currentTimeMillis() - lastFrameMillis < frameDuration) {
			long sleepTime = Math.max(
					1,
					(int) Math.floor(frameDuration - (System.currentTimeMillis() - lastFrameMillis)));
			try { Thread.sleep(sleepTime); } catch (Exception e) { }
		}
		lastFrameMillis = System.currentTimeMillis();

	}
	
	public void stopRefreshThread () {
		GeoCam.LogEvent("Stopping refresh thread");
		// This is the flag the loop tests; it is volatile, so the refresh thread sees it at once.
		this.run = false;
		boolean retry = true;
		// Polls every 50 ms until the thread has ended, which blocks the caller (the surface
		// callback thread) for up to one frame plus the poll interval.
		while (retry) {
			try { Thread.sleep(50); } catch (InterruptedException e) { GeoCam.LogException(e); }
			// Wait until the refresh thread is dead
			if (!this.updateThread.isAlive()) {
				retry = false;
			}
		}
		// The flag is restored only after the old thread is dead, so a later start can reuse it
		// without waking the stopped loop.
		this.run = true;
	}
	
	public synchronized void doDraw (Canvas canvas) {
		LatLng centralPosition;
		// Map centre, which sits under the crosshair; the lat/lon text and the distance refer to
		// this point, not to the marker.
		centralPosition = camPosition.target;
		
		LatLng markerPos = mapsActivity.getCurrentPosition();
		
		// Nothing is drawn, not even the border and crosshair, until the activity has a current
		// position.
		if (markerPos != null) {
			Point circleCenter = projection.toScreenLocation(markerPos);
			// Get the ground resolution for the current zoom level
			double metersPerPixel = this.getMetersPerPixel(markerPos.latitude, camPosition.zoom);
			// Distance covered by 15% of the canvas height, in user units
			double maxRadiusUserUnits = MetricConverter.metersToUser(canvas.getHeight()*metersPerPixel * 0.15);
			// Round the circle spacing down: below 10 units use 5, otherwise round down to
			// tens, hundreds or thousands depending on the magnitude (at least 5)
			double userCircleThickness;
			// Rounding down keeps three rings inside about 45% of the canvas height; 75 rounds to
			// 70, 450 to 400, 2300 to 2000.
			if (maxRadiusUserUnits < 10) {
				userCircleThickness = 5;
			} else if (maxRadiusUserUnits < 101) {
				userCircleThickness =  Math.max(5, Math.floor(maxRadiusUserUnits / 10) * 10);
			} else if (maxRadiusUserUnits < 1001) {
				userCircleThickness = Math.max(5, Math.floor(maxRadiusUserUnits / 100) * 100);
			} else {
				userCircleThickness = Math.max(5, Math.floor(maxRadiusUserUnits / 1000) * 1000);
			}
			// Convert the thickness to meters (SI units)
			double thicknessInMeters = MetricConverter.userToMeters(userCircleThickness);
			// Convert the thickness to pixels
			float pixelCircleThickness = (float) (thicknessInMeters/metersPerPixel);

			// Draw three range circles around the current position
			canvas.drawCircle(circleCenter.x, circleCenter.y, pixelCircleThickness, circlePaint);
			canvas.drawCircle(circleCenter.x, circleCenter.y, 2*pixelCircleThickness, circlePaint);
			canvas.drawCircle(circleCenter.x, circleCenter.y, 3*pixelCircleThickness, circlePaint);
			
			// Draw text w/ distance units
			String text1 = (int) userCircleThickness + MetricConverter.unitString;
			String text2 = (int) (2*userCircleThickness) + MetricConverter.unitString;
			String text3 = (int) (3*userCircleThickness) + MetricConverter.unitString;
			
			Rect textRect1 = new Rect();
			Rect textRect2 = new Rect();
			Rect textRect3 = new Rect();

			textPaint.getTextBounds(text1, 0, text1.length(), textRect1);
			textPaint.getTextBounds(text2, 0, text2.length(), textRect2);
			textPaint.getTextBounds(text3, 0, text3.length(), textRect3);
			
			Point textPosition1 = new Point(circleCenter);
			Point textPosition2 = new Point(circleCenter);
			Point textPosition3 = new Point(circleCenter);
			
			// Apply offset which is -r - 0.5*h (r = radius, h = height of the text) - margin
			textPosition1.offset(
					0, 
					(int) ((-pixelCircleThickness) - 0.5 * textRect1.height() - 10));
			textPosition2.offset(
					0,
					(int) ((-2 * pixelCircleThickness) - 0.5 * textRect2.height() - 10));
			textPosition3.offset(
					0,
					(int) ((-3 * pixelCircleThickness) - 0.5 * textRect3.height() - 10));
			
			// Label backgrounds are drawn before the text so the text stays on top, with a 5 px
			// pad around the text bounds.
			canvas.drawRoundRect(
					new RectF(
							(float) (textPosition1.x - 5 - 0.5*textRect1.width()),
							(float) (textPosition1.y - 5 - 0.5*textRect1.height()),
							(float) (textPosition1.x + 5 + 0.5*textRect1.width()),
							(float) (textPosition1.y + 5 + 0.5*textRect1.height())),
					5f,
					5f,
					shadowPaint);
			canvas.drawRoundRect(
					new RectF(
							(float) (textPosition2.x - 5 - 0.5*textRect2.width()),
							(float) (textPosition2.y - 5 - 0.5*textRect2.height()),
							(float) (textPosition2.x + 5 + 0.5*textRect2.width()),
							(float) (textPosition2.y + 5 + 0.5*textRect2.height())),
					5f,
					5f,
					shadowPaint);
			canvas.drawRoundRect(
					new RectF(
							(float) (textPosition3.x - 5 - 0.5*textRect3.width()),
							(float) (textPosition3.y - 5 - 0.5*textRect3.height()),
							(float) (textPosition3.x + 5 + 0.5*textRect3.width()),
							(float) (textPosition3.y + 5 + 0.5*textRect3.height())),
					5f,
					5f,
					shadowPaint);
			// With center alignment x is the middle of the label; adding half the text height puts
			// the baseline so the text is roughly centred vertically on textPosition.
			canvas.drawText(text1, textPosition1.x, (float) (textPosition1.y + 0.5*textRect1.height()), textPaint);
			canvas.drawText(text2, textPosition2.x, (float) (textPosition2.y + 0.5*textRect2.height()), textPaint);
			canvas.drawText(text3, textPosition3.x, (float) (textPosition3.y + 0.5*textRect3.height()), textPaint);
			
			// Draw the field of view as a 50 degree sector around the compass bearing
			float bearing = mapsActivity.getCompass();
			// The sector reaches slightly past the outer ring (3 * spacing).
			double viewRadius = pixelCircleThickness * 3.2;
			RectF bandInfo = new RectF(
					(float) (circleCenter.x - viewRadius),
					(float) (circleCenter.y - viewRadius),
					(float) (circleCenter.x + viewRadius),
					(float) (circleCenter.y + viewRadius));
			// This path is not used for drawing
			Path bandPath = new Path();
			
			bandPath.moveTo(circleCenter.x, circleCenter.y);
			canvas.drawArc(
					bandInfo, 
					bearing - 25 - 90, 
					50, 
					true, 
					viewPaint);
			
			// Draw border and crosshair
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), gridPaint);
			canvas.drawLine((float) (0.5 * canvas.getWidth()), 0, (float) (0.5 * canvas.getWidth()), canvas.getHeight(), 
					gridPaint);
			canvas.drawLine(0, (float) (0.5 * canvas.getHeight()), canvas.getWidth(), (float) (0.5 * canvas.getHeight()),
					gridPaint);
			
			// Draw data text
			String latText = "lat: " + GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(centralPosition.latitude);
			String lonText = "lon: " + GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(centralPosition.longitude);
			String distText = "dist: " + MetricConverter.outputNiceDistanceString(
					SphericalUtil.computeDistanceBetween(markerPos, centralPosition));
			Rect latBbRect = new Rect();
			Rect lonBbRect = new Rect();
			Rect distBbRect = new Rect();
			dataTextPaint.getTextBounds(latText, 0, latText.length(), latBbRect);
			dataTextPaint.getTextBounds(lonText, 0, lonText.length(), lonBbRect);
			dataTextPaint.getTextBounds(distText, 0, distText.length(), distBbRect);
			
			// The data box fits the widest and tallest of the three lines, so its size follows the
			// current text.
			float width = Math.max(latBbRect.width(), Math.max(lonBbRect.width(), distBbRect.width()));
			float height = Math.max(latBbRect.height(), Math.max(lonBbRect.height(), distBbRect.height()));
			
			// Draw three-row rectangle
			canvas.drawRoundRect(
					new RectF(
							5,
							5,
							(float) (5 + 1.2*width),
							8 + 5*height
					), 5f, 5f, shadowPaint);
			
			// Draw text lines
			canvas.drawText(latText, (float) (5 + 0.1*width), (float) (5 + 1.5*height), dataTextPaint);
			canvas.drawText(lonText, (float) (5 + 0.1*width), (float) (5 + 3*height), dataTextPaint);
			canvas.drawText(distText, (float) (5 + 0.1*width), (float) (5 + 4.5*height), dataTextPaint);
		}
	}

	/**
	 * Get a metersPerPixel value for a given latitude
	 * @param latitude of a marker for a certain zoom level
	 * @param zoomLevel (5 - world, 10 - city, 15 - streets, 20 - buildings)
	 * @return ground distance in meters covered by one pixel
	 */
	private double getMetersPerPixel (double latitude, double zoomLevel) {
		// Web Mercator ground resolution: 256 px world tile at zoom 0, scaled by 2^zoom and by
		// cos(latitude); at the equator and zoom 0 this is about 156 km per pixel.
		return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * Triangulate.RT/(Math.pow(2, zoomLevel) * 256);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Initialize refresh thread
		this.startRefreshThread();
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Drawing must stop before the surface goes away; this returns only after the refresh
		// thread has ended.
		this.stopRefreshThread();
	}
}
