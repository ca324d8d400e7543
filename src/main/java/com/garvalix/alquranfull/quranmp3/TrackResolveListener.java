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
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if ((code == -3) || (code == -1))
            podcast.lastBadHtml = html;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }
}
