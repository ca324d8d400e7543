/*
 * Connects a Downloader callback to one audio item: completion passes that item and the result to
 * showTrackInfo, and error statuses leave their text in lastBadPage.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast16230TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast16230 activity;
  final AudioItem item;

  Podcast16230TrackDownloadListener(Podcast16230 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    // Each call forwards the same item that was fixed at construction.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String html, int errorCode)
  {
    // Only codes -3 and -1 record the page. Every other code is ignored.
    if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK)
      this.activity.lastBadPage = html;
  }
}
