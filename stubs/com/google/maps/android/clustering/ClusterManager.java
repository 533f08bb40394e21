// Stand-in for android-maps-utils clustering (draws only on the real Maps classes): one marker
// per held item (no clustering); an info-window tap on one calls the item listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final Context context;
    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private final Map<T, Marker> markers = new LinkedHashMap<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemInfoWindowClickListener<T> itemListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemInfoWindowClickListener(
            OnClusterItemInfoWindowClickListener<T> listener) {
        itemListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Runs at once on the calling thread, unlike the real cluster(), which computes in a
     * background task.
     */
    public void cluster() {
        if (renderer == null) {
            renderer = new DefaultClusterRenderer<>(context, map, this);
        }
        markers.entrySet().removeIf(entry -> {
            boolean gone = !items.contains(entry.getKey());
            if (gone) {
                entry.getValue().remove();
            }
            return gone;
        });
        for (T item : items) {
            if (!markers.containsKey(item)) {
                markers.put(item, map.addMarker(renderer.markerOptionsFor(item)));
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Always false, so the map's default applies, unlike the real manager, which passes the
        // tap to its cluster and item click listeners.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        for (Map.Entry<T, Marker> entry : markers.entrySet()) {
            if (entry.getValue() == marker && itemListener != null) {
                itemListener.onClusterItemInfoWindowClick(entry.getKey());
            }
        }
    }
}
