/*
 * A map fragment for picking a spot's position. It keeps a location client connected between
 * onStart and onStop and sets up the map once the map becomes available. setUpMapIfNeeded runs on
 * every resume but only does work the first time getMap() returns a map: it installs the tap
 * listener and calls onMapReady. Callers must wait for that call before using setupMarker or
 * setMarker, since both use mMap. A tap moves the pin only after one has been placed, and each
 * move is reported through onSetPosition.
 */
package de.lannedor.skate.spots.ui.views;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.Spot;

/**
 * Map fragment with a location client and at most one pin, which a tap on the map moves. The map
 * being ready and each new pin position are reported to the Callback.
 */
public class SpotBaseMapView extends SupportMapFragment implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    public interface Callback {
        void onSetPosition(double latitude, double longitude);

        void onMapReady();
    }

    protected GoogleMap mMap;
    protected LocationClient mLocationClient;

    /**
     * Optional, and every use is null-checked. If it is set after the first successful resume,
     * onMapReady has already passed and will not be sent again.
     */
    private Callback mCallback;
    private Marker mMarker;

    public static SpotBaseMapView newInstance() {
        return new SpotBaseMapView();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationClient = new LocationClient(getActivity(), this, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }

    protected void setUpMapIfNeeded() {
        // getMap() stays null until the map is ready, and a non-null mMap means setup has already
        // run. Together these make sure the listener is installed, and onMapReady sent, only once.
        if (mMap != null || getMap() == null) {
            return;
        }
        mMap = getMap();
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Without a pin a tap does nothing; the first pin has to come from setupMarker or
                // setMarker.
                if (mMarker != null) {
                    mMarker.setPosition(latLng);
                    if (mCallback != null) {
                        mCallback.onSetPosition(latLng.latitude, latLng.longitude);
                    }
                }
            }
        });
        if (mCallback != null) {
            mCallback.onMapReady();
        }
    }

    /**
     * Adds a pin without removing any existing one; setMarker is the variant that replaces it. The
     * anchor (0, 1) puts the bottom-left corner of the image on the position.
     */
    public void setupMarker(Spot.Type type, LatLng position) {
        mMarker = mMap.addMarker(new MarkerOptions().position(position).anchor(0f, 1f)
                .icon(pinOf(type)));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.8f));
    }

    /**
     * Removes the current pin, if there is one, then adds the new one and moves the camera to it
     * at zoom 15.8.
     */
    public void setMarker(LatLng position, Spot.Type type) {
        if (mMarker != null) {
            mMarker.remove();
        }
        setupMarker(type, position);
    }

    private static BitmapDescriptor pinOf(Spot.Type type) {
        if (type == Spot.Type.Shop) {
            return BitmapDescriptorFactory.fromResource(R.drawable.pin_shop);
        } else if (type == Spot.Type.Hall) {
            return BitmapDescriptorFactory.fromResource(R.drawable.pin_hall);
        } else if (type == Spot.Type.Street) {
            return BitmapDescriptorFactory.fromResource(R.drawable.pin_street);
        } else if (type == Spot.Type.Park) {
            return BitmapDescriptorFactory.fromResource(R.drawable.pin_park);
        }
        // Any other type, including null, gets the default marker.
        return BitmapDescriptorFactory.defaultMarker();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // The menu was built before the client connected: build it again for the actions that
        // need the connection.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
