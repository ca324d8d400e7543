/*
 * Download callback holding one Podcast36271 and one item. onDownloaded forwards that item and the
 * result to showTrackInfo, and onStatus stores html in lastBadHtml only for codes -3 and -1.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Sends a track-info download result back to the activity and item the request was made for.
 */
final class Podcast36271TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast36271 owner;
    final AudioItem item;

    Podcast36271TrackDownloadListener(Podcast36271 podcast, AudioItem audioItem)
    {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The captured item is passed alongside the result rather than being looked up from it.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode)
    {
        // only these error codes keep the returned page
        if ((errorCode == -3) || (errorCode == -1))
        {
            // For any other code, lastBadHtml keeps its previous value.
            this.owner.lastBadHtml = html;
        }
    }
}
