package com.garvalix.alquranfull.quranmp3;

final class Podcast11053TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053TrackDownloadListener(Podcast11053 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int downloadResult) {
		// Only results -3 and -1 store the html in lastBadHtml. Other codes leave the previous
		// value in place.
		if (downloadResult == -3 || downloadResult == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
