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
        // Only result codes -3 and -1 store the page; other codes leave lastBadHtml as it was.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    final Podcast11064 owner;
    final AudioItem item;
}
