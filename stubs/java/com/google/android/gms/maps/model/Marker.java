/*
 * Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps, not served here): a
 * marker that GoogleMap.addMarker placed on the map; remove() takes it off again.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng _position;
    private final BitmapDescriptor _icon;
    private final Runnable _remover;

    /**
     * Made by GoogleMap.addMarker; the remover takes the marker off that map.
     */
    public Marker(MarkerOptions options, Runnable remover) {
        _position = options.getPosition();
        _icon = options.getIcon();
        _remover = remover;
    }

    public LatLng getPosition() {
        return _position;
    }

    /**
     * Not in the maps API: the image the stand-in map view draws (null for the default marker).
     */
    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public void remove() {
        _remover.run();
    }
}
