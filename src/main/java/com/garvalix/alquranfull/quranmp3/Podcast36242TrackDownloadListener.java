/*
 * Connects a Downloader callback to one audio item: completion hands the result and that item to
 * showTrackInfo, and error statuses record their HTML on the podcast.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36242TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast36242 podcast;
	final AudioItem item;
	
	Podcast36242TrackDownloadListener(Podcast36242 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		podcast.showTrackInfo(item, downloadResult); 
	}
	
	/**
	 * Each matching error overwrites lastBadHtml.
	 */
	@Override
	public final void onStatus(String html, int errorCode) {
		// Only responses -3 and -1 store the HTML in lastBadHtml; other responses leave it
		// unchanged.
		if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK) {
			podcast.lastBadHtml = html;
		}
	}
}
