// Stand-in for the Google Maps renderer (not served): a marker; tells its map of moves.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> onMove;
    private final Consumer<Marker> onRemove;
    private LatLng position;

    public Marker(MarkerOptions options, Consumer<Marker> onMove, Consumer<Marker> onRemove) {
        this.position = options.getPosition();
        this.onMove = onMove;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onMove.accept(this);
    }

    public void remove() {
        onRemove.accept(this);
    }
}
