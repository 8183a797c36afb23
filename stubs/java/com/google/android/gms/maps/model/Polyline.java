/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps, not served here): a
 * line that GoogleMap.addPolyline drew; remove() takes it off again.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> _points;
    private final int _color;
    private final float _width;
    private final Runnable _remover;

    /**
     * Made by GoogleMap.addPolyline; the remover takes the line off that map.
     */
    public Polyline(PolylineOptions options, Runnable remover) {
        _points = new ArrayList<>(options.getPoints());
        _color = options.getColor();
        _width = options.getWidth();
        _remover = remover;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(_points);
    }

    public int getColor() {
        return _color;
    }

    public float getWidth() {
        return _width;
    }

    public void remove() {
        _remover.run();
    }
}
