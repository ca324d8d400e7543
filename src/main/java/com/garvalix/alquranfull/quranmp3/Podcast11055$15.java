package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item. The HTML from status codes -3 and -1 is kept in lastBadHtml;
 * other codes are ignored.
 */
final class Podcast11055$15 implements Downloader.DownloadListener {
	final Podcast11055 owner;
	final AudioItem item;

	Podcast11055$15(Podcast11055 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Podcast11055.access$2700(this.owner, this.item, result);
	}

	@Override
	public final void onDownloadStatus(String html, int code) {
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
