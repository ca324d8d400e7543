/*
 * Keeps the record of downloaded audio files for one selected cache file, starts downloads through
 * FileDownloader and reports each change as a local broadcast. The public methods act on
 * currentCache, an AudioCacheMap that is also kept in a static registry keyed by file name. Four
 * inner receivers handle replies from the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Those replies update the map, the savingFile, loadingFile and
 * pendingFile names, and a count of foreground holds. Each started download raises the count and
 * each finished one lowers it; at zero the map is saved if lastChangeTime is newer than
 * lastSaveTime, and the foreground notification is removed.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by onStartCommand actions, and as a bound one through
 * ServiceBinder. The CacheSnapshot methods getStatus and getProgress read from currentCache and
 * return NONE or -1 when there is no map.
 */
public class AudioCacheService extends Service implements CacheSnapshot {
  /**
   * Name of the cache file that currentCache belongs to. Every download started here is tagged
   * with it, so the receivers can tell replies for this file from replies for a file selected
   * earlier.
   */
  private String currentFile = "";
  /**
   * Map that every item-level call goes through; it is set to null in onDestroy, which is why each
   * public accessor falls back to a default value when it is null.
   */
  private AudioCacheMap currentCache;
  /**
   * Shared by all service instances and created lazily in registerCache. It holds the maps handed
   * to the saver and the maps found after a load, each under its file name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  /**
   * File whose save is in progress; only AudioCacheSaver replies that name this file are acted on.
   */
  private String savingFile;
  /**
   * File whose plain (non-merge) load is in progress; startLoading ignores a second request for
   * this name while it is set.
   */
  private String loadingFile;
  /**
   * File to load once the running save ends, whatever its outcome; the saver receiver starts that
   * load and then clears this name.
   */
  private String pendingFile = "";
  /**
   * Time of the last confirmed save; compared with lastChangeTime by hasPendingChanges.
   */
  private long lastSaveTime;
  /**
   * Time of the last status change or load; the map needs saving while this is later than
   * lastSaveTime.
   */
  private long lastChangeTime;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * URLs whose downloads hold a foreground count. The set is reset to null each time it empties,
   * so every check tests for null first.
   */
  private Set<String> activeDownloads;
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of unreleased foreground holds; releaseForeground leaves the foreground when it reaches
   * zero.
   */
  private int foregroundCount;
  /**
   * Extra listener that gets each status change after the broadcast has been sent, when one is
   * set.
   */
  private StatusListener listener;

