/*
 * Stand-in for com.google.maps.android.clustering.algo.StaticCluster (android-maps-utils 0.4 API;
 * see ClusterItem): a cluster with a fixed centre and a list of items.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StaticCluster<T extends ClusterItem> implements Cluster<T> {

    private final LatLng _center;
    private final List<T> _items = new ArrayList<T>();

    public StaticCluster(LatLng center) {
        _center = center;
    }

    public boolean add(T item) {
        return _items.add(item);
    }

    public boolean remove(T item) {
        return _items.remove(item);
    }

    @Override
    public LatLng getPosition() {
        return _center;
    }

    @Override
    public Collection<T> getItems() {
        return _items;
    }

    @Override
    public int getSize() {
        return _items.size();
    }

    @Override
    public String toString() {
        // The library's text labels these mCenter and mItems.size; this stub writes center and
        // items.size.
        return "StaticCluster{center=" + _center + ", items.size=" + _items.size() + "}";
    }
}
