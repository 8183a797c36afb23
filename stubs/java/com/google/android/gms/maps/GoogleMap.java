/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, not served here for the
 * support library): no tiles are drawn. The map keeps the camera, map type, markers, polylines,
 * my-location layer and listeners the code sets, moves its camera in Web-Mercator terms and calls
 * the listeners back; its placeholder view (MapPlaceholderView) draws the markers and lines and
 * turns taps and drags into marker clicks and gesture camera moves.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    // the world is this many dp wide at zoom 0
    private static final int TILE_SIZE_DP = 256;

    private final MapPlaceholderView _view;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final UiSettings _uiSettings;
    private final List<Marker> _markers = new ArrayList<>();
    private final List<Polyline> _polylines = new ArrayList<>();
    private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int _mapType = MAP_TYPE_NORMAL;
    private boolean _myLocationEnabled;
    private LocationSource _locationSource;
    private Location _myLocation;
    // the end of the running camera animation, posted to the main thread
    private Runnable _pendingAnimation;
    private OnCameraMoveStartedListener _onCameraMoveStartedListener;
    private OnCameraChangeListener _onCameraChangeListener;
    private OnMarkerClickListener _onMarkerClickListener;
    private OnMyLocationButtonClickListener _onMyLocationButtonClickListener;

    private final LocationSource.OnLocationChangedListener _locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            _myLocation = location;
            refresh();
        }
    };

    GoogleMap(MapPlaceholderView view) {
        _view = view;
        _uiSettings = new UiSettings(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    // region Camera.

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition end = resolve(update);
        stopAnimation();
        notifyCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(end);
    }

    /**
     * The camera reaches the end position on the next main-thread turn; a later animateCamera or
     * stopAnimation before that replaces or cancels it.
     */
    public void animateCamera(CameraUpdate update) {
        final CameraPosition end = resolve(update);
        stopAnimation();
        notifyCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        _pendingAnimation = new Runnable() {
            @Override
            public void run() {
                _pendingAnimation = null;
                setCamera(end);
            }
        };
        _handler.post(_pendingAnimation);
    }

    public void stopAnimation() {
        if (_pendingAnimation != null) {
            _handler.removeCallbacks(_pendingAnimation);
            _pendingAnimation = null;
        }
    }

    private void setCamera(CameraPosition position) {
        _camera = position;
        refresh();
        if (_onCameraChangeListener != null) {
            _onCameraChangeListener.onCameraChange(position);
        }
    }

    private void notifyCameraMoveStarted(int reason) {
        if (_onCameraMoveStartedListener != null) {
            _onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null) {
            return update.position;
        }
        if (update.target != null) {
            return new CameraPosition(update.target, _camera.zoom, _camera.tilt, _camera.bearing);
        }
        return fitBounds(update.bounds, update.padding);
    }

    private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        int width = _view.getWidth();
        int height = _view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        double spanX = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
        if (spanX < 0) {
            // the bounds cross the antimeridian
            spanX += 1;
        }
        double spanY = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double tile = TILE_SIZE_DP * density();
        double zoom = MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) / (tile * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) / (tile * spanY)));
        }
        zoom = Math.max(MIN_ZOOM, zoom);
        double centerY = (worldY(bounds.southwest.latitude) + worldY(bounds.northeast.latitude)) / 2;
        return new CameraPosition(new LatLng(latitudeOf(centerY), bounds.getCenter().longitude), (float) zoom, 0, 0);
    }

    // endregion

    // region Map type, layers, shapes.

    public int getMapType() {
        return _mapType;
    }

    public void setMapType(int type) {
        _mapType = type;
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                _markers.remove(added[0]);
                refresh();
            }
        });
        _markers.add(added[0]);
        refresh();
        return added[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] added = new Polyline[1];
        added[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                _polylines.remove(added[0]);
                refresh();
            }
        });
        _polylines.add(added[0]);
        refresh();
        return added[0];
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    /**
     * Like the maps API this needs a location permission to turn the layer on, else it throws a
     * SecurityException. The blue dot comes from the LocationSource set with setLocationSource (the
     * stand-in has no location provider of its own).
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && ContextCompat.checkSelfPermission(_view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(_view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == _myLocationEnabled) {
            return;
        }
        _myLocationEnabled = enabled;
        if (_locationSource != null) {
            if (enabled) {
                _locationSource.activate(_locationListener);
            } else {
                _locationSource.deactivate();
            }
        }
        if (!enabled) {
            _myLocation = null;
        }
        refresh();
    }

    public void setLocationSource(LocationSource source) {
        if (_myLocationEnabled && _locationSource != null) {
            _locationSource.deactivate();
        }
        _locationSource = source;
        if (_myLocationEnabled && source != null) {
            source.activate(_locationListener);
        }
    }

    // endregion

    // region Listeners.

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        _onCameraMoveStartedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        _onMyLocationButtonClickListener = listener;
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true when the click is consumed; false lets the map centre on the marker
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        /**
         * @return true when the click is consumed; false lets the map centre on the device location
         */
        boolean onMyLocationButtonClick();
    }

    // endregion

    // region Used by the placeholder view.

    List<Marker> markers() {
        return _markers;
    }

    List<Polyline> polylines() {
        return _polylines;
    }

    Location myLocation() {
        return _myLocation;
    }

    boolean isMyLocationButtonShown() {
        return _myLocationEnabled && _uiSettings.isMyLocationButtonEnabled();
    }

    void onMarkerTapped(Marker marker) {
        if (_onMarkerClickListener != null && _onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    void onMyLocationButtonTapped() {
        if (_onMyLocationButtonClickListener != null && _onMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (_myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(_myLocation.getLatitude(), _myLocation.getLongitude())));
        }
    }

    void onGestureStarted() {
        stopAnimation();
        notifyCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /**
     * Drags the map by the given screen distance (the content follows the finger).
     */
    void panBy(float dxPx, float dyPx) {
        double size = worldSize();
        double x = worldX(_camera.target.longitude) - dxPx / size;
        double y = Math.max(0, Math.min(1, worldY(_camera.target.latitude) - dyPx / size));
        setCamera(new CameraPosition(new LatLng(latitudeOf(y), x * 360 - 180), _camera.zoom, _camera.tilt, _camera.bearing));
    }

    /**
     * Screen position (x, y in view pixels) of a point for the current camera.
     */
    float[] toScreen(LatLng point) {
        double size = worldSize();
        double dx = worldX(point.longitude) - worldX(_camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = worldY(point.latitude) - worldY(_camera.target.latitude);
        return new float[] { (float) (_view.getWidth() / 2.0 + dx * size), (float) (_view.getHeight() / 2.0 + dy * size) };
    }

    private void refresh() {
        _view.refresh();
    }

    // endregion

    // region Web Mercator.

    private float density() {
        return _view.getResources().getDisplayMetrics().density;
    }

    private double worldSize() {
        return TILE_SIZE_DP * density() * Math.pow(2, _camera.zoom);
    }

    // 0 at longitude -180, 1 at +180
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    // 0 at the top (north) of the world square, 1 at the bottom
    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // endregion
}
