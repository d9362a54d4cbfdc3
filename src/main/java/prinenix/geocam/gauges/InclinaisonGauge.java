/*
 * Draws a clinometer: a strip of degree ticks that scrolls with the current inclination, with a
 * label every five degrees and two triangular cursor marks at mid-height. setBearing stores the
 * inclination, and doDraw(Canvas, int, int) clips the canvas to a narrow band at the left edge and
 * passes that value to doDraw2, which lays the ticks on a large circle so the scale looks curved.
 * Colours, typeface and the SHOW_ELEV_INCL switch come from GaugeStyleManager's static fields on
 * every draw. doDraw(Canvas, float) draws an arc-based variant of the same scale into whatever
 * clip the canvas already has.
 */
package prinenix.geocam.gauges;

import static prinenix.geocam.gauges.GaugeStyleManager.CURSOR_A;
import static prinenix.geocam.gauges.GaugeStyleManager.CURSOR_B;
import static prinenix.geocam.gauges.GaugeStyleManager.CURSOR_G;
import static prinenix.geocam.gauges.GaugeStyleManager.CURSOR_R;
import static prinenix.geocam.gauges.GaugeStyleManager.MAIN_A;
import static prinenix.geocam.gauges.GaugeStyleManager.MAIN_B;
import static prinenix.geocam.gauges.GaugeStyleManager.MAIN_G;
import static prinenix.geocam.gauges.GaugeStyleManager.MAIN_R;
import static prinenix.geocam.gauges.GaugeStyleManager.SHOW_ELEV_INCL;
import static prinenix.geocam.gauges.GaugeStyleManager.TF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Arrays;

public class InclinaisonGauge implements IGauge {


	/**
	 * When chunk mode is on, chunksWidth and chunksHeight replace the canvas size as the frame the
	 * gauge lays itself out in.
	 */
	private boolean isChunkMode = false;
	private int chunksWidth = 0;
	private int chunksHeight = 0;
	/**
	 * Paints and paths are reused across frames and reconfigured at the start of each draw rather
	 * than allocated per frame.
	 */
	final Paint paint = new Paint();
	final Paint shortStrokePaint = new Paint();
	final Paint pText = new Paint();
	final Path graphPath = new Path();
	final Path topTriangle = new Path();
	final Path bottomTriangle = new Path();
	final Paint gradientPaint = new Paint();
	/**
	 * volatile so a value written by setBearing on one thread is seen by a draw running on
	 * another.
	 */
	private volatile float inclinaison;

	public float getInclinaison() {
		return inclinaison;
	}

	public InclinaisonGauge(Context context) {
	
		paint.setStyle(Paint.Style.STROKE);
		shortStrokePaint.setStyle(Paint.Style.STROKE);
		pText.setTextAlign(Paint.Align.CENTER);
		pText.setAntiAlias(true);
		pText.setFakeBoldText(false);
		pText.setStyle(Paint.Style.FILL_AND_STROKE);
		gradientPaint.setAntiAlias(true);

	}
	
	public void setChunkMode(boolean isChunkMode, int chunksWidth, int chunksHeight)
	{
		this.isChunkMode = isChunkMode;
		this.chunksHeight = chunksHeight;
		this.chunksWidth = chunksWidth;
	}
	
	@Override
	public void doDraw(Canvas canvas) {
		doDraw(canvas, 0, 0);
	}
	
	@Override
	public void doDraw(Canvas canvas, int offsetX, int offsetY) {
		doDraw(canvas, offsetX, offsetY, inclinaison);
	}

	/**
	 * Example: a 1000x500 canvas outside chunk mode gives a clip from offsetX to offsetX+200 and
	 * offsetY+100 to offsetY+400, so doDraw2 then sees w=200 and h=300. save and restore keep that
	 * clip from leaking to later drawing.
	 */
	public void doDraw(Canvas canvas, int offsetX, int offsetY, float inclination) {
	
		float w, h;
		if (isChunkMode)
		{
			w = chunksWidth;
			h = chunksHeight;
		}
		else
		{
			w = canvas.getWidth();
			h = canvas.getHeight();
		}
		canvas.save();
		canvas.clipRect(offsetX, offsetY + 0.2f * h, offsetX + 0.2f * w, offsetY + 0.8f * h);
		doDraw2(canvas, inclination);
		canvas.restore();
	}
	
