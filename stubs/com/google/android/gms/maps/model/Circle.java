// Stand-in for the Google Maps renderer (not served): a circle on the map (meters).
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final Consumer<Circle> onRemove;

    public Circle(CircleOptions options, Consumer<Circle> onRemove) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.onRemove = onRemove;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
