/*
 * Removes dialog 3 and shows a long toast. Unlike the success paths, it clears no task or
 * pending-track field and opens no dialog.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Podcast11050ErrorRunnable implements Runnable
{
    final Podcast11050 podcast;
    
    Podcast11050ErrorRunnable(final Podcast11050 channel)
    {
        podcast = channel;
    }
    
    @Override
    final public void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
