package com.garvalix.alquranfull.quranmp3;

final class Podcast15929$15 implements Downloader.Listener
{
	final Podcast15929 this$0;
	final AudioItem item;

	Podcast15929$15(Podcast15929 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		// Passes the download result on together with the item it belongs to.
		Podcast15929.access$2700(this$0, item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these two codes store the html in errorHtml. Any other code leaves it unchanged.
		if ((errorCode == -3) || (errorCode == -1))
		{
			this$0.errorHtml = html;
		}
	}
}
