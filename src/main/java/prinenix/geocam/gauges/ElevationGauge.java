package prinenix.geocam.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import java.util.Arrays;

/**
 * Vertical pitch ladder along the right side of the canvas, with one tick per degree and the
 * current elevation centred.
 */
public class ElevationGauge implements IGauge
{
    private boolean isChunkMode = false;
    private int chunksWidth = 0;
    private int chunksHeight = 0;

    final Paint paint = new Paint();
    final Paint pText = new Paint();
    final Paint gradientPaint = new Paint();

    final Path topTriangle = new Path();
    final Path bottomTriangle = new Path();

    /**
     * Volatile because sensor updates and the drawing thread touch it from different threads.
     */
    private volatile float elevation;

    public float getElevation() { return elevation; }

    public ElevationGauge(Context context)
    {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        pText.setTextAlign(Paint.Align.CENTER);
        pText.setAntiAlias(true);
        pText.setFakeBoldText(false);
        pText.setStyle(Paint.Style.FILL_AND_STROKE);

        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);
    }

    public void setChunkMode(boolean isChunkMode, int totalWidth, int totalHeight)
    {
        this.isChunkMode = isChunkMode;
        this.chunksHeight = totalHeight;
        this.chunksWidth = totalWidth;
    }

    public void doDraw(Canvas canvas)
    {
        doDraw(canvas, 0, 0);
    }

    public void doDraw(Canvas canvas, int offsetX, int offsetY)
    {
        doDraw(canvas, offsetX, offsetY, elevation);
    }

    /**
     * Clips to the right fifth of the canvas, covering 20% to 80% of the height and shifted by the
     * offsets. In chunk mode the total image size replaces the canvas size.
     */
    public void doDraw(Canvas canvas, int offsetX, int offsetY, float elev)
    {
        float canvasWidth = isChunkMode ? chunksWidth : canvas.getWidth();
        float canvasHeight = isChunkMode ? chunksHeight : canvas.getHeight();

        canvas.save();
        canvas.clipRect((canvasWidth * 0.8f) + offsetX, (canvasHeight * 0.2f) + offsetY, canvasWidth + offsetX, (canvasHeight * 0.8f) + offsetY);

        doDraw(canvas, elev);
        canvas.restore();
    }

    /**
     * Everything is sized from the clip bounds, so the caller's clipRect sets where the ladder
     * goes and how large it is.
     */
    public synchronized void doDraw(Canvas canvas, float elev)
    {
        if (!GaugeStyleManager.SHOW_ELEV_INCL)
            return;

        Rect canvasClipBounds = canvas.getClipBounds();
        float canvasWidth = canvasClipBounds.width();
        float canvasHeight = canvasClipBounds.height();

        int xOff = canvasClipBounds.left;
        int yOff = canvasClipBounds.top;

        float lineWidth = 0.02f * canvasWidth;

        float linespacing = 1;

        float barTextSize = 0.15f * canvasWidth;

        paint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
        paint.setStrokeWidth(lineWidth);
        paint.setShadowLayer(lineWidth * 0.75f, 1, 1, Color.BLACK);

        pText.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
        pText.setStrokeWidth(0.001f * canvasHeight);
        pText.setTextSize(barTextSize);
        pText.setTypeface(GaugeStyleManager.TF);
        pText.setShadowLayer(lineWidth * 0.75f, 1, 1, Color.BLACK);

        // How many degrees fit in the screen top to bottom, split to find how many degrees to either side of screen
        int barDegreeDimensions = 30 / 2;

        // How many pixels is 1 degree (height in pixels / number of degrees the screen can fit)
        float pixelsPerPitch = canvasHeight / (barDegreeDimensions * 2);

        // start and finish the lines beyond the visible range
        float startHeight = Math.round(elev - 20);
        float finishHeight = Math.round(elev + 20);

        // 336 floats is far more than needed: at most 40 ticks times 4 coordinates = 160. Unused
        // zero entries add 0-length lines at the origin.
        int numPoints = 336;

        float[] v_lines_y = new float[numPoints];
        Arrays.fill(v_lines_y, 0);

        int k = 0;

        // Build one tick line per degree around the current elevation; the middle of the gauge is the current value.
        for (float i = startHeight; i < finishHeight; i += linespacing)
        {
            // only -90 to 90 degrees are shown
            if (i > 90 || i < -90)
                continue;

            // The amount of pixels the marker is away from the current value
            float h = pixelsPerPitch * (i - elev);

            // relative to middle of the screen
            float pixelHeightRelativeToCenter = h + (canvasHeight / 2);

            // Populate our array with the points to draw
            if (i % 5 == 0)
            {
                // draw lh side
                v_lines_y[k++] = xOff + barTextSize;
                v_lines_y[k++] = yOff + pixelHeightRelativeToCenter;

                // draw rh side
                v_lines_y[k++] = xOff + canvasWidth - (0.45f * canvasWidth);
                v_lines_y[k++] = yOff + pixelHeightRelativeToCenter;

                // Labels are negated, so screen-down positive i shows as a negative elevation.
                float invi = -Math.round(i);
                String text = Integer.toString((int)invi);
                // A third of the label size down centres the label on its tick.
                canvas.drawText(text, xOff + canvasWidth - (0.2f * canvasWidth),  yOff + pixelHeightRelativeToCenter + (pText.getTextSize() / 3), pText);
            }
            else // display smaller line
            {
                v_lines_y[k++] = xOff + (0.2f * canvasWidth);
                v_lines_y[k++] = yOff + pixelHeightRelativeToCenter;
                v_lines_y[k++] = xOff + canvasWidth - (0.5f * canvasWidth);
                v_lines_y[k++] = yOff + pixelHeightRelativeToCenter;
            }
        }

        // Draw all tick lines at once
        canvas.drawLines(v_lines_y, paint);

        // Highlight the current point
        topTriangle.reset();
        topTriangle.moveTo(xOff + canvasWidth - (0.4f * canvasWidth), yOff + (canvasHeight / 2) - (0.05f * canvasWidth));
        topTriangle.lineTo(xOff + canvasWidth - (0.4f * canvasWidth), yOff + (canvasHeight / 2) + (0.05f * canvasWidth));
        topTriangle.lineTo(xOff + canvasWidth - (0.4f * canvasWidth) - (0.2f * canvasWidth), yOff + (canvasHeight / 2));
        topTriangle.close();

        canvas.save();
        canvas.clipPath(topTriangle);
        canvas.drawColor(Color.argb(GaugeStyleManager.CURSOR_A, GaugeStyleManager.CURSOR_R, GaugeStyleManager.CURSOR_G, GaugeStyleManager.CURSOR_B));
        gradientPaint.setShader(new LinearGradient(xOff + canvasWidth - (0.35f * canvasWidth), 0, xOff + canvasWidth - (0.35f * canvasWidth) - (0.1f * canvasWidth), 0, Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255), Shader.TileMode.CLAMP));
        canvas.drawPaint(gradientPaint);
        canvas.restore();

        bottomTriangle.reset();
        bottomTriangle.moveTo(xOff + canvasWidth - (0.9f * canvasWidth), yOff + (canvasHeight / 2) - (0.05f * canvasWidth));
        bottomTriangle.lineTo(xOff + canvasWidth - (0.9f * canvasWidth), yOff + (canvasHeight / 2) + (0.05f * canvasWidth));
        bottomTriangle.lineTo(xOff + canvasWidth - (0.9f * canvasWidth) + (0.2f * canvasWidth), yOff + (canvasHeight / 2));
        bottomTriangle.close();

        canvas.save();
        canvas.clipPath(bottomTriangle);
        canvas.drawColor(Color.argb(GaugeStyleManager.CURSOR_A, GaugeStyleManager.CURSOR_R, GaugeStyleManager.CURSOR_G, GaugeStyleManager.CURSOR_B));
        gradientPaint.setShader(new LinearGradient(xOff + canvasWidth - (0.9f * canvasWidth), 0, xOff + canvasWidth - (0.9f * canvasWidth) + (0.1f * canvasWidth), 0, Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255), Shader.TileMode.CLAMP));
        canvas.drawPaint(gradientPaint);
        canvas.restore();
    }

    public void setBearing(float elevation, float inclination, float orientation)
    {
        this.elevation = elevation;
    }

    public void setGForce(double gForce)
    {
    }

    public void setAltitude(double altitude)
    {
    }
    public void setGps(double latitude, double longitude, float accuracy, double speed)
    {
    }
}
