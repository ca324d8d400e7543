/*
 * Holds one immutable track and answers questions about its source from its Type: local or remote,
 * live or downloadable. Items travel between the service and the screens as Parcelables, and
 * isSameAs compares by value because such a copy is never the same object. The shared empty item,
 * with an empty uri, stands for no track.
 */
package com.garvalix.alquranfull.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the app, a file on the device, a remote file or a live
 * stream. Feed entries are expanded into remote items by the playlist managers.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as named in the PodcastNNNNN_track_types arrays. */
    public enum Type {
        /**
         * LIVE counts as remote but not as downloadable.
         */
        ASSET, FILE, REMOTE, LIVE, FEED;

        public boolean isLiveStream() {return this == LIVE;}

        /** Reads a track type string; an unknown one is told by the uri's form. */
        public static Type parse(String name, String uri) {
            // For example, " remote " matches REMOTE after trimming, in any case; a null name
            // matches nothing.
            for (Type type : values())
                if (type.name().equalsIgnoreCase((name == null) ? "" : name.trim()))
                    return type;
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                return REMOTE;
            return (uri.startsWith("/") || uri.startsWith("file:")) ? FILE : ASSET;
        }
    }

    /**
     * Its empty uri makes isSameAs false for it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", 0, Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** The date as the source wrote it; DateParser reads it. */
    public final String date;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final Type type;

    /**
     * A null uri becomes "", while the other texts may stay null.
     */
    public AudioItem(String uri, String title, String description, String artist, String album, String date,
                     int duration, Type type) {
        this.uri = (uri == null) ? "" : uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.duration = duration;
        this.type = type;
    }

    /** The shared item that stands for "no track". */
    public static AudioItem empty() {return EMPTY;}

    public boolean isAsset() {return type == Type.ASSET;}

    /** On the device: a file, or an asset inside the app. */
    public boolean isLocal() {return (type == Type.FILE) || (type == Type.ASSET);}

    public boolean isRemote() {return (type == Type.REMOTE) || (type == Type.LIVE) || (type == Type.FEED);}

    public boolean isLiveStream() {return type.isLiveStream();}

    /**
     * REMOTE and FEED qualify; LIVE does not.
     */
    public boolean isDownloadable() {return isRemote() && !isLiveStream();}

    /** A bundled item's asset path: relative to its playlist's folder, when one is set. */
    public String getAssetPath(String folder) {
        // For example, folder "surah" and uri "001.mp3" give "surah/001.mp3"; a null or "" folder
        // leaves the uri as it is.
        return ((folder == null) || (folder.length() == 0)) ? uri : folder + "/" + uri;
    }

    /** Same track by value (uri and title), so a copy from a broadcast matches; never the empty item. */
    public boolean isSameAs(AudioItem other) {
        // Needs a non-empty uri; titles must both be null or be equal. Description, type and the
        // other fields are ignored.
        return (other != null) && (uri.length() > 0) && uri.equals(other.uri)
            && ((title == null) ? (other.title == null) : title.equals(other.title));
    }

    /**
     * False when a is null; b may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {return (a != null) && a.isSameAs(b);}

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match the reads in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // The type goes by name, so reordering the enum leaves parcels readable, but renaming a
        // constant makes valueOf fail on read.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads come in write order.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {return new AudioItem[size];}
    };
}
