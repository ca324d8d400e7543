package com.garvalix.alquranfull.quranmp3;

final class Podcast11053$15 implements Downloader.DownloadListener {
	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053$15(Podcast11053 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadResult(String html, int downloadResult) {
		// Only results -3 and -1 store the html in lastBadHtml. Other codes leave the previous
		// value in place.
		if (downloadResult == -3 || downloadResult == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
