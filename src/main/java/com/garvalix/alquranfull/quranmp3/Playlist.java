/*
 * Holds one podcast screen's tracks in a fixed list with a current index, and walks that list in
 * listed or shuffled order under the repeat modes. PlaylistExpander builds an instance from four
 * index-aligned string arrays and fetches any RSS feed entries over HTTP, so that each feed's
 * episodes become tracks; its volatile flags let another thread watch or cancel the work.
 * PlaylistLoader writes an instance to a JSON file in the app's files folder and reads it back.
 * Its state goes from PENDING to LOADING or SAVING and then to FINISHED or FAILED, and begin
 * refuses to start once the state is CANCELLED.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * The tracks of one podcast screen with a current track, repeat and shuffle modes and the state of
 * the player. The screen, its episode screen and the audio service share one instance.
 */
public class Playlist {

    /**
     * ONE_TRACK holds the track only on automatic advances; ALL_TRACKS wraps both next and
     * previous around the ends.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * The only value; the expander keeps it, but build doesn't pass it on.
     */
    public enum PlaylistType {MANUAL}

    /** MANUAL: the user asked for the next track; AUTOMATIC: the last one ended. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /** The id the screen gives, e.g. "Podcast11049/podcast_playlist_17". */
    public final String id;
    /** Folder of the asset tracks. */
    public final String folder;
    public final String title;
    public final String author;
    public final String description;
    public final String link;
    public final String imageUrl;
    public final String category;
    /** Episode screen that shows this playlist, and a part of the class name of the screens that own it. */
    public final String className;
    public final String classNameFragment;

    /**
     * Copied from the expander by build; a playlist from getPlaylist starts as OFF and SEQUENTIAL.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Set from outside this class; PlaylistAdapter reads it to label the current row.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * No method here adds or removes items, so indexes and shuffleOrder stay valid for the life of
     * the instance.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * Built by order() in shuffle mode and kept until order() runs in sequential mode, so turning
     * shuffle off and on again gives a new order.
     */
    private List<Integer> shuffleOrder;

    private Playlist(String id, String folder, String title, String author, String description, String link,
                     String imageUrl, String category, String className, String classNameFragment,
                     List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.title = title;
        this.author = author;
        this.description = description;
        this.link = link;
        this.imageUrl = imageUrl;
        this.category = category;
        this.className = className;
        this.classNameFragment = classNameFragment;
        this.items = items;
    }

    /** True if any of the tracks is a feed, which a playlist manager expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(trackFilesResId);
        // A type with no matching file entry is parsed with an empty file string.
        for (int i = 0; i < types.length; i++)
            if (AudioItem.Type.parse(types[i], (i < files.length) ? files[i] : "") == AudioItem.Type.FEED)
                return true;
        return false;
    }

    /** Called before playlists are compared; there is nothing to get ready. */
    public static void prepareComparison() {}

    public int size() {return items.size();}

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {return isValidIndex(index) ? items.get(index) : null;}

    public String getUri(int index) {return isValidIndex(index) ? items.get(index).uri : null;}

    /** -1 when there is no current track. */
    public int getCurrentIndex() {return currentIndex;}

    /**
     * Takes any value without a check; an out-of-range index makes getCurrentItem return null, and
     * next then starts from the first track in order.
     */
    public void setCurrentIndex(int index) {currentIndex = index;}

    public AudioItem getCurrentItem() {return getItem(currentIndex);}

    public boolean isValidIndex(int index) {return (index >= 0) && (index < items.size());}

    public boolean isCurrentIndex(int index) {return index == currentIndex;}

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        // Compares by reference, so an equal item from another build of the playlist isn't found;
        // indexOfUri matches by value.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        // The first match wins when two items share a uri; every item must have a non-null uri.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Same playlist, by id (another build of it counts). */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /** This very object. */
    public boolean isIdenticalTo(Object other) {return this == other;}

    /**
     * Moves to the next track in playing order: from no track to the first; past the last only
     * when repeating all tracks. An automatic advance stays on the track when repeating one track.
     * Returns false when the current track stays.
     */
    public boolean next(AdvanceMode mode) {
        // An empty list never moves. Repeat-one blocks only AUTOMATIC advances, and only while a
        // valid track is current, so with no current track it still starts at the first.
        if (items.isEmpty() || ((mode != AdvanceMode.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)))
            return false;
        // indexOf gives -1 when there is no current track, so position becomes 0 and the first
        // track in order is chosen. With 3 tracks in sequence and current 2, position 3 reaches
        // the end: it wraps to 0 under ALL_TRACKS, otherwise next returns false.
        int position = order().indexOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // In shuffle mode order() returns the same cached list, so position still points into the
        // same order.
        currentIndex = order().get(position);
        return true;
    }

