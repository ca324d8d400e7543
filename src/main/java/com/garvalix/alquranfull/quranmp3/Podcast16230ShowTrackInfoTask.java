/*
 * Shows dialog 2 for one audio item when there is no lookup result, writing the activity's shared
 * track info fields beforehand.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast16230ShowTrackInfoTask
  implements Runnable
{
  final Podcast16230 activity;
  final AudioItem item;

  Podcast16230ShowTrackInfoTask(Podcast16230 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fills dialog 2 with only the item's title and description. Every other field is cleared
    // to empty.
    this.activity.removeDialog(3);
    // Clearing the loader and the pending item ends the lookup before the dialog opens.
    this.activity.trackInfoLoader = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll offset resets to 0 and the showing flag is raised before dialog 2 is requested.
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
