/*
 * Wraps one legacy android.hardware.Camera for the activity. setCamera must run first, and it
 * applies exposure limits, saved effects, focus, a preview size fitted to the display and display
 * rotation. Photos go through autofocus and takePicture into GeoPictureCallback, which hands the
 * bytes to PictureProcessor. Video unlocks the camera to a MediaRecorder, blinks the shutter icon
 * from a background thread and samples HUD readings every 200 ms on the main looper. stopRecording
 * stops recording and passes the samples to VideoProcessor. cameraBusy, the static mode and
 * luminosity fields and GeoCam.doUpdateUi are the state these paths share.
 */
package prinenix.geocam.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.photo.PictureProcessor;
import prinenix.geocam.util.EventHandler;
import prinenix.geocam.util.PreferenceLoader;
import prinenix.geocam.video.VideoProcessor;

/**
 * Manages all camera operations in one place
 * - Shutter: Picture/Video
 * - Picture Quality
 * - Color Effects
 * - Brightness
 * - Video Records
 */
@SuppressWarnings("deprecation")
public class CameraManager {
	/**
	 * Static fields are shared by every CameraManager instance and read directly by other classes.
	 */
	public static Camera.Size PREVIEW_SIZE;
	public static boolean VID_MODE;
	public static int CURRENT_LUMINOSITY_OFFSET;
	public static int MAX_LUMINOSITY_OFFSET;
	public static int MIN_LUMINOSITY_OFFSET;
	public static float STEP_LUMINOSITY_OFFSET;
	public static float horizontalViewAngle = 10;
	public static float FOCAL_LENGTH;
	/**
	 * Allowed gap between width/height ratios. For a 1920x1080 target (1.778), 1280x720 (1.778)
	 * passes and 640x480 (1.333, gap 0.444) is rejected.
	 */
	private final static double ASPECT_TOLERANCE = 0.17;
	public static boolean USE_AUTOFOCUS = true;
	private static boolean stopBlink;
	/**
	 * True from the start of a photo or video capture until it ends or fails; takeVideo uses it to
	 * choose between start and stop.
	 */
	private boolean cameraBusy = false;
	private static Thread blinkThread;
	private Camera _mCamera;
	private ImageView _mShutterButton;
	private Context _mContext;
	private static VideoProcessor vProcessor;
	private static String pictureSize;
	private String displaySize;

	public void setCamMode(final int state){
		// 1 means video; any other value selects photo and the matching shutter icon.
		if (state == 1){
			CameraManager.VID_MODE = true;
			_mShutterButton.setImageResource(R.drawable.vid_classik);
		}else{
			CameraManager.VID_MODE = false;
			_mShutterButton.setImageResource(R.drawable.cam_classik);
		}
	}
	
	public boolean isVidMode(){
		return VID_MODE;
	}	
	
	/**
	 * Get camera instance.
	 * @return camera
	 */
	public Camera getCamera(){
		return _mCamera;
	}
	
	/**
	 * Set the camera object
	 * @param cam
	 */
	public void setCamera(final Context ctx, final Camera cam){
		_mCamera = cam;
		Camera.Parameters camParams = getParameters();
		horizontalViewAngle = camParams.getHorizontalViewAngle();
		// An exception from the exposure or effect calls is swallowed, so focus, preview size and
		// rotation are still applied.
		try{
			MAX_LUMINOSITY_OFFSET = camParams.getMaxExposureCompensation();
			MIN_LUMINOSITY_OFFSET = camParams.getMinExposureCompensation();
			STEP_LUMINOSITY_OFFSET = camParams.getExposureCompensationStep();
			setEffects(ctx);

		}catch(Exception e){/*Ignore*/}
		setFocusMode("auto");
		
        //Set Preview Size
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        wm.getDefaultDisplay().getSize(realSize);
        // The display size in pixels is the target, so the preview ratio follows the screen's
        // current width and height.
        Camera.Size size = getOptimalPreviewSize(realSize.x, realSize.y);
        displaySize = size.width + "x" + size.height;
        setOptimalPreviewSize();

		//Save focal length
		FOCAL_LENGTH = cam.getParameters().getFocalLength();

		// Auto-rotate camera
		setCameraDisplayOrientation((Activity)ctx, CameraInfo.CAMERA_FACING_BACK, _mCamera);
	}
	
