/*
 * Shows one podcast playlist in a RecyclerView and lets the user play, pause, download, rewind,
 * share and inspect its tracks. Playback runs through a bound AudioService, downloads and saved
 * positions through a bound AudioCacheService, and loading, expanding and saving of the playlist
 * through Podcast36441_PlaylistManager, which reports back by local broadcast. onStart binds both
 * services and registers the four receivers, and onStop saves, unbinds and unregisters them again,
 * so all service and broadcast traffic is limited to the time the activity is started. Each
 * playlist-manager broadcast replaces the `playlist` field, reconciles it with whatever playlist
 * the audio service already holds, and rebuilds the adapter. A CacheSyncTask then brings each
 * track's cache state in line with the files on storage and with the player. Track details are
 * fetched while progress dialog 3 is shown and then displayed in dialog 2, whose contents survive
 * rotation through the saved instance state.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist rows, so the adapter is created with `this` in those
 * three roles in setupRecyclerAdapter.
 */
public class Podcast36441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so the value is shared by every instance of this activity; when false, the download
     * and download-and-play entries are left out of a row's context menu.
     */
    private static boolean downloadActionsEnabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when the audio service connects and cleared in onDestroy; nearly every playback path
     * checks it for null first, because until the connection completes there is no service to send
     * intents to.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart and
     * playTrack do not bind a second time while a bind is still pending; onStop clears it together
     * with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so at most one
     * instance listens at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for each local broadcast from the audio service that matches the
         * filter built in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that do not concern this playlist are ignored
            if (isPlayingThisPlaylist() == false) return;

            // Any change of playback state redraws every row, so the row icons follow the service;
            // the state and player type extras are read here but the list refresh does not depend
            // on them.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only touch the views while progressBar is set; the time view is
                // looked up once and cached in currentTimeView, and the position in milliseconds
                // is written both to the seek bar and as formatted text.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // The service's error text replaces the track title through setStatusText, which
                // also stores it in statusText so onSaveInstanceState can keep it across a
                // rotation.
                if (msg != null) setStatusText(msg);
            }
        }
    }
    /**
     * Listens for the two results of SetRingtoneService; it is registered and unregistered with
     * the activity's start and stop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Kept so onStop can unregister exactly the instance that onStart registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sync most recently started; each new sync overwrites this field, and onStop cancels the
     * one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated layout of the track info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area in the track info dialog, saved and restored across
     * rotation and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; all of them are written by showTrackInfo and saved in
     * onSaveInstanceState so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, which onCreate
     * uses to avoid starting a fresh playlist load.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info page could not be used; isNewBadHtml compares against
     * it so the same stream is not queried again. Declared volatile so a value written on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe tracks that must be expanded by the playlist manager;
     * only then does the activity load, refresh and save the playlist through that service.
     */
    private boolean playlistIsExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the audio service are ready; cleared
     * wherever that deferred play is carried out.
     */
    private boolean autoPlayDeferred;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress; // Start the refresh animation once the refresh menu item exists
    /**
     * Whether the options menu should keep its refresh item; set in onCreate when the playlist is
     * expandable and saved across rotation.
     */
    private boolean needRefreshAction;

    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound and cacheServiceBindRequested follow the same pattern as the audio service
     * flags: requested is set at bindService, bound at connection, and both are cleared in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The playlist currently shown; it may be replaced by a manager broadcast or by the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open; it decides whether onPrepareDialog fills dialog 2
     * and whether onCreate defers the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Reacts to the cache service: status changes redraw the list, deletions of this playlist's
     * files are reported, and a finished load of one of this activity's cache files triggers a new
     * sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The lookup of the downloaded URI in this playlist has no visible effect on
                    // the screen; the row update for a finished download comes through the
                    // STATUS_CHANGE broadcast.
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        // Shown only when the deleted file belongs to a track of this playlist;
                        // indexOfUri returns -1 for URIs of other playlists.
                        Toast.makeText(Podcast36441.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only the two cache files selected and merged in cacheServiceConnection count; a
                // load of either starts a fresh sync so pinned and downloaded states match the
                // newly loaded data, then the list is redrawn.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36441_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    // Empty error messages are ignored so no blank toast appears.
                    Toast.makeText(Podcast36441.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isAudioPlayingThisPlaylist;
            if ("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before `playlist` is replaced, so it compares the service's playlist
                // with the old one; it is also true when the service is bound but holds no
                // playlist.
                isAudioPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A freshly loaded playlist starts with repeat off and the order chosen by
                // getPlaylistOrder, whatever values the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // The manager hands the result over through a static current-playlist slot rather
                // than through the broadcast's extras.
                Playlist nextPlaylist = Podcast36441_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        boolean syncService = true;
                        if (oldPlaylist != null) {
                            // From here on, the service's old playlist is compared with the new
                            // one: identical ones are left as they are, the same playlist in a
                            // newer version keeps the track that is playing, and a different
                            // playlist is left untouched in the service.
                            Playlist.prepareComparison();
                            if (oldPlaylist.isIdenticalTo(playlist) == false) {
                                if (oldPlaylist.isSamePlaylist(playlist)) {
                                    // Keep the playing index unless the playing track has changed
                                    int playingIndex = oldPlaylist.getCurrentIndex();
                                    // Example: the service plays the item with uri U while its old
                                    // playlist reports index -1; U is then looked up in the new
                                    // playlist, first as the same item and then by uri, and if it
                                    // sits at index 5 the new playlist's current index becomes 5.
                                    // If the old index still points at the playing item, that
                                    // index is kept as it is.
                                    if (playingIndex == -1 || AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem()) == false) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            playingIndex = playlist.indexOf(playingItem);
                                            if (playingIndex == -1) {
                                                playingIndex = playlist.indexOfUri(playingItem.uri);
                                            }
                                        } else {
                                            playingIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(playingIndex)) {
                                        playlist.setCurrentIndex(playingIndex);
                                    }
                                } else {
                                    // A different playlist is loaded in the service; leave it alone
                                    syncService = false;
                                }
                            }
                            // Copies the service's play, pause or stop state into the new playlist
                            // so the rows show the right state before the next state broadcast
                            // arrives.
                            if (syncService) playlist.playbackState = audioService.getPlaybackState();
                        }
                        if (syncService) {
                            // The service adopts the new instance so both share one current index
                            // and playback state; playerType 2 is the value this activity uses in
                            // every intent it sends to the service.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    setupRecyclerAdapter();
                    // After a load the playlist is written back to its file; the EXPANDED branch
                    // skips this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    // This second assignment also covers the case where the service was bound with
                    // no playlist when the broadcast arrived.
                    if (isAudioPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item follows the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the tracks are built again from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for PLAYLIST_LOADED; the two branches differ only in the
                // save step and in stopping the refresh spinner at the end.
                isAudioPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist nextPlaylist = Podcast36441_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        boolean syncService = true;
                        if (oldPlaylist != null) {
                            Playlist.prepareComparison();
                            if (oldPlaylist.isIdenticalTo(playlist) == false) {
                                if (oldPlaylist.isSamePlaylist(playlist)) {
                                    // Keep the playing index unless the playing track has changed
                                    int playingIndex = oldPlaylist.getCurrentIndex();
                                    if (playingIndex == -1 || AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem()) == false) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            playingIndex = playlist.indexOf(playingItem);
                                            if (playingIndex == -1) {
                                                playingIndex = playlist.indexOfUri(playingItem.uri);
                                            }
                                        } else {
                                            playingIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(playingIndex)) {
                                        playlist.setCurrentIndex(playingIndex);
                                    }
                                } else {
                                    // A different playlist is loaded in the service; leave it alone
                                    syncService = false;
                                }
                            }
                            if (syncService) playlist.playbackState = audioService.getPlaybackState();
                        }
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    setupRecyclerAdapter();
                    if (isAudioPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager had no playlist to hand over, so the spinner never
                // keeps turning after an expansion ends.
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // constant name of PlaylistStatus.
                    PlaylistStatus status_type = PlaylistStatus.valueOf(status);
                    switch (status_type) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Callbacks for the audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is cast to ServiceBinder, and the service object is taken from its
            // serviceRef; a null result leaves playlist syncing and auto-play for a later
            // connection.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist(); // does the service have a playlist already?
                // An empty service playlist is treated like a missing one, so the service takes
                // this activity's playlist and turns caching on.
                if (p == null || p.size() == 0) {
                    // No playlist at all, so assign ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // For the same playlist the activity switches to the service's instance, so
                    // the current index and playback state shown are the ones the service plays
                    // from; the adapter is pointed at that instance too.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // Start playing the requested track, if any
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayDeferred = false;
                } else if (autoPlayDeferred) {
                    playTrack(0);
                    autoPlayDeferred = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference is kept until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Callbacks for the audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and the playlist's own cache file is merged
            // into it; each finished load produces a LOADED broadcast, which starts another sync
            // in AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast36441_cache.dat");
            // Caching is switched on in the audio service only when it is playing this playlist,
            // so other playlists keep their own setting.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads download states through the cache snapshot, so rows can only
                // show them after this call.
                adapter.setCacheSnapshot(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The adapter loses its cache snapshot at the same time, because the service it read
            // from is gone.
            cacheTrackInfoItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSnapshot((CacheSnapshot) null);
        }
    };

    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSnapshot cacheTrackInfoItem;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private String statusText;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fetches the theme color once, and the share fallback
     * passes it to AppUtils.getAppName.
     */
    int themeColor = -1; // not set yet
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
     * dialogs and the system settings screen; codes 1, 2 and 3 stand for ringtone, notification
     * sound and alarm sound, and -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * With these three flags false, the context-menu groups 1 to 3 do nothing; sharing is enabled
     * both in the context menu and as an action bar item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the main thread;
     * showTrackInfo and the track info error paths use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * One toast is reused so that a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastVolumeLevel = -536870913;

    /**
     * Wraps buildPlayIntent in a PendingIntent for the audio service. PendingIntents that differ
     * only in their extras match each other, so each caller passes a fresh request code to keep
     * the track index and title of its own intent.
     */
    static PendingIntent getServicePendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {

        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the service intent that plays one track of this playlist. Example: trackIndex 4 with
     * title "X" yields a PLAY intent carrying TRACK_INDEX 4, PLAYER_TYPE 2, the playlist id, the
     * manager's action prefix, TITLE "X", and a pending load intent for the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast36441_PlaylistManager.getActionPrefix());
        // A null or empty title is left out, so the service gets no TITLE extra at all rather than
        // an empty one.
        if (title != null && !title.isEmpty()) intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);

        // Lets the service load this playlist itself if it has none
        Intent loadIntent = Podcast36441_PlaylistManager.createLoadIntent(context, "Podcast36441_playlist.json");
        // A fresh request code keeps this load PendingIntent from matching one created earlier
        // with the same action.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share text for one item, which is then wrapped in the listening_to string.
     * Example: title "T", artist "R", no album or year gives "T (R) " followed by the item's uri.
     * With an album, the artist and date follow it after commas; without a title, the uri alone is
     * used, and with neither the description stays empty.
     */
    private String describeItem(AudioItem playingItem) {
        String description = "";
        if (playingItem != null) {
            String trackTitle = playingItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = playingItem.album;
                String trackArtist = playingItem.artist;
                String trackYear = playingItem.date;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                description = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    description = trackTitle + " (";
                    if (hasAlbum) {
                        description = description + trackAlbum;
                        if (hasArtist) {
                            description = description + ", " + trackArtist;
                        }
                        if (hasYear) {
                            // The track's date string is parsed and shown as an abbreviated,
                            // locale-formatted date rather than as the raw text.
                            Date d = DateParser.parse(trackYear);
                            description = description + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        description = description + trackArtist;
                        if (hasYear) {
                            Date d = DateParser.parse(trackYear);
                            description = description + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(trackYear);
                        description = description + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description = description + ")";
                }
                // The description always holds the title at this point, so a space and the uri are
                // appended to it.
                description = (description.length() > 0 ? description + " " : description) + playingItem.uri;
            } else {
                // No title, so use the track's uri
                String trackUri = playingItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    description = playingItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request, then either asks for write access to external storage or, when access is
     * already granted, sets the sound at once. When access is not yet granted, the pending values
     * stay set so onRequestPermissionsResult can finish the job.
     */
    private void saveRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a reason, the user first sees an explanation dialog;
            // only its OK button asks for the permission again, using the request code saved
            // before the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Ask again once the explanation has been shown
                                    ActivityCompat.requestPermissions(Podcast36441.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button drops the pending request so a
                                    // later grant does nothing.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1 to 3 map to the three RingtoneManager types; any other code sets
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAgeMillisecs limits how old
     * that file may be, and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.action.LOAD", null, this, Podcast36441_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36441_playlist.json");
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);

    }

    /**
     * Called when a track info fetch ends, with the fetched result or an empty one. It clears the
     * fetch state at once, then posts the UI work to the main-thread handler, which closes the
     * progress dialog, fills the track info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With no usable result, only the item's own title is shown, and the empty
                    // stream text makes onPrepareDialog hide the stream section.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream's current song title, when present, is shown under the item
                        // title after a blank line.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // A result status of 0 is reported as offline and any other value as
                        // online; listener counts and bitrate follow, one per line.
                        trackInfoShoutcast =
                                getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                        + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // These sections are cleared on every call, so onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the repeat mode to the service and to the local playlist, stores its name under
     * REPEAT_MODE in a named preferences file, and, when a message is given, shows it through the
     * reused toast. The options menu passes null, so its choices change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same listener serves both buttons, so callers tell OK from Cancel by the `which` value;
     * dismissing with Back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URL other than the last one that failed; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (url.equals(lastBadHtml) == false);
    }

    /**
     * Records the pending ringtone request and offers to open the system screen for modifying
     * system settings; the return lands in onActivityResult with request code 50, which continues
     * with saveRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this app rather than the
                        // general list of apps.
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Stores the text and writes it into the track title view, which is looked up on first use and
     * cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Marks the track as current, then, when the adapter has an item at that index and the service
     * is bound, hands the playlist to the service and starts it with a play intent. Without a
     * bound service nothing is started, although the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast36441.this, audioService.getClass());
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

                // Resume from the position saved in the cache, if any
                if (audioCacheService != null) {
                    // A saved position of 0 or more from the cache makes the track resume there; a
                    // negative value means no position is stored.
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0) {
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                    }
                }
                startService(intent);
                // Forces setStatusText to look the title view up again on its next call.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The play intent doubles as the bind intent; the connection callback then
                    // syncs the playlist and handles auto-play.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Save an item as ringtone, notification or alarm
     *
     * @param trackIndex
     * @param type
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks are made in order: mounted external storage, a valid item, not a live stream,
        // and, for ringtones only, a phone radio. The work itself is done by SetRingtoneService,
        // whose result comes back to SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // isPhoneAvailable also returns true when no TelephonyManager is available, so
                // only devices reporting PHONE_TYPE_NONE are refused.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Gives the user-visible name for a RingtoneManager type; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: nameResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameResId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell with this playlist's id, ordering and episode class, publishes it as
     * the manager's current playlist, then asks the manager to fill it from the four resource
     * arrays and save it to the playlist file. The outcome returns as PLAYLIST_EXPANDED or an
     * ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast36441_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id is used for the playlist built directly in onCreate.
        playlistExpander.id = "Podcast36441/podcast_playlist_16";
        playlistExpander.type = Playlist.PlaylistType.MANUAL; playlistExpander.shuffleMode = getPlaylistOrder(); playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36441_Episode";
        // This local shadows the `playlist` field; the field is only replaced when the manager's
        // broadcast arrives.
        Playlist playlist = playlistExpander.build();
        Podcast36441_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36441_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36441_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36441_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36441_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36441_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service, then restores the scroll position. After that, pending auto-play is honoured
     * when the service is bound.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36441));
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
            // Example: with autoPlayTrack 2 and the service stopped, track 2 plays; if the service
            // is paused on this same playlist, nothing starts. autoPlayTrack is reset to -1 in
            // both cases, so the request is used only once.
            if (autoPlayTrack >= 0) {
                boolean isAudioPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayDeferred) {
                boolean isAudioPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method leaves here without touching autoPlayDeferred.
                return;
            }
            autoPlayDeferred = false;
        }
    }

    /**
     * Returns SEQUENTIAL as set on its first line; the playlist's and the service's order are
     * consulted only when that value is null.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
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
     * Scrolls to the row index stored by saveListState in the activity's private preferences, or
     * to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's playback state and current track; it runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when the service is bound, a playlist is shown, and the service's playlist counts
     * as the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no special permission is needed to write system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or a missing card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress layout in place of the refresh item. When the menu does not exist yet,
     * only refreshInProgress is set, and onCreateOptionsMenu starts the animation once it has
     * found the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else { // Refresh menu item is not present yet, so remember to start later
            refreshInProgress = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu built later does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist is published as the manager's current playlist before the service starts,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.action.SAVE", null, this, Podcast36441_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36441_playlist.json");
        Podcast36441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The cache service maps a cached file name to its full path; a missing service or an empty
     * name counts as no file.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Opens the episode screen for the tapped track after any interstitial ad; CLEAR_TOP reuses an
     * episode screen already on the stack, and the playlist is passed through the manager's static
     * slot rather than through the intent.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;
        Intent intent = new Intent(this, Podcast36441_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast36441_PlaylistManager.setCurrentPlaylist(playlist);
        EpisodeLauncher launcher = new EpisodeLauncher(this, intent);
        AdLoader.runAfterInterstitial(this, launcher);
    }

    /**
     * Builds the context menu of one row. Each entry's group id names the action (4 share, 6 info,
     * 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
     * rewind, 19 delete) and its item id is the row position, which onContextItemSelected reads
     * back. Download and stream actions are offered for downloadable tracks that are not cached;
     * the other branch offers play controls and delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLiveStream() && !audioCacheService.isCached(item.uri)) {
                    if (downloadActionsEnabled) {
                        String fromUri = item.uri;
                        CacheItem.CacheState cacheStatus;
                        // Download actions are offered only when the file is not queued,
                        // downloading, downloaded or playing, so a running transfer is not started
                        // twice.
                        boolean notBusy = audioCacheService != null && (cacheStatus = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.QUEUED && cacheStatus != CacheItem.CacheState.DOWNLOADING && cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING;
                        if (notBusy) {
                            // Download-and-play is also left out while the track is streaming.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String fromUri = item.uri;
                    boolean cancelDownload = audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelDownload) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String fromUri2 = item.uri;
                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStreamAction = audioCacheService != null && (streamStatus = audioCacheService.getStatus(fromUri2)) != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
                    if (showStreamAction) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service plays this playlist and this position
                    // is the playlist's current index.
                    boolean isCurrentAudioServiceState = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    if (isCurrentAudioServiceState && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentAudioServiceState && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentAudioServiceState = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    // This branch reads the playback state copied into the playlist rather than
                    // asking the service, so it reflects the last sync or state broadcast.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrentAudioServiceState || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentAudioServiceState) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks whose file is in the cache.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info and share are added for every valid row, even when the cache service is
            // not bound.
            menu.add(6, position, 0, R.string.track_info);
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activities are listed in a string-array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system settings screen. The case has no break, so the
     * superclass also receives that result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    // The storage permission step runs again only when both pending values are
                    // still set; any of the dialogs can have cleared them.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop need a bound service; previous and next
     * move the local playlist when the service plays something else; shuffle and repeat change the
     * mode and confirm it with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast36441.this, audioService.getClass());
                        // Playback starts at the playlist's current index, or at 0 when no
                        // playlist is shown.
                        int firstTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", firstTrackIndex);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast36441");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast36441.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast36441.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist it moves itself; otherwise only the
                    // highlighted current row moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Podcast36441.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Podcast36441.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    String message;
                    // Toggles the order: SEQUENTIAL becomes SHUFFLE and anything else becomes
                    // SEQUENTIAL.
                    if ((playlist != null ? playlist.shuffleMode : getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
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
                        // The service may hold its own instance of the same playlist, so that
                        // instance is updated as well.
                        audioService.getPlaylist().shuffleMode = shuffleMode;
                    }
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    toast.setText(message);
                    toast.show();
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // a null mode counts as OFF.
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
                break;
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id is the action
     * set in onCreateItemContextMenu. Handled groups return true; unknown groups and items without
     * an index go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId(); // menu items carry the track index as their id
        if (trackIndex != -1) {

            Intent intent;
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            // The item is stored before showing dialog 3, because onPrepareDialog
                            // reads gettingTrackInfoItem to start the fetch.
                            gettingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Play and stream share one path; playTrack and the service decide whether the
                // file comes from the cache.
                case 15:
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36441");
                    break;
                // Groups 1 to 3 first need permission to write system settings, then storage
                // access; each step keeps the request code so the right sound type is set at the
                // end.
                case 1:
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            saveRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            saveRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            saveRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null) {
                                String audioUrl = describeItem(playingItem);
                                // Falls back to a message naming the app when the description is
                                // empty.
                                if (audioUrl.length() == 0) audioUrl = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioUrl);
                            } else {
                                Toast.makeText(Podcast36441.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast36441.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Starts a download that plays the track once it is done; the PendingIntent from
                // getServicePendingIntent is what the cache service fires afterwards, and a fresh
                // request code keeps it apart from earlier ones. Without a bound cache service,
                // the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int downloadId = RequestCodes.next();
                            PendingIntent pendingIntent = getServicePendingIntent(this, playlist, trackIndex, audioItem.title, downloadId);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast36441");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playing, sent either directly to the bound cache service or as
                // a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent startCacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                startCacheServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                startService(startCacheServiceIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stop and pause act only when the chosen row is the service's current track in
                // this playlist; for any other row they do nothing.
                case 17:
                    boolean isCurrentState = (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentState) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, Podcast36441.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, Podcast36441.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track, the player seeks to 0 and the saved position is cleared;
                // for any other track only the saved position is cleared, so its next play starts
                // at the beginning. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, either through the bound service or with a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent startCacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startCacheServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                startService(startCacheServiceIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the track info and refresh state saved across recreation, reads
     * the auto-play request, and then obtains the playlist. An expandable playlist is loaded
     * through the manager, a fixed one is built at once from resources, and if the manager is
     * already busy its broadcast is awaited instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36441_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean trackInfoIsLoading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was under way when the activity was destroyed.
            if ((gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null) trackInfoIsLoading = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayDeferred = false;

        // While the manager is still loading or expanding, no new request is started, because its
        // broadcast will deliver the playlist.
        boolean isExpanding = Podcast36441_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast36441_track_types, R.array.Podcast36441_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                boolean shouldLoadPlaylist = (trackInfoIsLoading == false && showingTrackInfo == false); // keep the saved playlist while track info is shown
                // A normal start accepts a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000
                // ms old; while track info is shown or loading, 0 is passed instead.
                long maxAgeMillisecs = shouldLoadPlaylist ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist without expandable entries is built synchronously from the four
                // resource arrays, so the adapter can be set up right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast36441/podcast_playlist_16";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast36441_track_files, R.array.Podcast36441_track_titles, R.array.Podcast36441_track_descriptions, R.array.Podcast36441_track_types);
                trackExpander.type = Playlist.PlaylistType.MANUAL;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36441_Episode";
                playlist = trackExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // Only on a fresh start, since after recreation these flags were restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast36441_track_types, R.array.Podcast36441_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Restarts the spinner for an expansion that is still running after recreation.
            if (Podcast36441_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
    }

    /**
     * Builds the managed dialogs: 2 is the track info view and 3 the indeterminate progress shown
     * during a fetch. Android keeps built dialogs and calls onPrepareDialog before each show, so
     * contents are filled there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and Back clear the flag, so the dialog is not rebuilt
                                // after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes dialog 3 so the next
                        // request builds a fresh one; when no task is set, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
     * Inflates the list menu: the share item always shows as an action, and the refresh item is
     * kept only when the playlist can be refreshed. A spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);
    }

    /**
     * Cancels a running track info fetch so it cannot reach the activity after it is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items set handled to false so the superclass still
     * sees them, and the repeat items do the same when no playlist is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Playlist currentPlaylist = playlist;
                boolean isAudioPlayingThisPlaylist = (currentPlaylist != null && audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                int currentTrack = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : -1;
                // The episode screen opens only when the service plays this playlist and a current
                // track is set; otherwise a toast explains there is none.
                if (isAudioPlayingThisPlaylist && currentTrack != -1) {
                    intent = new Intent(this, Podcast36441_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast36441_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                String audioUrl = "";
                // While the service is active, the share text uses its now-playing text, unless
                // that equals the no-track placeholder, followed by the playing item's uri;
                // otherwise the current item of the local playlist is described.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        audioUrl = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (audioUrl.length() > 0) audioUrl = audioUrl + " ";
                        audioUrl = audioUrl + playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioUrl = describeItem(playlist.getCurrentItem());
                }
                if (audioUrl.length() == 0) audioUrl = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioUrl);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved first because the expanded playlist rebuilds the
            // adapter, which then restores it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36441");
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast36441.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the first visible row so the list reopens at the same place.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track info and, for dialog 3, starts the fetch for
     * gettingTrackInfoItem. In dialog 2, each section (artist, album, year, stream, description)
     * is shown only when its text is non-empty, together with its heading and divider.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null) {
                    if (trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the scroll view has no height until the dialog is
                            // laid out, so an immediate scrollTo would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem itemBeingQueried = gettingTrackInfoItem;
            if (itemBeingQueried != null) {
                if (itemBeingQueried.type.isLiveStream()) {
                    // Live stream: fetch the stream metadata unless its page failed to parse before
                    if (isNewBadHtml(itemBeingQueried.uri)) {
                        gettingTrackInfoItem = itemBeingQueried;
                        Podcast36441TrackDownloadListener listener = new Podcast36441TrackDownloadListener(this, itemBeingQueried);
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(itemBeingQueried.uri);
                    } else {
                        showTrackInfo(itemBeingQueried, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = itemBeingQueried;
                    Podcast36441TrackInfoListener listener = new Podcast36441TrackInfoListener(this, itemBeingQueried);
                    // Bundled tracks are read from the app's assets under the playlist folder;
                    // example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty
                    // folder uses the uri alone.
                    if (itemBeingQueried.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFilename = itemBeingQueried.uri;
                            String folder = playlist.folder;
                            String assetName = (folder == null || "".equals(folder)) ? trackFilename : folder + "/" + trackFilename;
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // info is shown from the item alone.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast36441ShowTrackInfoTask(this, itemBeingQueried));
                            }
                        }
                    } else {
                        // Other tracks are probed by uri on a background task that reports to the
                        // same listener.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(itemBeingQueried.uri);
                    }
                }
            } else {
                // Nothing to query, so close the progress dialog
                if (handler != null) {
                    handler.post(new Podcast36441ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and it has
     * a current index; supportInvalidateOptionsMenu calls trigger this recomputation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            Playlist currentPlaylist = playlist;
            boolean isAudioPlayingThisPlaylist = (currentPlaylist != null && audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
            if (isAudioPlayingThisPlaylist) {
                int currentTrack = currentPlaylist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentTrack != -1);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the storage permission dialog. An empty result array means
     * the request was cancelled, and the pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity returns from the background, an expandable playlist is refreshed: an
     * EXPANDED manager status leads to a new expansion, and a SAVED one to a load accepting a file
     * up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus status = Podcast36441_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate reads back, including the live scroll position of the open
     * track info dialog, which is read from the view here because it is not kept up to date
     * elsewhere.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. Each bind and registration is guarded by its flag or by a null field, so repeated
     * starts do not create duplicates, and onStop undoes each of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, Podcast36441.this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false && cacheServiceBindRequested == false) {
            cacheServiceBindRequested = true;
            Intent neededCacheService = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can continue in the background.
            startService(neededCacheService);
            bindService(neededCacheService, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // With the cache service still bound, only the cache files are selected and merged
            // again.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast36441_cache.dat");
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services, asks the cache service to persist its data, and unregisters all
     * receivers. The adapter drops its cache snapshot before the service reference is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Podcast36441_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }
        // The cache is asked to save before the cache service is unbound and its reference
        // dropped.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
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
        // The cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int variant) {
        // -1 means no color was found, so the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Track requested by the launching intent; -1 means none, and it is reset once the request is
     * used.
     */
    private int autoPlayTrack = -1;
    /**
     * Each run flips the current time view between visible and invisible, so repeated runs make
     * the time blink.
     */
    private BlinkTimer timeBlinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the time text from the service's position, and posts itself again
     * 1000 ms later while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatMillis(position));
                } else {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText("0:00");
                }
                if (audioService.isPlaying()) progressBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs once per start on a background thread and reads the activity's fields directly;
         * onPostExecute redraws the list only when a cache state changed.
         */
        public CacheSyncTask() {
        }

        /**
         * For each track with a cache entry: a pinned entry whose file is gone is unpinned, and a
         * downloaded entry is pinned when its file exists or reset to NONE when not. While the
         * service is bound, queued downloads are resumed, stale playing or streaming states become
         * STOPPED, and the playing item gets the service's current state.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            AudioCacheService audioCacheService = Podcast36441.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean networkAvailable = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean isAudioPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used for the
                    // comparison, so no row counts as playing.
                    AudioItem playingItem = isAudioPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while storage is available and
                                // its file still exists on disk.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is handed back to the cache service for download,
                                // unless the track is a live stream or cannot be downloaded.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isAudioPlayingThisPlaylist || !isPlayingItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row takes its state straight from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (isAudioPlayingThisPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only pinned and downloaded states are checked
                    // against the files; the continue statements skip entries whose state is
                    // already right, so only real changes set the flag.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task or one that changed nothing leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

}
