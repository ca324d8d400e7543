package com.garvalix.alquranfull.quranmp3;

final class Podcast16230$17
  implements Runnable
{
  final Podcast16230 activity;
  final AudioItem item;

  Podcast16230$17(Podcast16230 paramPodcast16230, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast16230;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This fills dialog 2 with only the item's title and description. Every other field is cleared
    // to empty.
    this.activity.removeDialog(3);
    Podcast16230.access$4700(this.activity);
    Podcast16230.access$4900(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Podcast16230.access$4500(this.activity);
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
