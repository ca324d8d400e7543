/*
 * Wraps an activity and a prepared intent in a Runnable, so whatever runs it can open the screen
 * later. Nothing starts until run() is called.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Activity;
import android.content.Intent;

/** Opens an episode screen when run (handed to AdLoader.runAfterInterstitial). */
public final class EpisodeLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
