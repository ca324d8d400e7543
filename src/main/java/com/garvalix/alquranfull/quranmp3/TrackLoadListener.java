package com.garvalix.alquranfull.quranmp3;

/**
 * Passes successful downloads to the podcast screen. On error, the bad page is kept only for
 * parse and network errors; other codes are dropped.
 */
final class TrackLoadListener implements Downloader.DownloadListener {

	final Podcast11065 podcast;
	
	final AudioItem audioItem;
	
	TrackLoadListener(Podcast11065 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(audioItem, result);
    }

	@Override
	public final void onStatus(String html, int code) {
		if (code == Downloader.ERROR_PARSE 
				|| code == Downloader.ERROR_NETWORK) {
			podcast.lastBadHtml = html;
		}
	}
}
