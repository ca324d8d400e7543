package com.garvalix.alquranfull.quranmp3;

// Shows the Track Info dialog with only the item's title and description
final class ShowTrackInfoRunnable implements Runnable
{
	final Podcast11070 this$0;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast11070 podcast11070, AudioItem item)
	{
		this$0 = podcast11070;
		this.item = item;
	}

	/**
	 * Artist, album and year are always empty here. access$4900 runs before the fields are set,
	 * not after as in the load listener.
	 */
	@Override public final void run()
	{
		this$0.removeDialog(3);
		Podcast11070.access$4700(this$0);
		Podcast11070.access$4900(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast11070.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
