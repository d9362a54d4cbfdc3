/*
 * Draws a camera overlay made of a crosshair and a tilting target box, with optional slope and
 * heading readouts, a date/time block and an altitude block. The setters store sensor values in
 * fields: setBearing stores the angles, setGps and setAltitude store the position, and
 * setCurrentTime stores a fixed time. The four-argument doDraw reads those fields and splits the
 * drawing area into three clipped regions. It fills them in order with the three-argument doDraw,
 * drawTime and drawElev. Colors, typeface and visibility flags are read from static
 * GaugeStyleManager values on every draw. Each paint is created once and reconfigured per frame.
 */
package prinenix.geocam.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import prinenix.geocam.R;
import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.util.AltitudeCorrector;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;

/**
 * An instance must be constructed before any drawing, because the constructor sets the shared
 * static density that the target offset depends on.
 */
public class Cursor implements IGauge {

    /**
     * Picks the target's half-size as a fraction of clip height: LARGE 0.35, MEDIUM 0.20, SMALL
     * 0.15. LINE uses 0.25 with zero width, so only a tilted segment is drawn, and NO_BOX skips
     * the target.
     */
    public enum BoxSizes
    {
        LARGE_BOX,
        MEDIUM_BOX,
        SMALL_BOX,
        LINE,
        NO_BOX
    }


    /**
     * When chunk mode is on, doDraw sizes its regions from chunksWidth and chunksHeight instead of
     * the canvas. The offsets then place the gauge inside one part of a larger canvas.
     */
    private boolean     isChunkMode = false;
    private int     	chunksWidth = 0, chunksHeight = 0;
    private boolean useCurrentTime = true;

    /**
     * Static, so every instance shares it, and the most recent constructor call wins; it stays at
     * -1 until a Cursor has been constructed.
     */
    private static float mDpi = -1;

    private static float focal = 1;

    /**
     * These angles are in degrees, as passed to setBearing, and the four-argument doDraw reads
     * them each frame.
     */
    private float	elevation, orientation, inclinaison;
    /**
     * An altitude of exactly 0 hides the altitude readout in drawElev.
     */
    private double 	latitude, longitude, altitude;
    private Date cTime;
    /**
     * Cached formatted strings that drawTime refreshes and draws.
     */
    private String dateString;
    private String timeString;
    /**
     * When true, the time and altitude blocks move to the bottom corners of the full area instead
     * of sitting inside the lower corners of the cursor region.
     */
    private boolean useEntireCanvasForElevAndTime = false;

    private float getDpi()
    {
        return mDpi;
    }


    /**
     * Field initializers run before this body, so the paints already exist here; only settings
     * that never change per frame are set. Size-dependent settings are applied during drawing.
     */
    public Cursor(Context context) {

        paint.setStyle(Paint.Style.STROKE);
        pCursor.setAntiAlias(true);
        pCursor.setTextSize(18);
        pCursor.setStyle(Paint.Style.STROKE);
        boxFillPaint.setARGB(150, 0, 0, 0);
        boxFillPaint.setTextAlign(Paint.Align.CENTER);
        boxFillPaint.setAntiAlias(true);
        boxFillPaint.setTextSize(16);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextSize(16);

        paint.setAntiAlias(true);
        paint.setFakeBoldText(false);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setFakeBoldText(false);

        pCursor.setTextAlign(Paint.Align.CENTER);

        elevString = context.getResources().getString(R.string.altitude);

        // Date and time formats come from the device's locale and 12/24-hour settings.
        dateDf = android.text.format.DateFormat.getDateFormat(context);
        timeDf = android.text.format.DateFormat.getTimeFormat(context);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(false);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Overwrites the static density for every instance.
        mDpi = metrics.densityDpi;
    }


    @Override
    public void	setChunkMode(boolean flag, int width, int height) {
        isChunkMode = flag;
        chunksHeight = height;
        chunksWidth = width;
    }


    @Override
    public void doDraw(Canvas canvas) {
        doDraw(canvas, 0, 0);
    }


