// Stand-in for android-maps-utils clustering (served, but draws only on the real Maps classes).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
