package com.garvalix.alquranfull.quranmp3;

final class Podcast15929$16 implements TrackInfoListener
{
	final Podcast15929 this$0;
	final AudioItem item;

	Podcast15929$16(Podcast15929 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Podcast15929.access$4700(this$0);
		this$0.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year so that no values from an earlier track
		// remain.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// Genre is always blank. The description comes from the item, not from trackInfo.
		this$0.trackGenre = "";
		this$0.trackDescription = item.description;
		Podcast15929.access$4500(this$0);
		// Set before access$4900 and showDialog(2) run.
		this$0.trackInfoLoaded = true;
		Podcast15929.access$4900(this$0);
		this$0.showDialog(2);
	}
}
