/*
 * Base for background track-info look-ups. It gives subclasses one shared way to read the artist,
 * album and year tags through MediaMetadataRetriever.
 */
package com.garvalix.alquranfull.quranmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A background look-up for the track-info dialog: stream statistics or a file's tags. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags of the source that retriever was given; releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Some files keep the year only in the date tag, so that tag is the fallback; the year can
        // still end up null.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        try {
            // After release the retriever cannot be used again, so callers must not touch it once
            // this returns.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
        return info;
    }
}
