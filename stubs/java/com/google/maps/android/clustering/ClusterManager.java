/*
 * Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils 0.4 API; see
 * ClusterItem): keeps the items, re-clusters them with its Algorithm when the zoom level changes
 * (it is the map's camera-change listener) or on cluster(), hands the clusters to its renderer and
 * routes marker clicks to the renderer. Clustering runs on the calling (main) thread.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private final GoogleMap _map;
    // set with setAlgorithm before items are added
    private Algorithm<T> _algorithm;
    private ClusterRenderer<T> _renderer;
    private CameraPosition _previousCameraPosition;
    private OnClusterClickListener<T> _onClusterClickListener;
    private OnClusterItemClickListener<T> _onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        _map = map;
        _renderer = new DefaultClusterRenderer<T>(context, map, this);
        _renderer.onAdd();
    }

    /**
     * Items already added move over to the new algorithm.
     */
    public void setAlgorithm(Algorithm<T> algorithm) {
        if (_algorithm != null) {
            algorithm.addItems(_algorithm.getItems());
        }
        _algorithm = algorithm;
        cluster();
    }

    public Algorithm<T> getAlgorithm() {
        return _algorithm;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        _renderer.setOnClusterClickListener(null);
        _renderer.setOnClusterItemClickListener(null);
        _renderer.onRemove();
        _renderer = renderer;
        _renderer.onAdd();
        _renderer.setOnClusterClickListener(_onClusterClickListener);
        _renderer.setOnClusterItemClickListener(_onClusterItemClickListener);
        cluster();
    }

    public ClusterRenderer<T> getRenderer() {
        return _renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        _onClusterClickListener = listener;
        _renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        _onClusterItemClickListener = listener;
        _renderer.setOnClusterItemClickListener(listener);
    }

    public void addItem(T item) {
        _algorithm.addItem(item);
    }

    public void addItems(Collection<T> items) {
        _algorithm.addItems(items);
    }

    public void removeItem(T item) {
        _algorithm.removeItem(item);
    }

    public void clearItems() {
        _algorithm.clearItems();
    }

    /**
     * Re-clusters the items for the map's current zoom and redraws the markers.
     */
    public void cluster() {
        if (_algorithm == null) {
            return;
        }
        _renderer.onClustersChanged(_algorithm.getClusters(_map.getCameraPosition().zoom));
    }

    /**
     * A pan keeps the clusters; only a zoom change re-clusters.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (_renderer instanceof GoogleMap.OnCameraChangeListener) {
            ((GoogleMap.OnCameraChangeListener) _renderer).onCameraChange(cameraPosition);
        }
        CameraPosition position = _map.getCameraPosition();
        if (_previousCameraPosition != null && _previousCameraPosition.zoom == position.zoom) {
            return;
        }
        _previousCameraPosition = position;
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (_renderer instanceof GoogleMap.OnMarkerClickListener) {
            return ((GoogleMap.OnMarkerClickListener) _renderer).onMarkerClick(marker);
        }
        return false;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
