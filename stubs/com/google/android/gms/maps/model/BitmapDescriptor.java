// Stand-in for the Google Maps marker icon (the map renderer is not served): the drawable
// resource the icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
