package com.garvalix.alquranfull.quranmp3;

final class Podcast11052TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	Podcast11052TrackInfoDownloadListener(Podcast11052 podcast11052, AudioItem audioitem) {
		podcast = podcast11052;
		audioItem = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult) {
		podcast.showTrackInfo(audioItem, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only statuses -3 and -1 store their message on the podcast. Other status updates are
		// ignored.
		if (i == -3 || i == -1)
		{
			podcast.lastBadHtml = s;
		}
	}
}
