/*
 * Settings screen that puts the podcast preferences fragment into its layout under a toolbar whose
 * up arrow closes the screen. The static getDefaultPlayMode reads the play-mode choice that this
 * screen edits from the default shared preferences, and falls back to STREAM.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultPlayMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // The stored string must be a PlayerType constant name, or valueOf throws
            // IllegalArgumentException; STREAM is used only when the key is absent.
            defaultPlayMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        
        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so a recreated activity puts exactly one fragment into the
        // container.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The up arrow enabled below finishes the screen instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so coming back to the screen logs it again.
        Analytics.logScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onStop(this);
    }
}
