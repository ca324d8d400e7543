/*
 * Download callback tied to one audio item. A finished download goes, together with that item, to
 * the outer object's showTrackInfo. A status report may store the failing URL in lastBadUrl.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11061TrackDownloadListener implements Downloader.DownloadListener {

    Podcast11061TrackDownloadListener(Podcast11061 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The item fixed at construction is always the one passed on, whatever the result holds.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int responseCode) {
        // Only these two codes record the URL. Every other error code leaves lastBadUrl unchanged.
        if (responseCode == Downloader.ERROR_PARSE ||
                responseCode == Downloader.ERROR_NETWORK) {
            outer.lastBadUrl = url;
        }
    }

    final AudioItem item;

    final Podcast11061 outer;
}
