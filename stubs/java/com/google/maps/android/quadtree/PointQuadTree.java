/*
 * Stand-in for com.google.maps.android.quadtree.PointQuadTree (android-maps-utils; the served 0.5
 * does not fit the code, see clustering/ClusterItem): a quad tree of points inside fixed bounds that
 * finds the items inside a search box. Not thread safe.
 */
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the library's PointQuadTree, this stub has no remove method, so an item can leave the
 * tree only when clear empties the whole tree.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {

    public interface Item {
        Point getPoint();
    }

    // a node splits into four when it holds more items than this, down to MAX_DEPTH
    private static final int MAX_ELEMENTS = 50;
    private static final int MAX_DEPTH = 40;

    private final Bounds _bounds;
    private final int _depth;
    private List<T> _items;
    private List<PointQuadTree<T>> _children = null;

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY), 0);
    }

    private PointQuadTree(Bounds bounds, int depth) {
        _bounds = bounds;
        _depth = depth;
    }

    /**
     * Items outside the tree's bounds are ignored.
     */
    public void add(T item) {
        Point point = item.getPoint();
        if (_bounds.contains(point.x, point.y)) {
            insert(point.x, point.y, item);
        }
    }

    private void insert(double x, double y, T item) {
        if (_children != null) {
            childFor(x, y).insert(x, y, item);
            return;
        }
        if (_items == null) {
            _items = new ArrayList<T>();
        }
        _items.add(item);
        if (_items.size() > MAX_ELEMENTS && _depth < MAX_DEPTH) {
            split();
        }
    }

    private PointQuadTree<T> childFor(double x, double y) {
        if (y < _bounds.midY) {
            return x < _bounds.midX ? _children.get(0) : _children.get(1);
        }
        return x < _bounds.midX ? _children.get(2) : _children.get(3);
    }

    private void split() {
        _children = new ArrayList<PointQuadTree<T>>(4);
        _children.add(new PointQuadTree<T>(new Bounds(_bounds.minX, _bounds.midX, _bounds.minY, _bounds.midY), _depth + 1));
        _children.add(new PointQuadTree<T>(new Bounds(_bounds.midX, _bounds.maxX, _bounds.minY, _bounds.midY), _depth + 1));
        _children.add(new PointQuadTree<T>(new Bounds(_bounds.minX, _bounds.midX, _bounds.midY, _bounds.maxY), _depth + 1));
        _children.add(new PointQuadTree<T>(new Bounds(_bounds.midX, _bounds.maxX, _bounds.midY, _bounds.maxY), _depth + 1));
        List<T> items = _items;
        _items = null;
        for (T item : items) {
            insert(item.getPoint().x, item.getPoint().y, item);
        }
    }

    public void clear() {
        _children = null;
        if (_items != null) {
            _items.clear();
        }
    }

    /**
     * Items whose point lies inside the search bounds (edges included).
     */
    public Collection<T> search(Bounds searchBounds) {
        final List<T> results = new ArrayList<T>();
        search(searchBounds, results);
        return results;
    }

    private void search(Bounds searchBounds, Collection<T> results) {
        if (!_bounds.intersects(searchBounds) && !_bounds.contains(searchBounds)) {
            return;
        }
        if (_children != null) {
            for (PointQuadTree<T> child : _children) {
                child.search(searchBounds, results);
            }
        } else if (_items != null) {
            for (T item : _items) {
                if (searchBounds.contains(item.getPoint())) {
                    results.add(item);
                }
            }
        }
    }
}