	/**
	 * Synchronized on the gauge, so two calls cannot interleave while they reconfigure the shared
	 * paints and paths. It returns before drawing anything when SHOW_ELEV_INCL is off.
	 */
	public synchronized void doDraw2(Canvas canvas, float inclination) {
	
		if (!SHOW_ELEV_INCL)
			return;
		
		Rect clip = canvas.getClipBounds();
		float w = clip.width();
		float h = clip.height();
		int x0 = clip.left;
		int y0 = clip.top;
	
		paint.setARGB(MAIN_A, MAIN_R, MAIN_G, MAIN_B);
		paint.setStrokeWidth(0.02f * w);
		paint.setShadowLayer(0.015f * w, 1f, 1f, 0xff000000);
		pText.setARGB(MAIN_A, MAIN_R, MAIN_G, MAIN_B);
		pText.setStrokeWidth(0.001f * h);
		pText.setTextSize(0.15f * w);
		pText.setTypeface(TF);
		pText.setShadowLayer(0.015f * w, 1f, 1f, 0xff000000);

		// Graduations are drawn on a circle centered far to the right of the clip
		float radius = (float) (2.5 * w);
		float x = x0 + radius;
		float y = y0 + h / 2;
	
		// The scale shows 20 degrees either side of the current value, rounded so ticks fall on
		// whole degrees; with inclination 12.4 the loop runs from 12 up to 31.
		float startDegree = Math.round(inclination - 20);
		float endDegree = Math.round(inclination + 20);
	
		double radians;
		float cos;
		float sin;
		float angle;
		
		// A tick at the current inclination (cos 1, sin 0) runs from x - decalage = x0 + 0.75w to
		// x - decTarget = x0 + 0.35w. Minor ticks use 0.7w and 0.4w, so they are shorter and sit
		// inside the span of the major ones.
		float decalage = (float) (radius - 0.75 * w);
		float decTarget = (float) (radius - 0.35 * w);

		float decalageShort = (float) (radius - 0.7 * w);
		float decTargetShort = (float) (radius - 0.4 * w);
		
		// Room for 84 segments of four floats each; every loop pass appends one segment, and all
		// of them are stroked by the single drawLines call after the loop.
		float[] lign = new float[336];
		Arrays.fill(lign, 0);
		int iLignes = 0;
		for (float i = startDegree; i < endDegree; i += 1.0f) 
		{
		
			// Degrees beyond ±90 are skipped, so the scale ends there when the window reaches past
			// vertical.
			if (i > 90 || i < -90) {
				continue;
			}
		
			angle = i - inclination;
			// The offset from the current value is scaled by 1.5, so each degree spans 1.5 degrees
			// of arc; at radius 2.5w one degree moves a tick about 0.065w vertically.
			radians = Math.toRadians(angle) * 1.5;
			cos = (float) Math.cos(radians);
			sin = (float) Math.sin(radians);
		
			// The float remainder still works for negatives, since -10 % 5 gives -0.0, which
			// equals 0. Multiples of five get a long tick and a label, the rest a short tick.
			if (i % 5 == 0) {
		
				lign[iLignes++] = x - decalage * cos;
				lign[iLignes++] = y - decalage * sin;
				lign[iLignes++] = x - decTarget * cos;
				lign[iLignes++] = y - decTarget * sin;
		
				// When level, a label sits at x0 + 0.2w, to the left of the tick marks.
				float tX = (float) (radius - 0.2 * w);
				// The label is the negated degree, so the tick at i = 10 reads -10.
				String degrees = Integer.toString(-Math.round(i));
				float tY = (float) (0.3 * pText.getTextSize());
				float pX = x - cos * tX;
				float pY = y - sin * tX;
		
				// Rotating about the label point tilts the text to follow the curve of the scale.
				canvas.rotate(angle * 1.5f, pX, pY);
				canvas.drawText(degrees, pX, pY + tY, pText);
				// Undoes the rotation above, since (-i + inclination) * 1.5 equals -angle * 1.5, so
				// the next label starts from the unrotated canvas.
				canvas.rotate((-i + inclination) * 1.5f, pX, pY);
		
			} else {
				lign[iLignes++] = x - decalageShort * cos;
				lign[iLignes++] = y - decalageShort * sin;
				lign[iLignes++] = x - decTargetShort * cos;
				lign[iLignes++] = y - decTargetShort * sin;
			}
		}
	
		canvas.drawLines(lign, paint);
	
		// Draw slider
		topTriangle.reset();
		// The two triangles point toward each other at mid-height: this one from x0+0.3w to a tip
		// at x0+0.5w, the other from x0+0.8w back to x0+0.6w, marking where the current-value tick
		// lies.
		topTriangle.moveTo(x0 + 0.3f * w, y0 + h / 2 - 0.05f * w);
		topTriangle.lineTo(x0 + 0.3f * w, y0 + h / 2 + 0.05f * w);
		topTriangle.lineTo(x0 + 0.3f * w + 0.2f * w, y0 + h / 2);
		topTriangle.close();
	
		canvas.save();
		// Clipping to the triangle lets drawColor and drawPaint fill only its area; the gradient
		// shader clamps to its end colours outside its 0.1w span.
		canvas.clipPath(topTriangle);
		canvas.drawColor(Color.argb(CURSOR_A, CURSOR_R, CURSOR_G, CURSOR_B));
		// Draw glass
		gradientPaint.setShader(new LinearGradient(x0 + w - 0.35f * w, 0,
				x0 + w - 0.35f * w - 0.1f * w, 0, Color.argb(
				120,
				255, 255, 255), Color.argb(10, 255, 255, 255),
				Shader.TileMode.CLAMP));
		canvas.drawPaint(gradientPaint);
		canvas.restore();

		bottomTriangle.reset();
		bottomTriangle.moveTo(x0 + 0.8f * w, y0 + h / 2 - 0.05f * w);
		bottomTriangle.lineTo(x0 + 0.8f * w, y0 + h / 2 + 0.05f * w);
		bottomTriangle.lineTo(x0 + 0.8f * w - 0.2f * w, y0 + h / 2);
		bottomTriangle.close();
	
		canvas.save();
		canvas.clipPath(bottomTriangle);
		canvas.drawColor(Color.argb(CURSOR_A, CURSOR_R, CURSOR_G, CURSOR_B));
		// Draw glass
		gradientPaint.setShader(new LinearGradient(x0 + 0.1f * w, 0, x0
				+ 0.1f * w + 0.1f * w, 0,
				Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255),
				Shader.TileMode.CLAMP));
		canvas.drawPaint(gradientPaint);
		canvas.restore();
	}
	
	/**
	 * Arc variant: ticks are short arcs on an oval, placed around the 180-degree point, which is
	 * the oval's leftmost side, and each degree away from the current value shifts them by 2
	 * degrees of arc. Unlike doDraw2, labels show i unchanged and the strokes are much wider
	 * (0.35w and 0.25w).
	 */
	public void doDraw(Canvas canvas, float inclination) {
		
		if (!SHOW_ELEV_INCL)
			return;
		
		// Get the clip bounds for drawing on canvas
		Rect clip = canvas.getClipBounds();
		float w = clip.width();
		float h = clip.height();
		int x0 = clip.left;
		int y0 = clip.top;
	
		// The oval spans x0+0.6w to x0+2.6w and y0-0.4h to y0+1.4h, so it reaches past the clip
		// vertically and only its left side shows.
		RectF oval = new RectF(new Rect(x0 + Math.round(0.6f * w), y0 + Math.round(-0.4f * h), x0 + Math.round(2.6f * w), y0 + Math.round(1.4f * h)));
	
		paint.setARGB(MAIN_A, MAIN_R, MAIN_G, MAIN_B);
		paint.setStrokeWidth(0.35f * w);
	
		paint.setShadowLayer(0.02f * w, 1f, 1f, 0xff000000);
		shortStrokePaint.setARGB(MAIN_A, MAIN_R, MAIN_G, MAIN_B);
		shortStrokePaint.setStrokeWidth(0.25f * w);
		shortStrokePaint.setShadowLayer(0.02f * w, 0f, 0f, 0xff000000);
		pText.setARGB(MAIN_A, MAIN_R, MAIN_G, MAIN_B);
		pText.setStrokeWidth(0.001f * h);
		pText.setTextSize(0.15f * w);
		pText.setTypeface(TF);
		pText.setShadowLayer(0.015f * w, 1f, 1f, 0xff000000);
	
		int startDegree = Math.round(inclination - 20);
		int endDegree = Math.round(inclination + 20);
	
		for (int i = startDegree; i < endDegree; i++) {
	
			if (i > 90 || i < -90) {
				continue;
			}
	
			// For major ticks, a 20-degree arc centred on the tick carries the label, drawn w/3
			// off the path, and a 0.75-degree arc is stroked as the tick itself.
			if (Math.round(Math.abs(i) % 5) == 0) {
	
				Path p = new Path();
				float shift = (i - inclination) * 2f;
				p.addArc(oval, 180 + shift - 10, 20);
				canvas.drawTextOnPath(Integer.toString(i), p, 0,
						-w / 3, pText);
	
				graphPath.reset();
				graphPath.addArc(oval, (180 + shift - 0.375f),
						0.75f);
				// Draw the path on the outer circle
				canvas.drawPath(graphPath, paint);
	
			} else {
				graphPath.reset();
				// A start of 179.75 plus the shift with a 0.5 sweep centres the minor tick on 180
				// plus the shift, just as the major tick's 180 - 0.375 with a 0.75 sweep does.
				graphPath.addArc(oval, 179.75f + (i - inclination) * 2f,
						0.5f);
				canvas.drawPath(graphPath, shortStrokePaint);
			}
	
		}
	
		// Both cursor triangles point toward xpos, the oval's left edge: one from xpos+0.25w to a
		// tip at xpos+0.05w, the other from xpos-0.25w to a tip at xpos-0.05w.
		int xpos = x0 + Math.round(0.6f * w);
		// Draw slider
		gradientPaint.setStyle(Paint.Style.FILL);
	
		topTriangle.reset();
		topTriangle.moveTo(xpos + 0.25f * w, y0 + h / 2 - 0.05f * w);
		topTriangle.lineTo(xpos + 0.25f * w, y0 + h / 2 + 0.05f * w);
		topTriangle.lineTo(xpos + 0.25f * w - 0.2f * w, y0 + h / 2);
		topTriangle.close();
	
		canvas.save();
		canvas.clipPath(topTriangle);
		canvas.drawColor(Color.argb(CURSOR_A, CURSOR_R, CURSOR_G, CURSOR_B));
		// Draw glass
		gradientPaint.setShader(new LinearGradient(xpos + 0.75f * w, 0, xpos
				+ 0.75f * w - 0.06f * w, 0,
				Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255),
				Shader.TileMode.CLAMP));
		canvas.drawPaint(gradientPaint);
		canvas.restore();

	
		bottomTriangle.reset();
		bottomTriangle.moveTo(xpos - 0.25f * w, y0 + h / 2 - 0.05f * w);
		bottomTriangle.lineTo(xpos - 0.25f * w, y0 + h / 2 + 0.05f * w);
		bottomTriangle.lineTo(xpos - 0.25f * w + 0.2f * w, y0 + h / 2);
		bottomTriangle.close();
	
		canvas.save();
		canvas.clipPath(bottomTriangle);
		canvas.drawColor(Color.argb(CURSOR_A, CURSOR_R, CURSOR_G, CURSOR_B));
		// Draw glass
		gradientPaint.setShader(new LinearGradient(xpos - 0.175f * w, 0, xpos
				- 0.175f * w + 0.06f * w, 0,
				Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255),
				Shader.TileMode.CLAMP));
		canvas.drawPaint(gradientPaint);
		canvas.restore();

	
	}
	
	@Override
	public void setBearing(float elevation, float inclination, float orientation) {
		// Only the inclination is kept; elevation and orientation are ignored by this gauge.
		inclinaison = inclination;
		
	}

	@Override
	public void setAltitude(double altitude) {
		// not used here
	}

	@Override
	public void setGForce(double gForce) {
		// not used here
	}
	
	@Override
	public void setGps(double latitude, double longitude, float accuracy,
			double speed) {
		// not used here
		
	}



}
