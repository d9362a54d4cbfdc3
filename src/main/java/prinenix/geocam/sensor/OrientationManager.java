/*
 * Collapses raw device tilt angles into two landscape states and reports a screen rotation to the
 * owning GeoCam activity each time the state flips. The activity is kept only when the context is
 * a GeoCam; otherwise flips are tracked but not reported.
 */
package prinenix.geocam.sensor;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

import prinenix.geocam.GeoCam;

public class OrientationManager extends OrientationEventListener {
	
	private static final int LANDSCAPE = 0;
	private static final int REVERSE_LANDSCAPE = 1;

	private GeoCam geocam;
	private int currentOrientation = -1;
	
	public OrientationManager(Context context) {
		super(context);
		if (context instanceof GeoCam) {
			this.geocam = (GeoCam) context;
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		int newOrientation = -1;
		// Angles above 180, e.g. 270, map to LANDSCAPE and so to ROTATION_90; 0 through 180, e.g.
		// 90, map to REVERSE_LANDSCAPE and ROTATION_270.
		if (orientation > 180) {
			newOrientation = LANDSCAPE;
		} else {
			newOrientation = REVERSE_LANDSCAPE;
		}
		
		// currentOrientation starts at -1, so the first known angle always triggers a report.
		if(newOrientation != currentOrientation) {
			currentOrientation = newOrientation;
			if (geocam != null) {
				int screenRotation = getScreenRotation();
				geocam.screenOrientationChanged(screenRotation);
			}
		}
	}
	
	public int getScreenRotation() {
		return currentOrientation == LANDSCAPE? Surface.ROTATION_90: Surface.ROTATION_270;
	}

}
