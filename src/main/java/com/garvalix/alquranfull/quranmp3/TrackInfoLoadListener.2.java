package com.garvalix.alquranfull.quranmp3;

final class TrackInfoLoadListener implements TrackInfoListener {
	private final Podcast11056 owner;
	private final AudioItem item;

	TrackInfoLoadListener(Podcast11056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.disconnectFromJukebox();
		owner.trackTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo == null)
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		else
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.findAlbumArtForTrackDialog();
		owner.showingTrackInfo = true;
		
		owner.loadAlbumArt();
		
		owner.showDialog(2);
	}
}
