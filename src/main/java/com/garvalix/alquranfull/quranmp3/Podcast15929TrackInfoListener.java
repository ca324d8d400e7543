package com.garvalix.alquranfull.quranmp3;

final class Podcast15929TrackInfoListener implements TrackInfoListener
{
	final Podcast15929 this$0;
	final AudioItem item;

	Podcast15929TrackInfoListener(Podcast15929 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.infoItem = null;
		this$0.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so that no values from an earlier track
		// remain.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The stream details are always blank. The description comes from the item, not from trackInfo.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) runs.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
