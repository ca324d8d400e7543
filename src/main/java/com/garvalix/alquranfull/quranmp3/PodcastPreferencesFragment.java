/*
 * Preference fragment built from the podcast_prefs XML that keeps the summary of each list
 * preference showing its chosen entry. It listens for preference changes only between onResume and
 * onPause, and it sets the play-mode summary on each resume to catch changes made while it was
 * paused.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceInitializer.init(this);

        // Same key that PodcastPreferences.getDefaultPlayMode reads, so the choice shown here is
        // the one playback uses.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so no change callbacks
        // arrive while the fragment is not visible.
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The summary shows the human-readable label of the selected value, not the stored value.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if( pref instanceof ListPreference ) {
            ListPreference listPreference = (ListPreference) pref;
            // Works for any ListPreference key, not just play mode; keys that are not list
            // preferences are ignored.
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
