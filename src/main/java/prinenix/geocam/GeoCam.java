/*
 * Runs the camera screen as one Activity that owns the preview, the HUD overlay, the sensors, GPS
 * and the settings drawer. onCreate wires the views and buttons, loads preferences into static
 * state, reads the KML markers and builds the drawer. It leaves a load screen on top until a
 * posted task has loaded the altitude correction table. onResume registers the accelerometer,
 * magnetometer, orientation tracking and GPS updates, and onPause removes them all; each fix feeds
 * the overlay and refreshes GPS_READY and DECLINATION. Drawer entries and HUD taps are handed on
 * to EventHandler and to a Triangulate measure, while static fields such as doUpdateUi are shared
 * with other classes.
 */
package prinenix.geocam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.camera.CameraView;
import prinenix.geocam.customviews.VideoSwitch;
import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.geomarker.KmlManager;
import prinenix.geocam.geomarker.Triangulate;
import prinenix.geocam.map.TriangulationResultMap;
import prinenix.geocam.photo.CustomWatermarkPic;
import prinenix.geocam.sensor.OrientationManager;
import prinenix.geocam.sensor.SmoothSensorListener;
import prinenix.geocam.util.AltitudeCorrector;
import prinenix.geocam.util.EventHandler;
import prinenix.geocam.util.MetricConverter;
import prinenix.geocam.util.PreferenceLoader;

/**
 * The camera screen: preview, HUD, shutter, photo/video switch and the sliding settings drawer.
 * The free and paid launchers extend it and name its layouts.
 */
public abstract class GeoCam extends Activity implements LocationListener {

	public static boolean FREE_VERSION = false;
	/**
	 * Becomes true with the first fix in onLocationChanged and is never cleared here; because it
	 * is static it survives a recreated activity, whose onCreate then skips the waiting-for-GPS
	 * message.
	 */
	public static volatile boolean GPS_READY = false;
	public static volatile boolean addingMarker = false;
	/** False while a picture is processed, so the HUD holds the values of the shot. */
	public static volatile boolean doUpdateUi = true;
	/** Elevation and inclination read as zero after calibration. */
	public static float NULL_ELEVATION = 0.0f;
	/**
	 * Both offsets are read back from the shared preferences in onCreate and default to 0 when no
	 * calibration was saved.
	 */
	public static float NULL_INCLINAISON = 0.0f;
	/** Magnetic declination at the last fix, added to the heading while true north is shown. */
	public static float DECLINATION = 0.0f;
	public static final String PACKAGE_NAME = "GeoCam";

	/** Request code of the watermark picture picker (CustomWatermarkPic.createNew). */
	public static final int PICK_WATERMARK_PICTURE = 13;
	/**
	 * Matched in onRequestPermissionsResult so only the answer to this location request starts GPS
	 * updates.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 1;

	private CameraView cameraView;
	private DataOverlayView overlayView;
	private CameraManager cameraManager;
	private GaugeStyleManager gaugeStyleManager;
	private KmlManager kmlManager;
	private SensorManager sensorManager;
	private SmoothSensorListener sensorListener;
	private OrientationManager orientationManager;
	private LocationManager locationManager;
	/**
	 * Null until startTriangulate; the HUD touch listener checks for null before forwarding taps.
	 */
	private Triangulate triangulate;
	private View menuScrollView;
	private ViewGroup menuStep2View;

	/**
	 * The layout must hold every view id that onCreate, bindButtons and buildMenu look up.
	 */
	protected abstract int getLayoutId();

