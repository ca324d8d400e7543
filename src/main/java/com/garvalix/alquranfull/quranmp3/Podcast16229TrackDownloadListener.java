package com.garvalix.alquranfull.quranmp3;

final class Podcast16229TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem val$audioItem;
    final Podcast16229 val$podcast;

    Podcast16229TrackDownloadListener(Podcast16229 podcast, AudioItem item) {
        val$podcast = podcast;
        val$audioItem = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        val$podcast.showTrackInfo(val$audioItem, result);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html on the podcast. Any other code is
        // dropped without effect.
        if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK) {
            val$podcast.lastBadHtml = html;
        }
    }
}
