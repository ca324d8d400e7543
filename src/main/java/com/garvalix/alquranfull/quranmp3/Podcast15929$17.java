package com.garvalix.alquranfull.quranmp3;

final class Podcast15929$17 implements Runnable
{
	final Podcast15929 this$0;
	final AudioItem item;

	Podcast15929$17(Podcast15929 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Gives the same fields as Podcast15929$16 with null trackInfo, but here access$4900 runs
		// before the fields are set.
		this$0.removeDialog(3);
		Podcast15929.access$4700(this$0);
		Podcast15929.access$4900(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackGenre = "";
		this$0.trackDescription = item.description;
		Podcast15929.access$4500(this$0);
		// Marks track info as loaded even though only the title and description are known.
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
