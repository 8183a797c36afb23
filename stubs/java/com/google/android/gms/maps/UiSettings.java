/*
 * Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps, not served here): which
 * map widgets and gestures are on. The stand-in map view shows the my-location button and honours
 * the gesture flags it has (scroll); the other flags are kept only.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final Runnable _onChange;
    private boolean _myLocationButtonEnabled = true;
    private boolean _compassEnabled = true;
    private boolean _mapToolbarEnabled = true;
    private boolean _rotateGesturesEnabled = true;
    private boolean _tiltGesturesEnabled = true;

    UiSettings(Runnable onChange) {
        _onChange = onChange;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
        _onChange.run();
    }

    public boolean isMyLocationButtonEnabled() {
        return _myLocationButtonEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return _compassEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        _mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return _mapToolbarEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        _rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return _rotateGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        _tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return _tiltGesturesEnabled;
    }
}
