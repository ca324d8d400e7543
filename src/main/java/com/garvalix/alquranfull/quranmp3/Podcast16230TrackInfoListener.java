/*
 * Applies a track info lookup result for one audio item to the activity: dialog 3 is closed, the
 * shared track info fields are filled from the result and the item, and dialog 2 is shown. Without
 * a result it behaves like the show-track-info task.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast16230TrackInfoListener
  implements TrackInfoListener
{
  final Podcast16230 activity;
  final AudioItem item;

  Podcast16230TrackInfoListener(Podcast16230 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the values for dialog 2 are filled in and it is shown.
    this.activity.removeDialog(3);
    // The loader and pending item are cleared because the lookup has completed.
    this.activity.trackInfoLoader = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are set to empty so values from an earlier track
    // do not carry over. The shoutcast text is always cleared.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    // The description is taken from the item, not from trackInfo.
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
