/*
 * Links one download to one item: a completed download goes to showTrackInfo with that item, and a
 * parse or network failure keeps the response text in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11071AudioDownloadListener implements Downloader.DownloadListener {
    final Podcast11071 podcast;
    final AudioItem item;

    Podcast11071AudioDownloadListener(Podcast11071 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int statusCode) {

        // keep the response for parse and network errors
        if (statusCode == Downloader.ERROR_PARSE || statusCode == Downloader.ERROR_NETWORK) {
            // Other status codes leave the previous value in place.
            podcast.lastBadHtml = html;
        }
    }

}
