/*
 * Lightweight map marker for a spot, holding only what clustering and display need; getPosition
 * gives the clustering library the stored latLng.
 */
package de.lannedor.skate.spots.ui.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class SpotMapItem implements ClusterItem {
    public enum Type {
        Unkown, Hall, Shop, Park, Street
    }

    public Type type;
    public String name;
    public String id;

    public boolean isValid;

    public LatLng latLng;

    @Override
    public LatLng getPosition() {
        return latLng;
    }
}
