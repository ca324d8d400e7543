package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item; it hands the result back to the podcast screen.
 */
final class Podcast36441$15 implements Downloader.DownloadListener {
    final Podcast36441 podcast;
    final AudioItem item;

    Podcast36441$15(Podcast36441 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Podcast36441.handleDownloadResult(this.podcast, this.item, result);
    }

    @Override
    public final void onDownloadStatus(String s, int i) {
        // Only status codes -3 and -1 store the text in lastBadHtml.
        if((i == -3) || (i == -1)) {
            this.podcast.lastBadHtml = s;
        }
    }
}
