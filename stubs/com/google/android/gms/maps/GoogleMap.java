// Stand-in for the Google Maps renderer (not served): each marker and circle is a TextView in the
// container, placed by a linear projection around the camera target (360 / (256 * 2^zoom) degrees
// per pixel, y southwards). Tapping a marker view taps it and its info window; other taps are map
// clicks at the LatLng under them.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup container;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Object, View> shown = new LinkedHashMap<>(); // Marker or Circle -> view
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public GoogleMap(ViewGroup container) {
        this.container = container;
        container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeAll());
        container.setOnTouchListener((v, e) -> {
            touchX = e.getX();
            touchY = e.getY();
            return false;
        });
        container.setOnClickListener(v -> {
            LatLng at = Float.isNaN(touchX) ? camera.target : latLngAt(touchX, touchY);
            touchX = touchY = Float.NaN;
            if (mapClickListener != null) {
                mapClickListener.onMapClick(at);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::place, this::hide);
        TextView view = new TextView(container.getContext());
        view.setText(options.getTitle());
        int icon = options.getIcon() == null ? 0 : options.getIcon().getResourceId();
        view.setCompoundDrawablesWithIntrinsicBounds(
                icon != 0 ? icon : android.R.drawable.presence_busy, 0, 0, 0);
        // The onMarkerClick result is ignored and the info-window listener fires on the same tap,
        // unlike the real map, where returning true suppresses the default and info-window clicks
        // need a tap on the shown window.
        view.setOnClickListener(v -> {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        show(marker, view);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this::hide);
        TextView view = new TextView(container.getContext());
        view.setText("(circle " + Math.round(options.getRadius()) + " m)");
        show(circle, view);
        return circle;
    }

    public void clear() {
        for (View view : shown.values()) {
            container.removeView(view);
        }
        shown.clear();
    }

    public void animateCamera(CameraUpdate update) {
        // The move is applied at once, like moveCamera, unlike the real map, which animates it.
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target == null ? camera.target : update.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            zoom = fitZoom(update.bounds, update.padding);
        }
        camera = new CameraPosition(target, zoom);
        placeAll();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private void show(Object key, View view) {
        view.setTag(key);
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.put(key, view);
        place(key);
    }

    private void hide(Object key) {
        container.removeView(shown.remove(key));
    }

    // A marker view's bottom center sits on its position, a circle view's center on its center.
    private void place(Object key) {
        View view = shown.get(key);
        if (view == null) {
            return;
        }
        boolean marker = key instanceof Marker;
        LatLng p = marker ? ((Marker) key).getPosition() : ((Circle) key).getCenter();
        // Latitude is scaled linearly here, unlike the real map's Mercator projection, so away
        // from the equator positions differ from where the real map draws them.
        double d = degreesPerPixel();
        view.setTranslationX((float) ((container.getWidth() - view.getWidth()) / 2.0
                + (p.longitude - camera.target.longitude) / d));
        view.setTranslationY((float) (container.getHeight() / 2.0
                - view.getHeight() * (marker ? 1 : 0.5) - (p.latitude - camera.target.latitude) / d));
    }

    private void placeAll() {
        for (Object key : shown.keySet()) {
            place(key);
        }
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    private LatLng latLngAt(float x, float y) {
        double d = degreesPerPixel();
        return new LatLng(camera.target.latitude - (y - container.getHeight() / 2.0) * d,
                camera.target.longitude + (x - container.getWidth() / 2.0) * d);
    }

    // A zoom at which the bounds' span roughly fits the container less the padding.
    private float fitZoom(LatLngBounds b, int padding) {
        double lngSpan = (b.northeast.longitude - b.southwest.longitude + 360) % 360;
        double latSpan = b.northeast.latitude - b.southwest.latitude;
        double fit = Math.min(pixels(container.getWidth(), padding) / lngSpan,
                pixels(container.getHeight(), padding) / latSpan);
        double zoom = Math.log(360 / 256.0 * fit) / Math.log(2);
        return (float) Math.max(0, Math.min(21, zoom));
    }

    private static double pixels(int size, int padding) {
        // A size of 0 falls back to 256 here, unlike the real map, which throws an
        // IllegalStateException for a bounds move before layout.
        return size == 0 ? 256 : Math.max(size - 2 * padding, size / 2);
    }
}
