/*
 * Download callback for Podcast11060 bound to one AudioItem. onDownloaded hands the result and
 * that item to showTrackInfo, and onStatus may store its first argument in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11060TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast11060 podcast;
    final AudioItem item;

    Podcast11060TrackDownloadListener(Podcast11060 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // only these failure codes keep their url
        if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK) {
            podcast.lastBadHtml = url;
        }
    }
}
