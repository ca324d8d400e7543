/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * through a Playlist.PlaylistLoader, EXPAND builds a larger playlist from four string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers can query it from other components, and results go out as local broadcasts carrying a
 * filename, playlist id or status name. The static currentPlaylist links the actions: a successful
 * load or expand stores it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand, so
 * it can reach a job that is still running.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11070_PlaylistManager extends IntentService {

    public Podcast11070_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Podcast11070_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Both are replaced on the worker thread and read from onStartCommand and onDestroy on the
     * main thread, so volatile makes a new instance visible to a cancel request.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives each service run: EXPAND and SAVE depend on the playlist that an
     * earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written by setStatus; broadcastError copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Matches the start of the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.";
    }


    /**
     * Only builds the intent, which still has to be passed to startService. Without the explicit 0
     * the default of one day in onHandleIntent would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.LOAD", null,
            context, Podcast11070_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 turns the staleness check off
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws; on the
     * cancelled or failed path the status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Stored in the field before load() so a CANCEL or onDestroy can mark this loader
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Captured before load(), so the age is measured from when loading started.
                long currentTimeMilliSecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // test if too old to use
                long loaderAgeMilliSecs = currentTimeMilliSecs - loader.timestamp;
                // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the
                // age exceeds the limit and the result is STALE. A negative age, meaning a
                // timestamp in the future, is also stale, and a max age of 0 or less skips the
                // test.
                if (maxAgeMilliSecs > 0 && (loaderAgeMilliSecs < 0 || loaderAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent checks for cancellation, so it hears
                // of a load whose playlist may still be discarded there.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // --------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    // ensure that the loader or expander does not keep running after the service is gone
    @Override
    public void onDestroy() {
        // loading
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted before any check, so isLoadingOrExpanding reports true even for a
                // request that is rejected just below.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                // When the extra is absent, 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies;
                // createLoadIntent always sends 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // broadcastError omits a null filename but sends an empty one, so receivers see
                // the extra only in the empty-string case.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after loading, so a playlist that loaded while a cancel arrived is
                // dropped and never becomes the current playlist. The expander test can see an
                // expander left from an earlier EXPAND in the same service instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // keep a static reference to the current playlist
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // broadcast that the playlist could not be loaded, together with the status
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader reported failure.
                    broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Requires a previous LOAD, EXPAND or setCurrentPlaylist; otherwise the request
                // ends at once with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts after expansion can still name the source playlist.
                String playlistId = playlist.id;

                // A missing extra leaves 0, which is never a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                // False when the flag is absent or the filename is empty. A null filename with the
                // flag set still passes, and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // A CANCEL that arrived earlier in this service instance stops the request before
                // any resources are read.
                if (cancelled) {
                    // must be checked before the expansion below
                    expandedPlaylist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL or onDestroy can call cancel() on it
                            // during addTracks() and build().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist takes its category from the source
                                // playlist, along with the id and title passed to the constructor.
                                expander.category = playlist.category;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                }

                // Reached after the expansion above, so a cancel that lands during build() still
                // wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // keep a static reference to the current expanded playlist
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the PLAYLIST_EXPANDED broadcast on the same thread, so receivers
                    // get that before PLAYLIST_SAVED or an error, and the status moves from
                    // EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.SAVE".equals(action))
            {
                // A null current playlist or an empty or missing filename makes savePlaylist end
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every startService call, even while
        // onHandleIntent is busy with an earlier intent, which is why cancellation is done here
        // rather than in the queue.
        if (intent != null && "com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // loadPlaylist checks isCancelled() right after load() returns, so this makes it
                // return null.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super is still called for every intent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE will use without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    /**
     * Reuses the loader field with a loader wrapping the playlist; onDestroy looks at the SAVING
     * status to leave it alone. A null playlist, a null or empty filename or an IOException all
     * end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                saved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    /**
     * Each status change is persisted at once, so the static readers see the same sequence of
     * states as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    /**
     * Static so any Activity or Service can read the last persisted status without this service
     * running. Returns UNKNOWN when nothing was stored; Enum.valueOf throws
     * IllegalArgumentException for a stored string that is no constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager",
                MODE_PRIVATE
        );
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These read the persisted value, which stays as written until the next setStatus, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus returns
     * already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {

        // keep this in sync with readStatus()
        SharedPreferences prefs = getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager",
                MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }

    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * The STATUS extra comes from the field, so callers set the status first, as every call site
     * here does; null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
