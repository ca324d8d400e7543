/*
 * Opens dialog 2 for one audio item when no lookup result is available, filling the podcast's
 * track info fields from the item only.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15929ShowTrackInfoTask implements Runnable
{
	final Podcast15929 podcast;
	final AudioItem item;

	Podcast15929ShowTrackInfoTask(Podcast15929 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Gives the same fields as Podcast15929TrackInfoListener with null trackInfo.
		podcast.removeDialog(3);
		// Clears the task and infoItem references so the podcast no longer holds a pending lookup.
		podcast.trackInfoTask = null;
		podcast.infoItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		// Marks track info as loaded even though only the title and description are known.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
