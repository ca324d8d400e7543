/*
 * A RecyclerView that drops its adapter whenever it is detached from the window. It does this by
 * swapping in a null adapter after the normal detach handling has run.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView implementation that swaps the adapter out when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views along with dropping the
        // adapter.
        swapAdapter(null, true);
    }
}
