/*
 * Plain holder filled by TrackInfoTask.readTags; a field stays null when that tag is absent.
 */
package com.garvalix.alquranfull.quranmp3;

/** The tags read from an audio file. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