  /**
   * Handles AudioCacheSaver replies. All three outcomes clear savingFile and then start any
   * pending load, so a load that was queued behind a save runs even if the save failed or was
   * cancelled.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // Only a successful save moves lastSaveTime forward. After CANCELLED or ERROR,
          // hasPendingChanges stays true and the next saveCurrent tries again.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          // Cleared before the pending load starts, so startSaving will accept the same file name
          // again on the next request.
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            // startLoading already clears pendingFile when it starts the load. This line also
            // clears it when the load was skipped because that file is already loading.
            pendingFile = "";
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader replies of two kinds: plain loads from startLoading, which are
   * matched against loadingFile or currentFile, and merge loads from loadAndMerge, which carry
   * MERGE_AND_DELETE.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        // A reply with no file name cannot be matched to either kind of load, so it is ignored.
        if (filename == null || filename.length() <= 0) {
          return;
        }
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.garvalix.alquranfull.quranmp3.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // Merge the loaded cache into the current one, then drop its file
          boolean merged = false;
          // A merge is never applied to the current file; loadAndMerge also refuses to request it.
          if (filename != null && filename.length() > 0
              && !filename.equals(currentFile)) {
            // The loaded map is looked up in the registry under its own file name. If it is not
            // there, nothing is merged, the file is kept and no LOADED broadcast is sent.
            AudioCacheMap mergeMap = getCacheMap(filename);
            if (mergeMap != null) {
              if (mergeMap != null) {
                mergeMap.deleteListener = deleteListener;
                mergeMap.statusListener = statusListener;
                // The loaded map takes in the entries of currentCache and then becomes
                // currentCache. It is registered under currentFile, so the current name now points
                // at the combined map.
                if (mergeMap != currentCache &&
                    currentCache != null) {
                  mergeMap.merge(currentCache);
                }
                currentCache = mergeMap;
                registerCache(currentFile, currentCache);
              }
              // The merged file is resolved in the app's private files directory and deleted in
              // the background; the outcome of the deletion is not used.
              File dataFile = getFileStreamPath(filename);
              String path = dataFile.getAbsolutePath();
              if (dataFile.exists()) {
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onResult(boolean success) {
                  }
                })).execute(new String[] {path});
              }
              // Once merged, the file is marked not-found so loadAndMerge never asks for it again,
              // and its old registry entry is dropped.
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 &&
                  cacheRegistry != null) {
                cacheRegistry.remove(filename);
              }
              merged = true;
            }
          }
          if (merged) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
        } else if (filename.equals(currentFile)) {
          switchCache(filename, true);
          if (filename.equals(pendingFile)) {
            pendingFile = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          loadingFile = "";
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        // Cancellation only matters for the file that is loading now; replies for older loads are
        // dropped.
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.garvalix.alquranfull.quranmp3.extra.MERGE_AND_DELETE", false);
        // A missing file during a merge is only recorded, so later merges skip it. A missing file
        // during a plain load ends that load with an ERROR broadcast.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.garvalix.alquranfull.quranmp3.extra.MERGE_AND_DELETE", false);
        // Errors during merge loads are not reported; only a failed plain load of loadingFile is
        // broadcast.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  // Remembers a missing cache file so later merges skip it
  private static void markNotFound(Context context, String filename) {
    // Empty names are ignored. The flag is stored under "notfound_" plus the file name, the same
    // key that loadAndMerge reads, and apply writes it in the background.
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * loadingFile is set before AudioCacheLoader is started, so a repeat request for the same file
   * is dropped while the load runs. The result comes back through AudioCacheLoaderReceiver.
   */
  final void startLoading(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(pendingFile)) {
        pendingFile = "";
      }
    }
  }

  /**
   * The map is registered under the file name before AudioCacheSaver starts, and savingFile
   * records which reply to wait for. ContextCompat starts the saver as a foreground service on
   * newer platforms. A request for a different file replaces savingFile, and replies for the
   * earlier file are then ignored.
   */
  private void startSaving(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0 && cacheMap != null &&
        !filename.equals(savingFile)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      registerCache(filename, cacheMap);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", filename);
      savingFile = filename;
      android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
  }

  /**
   * Saves currentCache under the given name, even when that name differs from currentFile, as it
   * can when SAVE_CACHE names a file.
   */
  private void requestSave(String filename) {
    startSaving(filename, currentCache);
  }
  /**
   * With a live instance this saves directly, but only if there are changes. Otherwise it sends
   * SAVE_CACHE with ONLY_IF_CHANGED. If that intent creates a new instance, both timestamps in it
   * are 0, so hasPendingChanges is false and nothing is saved.
   */
  static void requestSaveCache(Context context, AudioCacheService service) {
    if (service != null) {
      service.saveCurrent();
    } else {
      Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Makes filename the current file. If the registry has a map for it, that map is reused and gets
   * this service's listeners, since it may hold other listeners or none; it can also absorb the
   * entries of the present map. If there is no map, an empty default-size one is registered and
   * loaded from disk. currentFile is assigned last, after currentCache.
   */
  private void switchCache(String filename, boolean reuseCurrentCache) {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap == null) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      currentCache.statusListener = statusListener;
      registerCache(filename, currentCache);
      startLoading(filename);
    } else {
      cacheMap.deleteListener = deleteListener;
      cacheMap.statusListener = statusListener;
      if (reuseCurrentCache && currentCache != null && cacheMap != currentCache) {
        cacheMap.merge(currentCache);
      }
      currentCache = cacheMap;
    }
    currentFile = filename;
  }

  /**
   * Gets deletion results from AudioCacheMap. A success becomes a DELETED broadcast; a failure
   * becomes an ERROR broadcast with a localized message naming the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleteResult(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
            path));
      }
    }
  };

  /**
   * Each status change in the current map updates lastChangeTime, which is what marks the map as
   * needing a save. The change is then broadcast and passed to the optional listener.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String file, CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(file, status);
      if (listener != null) {
        listener.onStatusChanged(file, status);
      }
    }
  };

  private boolean hasPendingChanges() {
    // Example: at start both times are 0, so this is false. After a status change at time t it is
    // true, and after a SAVED reply at a later time it is false again.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Does nothing without pending changes; otherwise saves currentCache under currentFile.
   */
  private void saveCurrent() {
    if (!hasPendingChanges()) {
    } else {
      System.currentTimeMillis();
        startSaving(currentFile, currentCache);
    }
  }

  /**
   * Each broadcast here is local to the app and carries CATEGORY_DEFAULT. A receiver's filter must
   * list that category too, or the intent will not match it.
   */
  private void broadcastStatusChange(String file, CacheState status) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS", status.name());
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", url);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", url);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", url);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Unlike broadcastErrorMessage, this sends no ERROR_MESSAGE and an empty FILE extra, so
   * receivers only learn that some operation failed.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String filename, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Built once and reused for every notification, on the "audio_cache" channel created in
   * onCreate. setContentText and setProgress change this shared builder, which is why downloadFile
   * clears the text before each new hold.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void showForegroundNotification(Notification notification) {
    // Each call adds one hold. startForeground always uses the same notification id, so repeated
    // calls update one notification rather than adding more.
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Example: two downloads raise the count to 2. The first to finish lowers it to 1 and the
   * service stays in the foreground. The second lowers it to 0, which saves the map if it changed
   * and removes the notification. The clamp keeps extra releases from pushing the count below
   * zero.
   */
  private void releaseForeground() {
    foregroundCount--;
    if (foregroundCount <= 0) {
      foregroundCount = 0;
      saveCurrent();
      stopForeground(true);
    }
  }

  /**
   * The AUDIO_CACHE_FILENAME extra names the cache file the download was started for. Events for
   * another file are used only when the current map also holds the key; ERROR events are also used
   * when the key is still in activeDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = (file != null && file.equals(currentFile));
      if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (key == null || key.length() <= 0) {
          return;
        }
        // Progress for a URL that is unknown to the current map and came from another file is
        // ignored.
        if (!isCurrentFile && !currentCache.containsItem(key)) {
          return;
        }
        String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH");
        // The key is marked active here as well as in downloadFile; the set ignores a second add.
        currentCache.setStatus(key, CacheState.DOWNLOADING);
        markDownloading(key);
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", key);
        downloadingIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadingIntent);
        return;
      }
      if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // Worked out before activeDownloads.remove below, because after the removal
          // isDownloading would be false and the hold taken in downloadFile would never be
          // released.
          boolean serviceStopNeeded = isCurrentFile || isDownloading(key);
          if (isCurrentFile || currentCache.containsItem(key)) {
            String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH");
            // The item is flagged cached and DOWNLOADED before the autoplay intent fires, so
            // playback started by that intent finds a finished item.
            currentCache.setCached(key, true);
            currentCache.setStatus(key, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  // A cancelled PendingIntent only means autoplay is skipped; the download is
                  // still recorded.
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            if (activeDownloads != null) {
              activeDownloads.remove(key);
              if (activeDownloads.isEmpty()) {
                activeDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (serviceStopNeeded) {
              releaseForeground();
            }
          }
          // A download started for an earlier cache file is handed to AudioCacheUpdater with the
          // original extras plus the file, key and path, so that file's saved map can record it.
          // The reply arrives in AudioCacheUpdaterReceiver. When the current map also holds the
          // key, both this branch and the one above run.
          if (!isCurrentFile) {
            // The download belongs to another cache file: let the updater record it there
            String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH");
            if (file != null && file.length() > 0 &&
                key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
              Intent updaterIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUDIO_CACHE_FILENAME", file);
              updaterIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.KEY", key);
              updaterIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PATH", path);
              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (key == null || key.length() <= 0) {
          return;
        }
        if (!isCurrentFile && !currentCache.containsItem(key)) {
          return;
        }
        long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
        long max = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
        String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH");
        // Only the last path segment is shown in the notification. Example: "/sdcard/a/b.mp3"
        // gives "b.mp3"; a path with no separator is used as it is; a null path gives an empty
        // text.
        String filename = "";
        if (path != null) {
          int index = path.lastIndexOf('/');
          if (index < 0) {
            index = path.lastIndexOf('\\');
          }
          if (index >= 0) {
            filename = path.substring(index + 1);
          } else {
            filename = path;
          }
        }
        Notification notification = getNotificationBuilder()
            .setContentText(filename)
            .setProgress((int) max, (int) progress, false)
            .build();
        // Uses the same id as startForeground, so the foreground notification is updated in place.
        notificationManager.notify(R.id.audio_download_notification, notification);
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (key == null || key.length() <= 0) {
          return;
        }
        if (!isCurrentFile && !currentCache.containsItem(key)) {
          return;
        }
        // As in DOWNLOADED, this is worked out before the key leaves activeDownloads.
        boolean serviceStopNeeded = isCurrentFile || isDownloading(key);
        currentCache.setStatus(key, CacheState.CANCELLED);
        if (activeDownloads != null) {
          activeDownloads.remove(key);
          if (activeDownloads.isEmpty()) {
            activeDownloads = null;
          }
        }
        if (serviceStopNeeded) {
          releaseForeground();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (key == null || key.length() <= 0) {
          return;
        }
        // Unlike the other events, an error is still handled when only activeDownloads knows the
        // key, so its foreground hold is released.
        if (!isCurrentFile && !currentCache.containsItem(key) && !isDownloading(key)) {
          return;
        }
        boolean serviceStopNeeded = isCurrentFile || isDownloading(key);
        // The status is only written where the current map can own the item; an active key from
        // another file only releases its hold.
        if (isCurrentFile || currentCache.containsItem(key)) {
          currentCache.setStatus(key, CacheState.ERROR);
        }
        String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Intent errorIntent = new Intent();
          errorIntent.setAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
          errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
          errorIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILE", errorMessage);
          localBroadcastManager.sendBroadcast(errorIntent);
        } else {
          broadcastError();
        }
        if (activeDownloads != null) {
          activeDownloads.remove(key);
          if (activeDownloads.isEmpty()) {
            activeDownloads = null;
          }
        }
        if (serviceStopNeeded) {
          releaseForeground();
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in another file's map. SAVED always
   * sends DOWNLOADED and fires autoplay when requested; every outcome releases a foreground hold
   * only while the key is still in activeDownloads, so a key already released by
   * FileDownloaderReceiver is not released twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
        if (autoplay) {
          PendingIntent pendingIntent = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT");
          if (pendingIntent != null) {
            try {
              pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        if (isDownloading(key)) {
          if (activeDownloads != null) {
            activeDownloads.remove(key);
            if (activeDownloads.isEmpty()) {
              activeDownloads = null;
            }
          }
          broadcastDownloaded(key, path);
          releaseForeground();
        } else {
          broadcastDownloaded(key, path);
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        if (!isDownloading(key)) {
          return;
        }
        if (activeDownloads != null) {
          activeDownloads.remove(key);
          if (activeDownloads.isEmpty()) {
            activeDownloads = null;
          }
        }
        releaseForeground();
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        if (!isDownloading(key)) {
          return;
        }
        if (activeDownloads != null) {
          activeDownloads.remove(key);
          if (activeDownloads.isEmpty()) {
            activeDownloads = null;
          }
        }
        releaseForeground();
      }
    }
  }

  private void markDownloading(String url) {
    // The set is created on first use; adding a URL that is already present changes nothing.
    if (activeDownloads == null) {
      activeDownloads = new android.support.v4.util.ArraySet<>();
    }
    activeDownloads.add(url);
  }

  final boolean isDownloading(String url) {
    // False when the set is null, which is its state whenever no download is active.
    return activeDownloads != null && url != null && activeDownloads.contains(url);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding clients get this instance through ServiceBinder and call its public methods
    // directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, instead of onBind, when clients bind again.
    return true;
  }

  /**
   * Creates the low-importance "audio_cache" channel on Android O and later, hidden on the lock
   * screen and with no badge, lights or vibration. It makes sure there is a map with the status
   * listener attached, then registers the four receivers once each.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A missing map or the shared EMPTY map is replaced by a fresh default-size map that is not
    // yet registered under any file.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    currentCache.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Any save name from before is cleared when the receiver is registered, because replies
        // are only matched while this receiver exists.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // loadingFile is cleared in the same way, so the first startLoading is not blocked by an
        // old name.
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Receivers are unregistered first, so replies from a saver or loader still running are no
   * longer received. Then the map is saved if it changed, and the listeners are removed, so a map
   * still held in the static registry no longer calls into this service.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrent();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM only make sure the service is running. START_NOT_STICKY means the system
    // will not restart the service on its own after killing it.
    String action = intent.getAction();
    if (action.equals("com.garvalix.alquranfull.quranmp3.AudioCache.action.START")) {
    } else if (action.equals("com.garvalix.alquranfull.quranmp3.AudioCache.action.SAVE_CACHE")) {
      String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
      // SAVE_CACHE and LOAD_CACHE use currentFile when no file name is given.
      if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
        file = currentFile;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last save; without
      // it, the map is always written.
      if (onlyIfChanged) {
        if (!hasPendingChanges()) {
        } else {
          requestSave(file);
        }
      } else {
        requestSave(file);
      }
    } else if (action.equals("com.garvalix.alquranfull.quranmp3.AudioCache.action.LOAD_CACHE")) {
      String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
      if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
        file = currentFile;
      }
      startLoading(file);
    } else if (action.equals("com.garvalix.alquranfull.quranmp3.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD")) {
      String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT");
      // The DOWNLOAD action passes its extras unchanged to the four-argument downloadFile.
      downloadFile(key, overwrite, autoplay, pendingIntent);
    } else if (action.equals("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
      deleteCachedFile(key);
    }
    return START_NOT_STICKY;
  }

  public final boolean downloadFile(String url, boolean autoplay) {
    // Shorthand for a download that does not overwrite and has no autoplay intent.
    return downloadFile(url, false, autoplay, null);
  }

  /**
   * A URL already in activeDownloads returns true without touching the count. Every other call
   * enters the foreground and raises foregroundCount before the checks below, and lowers it again
   * unless a download starts. It returns true for an existing cached file or a started download,
   * and false for a null or empty URL, no current map, or no storage.
   */
  public final boolean downloadFile(String url, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent) {
    if (isDownloading(url)) {
      return true;
    }

    // The content text is cleared because the builder is shared and still holds the file name from
    // the last progress update.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();

      boolean success = true;
      showForegroundNotification(notification);
      if (currentCache == null || url == null || url.length() <= 0) {
        success = false;
      } else {
        // An item that is cached and whose file exists is not downloaded again unless overwrite is
        // set. It is marked READY, ALREADY_IN_CACHE is sent, and the hold taken just above is
        // released at once.
        if (!overwrite && currentCache.isCached(url)) {
          String existingFile = currentCache.getFilePath(url);
          File dataFile = new File(existingFile);
          if (dataFile.exists()) {
            currentCache.setStatus(url, CacheState.READY);
            broadcastAlreadyInCache(url, existingFile);
            releaseForeground();
            return true;
          }
        }
        if (!StorageUtils.isStorageAvailable()) {
          success = false;
        } else {
          // The item becomes QUEUED, its directory is created and it gets a new file name before
          // FileDownloader starts, so TO_PATH already points at the file the download will fill.
          currentCache.setStatus(url, CacheState.QUEUED);
          String file = currentFile;
          new File(currentCache.getDirectory()).mkdirs();
          String tempname = currentCache.createFileName(url);
          currentCache.setFileName(url, tempname);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", url);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", currentCache.getFilePath(url));
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", autoplay);
          // The current file name goes with the download. If selectFile switches files before it
          // finishes, the replies reach the branch for other files and are passed to
          // AudioCacheUpdater.
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUDIO_CACHE_FILENAME", file);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          // The downloader is always told not to overwrite, even when this call had overwrite set.
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.OVERWRITE", false);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.garvalix.alquranfull.quranmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          startService(intent);
          // Marking the URL active is what lets the later DOWNLOADED, CANCELLED or ERROR event
          // release the hold taken above.
          markDownloading(url);
        }
      }

      if (!success) {
        releaseForeground();
      }
      return success;
  }

  @Override
  public final CacheState getStatus(String key) {
    // Outside the map, every key reads as NONE.
    return (currentCache != null) ? currentCache.getStatus(key) : CacheState.NONE;
  }

  @Override
  public final int getProgress(String key) {
    // -1 means there is no map to ask.
    return (currentCache != null) ? currentCache.getProgress(key) : -1;
  }

  public final void setProgress(String key, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(key, progress);
    }
  }

  public final void setProgressAndStatus(String key, int progress, CacheState status) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(key, progress, status);
    }
  }

  public final void setStatus(String key, CacheState status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }

  public final String getCacheDirectory() {
    return (currentCache != null) ? currentCache.getDirectory() : "";
  }

  public final void setPinned(String key, boolean pinned) {
    if (currentCache != null) {
      // Pinning is recorded as the map's cached flag, the same flag that deleteCachedFile clears.
      currentCache.setCached(key, pinned);
    }
  }

  public final void loadAndMerge(String key) {
    // Empty keys do nothing. A file marked not-found or the current file is never requested.
    // Otherwise AudioCacheLoader runs with MERGE_AND_DELETE, and the merge branch of
    // AudioCacheLoaderReceiver combines the result with the current map and deletes the file.
    if (key.length() <= 0) {
    } else {
      boolean notFound = false;
      if (key.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + key, false);
        }
      }
      if (notFound || key.equals(currentFile)) {
      } else {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME", key);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  public final void selectFile(final String key) {
    // Empty keys and the current file do nothing. A named current file is registered and saved
    // under its own name, and the switch does not merge, so the two maps stay separate. When no
    // file has been named yet, the switch merges, so items added before any file was chosen carry
    // into the chosen file's map. Without a map, the switch starts from the registry or from an
    // empty loaded map.
    if (key.length() <= 0) {
      return;
    }
      if (currentCache != null) {
        if (key.equals(currentFile)) {
          return;
        } else {
          if (currentFile != null && currentFile.length() > 0) {
            registerCache(currentFile, currentCache);
            requestSave(currentFile);
            switchCache(key, false);
          } else {
            switchCache(key, true);
          }
        }
      } else {
        switchCache(key, false);
      }
  }

  public final void cancelDownload(String key) {
    // A cancel is sent only for QUEUED or DOWNLOADING items. The status itself changes later, when
    // FileDownloader sends its CANCELLED broadcast.
    if (currentCache != null && key != null && key.length() > 0) {
      CacheState status = currentCache.getStatus(key);
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.FileDownloader.action.CANCEL", null, getApplicationContext(),
            FileDownloader.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", key);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  public final boolean deleteCachedFile(String key) {
    // true means the delete was accepted, not that it has finished: an existing file is deleted in
    // the background and reported through a broadcast. false means there was no map, an empty key,
    // no storage, or an item that was not cached.
    if (currentCache == null || key == null || key.length() <= 0) {
      return false;
    }
    if (!StorageUtils.isStorageAvailable()) {
      return false;
    }
    if (!currentCache.isCached(key)) {
      return false;
    } else {
      final String path = currentCache.getFilePath(key);
      if (path != null && path.length() > 0) {
        File dataFile = new File(path);
        if (dataFile.exists()) {
          (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean success) {
              // Only a successful delete clears the cached flag and resets the item to READY; a
              // failure leaves the item as it was and sends an ERROR broadcast.
              if (success) {
                currentCache.setCached(key, false);
                currentCache.setStatus(key, CacheState.READY);
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                    path));
              }
            }
          })).execute(new String[] {path});
        } else {
          // When the file is already gone, the flags are reset right away and no DELETED broadcast
          // is sent.
          currentCache.setCached(key, false);
          currentCache.setStatus(key, CacheState.READY);
        }
      }
    }
    return true;
  }

  /** Screens delete a download by its URL; Context.deleteFile would refuse the URL's slashes. */
  @Override
  public boolean deleteFile(String key) {
    return deleteCachedFile(key);
  }

  public final CacheItem getItem(String key) {
    return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
  }

  public final boolean containsItem(String key) {
    return (currentCache != null) ? currentCache.containsItem(key) : false;
  }

  public final boolean isCached(String key) {
    return (currentCache != null) ? currentCache.isCached(key) : false;
  }

  public final String getFilePath(String key) {
    return (currentCache != null) ? currentCache.getFilePath(key) : "";
  }

  public final String getKey(String key) {
    return (currentCache != null) ? currentCache.getKey(key) : "";
  }

  public static void registerCache(String key, AudioCacheMap cacheMap) {
    // Empty keys are ignored. A null map removes the entry, and a new map replaces any map already
    // stored under the key.
    if (key == null || key.length() <= 0) {
    } else {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cacheMap != null) {
          cacheRegistry.put(key, cacheMap);
        } else {
          cacheRegistry.remove(key);
        }
      }
    }
  }

  public static AudioCacheMap getCacheMap(String key) {
    // Returns null for an empty key or before the first registration, so callers treat a missing
    // registry like a missing entry.
    return (key == null || key.length() <= 0 || cacheRegistry == null) ? null :
        cacheRegistry.get(key);
  }

  static int getDefaultCacheSize() {
    // Size given to every AudioCacheMap this service creates, in switchCache and onCreate.
    int defaultMaxSize = 1024;

    return defaultMaxSize;
  }

}
