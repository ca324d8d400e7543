package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item. Completion is forwarded to the podcast together with that item.
 */
final class Podcast15927$15
  implements Downloader.DownloadListener
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927$15(Podcast15927 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    Podcast15927.access$2700(this.podcast, this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the URL as lastBadUrl; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.podcast.lastBadUrl = paramString;
  }
}
