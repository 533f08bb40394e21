/*
 * Static helpers for map geometry, geocoding, share text and number checks; none of them keeps
 * state.
 */
package de.lannedor.skate.spots.ui.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.Spot;

import java.io.IOException;
import java.util.List;

public class Utils {

    private static final double EARTH_RADIUS_METERS = 6371000;

    /**
     * Bounds of an area latDistance meters high and lngDistance meters wide around center.
     */
    public static LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center,
            float latDistance, float lngDistance) {
        // Converts half of each distance into an angle on a sphere with Earth's mean radius.
        // Longitude is also divided by cos(latitude) because meridians converge. For example,
        // 10000 m at latitude 60 gives latDelta ≈ 0.045° and lngDelta ≈ 0.090°.
        double latDelta = Math.toDegrees(latDistance / 2 / EARTH_RADIUS_METERS);
        double lngDelta = Math.toDegrees(lngDistance / 2
                / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(center.latitude))));
        return new LatLngBounds(
                new LatLng(center.latitude - latDelta, center.longitude - lngDelta),
                new LatLng(center.latitude + latDelta, center.longitude + lngDelta));
    }

    /**
     * Geocodes the address with the device's geocoder. Returns null when nothing matches.
     */
    public static LatLng getLocationFromAdress(Context context, String address)
            throws IOException {
        // Asks for at most one match and uses the first. Geocoder I/O failures propagate as
        // IOException.
        List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
    }

    public static String createShareText(Context context, Spot spot) {
        return context.getString(R.string.share_text, spot.name,
                String.valueOf(spot.latitude), String.valueOf(spot.longitude));
    }

    /**
     * Any string that Double.parseDouble accepts counts as numeric, including "1e3", "NaN" and
     * text with surrounding spaces.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
