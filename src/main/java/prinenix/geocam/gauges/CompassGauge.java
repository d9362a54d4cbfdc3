/*
 * Draws a horizontal compass tape for a bearing. It places ticks every halfLineStep degrees, and
 * every fullLineStep a label reading N, E, S, W or a degree or mil value, all shrinking toward the
 * edges, with two cursor triangles at the centre. setBearing stores the bearing, and each drawing
 * overload leads to the synchronized doDraw(Canvas, float), which takes all its geometry from the
 * canvas clip bounds. The three-argument overload therefore clips a band near the bottom first.
 * Colours, typeface, visibility and format are read from GaugeStyleManager on every draw.
 */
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

public class CompassGauge implements IGauge{

	private volatile float direction;
	private boolean isChunkMode = false;
	/**
	 * In chunk mode these sizes replace the canvas size when placing the band.
	 */
	private int chunksWidth = 0;
	private int chunksHeight = 0;
	private final Paint paint;
	private final Paint numPaint;
	private final Paint gradientPaint;
	private final Path topTriangle;
	private final Path bottomTriangle;

	
	public CompassGauge(Context context) {
		this.topTriangle = new Path();
		this.bottomTriangle = new Path();
		this.paint = new Paint();
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setAntiAlias(true);
		this.paint.setFakeBoldText(true);
		this.numPaint = new Paint();
		this.numPaint.setTextAlign(Paint.Align.CENTER);
		this.numPaint.setAntiAlias(true);
		this.numPaint.setFakeBoldText(false);
		this.numPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.gradientPaint = new Paint();
		this.gradientPaint.setAntiAlias(true);
		this.gradientPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void setChunkMode(boolean isChunkView, int chunksSizeW, int chunksSizeH) {
		this.isChunkMode = isChunkView;
		this.chunksHeight = chunksSizeH;
		this.chunksWidth = chunksSizeW;
	}

	public float getDirection() {
		return this.direction;
	}

	@Override
	public void doDraw(final Canvas canvas) {
		doDraw(canvas, 0, 0);
	}

	@Override
	public void doDraw(Canvas canvas, int offX, int offY) {
		doDraw(canvas, offX, offY, direction);
	}
	
	public void doDraw(Canvas canvas, int offX, int offY, float bearing) {
		float w = (isChunkMode) ? this.chunksWidth : canvas.getWidth();
		float h = (isChunkMode) ? this.chunksHeight : canvas.getHeight();
		
		canvas.save();
		// The band spans 20% to 80% of the width and 82% to 98% of the height, offset by offX and
		// offY.
		canvas.clipRect(offX+w*0.20f, offY+h*0.82f, offX+w*0.80f, offY+h*0.98f);
		doDraw(canvas, bearing);
		canvas.restore();
	}

	public synchronized void doDraw(Canvas canvas, float bearing) {
		if(!GaugeStyleManager.SHOW_COMPASS) return;

		// Every position below is relative to the clip bounds, so the caller's clip decides where
		// and how large the tape appears.
		Rect cBounds = canvas.getClipBounds();
		final float width = cBounds.width();
		final float height = cBounds.height();
		final int clipLeft = cBounds.left;
		final int clipTop = cBounds.top;

		this.paint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
		this.numPaint.setARGB(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B);
		this.numPaint.setTypeface(GaugeStyleManager.TF);
		this.paint.setStrokeWidth(width * 0.01f);
		this.paint.setTextSize(height * 0.5f);
		this.paint.setShadowLayer(height * 0.06f, 0, 0, Color.BLACK);
		this.numPaint.setStrokeWidth(width * 0.001f);
		this.numPaint.setTextSize(height * 0.45f);
		this.numPaint.setShadowLayer(height * 0.06f, 0, 0, Color.BLACK);

		final float halfWidth = width/2;
		final float halfHeight = height/2;
		// 160 visible degrees span the full width, 80 on each side of the bearing.
		final float degreeSize = width/160f;
		final float leftCorner = bearing-80f;
		final float rightCorner = bearing+80f;
		float a, b;
		final float c1, c2;
		float widthRatio;
		float angle;
		// Each minor tick adds one line segment (4 floats) and each labelled tick adds two (8
		// floats), laid out as drawLines expects.
		final float[] pts = new float[260];
		Arrays.fill(pts, 0);
		int fullLineStep, halfLineStep;

		// Degree mode labels every 30° and ticks every 10°; mil mode labels every 45° and ticks
		// every 15°.
		fullLineStep = (GaugeStyleManager.COMPASS_FORMAT.equals(CompassTypes.DEGREES)) ? 30 : 45;
		halfLineStep = (GaugeStyleManager.COMPASS_FORMAT.equals(CompassTypes.DEGREES)) ? 10 : 15;

		int i = 0;
		// The outer loop only searches for the first whole angle that is a multiple of
		// halfLineStep. The inner loop then walks to the right edge and break ends the search. For
		// example, bearing 37 gives leftCorner -43; the search stops at -40, and ticks run -40,
		// -30, up to 110.
		for (angle = leftCorner; angle < rightCorner; angle++) {
			if (Math.round(angle) % halfLineStep != 0) continue;

			for (float currAngle=Math.round(angle); currAngle<rightCorner; currAngle+=halfLineStep) {
				// This is the distance from the bearing divided by 80: 0 at the centre and close
				// to 1 at the edges. It drives both the inward shift b of tick ends and the
				// shrinking of label text.
				widthRatio = Math.abs(currAngle-bearing)*degreeSize/Math.abs(degreeSize*(rightCorner-bearing));
				a = degreeSize*(currAngle-bearing)+halfWidth;
				b = halfHeight*widthRatio;
				boolean isFullLine = currAngle % fullLineStep == 0;
				if (isFullLine) {
					
					// Brought into 0-359, so angles below 0 (left of north) read 270-350 and W.
					final int degree = Math.round(((currAngle % 360) + 360) % 360);
					this.paint.setTextSize(height * 0.5f*(1-widthRatio));
					this.numPaint.setTextSize(height * 0.45f*(1-widthRatio));
					String str;
					switch (degree) {
						case 0: str="N";break;
						case 90: str="E";break;
						case 180: str="S";break;
						case 270: str="W";break;
						default:
							// Other labelled angles show getValue: 30 in degree mode, or 800 for
							// 45° in mil mode.
							str=Integer.toString((int)Math.round(CompassGauge.getValue(degree)));
					}
					
					// Adding a third of the text size to the band's middle roughly centres the
					// label vertically.
					canvas.drawText(str, clipLeft+a, clipTop+halfHeight+paint.getTextSize()/3, this.numPaint);
					
					// A labelled tick is split into a top and a bottom segment with a gap for the
					// text between them; b pulls both ends inward further from the centre.
					pts[i++] = clipLeft+a;
					pts[i++] = clipTop+b;
					pts[i++] = clipLeft+a;
					pts[i++] = clipTop+height*0.22f+0.5f*b;
					pts[i++] = clipLeft+a;
					pts[i++] = clipTop+height-height*0.22f-0.5f*b;
					pts[i++] = clipLeft+a;
					pts[i++] = clipTop+height-b;
				} else {
					pts[i++] = clipLeft+a;
					pts[i++] = clipTop+b;
					pts[i++] = clipLeft+a;
					pts[i++] = clipTop+height-b;
				}
			}
			break;
		}

		canvas.drawLines(pts, this.paint);

		c1 = halfWidth;
		c2 = height*0.3f;

		// The top cursor has a base 0.16 × height wide on the top edge and its tip at 30% of the
		// height. It is filled with the cursor colour, then overlaid with a white gradient that
		// fades downward.
		this.topTriangle.reset();
		topTriangle.moveTo(clipLeft+c1-height*0.08f, clipTop);
		topTriangle.lineTo(clipLeft+c1+height*0.08f, clipTop);
		topTriangle.lineTo(clipLeft+c1, clipTop+c2);
		topTriangle.close();
		canvas.save();
		canvas.clipPath(this.topTriangle);
		canvas.drawColor(Color.argb(GaugeStyleManager.CURSOR_A, GaugeStyleManager.CURSOR_R, GaugeStyleManager.CURSOR_G, GaugeStyleManager.CURSOR_B));
		this.gradientPaint.setShader(new LinearGradient(clipLeft+c1, clipTop, clipLeft+c1, clipTop+0.2f*height, Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255), Shader.TileMode.CLAMP));
		canvas.drawPaint(this.gradientPaint);
		canvas.restore();

		// This mirrors the top cursor from the bottom edge, with its tip at 70% of the height.
		this.bottomTriangle.reset();
		bottomTriangle.moveTo(clipLeft+c1-height*0.08f, clipTop+height);
		bottomTriangle.lineTo(clipLeft+c1+height*0.08f, clipTop+height);
		bottomTriangle.lineTo(clipLeft+c1, clipTop+0.7f*height);
		bottomTriangle.close();
		canvas.save();
		canvas.clipPath(this.bottomTriangle);
		canvas.drawColor(Color.argb(GaugeStyleManager.CURSOR_A, GaugeStyleManager.CURSOR_R, GaugeStyleManager.CURSOR_G, GaugeStyleManager.CURSOR_B));
		this.gradientPaint.setShader(new LinearGradient(clipLeft+c1, clipTop+height, clipLeft+c1, clipTop+0.8f*height, Color.argb(120, 255, 255, 255), Color.argb(10, 255, 255, 255), Shader.TileMode.CLAMP));
		canvas.drawPaint(this.gradientPaint);
		canvas.restore();
	}

	/**
	 * Converts degrees to the display unit: degrees wrap at 360; mils use 6400 per circle, so 90°
	 * gives 1600 and 270° gives 4800.
	 */
	public static double getValue(double angle) {
		if (GaugeStyleManager.COMPASS_FORMAT.equals(CompassTypes.DEGREES)) {
			return angle % 360;
		}
		else {
			return (angle*1600/90) % 6400;
		}
	}

	public static String getUnit() {
		// The degree unit is the degree sign, with no text after it.
		return (GaugeStyleManager.COMPASS_FORMAT.equals(CompassTypes.DEGREES)) ? "" + (char) 0x00B0 : "mil";
	}

	@Override
	public void setBearing(float elevation, float inclination,
		float orientation) {
		// Only the orientation is used; elevation and inclination are ignored.
		this.direction = orientation;
	}

	@Override
	public void setAltitude(double altitude) {
	}

	@Override
	public void setGForce(double gForce) {
	}

	@Override
	public void setGps(double latitude, double longitude, float accuracy, double speed) {
	}

	public enum CompassTypes {
		DEGREES,
		MILS_6400
	}
}
