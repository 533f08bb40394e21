// Stand-in for android-maps-utils clustering (draws only on the real Maps classes): lets a
// subclass style each item's marker before the ClusterManager adds it to the map.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    /**
     * The arguments are ignored here, unlike the real renderer, which keeps them to draw markers.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    // Called by ClusterManager (another package, so it cannot call the protected hook itself).
    public MarkerOptions markerOptionsFor(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, options);
        return options;
    }
}
