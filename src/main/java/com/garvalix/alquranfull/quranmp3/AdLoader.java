/*
 * Collects the ad hooks that screens call at fixed points, such as AndromoActivity's onStop. Every
 * method returns straight away without network work, and runAfterInterstitial calls its follow-up
 * on the caller's thread.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: no ad network is called. A banner loads nothing and leaves its
 * container empty; an interstitial is never shown, so its follow-up runs at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadBanner(Activity activity, ViewGroup container) {
    }

    public static void runAfterInterstitial(Activity activity, Runnable followUp) {
        // followUp must not be null; it has finished before this method returns.
        followUp.run();
    }

    public static void onActivityRestart() {
    }

    public static void onStop(Activity activity) {
    }
}
