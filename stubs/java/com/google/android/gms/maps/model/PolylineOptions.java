/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps, not served
 * here): points, colour and width of a line to add to a GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> _points = new ArrayList<>();
    private int _color = 0xff000000;
    private float _width = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        _color = color;
        return this;
    }

    /**
     * Width in screen pixels.
     */
    public PolylineOptions width(float width) {
        _width = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return _points;
    }

    public int getColor() {
        return _color;
    }

    public float getWidth() {
        return _width;
    }
}
