// Stand-in for the Google Maps ready callback (the map renderer is not served).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
