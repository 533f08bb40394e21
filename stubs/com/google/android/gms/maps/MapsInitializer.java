// Stand-in for the Google Maps renderer (not served): nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        // Initializes nothing and always returns 0.
        return 0;
    }
}
