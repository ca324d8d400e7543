/*
 * Ties a Downloader callback to one audio item: a completed download goes to the podcast's
 * showTrackInfo with that item, and error statuses leave their text in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15928TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928TrackDownloadListener(Podcast15928 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // The download result is forwarded to the podcast together with the item this listener was
        // created for.
        podcast.showTrackInfo(item, result);
    }

    /**
     * Each matching error overwrites lastBadHtml, so only the most recent failure is kept.
     */
    @Override
    public final void onStatus(String html, int errorCode)
    {
        // Only status codes -3 and -1 record the URL as lastBadHtml. Other codes are ignored.
        if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK)
            podcast.lastBadHtml = html;
    }
}
