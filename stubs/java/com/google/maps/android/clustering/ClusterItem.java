/*
 * Stand-in for com.google.maps.android.clustering.ClusterItem as of android-maps-utils 0.4 (not
 * served here). The served 0.5 does not fit this code: its ClusterItem also requires getTitle() and
 * getSnippet(), which the app's cluster items do not implement, and its ClusterManager listens for
 * camera idle instead of the camera changes the app hands it. So the maps-utils classes the app uses
 * are stood in for under com.google.maps.android.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
