/*
 * Screens are looked up by position: a class name's index in home_classes is used as an index into
 * home_titles, so the two arrays must list the screens in the same order.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;

import java.util.Arrays;

/** Names the screens by their entry in the home screen's list (R.array.home_classes / home_titles). */
public final class AppUtils {
    private AppUtils() {
    }

    /** No theme colour is known here: always -1, for which getAppName gives the app's name. */
    public static int getThemeColor(Context context) {
        // Callers get -1 from every context.
        return -1;
    }

    /** The home-screen title at index, or the app's name when index is not in the list. */
    public static String getAppName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.home_titles);
        // For example, with three titles, index 2 gives the third title, while index 3 or -1 gives
        // R.string.app_name.
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }

    /** The index of className in the home screen's list, or -1. */
    public static int getActivityIndex(Context context, String className) {
        // Matches the whole string exactly; a class missing from the list gives -1, which
        // getActivityName turns into the app's name.
        return Arrays.asList(context.getResources().getStringArray(R.array.home_classes)).indexOf(className);
    }

    /** The home-screen title of the screen at index (see getActivityIndex), or the app's name. */
    public static String getActivityName(Context context, int index) {
        // Both names come from the same lookup.
        return getAppName(context, index);
    }
}
