/*
 * Shows a satellite map with the user's saved markers and markers for geotagged photos, and draws
 * a MapOverlayView above it. onCreate sets up the layout, the overlay, the KML markers and
 * optional start coordinates from the intent, then asks for the map asynchronously. Map-dependent
 * setup waits for onMapReady: location updates, marker and photo layers, overlay initialisation
 * and touch handlers. Compass readings come from a sensor listener that is registered in onResume
 * and removed in onPause. Other code polls the public getters and has…Changed methods, which read
 * and update state shared with the location callback.
 */
package prinenix.geocam.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.geomarker.GeoMarker;
import prinenix.geocam.geomarker.KmlManager;
import prinenix.geocam.photo.PictureViewer;
import prinenix.geocam.sensor.SmoothSensorListener;
import prinenix.geocam.util.PreferenceLoader;

public class GMapsActivity extends FragmentActivity implements OnMapReadyCallback  {

    /**
     * The order matters: onRequestPermissionsResult reads index 1 as the fine-location result.
     */
    private static final String[] PermissionsLocation = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int RequestLocationId = 0;
    private SensorManager _mSensorManager;
    private SmoothSensorListener _mSensorListener;
    /**
     * Map markers built from the KML marker list; refreshMarkers removes and rebuilds them all.
     */
    private List<Marker> _mMarkerOverlays = new ArrayList<Marker>();
    /**
     * Photo markers, each with the image file path as its snippet; marker clicks check membership
     * here to open the picture.
     */
    private List<Marker> _mPictureOverlays = new ArrayList<Marker>();

    private KmlManager _mKmlManager;
    /**
     * Keeps addPictures from starting the photo query more than once per activity instance.
     */
    private boolean threadStarted;
    private MapFragment mapFragment;
    private GoogleMap _mGoogleMap;
    /**
     * Start point taken from intent extras, or null when they are absent or unreadable.
     */
    private LatLng lastKnown;
    private MapOverlayView userOverlay;
    /**
     * Preference key whose presence, not its value, marks that the first-open hint has been shown.
     */
    private static String FIRST_MAPS_OPEN = "firstMapsOpen";

    private LatLng currentPosition = null; // for camera user position updates
    /**
     * Starts at 0.0, so hasZoomChanged reports true on its first call unless the zoom is exactly
     * 0.
     */
    private double lastZoom;
    /**
     * Starts null, so the first hasCenterChanged call always reports a change.
     */
    private LatLng lastCenter;
    /**
     * Starts true so that the first hasPositionChanged call reports true even before any location
     * fix.
     */
    private boolean positionChanged = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        threadStarted = false;
        setContentView(R.layout.map);
        mapFragment =
                (MapFragment) getFragmentManager().findFragmentById(R.id.geocammap);
        // _mGoogleMap stays null until onMapReady runs, so the map-guarded methods do nothing
        // until then.
        mapFragment.getMapAsync(this);
        userOverlay = new MapOverlayView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added on top of the inflated layout with full-size params, so the overlay covers the
        // whole map.
        this.addContentView(userOverlay, params);

        _mKmlManager = new KmlManager();
        _mKmlManager.readFromKml(this);

