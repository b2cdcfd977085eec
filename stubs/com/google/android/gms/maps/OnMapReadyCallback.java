// Stand-in for the Google Maps SDK (plain stand-in, no rendering): the map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
