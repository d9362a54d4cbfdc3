/*
 * Turns accelerometer and magnetometer events into smoothed compass, elevation and inclination
 * angles and, when a DataOverlayView is attached, passes them and the g-force to it.
 * onSensorChanged stores the latest reading of each sensor; once both are present it builds a
 * rotation matrix, corrects the roll for screen rotation, feeds each angle into a moving-average
 * buffer and clears both readings. The magnetometer's accuracy also drives a calibration prompt,
 * and a confirmation once accuracy recovers.
 */
package prinenix.geocam.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.util.PreferenceLoader;

public class SmoothSensorListener implements SensorEventListener {
	
	
	static final float ALPHA = 0.1f;
	private SharedPreferences sp;
	private long lastWarningMillis = 0;
	/**
	 * Cleared when a calibration warning fires, so that the next accurate magnetic event vibrates
	 * and toasts exactly once.
	 */
	private boolean isLastCalib = true;
	/**
	 * -1 means not yet known; onSensorChanged resolves it on the first event it handles.
	 */
	private int screenRotation = -1;
	private DataOverlayView dov;
	private final float values[] = new float[3];
	private final float rotationMatrix[] = new float[9];
	private final float remappedRotationMatrix[] = new float[9];
	private final float inclinationMatrix[] = new float[9];

	private Context context;
	private long lastLogMillis = 0;
	private int LOG_DELTA_MILLIS = 10000;
	private float[] accelerometer_values;
	private float[] magnetic_values;
	private boolean sensorReady;
	private float compass, elev, incl;

