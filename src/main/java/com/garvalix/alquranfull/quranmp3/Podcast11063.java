/*
 * Shows one audio playlist as a scrolling list and drives playback, downloading, sharing and
 * set-as-sound for its tracks through two bound services: a playback service and a download cache
 * service. onCreate gets the playlist in one of two ways: it builds it straight from resource
 * arrays, or it asks the playlist manager service to load or expand it. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes all of that. The
 * receivers react to service and manager broadcasts by swapping in a new playlist, starting a
 * cache sync task or redrawing the rows. A per-track context menu puts the action in the group id
 * and the track index in the item id, and onContextItemSelected dispatches on both.
 */
package com.garvalix.alquranfull.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Gets row taps and context-menu creation from the list adapter through its two listener
 * interfaces, and player button taps through View.OnClickListener. The fields below hold the bound
 * service references, the binding flags and the state that the dialogs and menus share.
 */
public class Podcast11063
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Static, so it is shared by every instance of this screen. While it is true, the context menu
     * offers the download entries for remote tracks that are not cached yet.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 means the color is not resolved yet. onCreate then fills in the theme color, which is
     * later passed to AppUtils.getAppName for the fallback share text.
     */
    int swatchColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index of a set-as-sound request
     * that is waiting on a permission; -1 in either means nothing is pending. Both must survive
     * the trip through the permission dialog or the system settings screen, so they are cleared
     * only when that flow ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;


    /**
     * Runs off the main thread and reconciles the cache service's per-uri entries with the files
     * on disk and with what the playback service is doing. It returns whether any entry changed,
     * so onPostExecute redraws the list only when needed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The cache service is used through this local for the whole run, so onStop setting
            // the field to null does not pull it away from a run already in progress.
            Playlist playlist = Podcast11063.this.playlist;
            AudioCacheService audioCacheService = Podcast11063.this.audioCacheService;
            // Both are required: without a playlist there is nothing to walk, and without the
            // cache service there are no entries to repair, so the task reports no change.
            if (playlist == null || audioCacheService == null) {
                return false;
            }
            // Read once per run. When storage is unavailable, every pinned file counts as missing,
            // so pins are dropped and downloaded entries fall back to NONE.
            boolean CACHING_AVAILABLE = StorageUtils.isStorageAvailable();
            boolean CELLULAR_AVAILABLE = StorageUtils.isStorageAvailable();
            int playlistTrackCount;
            boolean updatedSomething = false;
            AudioItem playingItem;
            // With the playback service bound, the loop also repairs playing and streaming marks.
            // Without it, only pins are reconciled.
            if (Podcast11063.this.audioService != null) {
                // Compares the playlists with isSamePlaylist. When the service holds some other
                // playlist, an empty item stands in for the current one, so no track here matches
                // it.
                boolean isPlayingPlaylist = Podcast11063.this.playlist.isSamePlaylist(Podcast11063.this.audioService.getPlaylist());
                if (isPlayingPlaylist) {
                    playingItem = Podcast11063.this.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }
                playlistTrackCount = Podcast11063.this.playlist.size();
                // The loop stops early once onStop cancels the task, and the remaining entries
                // wait for the next run.
                for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
                    AudioItem playlistItem = Podcast11063.this.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;
                        // True for the one row the service is on, when the service is playing this
                        // playlist.
                        boolean currentAudioItem = playlistItem.isSameAs(playingItem);
                        // Tracks without a cache entry skip the repair steps but can still be
                        // marked as playing further down.
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A pinned entry is kept only while its file exists. A vanished file
                            // or unavailable storage unpins it.
                            if (cacheItem.pinned) {
                                boolean cacheFileNeedsDeleting = !(CACHING_AVAILABLE && cacheFileExists(cacheItem.fileName));
                                if (cacheFileNeedsDeleting) {
                                    audioCacheService.setPinned(uri, false);
                                    updatedSomething = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (CACHING_AVAILABLE && cacheFileExists(cacheItem.fileName)) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updatedSomething = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are resumed here. downloadFile is called only for
                            // remote, non-live tracks, because a live stream has no file to fetch.
                            if (CELLULAR_AVAILABLE && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(playlistItem.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingPlaylist || !currentAudioItem) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedSomething = true;
                                }
                            }
                        }
                        // Writes the live state of the service's current item: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. A stopped service leaves
                        // the entry as it is.
                        if (isPlayingPlaylist && (currentAudioItem)) {
                            if (Podcast11063.this.audioService.isPlaying()) {
                                if (Podcast11063.this.audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updatedSomething = true;
                            } else if (Podcast11063.this.audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updatedSomething = true;
                            }
                        }
                    }
                }
            } else {
                // Same pin reconciliation as above, without the playback-state repair. The
                // continue statements skip the updatedSomething flag for entries that stay
                // untouched.
                playlistTrackCount = Podcast11063.this.playlist.size();
                for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
                    AudioItem playlistItem = Podcast11063.this.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (CACHING_AVAILABLE && cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                } else {
                                    audioCacheService.setPinned(uri, false);
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else {
                                boolean cacheFilePresent = CACHING_AVAILABLE && cacheFileExists(cacheItem.fileName);
                                if (cacheFilePresent) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updatedSomething = true;
                        }
                    }
                }
            }
            return updatedSomething;
        }

        @Override
        protected void onPostExecute(Boolean updatedSomething) {
            // A cancelled task or an unchanged cache skips the full list redraw. The recycler view
            // is checked in case it is not set up.
            if (!isCancelled() && updatedSomething && Podcast11063.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast11063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * There is nothing to undo on cancel, because each change was written to the cache service
         * at the moment it was made.
         */
        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, a call whose intent and
     * request code equal an earlier one returns the existing PendingIntent with its old extras.
     * Callers therefore pass a fresh RequestCodes.next() each time, so the track index and title
     * are not stale.
     */
    static PendingIntent getPlaybackPendingIntent(Context context,
                                                  Playlist playlist, int index,
                                                  String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for the playback service. It carries the track index, player type 2,
     * the playlist id when there is a playlist, the manager's action prefix and a title when that
     * title is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
        // 2 is the player type this screen uses throughout; the same value is written to
        // audioService.playerType wherever the service adopts this playlist.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast11063_PlaylistManager.getActionPrefix();
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // Null and empty titles are both left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }
        // Nests a PendingIntent that asks the playlist manager to load Podcast11063_playlist.json,
        // passed under the PLAYLIST_LOAD_INTENT extra. It takes its own RequestCodes.next() value
        // so it does not reuse an earlier PendingIntent's extras.
        Intent loadIntent = Podcast11063_PlaylistManager.createLoadIntent(context, "Podcast11063_playlist.json");
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Every playlist loaded or expanded by this screen starts with repeat off. The user's later
     * choice is applied through setRepeatMode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last text put in the track title view. It is saved and restored with the instance state,
     * so an error message shown there survives recreation.
     */
    private String statusText;

    /**
     * Handles the playback service's broadcasts. It is registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's playlist, as
            // isPlayingThisPlaylist checks. That check also covers an unbound service and a
            // missing playlist.
            if (!Podcast11063.this.isPlayingThisPlaylist()) {
                return;
            }
            // A state change only needs the rows redrawn.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast11063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and set the elapsed-time text. The time view is
            // looked up lazily the first time it is needed. Nothing happens while seekBar is null.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast11063.this.seekBar != null) {
                    int second = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    Podcast11063.this.seekBar.setProgress(second);
                    if (Podcast11063.this.currentTimeView == null) {
                        Podcast11063.this.currentTimeView = (TextView) Podcast11063.this.findViewById(R.id.time_current);
                    }
                    if (Podcast11063.this.currentTimeView != null) {
                        Podcast11063.this.currentTimeView.setText(TimeFormatter.formatMillis(second));
                    }
                }
                return;
            }
            // Now-playing text and track changes need no work here; they return early so they
            // never reach the error branch.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error replaces the track title with its message, and setTrackTitle also
            // keeps that message in statusText.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String err_message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (err_message != null) {
                    Podcast11063.this.setTrackTitle(err_message);
                }
            }
        }
    }

    /**
     * Handles the download cache service's broadcasts and keeps the list and the sync task in step
     * with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast11063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (Podcast11063.this.playlist != null) {
                        Podcast11063.this.playlist.indexOfUri(uri);
                    }
                }
                return;
            }
            // The deletion toast appears only when the deleted uri belongs to this playlist;
            // indexOfUri returns -1 otherwise.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (Podcast11063.this.playlist != null && Podcast11063.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast11063.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // The two file names match the selectFile and loadAndMerge calls in the cache
            // connection. When either file finishes loading, a fresh sync task reconciles the
            // loaded entries. The rows are also redrawn at once with what is known now.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast11063_cache.dat")) {
                        Podcast11063.this.cacheSyncTask = new PlaylistCacheSyncTask();
                        if (Podcast11063.this.cacheSyncTask != null) {
                            Podcast11063.this.cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = Podcast11063.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            // Cache errors with a non-empty message are shown as a long toast.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String err_message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (err_message != null && err_message.length() > 0) {
                    Toast.makeText(Podcast11063.this, err_message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * The bound playback service. It is set in onServiceConnected and cleared in onDestroy, and it
     * is null until the binding completes, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound is true while the cache service is connected. audioCacheBinding is set when
     * bindService is called, so onStart does not bind twice before the connection arrives. onStop
     * clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Handles the ringtone service's result broadcasts; both actions are accepted and nothing
     * further is done.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. A service holding no playlist also counts, which makes
                // it adopt the new one below.
                boolean playingPlaylist = Podcast11063.this.audioService != null && (Podcast11063.this.audioService.getPlaylist() == null || Podcast11063.this.audioService.getPlaylist().isSamePlaylist(Podcast11063.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast11063.getDefaultRepeatMode();
                // Repeat starts at OFF and the order comes from getPlayOrder; both overwrite the
                // modes on the loaded playlist object.
                Playlist.ShuffleMode shuffleMode = Podcast11063.this.getPlayOrder();
                Playlist playlist = Podcast11063_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's current playlist becomes this screen's playlist object, so
                    // both refer to the same instance.
                    Podcast11063.this.playlist = playlist;
                    Podcast11063.this.playlist.repeatMode = repeatMode;
                    Podcast11063.this.playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and playback state onto the new object
                    // before the adapter receives it.
                    Podcast11063.this.syncPlaylistWithService(Podcast11063.this.playlist);
                    Podcast11063.this.setupAdapter();
                    // Writes the adopted playlist back through the manager. The expansion branch
                    // below skips this step because its EXPAND request already sets
                    // SAVE_AFTER_EXPANDING.
                    Podcast11063.this.savePlaylist();
                    if (playingPlaylist) {
                        Podcast11063.this.audioService.setPlaylist(Podcast11063.this.playlist);
                        Podcast11063.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu, so the go-to-current-track item reflects the new
                    // playlist.
                    Podcast11063.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                Podcast11063.this.expandPlaylist();
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = Podcast11063.this.audioService != null && (Podcast11063.this.audioService.getPlaylist() == null || Podcast11063.this.audioService.getPlaylist().isSamePlaylist(Podcast11063.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast11063.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast11063.this.getPlayOrder();
                Playlist playlist = Podcast11063_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast11063.this.playlist = playlist;
                    Podcast11063.this.playlist.repeatMode = repeatMode;
                    Podcast11063.this.playlist.shuffleMode = shuffleMode;
                    Podcast11063.this.syncPlaylistWithService(Podcast11063.this.playlist);
                    Podcast11063.this.setupAdapter();
                    if (playingPlaylist) {
                        Podcast11063.this.audioService.setPlaylist(Podcast11063.this.playlist);
                        Podcast11063.this.audioService.playerType = 2;
                    }
                    Podcast11063.this.supportInvalidateOptionsMenu();
                }
                // Runs even when the manager has no current playlist, so the spinner stops after
                // every expansion result.
                Podcast11063.this.hideRefreshProgress();
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not in
                    // PlaylistStatus, so the manager has to send one of the enum's names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion failure needs the refresh spinner stopped; other
                        // statuses are ignored here.
                        case ERROR_EXPANDING:
                            Podcast11063.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;


    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started sync task so onStop can cancel it. Each new trigger replaces
     * the reference.
     */
    private Podcast11063.PlaylistCacheSyncTask cacheSyncTask;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the result of Playlist.isExpandable for this screen's track arrays. When true, the
     * playlist goes through the manager's load, save and expand path instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service is connected and the playlist is in place; it is
     * cleared after the first attempt.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The playlist on screen. When the service already plays the same playlist, this field is
     * replaced by the service's own object, so both share one instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    /**
     * One Toast is reused for the shuffle and repeat messages, so a new message replaces the old
     * text instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Contents of the track-info dialog (id 2). They are saved in onSaveInstanceState and restored
     * in onCreate, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * showingTrackInfo is true while the info dialog is open. trackInfoItem is the track whose
     * info is being fetched while the progress dialog (id 3) is up.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    AudioItem trackInfoItem;


    /**
     * The uri whose metadata fetch failed last; live streams with this uri skip the fetch in
     * onPrepareDialog. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadUrl;


    /**
     * refreshInProgress is set when a spinner was requested before the refresh menu item existed,
     * so onCreateOptionsMenu starts it later. needRefreshAction keeps the refresh item in the
     * menu.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * The primary swatch reported by onToolbarSwatchReady; reports of -1 are ignored.
     */
    private int toolbarSwatch;
    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    private int defaultPrimaryColor;
    private int defaultSecondaryColor;
    /**
     * serviceBound and serviceBinding guard the playback binding the same way the cache flags
     * guard the cache binding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection playlistServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Feature switches for the context menu. Groups 1 to 3 set a sound only when their flag is
     * true, and share needs shareEnabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean timeVisible;
    /**
     * Each tick shows or hides the elapsed-time view in turn.
     */
    private BlinkTimer blinkTask;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity, which is the main thread.
     */
    private final Handler mainHandler;
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Index of a track to start automatically, read from the AutoPlayTrack launch extra. -1 means
     * none, and it is reset after one attempt.
     */
    private int autoPlayTrack;
    /**
     * Copies the service position into the seek bar and time text once a second while playing.
     */
    private Runnable progressUpdater;


    /**
     * Field defaults are set here rather than at their declarations. Both runnables capture this
     * activity.
     */
    public Podcast11063() {
        defaultPrimaryColor = -536870913;
        defaultSecondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        timeVisible = false;
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Sets visibility from timeVisible and then flips it, so successive runs alternate VISIBLE
        // and INVISIBLE.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Podcast11063.this.currentTimeView != null) {
                    Podcast11063.this.currentTimeView.setVisibility(Podcast11063.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                    Podcast11063.this.timeVisible = !Podcast11063.this.timeVisible;
                }
            }
        });
        // Reads the service position into the seek bar and time text, then reposts itself 1000 ms
        // later only while the service is playing. The loop therefore ends once playback stops or
        // pauses and has to be posted again to resume.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                int position;
                if (Podcast11063.this.audioService != null) {
                    if (Podcast11063.this.seekBar != null) {
                        position = Podcast11063.this.audioService.getPosition();
                        // -1 means the service reports no position: the bar gets -1 and the text
                        // shows 0:00.
                        if (position != -1) {
                            Podcast11063.this.seekBar.setProgress(position);
                            if (Podcast11063.this.currentTimeView == null) {
                                Podcast11063.this.currentTimeView = (TextView) Podcast11063.this.findViewById(R.id.time_current);
                            }
                            if (Podcast11063.this.currentTimeView != null) {
                                Podcast11063.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                            }
                        } else {
                            Podcast11063.this.seekBar.setProgress(position);
                            if (Podcast11063.this.currentTimeView == null) {
                                Podcast11063.this.currentTimeView = (TextView) Podcast11063.this.findViewById(R.id.time_current);
                            }
                            if (Podcast11063.this.currentTimeView != null) {
                                Podcast11063.this.currentTimeView.setText("0:00");
                            }
                        }
                        if (Podcast11063.this.audioService.isPlaying()) {
                            Podcast11063.this.seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name. Any missing piece reads as no file.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the playback service while keeping the track it is on. If the service's
     * playlist differs from this screen's current playlist object but is the same playlist as
     * newPlaylist, the current index carries over and the playback state is copied too. A service
     * holding some other playlist keeps it, because the method returns before setPlaylist is
     * called.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist is at index 2. If item 2 is the service's
                    // current item, 2 is copied as is. If item 2 is some other track, the current
                    // item is searched in newPlaylist, first by equality and then by uri, and
                    // found at, say, 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that is out of range for newPlaylist, leaves
                    // newPlaylist's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Also reached when the service already holds this very playlist object; only the
                // index step is skipped then.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist at all, which makes it adopt
            // newPlaylist directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Also stores the text in statusText, which is saved across recreation. The view is looked up
     * lazily, and if the layout has no such view the text is only kept.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Starts the track at index through the playback service. The item comes from the adapter, so
     * nothing plays before setupAdapter has run or while the service is unbound. The service gets
     * this playlist and a play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on the playlist even when nothing can play, so the playlist's
            // cursor moves regardless.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A saved cache position of 0 or more is sent as SEEK_TO, so playback resumes
                // where the track was left. Example: a stored 0 after a rewind starts it from the
                // beginning.
                int cachePos = audioCacheService.getProgress(audioItem.uri);
                if (cachePos >= 0) {
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", cachePos);
                }
            }
            startService(playIntent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the binding was lost, binding again with the same play intent reconnects, and
            // onServiceConnected runs again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playlistServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order: storage is mounted, a playlist exists, the index is valid, and the
     * item is present. Live streams are refused, and a ringtone needs a phone-capable device. If
     * all checks pass, the item, the playlist folder and the type go to SetRingtoneService, whose
     * result arrives as a broadcast.
     */
    private void setAsSound(int audioItemIndex, int ringtoneType) {
        AudioItem audioItem;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                audioItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!isCellularCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * The lower-cased activity type plus "_event", which gives podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with id, type, order and repeat set but without addTracks, and makes it
     * the manager's current playlist. It then asks the manager to fill it from the four track
     * resource arrays and save it to Podcast11063_playlist.json. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and the handlers for both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11063_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id as the in-place build in onCreate.
        playlistExpander.id = "Podcast11063/podcast_playlist_31";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = this.getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11063_Episode";
        Podcast11063_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11063_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11063_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11063_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11063_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11063_playlist.json");
        // Tells the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * On the first call it creates the adapter; on later calls it only swaps the playlist and
     * cache snapshot into it. Then it restores the scroll position. With a playlist and a
     * connected service, it also tries one autostart, where a pending autoPlayTrack takes priority
     * over playFirstOnConnect.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11063);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playNow;
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another
                // playlist. Example: paused on this same playlist gives false || (true && false) =
                // false, so a track paused here is not restarted. Paused on another playlist gives
                // true.
                playNow = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist);
                if (playNow) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when playback did not start, so the launch request is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here and leaves playFirstOnConnect as
                // it is.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                playNow = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist);
                if (playNow) {
                    playTrackAt(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * When enabled, the share item is shown as a toolbar action with the share icon; otherwise it
     * is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now that refreshMenuItem is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 if none is fully visible), the playlist's playback
     * state and its current index in this activity's private preferences. commit writes
     * synchronously before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, the playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type other than NONE does.
     */
    private boolean isCellularCapable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * If the refresh item is not in the menu yet, only refreshInProgress is set, so
     * onCreateOptionsMenu can show the spinner later. If the item is present, the spinner layout
     * replaces its view at once and the flag stays false.
     */
    private void showRefreshProgress() {
        refreshInProgress = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Clears both the action view and the deferred flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager to load Podcast11063_playlist.json and passes maxAge in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.action.LOAD", null,
                this, Podcast11063_PlaylistManager.class);
        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11063_playlist.json");
        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The SAVE intent names only the file, so the playlist is handed over through
     * setCurrentPlaylist before the request is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.action.SAVE", null,
                this, Podcast11063_PlaylistManager.class);
        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11063_playlist.json");
        Podcast11063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }


    /**
     * Each key written here is read back in onCreate under the same name. trackInfoItem is stored
     * only while a fetch is pending, and the scroll offset only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored under StartProgressWhenActionReady, so a spinner requested before the menu
        // existed is started again after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Applies the mode to the service and to this playlist, and stores its name under REPEAT_MODE.
     * A non-empty message is then shown in the reused toast; a null message, as the menu items
     * pass, shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // A named preferences file, unlike the activity-private preferences that hold the scroll
        // row.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Item ids carry the track index and group ids carry the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 set a sound, 4 shares, 6 shows track info, 11
     * downloads and plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds, and 19 deletes the cached file. A handled group returns true; any other
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled;
        Intent intent;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (!ringtoneAllowed) {
                        break;
                    }
                    // Writing system settings needs the special grant first. Without it the grant
                    // screen is offered, and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (!notificationAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (!alarmAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (!shareEnabled) {
                        break;
                    }
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildShareText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog. onPrepareDialog starts the fetch
                            // for trackInfoItem when that dialog is shown.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist == null) {
                        break;
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live tracks can be downloaded; anything else ends the
                        // case without action.
                        if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                            break;
                        } else {
                            PendingIntent playIntent;
                            // A fresh request code keeps this PendingIntent from reusing the
                            // extras of an earlier one.
                            int requestCode = RequestCodes.next();
                            playIntent = getPlaybackPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    // playIntent is handed to the cache service together with the
                                    // download for the autoplay step.
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                                } else {
                                    // If the cache service is not bound, the same request is sent
                                    // as a DOWNLOAD intent with AUTOPLAY set; startService also
                                    // starts the service.
                                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast11063");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                case 12:
                    if (playlist == null) {
                        break;
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                            break;
                        } else {
                            // A download without autoplay; it is sent by intent when the cache
                            // service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);

                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                            break;
                        }
                    }
                case 13:
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (playlist == null) {
                        break;
                    } else if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play both go through playTrackAt.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11063");
                    break;
                case 16:
                    if (audioService == null || playlist == null) {
                        break;
                    } else {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and rewind act only on the row the service is on in this
                        // playlist.
                        boolean playNow = currentPlaylist && playlist.isCurrentIndex(index);
                        if (!playNow) {
                            break;
                        } else {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                case 17:
                    if (audioService == null || playlist == null) {
                        break;
                    } else {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean stopNow = currentPlaylist && playlist.isCurrentIndex(index);
                        if (!stopNow) {
                            break;
                        } else {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                case 18:
                    if (audioService == null || playlist == null) {
                        break;
                    } else {
                        boolean changedSomething = false;
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean rewindNow = currentPlaylist && playlist.isCurrentIndex(index);
                        // For the current track, the player seeks to 0 and the saved cache
                        // progress is zeroed. For other tracks only the saved progress is zeroed,
                        // which makes playTrackAt send SEEK_TO 0 on their next play.
                        if (rewindNow) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            changedSomething = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changedSomething = true;
                        }
                        // Redraws the rows after any change.
                        if (changedSomething) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                case 19:
                    if (playlist == null) {
                        break;
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            break;
                        } else if (audioCacheService == null) {
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        break;
                    }
                default:
                    return super.onContextItemSelected(item);
            }
            wasHandled = true;
            return wasHandled;
        } else {
            wasHandled = super.onContextItemSelected(item);
            return wasHandled;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Carries out a set-as-sound request once storage write permission is granted. The type and
     * index are stored first. Without the permission, the type doubles as the permission request
     * code, used either after a rationale dialog or directly, and onRequestPermissionsResult
     * resumes the request. With the permission, setAsSound runs at once.
     */
    private void setSoundWithPermission(int ringtoneTypePermissionType, int position) {
        pendingPermissionType = ringtoneTypePermissionType;
        pendingPermissionIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is BUTTON_POSITIVE for OK. Cancel uses this same listener and
                        // lands in default, which drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The stored pending type is the request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Podcast11063.this,
                                        perms, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this,
                        perms, ringtoneTypePermissionType);
            }
            // Returns without clearing the pending values, because onRequestPermissionsResult
            // reads pendingPermissionIndex.
            return;
        } else {
            switch (ringtoneTypePermissionType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * OK and Cancel share okListener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The first argument is stored as the pending sound type and the second as the row index. OK
     * opens the system grant screen for this package with request code 50; any other answer drops
     * the request.
     */
    private void requestWriteSettingsPermission(int audioItemIndex, int position) {
        pendingPermissionType = audioItemIndex;
        pendingPermissionIndex = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Request code 50 is the write-settings screen. On return, the stored request continues
     * through setSoundWithPermission, which may still ask for storage permission, or it is dropped
     * if the grant was not given.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithPermission, and a grant runs
     * setAsSound with the stored index. The pending values are cleared whatever the outcome,
     * including for codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Shows fetched info: it clears the pending fetch, then posts the dialog work to the main
     * handler. The posted run removes progress dialog 3, builds the title and stream statistics,
     * fills the dialog fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast11063.this.removeDialog(3);
                    String shoutcast = "";
                    // With a result, a non-empty song title is added after two line separators.
                    // The statistics block lists status, current and unique listeners, peak,
                    // maximum and bitrate, one per line. Without a result only the item's title is
                    // used.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast11063.this.showDialog(2);
                    Podcast11063.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /** Called by the track-info listener and runnable: the finished request is cleared. */
    void dismissLoadingTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The description opens scrolled to its top. */
    void loadTrackDescription() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog discards the managed dialog, so the next showDialog(3) builds it again through
     * onCreateDialog.
     */
    void dismissDownloadingDialog() {
        removeDialog(3);
    }

    /**
     * True for a non-null url that differs from the last failing one; a null lastBadUrl makes any
     * non-null url differ.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Builds the share text: the title, then in parentheses whichever of artist, album and date
     * are set, comma-separated in that order, then a space and the uri. Without a title, it is
     * just the uri. Example: title T, artist A, no album and a date set give "T (A, formatted
     * date)" followed by the uri.
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    Date releaseDate;
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed and formatted as an abbreviated date for
                            // the device locale.
                            releaseDate = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                releaseDate = DateParser.parse(year);
                                details += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasYear) {
                            releaseDate = DateParser.parse(year);
                            details += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += " (" + details + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.uri;
                result = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        // Always wrapped in the listening_to string; a null item still yields that text around an
        // empty string.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Dialog 2 is the track-info view; closing it with OK or cancel clears showingTrackInfo, so it
     * is not restored later. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
     * running fetch, with interruption allowed, and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgIface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Podcast11063.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2, each section (artist, album,
     * year, stream statistics, description) has a heading, a divider and a text view. These are
     * shown only when the text is non-empty and set to GONE otherwise, so empty sections take no
     * space. For dialog 3, the fetch for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        String title;
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll offset is applied in a post, so it runs after the new
                                // text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Picks the fetch by track kind. A live stream gets metadata through Downloader,
            // unless its uri failed last time, in which case an empty result is shown at once.
            // Bundled assets are read through AssetInfoTask from an asset file descriptor, and
            // other tracks go to StreamInfoTask. Without a pending item, the failure runnable is
            // posted.
            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Downloader task = new Downloader(new Podcast11063TrackInfoDownloadListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // Asset names are resolved under playlist.folder when that folder is
                        // set. If openFd fails, the item's own title and description are shown.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Podcast11063TrackInfoLoadedListener(this, audioItem));
                            trackInfoTask = task;
                            try {
                                String assetName = audioItem.uri;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // After a failure the pending fields are cleared, and the item's
                                // own text is shown through the posted runnable.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Podcast11063ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Podcast11063TrackInfoLoadedListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Podcast11063TrackInfoFailedRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the episode screen for the tapped row and hands over the playlist as the manager's
     * current playlist. CLEAR_TOP reuses an episode screen already in the task. The launch waits
     * for AdLoader's interstitial, and negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            Intent launchIntent = new Intent(this, Podcast11063_Episode.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("TRACK_INDEX", index);
            Podcast11063_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, launchIntent));
        }
    }

    /**
     * Builds the long-press menu for a valid row; each entry's group is the action and its id is
     * the row index. Remote, uncached tracks get download, cancel and stream entries by cache
     * state, then pause, stop and rewind from the live service. Local or cached tracks get play,
     * pause, stop and rewind from the playlist's stored playback state, plus delete when cached.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean currentPlaylist;
                CacheItem.CacheState cacheState;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        // Download is offered unless the uri is queued, downloading, downloaded or
                        // playing; download-and-play is also hidden while the uri streams.
                        boolean downloadNow = audioCacheService != null
                                && (cacheState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (downloadNow) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    boolean cancelDownload = audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelDownload) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Example: a track in STREAMING gets download but neither download-and-play
                    // nor stream, while a track in NONE gets all three.
                    boolean streamNow = audioCacheService != null
                            && (cacheState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (streamNow) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    currentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentPlaylist && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    currentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current and the playlist's stored state
                    // is Playing.
                    if (!currentPlaylist || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (currentPlaylist) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is offered for every valid row, and share too while shareEnabled is set.
            menu.add(6, index, 0, R.string.track_info);
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11063_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch) {
        if (primarySwatch != -1) {
            toolbarSwatch = primarySwatch;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Defines both service connections, sets up the list and restores the saved fields. It then
     * gets the playlist by waiting for a manager load already running, asking the manager to load
     * the saved file, or building it in place when it is not expandable. The binding itself
     * happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isShowingTrackInfo;
        super.onCreate(savedInstanceState);
        playlistServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder keeps a reference to the service, which is dereferenced here.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        // A service already holding this playlist lends its object, so both sides
                        // share one instance. A service with an empty or missing playlist adopts
                        // ours instead. A service busy with a different non-empty playlist keeps
                        // it.
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    // Each connection starts a fresh sync so the cache marks match the service's
                    // play state.
                    cacheSyncTask = new PlaylistCacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // autoPlayTrack takes priority over playFirstOnConnect, and both are cleared
                    // once used. Unlike setupAdapter, no service state is checked here.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    } else if (playFirstOnConnect) {
                        playTrackAt(0);
                        playFirstOnConnect = false;
                    }
                }
                // Refreshes the menu so the go-to-current-track item matches the service.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        audioCacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                audioCacheBound = true;
                // Selects the shared cache file, then merges this playlist's own file into it. The
                // cache receiver reacts to a LOADED broadcast for either file name by starting
                // another sync.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11063_cache.dat");
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
                // The adapter may not exist yet, because the playlist can still be loading.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
                cacheSyncTask = new PlaylistCacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The adapter is given a null cache snapshot once the service is gone.
                audioCacheBound = false;
                cacheListener = null;
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSnapshot((CacheSnapshot) null);
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11063_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (swatchColor == -1) {
            swatchColor = AppUtils.getThemeColor(this);
        }
        if (savedInstanceState != null) {
            // isShowingTrackInfo becomes true if the info dialog was open or a fetch was pending;
            // the load age below depends on it.
            showingTrackInfo = isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // The manager is already loading, so no second request is sent. The expandable flags are
        // computed only on a fresh start, because recreation restored them, and the spinner is
        // shown if an expansion is running.
        if (Podcast11063_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11063_track_types, R.array.Podcast11063_track_files);
            }
            if (Podcast11063_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11063_track_types, R.array.Podcast11063_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 86,400,000 ms, which is 24 hours, in the normal case, and 0 while a
                // track-info dialog or fetch is being restored. Example: after rotation with
                // dialog 2 open, 0 is sent.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays and
                // shown, with no round trip to the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast11063/podcast_playlist_31";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast11063_track_files,
                        R.array.Podcast11063_track_titles,
                        R.array.Podcast11063_track_descriptions,
                        R.array.Podcast11063_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = this.getPlayOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11063_Episode";
                playlist = playlistExpander.build();
                setupAdapter();
            }
        }
        // Volume keys on this screen adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean isCurrentTrackAvailable = (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.getCurrentIndex() != -1;
            currentTrackItem.setVisible(isCurrentTrackAvailable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                wasHandled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    int currentTrack = playlist.getCurrentIndex();
                    Intent trackDetailIntent = new Intent(this, Podcast11063_Episode.class);
                    trackDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    trackDetailIntent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast11063_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(trackDetailIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                wasHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                wasHandled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Shuffle changes go to this playlist, and also to the service's playlist when the
                // service is playing this one.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.repeat_mode_all:
                // Repeat items are ignored without a playlist. setRepeatMode gets a null message,
                // so no toast appears.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // While the service is active, its now-playing text is used unless it equals the
                // no_track placeholder, followed by the current item's uri. Otherwise the
                // playlist's current track goes through buildShareText, and the app name is the
                // last fallback.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                wasHandled = true;
                break;
            case R.id.refresh:
                // The scroll row is stored before expanding, so restoreScrollPosition can return
                // to it when setupAdapter runs with the new data.
                savePlaybackState();
                expandPlaylist();
                wasHandled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11063");
                break;
            default:
                break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Saves the scroll row and playback state every time the screen is left, and clears
        // retainingConfig.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving it.
            boolean savePlaylistNow = !Podcast11063_PlaylistManager.isSaving(this);
            if (savePlaylistNow) {
                savePlaylist();
            }
        }
        // The order matters: cancel the sync, unbind the player, detach the adapter from the
        // cache, and request the cache save before audioCacheService is nulled, since the save is
        // passed that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // All four receivers are unregistered here and registered again in onStart.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running info fetch; both bindings were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the playback service, and starts then binds the cache service, each guarded by its
     * bound and binding flags so repeated onStart calls do not bind twice. Then it registers each
     * receiver that is not registered yet.
     */
    @Override
    public void onStart() {
        IntentFilter filter;
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // A started service keeps running after unbinding until it is stopped, unlike one that
            // is only bound.
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11063_cache.dat");
            }
        }
        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * For expandable playlists, returning to the screen checks the manager's stored status.
     * EXPANDED triggers another expansion, SAVED reloads the file with a 24-hour maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11063_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the player buttons. Prev and next go through the service when it plays this
     * playlist; otherwise they only move this playlist's cursor and redraw the rows, which starts
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11063");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE; with no playlist, the current mode comes
                // from getPlayOrder.
                if ((playlist != null ? playlist.shuffleMode : getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                // The single toast is reused, so repeated taps replace its text instead of
                // stacking.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null mode counts as OFF.
                // Example: ONE_TRACK becomes ALL_TRACKS, with the repeating-all message.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
