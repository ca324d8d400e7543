/*
 * Reads values from a context's theme. A caller can resolve a style attribute to its resource id,
 * wrap the context in that style with createThemedContext, and then read the primary text colour
 * from the wrapped context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Derives the episode screens' tint from the theme that R.attr.toolbar_theme names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr holds, or 0 when it is not set. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows references, so an attribute that points at another attribute
        // resolves through to the end; false means the theme does not define attr.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** context with the style styleRes laid over its theme. */
    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of context's theme. */
    public static int getTextColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Black is returned when the theme has no textColorPrimary or its value cannot be read as
        // a colour.
        int color = attributes.getColor(0, Color.BLACK);
        // The array may not be used after recycle, so the colour is copied out first.
        attributes.recycle();
        return color;
    }
}
