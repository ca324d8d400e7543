/*
 * Lets a list row look up an entry's state and saved position by its key.
 */
package com.garvalix.alquranfull.quranmp3;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

/** What a list row reads from the download cache. */
public interface CacheSnapshot {
  CacheState getStatus(String key);

  int getProgress(String key);
}
