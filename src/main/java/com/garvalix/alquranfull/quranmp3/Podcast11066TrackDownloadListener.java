/*
 * Ties one download to one item: a finished download goes to showTrackInfo with that item, and a
 * failed one may leave its HTML in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11066TrackDownloadListener implements Downloader.DownloadListener {

    private final Podcast11066 podcast;
    private final AudioItem item;

    Podcast11066TrackDownloadListener(Podcast11066 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        // Keep the page for parse and network errors
        if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK) {
            // Any other code leaves the earlier lastBadHtml value in place, so the field may still
            // hold the page from a previous failure.
            podcast.lastBadHtml = html;
        }
    }
}
