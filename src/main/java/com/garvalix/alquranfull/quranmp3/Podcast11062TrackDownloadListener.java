/*
 * Download callback bound to one audio item. A completed result goes with that item to the
 * activity's loadTrackInfo. A status report may keep the URL in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11062TrackDownloadListener implements Downloader.DownloadListener {

    final Podcast11062 podcast;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // The result is passed through as received, paired with the item given at construction.
        podcast.loadTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes ERROR_PARSE and ERROR_NETWORK keep the url in lastBadHtml; other failure codes are
        // ignored.
        if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK)
        {
            podcast.lastBadHtml = url;
        }
    }

    Podcast11062TrackDownloadListener(Podcast11062 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
