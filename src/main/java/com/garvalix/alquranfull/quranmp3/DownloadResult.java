/*
 * Plain holder for parsed stream statistics. Fields default to zero and an empty title, and
 * empty() always returns the same single instance.
 */
package com.garvalix.alquranfull.quranmp3;

/** A stream server's statistics: status (0 = offline), listener counts, bitrate and song title. */
public class DownloadResult {
    /**
     * Every caller of empty() gets this same object, so its public fields must stay unchanged.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one result that stands for "no statistics". */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
