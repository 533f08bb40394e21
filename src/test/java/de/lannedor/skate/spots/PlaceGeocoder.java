/*
 * A Robolectric shadow that replaces Geocoder in tests configured with it and answers lookups from
 * two fixed addresses. Reverse lookups match by closeness in degrees, and name lookups match by
 * locality. Both ignore the result limit.
 */
package de.lannedor.skate.spots;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stands in for the device's geocoding service; it knows two places by name and position. */
@Implements(Geocoder.class)
public class PlaceGeocoder {

    static final Address BERLIN = place("Berlin", 52.52, 13.405);
    static final Address HAMBURG = place("Hamburg", 53.55, 9.99);

    private static Address place(String locality, double latitude, double longitude) {
        Address address = new Address(Locale.GERMANY);
        address.setLocality(locality);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        List<Address> found = new ArrayList<>();
        for (Address a : new Address[] {BERLIN, HAMBURG}) {
            // Matches when the latitude and longitude differences add up to less than 0.1 degrees.
            // For example, (53.5, 10.0) gives 0.05 + 0.01 = 0.06 and finds Hamburg.
            if (Math.abs(a.getLatitude() - latitude) + Math.abs(a.getLongitude() - longitude) < 0.1) {
                found.add(a);
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Address a : new Address[] {BERLIN, HAMBURG}) {
            // Case-insensitive after trimming, so " hamburg " finds Hamburg; the bounding box is
            // ignored.
            if (a.getLocality().equalsIgnoreCase(name.trim())) {
                found.add(a);
            }
        }
        // Answers synchronously, before this method returns.
        listener.onGeocode(found);
    }
}
