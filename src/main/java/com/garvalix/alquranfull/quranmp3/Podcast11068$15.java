package com.garvalix.alquranfull.quranmp3;

final class Podcast11068$15 implements Downloader.DownloadListener {
	final Podcast11068 podcast;
	final AudioItem item;

	Podcast11068$15(Podcast11068 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onComplete(DownloadResult result) {
		Podcast11068.access$2700(this.podcast, this.item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 record the HTML on the podcast; all other errors are ignored.
		if ((code == -3) || (code == -1)) {
			this.podcast.lastBadHtml = html;
		}
	}
}
