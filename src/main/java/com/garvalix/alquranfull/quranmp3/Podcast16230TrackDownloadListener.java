package com.garvalix.alquranfull.quranmp3;

final class Podcast16230TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast16230 activity;
  final AudioItem item;

  Podcast16230TrackDownloadListener(Podcast16230 paramPodcast16230, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast16230;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramDownloadResult)
  {
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the page. Every other code is ignored.
    if (paramInt == Downloader.ERROR_PARSE || paramInt == Downloader.ERROR_NETWORK)
      this.activity.lastBadPage = paramString;
  }
}
