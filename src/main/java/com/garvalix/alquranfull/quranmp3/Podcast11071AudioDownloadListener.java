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

        // keep the response for the error codes -3 and -1
        if (statusCode == -3 || statusCode == -1) {
            podcast.lastBadHtml = html;
        }
    }

}
