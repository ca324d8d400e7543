/*
 * Task that reads tags from the URL given as its first argument through a MediaMetadataRetriever
 * with no extra headers. It hands the resulting TrackInfo to the listener.
 */
package com.garvalix.alquranfull.quranmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
