/*
 * Holds one Podcast36441 and one item for a track-info download. A finished result goes with that
 * item to showTrackInfo, and onStatus may record status text in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item; it hands the result back to the podcast screen.
 */
final class Podcast36441TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast36441 podcast;
    final AudioItem item;

    Podcast36441TrackDownloadListener(Podcast36441 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        // Only status codes -3 and -1 store the text in lastBadHtml.
        if((errorCode == -3) || (errorCode == -1)) {
            // Other codes leave any earlier stored text in place.
            this.podcast.lastBadHtml = html;
        }
    }
}
