package prinenix.geocam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.camera.CameraView;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.photo.PictureProcessor;
import prinenix.geocam.util.EventHandler;

/** Starts the free app as a device would: sensors, GPS, a camera, and app statics as at launch. */
final class AppRule {

    private AppRule() {
    }

    /**
     * App statics keep their values between tests in the same sandbox. This puts back the values a
     * fresh launch has, so no test depends on the one before.
     */
    static void resetStatics() {
        GeoCam.GPS_READY = false;
        GeoCam.DECLINATION = 0;
        GeoCam.addingMarker = false;
        GeoCam.doUpdateUi = true;
        EventHandler.lastAddMillis = 0;
        EventHandler.isMenuStep2 = false;
        PositionIndicator.MSG = null;
        CameraManager.VID_MODE = false;
        CameraView.INUSE = false;
        GaugeStyleManager.SHOW_COMPASS = GaugeStyleManager.SHOW_GPS = GaugeStyleManager.SHOW_ELEV_INCL = true;
        GaugeStyleManager.SHOW_TRUE_NORTH = GaugeStyleManager.DRAW_CURSOR = GaugeStyleManager.SHOW_NUMERIC = true;
        GaugeStyleManager.SLOPES_AS_PERCENT = false;
        // FileProvider keeps the storage roots of the first test that used it
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // No custom watermark text or picture is carried into the next test.
        PictureProcessor.setCustomWatermarkText(null);
        PictureProcessor.setCustomWatermarkPic(null);
    }

    static ActivityController<com.calrevex.GeoCam> start() {
        // Statics are reset before the activity is built, since its creation reads them.
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        // Storage must report mounted before paths under it are used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one external storage root holding the public folders, as on a device
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // Accelerometer and magnetic field are the sensors the orientation is computed from.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera 0 faces back with its sensor turned 90 degrees, as on most phones.
        ShadowCamera.addCameraInfo(0, info);
        // setup() runs create, start and resume.
        ActivityController<com.calrevex.GeoCam> controller = Robolectric.buildActivity(com.calrevex.GeoCam.class).setup();
        // the app runs in landscape: the phone turned with its top to the left
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        idle();
        return controller;
    }

    /** The preview surface appears: the camera view opens the camera as on a device. */
    static Camera openCamera(GeoCam activity) {
        // what a device's camera reports beside Robolectric's defaults
        Camera device = Camera.open();
        // Set on a handle that is released at once, so the camera view can open the camera itself
        // and find these values.
        Camera.Parameters params = device.getParameters();
        params.set("horizontal-view-angle", "60");
        params.set("focal-length", "4.0");
        params.set("effect-values", "none,mono,sepia");
        device.setParameters(params);
        device.release();
        CameraView view = activity.getCameraView();
        view.surfaceCreated(view.getHolder());
        // An 800x480 landscape surface, matching the 90 degree display rotation set in start.
        view.surfaceChanged(view.getHolder(), 0, 800, 480);
        return view.getCamera();
    }

    static void idle() {
        // Runs every task queued on the main looper. Call it after any action that posts work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
