package com.garvalix.alquranfull.quranmp3;

final class Podcast15927$16
  implements TrackInfoListener
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927$16(Podcast15927 paramPodcast, AudioItem paramAudioItem)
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
    Podcast15927.access$4700(this.podcast);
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
    Podcast15927.access$4500(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast15927.access$4900(this.podcast);
    this.podcast.showDialog(2);
  }
}
