/*
 * Binds a Downloader callback to one audio item: a finished download passes that item and its
 * result to showTrackInfo, while error statuses store their html on the podcast.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36247TrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast36247 podcast;
        final AudioItem item;
        
    Podcast36247TrackDownloadListener(Podcast36247 podcast, AudioItem item) {
		this.podcast = podcast;
                this.item = item;
    }

	@Override
	public final void onDownloaded(DownloadResult result) {
		// The item is fixed at construction, so each result is reported for it.
		podcast.showTrackInfo(item, result);
    }

	@Override
	public final void onStatus(String html, int errorCode) {
    	// Only bodies with status -3 or -1 are kept. Any other code leaves the previous
    	// lastBadHtml in place.
    	if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK) {
    		podcast.lastBadHtml = html;
    	}
    }
    
}
