/*
 * Gives the screens one reporting point for events and screen views. Each call becomes a single
 * debug line under the tag Analytics, built by string concatenation, so null parts print as
 * "null".
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service: no data leaves the device, events and screens are written
 * to the log only.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logScreen(Activity activity, String screenName) {
        // activity must not be null; its class's simple name closes the line.
        Log.d(TAG, "screen " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }
}
