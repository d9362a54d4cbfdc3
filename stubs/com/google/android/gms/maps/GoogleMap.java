// Stand-in for the Google Maps map object (the map renderer is not served): it keeps the
// markers and polygons added to it and its camera, projects through Projection, hands its
// listeners the plain view's long presses and marker taps and the device's location fixes, and
// draws no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polygon> polygons = new ArrayList<Polygon>();
    private final UiSettings uiSettings = new UiSettings();
    private final View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType;
    OnMapLongClickListener longClickListener;
    OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationListener;
    private LocationListener locationUpdates;

    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * The type is only stored and the plain view draws the same flat background for every type,
     * whereas the real map shows satellite imagery for this one.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps straight to the new position; the real map moves there over an animation.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /** Forwards the device's GPS fixes to the my-location listener while enabled. */
    @SuppressWarnings("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationUpdates != null) {
            lm.removeUpdates(locationUpdates);
            locationUpdates = null;
        }
        if (enabled) {
            locationUpdates = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
                }
            };
            // Fixes come only from GPS, once a second, and no my-location dot or button is drawn,
            // unlike the real map.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationUpdates, Looper.getMainLooper());
        }
    }
}
