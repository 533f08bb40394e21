/*
 * Turns a device location and a radius into map bounds.
 */
package de.lannedor.skate.spots.ui.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Locations {

    /**
     * Bounds reaching radiusKm from the location to each side.
     */
    public static LatLngBounds getBounds(Location location, int radiusKm) {
        // Doubles the radius and converts kilometres to metres, because the helper takes the full
        // height and width. For example, 5 km gives 10000 m, which is 5 km on each side.
        float distance = radiusKm * 2000f;
        return Utils.boundsWithCenterAndLatLngDistance(
                new LatLng(location.getLatitude(), location.getLongitude()), distance, distance);
    }
}
