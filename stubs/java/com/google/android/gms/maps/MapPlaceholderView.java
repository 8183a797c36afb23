/*
 * Part of the stand-in for play-services-maps (not served here): the plain view a SupportMapFragment
 * shows instead of map tiles. It draws the map's polylines, markers and my-location dot on a plain
 * background with a caption of the camera, shows a "My location" button when the map's my-location
 * layer and button are on, and turns a tap on a marker into a marker click and a drag into a
 * gesture camera move.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;
import java.util.Locale;

/**
 * Draws the map's state on a plain background with no tiles and handles single-finger input only:
 * a drag past the touch slop pans the camera through GoogleMap.panBy, and a tap without a drag
 * hit-tests markers from the last added down, using icon bounds anchored at the bottom centre or a
 * 16 dp default pin. Unlike the maps library, it has no pinch zoom, rotation, tilt or fling, and
 * the caption names only the hybrid map type, so the other map types look the same.
 */
final class MapPlaceholderView extends FrameLayout {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Button _myLocationButton;
    private final int _touchSlop;
    private GoogleMap _map;
    private float _downX;
    private float _downY;
    private float _lastX;
    private float _lastY;
    private boolean _dragging;

    private final Runnable _update = new Runnable() {
        @Override
        public void run() {
            _myLocationButton.setVisibility(_map != null && _map.isMyLocationButtonShown() ? VISIBLE : GONE);
            invalidate();
        }
    };

    MapPlaceholderView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 228, 220));
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _myLocationButton = new Button(context);
        _myLocationButton.setText("My location");
        _myLocationButton.setVisibility(GONE);
        _myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_map != null) {
                    _map.onMyLocationButtonTapped();
                }
            }
        });
        addView(_myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    void setMap(GoogleMap map) {
        _map = map;
        refresh();
    }

    /**
     * Redraws; safe to call from any thread.
     */
    void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _update.run();
        } else {
            post(_update);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_map == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : _map.polylines()) {
            List<LatLng> points = polyline.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float[] p = _map.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            _paint.setColor(polyline.getColor());
            _paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, _paint);
        }

        _paint.setStyle(Paint.Style.FILL);
        for (Marker marker : _map.markers()) {
            float[] p = _map.toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null) {
                // anchored at the middle of the bottom edge, like a map pin
                canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), _paint);
            } else {
                _paint.setColor(Color.rgb(234, 67, 53));
                canvas.drawCircle(p[0], p[1] - 8 * density, 8 * density, _paint);
            }
        }

        Location myLocation = _map.myLocation();
        if (myLocation != null && _map.isMyLocationEnabled()) {
            float[] p = _map.toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            _paint.setColor(Color.WHITE);
            canvas.drawCircle(p[0], p[1], 8 * density, _paint);
            _paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(p[0], p[1], 6 * density, _paint);
        }

        LatLng target = _map.getCameraPosition().target;
        _paint.setColor(Color.DKGRAY);
        _paint.setTextSize(12 * density);
        canvas.drawText(String.format(Locale.US, "Map %s  %.5f, %.5f  zoom %.1f",
                _map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? "(hybrid)" : "",
                target.latitude, target.longitude, _map.getCameraPosition().zoom),
                8 * density, getHeight() - 8 * density, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_map == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = event.getX();
                _downY = _lastY = event.getY();
                _dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && Math.hypot(event.getX() - _downX, event.getY() - _downY) > _touchSlop) {
                    _dragging = true;
                    _map.onGestureStarted();
                }
                if (_dragging) {
                    _map.panBy(event.getX() - _lastX, event.getY() - _lastY);
                }
                _lastX = event.getX();
                _lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!_dragging) {
                    Marker marker = markerAt(event.getX(), event.getY());
                    if (marker != null) {
                        _map.onMarkerTapped(marker);
                    }
                    performClick();
                }
                _dragging = false;
                return true;
            default:
                _dragging = false;
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // the topmost (last added) marker whose image covers the point
    private Marker markerAt(float x, float y) {
        float density = getResources().getDisplayMetrics().density;
        List<Marker> markers = _map.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            float[] p = _map.toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            float halfWidth = icon != null ? icon.getWidth() / 2f : 8 * density;
            float height = icon != null ? icon.getHeight() : 16 * density;
            if (x >= p[0] - halfWidth && x <= p[0] + halfWidth && y >= p[1] - height && y <= p[1]) {
                return marker;
            }
        }
        return null;
    }
}
