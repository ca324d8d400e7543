/*
 * Failure path for a track info lookup: it dismisses dialog 3 and shows a long toast, with the
 * podcast as its Context, and changes no track info fields.
 */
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
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast11067 podcast;
}
