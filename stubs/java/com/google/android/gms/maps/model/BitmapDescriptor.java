/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps, not served
 * here): the image of a marker. Here it simply holds the bitmap, which the stand-in map view draws.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap _bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    /**
     * Not in the maps API: lets the stand-in map view draw the marker image.
     */
    public Bitmap getBitmap() {
        return _bitmap;
    }
}
