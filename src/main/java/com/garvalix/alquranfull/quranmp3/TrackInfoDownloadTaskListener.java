/*
 * Routes a Downloader's callbacks back to one Podcast11049 screen. A finished fetch opens the
 * track-info dialog for the item the fetch was started for. Parse and network failures leave their
 * text in the screen's lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

// Statistics callbacks of Podcast11049's track-info fetch for a live stream
final class TrackInfoDownloadTaskListener implements Downloader.DownloadListener
{
    /**
     * Both are held so the result goes to the same screen and item that the fetch began with.
     */
    final Podcast11049 podcast;
    final AudioItem item;

    TrackInfoDownloadTaskListener(final Podcast11049 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    final public void onDownloaded(final DownloadResult result)
    {
        podcast.showTrackInfoDialog(item, result);
    }

    @Override
    final public void onStatus(final String html, final int code)
    {
        // Only parse and network errors keep the returned HTML. All other codes are ignored.
        switch (code) {
            case Downloader.ERROR_PARSE:
            case Downloader.ERROR_NETWORK:
                podcast.lastBadHtml = html;
                break;
        }
    }
}
