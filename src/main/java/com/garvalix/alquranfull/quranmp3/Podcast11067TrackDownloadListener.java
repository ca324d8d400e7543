/*
 * Per-item download callback: a finished download goes to showTrackInfo together with the item
 * captured at construction, and a parse or network failure stores its HTML on the podcast.
 */
package com.garvalix.alquranfull.quranmp3;

/*package*/ final class Podcast11067TrackDownloadListener implements Downloader.DownloadListener
{

    /**
     * Download listener that shows track info for the captured item once the download completes.
     */
    Podcast11067TrackDownloadListener(Podcast11067 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // The item comes from the constructor, not from the result.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int code)
    {
        // Only parse and network errors keep the page in lastBadHtml; other errors are ignored here.
        if(code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK)
        {
            // Overwrites any earlier value. A later failure of another kind keeps this one.
            podcast.lastBadHtml = html;
        }
    }

    final Podcast11067 podcast;
    final AudioItem item;
}
