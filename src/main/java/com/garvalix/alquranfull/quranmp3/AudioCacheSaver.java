/*
 * Saves on the IntentService worker thread, one request at a time, under a foreground notification
 * on the audio_cache channel. The map itself is not changed; only a snapshot of it is written.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file of the
 * app's files, and broadcasts SAVED or ERROR with FILENAME. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Foreground status is taken before the file work begins, with the saving-cache title.
    startForeground(R.id.audio_cache_saver_notification,
        new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(getString(R.string.status_saving_cache))
            .build());
    String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
    // Stays ERROR when nothing is registered under the name or when writing fails.
    String result = "ERROR";
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
    if (cacheMap != null) {
      try {
        // Writes a temporary file first, so a failure leaves the previous cache file as it was.
        cacheMap.write(this, filename);
        result = "SAVED";
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Unlike AudioCacheLoader, only FILENAME is passed back, not the request's other extras.
    broadcast.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