	/**
	 * Rotate the camera display to be always upright
	 * @param cam The camera to rotate
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera cam) {
		setCameraDisplayOrientation(activity, cameraId, cam, -1, false);
	}
	
	public static void setCameraDisplayOrientation(Activity activity,int cameraId, Camera cam, int rotation, boolean exact) {
		try{
			// rotation -1 makes the helper read the current display rotation.
			int result = getCameraRotationCorrectionAngle(activity, rotation);
            GeoCam.LogEvent("Setting display orientation to " + Integer.toString(result));
            	cam.setDisplayOrientation(result); 
		}catch(Exception e){ GeoCam.LogException(e); }
	}
	
	/**
	 * Returns degrees for Camera.setDisplayOrientation. CameraInfo is always read for id
	 * CAMERA_FACING_BACK, which Camera treats as camera index 0. A negative rotation means the
	 * window's current rotation is used.
	 */
	public static int getCameraRotationCorrectionAngle(Activity activity, int rotation){
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(CameraInfo.CAMERA_FACING_BACK, info);
		if (rotation < 0)
			rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
		    case Surface.ROTATION_90: degrees = 90; break;
		    case Surface.ROTATION_180: degrees = 180; break;
		    case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored, so the angle is reversed. For sensor 270 at ROTATION_0:
			// (270+0)%360=270, then (360-270+360)%360=90.
			result = (info.orientation + degrees) % 360;
		    result = (360 - result + 360) % 360;
		} else {
			// For a back sensor at 90: portrait (0) gives 90 and landscape ROTATION_90 gives
			// (90-90+360)%360=0. Adding 360 keeps the result non-negative.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	public CameraManager(Context ctx, ImageView mShutterButton){
		this._mContext = ctx;
		this._mShutterButton = mShutterButton;
	}

