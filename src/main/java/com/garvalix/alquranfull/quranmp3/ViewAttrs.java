package com.garvalix.alquranfull.quranmp3;

/** Attribute arrays of the app's custom views. */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
