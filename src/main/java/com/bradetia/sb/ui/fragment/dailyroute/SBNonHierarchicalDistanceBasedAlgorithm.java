package com.bradetia.sb.ui.fragment.dailyroute;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Algorithm} that clusters the markers based on their distance from their centre, not
 * depending on a fixed grid like {@link com.google.maps.android.clustering.algo.GridBasedAlgorithm}.
 */

public class SBNonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
	/**
	 * Cluster radius in screen pixels. The span in world units is 64 / 2^zoom / 256, since the
	 * world is 256 * 2^zoom pixels wide. At zoom 10 that is 64 / 1024 / 256, about 0.000244.
	 */
	public static final int MAX_DISTANCE_AT_ZOOM = 64;
	/**
	 * World width 1 puts projected points in the 0..1 square that the quad tree covers.
	 */
	private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);
	private final Collection<QuadItem<T>> mItems = new ArrayList<>();
	private final PointQuadTree<QuadItem<T>> mQuadTree = new PointQuadTree<>(0, 1, 0, 1);

	@Override
	public void addItem(T item) {
		final QuadItem<T> quadItem = new QuadItem<>(item);
		// mItems and mQuadTree are guarded together by the quad tree's lock, and every access
		// holds it.
		synchronized (mQuadTree) {
			mItems.add(quadItem);
			mQuadTree.add(quadItem);
		}
	}

	@Override
	public void addItems(Collection<T> items) {
		for (T item : items) {
			addItem(item);
		}
	}

	@Override
	public void clearItems() {
		synchronized (mQuadTree) {
			mItems.clear();
			mQuadTree.clear();
		}
	}

	public void removeItem(T item) {
		// Always throws; clearItems is the only way to drop items.
		throw new UnsupportedOperationException("NonHierarchicalDistanceBasedAlgorithm.remove not implemented");
	}

	/**
	 * Gets clusters for current zoom level, does all the magic.
	 *
	 * @param zoom Zoom level to cluster for.
	 */
	@Override
	public Set<? extends Cluster<T>> getClusters(double zoom) {
		// Fractional zoom is truncated, so zoom 10.9 uses the zoom 10 span.
		final int discreteZoom = (int) zoom;
		final double zoomSpecificSpan = MAX_DISTANCE_AT_ZOOM / Math.pow(2, discreteZoom) / 256;
		final Set<QuadItem<T>> visitedCandidates = new HashSet<>();
		final Set<Cluster<T>> results = new HashSet<>();
		final Map<QuadItem<T>, Double> distanceToCluster = new HashMap<>();
		final Map<QuadItem<T>, StaticCluster<T>> itemToCluster = new HashMap<>();

		synchronized (mQuadTree) {
			for (QuadItem<T> candidate : mItems) {
				if (visitedCandidates.contains(candidate)) {
					// Candidate is already part of another cluster.
					continue;
				}

				// The search area is a square of side span centred on the candidate, not a circle.
				Bounds searchBounds = createBoundsFromSpan(candidate.getPoint(), zoomSpecificSpan);
				Collection<QuadItem<T>> clusterItems;
				clusterItems = mQuadTree.search(searchBounds);
				if (clusterItems.size() == 1) {
					// Only the current marker is in range. Just add the single item to the results.
					results.add(candidate);
					visitedCandidates.add(candidate);
					distanceToCluster.put(candidate, 0d);
					continue;
				}
				// The cluster sits at the seed item's position, not at the average of its members.
				StaticCluster<T> cluster = new SBStaticCluster<>(candidate.mClusterItem.getPosition());
				results.add(cluster);

				for (QuadItem<T> clusterItem : clusterItems) {
					Double existingDistance = distanceToCluster.get(clusterItem);
					double distance = distanceSquared(clusterItem.getPoint(), candidate.getPoint());
					if (existingDistance != null) {
						// Item already belongs to another cluster. Check if it's closer to this
						// cluster.
						if (existingDistance < distance) {
							continue;
						}
						// Move item to the closer cluster.
						itemToCluster.get(clusterItem).remove(clusterItem.mClusterItem);
					}
					distanceToCluster.put(clusterItem, distance);
					cluster.add(clusterItem.mClusterItem);
					itemToCluster.put(clusterItem, cluster);
				}
				// Every item found, including ones kept by another cluster, is marked visited so
				// it never seeds its own cluster.
				visitedCandidates.addAll(clusterItems);
			}
		}
		return results;
	}

	@Override
	public Collection<T> getItems() {
		// Returns a new list, so callers can iterate it without holding the lock.
		final List<T> items = new ArrayList<>();
		synchronized (mQuadTree) {
			for (QuadItem<T> quadItem : mItems) {
				items.add(quadItem.mClusterItem);
			}
		}
		return items;
	}

	/**
	 * Squared distance is enough to compare which cluster is closer and avoids a square root.
	 */
	private double distanceSquared(Point a, Point b) {
		return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
	}

	private Bounds createBoundsFromSpan(Point p, double span) {
		// TODO: Use a span that takes into account the visual size of the marker, not just its
		// LatLng.
		double halfSpan = span / 2;
		return new Bounds(
				p.x - halfSpan, p.x + halfSpan,
				p.y - halfSpan, p.y + halfSpan);
	}

	/**
	 * Lets a lone item be returned directly as a cluster of size one.
	 */
	private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
		private final T mClusterItem;
		private final Point mPoint;
		private final LatLng mPosition;
		private Set<T> singletonSet;

		private QuadItem(T item) {
			mClusterItem = item;
			mPosition = item.getPosition();
			mPoint = PROJECTION.toPoint(mPosition);
			singletonSet = Collections.singleton(mClusterItem);
		}

		@Override
		public Point getPoint() {
			return mPoint;
		}

		@Override
		public LatLng getPosition() {
			return mPosition;
		}

		@Override
		public Set<T> getItems() {
			return singletonSet;
		}

		@Override
		public int getSize() {
			return 1;
		}
	}
}
