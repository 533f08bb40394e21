// Stand-in for the Flurry analytics service (not served): logs each event with android.util.Log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventId + " " + parameters);
    }
}
