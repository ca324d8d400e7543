/*
 * Holds the owner and item for one track-info download. onDownloaded hands both the item and the
 * result to showTrackInfo, while onStatus may overwrite lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Passes download results to the owner and keeps status data only for two error codes.
 */
final class Podcast36270TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Podcast36270 owner;
    final AudioItem item;

    Podcast36270TrackInfoDownloadListener(Podcast36270 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        // Only the codes -3 and -1 store html in lastBadHtml.
        if (errorCode == -3 ||
                errorCode == -1) {
            // Other codes leave lastBadHtml holding whatever an earlier call stored.
            this.owner.lastBadHtml = html;
        }
    }
}
