/*
 * Declares a sensor event listener that can also start, pause and restart a refresh thread.
 */
package prinenix.geocam.sensor;

import android.hardware.SensorEventListener;

public interface ISmoothSensorListener extends SensorEventListener {
	public void pauseRefreshThread();
	public void restartRefreshThread();
	public void startRefreshThread();

}
