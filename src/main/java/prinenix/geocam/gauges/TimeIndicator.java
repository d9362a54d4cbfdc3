/*
 * Draws the current date above the current time, right-aligned near the right edge. It uses the
 * same sizing and the same three passes (outline, fill, highlight) as AltitudeIndicator. onDraw
 * places the text within the view. drawTime with drawOutOfScreen sizes and places it by the canvas
 * clip rectangle instead.
 */
package prinenix.geocam.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeIndicator extends View {

    private Paint fillPaint = new Paint();
    private Paint highlightPaint = new Paint();
    private Paint strokePaint = new Paint();
    /**
     * Kept to look up the user's date and time formats on each draw.
     */
    private final Context context;

    public TimeIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public final void drawTime(Canvas canvas, boolean drawOutOfScreen) {
        if (!GaugeSettings.timeEnabled)
            return;

        // One Date is read per draw, so both lines and all three passes show the same instant.
        Date date = Calendar.getInstance().getTime();
        // Android's formats follow the device locale, and the time format follows its 12/24-hour
        // setting.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Halving the width here and doubling it at the draw calls puts the text 20 pixels in from
        // the right edge, for example x = 480 - 20 = 460 for a 480-pixel view.
        float width = getWidth() / 2f;
        float height = getHeight() / 1.9f;
        float xOffset = 0, yOffset = 0;

        // Here the clip rectangle's width and corner decide the right edge and baselines.
        if (drawOutOfScreen) {
            Rect bounds = canvas.getClipBounds();
            width = bounds.width() / 2f;
            height = bounds.height() / 1.9f;
            xOffset = bounds.left;
            yOffset = bounds.top;
        }

        fillPaint.setARGB(GaugeSettings.textAlpha, GaugeSettings.textRed, GaugeSettings.textGreen, GaugeSettings.textBlue);
        fillPaint.setStrokeWidth(width * 0.015f);
        fillPaint.setTextAlign(Paint.Align.RIGHT);
        fillPaint.setAntiAlias(true);
        fillPaint.setTextSize(height * 0.35f);
        fillPaint.setFakeBoldText(false);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setTypeface(GaugeSettings.typeface);

        highlightPaint.setARGB(180, 255, 255, 255);
        highlightPaint.setTextAlign(Paint.Align.RIGHT);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setTextSize(height * 0.35f);
        highlightPaint.setFakeBoldText(false);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setTypeface(GaugeSettings.typeface);

        strokePaint.setARGB(150, 0, 0, 0);
        strokePaint.setStrokeWidth(width * 0.025f);
        strokePaint.setTextAlign(Paint.Align.RIGHT);
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(height * 0.35f);
        strokePaint.setFakeBoldText(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTypeface(GaugeSettings.typeface);

        // With right alignment, x is where each string ends, so date and time share a right edge
        // whatever their lengths.
        canvas.drawText(dateFormat.format(date),
                (width * 2f + xOffset) - 20, (0.8f * height) + yOffset,
                strokePaint);
        canvas.drawText(timeFormat.format(date),
                (width * 2f + xOffset) - 20, (1.3f * height) + yOffset,
                strokePaint);

        canvas.drawText(dateFormat.format(date),
                (width * 2f + xOffset) - 20, (0.8f * height) + yOffset,
                fillPaint);
        canvas.drawText(timeFormat.format(date),
                (width * 2f + xOffset) - 20, (1.3f * height) + yOffset,
                fillPaint);

        // The highlight pass comes last so it lies on top of the outline and fill.
        canvas.drawText(dateFormat.format(date),
                (width * 2f + xOffset) - 20, (0.8f * height) + yOffset,
                highlightPaint);
        canvas.drawText(timeFormat.format(date),
                (width * 2f + xOffset) - 20, (1.3f * height) + yOffset,
                highlightPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTime(canvas, false);
    }
}
