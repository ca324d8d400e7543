/*
 * IntentService whose onHandleIntent runs on a worker thread in three steps. It reads the item,
 * folder and type extras, has copyToMediaStore stream openAudio's bytes into a media store row,
 * and makes that row the default. Any exception in these steps ends in the ERROR local broadcast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset, a file, the downloaded copy of a remote track, or else the
 * remote track itself) to the shared Ringtones, Notifications or Alarms folder, adds it to the
 * media store with that flag, makes it the default sound of the RINGTONE_TYPE, and broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER");
    // Without the extra, the type falls back to TYPE_RINGTONE.
    int type = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
        RingtoneManager.TYPE_RINGTONE);
    // Starts as ERROR and becomes RINGTONE_SET only after both the copy and
    // setActualDefaultRingtoneUri return without throwing.
    String result = "ERROR";
    try {
      Uri uri = copyToMediaStore(item, folder, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = "RINGTONE_SET";
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The action is the class prefix plus the result word, such as
    // ...SetRingtoneService.RINGTONE_SET, delivered within this app only.
    Intent broadcast = new Intent("com.garvalix.alquranfull.quranmp3.SetRingtoneService." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * Picks the source in order: a bundled asset under the given folder, then a local file at the
   * uri's path. Next comes the cached copy, used only when the map has the uri and its file still
   * exists, and last a stream opened by HttpHelper.
   */
  private InputStream openAudio(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      return getAssets().open(item.getAssetPath(folder));
    }
    if (!item.isRemote()) {
      return new FileInputStream(Uri.parse(item.uri).getPath());
    }
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
      return new FileInputStream(cache.getFilePath(item.uri));
    }
    return HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
  }

  /**
   * Copies the track into the shared folder of its type and gives its media store row the type's
   * flag. From Android 10 the file is written through the media store, before that by path.
   */
  private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
    // Example: TYPE_ALARM picks DIRECTORY_ALARMS; any type that is neither notification nor alarm
    // uses DIRECTORY_RINGTONES.
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    // A uri ending in /track.mp3 gives track.mp3, which serves as title fallback, MIME source,
    // display name and file name.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
    // The guess looks only at the extension and gives null for one it does not know.
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    // Exactly one of the three flags is true for the three standard types; any other type value
    // leaves all three false.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // The row the folder already has for this name is updated; otherwise a row is inserted.
    ContentValues location = new ContentValues();
    String path = new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath();
    String selection;
    String[] selectionArgs;
    // From Q the row is matched by display name and relative path with a trailing slash; before Q
    // by the absolute DATA path, whose folder is created first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      location.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      location.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
      selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
      selectionArgs = new String[] {name, directory + "/"};
    } else {
      new File(path).getParentFile().mkdirs();
      location.put(MediaStore.MediaColumns.DATA, path);
      selection = MediaStore.MediaColumns.DATA + "=?";
      selectionArgs = new String[] {path};
    }
    Uri row = null;
    // The source is opened before the media store is queried, so a failure to open it leaves no
    // new row.
    InputStream in = openAudio(item, folder);
    try {
      Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, selection,
          selectionArgs, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          row = ContentUris.withAppendedId(table, cursor.getLong(0));
          // An existing row gets only title, MIME and flags; location goes in only on insert.
          resolver.update(row, values, null, null);
        }
        cursor.close();
      }
      if (row == null) {
        values.putAll(location);
        row = resolver.insert(table, values);
      }
      OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? resolver.openOutputStream(row) : new FileOutputStream(path);
      try {
        // Copies in 16 KiB chunks until read returns -1; the nested finally blocks close the
        // output, then the input, even when a write throws.
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    // This row uri is what onHandleIntent sets as the default for the type.
    return row;
  }
}
