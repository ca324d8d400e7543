package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/*package*/ final class Podcast11067ErrorRunnable
    implements Runnable
{

    /**
     * Closes dialog 3 and reports that track info could not be obtained.
     */
    Podcast11067ErrorRunnable(Podcast11067 podcast)
    {
        super();
        this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast11067 this$0;
}
