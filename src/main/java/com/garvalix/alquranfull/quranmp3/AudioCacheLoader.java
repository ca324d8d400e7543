/*
 * Runs each load on the IntentService worker thread, one request at a time, so file reading stays
 * off the main thread. The outcome is reported only through the local broadcast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file of the app's files into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The same string names the file among the app's files and its registration with
    // AudioCacheService.
    String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
    String result;
    try {
      // Registration happens only after the whole file is read, so a failed read registers
      // nothing.
      AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
    }
    // For example, a successful read sends ...AudioCacheLoader.broadcast.LOADED.
    Intent broadcast = new Intent("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, so receivers get FILENAME and MERGE_AND_DELETE back
    // unchanged.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