    @Override
    public void doDraw(Canvas canvas, int offsetX, int offsetY) {
        float width = 0;
        float height = 0;

        // Example: a 1000 by 800 area gives a cursor region of x 200..800 and y 160..640. The
        // default time region is 600..800 by 480..640, and the default altitude region is 200..400
        // by 480..640. With the full-area layout, they become 800..1000 by 656..784 and 0..200 by
        // 656..784.
        if (isChunkMode) {
            width = chunksWidth;
            height = chunksHeight;
        } else {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }

        // clipRect intersects with the current clip, so without the matching restore the next
        // region would be cut down by this one and could end up empty.
        canvas.save(); //Import! Or you shot yourself in the foot. Don't want that.
        canvas.clipRect(width*0.2f + offsetX,
                height*0.2f + offsetY,
                width*0.8f + offsetX,
                height*0.8f + offsetY);
        // Passes the stored angles on, so the same routine can also be called with other values.
        doDraw(canvas, inclinaison, elevation);
        canvas.restore();


        canvas.save(); //Import! Or you shot yourself in the foot. Don't want that.
        if (useEntireCanvasForElevAndTime)
        {
            canvas.clipRect(width*0.8f + offsetX,
                    height*0.82f + offsetY,
                    width + offsetX,
                    height*0.98f + offsetY);
        }
        else
        {
            canvas.clipRect(width*0.6f + offsetX,
                    height*0.6f + offsetY,
                    width*0.8f + offsetX,
                    height*0.8f + offsetY);
        }
        drawTime(canvas);
        canvas.restore();

        canvas.save(); //Import! Or you shot yourself in the foot. Don't want that.
        if (useEntireCanvasForElevAndTime)
        {

            canvas.clipRect(offsetX,
                    height*0.82f + offsetY,
                    width*0.2f + offsetX,
                    height*0.98f + offsetY);
        }
        else
        {
            canvas.clipRect(width*0.2f + offsetX,
                    0.6f*height + offsetY,
                    width*0.4f + offsetX,
                    0.8f*height + offsetY);
        }
        drawElev(canvas);
        canvas.restore();

    }

    /**
     * Records when drawTime last read the clock; starting at 0 forces a refresh on the first draw.
     */
    private long    lastUpdateMillis = 0;

