package com.garvalix.alquranfull.quranmp3;

/** Another name for CacheSnapshot, used by some screens. */
public interface CacheSource extends CacheSnapshot {
}
