/*
 * Map marker cluster that reports its position as the centre of the bounding box of its items, not
 * the centre passed to the constructor, so the marker sits in the middle of the points it groups.
 */
package com.bradetia.sb.ui.fragment.dailyroute;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.StaticCluster;

public class SBStaticCluster<T extends ClusterItem> extends StaticCluster<T>{

		 public SBStaticCluster(LatLng center) {
		        super(center);
		    }

		    @Override
		    public LatLng getPosition() {
		    	 // A bounding-box centre is not the mean: items at latitudes 0, 0 and 10 give
		    	 // latitude 5, not 3.33. With no items, LatLngBounds.Builder.build throws
		    	 // IllegalStateException.
		    	 LatLngBounds.Builder builder = LatLngBounds.builder();
		         for(T item : getItems()){
		            builder.include(item.getPosition());
		         }
		        LatLngBounds bounds =  builder.build();
		        return bounds.getCenter();
		    }

	}
