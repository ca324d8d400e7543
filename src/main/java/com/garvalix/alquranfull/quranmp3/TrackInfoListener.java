package com.garvalix.alquranfull.quranmp3;

/** Receives the tags that AssetInfoTask or StreamInfoTask read; null when none could be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
