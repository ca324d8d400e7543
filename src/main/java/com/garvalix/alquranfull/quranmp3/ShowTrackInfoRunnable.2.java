package com.garvalix.alquranfull.quranmp3;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(Podcast11052 podcast11052, AudioItem audioitem) {
		podcast = podcast11052;
		audioItem = audioitem;
	}

	/**
	 * Shows the info dialog with only the title and URL filled. The other fields are cleared, and
	 * the pending request is cancelled first.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.hideProgress();
		podcast.cancelTrackInfoRequest();
		podcast.trackTitle = audioItem.title;
		Podcast11052 podcast11052 = podcast;
		podcast11052.trackArtist = "";
		podcast11052 = podcast;
		String string1 = "";
		podcast11052.trackAlbum = string1;
		podcast11052 = podcast;
		string1 = "";
		podcast11052.trackYear = string1;
		podcast11052 = podcast;
		string1 = "";
		podcast11052.trackComment = string1;
		podcast.trackUrl = audioItem.url;
		Podcast11052.updateTrackInfoFields(podcast);
		podcast.trackInfoReady = true;
		podcast.showDialog(2);
	}
}
