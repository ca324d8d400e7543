package com.garvalix.alquranfull.quranmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlists (skeleton: the audio helper fills it in). */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
