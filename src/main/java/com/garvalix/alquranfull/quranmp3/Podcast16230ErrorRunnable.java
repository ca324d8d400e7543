/*
 * Handles a failed track info lookup for the activity: dialog 3 is closed and a long
 * unable_to_get_track_info toast is shown in place of dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast16230ErrorRunnable
  implements Runnable
{
  final Podcast16230 activity;

  Podcast16230ErrorRunnable(Podcast16230 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
