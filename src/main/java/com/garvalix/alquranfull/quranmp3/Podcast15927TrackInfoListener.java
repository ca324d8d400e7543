/*
 * Receives the result of a track info lookup for one audio item and copies it, along with the
 * item's own title and description, into the podcast's shared track info fields before opening
 * dialog 2. It writes the same fields as the show-track-info task, which handles the case without
 * lookup data.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15927TrackInfoListener
  implements TrackInfoListener
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927TrackInfoListener(Podcast15927 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Without track info the dialog still opens with
   * blank artist, album and year. The title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    // Both references are cleared once the result arrives, which ends the pending lookup.
    this.podcast.trackInfoLoader = null;
    this.podcast.trackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
