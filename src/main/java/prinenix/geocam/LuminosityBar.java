/*
 * Draws a vertical exposure scale that slides under a fixed centre marker, and turns vertical
 * drags into a value within the range set through setRange. onTouchEvent moves currentValue while
 * the finger drags. On release it snaps the value to the nearest whole step and passes it to
 * CameraPreviewHelper.setExposure. onDraw reads currentValue to place the ticks and recomputes
 * pixelsPerUnit, which the next touch events then use. The range, the redraw clock and the error
 * flags are static, so every bar shares them.
 */
package prinenix.geocam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import prinenix.geocam.gauges.GaugeSettings;

/**
 * updates exposure bar on screen and handles touch events and converts to proper settings
 * for camera configuration
 */
public class LuminosityBar extends View {

    /**
     * Scale position in steps; touch handling writes it and drawing reads it.
     */
    private volatile float currentValue = 0;
    /**
     * Screen pixels per step, recomputed on each draw, so touches before the first draw use the
     * starting 10.
     */
    private float pixelsPerUnit = 10;
    /**
     * Shared by all bars and zero until setRange runs; the scale covers minValue to maxValue
     * inclusive.
     */
    private static int maxValue, minValue;
    private static float stepSize;
    /**
     * One redraw clock for all instances, used to throttle touch-driven redraws.
     */
    private static long lastRedrawTime = 0;
    /**
     * Each kind of error is reported at most once while the class stays loaded; later failures are
     * swallowed silently.
     */
    private static boolean touchErrorReported = false;
    private static boolean drawErrorReported = false;

    public LuminosityBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LuminosityBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * stepSize only scales the printed labels; tick positions and the exposure sent to the camera
     * stay in whole steps.
     */
    public static void setRange(int max, int min, float step) {
        maxValue = max;
        minValue = min;
        stepSize = step;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Draw axis
            Paint pencil = new Paint();
            pencil.setARGB(GaugeSettings.textAlpha, GaugeSettings.textRed, GaugeSettings.textGreen, GaugeSettings.textBlue);
            pencil.setStrokeWidth(1);
            pencil.setTextAlign(Paint.Align.CENTER);
            pencil.setAntiAlias(true);
            pencil.setTextSize(16);
            pencil.setFakeBoldText(false);
            pencil.setTypeface(GaugeSettings.typeface);
            int width = getWidth(), height = getHeight();
            int centerVertical = height / 2;
            // Integer division leaves room for one extra step above and below the range: a height
            // of 600 with range -2..2 gives 600 / 6 = 100 pixels per step.
            pixelsPerUnit = height / (maxValue - minValue + 2);
            float centerHorizontal = width / 2f;
            List<Float> points = new ArrayList<Float>();
            for (float i = minValue; i <= maxValue; i += 1) {
                if (i > maxValue || i < minValue)
                    continue;
                // Positions are relative to currentValue, so the scale slides under the fixed
                // centre line; with currentValue 0 and the figures above, step 2 lands at 300 -
                // 200 = 100, with higher steps sitting higher.
                float position = centerVertical + ((currentValue - i) * pixelsPerUnit);
                if (i % 1 == 0) {

                    points.add(centerHorizontal - 15f);
                    points.add(position);
                    points.add(centerHorizontal + 15f);
                    points.add(position);
                    // The label shows the step times stepSize, so step 2 with stepSize 0.5 prints
                    // "1.0".
                    canvas.drawText(Float.toString(stepSize * i), centerHorizontal + 35f, position + 5, pencil);
                } else {
                    points.add(centerHorizontal - 7f);
                    points.add(position);
                    points.add(centerHorizontal + 7f);
                    points.add(position);
                }
            }
            float[] pointsArray = new float[points.size()];
            int index = 0;
            for (float point : points) {
                pointsArray[index++] = point;
            }
            // drawLines takes four floats per segment, which is why each tick adds two x,y pairs.
            canvas.drawLines(pointsArray, pencil);

            pencil = new Paint();
            pencil.setARGB(GaugeSettings.barAlpha, GaugeSettings.barRed, GaugeSettings.barGreen, GaugeSettings.barBlue);
            pencil.setStrokeWidth(1);
            // The centre marker is drawn last in the bar colour, so it sits over the ticks.
            canvas.drawLine(centerHorizontal - 15f, centerVertical, centerHorizontal + 15f, centerVertical, pencil);
        } catch (Exception exc) {
            if (!drawErrorReported) {
                drawErrorReported = true;
                GeoCam.reportException(exc);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (Math.abs(event.getY() - event.getHistoricalY(0, 0)) > 30) { // Ignore large jumps between touch samples
                    return true;
                }

                // Dragging down raises currentValue, moving the ticks down with the finger; 20
                // pixels at 100 pixels per step adds 0.1.
                if (event.getHistoricalY(0, 0) > 0)
                    currentValue += (event.getY() - event.getHistoricalY(0, 0)) / (2f * pixelsPerUnit); // 2 pixels of movement on screen = 1 pixel of bar movement
                // The value is clamped during the drag too, so the scale cannot scroll past either
                // end.
                if (currentValue >= maxValue)
                    currentValue = maxValue;
                else if (currentValue <= minValue)
                    currentValue = minValue;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Commence auto-sticking-effect
                int index = Math.max(minValue, Math.min(maxValue, Math.round(currentValue)));
                // Storing the rounded step snaps the scale onto a tick, and the same whole number,
                // for example 1 from 1.4, goes to the camera.
                currentValue = index;
                CameraPreviewHelper.setExposure(index);
                // Redraws at once on release, whatever the throttle below decides.
                invalidate();
            }

            // Redraw no more than once every 100ms
            if (System.currentTimeMillis() >= lastRedrawTime + 100L) {
                lastRedrawTime = System.currentTimeMillis();
                invalidate();
            }
        } catch (Exception exc) {
            if (!touchErrorReported) {
                touchErrorReported = true;
                GeoCam.reportException(exc);
            }
        }
        // Returning true in every case keeps this view receiving the rest of the gesture.
        return true;
    }

}
