package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one AudioItem of podcast.
 */
final class Podcast15925$15 implements Downloader.DownloadListener {
    final Podcast15925 podcast;
    final AudioItem item;

    Podcast15925$15(Podcast15925 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Podcast15925.access$2700(this.podcast, this.item, result);
    }

    @Override
    public final void onDownloadFailed(String url, int response) {
        // Only responses -3 and -1 record the url in lastBadHtml; other failures are ignored.
        if (response == -3 || response == -1) {
            this.podcast.lastBadHtml = url;
        }
    }
}
