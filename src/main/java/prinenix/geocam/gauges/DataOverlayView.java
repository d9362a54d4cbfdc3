/*
 * Draws a transparent overlay of gauges above other views, either over and over from a background
 * refresh thread or once onto a picture canvas. The surface callbacks start and stop the refresh
 * thread, which locks the holder's canvas, clears it and lets every gauge in the list draw itself,
 * paced to about 31 frames per second. Sensor, GPS, altitude and g-force readings are passed to
 * all gauges through the setters, and each gauge keeps what it needs. Picture rendering takes the
 * same holder lock as the refresh thread and puts the gauges in chunk mode only for the length of
 * one draw call.
 */
package prinenix.geocam.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.geomarker.MarkerView;
import prinenix.geocam.video.GeoCoord;

public class DataOverlayView extends SurfaceView implements SurfaceHolder.Callback {

    // frame period in milliseconds for about 31 FPS
    private final double frameDuration = 32.25806451612903;

    private List<IGauge> gauges = new ArrayList<IGauge>();
    /**
     * Written by the UI thread and read by the refresh thread; volatile so the loop sees a stop at
     * once.
     */
    private volatile boolean run = true;
    /**
     * Set true only once the surface exists and false before it is destroyed; while false, the
     * refresh loop locks no canvas.
     */
    private volatile boolean canDraw = false;
    private Thread updateThread;

    private CompassGauge compassGauge;
    private InclinaisonGauge inclinaisonGauge;
    private ElevationGauge elevationGauge;
    private MarkerView markerView;
    private Cursor cursor;

    /**
     * Width-to-height ratio of the content below the overlay; 0, the default, leaves the canvas
     * unscaled.
     */
    private float targetDisplayRatio;

    /**
     * Time when the previous refresh pass ended, used to pace the next one.
     */
    private long lastFrameMillis;

    /**
     * The chunk settings are passed to every gauge at the start of each picture draw and reset
     * afterwards.
     */
    private boolean isChunkProcessingMode = false;
    private int chunksTotalHeight = 0;
    private int chunksTotalWidth = 0;

    SurfaceHolder surfaceHolder = null;

    public DataOverlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        GeoCam.LogEvent("Creating new DataOverlayView");

        // Puts the surface above the window, and the transparent format lets what is below show
        // through the cleared pixels.
        setZOrderOnTop(true);

        // The surface callbacks below start and stop the refresh thread.
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        compassGauge = new CompassGauge(context);
        inclinaisonGauge = new InclinaisonGauge(context);
        elevationGauge = new ElevationGauge(context);
        markerView = new MarkerView(context);
        cursor = new Cursor(context);

