/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps, not served here): a
 * camera move made by CameraUpdateFactory, resolved by GoogleMap against its current camera and
 * view size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // exactly one of these is set
    final CameraPosition position;
    final LatLng target;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }
}