        Bundle extras = getIntent().getExtras();
        // The unboxing of "ismarker" throws if that extra is missing, as do null extras or missing
        // coordinates. Every such failure falls to the catch, so lastKnown is set only when all
        // three extras are present.
        try {
            ((Boolean) extras.get("ismarker")).booleanValue();
            lastKnown = new LatLng((Double) extras.get("lat"), (Double) extras.get("lon"));
        } catch (Exception e) {
            lastKnown = null;
        }
        _mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        _mSensorListener = new SmoothSensorListener(this);
        // The map is normally not ready yet, so this call has no effect; onMapReady calls locateMe
        // again.
        locateMe();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        _mGoogleMap = googleMap;
        _mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // Either turns on the my-location layer or, without permission, starts the request that
        // comes back through onRequestPermissionsResult.
        enableUserLocation();
        _mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        _mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        _mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        _mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        _mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);

        GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                // Raises the flag that hasPositionChanged reads and clears.
                positionChanged = true;
            }
        };

        // Seeds the position from the intent so locateMe has a target before the first fix; later
        // fixes overwrite it.
        if (lastKnown != null) {
            currentPosition = new LatLng(lastKnown.latitude, lastKnown.longitude);
        }

        _mGoogleMap.setOnMyLocationChangeListener(myLocationChangeListener);
        addMarkers();
        addPictures();
        // Runs only after the marker layers are queued, and it needs the ready map.
        userOverlay.initialize(this, _mGoogleMap);
        this.firstTimeOpen();
        addTouchListeners();
        // Moves the camera to currentPosition at zoom 13.
        locateMe();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registrations in onResume so sensor updates stop while the activity is
        // paused.
        _mSensorManager.unregisterListener(_mSensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same listener receives both accelerometer and magnetic readings at UI rate, and
        // getCompass reads its result.
        _mSensorManager.registerListener(_mSensorListener, _mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        _mSensorManager.registerListener(_mSensorListener, _mSensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        // Re-centres the map on resume once it is ready; before onMapReady this does nothing.
        locateMe();
    }

    public LatLng getCurrentPosition() {
        return currentPosition;
    }

    public float getCompass() {
        return _mSensorListener.getCompass();
    }

    private void addTouchListeners() {
        _mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(final LatLng latLng) {

                try {
                    // Any failure while building or showing the dialog is logged by the outer
                    // catch.
                    final Dialog alert = new Dialog(GMapsActivity.this, android.R.style.Theme_Material_Light_Dialog);
                    alert.setTitle(R.string.entermarkername);
                    alert.setContentView(R.layout.markernamedialog);
                    // With cancelling and outside taps disabled, only the two buttons can close
                    // the dialog.
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    final EditText input = (EditText) alert.findViewById(R.id.markername);
                    // The marker list is captured when the dialog opens, and the OK handler checks
                    // the entered name against it.
                    final List<GeoMarker> existingMarkers = _mKmlManager.getMarkers();
                    Button okbutt = (Button) alert.findViewById(R.id.okbutt);
                    Button cxlbutt = (Button) alert.findViewById(R.id.cxlbutt);
                    cxlbutt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            alert.dismiss();
                        }
                    });
                    okbutt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String name = input.getText().toString().trim();

                            // An invalid name leaves the dialog open, so the user can edit the
                            // name and try again.
                            if (_mKmlManager.isValidMarkerName(
                                    GMapsActivity.this, name, existingMarkers)) {
                                try {

                                    _mKmlManager.addMarker(GMapsActivity.this,
                                            latLng.latitude, latLng.longitude,
                                            0, name, true);
                                } catch (Exception e) {

                                    GeoCam.LogException(e, "Failed to add a marker");
                                } finally {

                                    // This runs whether or not adding succeeded, so the marker
                                    // layer is rebuilt from the KML list and the dialog closes
                                    // either way.
                                    GeoCam.addingMarker = false;
                                    refreshMarkers();
                                    alert.dismiss();
                                }
                            }

                        }
                    });
                    alert.show();
                } catch (Exception e) {

                    GeoCam.LogException(e, "Failed to add a marker");
                } finally {

                    // show returns without waiting for the user, so this reset runs as soon as the
                    // dialog appears, not when it closes.
                    GeoCam.addingMarker = false;
                }

            }
        });

        _mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                if (_mPictureOverlays.contains(marker)) {
                    // The snippet carries the image file path set by PicOverlayTask.
                    PictureViewer.showPicture(
                            marker.getSnippet(),
                            GMapsActivity.this);
                    return true;
                } else {
                    // Returning false leaves the map's default click handling to KML markers.
                    return false;
                }
            }
        });
    }

    private void firstTimeOpen() {

        SharedPreferences sharedPrefs = getSharedPreferences(
                PreferenceLoader.SHARED_PREF_NAME,
                MODE_PRIVATE);
        // Only the key's presence is checked; commit writes it synchronously, so the hint toast
        // appears just once per install.
        if (!sharedPrefs.contains(FIRST_MAPS_OPEN)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(FIRST_MAPS_OPEN, true);
            editor.commit();
            Toast.makeText(this, R.string.longtouchaddmarker, Toast.LENGTH_LONG).show();
        }
    }

    public void refreshMarkers() {

        // Each marker is removed from the map before the list is cleared; otherwise old markers
        // would stay drawn after the list is rebuilt.
        for (Marker overlay : _mMarkerOverlays) {
            overlay.remove();
        }
        _mMarkerOverlays.clear();
        addMarkers();
    }

    private void addMarkers() {

        for (GeoMarker mark : _mKmlManager.getMarkers()) {
            // The marker's Y is used as latitude and its X as longitude.
            LatLng latlng = new LatLng(mark.getY(),
                    mark.getX());
            MarkerOptions options = new MarkerOptions()
                    .position(latlng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.markericon))
                    .title(mark.getName())
                    .draggable(false);
            _mMarkerOverlays.add(_mGoogleMap.addMarker(options));
        }
    }


    private void addPictures() {
        // Removes any existing photo markers, then starts the background query just once; the flag
        // is reset only in onCreate.
        if (!threadStarted) {
            for (Marker m : _mPictureOverlays) {
                m.remove();
            }
            new PicOverlayTask().execute();
            threadStarted = true;
        }
    }

    public void locateMe() {
        try {
            // Before onMapReady this does nothing.
            if (_mGoogleMap != null) {
                _mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
            }
        } catch (Exception ex) {
            GeoCam.LogException(ex);
            ToastManager.showToast(this, R.string.failedtoshowonmaps,
                    Toast.LENGTH_LONG);
        }
    }

    public float getZoom() {
        if (_mGoogleMap != null) {
            return _mGoogleMap.getCameraPosition().zoom;
        }
        // -1 is the result whenever the map is not ready yet.
        return -1;
    }

    public boolean hasZoomChanged() {
        // Each call compares against the zoom recorded by the previous call, then records the new
        // one. Going 13, 13, 14 gives false and then true. The map must be ready, as it is read
        // without a check.
        if (_mGoogleMap.getCameraPosition().zoom != lastZoom) {
            lastZoom = _mGoogleMap.getCameraPosition().zoom;
            return true;
        } else {
            return false;
        }
    }

    public boolean hasCenterChanged() {
        // Works like hasZoomChanged for the camera target: it compares by equality and records the
        // new target whenever it differs.
        if (!_mGoogleMap.getCameraPosition().target.equals(lastCenter)) {
            lastCenter = _mGoogleMap.getCameraPosition().target;
            return true;
        } else {
            return false;
        }
    }

    public boolean hasPositionChanged() {
        // Read-and-clear: a fix followed by two calls gives true and then false.
        boolean returnVal = positionChanged;
        positionChanged = false;
        return returnVal;
    }

    private void enableUserLocation() {
        // Check if the ACCESS_FINE_LOCATION is granted
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location is checked here, which matches the index read in
        // onRequestPermissionsResult.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so enable my-location
            _mGoogleMap.setMyLocationEnabled(true);
        } else {
            // Location permission has not been granted yet, request it.
            ActivityCompat.requestPermissions(this, PermissionsLocation, RequestLocationId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestLocationId: {
                // An empty result array means the request was interrupted, treated as not granted.
                // The fine location result, second in PermissionsLocation, is the one
                // enableUserLocation checks.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    enableUserLocation();
                }
            }
        }
    }

    /**
     * Adds a marker for each geotagged picture; the result is always 0.
     */
    public class PicOverlayTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Runs off the UI thread: it reads the image store and posts one marker per usable row
         * back to the UI thread. It returns 0 in every path, and any failure ends in a toast.
         */
        protected Long doInBackground(URL... urls) {
            try {
                if (_mPictureOverlays == null) {
                    return 0L;
                }
                _mPictureOverlays.clear();
                // The filter keeps images with non-null, non-zero latitude and longitude and a
                // non-null description.
                Cursor c = getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Images.ImageColumns.LATITUDE,
                                        MediaStore.Images.ImageColumns.LONGITUDE,
                                        MediaStore.Images.ImageColumns.DATA},
                                MediaStore.Images.ImageColumns.LATITUDE
                                        + " <> 0 AND "
                                        + MediaStore.Images.ImageColumns.LATITUDE
                                        + " IS NOT NULL AND "
                                        + MediaStore.Images.ImageColumns.LONGITUDE
                                        + " <> 0 AND "
                                        + MediaStore.Images.ImageColumns.LONGITUDE
                                        + " IS NOT NULL AND "
                                        + MediaStore.Images.ImageColumns.DESCRIPTION + " IS NOT NULL",
                                null, null);

                if (c == null) {
                    return 0L;
                }
                // Columns are matched by name in each row, so the order of the projection does not
                // matter.
                int columnCount = c.getColumnCount();
                while (c.moveToNext()) {
                    double lat = 0, lon = 0;
                    String filepath = "";
                    try {
                        for (int i = 0; i < columnCount; ++i) {
                            if (c.getColumnName(i).equals(
                                    MediaStore.Images.ImageColumns.LATITUDE)) {
                                lat = c.getDouble(i);
                            } else if (c.getColumnName(i).equals(
                                    MediaStore.Images.ImageColumns.LONGITUDE)) {
                                lon = c.getDouble(i);
                            } else if (c.getColumnName(i).equals(
                                    MediaStore.Images.ImageColumns.DATA)) {
                                filepath = c.getString(i);
                            }
                        }
                        // Rows are skipped when the path is still empty or a coordinate is exactly
                        // 0, even if the query filter let them through.
                        if ("".equals(filepath)) {
                            continue;
                        }
                        if (lat == 0 || lon == 0) {
                            continue;
                        }
                        LatLng latlng = new LatLng(lat, lon);
                        final MarkerOptions markerPoint = new MarkerOptions()
                                .position(latlng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.maptheoicon))
                                .draggable(false)
                                .snippet(filepath);
                        // Map markers may only be added on the UI thread, so each one is posted
                        // there and stored once it is created.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _mPictureOverlays.add(_mGoogleMap.addMarker(markerPoint));
                            }
                        });
                    } catch (Exception e) {
                        // skip rows that cannot be read
                    }
                }
                // The cursor is closed only after every row has been read; an exception goes to
                // the catch below.
                c.close();
            } catch (Exception e) {

                ToastManager.showToast(GMapsActivity.this,
                        R.string.extstorageuna, Toast.LENGTH_SHORT);
            }
            return 0L;
        }
    }

}