        // gauges are drawn in this order
        gauges.add(markerView);
        gauges.add(compassGauge);
        gauges.add(elevationGauge);
        gauges.add(inclinaisonGauge);
        gauges.add(new PositionIndicator(context));
        gauges.add(new ForceGauge());
        // Added last, so the cursor is painted over every other gauge.
        gauges.add(cursor);

    }

    /**
     * Searches the list by type because no field holds this gauge; returns the first match, or
     * null if there is none.
     */
    public PositionIndicator getPositionIndicator()
    {
        for (IGauge g : gauges)
        {
            if (g instanceof  PositionIndicator)
                return (PositionIndicator) g;
        }

        return null;
    }

    public ForceGauge getForceGauge()
    {
        for (IGauge g : gauges)
        {
            if (g instanceof  ForceGauge)
                return (ForceGauge) g;
        }

        return null;
    }

    public CompassGauge getCompassGauge() {return compassGauge; }
    public ElevationGauge getElevationGauge() { return elevationGauge; }
    public InclinaisonGauge getInclinaisonGauge() { return inclinaisonGauge; }
    public MarkerView getMarkerView() { return markerView; }
    public Cursor getCursor() { return cursor; }

    /**
     * Runs on the refresh thread with the holder locked; the ratio scale is applied before
     * clearing, so every gauge draws in the scaled space.
     */
    public void drawRefreshThread(Canvas canvas)
    {
        if (targetDisplayRatio != 0)
            convertCanvasToSpecificRatio(canvas);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (IGauge gauge : gauges) {
            gauge.doDraw(canvas);
        }
    }

    /**
     * FPS logging state used only by the refresh thread; frameCount counts loop passes, including
     * passes that locked no canvas.
     */
    private boolean logFps = true;
    private long lastLogFps = System.currentTimeMillis();
    private int frameCount = 0;

    /**
     * Renders the overlay onto a picture canvas using the given angles instead of live sensor
     * values. offsetX and offsetY shift every gauge, which lets chunks of a large image be drawn
     * with offsets.
     */
    public void draw(Canvas canvas, int offsetX, int offsetY, float azimuth, float roll, float pitch)
    {

        for (IGauge gauge : gauges) {
            gauge.setChunkMode(isChunkProcessingMode, chunksTotalWidth, chunksTotalHeight);
        }

        // This is the same holder object the refresh thread locks, so a picture render never
        // overlaps a live frame.
        synchronized (getHolder()) {
            // first draw everything except the compass, elevation and inclination gauges
            for (IGauge gauge : gauges) {
                if (gauge instanceof CompassGauge)
                    continue;
                else if (gauge instanceof ElevationGauge)
                    continue;
                else if (gauge instanceof InclinaisonGauge)
                    continue;
                else if (gauge instanceof Cursor) {

                    // Locked so the temporary full-canvas setting and the given bearing are
                    // applied and drawn as one step; the full-canvas setting is switched off again
                    // afterwards.
                    Cursor cursor = (Cursor) gauge;

                    synchronized (cursor) {
                        cursor.setUseEntireCanvasForElevAndTime(true);
                        cursor.setBearing(pitch, roll, azimuth);
                        cursor.doDraw(canvas, offsetX, offsetY);
                        cursor.setUseEntireCanvasForElevAndTime(false);
                    }
                }
                else if (gauge instanceof PositionIndicator)
                {
                    // The GPS image is switched off for this picture only and switched back on for
                    // live frames.
                    PositionIndicator p = (PositionIndicator) gauge;
                    p.setDrawGpsImage(false);
                    p.doDraw(canvas, offsetX, offsetY);
                    p.setDrawGpsImage(true);
                }
                else
                    gauge.doDraw(canvas, offsetX, offsetY);
            }

            GeoCam.LogInfo("drawing gauges for picture augment");

            // then draw the compass, elevation and inclination gauges with the given values
            compassGauge.doDraw(canvas, offsetX, offsetY, azimuth);
            elevationGauge.doDraw(canvas, offsetX, offsetY, pitch);
            inclinaisonGauge.doDraw(canvas, offsetX, offsetY, roll);

        }

        // Returns every gauge to whole-canvas sizing, so later live frames are not laid out for
        // the picture size.
        for (IGauge gauge : gauges) {
            gauge.setChunkMode(false, 0, 0);
        }
    }

    public void setUnderlyingRatio(float r)
    {
        targetDisplayRatio = r;
    }

    /**
     * Shrinks one axis about the centre so that drawing fits the target ratio. Example: a
     * 1920x1080 canvas (ratio 1.78) with a 4/3 target gives sx 0.75 and sy 1.33, which is capped
     * to 1, so the gauges fill the middle 1440 pixels of the width.
     */
    private void convertCanvasToSpecificRatio(Canvas canvas)
    {
        float w = canvas.getWidth();
        float h = canvas.getHeight();

        float currentRatio = w / h;

        float sx = targetDisplayRatio / currentRatio;
        float sy = currentRatio / targetDisplayRatio;

        sx = Math.min(1, sx);
        sy = Math.min(1, sy);


        float px = w / 2;
        float py = h / 2;

        // scale matrix, because we want to maximise the size of the canvas within the confines of the display
        canvas.scale(sx, sy, px, py);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        // The thread starts before canDraw is set, so its first passes skip drawing until the next
        // line runs.
        startRefreshThread();
        canDraw = true;
    }

    private void startRefreshThread() {

        GeoCam.LogEvent("Starting refresh thread");

        // Only one loop may draw, so a thread that is still alive is stopped and waited on first.
        if (updateThread != null && updateThread.isAlive()) {
            stopRefreshThread();
        }

        run = true;

        updateThread = new Thread() {
            public void run() {

                Canvas canvas = null;

                while (run) {
                    try {

                        surfaceHolder = getHolder();
                        // A continue still runs the finally block, so the pass is still paced and
                        // posts nothing.
                        if (!canDraw)
                            continue;

                        // Lock the canvas to be edited. Unless canvas is null
                        // (eg. before initialisation) it will never do
                        // this waiting by default

                        canvas = surfaceHolder.lockCanvas();

                        // prevent exception thrown by drawing before initialisation
                        if (canvas == null) {
                            continue;
                        }

                        synchronized (surfaceHolder) {
                            drawRefreshThread(canvas);
                        }
                    } catch (Exception e) {
                        GeoCam.LogException(e);
                    } finally {
                        // Unlocks the canvas ready to be rendered.
                        try {
                            // Posts only a canvas that this pass actually locked.
                            if (surfaceHolder != null && canvas != null) {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        } catch (Exception e) {
                            GeoCam.LogException(e);
                        }
                        // Posted once; a later pass that locks nothing must not post it again.
                        canvas = null;

                        if (logFps)
                        {
                            frameCount++;

                            if (System.currentTimeMillis() - lastLogFps > 1000)
                            {
                                GeoCam.LogInfo("FPS: " + frameCount);
                                frameCount = 0;
                                lastLogFps = System.currentTimeMillis();
                            }
                        }

                        // Limit the frame rate to about 31 FPS
                        if (System.currentTimeMillis() - lastFrameMillis < frameDuration) {
                            // Sleeps for the rest of the frame period. Example: a pass that ends
                            // 10 ms after the previous one gives floor(32.26 - 10) = 22 ms; the
                            // sleep is never shorter than 1 ms.
                            int duration = (int) Math.floor(frameDuration - (System.currentTimeMillis() - lastFrameMillis));
                            duration = Math.max(1, duration);

                            try {
                                Thread.sleep(duration);
                            } catch (Exception e) {
                            }
                        }

                        lastFrameMillis = System.currentTimeMillis();
                    }
                }
            }
        };

        updateThread.start();
    }

    /**
     * Clears run, then checks every 50 ms until the refresh thread has ended, and the caller stays
     * blocked meanwhile.
     */
    private void stopRefreshThread()
    {
        GeoCam.LogEvent("Stopping refresh thread");
        run = false;
        boolean s = false;
        while (s == false){

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                GeoCam.LogException(e);
            }

            if (updateThread != null && updateThread.isAlive())
                continue;

            s = true;

        }

        run = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

        // stop drawing before the surface goes away
        canDraw = false;

        // Returns only after the thread has left its loop, whose finally block posts any canvas it
        // locked.
        stopRefreshThread();
    }

    /**
     * Each setter passes the reading to all gauges, and each gauge decides which values it keeps.
     */
    public void setGForce(double gForce) {
        for (IGauge gauge : gauges) {
            gauge.setGForce(gForce);
        }
    }

    public void setBearings(float elevation, float inclination, float orientation) {
        for (IGauge gauge : gauges) {
            gauge.setBearing(elevation, inclination, orientation);
        }
    }

    public void setGps(double lat, double lon, float accuracy, double speed) {
        for (IGauge gauge : gauges) {
            gauge.setGps(lat, lon, accuracy, speed);
        }
    }

    public void setAltitude(double altitude) {
        for (IGauge gauge : gauges){
            gauge.setAltitude(altitude);
        }

    }

    public void updateFromCoords(GeoCoord coord)
    {
        // Replays a recorded coordinate: pre is passed as the GPS accuracy, speed as 0, and the
        // timestamp goes only to the cursor.
        setBearings((float) coord.elevation, (float) coord.inclinaison, (float) coord.orientation);
        setGps(coord.lat, coord.lon, (float) coord.pre, 0);
        setAltitude(coord.alt);
        cursor.setCurrentTime(new Date(coord.timeStamp));
    }

    public void setStaticBitmaps(ImageView iv)
    {
        // Relies on the PositionIndicator that the constructor adds to the list.
        getPositionIndicator().setStaticImageView(iv);
    }

    /**
     * The totals are stored only when chunk mode is enabled; disabling it keeps the old values,
     * which reach the gauges only together with the flag in draw.
     */
    public void setChunkProcessingMode(boolean doChunkProcessing, int totalWidth, int totalHeight)
    {
        this.isChunkProcessingMode = doChunkProcessing;

        if (isChunkProcessingMode) {
            chunksTotalHeight = totalHeight;
            chunksTotalWidth = totalWidth;
        }
    }
}
