// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps can't run without Google Play
// services on this host): receives the GoogleMap once SupportMapFragment has its view.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
