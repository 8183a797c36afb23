/*
 * Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils
 * 0.4 API; see ClusterItem): puts one marker per cluster (a coloured circle with its size, from
 * getColor/getBucket/getClusterText) or per item, lets subclasses adjust each marker in the
 * onBefore...Rendered hooks, and turns clicks on its markers into cluster / item clicks.
 * Markers are replaced at once, without animation.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T>, GoogleMap.OnMarkerClickListener {

    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};
    // clusters of this size or smaller are drawn as their items
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap _map;
    private final float _density;
    private final Map<Marker, Cluster<T>> _clusterMarkers = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> _itemMarkers = new HashMap<Marker, T>();
    private final Map<Integer, BitmapDescriptor> _icons = new HashMap<Integer, BitmapDescriptor>();
    private ClusterManager.OnClusterClickListener<T> _clickListener;
    private ClusterManager.OnClusterItemClickListener<T> _itemClickListener;

    /**
     * The clusterManager argument is ignored and markers go straight onto the map, whereas the
     * library renderer keeps the manager and adds its markers through the manager's marker
     * collections.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        _map = map;
        _density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Clicks reach this renderer through ClusterManager.onMarkerClick.
     */
    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        removeMarkers();
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        _clickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        _itemClickListener = listener;
    }

    /**
     * This stub removes and rebuilds every marker at once on the calling thread; the library
     * renderer works out the new marker set on a background thread and applies it later.
     */
    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        removeMarkers();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, markerOptions);
                _clusterMarkers.put(_map.addMarker(markerOptions), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, markerOptions);
                    _itemMarkers.put(_map.addMarker(markerOptions), item);
                }
            }
        }
    }

    private void removeMarkers() {
        for (Marker marker : _clusterMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : _itemMarkers.keySet()) {
            marker.remove();
        }
        _clusterMarkers.clear();
        _itemMarkers.clear();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = _clusterMarkers.get(marker);
        if (cluster != null) {
            return _clickListener != null && _clickListener.onClusterClick(cluster);
        }
        T item = _itemMarkers.get(marker);
        if (item != null) {
            return _itemClickListener != null && _itemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    /**
     * Called before an item's marker is added; subclasses set its icon here.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Gives the cluster marker a circle in getColor(bucket) labelled getClusterText(bucket).
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = _icons.get(bucket);
        if (descriptor == null) {
            int size = Math.round(40 * _density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.argb(180, 255, 255, 255));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(getColor(bucket));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * _density, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * _density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getClusterText(bucket), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            _icons.put(bucket, descriptor);
        }
        markerOptions.icon(descriptor);
    }

    /**
     * Larger clusters get hues further from blue toward red.
     */
    protected int getColor(int clusterSize) {
        final float hueRange = 220;
        final float sizeRange = 300;
        final float size = Math.min(clusterSize, sizeRange);
        final float hue = (sizeRange - size) * (sizeRange - size) / (sizeRange * sizeRange) * hueRange;
        return Color.HSVToColor(new float[] {hue, 1f, .6f});
    }

    protected String getClusterText(int bucket) {
        if (bucket < BUCKETS[0]) {
            return String.valueOf(bucket);
        }
        return bucket + "+";
    }

    /**
     * The size itself up to the first bucket, else the largest bucket the size reaches.
     */
    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size <= BUCKETS[0]) {
            return size;
        }
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }
}
