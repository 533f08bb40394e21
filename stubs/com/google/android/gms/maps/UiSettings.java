// Stand-in for the Google Maps renderer (not served): gesture settings (no gestures here).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Both setters ignore their argument.
     */
    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
