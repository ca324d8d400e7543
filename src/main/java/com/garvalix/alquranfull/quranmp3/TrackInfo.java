package com.garvalix.alquranfull.quranmp3;

/** The tags read from an audio file. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    @Override
    public String toString() {
        return title;
    }
}
