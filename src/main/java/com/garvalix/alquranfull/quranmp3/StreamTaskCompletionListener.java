/*
 * Download callback for one Podcast36241 and one item. A completed result goes with that item to
 * showTrackInfo, and only some error codes reach lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class StreamTaskCompletionListener
implements Downloader.DownloadListener
{
    final Podcast36241 podcast;
    final AudioItem item;

    StreamTaskCompletionListener(final Podcast36241 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        // The item captured at construction is passed, not one taken from the result.
        this.podcast.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onStatus(final String html, final int code) {
        // Only parse and network errors keep the failure text in lastBadHtml. Other codes leave it
        // unchanged.
        if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK) {
            this.podcast.lastBadHtml = html;
        }
    }
}