    /** Moves to the previous track in playing order; from the first to the last only when repeating all. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With no current track indexOf gives -1, so position is -2.
        int position = order().indexOf(currentIndex) - 1;
        if (position < 0) {
            // Stops at the first track only when one is current; with none and no repeat-all,
            // position 0 picks the first track in order. Under ALL_TRACKS, stepping back from the
            // first goes to the last in order, e.g. index 2 of 3 in sequence.
            if ((repeatMode != RepeatMode.ALL_TRACKS) && isValidIndex(currentIndex))
                return false;
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = order().get(position);
        return true;
    }

    /** The indexes in playing order: as listed, or one shuffled order kept while shuffle is on. */
    private List<Integer> order() {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null))
            return shuffleOrder;
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // Each rebuild draws a new order from Collections.shuffle's default random source.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
            shuffleOrder = order;
        } else
            shuffleOrder = null;
        return order;
    }

    /**
     * Builds a playlist from the four index-aligned track arrays. Feed entries are fetched over
     * HTTP and their episodes become the items. A cancel from another thread stops the work.
     */
    public static class PlaylistExpander {
        /**
         * Set by the caller before build, which copies them into the playlist; folder falls back
         * to id.
         */
        public String id;
        public String folder;
        public String title;
        public String author;
        public String description;
        public String link;
        public String imageUrl;
        public String category;
        public String episodeClassName;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Class name of the owning screen for the first constructor, null for the second; build
         * derives classNameFragment from it, or from id when it is null.
         */
        private final String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that another thread can poll isPending and isRunning while addTracks runs;
         * failed is read only by build.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        /** For a screen, which becomes the owner of the playlist. */
        public PlaylistExpander(Context owner) {
            // getName gives the full name with its package and no '/', so build uses it whole as
            // classNameFragment.
            ownerClassName = owner.getClass().getName();
        }

        /** For a playlist manager, with the id and title of the playlist it expands. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            ownerClassName = null;
        }

        /** Reads the four track arrays; used for lists with no feed, on the caller's thread. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int typesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** The four arrays have one entry per track. A feed that can't be read makes build return null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending turns false at once. finished is set in finally
            // even when a feed fails, so isRunning doesn't stay true.
            started = true;
            try {
                // files sets the track count; titles, descriptions and types are indexed by the
                // same i, so each must be at least as long. A cancel is checked before each track.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    final AudioItem.Type trackType = AudioItem.Type.parse(types[i], files[i]);
                    // A feed's episodes are added at the feed's place among the plain tracks; the
                    // feed's own title and description entries aren't used.
                    if (trackType == AudioItem.Type.FEED)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, 0, trackType));
                }
            } catch (IOException e) {
                // The failure is only logged and recorded: tracks already added stay, but build
                // returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        /** The playlist built so far, or null when a feed failed. */
        public Playlist build() {
            if (failed)
                return null;
            // String.valueOf turns a null id into "null". The id
            // "Podcast11049/podcast_playlist_17" gives the fragment "Podcast11049"; a key with no
            // '/' is used whole.
            final String key = (ownerClassName != null) ? ownerClassName : String.valueOf(id);
            // The items are copied, so tracks added later don't change a playlist already built,
            // and build can be called again.
            final Playlist playlist = new Playlist(id, (folder != null) ? folder : id, title, author, description,
                link, imageUrl, category, episodeClassName,
                key.contains("/") ? key.substring(0, key.indexOf('/')) : key, new ArrayList<AudioItem>(items));
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /**
         * Seen by the addTracks loop before each track and by readFeed before each parser event;
         * it doesn't interrupt a network read that is blocking.
         */
        public void cancel() {cancelled = true;}

        public boolean isCancelled() {return cancelled;}

        /** Made, and neither started nor cancelled. */
        public boolean isPending() {return !started && !cancelled;}

        /**
         * Stays true for a cancelled run until its current step returns and finished is set.
         */
        public boolean isRunning() {return started && !finished;}

        /** Adds the episodes of an RSS feed: those with an enclosure, with their feed data. */
        private void readFeed(String feedUrl) throws IOException {
            // Opened before the try, so disconnect in finally covers every later failure; a
            // failure to open goes straight to addTracks as an IOException.
            final HttpURLConnection connection = HttpHelper.openConnection(feedUrl, null, null, 0, 0);
            try {
                final XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags keep names like "itunes:author" and
                // "itunes:duration", which the checks below match.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(connection.getInputStream(), null);
                // The first title read outside any item, such as channel/title at depth 3; it
                // becomes every episode's album.
                String album = null;
                // Collects one episode's fields while inside an item and is null between items. Of
                // several enclosures the last url wins, because put replaces the key.
                JSONObject item = null;
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled;
                     event = parser.next()) {
                    // getName is null for text events, so the name checks below match only tags.
                    final String name = parser.getName();
                    if ((event == XmlPullParser.START_TAG) && "item".equals(name))
                        item = new JSONObject();
                    else if ((event == XmlPullParser.END_TAG) && "item".equals(name)) {
                        // Items with no enclosure url are dropped; the others get the feed title
                        // as album and REMOTE as type.
                        if (item.has("url"))
                            items.add(new AudioItem(item.optString("url"), item.optString("title", null),
                                item.optString("description", null), item.optString("author", null), album,
                                item.optString("pubDate", null), seconds(item.optString("itunes:duration", "")),
                                AudioItem.Type.REMOTE));
                        item = null;
                    } else if ((event == XmlPullParser.START_TAG) && "enclosure".equals(name) && (item != null))
                        item.put("url", parser.getAttributeValue(null, "url"));
                    else if ((event == XmlPullParser.START_TAG) && (parser.getDepth() > 2)) {
                        // This next() consumes the text event, and a tag with no text gives "";
                        // the loop's own next() then moves past it.
                        final String text = (parser.next() == XmlPullParser.TEXT) ? parser.getText().trim() : "";
                        if (item == null) {
                            if ("title".equals(name) && (album == null))
                                album = text;
                        } else {
                            // Only the first value of a tag is kept, and author and itunes:author
                            // share one key, so whichever comes first wins.
                            final String key = name.equals("itunes:author") ? "author" : name;
                            if (!item.has(key))
                                item.put(key, text);
                        }
                    }
                }
            } catch (XmlPullParserException | JSONException e) {
                // Wrapped so that addTracks treats bad XML or JSON like a network error and marks
                // the build failed.
                throw new IOException(e);
            } finally {
                connection.disconnect();
            }
        }

        /** "3723", "62:03" or "1:02:03" as seconds; 0 when unknown. */
        private static int seconds(String text) {
            // Each part multiplies the total by 60 and adds itself: "1:02:03" gives 1, then 62,
            // then 3723. An empty or non-numeric part, as from a missing tag, returns 0.
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                if (!part.matches("\\d+"))
                    return 0;
                seconds = (seconds * 60) + Integer.parseInt(part);
            }
            return seconds;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful load; getPlaylist reads it.
         */
        private JSONObject json;

        /**
         * With no playlist this loader is only good for load, because save reads playlist.items.
         */
        public PlaylistLoader() {this(null);}

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {this.playlist = playlist;}

        /** Reads the file; FileNotFoundException when there is none, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before this point returns without reading and without an
            // exception, so the caller has to check isCancelled.
            if (!begin(LoaderState.LOADING))
                return;
            final File file = new File(context.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                // The delimiter \A makes the whole stream one token. An empty file has no token,
                // so next throws NoSuchElementException, which is reported below as an
                // IOException.
                final String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                timestamp = file.lastModified();
                json = new JSONObject(text);
                // Reached only after parsing succeeds; a cancel that came in during the read stays
                // CANCELLED.
                end();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // Needs a successful load first, because json is null until then. A missing uri
            // becomes "" and a missing duration becomes 0, while text() keeps other missing fields
            // null.
            final List<AudioItem> items = new ArrayList<AudioItem>();
            final JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                final JSONObject track = tracks.optJSONObject(i);
                items.add(new AudioItem(track.optString("uri"), text(track, "title"), text(track, "description"),
                    text(track, "artist"), text(track, "album"), text(track, "date"), track.optInt("duration"),
                    AudioItem.Type.parse(track.optString("type"), track.optString("uri"))));
            }
            // Repeat, shuffle and current index aren't in the file, so the playlist starts with
            // the defaults.
            return new Playlist(text(json, "id"), text(json, "folder"), text(json, "title"), text(json, "author"),
                text(json, "description"), text(json, "link"), text(json, "imageUrl"), text(json, "category"),
                text(json, "className"), text(json, "classNameFragment"), items);
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            if (!begin(LoaderState.SAVING))
                return;
            // FileOutputStream replaces any earlier file with this name.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                final JSONArray tracks = new JSONArray();
                // Needs the one-argument constructor; playlist is null otherwise.
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("date", item.date).put("duration", item.duration).put("type", item.type.name()));
                // org.json's put drops a key whose value is null, so null fields are missing from
                // the file and text() reads them back as null.
                final JSONObject saved = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                    .put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("link", playlist.link)
                    .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                    .put("className", playlist.className).put("classNameFragment", playlist.classNameFragment)
                    .put("items", tracks);
                // Written as UTF-8 to match the charset that load reads with.
                out.write(saved.toString().getBytes("UTF-8"));
                end();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {return state == LoaderState.CANCELLED;}

        /** Failed without a cancel. */
        public boolean hasFailed() {return state == LoaderState.FAILED;}

        public boolean isPending() {return state == LoaderState.PENDING;}

        public boolean isRunning() {return (state == LoaderState.LOADING) || (state == LoaderState.SAVING);}

        /** Starts the work unless it was cancelled already. */
        private synchronized boolean begin(LoaderState work) {
            // synchronized makes the check and the set one step with respect to end; cancel writes
            // the volatile state field directly.
            if (state == LoaderState.CANCELLED)
                return false;
            state = work;
            return true;
        }

        private synchronized void end() {
            if (state != LoaderState.CANCELLED)
                state = LoaderState.FINISHED;
        }

        private static String text(JSONObject object, String name) {
            // isNull is true for a missing key and for JSON null, so both give null rather than
            // the "" of optString.
            return object.isNull(name) ? null : object.optString(name);
        }
    }
}
