package com.garvalix.alquranfull.quranmp3;

/**
 * Sends a track-info download result back to the activity and item the request was made for.
 */
final class Podcast36271$15 implements TrackInfoDownloader.DownloadListener {
    final Podcast36271 owner;
    final AudioItem item;

    Podcast36271$15(Podcast36271 podcast, AudioItem audioItem)
    {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Podcast36271.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onDownloadError(String html, int errorCode)
    {
        // only these error codes keep the returned page
        if ((errorCode == -3) || (errorCode == -1))
        {
            // For any other code, lastBadHtml keeps its previous value.
            this.owner.lastBadHtml = html;
        }
    }
}
