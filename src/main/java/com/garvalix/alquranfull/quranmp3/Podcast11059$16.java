package com.garvalix.alquranfull.quranmp3;

final class Podcast11059$16 implements TrackInfoListener {
	final Podcast11059 owner;
	final AudioItem item;
	Podcast11059$16(Podcast11059 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
                // Every field is assigned before the menu is rebuilt and the dialog shown. Null
                // info blanks artist, album and year so values from an earlier track aren't shown.
                owner.removeDialog(3);
                owner.removeDownloadedFile();
                owner.trackTitle = item.title;
                if (info != null) {
                    owner.trackArtist = info.artist;
                    owner.trackAlbum = info.album;
                    owner.trackYear = info.year;
                } else {
                    owner.trackArtist = "";
                    owner.trackAlbum = "";
                    owner.trackYear = "";
                }
                owner.trackShoutcast = "";
                owner.trackDescription = item.description;
                owner.setTrackMenuItems();
                owner.showingTrackInfo = true;
                owner.resetDownloader();
                owner.showDialog(2);
            }
	}
