package com.google.android.gms.maps;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/** Test helper: what the maps stand-in shows, and a finger tap on one of its markers. */
public final class MapProbe {
	private MapProbe() {
	}

	public static List<Marker> markers(GoogleMap map) {
		return new ArrayList<>(map.markers());
	}

	public static List<Polyline> polylines(GoogleMap map) {
		return new ArrayList<>(map.polylines());
	}

	/** Taps the map view just above the marker's anchor (the middle of its pin). */
	public static void tap(View mapView, GoogleMap map, Marker marker) {
		float[] p = map.toScreen(marker.getPosition());
		float h = marker.getIcon() != null && marker.getIcon().getBitmap() != null ? marker.getIcon().getBitmap().getHeight() : 16;
		float x = p[0], y = p[1] - h / 2;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		mapView.dispatchTouchEvent(down);
		mapView.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}
