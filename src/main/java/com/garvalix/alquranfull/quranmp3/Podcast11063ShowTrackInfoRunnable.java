/*
 * Opens dialog 2 for one item after removing dialog 3 and calling dismissLoadingTrackInfoDialog
 * and dismissDownloadingDialog. It fills the activity's track fields from the item alone, then
 * calls loadTrackDescription and sets showingTrackInfo before showDialog.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows track info using only the item's own title and description.
 */
final class Podcast11063ShowTrackInfoRunnable
	implements Runnable
{

	private final Podcast11063 activity;
	private final AudioItem audioItem;
	
	Podcast11063ShowTrackInfoRunnable(Podcast11063 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.dismissLoadingTrackInfoDialog();
		activity.dismissDownloadingDialog();
		activity.trackInfoTitle = audioItem.title;
		// Cleared so that tag values from an earlier track do not appear in the dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Called only after trackInfoDescription holds this item's description.
		activity.loadTrackDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
