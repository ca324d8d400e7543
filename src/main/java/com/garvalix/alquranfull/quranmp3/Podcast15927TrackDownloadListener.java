/*
 * Links a Downloader callback to one audio item: a finished download goes to showTrackInfo with
 * that item, and failing statuses record their URL on the podcast.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item. Completion is forwarded to the podcast together with that item.
 */
final class Podcast15927TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927TrackDownloadListener(Podcast15927 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    this.podcast.showTrackInfo(this.item, result);
  }

  /**
   * Only the latest failing URL is kept, because a later parse or network error overwrites it.
   */
  @Override
  public final void onStatus(String url, int code)
  {
    // Only parse and network errors record the URL as lastBadUrl; other codes are ignored.
    if ((code == Downloader.ERROR_PARSE) || (code == Downloader.ERROR_NETWORK))
      this.podcast.lastBadUrl = url;
  }
}
