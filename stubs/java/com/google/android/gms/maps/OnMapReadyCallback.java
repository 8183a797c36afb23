/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps, not served here):
 * receives the GoogleMap of a SupportMapFragment once it can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
