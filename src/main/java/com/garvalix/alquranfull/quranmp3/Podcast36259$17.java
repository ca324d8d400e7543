package com.garvalix.alquranfull.quranmp3;

/**
 * Shows only the item's own title and description, with every other field blank.
 */
final class Podcast36259$17 implements Runnable {

	Podcast36259$17(Podcast36259 activity,
			AudioItem audioItem) {
		super();
		this.podcast = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast36259.resetTrackInfo(this.podcast);
		// Here the view is updated right after the reset, before these fields are filled and
		// before showingTrackInfo is set.
		Podcast36259.updateTrackInfoView(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast36259.refreshTrackInfo(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

	private final Podcast36259 podcast;
	private final AudioItem item;
}
