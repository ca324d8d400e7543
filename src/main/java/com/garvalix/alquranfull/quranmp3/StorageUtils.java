/*
 * Static check that external storage is mounted; read-only and missing states both give false.
 */
package com.garvalix.alquranfull.quranmp3;

import android.os.Environment;

/** Checks on the external storage that holds downloaded audio. */
public final class StorageUtils {
  private StorageUtils() {
  }

  public static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
