/*
 * Callback interface with one method that takes an entry key and its CacheState.
 */
package com.garvalix.alquranfull.quranmp3;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

/** Told of every change of an entry's state or kept-file flag; file is the entry's key. */
public interface StatusListener {
  void onStatusChanged(String file, CacheState status);
}
