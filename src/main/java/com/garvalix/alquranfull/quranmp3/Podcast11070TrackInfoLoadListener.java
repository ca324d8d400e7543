/*
 * Success path of one item's lookup: it closes dialog 3, clears trackInfoTask and
 * pendingTrackItem, writes the track info fields from the item and the optional TrackInfo, resets
 * the scroll, and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

// Fills in the track info from the loaded info and shows the Track Info dialog
final class Podcast11070TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast11070 podcast;
	final AudioItem item;

	Podcast11070TrackInfoLoadListener(Podcast11070 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		// The title and description always come from the captured item, never from trackInfo.
		podcast.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year instead of
		// nulls.
		if (trackInfo != null)
		{
			// Copied unchanged, so a null field inside a non-null trackInfo stays null.
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		// A track info load gives no shoutcast data, so it is always cleared.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
