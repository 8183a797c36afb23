package com.bradetia.sb.ui.fragment.dailyroute;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * The app's cluster renderer for the daily route map. It draws as DefaultClusterRenderer does;
 * the route screen subclasses it to number the job markers and to decide what is shown as a
 * cluster.
 */
public class SBClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

	public SBClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		super(context, map, clusterManager);
	}
}
