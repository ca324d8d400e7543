/*
 * Fallback for one item with no tag data: it clears the pending task and pending track item,
 * copies the title and description from the item, resets the scroll to 0, and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

// Shows the Track Info dialog with only the item's title and description
final class Podcast11070ShowTrackInfoRunnable implements Runnable
{
	final Podcast11070 podcast;
	final AudioItem item;

	Podcast11070ShowTrackInfoRunnable(Podcast11070 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Artist, album and year are always empty here.
	 */
	@Override public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		// Shoutcast is also blanked, so no text from an earlier item remains.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
