package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item. Completion is forwarded to the podcast together with that item.
 */
final class Podcast15927TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927TrackDownloadListener(Podcast15927 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramDownloadResult)
  {
    this.podcast.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the URL as lastBadUrl; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.podcast.lastBadUrl = paramString;
  }
}
