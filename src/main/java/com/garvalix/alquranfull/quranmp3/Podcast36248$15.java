package com.garvalix.alquranfull.quranmp3;

/**
 * Download callback bound to one item. The result goes back to the podcast together with that
 * item.
 */
final class Podcast36248$15 implements Downloader.DownloadListener {

	final Podcast36248 podcast;
	final AudioItem item;

	Podcast36248$15(Podcast36248 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadResult) {
		// end of download: hand the result to the activity
		Podcast36248.access$2700(podcast, item,
				downloadResult);
	}

	@Override
	public final void onProgress(String url, int progressPercent) {
		// For the negative progress codes -3 and -1, the url is kept in lastBadHtml.
		if (progressPercent == -3
				|| progressPercent == -1) {
			podcast.lastBadHtml = url;
		}
	}

}
