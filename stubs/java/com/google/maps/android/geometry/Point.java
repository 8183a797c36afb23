/*
 * Stand-in for com.google.maps.android.geometry.Point (android-maps-utils; the served 0.5 does not
 * fit the code, see clustering/ClusterItem): a point in projected (world) coordinates.
 */
package com.google.maps.android.geometry;

public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point{x=" + x + ", y=" + y + "}";
    }
}
