/*
 * Reads tags from a slice of the app's packaged asset file and passes the result to its listener.
 * A file the retriever cannot read yields null instead of an error.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file among the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    /**
     * Receives the tags, or null when reading failed.
     */
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length confine the retriever to this asset's bytes within the shared
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The task owns the descriptor and closes it on every path, so the caller must not use
            // it afterwards.
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
