// Stand-in for the Google Maps renderer (not served): a fragment showing a MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private MapView mapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        mapView = new MapView(getActivity());
        // Only onCreate reaches the MapView, unlike the real fragment, which forwards every
        // lifecycle call.
        mapView.onCreate(state);
        return mapView;
    }

    public GoogleMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }
}
