package com.garvalix.alquranfull.quranmp3;

/**
 * Passes download results to the owner and keeps status data only for two bitrate codes.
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
    public final void onStatus(String data, int bitrate) {
        // Only the codes -3 and -1 store the data in lastBadHtml.
        if (bitrate == -3 ||
                bitrate == -1) {
            this.owner.lastBadHtml = data;
        }
    }
}
