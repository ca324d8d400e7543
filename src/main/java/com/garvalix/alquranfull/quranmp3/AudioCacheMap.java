/*
 * Keeps per-URL download and playback data for one cache file: the download state, the playback
 * position, the kept-file flag and the file name in getDirectory(). Lookups with get move an entry
 * to the newest end, because the LinkedHashMap runs in access order, and trim removes entries from
 * the oldest end. read and write turn the map into a versioned binary file with a fixed field
 * order. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater call them, and AudioCacheService
 * keeps the maps by file name.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries of one cache file, keyed by audio URL, in least-recently-used order. Over
 * maxSize entries, the oldest are dropped, those without a kept file first; a dropped entry's file
 * is deleted and reported to the deleteListener. Every change of an entry's state or kept-file
 * flag is reported to the statusListener. The saver and updater read it on worker threads, so
 * every method locks.
 */
public class AudioCacheMap {

  /**
   * Told the key, the full path and whether File.delete succeeded, for each kept file that trim
   * removes.
   */
  public interface DeleteListener {
    void onDeleteResult(String key, String path, boolean success);
  }

  /**
   * A shared map with maxSize 0: any entry put into it is trimmed at once, so it always stays
   * empty.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Written first by write and checked by read; a file with another value is refused.
   */
  private static final int VERSION = 1;

  /**
   * The most entries trim keeps; 0 keeps none.
   */
  private final int maxSize;
  /**
   * The third argument, true, makes iteration run from least to most recently accessed, so get and
   * put count as use; containsKey does not.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
  public DeleteListener deleteListener;
  /**
   * Null means no state changes are reported.
   */
  public StatusListener statusListener;

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /** Takes in other's entries; on the same key, other's entry wins. */
  public void merge(AudioCacheMap other) {
    // other's lock is taken and released inside snapshot before this lock is taken, so the two are
    // never held together. The copies keep later changes to other out of this map.
    List<CacheItem> entries = other.snapshot();
    synchronized (this) {
      for (CacheItem item : entries) {
        items.put(item.key, item);
      }
      // Merged entries become the newest and may push older local ones out.
      trim();
    }
  }

  public synchronized boolean containsItem(String key) {
    return items.containsKey(key);
  }

