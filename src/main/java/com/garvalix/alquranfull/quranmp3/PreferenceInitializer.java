/*
 * Non-instantiable helper whose one static call applies the podcast_prefs defaults for the
 * fragment's activity.
 */
package com.garvalix.alquranfull.quranmp3;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/** Prepares the preferences a fragment has just inflated. */
public final class PreferenceInitializer {
    private PreferenceInitializer() {
    }

    /** Stores the XML defaults of preferences that have no value yet. */
    public static void init(PreferenceFragmentCompat fragment) {
        // With false, the XML is not read again once its defaults have been applied, so values the
        // user changed are kept.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
