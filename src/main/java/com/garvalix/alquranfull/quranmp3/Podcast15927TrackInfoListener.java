package com.garvalix.alquranfull.quranmp3;

final class Podcast15927TrackInfoListener
  implements TrackInfoListener
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927TrackInfoListener(Podcast15927 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Without track info the dialog still opens with
   * blank artist, album and year. The title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoLoader = null;
    this.podcast.trackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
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