  /**
   * The lookup also counts as use for the trim order.
   */
  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.pinned;
  }

  public synchronized void setCached(String key, boolean cached) {
    // Creates an entry for an unknown key, so this call can add an entry and trim an old one.
    CacheItem item = obtain(key);
    // Reports only real changes; setting the same value again is silent.
    if (item.pinned != cached) {
      item.pinned = cached;
      notifyStatus(item);
    }
  }

  public synchronized void setStatus(String key, CacheState status) {
    CacheItem item = obtain(key);
    if (item.state != status) {
      item.state = status;
      notifyStatus(item);
    }
  }

  public synchronized CacheState getStatus(String key) {
    CacheItem item = items.get(key);
    // Unknown keys read as NONE without creating an entry.
    return item != null ? item.state : CacheState.NONE;
  }

  public synchronized int getProgress(String key) {
    CacheItem item = items.get(key);
    // -1 for an unknown key, and no entry is created.
    return item != null ? item.progress : -1;
  }

  /** A position alone is not reported; it is saved with the next change. */
  public synchronized void setProgress(String key, int progress) {
    obtain(key).progress = progress;
  }

  public synchronized void setProgressAndStatus(String key, int progress, CacheState status) {
    // The progress change is reported only if the state changes too.
    obtain(key).progress = progress;
    setStatus(key, status);
  }

  /**
   * For a key, the path of its file in getDirectory(), or "" when it has none; otherwise keyOrName
   * is taken as a file name in getDirectory(), or as a path when it starts with "/".
   */
  public synchronized String getFilePath(String keyOrName) {
    if (keyOrName == null || keyOrName.length() == 0) {
      return "";
    }
    CacheItem item = items.get(keyOrName);
    if (item != null) {
      // For example, a key whose fileName is "0000abcd_1.mp3" gives getDirectory() +
      // "/0000abcd_1.mp3", and a key with no file name yet gives "".
      return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }
    // For example, "1.mp3" that is not a key gives getDirectory() + "/1.mp3", and "/sdcard/x.mp3"
    // is returned as is.
    return keyOrName.startsWith("/") ? keyOrName : getDirectory() + "/" + keyOrName;
  }

  /** The folder of downloaded audio: the app's own folder on external storage. */
  public String getDirectory() {
    // Built on each call from the external storage root; nothing here creates the folder.
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/Android/data/com.garvalix.alquranfull.quranmp3/files/audio";
  }

  /** A name, unique to the URL, that keeps the URL's own file name at its end. */
  public String createFileName(String url) {
    // %08x prints the hash as eight hex digits, with negative hashes in two's-complement form. For
    // example, a hash of 0x1a2b and the guessed name 001.mp3 give 00001a2b_001.mp3.
    return String.format("%08x_%s", url.hashCode(), URLUtil.guessFileName(url, null, null));
  }

  public synchronized void setFileName(String key, String name) {
    obtain(key).fileName = name;
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // Returns a copy, so callers cannot change the stored entry. An unknown key gives a fresh
    // empty item and adds nothing.
    return item != null ? item.copy() : CacheItem.empty();
  }

  /** The key of the entry whose key or file name is keyOrName, or "". */
  public synchronized String getKey(String keyOrName) {
    // A linear scan in age order; the first entry whose key or file name matches wins, and the
    // scan does not change the order.
    for (CacheItem item : items.values()) {
      if (item.key.equals(keyOrName) || item.fileName.equals(keyOrName)) {
        return item.key;
      }
    }
    return "";
  }

  synchronized List<CacheItem> snapshot() {
    // Each entry is copied under the lock, so callers can use the list without holding it.
    List<CacheItem> entries = new ArrayList<>();
    for (CacheItem item : items.values()) {
      entries.add(item.copy());
    }
    return entries;
  }

  private CacheItem obtain(String key) {
    // New entries are put at the newest end before trim runs, so they are removed last. With
    // maxSize 0, even the new entry is removed, and the returned item is no longer in the map.
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      item.key = key;
      items.put(key, item);
      trim();
    }
    return item;
  }

  private void trim() {
    // Pass 0 removes only entries without a kept file, oldest first; pass 1 runs only if the map
    // is still too big and removes any entry. For example, with maxSize 2, kept A, unkept B and a
    // new C, pass 0 removes B and stops. With A, B and C all kept, pass 1 removes A and deletes
    // its file.
    for (int pass = 0; pass < 2 && items.size() > maxSize; pass++) {
      Iterator<CacheItem> iterator = items.values().iterator();
      // The size check stops removal as soon as the limit is met.
      while (iterator.hasNext() && items.size() > maxSize) {
        CacheItem item = iterator.next();
        if (pass == 1 || !item.pinned) {
          iterator.remove();
          // Only a kept entry that has a file name has its file deleted and reported.
          if (item.pinned && item.fileName.length() > 0) {
            String path = getDirectory() + "/" + item.fileName;
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
              deleteListener.onDeleteResult(item.key, path, deleted);
            }
          }
        }
      }
    }
  }

  private void notifyStatus(CacheItem item) {
    // Runs while the map's lock is held, so the listener must not wait on another thread that
    // needs this map.
    if (statusListener != null) {
      statusListener.onStatusChanged(item.key, item.state);
    }
  }

  /** Reads the cache file of that name from the app's files. */
  static AudioCacheMap read(Context context, String name) throws IOException {
    // The default size is used, but the entries below are put directly without trim or reports, so
    // a file with more entries than that loads them all.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    DataInputStream in = new DataInputStream(context.openFileInput(name));
    try {
      // A file shorter than expected ends in an EOFException, and an unknown state name makes
      // valueOf throw IllegalArgumentException.
      if (in.readInt() != VERSION) {
        throw new IOException("Unknown cache file version: " + name);
      }
      // A zero or negative count reads no entries.
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = CacheItem.empty();
        item.key = in.readUTF();
        item.fileName = in.readUTF();
        item.state = CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.pinned = in.readBoolean();
        // A download that was running when the file was saved did not survive; it waits again.
        if (item.state == CacheState.DOWNLOADING) {
          item.state = CacheState.QUEUED;
        }
        // Entries go in in file order, which write makes oldest first, so age order survives a
        // save and load.
        map.items.put(item.key, item);
      }
    } finally {
      in.close();
    }
    return map;
  }

  /** Writes the entries, oldest first, to a temporary file that then replaces the named one. */
  void write(Context context, String name) throws IOException {
    // The snapshot is taken under the lock; the writing then runs without it, so other threads can
    // change the map meanwhile.
    List<CacheItem> entries = snapshot();
    // The temporary file sits next to the real one among the app's files.
    String tempName = name + ".tmp";
    DataOutputStream out = new DataOutputStream(
        context.openFileOutput(tempName, Context.MODE_PRIVATE));
    try {
      out.writeInt(VERSION);
      out.writeInt(entries.size());
      for (CacheItem item : entries) {
        out.writeUTF(item.key);
        out.writeUTF(item.fileName);
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
        out.writeBoolean(item.pinned);
      }
    } finally {
      out.close();
    }
    // Until this rename succeeds, the named file keeps its earlier content, since only the
    // temporary one was written.
    if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(name))) {
      throw new IOException("Unable to replace " + name);
    }
  }
}