    /**
     * Draws the cursor and, when enabled, the numeric values inside the current clip bounds.
     */
    public synchronized void doDraw(Canvas canvas, float inclinaison, float elevation) {
        // All geometry is relative to the clip bounds, so the method draws into whatever region
        // the caller clipped.
        final Rect bounds = canvas.getClipBounds();
        final float width = bounds.width();
        final float height = bounds.height();
        final float xLeft = bounds.left;
        final float yTop = bounds.top;

        paint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
        // The stroke is 0.5% of the clip width, so a 600 px wide region gets 3 px lines.
        paint.setStrokeWidth(width*0.005f);
        paint.setShadowLayer(0.1f, 1, 1, Color.BLACK);
        trackPaint.setShadowLayer(0.1f, 1, 1, Color.BLACK);

        if (GaugeStyleManager.DRAW_CURSOR)
        {

            if (GaugeStyleManager.SHOW_NUMERIC)
            {
                // With numeric readouts, the horizontal line spans 15% to 85% of the width and
                // stops at the side value boxes. The vertical line stops at 90% of the height,
                // above the heading box.
                canvas.drawLine((int)(xLeft+width*0.15), yTop+height/2.0f, (int)(xLeft+width-width*0.15), yTop+height/2.0f, paint);

                canvas.drawLine(xLeft+width/2.0f, yTop, xLeft+width/2.0f, (int)(yTop+height-height*0.1), paint);
            }
            else
            {
                canvas.drawLine(xLeft, yTop+height/2.0f, xLeft+width, yTop+height/2.0f, paint);

                canvas.drawLine(xLeft+width/2.0f, yTop, xLeft+width/2.0f, yTop+height, paint);

            }
            float boxWidth, boxHeight;

            if (GaugeStyleManager.CURSOR_SIZE != BoxSizes.NO_BOX)
            {
                switch (GaugeStyleManager.CURSOR_SIZE)
                {
                    case LARGE_BOX:
                        boxHeight = height * 0.35f;
                        boxWidth = boxHeight;
                        break;
                    case SMALL_BOX:
                        boxHeight = height * 0.15f;
                        boxWidth = boxHeight;
                        break;
                    case LINE:
                        boxHeight = height * 0.25f;
                        boxWidth = 0;
                        break;
                    // Any other value falls through to the medium size.
                    default:
                    case MEDIUM_BOX:
                        boxHeight = height * 0.20f;
                        boxWidth = boxHeight;
                        break;
                }

                // This square is unrotated and centered, with a side of twice boxHeight. For
                // example, a 480 px tall clip with MEDIUM gives a 96 px half-size and a 192 px
                // square.
                if (GaugeStyleManager.CURSOR_SIZE != BoxSizes.LINE)
                {

                    //Draw box cursor
                    canvas.drawRect((int)(xLeft+(width/2.0f)-boxHeight),
                            (int)(yTop+(height/2.0f)-boxHeight),
                            (int)(xLeft+(width/2.0f)+boxHeight),
                            (int)(yTop+(height/2.0f)+boxHeight),
                            paint);
                }

                //Draw target
                float x0, x1, x2, x3;
                float y0, y1, y2, y3;
                float pointY;

                // The inclination is negated before converting to radians, so the target turns the
                // opposite way to the sign of inclinaison in the corner formulas below.
                final float inclRad = (float)Math.toRadians(-inclinaison);
                final float elevRad = (float)Math.toRadians(elevation);

                pointY = -elevRad;

                // Level and upright gives 0, which makes the target pure green, and it turns red
                // as either angle grows. Example: 1 degree of elevation gives 0.01745 rad × 10000
                // = 174, so red is 174 and green is 81. Any factor of 255 or more is fully red.
                int factor = ((int)(10000*Math.abs(pointY)) + (int)(3000*Math.abs(inclRad)));
                trackPaint.setARGB(GaugeStyleManager.MAIN_A, Math.min(factor, 255), Math.max(0, 255-factor), 0);
                trackPaint.setStrokeWidth(width*0.005f);

                // Vertical shift of the target in pixels grows with tan of the elevation angle, so
                // it is zero when level and keeps the sign of pointY. It scales with screen
                // density and CameraManager.FOCAL_LENGTH; getDpi() stays at -1 until a Cursor has
                // been constructed, which would flip the shift.
                float lineLengthPx = (float) (getDpi() * 2.54 *320 * (CameraManager.FOCAL_LENGTH*0.001) * Math.tan(pointY));

                // Corners are computed relative to the clip origin, then offset by it
                x0 = xLeft + (int) ((width / 2.0f) - boxHeight * Math.cos(inclRad) + boxWidth * Math.sin(inclRad));
                // Each corner is the offset (±boxHeight, ±boxWidth) rotated by inclRad and then
                // moved down by lineLengthPx. At zero inclination, corner 0 lands at (center -
                // boxHeight, center + lineLengthPx - boxWidth). With LINE, corners 0 and 3
                // coincide, as do corners 1 and 2, leaving one segment 2×boxHeight long.
                y0 = yTop + (int) ((height / 2.0f) + lineLengthPx - boxHeight * Math.sin(inclRad) - boxWidth * Math.cos(inclRad));

                x1 = xLeft + (int) ((width / 2.0f) + boxHeight * Math.cos(inclRad) + boxWidth * Math.sin(inclRad));
                y1 = yTop + (int) ((height / 2.0f) + lineLengthPx + boxHeight * Math.sin(inclRad) - boxWidth * Math.cos(inclRad));

                x2 = xLeft + (int) ((width / 2.0f) + boxHeight * Math.cos(inclRad) - boxWidth * Math.sin(inclRad));
                y2 = yTop + (int) ((height / 2.0f) + lineLengthPx + boxHeight * Math.sin(inclRad) + boxWidth * Math.cos(inclRad));

                x3 = xLeft + (int) ((width / 2.0f) - boxHeight * Math.cos(inclRad) - boxWidth * Math.sin(inclRad));
                y3 = yTop + (int) ((height / 2.0f) + lineLengthPx - boxHeight * Math.sin(inclRad) + boxWidth * Math.cos(inclRad));

                // drawLines takes consecutive point pairs as separate segments, so each corner is
                // repeated to close the outline 0-1, 1-2, 2-3, 3-0.
                float[] points = {x0, y0, x1, y1, x1, y1, x2, y2, x2, y2, x3, y3, x3, y3, x0, y0};

                canvas.drawLines(points, trackPaint);
            }
        }
        /*
         *
         * End of cursor
         *
         */

        if (GaugeStyleManager.SHOW_NUMERIC)
        {


            pCursor.setARGB(GaugeStyleManager.CURSOR_A, GaugeStyleManager.CURSOR_R, GaugeStyleManager.CURSOR_G, GaugeStyleManager.CURSOR_B);
            pCursor.setStrokeWidth(width*0.005f);
            pCursor.setTypeface(GaugeStyleManager.TF);


            //Draw slope
            boxFillPaint.setStrokeWidth(width*0.005f);
            // Text size is 5.5% of the clip height, so the readouts scale with the region.
            valuePaint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
            valuePaint.setStrokeWidth(width*0.005f);
            valuePaint.setTextSize(height*0.055f);
            valuePaint.setTypeface(GaugeStyleManager.TF);
            //Fill orientation
            RectF r = new RectF((int)(xLeft+width*0.5 - width*0.075) , (int)(yTop+height - height*0.1), (int)(xLeft+width*0.5 + width*0.075), (int)(yTop+height - 1));

            // The box is drawn twice: first filled with translucent black, then outlined in the
            // main color.
            canvas.drawRoundRect(r, 3,3, boxFillPaint);
            canvas.drawRoundRect(r, 3,3, paint);

            String tmp = GeocamDecimalFormat.INTEGER.format(CompassGauge.getValue(orientation));

            // The shared textBounds rectangle receives the glyph bounds, and half its height is
            // added to the baseline so the text sits vertically centered on the box.
            valuePaint.getTextBounds(tmp, 0, tmp.length(), textBounds);
            canvas.drawText(tmp,
                    width*0.5f + xLeft,
                    height*0.95f + yTop +textBounds.height()/2f,
                    valuePaint);

            //Fill elevation
            r.set((int)(xLeft+width - width *0.15) , (int)(yTop+height*0.5 - height*0.05), (int)(xLeft + width - 1), (int)(yTop+height*0.5 + height*0.05));
            canvas.drawRoundRect(r, 3,3, boxFillPaint);
            canvas.drawRoundRect(r, 3,3, paint);

            // In percent mode the angle is divided by 90 before formatting, so an elevation of -45
            // degrees is shown from 0.5. Both modes display the negated elevation.
            if (GaugeStyleManager.SLOPES_AS_PERCENT)
            {
                tmp = GeocamDecimalFormat.ONE_DIGIT_PERCENT.format((-elevation)/90f);
            }
            else
            {

                tmp = GeocamDecimalFormat.ONE_DIGIT.format(-elevation);
            }

            valuePaint.getTextBounds(tmp, 0, tmp.length(), textBounds);
            canvas.drawText(tmp,
                    xLeft + width - width*0.075f,
                    yTop+(height*0.5f) + textBounds.height()/2f,
                    valuePaint);

            //Fill inclination
            r.set((int)(xLeft+1) , (int)(yTop+height*0.5 - height*0.05), (int)(xLeft+width *0.15) , (int)(yTop+height*0.5 + height*0.05));
            canvas.drawRoundRect(r, 3,3,boxFillPaint);
            canvas.drawRoundRect(r, 3,3, paint);

            // Inclination is shown with its own sign, unlike elevation.
            if (GaugeStyleManager.SLOPES_AS_PERCENT)
            {
                tmp = GeocamDecimalFormat.ONE_DIGIT_PERCENT.format(inclinaison/90f);
            }
            else
            {
                tmp = GeocamDecimalFormat.ONE_DIGIT.format(inclinaison);
            }

            valuePaint.getTextBounds(tmp, 0, tmp.length(), textBounds);
            canvas.drawText(tmp,
                    xLeft + width*0.075f,
                    yTop+(height*0.5f) +textBounds.height()/2f,
                    valuePaint);

        }

    }

