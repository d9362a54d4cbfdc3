// Stand-in for the Google Maps UI settings (the map renderer is not served): the plain map view
// has no buttons or gestures to switch, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean rotateGestures = true, myLocationButton, mapToolbar = true, zoomControls = true, zoomGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
