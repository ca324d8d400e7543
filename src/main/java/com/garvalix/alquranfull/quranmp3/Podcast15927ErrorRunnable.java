/*
 * Reports a failed track info lookup: run closes dialog 3 on the podcast and shows a long error
 * toast instead of opening dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast15927ErrorRunnable
  implements Runnable
{
  final Podcast15927 podcast;

  Podcast15927ErrorRunnable(Podcast15927 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
