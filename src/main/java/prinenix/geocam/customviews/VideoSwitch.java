/*
 * Draws a two-position photo/video toggle: a scaled track bitmap, a knob bitmap slid between two x
 * positions by a shared offset from 0 to 1, and CAM and VID labels that move with the knob and are
 * clipped to its travel. Touches go through a GestureDetector. A tap or fling starts a background
 * thread that animates offset to 0 or 1. A scroll sets offset directly, and lifting the finger
 * after a scroll snaps it to the nearer end. When an animation finishes, the final mode is passed
 * to the camera manager on the main thread, so setCamManager must be called before the first
 * animation ends.
 */
package prinenix.geocam.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.camera.CameraManager;

public class VideoSwitch extends View{

	private static final String LOG_TAG = "VideoSwitch";

	private Bitmap backgroundBitmap;
	private Bitmap switchBitmap;
	/**
	 * Height over width of the unscaled track, kept so onMeasure can scale the track to a new
	 * width without distorting it.
	 */
	float backRatio;
	float height;
	float width;

	float middleX;
	float middleY;

	private final Paint whitePaint;
	private final Paint redPaint;

	float top;
	float left;

	/**
	 * Left x of the knob at offset 0 (photo side) and at offset 1 (video side); onDraw
	 * interpolates between them.
	 */
	float cursorStartX;
	float cursorEndX;
	float cursorY;
	float cursorMargin;

	float camTextStartX;
	float vidTextStartX;

	// Written by the animation thread and read by the UI thread.
	private volatile double offset = 0;
	/**
	 * Set on the first scroll event of a gesture and cleared on ACTION_UP; while it is set, flings
	 * are ignored.
	 */
	private boolean isScrolling;
	/**
	 * Offset when the current drag began; onScroll uses it to decide which way the drag may move
	 * the knob.
	 */
	private double startOffset;

	Rect camTextBounds = new Rect();
	Rect vidTextBounds = new Rect();

	/**
	 * Milliseconds the animation needs to cross the whole 0..1 range, since each step advances
	 * offset by elapsed milliseconds divided by this value.
	 */
	private double millisPerPxTap = 500;
	/**
	 * Drag distance in pixels that moves offset by a full 1; onMeasure sets it to half the view
	 * width.
	 */
	private double pixPerOffsetScroll = 0;

	private SwitchGesture switchGesture;
	private GestureDetector gestureDetector;

	private CameraManager _mCamManager;
	private static final String CAM_STRING = "CAM";
	private static final String VID_STRING = "VID";