	/**
	 * Moving-average windows with the newest sample at index 0: 30 compass samples, 15 each for
	 * elevation and inclination. They start as zeros, so early averages are pulled toward 0 until
	 * a window has filled.
	 */
	private final float[] compass_buffer = { 
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
	
	private final float[] elev_buffer = { 
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

	private final float[] incl_buffer = { 
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f};


	public SmoothSensorListener(DataOverlayView dov) {
		GeoCam.LogEvent("New Smooth sensor Listener created from view");
		this.dov = dov;
		this.context = dov.getContext();
	}
	
	public SmoothSensorListener(Context context) {
		GeoCam.LogEvent("New Smooth sensor Listener created from context");
		this.context = context;
	}

	public float getCompass() {
		return compass;
	}

	protected float[] lowPass(float[] input, float[] output) {
		if (output == null)
			return input;
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * Casts the context to Activity to inflate the toast layout, so it needs an Activity context;
	 * a failing cast is caught and logged by onSensorChanged.
	 */
	public void showCalibrationDialog() {
		GeoCam.LogEvent("Showing compass calibration");
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View layout = inflater.inflate(R.layout.calibrate_toast, (ViewGroup) ((Activity) context)
					.findViewById(R.id.relativeLayout1));
	
			Toast toast = new Toast(context);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			final TextView myMsg = (TextView) layout.findViewById(R.id.calibtxt);
			myMsg.setText(R.string.calibration);

			toast.show();
	}

	public void setScreenRotation(int screenRotation) {
		GeoCam.LogEvent("Gauge sensor rotation set to "+Integer.toString(screenRotation));
		this.screenRotation = screenRotation;
	}
	/**
	 * Uses the display's current rotation when the context is an Activity, otherwise assumes
	 * ROTATION_90.
	 */
	private void getScreenRotation() {
		
		if( context instanceof Activity) {
			Activity activity = (Activity)context;
			setScreenRotation(activity.getWindowManager().getDefaultDisplay().getRotation());
		} else {
			setScreenRotation(Surface.ROTATION_90);
		}
		GeoCam.LogEvent("Screen rotation set to "+screenRotation);
	}
	
	@Override
	public void onSensorChanged(SensorEvent se) {
		try {
		
			// With an overlay attached and UI updates off, events are dropped entirely,
			// calibration checks included.
			if(dov != null && !GeoCam.doUpdateUi) {
				//do nothing
				return;
			}
			
			
			if(screenRotation == -1)
				getScreenRotation();
			
			switch (se.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				accelerometer_values = se.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				// Low accuracy warns at most once per 15 seconds; the dialog appears only if the
				// preference (default true) allows it, but isLastCalib is cleared either way.
				if (se.accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
					long now = System.currentTimeMillis();
					if (now - lastWarningMillis > 15000) {
						if (context.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getBoolean(
								PreferenceLoader.SHOW_CALIBRATE_PREF_NAME, true))
							showCalibrationDialog();
						isLastCalib = false;
						lastWarningMillis = now;
					}
				}  else {
					if(!isLastCalib){
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(200);
						isLastCalib=true;
						ToastManager.showToast(context,R.string.calibrateddone, Toast.LENGTH_LONG);
					}
				}
				magnetic_values = se.values.clone();
				// A result is computed only after a magnetic reading has arrived since the last
				// computation.
				sensorReady = true;
				break;
			}
			
			if(magnetic_values != null && accelerometer_values != null) {
				if(sensorReady) { //lock the state
					sensorReady = false;
				} else {
					//wait for the sensor to get ready
					return;
				}
				
				SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometer_values,
						magnetic_values);
				
				// Remapping onto AXIS_X and AXIS_Z gives angles for a device held upright rather
				// than lying flat.
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotationMatrix);
				SensorManager.getOrientation(remappedRotationMatrix, values);

				int rotationAddedBearings = 0;

			    if (screenRotation == Surface.ROTATION_90) {
			    	rotationAddedBearings = 90;
			    } else if (screenRotation == Surface.ROTATION_180) {
			    	rotationAddedBearings = 180;
			    } else if (screenRotation == Surface.ROTATION_270) {
			    	rotationAddedBearings = 270;
			    } else if (screenRotation == Surface.ROTATION_0) {
			    	
			    	rotationAddedBearings = 0;
			    	
			    }
			    
				// Roll lies in [-180,180] and at most 270 is added, so one wrap of 360 is enough;
				// e.g. roll 120 at ROTATION_90 gives 210, wrapped to -150.
				float i = (float) Math.toDegrees(values[2])+ rotationAddedBearings;
				//wrap inclination to [-180,180]
				if(i > 180) {
					i-= 360;
				} else if (i < -180) {
					i+= 360;
				}
				
				
				float c = (float) Math.toDegrees(values[0]);

				// Azimuth from getOrientation lies in [-180,180]; adding 360 and taking the
				// remainder maps it to [0,360), e.g. -30 becomes 330.
				c += 360;
				c %= 360;
				float e = (float) Math.toDegrees(values[1]);
				
				pushSample(compass_buffer, c);
				pushSample(elev_buffer, e);
				pushSample(incl_buffer, i);
				// The average can fall outside 0..360 after the wrap adjustment, so it is
				// normalised again, after the declination is added for true north.
				compass = (average(compass_buffer)+(GaugeStyleManager.SHOW_TRUE_NORTH ? GeoCam.DECLINATION : 0)+360)%360;
				elev = average(elev_buffer);
				incl = average(incl_buffer);
				
				
				if(dov != null) {
					dov.setBearings(elev-GeoCam.NULL_ELEVATION, incl-GeoCam.NULL_INCLINAISON, compass);
					
					//compute total acceleration (g force)
					double gForce =Math.abs(Math.sqrt( this.accelerometer_values[0]*this.accelerometer_values[0] +
							    this.accelerometer_values[1]*this.accelerometer_values[1] +
							    this.accelerometer_values[2]*this.accelerometer_values[2] ));
					// The g-force is the magnitude of the raw accelerometer vector in m/s², about
					// 9.8 with the device at rest.
					dov.setGForce(gForce);
					
					if(System.currentTimeMillis() - lastLogMillis > LOG_DELTA_MILLIS) {
						GeoCam.LogEvent("Bearings set to "+(elev-GeoCam.NULL_ELEVATION)+";"+(incl-GeoCam.NULL_INCLINAISON)+";"+compass);
						lastLogMillis = System.currentTimeMillis(); 
					}
				}
				// Clearing both readings makes the next result wait for a new event from each
				// sensor.
				accelerometer_values = magnetic_values = null;
			}
		
		} 
		catch(Exception e) {
			// Any exception is logged and only that event is lost; later events are still
			// processed.
			GeoCam.LogException(e);
		}
		
	}
	
	private void pushSample(float[] buffer, float input) {
		//move
		for( int i = buffer.length -1; i > 0 ; i--) {
			buffer[i] = buffer[i-1];
		}
		buffer[0] = input;
	}
	
	/**
	 * Unwraps angles around the newest sample before averaging, for all three buffers: if it is
	 * above 270, samples below 90 count 360 higher, and if below 90, samples above 270 count 360
	 * lower. E.g. newest 355 and another 5 average as 355 and 365, giving 360.
	 */
	private float average(float[] input) {
		//fight with the 360->0 problem
		float firstVal = input[0];
		float sum = 0;
		for(float i : input) {
			if(firstVal > 270 && i < 90)
				i+=360;
			else if (firstVal < 90 && i > 270)
				i-= 360;
			sum += i;
		}
		
		return sum/(1.0f*input.length);
	}
	
	
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
