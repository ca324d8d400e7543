/*
 * Connects a Downloader for one item to the Podcast11050 screen. A finished download goes with the
 * item to showTrackInfo, and a parse or network error keeps its HTML in lastErrorHtml.
 */
package com.garvalix.alquranfull.quranmp3;

// Download callbacks for an audio item
final class Podcast11050TrackDownloadListener implements Downloader.DownloadListener
{
    final Podcast11050 podcast;
    final AudioItem item;
    
    Podcast11050TrackDownloadListener(final Podcast11050 channel, final AudioItem item)
    {
        podcast = channel;
        this.item = item;
    }
    
    @Override
    final public void onDownloaded(final DownloadResult result)
    {
        // The result is passed on unchanged; any check of it happens inside showTrackInfo.
        podcast.showTrackInfo(item, result);
    }
    
    @Override
    final public void onStatus(final String html, final int statusCode)
    {
        // Only ERROR_PARSE and ERROR_NETWORK keep the returned HTML. All other codes are ignored.
        switch (statusCode) {
            case Downloader.ERROR_PARSE:
            case Downloader.ERROR_NETWORK:
                podcast.lastErrorHtml = html;
                
                break;
        }
    }
}
