package com.garvalix.alquranfull.quranmp3;

final class Podcast11064TrackDownloadListener implements Downloader.DownloadListener {

    Podcast11064TrackDownloadListener(Podcast11064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int resultCode) {
        // Only parse and network errors store the page; other codes leave lastBadHtml as it was.
        if (resultCode == Downloader.ERROR_PARSE || resultCode == Downloader.ERROR_NETWORK) {
            owner.lastBadHtml = html;
        }
    }

    final Podcast11064 owner;
    final AudioItem item;
}