    /**
     * When this is false and a date has been set, drawTime shows that date instead of the clock.
     */
    public void	setUseCurrentTime(boolean flag) {
        this.useCurrentTime = flag;
    }

    /**
     * This date is only used while useCurrentTime is false; if it is null, drawTime falls back to
     * the clock.
     */
    public void	setCurrentTime(Date date) {
        this.cTime = date;
    }


    public void setUseEntireCanvasForElevAndTime(boolean useEntireCanvasForElevAndTime) {
        this.useEntireCanvasForElevAndTime = useEntireCanvasForElevAndTime;
    }

    /**
     * A localized label from resources, drawn on the line above the altitude value.
     */
    private final String elevString;


    /**
     * Draw elevation
     */
    private void drawElev(Canvas canvas) {

        if (!GaugeStyleManager.SHOW_ALTITUDE)
        {
            return;
        }

        // Zero is treated as no altitude data, and nothing is drawn.
        if (altitude == 0)
        {
            return;
        }

        double altitudeCorrected = altitude;
        if (GaugeStyleManager.ALTITUDE_MODE == PositionIndicator.AltitudeTypes.SEA_LEVEL)
        {
            // Sea-level mode passes longitude before latitude to the corrector.
            altitudeCorrected = AltitudeCorrector.correctAltitude(longitude, latitude, altitude);
        }

        // The altitude is converted to the user's distance unit, formatted as an integer, and
        // given the unit suffix.
        String altitudeString = GeocamDecimalFormat.INTEGER.format(MetricConverter.outputDistance(altitudeCorrected));
        altitudeString += " " + MetricConverter.unitString;

        final Rect bounds = canvas.getClipBounds();
        // Half the width gives the horizontal center, and the height unit is clip height divided
        // by 1.9. Example: a 200 by 160 clip gives center x = left + 100 and a unit of 84.2. The
        // label baseline is at 71.6, the value baseline at 113.7, and the text size is 33.7.
        final float width = bounds.width()/2f;
        final float height = bounds.height()/1.9f;
        final float xLeft = bounds.left;
        final float yTop = bounds.top;

        textPaint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
        textPaint.setStrokeWidth(width*0.025f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(height*0.4f);
        textPaint.setFakeBoldText(false);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(GaugeStyleManager.TF);


        whiteTextPaint.setARGB(180, 255, 255, 255);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setTextSize(height*0.4f);
        whiteTextPaint.setFakeBoldText(false);
        whiteTextPaint.setStyle(Paint.Style.FILL);
        whiteTextPaint.setTypeface(GaugeStyleManager.TF);

        shadowTextPaint.setARGB(150,0, 0, 0);
        shadowTextPaint.setStrokeWidth(width*0.025f);
        shadowTextPaint.setTextAlign(Paint.Align.CENTER);
        shadowTextPaint.setAntiAlias(true);
        shadowTextPaint.setTextSize(height*0.4f);
        shadowTextPaint.setFakeBoldText(false);
        shadowTextPaint.setStyle(Paint.Style.STROKE);
        shadowTextPaint.setTypeface(GaugeStyleManager.TF);


        // Each string is drawn three times, in this order: a black stroked outline, the main color
        // filled and stroked, then translucent white on top. Each later layer covers the earlier
        // ones.
        canvas.drawText(
                this.elevString,
                xLeft + width,
                yTop+height*0.85f,
                shadowTextPaint);


        canvas.drawText(
                altitudeString,
                xLeft + width,
                yTop+height*1.35f,
                shadowTextPaint);

        canvas.drawText(
                this.elevString,
                xLeft + width,
                yTop+height*0.85f,
                textPaint);

        canvas.drawText(
                altitudeString,
                xLeft + width,
                yTop+height*1.35f,
                textPaint);

        canvas.drawText(
                this.elevString,
                xLeft + width,
                yTop+height*0.85f,
                whiteTextPaint);

        canvas.drawText(
                altitudeString,
                xLeft + width,
                yTop+height*1.35f,
                whiteTextPaint);

    }

    /**
     * Draw date and time
     */

    final DateFormat dateDf, timeDf;

    private void drawTime(Canvas canvas) {

        Date date;


        // This block draws nothing when the time display is off, and the cached strings stay as
        // they were.
        if (!GaugeStyleManager.SHOW_TIME)
        {
            return;
        }

        // A given time (useCurrentTime off, as in playback) is drawn as set. The current clock is
        // reformatted at most once every 5 seconds to avoid formatting on every frame; its strings
        // stay null until the first draw, which always refreshes because lastUpdateMillis starts
        // at 0.
        if (!useCurrentTime && cTime != null)
        {
            // A given time is reformatted on every draw, so changing it takes effect on the next
            // frame.
            dateString = dateDf.format(cTime);
            timeString = timeDf.format(cTime);
        }
        else if (((System.currentTimeMillis() - lastUpdateMillis) > 5000))
        {
            Calendar cal = Calendar.getInstance();
            date = cal.getTime();
            dateString = dateDf.format(date);
            timeString = timeDf.format(date);
            lastUpdateMillis = System.currentTimeMillis();
        }

        // Uses the same layout as drawElev: the date is on the upper line and the time on the
        // lower one.
        final Rect bounds = canvas.getClipBounds();
        final float width = bounds.width()/2f;
        final float height = bounds.height()/1.9f;
        final float xLeft = bounds.left;
        final float yTop = bounds.top;


        //Date
        textPaint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
        textPaint.setStrokeWidth(height*0.025f);
        textPaint.setTextSize(height*0.4f);
        textPaint.setTypeface(GaugeStyleManager.TF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(false);


        whiteTextPaint.setARGB(180, 255, 255, 255);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setTextSize(height*0.4f);
        whiteTextPaint.setFakeBoldText(false);
        whiteTextPaint.setStyle(Paint.Style.FILL);
        whiteTextPaint.setTypeface(GaugeStyleManager.TF);

        shadowTextPaint.setARGB(150,0, 0, 0);
        shadowTextPaint.setStrokeWidth(width*0.025f);
        shadowTextPaint.setTextAlign(Paint.Align.CENTER);
        shadowTextPaint.setAntiAlias(true);
        shadowTextPaint.setTextSize(height*0.4f);
        shadowTextPaint.setFakeBoldText(false);
        shadowTextPaint.setStyle(Paint.Style.STROKE);
        shadowTextPaint.setTypeface(GaugeStyleManager.TF);


        // The same three-layer order as in drawElev gives the text an outline, a colored body and
        // a light overlay.
        canvas.drawText(
                dateString,
                xLeft + width,
                yTop+height*0.85f,
                shadowTextPaint);


        //Hour
        canvas.drawText(
                timeString,
                xLeft + width,
                yTop+height*1.35f, shadowTextPaint);



        canvas.drawText(
                dateString,
                xLeft+width,
                yTop+height*0.85f, textPaint);



        canvas.drawText(
                timeString,
                xLeft + width,
                yTop+height*1.35f, textPaint);


        canvas.drawText(
                dateString,
                xLeft + width,
                yTop+height * 0.85f,
                whiteTextPaint);

        canvas.drawText(
                timeString,
                xLeft + width,
                yTop+height * 1.35f,
                whiteTextPaint);

    }


    @Override
    public void setGps(double latitude, double longitude, float accuracy, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    @Override
    public void setAltitude(double altitude) {
        // Altitude is stored raw; drawElev applies any sea-level correction at draw time.
        this.altitude = altitude;
    }


    @Override
    public void setBearing(float elevation, float inclination, float orientation) {
        this.elevation = elevation;
        this.inclinaison = inclination;
        this.orientation = orientation;
    }

    @Override
    public void setGForce(double gForce) {

    }

    /**
     * These text paints are shared by drawElev and drawTime, which fully reconfigure them on every
     * call.
     */
    final Paint textPaint = new Paint(),
            whiteTextPaint = new Paint(),
            shadowTextPaint = new Paint();

    /**
     * The main color paint is used for the crosshair, the box cursor and the readout box outlines.
     */
    private final Paint paint = new Paint();
    /**
     * Draws the tilting target, with its color recomputed from the angles each frame.
     */
    private final Paint trackPaint = new Paint();
    private final Paint pCursor = new Paint();
    private final Paint boxFillPaint = new Paint();
    private final Paint valuePaint = new Paint();
    /**
     * A scratch rectangle reused to measure readout text on each frame instead of allocating one.
     */
    final Rect textBounds = new Rect();

}
