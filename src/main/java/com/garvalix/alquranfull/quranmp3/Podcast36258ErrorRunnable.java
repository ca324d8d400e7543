/*
 * Runnable for a failed track-info lookup on Podcast36258: it closes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36258ErrorRunnable implements Runnable {
   final Podcast36258 podcast;

   Podcast36258ErrorRunnable(Podcast36258 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      // No info fields are touched, so earlier track info is kept.
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
