/*
 * Holds one cache entry as mutable public fields, plus a state enum whose constants each carry a
 * string resource for their label. copy() builds a field-by-field duplicate, so changes to the
 * copy don't reach the original.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the audio URL (key), the name of its downloaded file in the
 * cache directory, its state, its saved play position and whether the downloaded file is kept.
 * AudioCacheMap.getItem hands out copies, so a screen may read the fields freely.
 */
public class CacheItem {

  /**
   * Each state stores only a resource id, and the id is turned into text when getLabel is called
   * with a Context.
   */
  public enum CacheState {
    NONE(R.string.status_none),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    STREAMING(R.string.status_streaming),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    READY(R.string.status_ready);

    private final int labelId;

    CacheState(int labelId) {
      this.labelId = labelId;
    }

    public String getLabel(Context context) {
      return context.getString(labelId);
    }
  }

  public String key = "";
  public String fileName = "";
  public CacheState state = CacheState.NONE;
  /** Saved play position in milliseconds, -1 if none. */
  public int progress = -1;
  /** Set while a downloaded file is kept for this entry. */
  public boolean pinned;

  /**
   * Returns a new item on each call, with key and fileName empty, state NONE, progress -1 and
   * pinned false.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Strings and enum constants are immutable, so copying their references is enough to make the
   * new item independent of this one.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.key = key;
    item.fileName = fileName;
    item.state = state;
    item.progress = progress;
    item.pinned = pinned;
    return item;
  }
}
