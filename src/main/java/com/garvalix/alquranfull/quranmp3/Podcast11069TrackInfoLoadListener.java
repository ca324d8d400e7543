/*
 * Success path for one item's track info lookup: it closes dialog 3, clears the pending task and
 * item, writes the page's track info fields from the item and aTrackInfo, resets the scroll, and
 * opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11069TrackInfoLoadListener implements TrackInfoListener {
	
	private Podcast11069 outer;
	private AudioItem item;

	Podcast11069TrackInfoLoadListener(Podcast11069 aParentPage, AudioItem aTrack) {
		super();
		outer = aParentPage;
		item = aTrack;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// With no track info, the artist, album and year are blanked, while the title and
		// description always come from the item. All fields are set before showDialog(2).
		if (aTrackInfo != null) {
			// Fields are copied as given, so a non-null aTrackInfo with a null artist leaves
			// trackInfoArtist null.
			outer.trackInfoArtist = aTrackInfo.artist;
			outer.trackInfoAlbum = aTrackInfo.album;
			outer.trackInfoYear = aTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
