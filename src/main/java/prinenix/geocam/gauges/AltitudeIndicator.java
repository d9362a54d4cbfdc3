/*
 * Draws the current altitude under a label on the left of the view. It sizes the text from the
 * view itself when called from onDraw, or from the canvas clip rectangle when drawAltitude is
 * called with drawOutOfScreen. Each draw reads GeoCam.getAltitude and converts it with
 * UnitConverter. It then writes both lines three times (dark outline, settings-coloured fill,
 * translucent white highlight), reconfiguring the three paint fields on every call.
 */
package prinenix.geocam.gauges;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

import prinenix.geocam.GeoCam;
import prinenix.geocam.StringResources;
import prinenix.geocam.UnitConverter;

/**
 * Altitude gauge, draws altitude in UI
 */
public class AltitudeIndicator extends View {

    private Paint fillPaint = new Paint();
    private Paint highlightPaint = new Paint();
    private Paint strokePaint = new Paint();
    /**
     * Resolved once from resources in the constructor.
     */
    private final String label;

    public AltitudeIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final Resources res = context.getResources();
        label = res.getString(StringResources.altitudeLabel);
    }

    /**
     * Creates altitude text in UI.
     *
     * @param canvas          the Canvas to draw on
     * @param drawOutOfScreen whether to draw in full size, to be cropped later
     */
    public final void drawAltitude(Canvas canvas, boolean drawOutOfScreen) {
        if (!GaugeSettings.altitudeEnabled) {
            return;
        }

        String altitudeString;

        double altitude = GeoCam.getAltitude();
        // An altitude of exactly 0.0 is taken as no reading, so nothing at all is drawn.
        if (altitude == 0.0) {
            return;
        }

        // The "#" pattern prints a whole number, so 123.6 in converted units shows as "124".
        DecimalFormat df = new DecimalFormat("#");
        altitudeString = df.format(UnitConverter.convertDistance(altitude))
                + " " + UnitConverter.distanceUnit;

        float width = getWidth() / 2f;
        // Sizes derive from the height divided by 1.9: a 190-pixel view gives 100, so the text is
        // 35 pixels high with baselines at 80 and 130.
        float height = getHeight() / 1.9f;
        float xOffset = 0, yOffset = 0;

        // When drawing into a larger canvas, the clip rectangle sets the size and every position
        // shifts by its top-left corner.
        if (drawOutOfScreen) {
            Rect bounds = canvas.getClipBounds();
            width = bounds.width() / 2f;
            height = bounds.height() / 1.9f;
            xOffset = bounds.left;
            yOffset = bounds.top;
        }

        fillPaint.setARGB(GaugeSettings.textAlpha, GaugeSettings.textRed, GaugeSettings.textGreen, GaugeSettings.textBlue);
        fillPaint.setStrokeWidth(width * 0.015f);
        fillPaint.setTextAlign(Paint.Align.LEFT);
        fillPaint.setAntiAlias(true);
        fillPaint.setTextSize(height * 0.35f);
        fillPaint.setFakeBoldText(false);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setTypeface(GaugeSettings.typeface);

        highlightPaint.setARGB(180, 255, 255, 255);
        highlightPaint.setTextAlign(Paint.Align.LEFT);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setTextSize(height * 0.35f);
        highlightPaint.setFakeBoldText(false);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setTypeface(GaugeSettings.typeface);

        strokePaint.setARGB(150, 0, 0, 0);
        strokePaint.setStrokeWidth(width * 0.025f);
        strokePaint.setTextAlign(Paint.Align.LEFT);
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(height * 0.35f);
        strokePaint.setFakeBoldText(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTypeface(GaugeSettings.typeface);

        // Later passes paint over earlier ones, so the wider black stroke shows only as an outline
        // around the fill.
        canvas.drawText(label, xOffset + 20, yOffset + 0.8f * height, strokePaint);
        canvas.drawText(altitudeString, xOffset + 20, yOffset + 1.3f * height, strokePaint);

        canvas.drawText(label, xOffset + 20, yOffset + 0.8f * height, fillPaint);
        canvas.drawText(altitudeString, xOffset + 20, yOffset + 1.3f * height, fillPaint);

        // The highlight fills only the glyph interiors, leaving the coloured fill-and-stroke edge
        // visible around it.
        canvas.drawText(label, xOffset + 20, yOffset + 0.8f * height, highlightPaint);
        canvas.drawText(altitudeString, xOffset + 20, yOffset + 1.3f * height, highlightPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAltitude(canvas, false);
    }
}
