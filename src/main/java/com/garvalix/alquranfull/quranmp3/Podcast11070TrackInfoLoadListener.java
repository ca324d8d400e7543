package com.garvalix.alquranfull.quranmp3;

// Fills in the track info from the loaded info and shows the Track Info dialog
final class Podcast11070TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast11070 this$0;
	final AudioItem item;

	Podcast11070TrackInfoLoadListener(Podcast11070 podcast11070, AudioItem item)
	{
		this$0 = podcast11070;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year instead of
		// nulls.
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

		// A track info load gives no shoutcast data, so it is always cleared.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
