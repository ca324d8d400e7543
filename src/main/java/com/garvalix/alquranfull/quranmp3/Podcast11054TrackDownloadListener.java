package com.garvalix.alquranfull.quranmp3;

final class Podcast11054TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11054 outer;
	final AudioItem item;

	Podcast11054TrackDownloadListener(Podcast11054 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		outer.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onStatus(String html, int responseCode) {
		// Page text is kept only for codes -3 and -1. Every other error is dropped.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
