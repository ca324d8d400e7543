/*
 * Adapts a Downloader callback to a Podcast15926 screen. A finished download is shown as track
 * info for the item fixed at construction. Parse and network errors store the returned HTML on
 * that screen.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15926TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast15926 podcast;
    final AudioItem item;

    Podcast15926TrackDownloadListener(Podcast15926 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int error) {
        // The HTML is kept only for parse and network errors. Other errors are ignored and give no
        // feedback.
        if (error == Downloader.ERROR_PARSE || error == Downloader.ERROR_NETWORK) {
            podcast.lastBadHtml = html;
        }
    }
}
