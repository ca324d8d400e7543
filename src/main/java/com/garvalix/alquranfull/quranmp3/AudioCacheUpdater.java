/*
 * Updates one entry and saves the whole map in a single worker-thread pass per request, under a
 * foreground notification. A finished download therefore reaches the file without a separate
 * AudioCacheSaver request. The map found or created is registered with AudioCacheService, so later
 * readers share the same entries.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the
 * service's current one: its registered map, else the map read from the file, else a new map.
 * Broadcasts SAVED with the request's extras, or ERROR with KEY. It runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_updater_notification,
        new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(getString(R.string.status_saving_cache))
            .build());
    // Names the cache file to update.
    String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.AUDIO_CACHE_FILENAME");
    // The entry's key, the audio URL.
    String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.KEY");
    // Where the downloaded file was written.
    String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.PATH");
    // Starts as the failure broadcast; only the success path below changes its action.
    Intent broadcast = new Intent("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.ERROR");
    try {
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
      // The fallback order is the registered map, then the saved file, then an empty map when no
      // file exists yet. Other read errors go to the catch and give ERROR.
      if (cacheMap == null) {
        try {
          cacheMap = AudioCacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
          cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        // Registering lets later loads, saves and playback use this same map.
        AudioCacheService.registerCache(filename, cacheMap);
      }
      // Only the name is stored, since getFilePath rebuilds the path from getDirectory(). For
      // example, a PATH ending in /audio/1a2b3c4d_001.mp3 stores 1a2b3c4d_001.mp3.
      cacheMap.setFileName(key, new File(path).getName());
      // The entry is marked kept and DOWNLOADED before the write, so both reach the file. Each
      // change reaches statusListener when one is set.
      cacheMap.setCached(key, true);
      cacheMap.setStatus(key, CacheState.DOWNLOADED);
      // A failure here leaves the action ERROR, while the map in memory already holds the change.
      cacheMap.write(this, filename);
      broadcast.setAction("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.SAVED");
      // Success also returns all request extras, AUDIO_CACHE_FILENAME and PATH among them.
      broadcast.putExtras(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // KEY is added on both paths, so a receiver can match the result to its download.
    broadcast.putExtra("com.garvalix.alquranfull.quranmp3.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