	protected abstract int getLoadScreenLayout();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static, so a new instance starts with a live HUD even if a previous one left it false.
		doUpdateUi = true;
		setContentView(getLayoutId());
		final View loadScreen = getLayoutInflater().inflate(getLoadScreenLayout(), null);
		addContentView(loadScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		cameraView = (CameraView) findViewById(R.id.cameraview);
		overlayView = (DataOverlayView) findViewById(R.id.overlay);
		menuScrollView = findViewById(R.id.menuscroll);
		menuStep2View = (ViewGroup) findViewById(R.id.menustep2);
		cameraManager = new CameraManager(this, (ImageView) findViewById(R.id.shutter));
		((VideoSwitch) findViewById(R.id.videoswitch)).setCamManager(cameraManager);
		// before the preferences, which remove the rate button once the user has rated
		bindButtons();

		gaugeStyleManager = new GaugeStyleManager();
		gaugeStyleManager.loadTypeFace(this);
		PreferenceLoader.loadSharedPreferences(this, gaugeStyleManager);
		// The same preferences file PreferenceLoader reads, opened in private mode (0) to pick the
		// units and the calibration offsets.
		SharedPreferences prefs = getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		// Only the stored FEET value selects imperial units; a missing key falls back to METERS,
		// and any other value also ends up in meters.
		if (MetricConverter.FEET.equals(prefs.getString(PreferenceLoader.UNIT_STRING_KEY, MetricConverter.METERS)))
			MetricConverter.useImperial(this);
		else
			MetricConverter.useMeters(this);
		NULL_ELEVATION = prefs.getFloat(PreferenceLoader.NULL_ELEVATION_KEY, 0.0f);
		NULL_INCLINAISON = prefs.getFloat(PreferenceLoader.NULL_INCLINAISON_KEY, 0.0f);
		// The message stays set until onLocationChanged clears it with the first fix.
		if (!GPS_READY)
			PositionIndicator.MSG = getString(R.string.waitinggps);

		kmlManager = new KmlManager();
		// The marker view shares this KmlManager; onResume reads the KML again so the markers stay
		// current after returning to the screen.
		kmlManager.readFromKml(this);
		overlayView.getMarkerView().setKmlManager(kmlManager);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Built around the overlay, registered for the accelerometer and the magnetometer in
		// onResume and removed in onPause.
		sensorListener = new SmoothSensorListener(overlayView);
		orientationManager = new OrientationManager(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		buildMenu();

		// Posted from the main thread, so it runs only after onCreate has returned; the load
		// screen covers the UI while the correction table loads, then is removed from its parent.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AltitudeCorrector.loadCorrectionTable(GeoCam.this);
				((ViewGroup) loadScreen.getParent()).removeView(loadScreen);
			}
		});
	}

	private void bindButtons() {
		findViewById(R.id.shutter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The static mode flag is read at each tap, so a change of mode takes effect on
				// the next press.
				if (CameraManager.VID_MODE)
					EventHandler.takeVideo(GeoCam.this, cameraManager);
				else
					EventHandler.takePicture(GeoCam.this, cameraManager);
			}
		});
		findViewById(R.id.gallerybutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventHandler.openGallery(GeoCam.this);
			}
		});
		findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventHandler.openMenu(GeoCam.this);
			}
		});
		findViewById(R.id.rateImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventHandler.rate(GeoCam.this);
			}
		});
		// Taps on the HUD take the sightings of a running measure.
		overlayView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only a finger going down during a measure that awaits its first or second
				// sighting is taken; anything else returns false and passes on to other handlers.
				if (event.getAction() != MotionEvent.ACTION_DOWN || triangulate == null
						|| !(triangulate.listeningForA || triangulate.listeningForB))
					return false;
				triangulate.cursorTouched(GeoCam.this);
				return true;
			}
		});
	}

	/** The drawer's first pane, one entry per menu action, in the order of MENU_ENTRIES. */
	private static final int[] MENU_ENTRIES = {R.string.menu_markers, R.string.menu_maps, R.string.menu_measure,
			R.string.menu_style, R.string.menu_calibrate, R.string.menu_watermark, R.string.menu_hud, R.string.menu_gps,
			R.string.menu_camera, R.string.menu_luminosity, R.string.menu_coloreffect, R.string.menu_picsize,
			R.string.menu_picquality, R.string.menu_vidquality, R.string.menu_flash, R.string.menu_zoom,
			R.string.menu_gallery, R.string.menu_help, R.string.menu_rate, R.string.menu_logs, R.string.menu_exit};

	/**
	 * Appends one white 18 sp TextView per MENU_ENTRIES id to the first pane, in array order; each
	 * click listener keeps its string id, which openMenuEntry turns back into an action, so a new
	 * entry needs both an array slot and a branch there.
	 */
	private void buildMenu() {
		LinearLayout step1 = (LinearLayout) findViewById(R.id.menustep1);
		for (int i = 0; i < MENU_ENTRIES.length; i++) {
			final int entry = MENU_ENTRIES[i];
			TextView item = new TextView(this);
			item.setText(entry);
			item.setTextColor(Color.WHITE);
			item.setTextSize(18);
			item.setTypeface(GaugeStyleManager.squareFont);
			item.setPadding(24, 24, 24, 24);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openMenuEntry(entry);
				}
			});
			step1.addView(item);
		}
	}

	/**
	 * Compares the id against each entry in turn; an id with no branch does nothing.
	 */
	private void openMenuEntry(int entry) {
		if (entry == R.string.menu_markers) EventHandler.showMarkersDialog(this, kmlManager);
		else if (entry == R.string.menu_maps) EventHandler.showMapsDialog(this, kmlManager);
		else if (entry == R.string.menu_measure) EventHandler.showMeasureDialog(this);
		else if (entry == R.string.menu_style) EventHandler.showStyleDialog(this, gaugeStyleManager);
		else if (entry == R.string.menu_calibrate) EventHandler.showCalibrateDialog(this);
		else if (entry == R.string.menu_watermark) EventHandler.showWatermarkDialog(this);
		else if (entry == R.string.menu_hud) EventHandler.showHudDialog(this);
		else if (entry == R.string.menu_gps) EventHandler.showGpsDialog(this);
		else if (entry == R.string.menu_camera) EventHandler.showCameraDialog(this);
		else if (entry == R.string.menu_luminosity) EventHandler.showLuminosityDialog(this, cameraManager);
		else if (entry == R.string.menu_coloreffect) EventHandler.showColorEffectDialog(this, cameraManager);
		else if (entry == R.string.menu_picsize) EventHandler.showPictureSizeDialog(this, cameraManager);
		else if (entry == R.string.menu_picquality) EventHandler.showPictureQualityDialog(this);
		else if (entry == R.string.menu_vidquality) EventHandler.showVideoQualityDialog(this);
		else if (entry == R.string.menu_flash) EventHandler.showFlashModeDialog(this);
		else if (entry == R.string.menu_zoom) EventHandler.showZoomRatioDialog(this, cameraManager);
		else if (entry == R.string.menu_gallery) EventHandler.openGallery(this);
		else if (entry == R.string.menu_help) EventHandler.showDoc(this);
		else if (entry == R.string.menu_rate) EventHandler.rate(this);
		else if (entry == R.string.menu_logs) EventHandler.emailLogs(this);
		else if (entry == R.string.menu_exit) EventHandler.exit(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		doUpdateUi = true;
		kmlManager.readFromKml(this);
		// Both sensors feed the same listener at the game rate; onPause removes it from every
		// sensor at once.
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		orientationManager.enable();
		// From API 23 location is a runtime permission; when it is missing, updates start only
		// from onRequestPermissionsResult once the user grants it.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
		else
			requestLocationUpdates();
	}

	@Override
	public void onPause() {
		// Undoes what onResume started, so sensors and GPS run only while the screen is in front.
		sensorManager.unregisterListener(sensorListener);
		orientationManager.disable();
		locationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or cancelled request leaves GPS off and GPS_READY unchanged until the next
		// onResume asks again.
		if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			requestLocationUpdates();
	}

	/**
	 * Asks the GPS provider for a fix roughly every 1000 ms with no minimum distance; any
	 * exception, for example on a device without that provider, is logged and swallowed.
	 */
	@SuppressWarnings("MissingPermission")
	private void requestLocationUpdates() {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (Exception e) {
			LogException(e, "No GPS provider");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix without altitude leaves the overlay's previous altitude in place.
		overlayView.setGps(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getSpeed());
		if (location.hasAltitude())
			overlayView.setAltitude(location.getAltitude());
		GPS_READY = true;
		PositionIndicator.MSG = null;
		// Declination for this place and time, in degrees east; when the fix has no altitude,
		// getAltitude gives 0 and sea level is used.
		DECLINATION = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), location.getTime()).getDeclination();
	}

	/**
	 * Status and provider changes are ignored; with GPS turned off the HUD simply keeps the last
	 * fix.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the drawer's second pane, then closes the drawer, and exits only from
		// the bare camera screen.
		if (EventHandler.isMenuStep2)
			EventHandler.checkStep1Enabled(this);
		else if (menuScrollView.getVisibility() == View.VISIBLE)
			EventHandler.closeMenu(this);
		else
			EventHandler.exit(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed watermark pick that returns data reaches CustomWatermarkPic; cancelled
		// picks are ignored.
		if (requestCode == PICK_WATERMARK_PICTURE && resultCode == RESULT_OK && data != null)
			CustomWatermarkPic.setPicture(this, data.getData());
	}

	public void openDrawer() {
		// Reopened at the top and on the first pane, whatever state the drawer was closed in.
		menuScrollView.scrollTo(0, 0);
		EventHandler.isMenuStep2 = false;
		menuScrollView.setVisibility(View.VISIBLE);
	}

	public void closeDrawer() {
		menuScrollView.setVisibility(View.GONE);
	}

	public View getMenuScrollView() {
		return menuScrollView;
	}

	public ViewGroup getMenuStep2View() {
		return menuStep2View;
	}

	public DataOverlayView getOverlayView() {
		return overlayView;
	}

	public CameraView getCameraView() {
		return cameraView;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/** Longitude of the last fix. */
	public double getPositionX() {
		return overlayView.getPositionIndicator().getPosX();
	}

	/** Latitude of the last fix. */
	public double getPositionY() {
		return overlayView.getPositionIndicator().getPosY();
	}

	/** Altitude of the last fix. */
	public double getPositionZ() {
		return overlayView.getPositionIndicator().getPosZ();
	}

	public float getOrientation() {
		return overlayView.getCompassGauge().getDirection();
	}

	public float getElevation() {
		return overlayView.getElevationGauge().getElevation();
	}

	public float getInclinaison() {
		return overlayView.getInclinaisonGauge().getInclinaison();
	}

	public void screenOrientationChanged(int screenRotation) {
		sensorListener.setScreenRotation(screenRotation);
	}

	public void startTriangulate(Triangulate.MEASURE_TYPES type) {
		// Replaces any running measure; the HUD touch listener picks up the new one on the next
		// tap.
		triangulate = new Triangulate(this, type);
	}

	public void showTriangulateMap() {
		Intent intent = new Intent(this, TriangulationResultMap.class);
		// The measure travels in the Intent under this key, which the map must read back under the
		// same name.
		intent.putExtra("triangulationObject", triangulate);
		startActivity(intent);
	}

	public static void LogException(Exception e) {
		// String.valueOf turns a null exception message into the text null for the log line.
		Log.e(PACKAGE_NAME, String.valueOf(e.getMessage()), e);
	}

	public static void LogException(Exception e, String message) {
		Log.e(PACKAGE_NAME, message, e);
	}

	public static void LogWarning(String message) {
		Log.w(PACKAGE_NAME, message);
	}

	public static void LogWarning(Exception e, String message) {
		Log.w(PACKAGE_NAME, message, e);
	}

	public static void LogEvent(String message) {
		Log.d(PACKAGE_NAME, message);
	}

	public static void LogInfo(String message) {
		Log.i(PACKAGE_NAME, message);
	}
}
