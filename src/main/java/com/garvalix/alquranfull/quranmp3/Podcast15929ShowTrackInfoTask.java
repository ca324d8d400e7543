package com.garvalix.alquranfull.quranmp3;

final class Podcast15929ShowTrackInfoTask implements Runnable
{
	final Podcast15929 this$0;
	final AudioItem item;

	Podcast15929ShowTrackInfoTask(Podcast15929 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Gives the same fields as Podcast15929TrackInfoListener with null trackInfo.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.infoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// Marks track info as loaded even though only the title and description are known.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
