package com.garvalix.alquranfull.quranmp3;

// Shows the Track Info dialog with only the item's title and description
final class Podcast11070ShowTrackInfoRunnable implements Runnable
{
	final Podcast11070 this$0;
	final AudioItem item;

	Podcast11070ShowTrackInfoRunnable(Podcast11070 podcast11070, AudioItem item)
	{
		this$0 = podcast11070;
		this.item = item;
	}

	/**
	 * Artist, album and year are always empty here.
	 */
	@Override public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
