/*
 * Forwards Downloader events for one audio item to the podcast: a finished download goes to
 * showTrackInfo, and status codes -3 and -1 leave their url in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download callback bound to one item. The result goes back to the podcast together with that
 * item.
 */
final class Podcast36248TrackDownloadListener implements Downloader.DownloadListener {

	final Podcast36248 podcast;
	final AudioItem item;

	Podcast36248TrackDownloadListener(Podcast36248 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		// end of download: hand the result to the activity
		podcast.showTrackInfo(item,
				downloadResult);
	}

	/**
	 * Every other status value is ignored, and a later matching one overwrites the stored url.
	 */
	@Override
	public final void onStatus(String url, int progressPercent) {
		// For the negative progress codes -3 and -1, the url is kept in lastBadHtml.
		if (progressPercent == -3
				|| progressPercent == -1) {
			podcast.lastBadHtml = url;
		}
	}

}
