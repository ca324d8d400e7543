package com.garvalix.alquranfull.quranmp3;

final class Podcast11052ShowTrackInfoRunnable implements Runnable {
	
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	Podcast11052ShowTrackInfoRunnable(Podcast11052 podcast11052, AudioItem audioitem) {
		podcast = podcast11052;
		audioItem = audioitem;
	}

	/**
	 * Shows the info dialog with only the title and description filled. The other fields are cleared, and
	 * the pending request is cancelled first.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.hideProgress();
		podcast.cancelTrackInfoRequest();
		podcast.trackInfoTitle = audioItem.title;
		Podcast11052 podcast11052 = podcast;
		podcast11052.trackInfoArtist = "";
		podcast11052 = podcast;
		String string1 = "";
		podcast11052.trackInfoAlbum = string1;
		podcast11052 = podcast;
		string1 = "";
		podcast11052.trackInfoYear = string1;
		podcast11052 = podcast;
		string1 = "";
		podcast11052.trackInfoShoutcast = string1;
		podcast.trackInfoDescription = audioItem.description;
		Podcast11052.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
