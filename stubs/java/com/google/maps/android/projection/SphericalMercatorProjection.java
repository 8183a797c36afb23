/*
 * Stand-in for com.google.maps.android.projection.SphericalMercatorProjection (android-maps-utils;
 * the served 0.5 does not fit the code, see clustering/ClusterItem): projects a LatLng onto a square
 * world of the given width (x grows east, y grows south).
 */
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

public class SphericalMercatorProjection {

    private final double _worldWidth;

    public SphericalMercatorProjection(final double worldWidth) {
        _worldWidth = worldWidth;
    }

    public Point toPoint(final LatLng latLng) {
        final double x = latLng.longitude / 360 + .5;
        final double siny = Math.sin(Math.toRadians(latLng.latitude));
        final double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;
        return new Point(x * _worldWidth, y * _worldWidth);
    }
}