	private void setFocusMode(final String focusMode){
		if (_mCamera == null)
			return;
		try {
			Parameters prms = _mCamera.getParameters();
			prms.setFocusMode(focusMode);
			setParameters(prms);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Try to set device-specific settings
	 * @param key Custom setting
	 * @param value 
	 * @return True if succeeded, otherwise will return false without notice.
	 */
	private boolean trySetCustomSetting(final String key, final Object value){
		try{
			Camera.Parameters camParams = getParameters();
			// Is the extra param a string?
			if(value instanceof String)
				camParams.set(key, value.toString());
			else
				camParams.set(key, ((Integer)value).intValue());
			_mCamera.setParameters(camParams);
			return true;
			
		}catch(Exception e){
			return false; // could not set parameter, but do not stop operation.
		}
	}
	
	public Camera.Parameters getParameters(){
		return _mCamera.getParameters();
	}

	/**
	 * Picks the smallest supported size within ASPECT_TOLERANCE of w/h. A candidate replaces the
	 * current pick only if both its width and height are strictly smaller.
	 */
	private Size getOptimalPreviewSize(int w, int h) {
		List<Size> sizes = getParameters().getSupportedPreviewSizes();
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		// Try to find the smallest size matching the aspect ratio
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) >= ASPECT_TOLERANCE) continue;
			if (optimalSize == null || (optimalSize.height > size.height && optimalSize.width > size.width)) {
				optimalSize = size;
			}
		}
		// Cannot find the one match the aspect ratio, ignore the requirement and take the last size
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				optimalSize = size;
			}
		}
		return optimalSize;
    }
	
	public void setOptimalPreviewSize(){
		this.setPreviewSize(displaySize);
	}
	
	/**
	 * Set the camera parameters. Should only be used if getParameters() was previously used.
	 * For internal use
	 * @param params
	 */
	public void setParameters(final Camera.Parameters params){
		if (_mCamera == null)
			return;
		try{
			_mCamera.setParameters(params);
		}catch(Exception e){
			GeoCam.LogException(e, "Failed to set camera parameters");
		}
	}
	
	/**
	 * Reapplies saved state after a camera is attached. A luminosity offset of 0 is the camera
	 * default and is skipped; a stored picture size is applied only when present.
	 */
	public void setEffects(Context ctx){
		try {
			SharedPreferences settings = ctx.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
			pictureSize = settings.getString(PreferenceLoader.PICTURE_SIZE_KEY_2, null);
			if(_mCamera == null)
				return;
			if(CameraManager.CURRENT_LUMINOSITY_OFFSET != 0)
				this.setLuminosity(CameraManager.CURRENT_LUMINOSITY_OFFSET);
			if(pictureSize != null)
				this.setPictureSize(pictureSize);
		} catch (Exception e) {
			GeoCam.LogException(e);
		}
	}

	public void setPreviewSize(final String size){
		try{
			if((_mCamera == null) || (size == null))
				return;
			pictureSize=size;
			// Expects "WxH": "1280x720" splits into 1280 and 720. A malformed string throws, and
			// the exception is logged.
			String[] tempSize= size.split("x");
			Camera.Parameters prms = _mCamera.getParameters();
			prms.setPreviewSize(Integer.parseInt(tempSize[0]), Integer.parseInt(tempSize[1]));
			setParameters(prms);
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}
	
	public List<String> getSupportedColorModes(){
		try{
			final List<String> colors = getParameters().getSupportedColorEffects();
			final List<String> result = new ArrayList<String>();
			for (int i=0; i < colors.size() ; i++){
				final String currColor = colors.get(i);
				// The first letter is capitalised for display ("sepia" becomes "Sepia");
				// setColorMode lowercases it back. An empty entry throws, and an empty list is
				// returned instead.
				result.add(currColor.substring(0,1).toUpperCase() + currColor.substring(1));
			}
			return result;
		}catch(Exception e){
			return new ArrayList<String>();
		}
	}
	
	public void zoomUp() {
        try {
    	    List <Integer> zoomRatio = getParameters().getZoomRatios();
    	    
    	    int currentzooming = getCamera().getParameters().getZoom();
    	    // The zoom index stops at the last entry of getZoomRatios; zoomDown stops at 0.
    	    if(currentzooming < (zoomRatio.size() - 1)) {
    	    	currentzooming++;
    	    	setZoom(currentzooming);
    	    }
    	    
        }catch(Exception e){
            GeoCam.LogException(e);
        }
    }
    
    public void zoomDown() {
        try {
    	    int currentzooming = getCamera().getParameters().getZoom();
    	    if(currentzooming > 0) {
    	    	currentzooming--;
    	    	setZoom(currentzooming);
    	    }
    	    
        }catch(Exception e){
            GeoCam.LogException(e);
        }
    }

	public List<String> getSupportedZoomRatios(){
		Camera.Parameters p = getParameters();
		if(p.isZoomSupported()){
			List <Integer> zoomRatio = p.getZoomRatios();
			List<String> result = new ArrayList<String>();
			for(int i = 0; i < zoomRatio.size(); i++){
				// Ratios are in hundredths: 150 becomes "1.5x" and 100 becomes "1.0x". These
				// labels are the keys setZoom(String) looks up.
				result.add( Double.toString(zoomRatio.get(i) / 100.0) + "x");
			}
			return result;
		}
		return new ArrayList<String>();
	}
	
	public List<String> getSupportedPictureSizes(){
		try{
			final List<Size> imgSizes = getParameters().getSupportedPictureSizes();
			final List<String> result = new ArrayList<String>();
			for (int i=0; i < imgSizes.size() ; i++){
				final Size currSize = imgSizes.get(i);
				result.add(currSize.width+"x"+currSize.height);
			}
			return result;
		}catch(Exception e){
			return new ArrayList<String>();
		}
	}

	/**
	 * The size the camera takes pictures at, as "WxH" like getSupportedPictureSizes.
	 */
	public String getCurrentPictureSize(){
		try{
			final Size size = getParameters().getPictureSize();
			return size.width+"x"+size.height;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Applies the picture size stored under PICTURE_SIZE_KEY_2.
	 */
	public void photoParamsUpdated(){
		SharedPreferences settings = _mContext.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		setPictureSize(settings.getString(PreferenceLoader.PICTURE_SIZE_KEY_2, null));
	}

	public void setColorMode(final String color){
		try{
			if(_mCamera == null)
				return;
			Camera.Parameters prms = _mCamera.getParameters();
			prms.setColorEffect(color.toLowerCase());	
			setParameters(prms);
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}
	
	/**
	 * Set the default luminosity. All pictures/videos will be brighter/darker.
	 * @param offset Amount of "steps" to brighten/darken picture from default settings.
	 */
	public void setLuminosity(int offset){
		try{
			if(_mCamera == null)
				return; // cannot set luminosity
			CameraManager.CURRENT_LUMINOSITY_OFFSET = offset;
			Camera.Parameters prms = _mCamera.getParameters();
			prms.setExposureCompensation(offset);
			setParameters(prms);
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}

	public void setPictureSize(final String size){
		try{
			if((_mCamera == null) || (size == null))
				return;
			pictureSize=size;
			String[] tempSize= size.split("x");
			Camera.Parameters prms = _mCamera.getParameters();
			prms.setPictureSize(Integer.parseInt(tempSize[0]), Integer.parseInt(tempSize[1]));
			setParameters(prms);
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}

	public void setZoom(String zoom) {  
		try{
			if(_mCamera == null)
				return;
			Camera.Parameters params = getParameters();
			
			if(!params.isZoomSupported()){
				return;
			}
			
			List <String> zoomRatios = getSupportedZoomRatios();
			// The label's position in getSupportedZoomRatios is the zoom index; a label not in the
			// list gives -1, which is passed on as is.
			int zoomToTest = zoomRatios.indexOf(zoom);
			if(params.isSmoothZoomSupported()){
				_mCamera.startSmoothZoom(zoomToTest);
			}else{
				params.setZoom(zoomToTest);
				setParameters(params);
			}
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}
	
	public void setZoom(int index){
		try{
			if(_mCamera == null)
				return;
			Camera.Parameters params = getParameters();
			
			if(!params.isZoomSupported()){
				return;
			}
			// With smooth zoom the camera steps to the index itself; otherwise the index is set
			// through parameters in one jump.
			if(params.isSmoothZoomSupported()){
				_mCamera.startSmoothZoom(index);
			}else{
				params.setZoom(index);
				setParameters(params);
			}
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}

	public void switchToVideo(final GeoCam ctx){
		if(_mCamera == null)
			return;
		if(EventHandler.isSdCardMissing(ctx))
			return;
		try{
			// Continuous-video focus is set, then camera mode 1 is tried as a custom parameter; a
			// device that rejects it keeps going.
			setFocusMode("continuous-video");
			this.trySetCustomSetting("cam_mode",1);
		}catch(Exception e){
			GeoCam.LogException(e);
		}
	}
	
	public void switchToPhoto(){
		if(_mCamera == null)
			return;
		setFocusMode("auto");
		this.trySetCustomSetting("cam_mode",0);
	}
	
	public void startRecording(final GeoCam c){
		
		if(vProcessor == null)
			this.switchToVideo(c);
		
		//thread responsible for blinking the video shutter
        blinkThread = new Thread(){
        	// Alternates the recording and plain video icons once a second on the UI thread.
        	// stopBlink is checked only between full two-second cycles, so the blinking ends up to
        	// two seconds after a stop. The plain icon is restored on exit.
        	public void run(){
        		final Runnable classicRunnable = new Runnable(){ 
                 public void run() {
                         try{
                         _mShutterButton.setImageResource(R.drawable.vid_classik); }
                         catch(Exception e){ GeoCam.LogException(e); }  }};
                 
                 final Runnable declencheurRunnable = new Runnable(){ 
                     public void run() {
                             try{
                             _mShutterButton.setImageResource(R.drawable.vid_declencheur); }
                             catch(Exception e){ GeoCam.LogException(e); } }};         
        		
    			while(true){    				
    				if(stopBlink){
    					break;
    				}
    				
    				try{
        				c.runOnUiThread(declencheurRunnable);
    					Thread.sleep(1000);
    					c.runOnUiThread(classicRunnable);
        				Thread.sleep(1000);
        			}catch(Exception e){
        				GeoCam.LogException(e);
        			}
    			}
    			c.runOnUiThread(classicRunnable);
        	}
        };
        
        try{
            cameraBusy = true;
            // If the recorder fails here, the blink thread is never started and stopRecording in
            // the catch releases whatever was set up.
            startRecorder(c);
            // Reset before the thread starts, so a stop request made before it runs still ends it.
            stopBlink=false;
            blinkThread.start();
            // A new buffer per recording, created before the first sample is appended.
            hudSamples = new StringBuilder();
            sampleHud(c);
        }catch(Exception e){
        	GeoCam.LogException(e);
        	stopRecording(c);
        	ToastManager.showToast(c,
					R.string.videounkerror,
					Toast.LENGTH_SHORT);
        }
	}
	
	public void takeVideo(final GeoCam c){
		// Camera already on
		if (cameraBusy){
			stopRecording(c);
		}else{
			startRecording(c);
		}
	}

	public void takeScreenShot(final GeoCam c){
		try{
			cameraBusy = true;
			// HUD updates are paused until the capture ends; every failure path sets doUpdateUi
			// back to true.
			GeoCam.doUpdateUi = false;
			_mShutterButton.setImageResource(R.drawable.cam_declencheur);
			// The flash mode is set before autofocus starts, so the shot uses the stored setting.
			applyFlashMode();
			if (USE_AUTOFOCUS)
				_mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						try{
							// The picture is taken whether or not focus succeeded; the success
							// flag is not checked.
							camera.takePicture(null, null, new GeoPictureCallback(c));
						}catch(Exception e){
							GeoCam.LogWarning(e, c.getResources().getString(R.string.cameraunkerror));
							ToastManager.showToast(c,
									R.string.cameraunkerror,
									Toast.LENGTH_LONG);
							cameraBusy = false;
							GeoCam.doUpdateUi = true;
							_mShutterButton.setImageResource(R.drawable.cam_classik);
						}
					}
				});
			else{
				// Skips autofocus; the shutter icon goes back to the plain icon in
				// GeoPictureCallback, or when the capture fails.
				 _mShutterButton.setImageResource(R.drawable.cam_declencheur);
				takeScreenShotNoFocus(c);
			}
		}catch(Exception e){
			GeoCam.LogException(e);
			ToastManager.showToast(c,
					R.string.autofocusfailed,
					Toast.LENGTH_SHORT);
			// Take picture even if autofocus failed
			 _mShutterButton.setImageResource(R.drawable.cam_declencheur);
			// If autofocus itself throws, the picture is still taken without focus.
			takeScreenShotNoFocus(c);
		}

	}

	private void takeScreenShotNoFocus(final GeoCam c){
		try{
			final GeoPictureCallback pictCbk = new GeoPictureCallback(c);
			_mCamera.takePicture(null, null, pictCbk);
		}catch(Exception e){
			GeoCam.LogWarning(e, c.getResources().getString(R.string.cameraunkerror));
			ToastManager.showToast(c,
					R.string.camerauna,
					Toast.LENGTH_SHORT);
    		// A failed capture resets the busy flag, the HUD and the icon that GeoPictureCallback
    		// would otherwise reset.
    		cameraBusy = false;
    		GeoCam.doUpdateUi = true;
    		_mShutterButton.setImageResource(R.drawable.cam_classik);
		}
	}

	/**
	 * Sets the camera's flash from FLASH_MODE: 0 off, 1 auto, 2 always.
	 */
	private void applyFlashMode(){
		int mode = _mContext.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getInt(PreferenceLoader.FLASH_MODE, 0);
		Camera.Parameters prms = getParameters();
		// Stored values other than 1 and 2 (for example 3) turn the flash off.
		prms.setFlashMode(mode == 2 ? Parameters.FLASH_MODE_ON : mode == 1 ? Parameters.FLASH_MODE_AUTO : Parameters.FLASH_MODE_OFF);
		setParameters(prms);
	}
	
	public void autofocus(){
		_mCamera.autoFocus(null);
	}
	
	/** Profiles of VIDEO_QUALITY_KEY's values: 0 HIGH, 1 1080p, 2 720p, 3 480p, 4 LOW. */
	private static final int[] VIDEO_PROFILES = {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P,
			CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_LOW};
	private MediaRecorder recorder;
	private boolean recording;
	private StringBuilder hudSamples;
	private final Handler sampler = new Handler(Looper.getMainLooper());

	/**
	 * Records the camera into getExternalCacheDir()/geoVid.mp4, which VideoProcessor packs, at the
	 * stored video quality (a quality the camera lacks falls back to HIGH).
	 */
	private void startRecorder(final GeoCam c) throws IOException{
		int quality = c.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getInt(PreferenceLoader.VIDEO_QUALITY_KEY, 0);
		// The stored quality is clamped to the table: 7 gives index 4 (LOW) and -2 gives index 0
		// (HIGH).
		int profile = VIDEO_PROFILES[Math.max(0, Math.min(VIDEO_PROFILES.length - 1, quality))];
		if (!CamcorderProfile.hasProfile(profile))
			profile = CamcorderProfile.QUALITY_HIGH;
		// The camera must be unlocked before MediaRecorder can use it; stopRecording takes it back
		// with reconnect.
		_mCamera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(_mCamera);
		// MediaRecorder requires sources before setProfile, output and preview before prepare, and
		// prepare before start; reordering these calls throws.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setProfile(CamcorderProfile.get(profile));
		recorder.setOutputFile(new File(c.getExternalCacheDir(), "geoVid.mp4").getPath());
		recorder.setPreviewDisplay(c.getCameraView().getHolder().getSurface());
		recorder.prepare();
		recorder.start();
		// Set only after start succeeds, so stopRecording hands a video to VideoProcessor only
		// when recording really began.
		recording = true;
	}

	/**
	 * Every 200 ms while recording, the HUD as
	 * orientation;elevation;inclinaison;lon;lat;alt;accuracy;speed;gForce;epochMillis, samples
	 * joined by ";;" as GeoVideoAugmentViewManager reads them.
	 */
	private void sampleHud(final GeoCam c){
		DataOverlayView hud = c.getOverlayView();
		PositionIndicator position = hud.getPositionIndicator();
		if (hudSamples.length() > 0)
			hudSamples.append(";;");
		// Locale.US keeps '.' as the decimal point whatever the device locale. Ten values are
		// written per sample.
		hudSamples.append(String.format(Locale.US, "%f;%f;%f;%f;%f;%f;%f;%f;%f;%d", hud.getCompassGauge().getDirection(),
				hud.getElevationGauge().getElevation(), hud.getInclinaisonGauge().getInclinaison(), position.getPosX(),
				position.getPosY(), position.getPosZ(), position.getAccuracy(), position.getSpeed(),
				hud.getForceGauge().getGForce(), System.currentTimeMillis()));
		// The method posts itself again every 200 ms, about 50 samples for a 10-second clip. It
		// ends only when stopRecording clears the handler.
		sampler.postDelayed(new Runnable() {
			public void run() {
				sampleHud(c);
			}
		}, 200);
	}

	public void stopRecording(final GeoCam c){
		// The sampler and blink flag are cleared before the null check, so a failed start still
		// stops both.
		sampler.removeCallbacksAndMessages(null);
		stopBlink = true;
		cameraBusy = false;
		if (recorder == null)
			return;
		try{
			// MediaRecorder.stop throws a RuntimeException when stopped before any data was
			// recorded; the recorder is still released after that.
			recorder.stop();
		}catch(RuntimeException e){
			GeoCam.LogException(e, "Recording stopped too early");
		}
		recorder.release();
		recorder = null;
		try{
			// takes the camera back from the recorder
			_mCamera.reconnect();
		}catch(Exception e){
			GeoCam.LogException(e);
		}
		if (recording){
			recording = false;
			// The samples are handed to VideoProcessor together with the clip written to the cache
			// directory.
			VideoProcessor.videoCaptured(c, hudSamples.toString());
		}
	}

	/**
	 * Picture taken callback.
	 * Hands the taken picture to the picture processor
	 */
	public class GeoPictureCallback implements Camera.PictureCallback{
		private GeoCam ctx;

		public GeoPictureCallback(GeoCam ctx){
	        super();
	        this.ctx = ctx;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try{
				PictureProcessor.processPicture(this.ctx, data, camera);
			}catch(Exception e){
				GeoCam.LogException(e, "Failed to process picture");
				ToastManager.showToast(this.ctx,
						R.string.cameraunkerror,
						Toast.LENGTH_LONG);
				GeoCam.doUpdateUi = true;
			}finally{
				cameraBusy = false;
				this.ctx.getCameraView().startPreviewSafe();
				_mShutterButton.setImageResource(R.drawable.cam_classik);
			}
		}
	}
}
