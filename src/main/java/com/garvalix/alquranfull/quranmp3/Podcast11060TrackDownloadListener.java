package com.garvalix.alquranfull.quranmp3;

final class Podcast11060TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast11060 this$0;
    final AudioItem val$item;

    Podcast11060TrackDownloadListener(Podcast11060 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only these failure codes keep their message
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }
}
