/*
 * Binds a Downloader callback to one audio item: completion hands the result and that item to
 * showTrackInfo, and error statuses leave their html in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast16229TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Podcast16229 podcast;

    Podcast16229TrackDownloadListener(Podcast16229 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // Passes the stored item along so the podcast knows which track the result is for.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html on the podcast. Any other code is
        // dropped without effect.
        if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK) {
            podcast.lastBadHtml = html;
        }
    }
}
