/*
 * Receives the tag info read for one audio item, which may be null. It removes dialog 3 and calls
 * dismissLoadingTrackInfoDialog first. It then assigns title, artist, album, year, the shoutcast
 * field and description, and calls loadTrackDescription once the description is set. Last, it sets
 * showingTrackInfo, calls dismissDownloadingDialog and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the activity's track-info fields for one item, then shows the info dialog.
 */
final class Podcast11063TrackInfoLoadedListener
	implements TrackInfoListener
{

	private final Podcast11063 activity;
	private final AudioItem audioItem;
	
	Podcast11063TrackInfoLoadedListener(Podcast11063 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.dismissLoadingTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		// With no tag data the fields are set to empty strings, so values from an earlier track
		// are not shown.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// All fields are set before showDialog(2) so the dialog shows this item's values.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.loadTrackDescription();
		activity.showingTrackInfo = true;
		activity.dismissDownloadingDialog();
		activity.showDialog(2);
	}

}
