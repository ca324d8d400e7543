/*
 * Routes one item's download back to the podcast: success goes to showTrackInfo with the captured
 * item, and parse or network failures store the reported string in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one AudioItem of podcast.
 */
final class Podcast15925TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast15925 podcast;
    final AudioItem item;

    Podcast15925TrackDownloadListener(Podcast15925 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String url, int response) {
        // Only parse and network errors record the url in lastBadHtml; other failures are ignored.
        if (response == Downloader.ERROR_PARSE || response == Downloader.ERROR_NETWORK) {
            // Overwrites any earlier value. Other failure codes leave it as it was.
            this.podcast.lastBadHtml = url;
        }
    }
}
