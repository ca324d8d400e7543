package com.garvalix.alquranfull.quranmp3;

final class Podcast16230$15
  implements Downloader.DownloadListener
{
  final Podcast16230 activity;
  final AudioItem item;

  Podcast16230$15(Podcast16230 paramPodcast16230, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast16230;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Podcast16230.access$2700(this.activity, this.item, paramDownloadResult);
  }

  @Override
  public final void onPageStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the page. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadPage = paramString;
  }
}
