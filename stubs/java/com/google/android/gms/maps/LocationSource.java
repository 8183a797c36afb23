/*
 * Stand-in for com.google.android.gms.maps.LocationSource (play-services-maps, not served here): a
 * provider of device locations for the map's my-location layer.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    /**
     * Called when the my-location layer is enabled; the source then reports fixes to the listener.
     */
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
