/*
 * Download listener tied to one podcast and audio item: a parse or network error status keeps the
 * returned text on the podcast, and a finished download goes to showTrackInfo with that item.
 */
package com.garvalix.alquranfull.quranmp3;

final class TrackResolveListener implements Downloader.DownloadListener {

    final Podcast11058 podcast;
    final AudioItem item;

    TrackResolveListener(Podcast11058 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only parse and network errors keep the returned text; other codes are ignored.
        if ((code == Downloader.ERROR_PARSE) || (code == Downloader.ERROR_NETWORK))
            podcast.lastBadHtml = html;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The item stored at construction pairs the result with the track it was requested for.
        podcast.showTrackInfo(item, result);
    }
}
