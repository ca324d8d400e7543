package com.garvalix.alquranfull.quranmp3;

final class Podcast11059$17 implements Runnable {
	final Podcast11059 owner;
	final AudioItem item;
	Podcast11059$17(Podcast11059 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}
	        @Override
	        public final void run() {
                // Path taken without track info. It matches the listener's null-info case, except
                // the downloader is reset before the fields are set.
                owner.removeDialog(3);
                owner.removeDownloadedFile();
                owner.resetDownloader();
                owner.trackTitle = item.title;
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
                owner.trackShoutcast = "";
                owner.trackDescription = item.description;
                owner.setTrackMenuItems();
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }
        }
