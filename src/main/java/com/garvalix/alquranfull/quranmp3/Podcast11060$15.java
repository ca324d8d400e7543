package com.garvalix.alquranfull.quranmp3;

final class Podcast11060$15 implements Downloader.DownloadListener {
    final Podcast11060 this$0;
    final AudioItem val$item;

    Podcast11060$15(Podcast11060 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Podcast11060.access$2700(this$0, val$item, result);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // only these failure codes keep their message
        if (code == -3 || code == -1) {
            this$0.lastError = message;
        }
    }
}
