/*
 * Applies the result of one track info lookup to the podcast: it closes dialog 3, fills the shared
 * track info fields from the result and the item, and shows dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15929TrackInfoListener implements TrackInfoListener
{
	final Podcast15929 podcast;
	final AudioItem item;

	Podcast15929TrackInfoListener(Podcast15929 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		// The lookup is over, so the task and infoItem references are cleared before the new
		// values go in.
		podcast.trackInfoTask = null;
		podcast.infoItem = null;
		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so that no values from an earlier track
		// remain.
		if (trackInfo != null)
		{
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
		// The stream details are always blank. The description comes from the item, not from trackInfo.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll offset returns to 0 for the new text.
		podcast.trackInfoScrollY = 0;
		// Set before showDialog(2) runs.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