	public VideoSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);

		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.switch_empty);
		switchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.switch_puscher);
		backRatio = backgroundBitmap.getHeight()*1.0f/backgroundBitmap.getWidth();

		whitePaint = new Paint();
		whitePaint.setColor(Color.GRAY);
		whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		whitePaint.setStrokeWidth(1.5f);

		redPaint = new Paint();
		redPaint.setColor(Color.argb(255, 200, 70, 70));
		redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		redPaint.setStrokeWidth(1.5f);

		switchGesture = new SwitchGesture();
		gestureDetector = new GestureDetector(context, switchGesture);
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// This is checked before the event reaches the detector, because the detector
				// reports no separate callback for the end of a scroll.
				if (isScrolling && event.getAction()==MotionEvent.ACTION_UP) {
					isScrolling = false;
					animateEnd();
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	public void setCamManager(CameraManager camManager) {
		_mCamManager = camManager;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		// Scaling a bitmap to a zero width or height throws, so nothing is laid out until the view
		// has a real size.
		if(width==0 || height==0) return;

		middleX = width/2;
		middleY = height/2;

		//set elements, scaled from the resources each time so a later larger size stays sharp
		backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switch_empty), (int)(width*2.0f/3.0f), (int)(backRatio*(width*2.0f/3.0f)), true);

		int backHeight = backgroundBitmap.getHeight();
		// The knob is square at 80% of the track height, which leaves the 10% cursorMargin above
		// and below it. For example, a 300x100 track gives an 80x80 knob with a margin of 10.
		switchBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switch_puscher), (int)(backHeight*0.8), (int)(backHeight*0.8), true);

		whitePaint.setTextSize(backgroundBitmap.getHeight() * 0.5f);
		redPaint.setTextSize(backgroundBitmap.getHeight() * 0.5f);

		cursorMargin = backHeight*0.1f;
		left = (middleX - backgroundBitmap.getWidth()/2.0f);
		top = (middleY - backgroundBitmap.getHeight()/2.0f);

		cursorStartX = (left + cursorMargin);
		// The right end is the track's right edge minus the knob width and the margin, so at
		// offset 1 the knob sits inside the track with the same inset as on the left.
		cursorEndX = (middleX+backgroundBitmap.getWidth()/2.0f-switchBitmap.getWidth())-cursorMargin;
		cursorY = (top + cursorMargin);

		pixPerOffsetScroll = width * 0.5f;

		whitePaint.getTextBounds(CAM_STRING, 0, CAM_STRING.length(), camTextBounds);
		redPaint.getTextBounds(VID_STRING, 0, VID_STRING.length(), vidTextBounds);

		// At offset 0 the CAM label is centred half a knob width right of the middle. VID starts
		// one knob travel further left, so at offset 1 it is centred half a knob width left of the
		// middle while CAM has slid off to the right.
		camTextStartX = middleX + switchBitmap.getWidth()/2.0f - camTextBounds.width()/2.0f;
		vidTextStartX = middleX - switchBitmap.getWidth()/2.0f - vidTextBounds.width()/2.0f;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//draw background
		canvas.drawBitmap(backgroundBitmap, left, top, whitePaint);

		//draw switch
		canvas.drawBitmap(switchBitmap,
				(int)((1-offset)*cursorStartX + offset*cursorEndX),
				cursorY, whitePaint);

		//draw text
		canvas.save();
		// Clipping to the knob's travel range hides whichever label has slid beyond the track.
		canvas.clipRect(cursorStartX, 0, cursorEndX+switchBitmap.getWidth(), canvas.getHeight());
		//draw camera text
		canvas.drawText(CAM_STRING, (int)(camTextStartX + offset*(cursorEndX-cursorStartX)), (int)(middleY + camTextBounds.height()/2.0f), whitePaint);
		//draw video text
		canvas.drawText(VID_STRING, (int)(vidTextStartX + ((offset-1)*(cursorEndX-cursorStartX))), (int)(middleY + vidTextBounds.height()/2.0f), redPaint);
		canvas.restore();
		// Requesting a redraw on every frame lets offset changes made by the animation thread
		// appear without any other invalidation.
		postInvalidate();
	}

	/**
	 * True only strictly between the two ends, that is, while an animation or a drag has left the
	 * knob mid-way.
	 */
	private boolean isMoving() {
		return (offset>0 && offset<1);
	}

	private void switchCamMode() {
		if(isMoving()) return;
		// 1 - offset flips a resting knob: 0 becomes 1 and 1 becomes 0.
		animateTo(1-offset);
	}

	private void animateEnd() {
		// The knob snaps to the nearer end; exactly 0.5 goes to 0.
		animateTo(offset>0.5 ? 1 : 0);
	}

	/**
	 * Each call starts its own thread. Each pass moves offset toward target by the elapsed time
	 * over millisPerPxTap, capped at the remaining distance, so offset lands exactly on target and
	 * the != loop test ends. With 10 ms sleeps a step is about 0.02, so a full flip takes about 50
	 * steps.
	 */
	private void animateTo(final double target) {
		new Thread() {
			@Override
			public void run() {
				long lastTime = System.currentTimeMillis();
				while (offset != target) {
					try{sleep(10);}catch(InterruptedException ex){}
					if (offset<target) {
						offset += Math.min(
								target-offset,
								(System.currentTimeMillis()-lastTime)/millisPerPxTap
								);
					} else {
						offset -= Math.min(
								offset-target,
								(System.currentTimeMillis()-lastTime)/millisPerPxTap
								);
					}
					lastTime = System.currentTimeMillis();
				}
				switched();
			}
		}.start();
	}

	/**
	 * Runs on the main looper. An offset above 0.5 selects mode 1 and video, anything else mode 0
	 * and photo. The view's context must be a GeoCam for the video cast to succeed.
	 */
	private void switched() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(offset>0.5){
					_mCamManager.setCamMode(1);
					_mCamManager.switchToVideo((GeoCam) getContext());
				}
				else{
					_mCamManager.setCamMode(0);
					_mCamManager.switchToPhoto();
				}
			}
		});
	}

	private class SwitchGesture implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here makes onTouch report ACTION_DOWN as consumed, so the view keeps
			// receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent start, MotionEvent finish, float velX, float velY) {
			if (isMoving() || isScrolling) return false;
			// A fling only acts when it points away from the side the knob rests on: leftward from
			// video goes to photo, rightward from photo goes to video.
			if (offset>0.5 && start.getX()>finish.getX()) {
				animateTo(0);
			} else if (offset<0.5 && start.getX()<finish.getX()) {
				animateTo(1);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent start, MotionEvent finish, float distX, float distY) {
			// The first scroll event of a gesture records where the drag started; later events in
			// the same gesture skip this step.
			if (!(isMoving() || isScrolling)) {
				isScrolling = true;
				startOffset = offset;
			}
			if (isScrolling) {
				if (startOffset>0.5) {
					// The drag only moves offset toward the opposite end, and movement the other
					// way is clamped to 0. For example, with a width of 400, pixPerOffsetScroll is
					// 200, so dragging 100 px left from offset 1 gives offset 0.5.
					offset = startOffset - Math.min(1, (double) Math.max(0, start.getX()-finish.getX())/pixPerOffsetScroll);
				} else {
					offset = startOffset + Math.min(1, (double) Math.max(0, finish.getX()-start.getX())/pixPerOffsetScroll);
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			switchCamMode();
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
	}
}
