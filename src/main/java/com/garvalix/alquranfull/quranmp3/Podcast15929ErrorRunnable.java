package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast15929ErrorRunnable implements Runnable
{
	final Podcast15929 this$0;

	Podcast15929ErrorRunnable(Podcast15929 podcast)
	{
		this$0 = podcast;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
