/*
 * Holds the setup every screen shares. onCreate has the subclass set its layout, installs the
 * toolbar as action bar and turns on the Up arrow for detail screens or screens with a reachable
 * parent. It then schedules onDelayedAdLoad one second later on the activity's Handler. onStart
 * reports the screen to Analytics and onStop tells AdLoader. Pressing Up finishes a detail screen;
 * any other screen starts the first loadable class from getParentClassNamesArray, reusing an
 * existing instance, and finishes itself.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, its toolbar and the Up navigation to the parent
 * screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay between onCreate and onDelayedAdLoad, in milliseconds.
     */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Posts delayedAdLoad; onDestroy removes it, so the ad hook never runs on a destroyed screen.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    /**
     * Together with isDetailActivity, decides in onCreate whether the action bar shows the Up
     * arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * A detail screen goes back by finishing itself on Up instead of starting a parent.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Joined to getActivityTitleForAnalytics by a space to name the screen for Analytics.logScreen
     * in onStart.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Return the class names of the parent activities. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Subclasses return false to keep the theme's action bar; the layout's R.id.toolbar is then
     * not installed.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar background colour and its text colour; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once, shortly after the screen is created, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first so that findViewById below finds the layout's toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's action bar, which may itself be
            // null.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // With no action bar there is nothing to put the arrow on.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Always reports no colour here; a subclass that overrides the callback gets it during
        // onCreate, after the toolbar exists.
        onToolbarSwatchReady(-1, -1);
        // The delay lets the screen show before ads load; the callback runs once per creation.
        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreen(this, getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so a pending load cannot fire while the screen is torn
        // down.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Falls back to the activity's own title when no action bar is set.
     */
    public void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /** Completes a menu the screen has inflated; the menu is shown when this returns true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean register) {
        // Adds nothing itself; subclasses add their items, and the return keeps the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // A screen with no loadable parent falls through to the superclass.
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops
                // the screens above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing keeps this screen from staying under the parent in the back stack.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen that can be started. */
    public static class ParentChecker {
        /** True when a class listed as the screen's parent can be loaded. */
        public boolean isReachable(AndromoActivity activity, String tag) {
            return findParent(activity) != null;
        }

        /**
         * Tries the names in order and returns the first that loads. For example, {"a.Missing",
         * "a.Home"} gives Home's class. A null or empty array, or one where no name loads, gives
         * null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    // Class.forName also initialises the class it loads.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }
}
