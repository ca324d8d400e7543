/*
 * Shows one audio playlist, built from resource arrays or loaded and expanded by the
 * Podcast36241_PlaylistManager service, and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers. onStop may save the playlist, then cancels the cache sync task and
 * unbinds and unregisters them. The playlist object is shared with the adapter and handed to the
 * audio service, and a background CacheSyncTask reconciles each item's cache state with the files
 * and the player. Row context menus dispatch play, download, stream, rewind, delete, info and
 * share actions, and track info is fetched by background tasks behind managed dialogs.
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
 * setupAdapter passes this activity to PlaylistAdapter three times. Through the implemented
 * interfaces the adapter can report row clicks to onItemClick and context menu requests to
 * onCreateItemContextMenu.
 */
public class Podcast36241 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener

{
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while
     * onPrepareDialog starts the lookup for pendingItem. showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO with the collected text.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm codes serve both as the storage permission request code
     * and as the key that requestWritePermission and onRequestPermissionsResult switch on to pick
     * the RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestSettingsPermission.
     * onActivityResult matches it and then resumes the storage permission step for the remembered
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry is added with one of these group ids and with the playlist index as
     * its item id. onContextItemSelected picks the action by group and the track by item id.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

    // Player type passed to the audio service for playlists
    private static final int PLAYER_TYPE_PLAYLIST = 2;

    /**
     * Static switch that lets onCreateItemContextMenu offer download entries for remote items that
     * are not yet cached.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One instance is shared by every activity instance and is consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Text last shown in the track title view. It is kept so onSaveInstanceState can store it as
     * StatusText and onCreate can show it again.
     */
    private String trackTitle;

    // Audio service
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean cacheBound;
    /**
     * cacheBindRequested stops onStart from binding again while a bind is still pending, and
     * cacheBound records a live connection. onStop resets both after unbinding.
     */
    private boolean cacheBindRequested;
    /**
     * Null until the cache connection is made, and null again after onStop. Background code copies
     * it to a local before use because onStop can clear it while a task runs.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager. Like the other
     * receivers, it exists only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Asynchronous tasks
    private CacheSyncTask cacheTask;
    /**
     * Content view that onCreateDialog inflates for the info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved and restored across recreation and reset to
     * 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the info dialog as set by fillTrackInfo. They are written to and read back
     * from the saved state so a recreated activity can refill the dialog in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved as GettingTrackInfo, and when restored it
     * makes onCreate treat the info dialog as pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewHtml; a live stream whose URI equals it gets an empty result instead of
     * a new lookup. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // State
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the audio service exist plays track 0
     * and clears the flag. A set autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is kept across a
     * configuration change, and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * Created in onCreate before any service is bound. The service callbacks and receivers call
     * recyclerView.getAdapter() without a null check on the view, so they rely on that order.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view becomes a progress layout while the playlist is
     * expanded. It is null before the menu is created and when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once the item appears, and the flag is kept in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is showing. onPrepareDialog fills the dialog only when it is set,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;
    private CacheSnapshot playlistSource;

    private SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTime and kept afterwards.
     */
    private TextView currentTimeView;
    /**
     * Looked up on first use by showTrackTitle. playTrack and onStop clear it, so the next use
     * looks it up again.
     */
    private TextView titleView;
    /**
     * Last toolbar color from onToolbarSwatchReady; a -1 from that callback is ignored.
     */
    private int toolbarColor;
    /**
     * -1 means not yet read. onCreate fills it from the theme, and the share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Ringtone request and track index kept across the rationale dialog, the system permission
     * prompt and the settings screen. -1 in both means nothing is pending, and each path through
     * the flow ends by resetting them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by the shuffle and repeat buttons and setRepeatMode, so rapid taps replace
     * its text instead of queuing new toasts.
     */
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetPositionAlt = -536870913;
    /**
     * serviceBound marks a live audio connection and serviceBindRequested a bind already issued,
     * so onStart and playTrack do not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Configuration
    private boolean ringtoneRequested = false;
    /**
     * Gates for the ringtone, notification and alarm context actions. While a gate is false,
     * onContextItemSelected consumes that group without acting.
     */
    private boolean notificationRequested = false;
    private boolean alarmRequested = false;
    /**
     * showShareOption controls the share entry in the row context menu, and showShareMenu controls
     * the share item in the options menu.
     */
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Next visibility the blinker applies to the current time view; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there.
     * Lookup results and error reports are posted through it.
     */
    private final Handler handler = new Handler();

    // Screen orientation
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is played once the
     * playlist and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds before any auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so the bound service must return that type or
            // the cast throws. The checks below cover a null service reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds a non-empty copy of this same
                // playlist, the activity adopts it so both share one object. If the service holds
                // nothing, it is given this playlist. If it holds a different playlist, that
                // playlist is left untouched.
                Playlist boundPlaylist = audioService.getPlaylist();
                if (boundPlaylist != null && boundPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(boundPlaylist)) {
                        playlist = boundPlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setCacheEnabled(true);
                }
                // Reconciles the cache states now that the service and its current item are known.
                startCacheSync();
                // An explicit track from the launching intent wins over the generic pending flag,
                // and both are cleared so auto play happens once. For example, AutoPlayTrack 4
                // plays index 4 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again so the go-to-current-track item reflects the
            // new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the cache index files, lets the adapter
     * read cache state and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own file is merged into
            // it. onStart repeats the same pair when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast36241_cache.dat");
            // Caching is switched on only when the service is playing this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // The adapter reads per-row download state from the service itself.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the adapter's cache reference so rows stop consulting a disconnected service.
            // cacheService itself is cleared only in onStop.
            cacheBound = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Each tick applies blinkVisible to the current time view and then flips it, so the view
     * alternates between shown and hidden. Nothing happens until that view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Periodically refreshes the seek bar while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both a service and a seek bar. It reposts itself every 1000 ms only while the
            // service reports playing, so pausing or stopping ends the loop without an explicit
            // removal.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the label then reads
                    // 0:00. Otherwise the milliseconds are formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast36241.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers must pass a fresh request code, as
     * the download-and-play action does with RequestCodes.next(). Extras do not count when the
     * system matches PendingIntents, so reusing a code for the same action would return the
     * earlier token with its old track index.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String queuePrompt, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, queuePrompt), 0);
    }

    /**
     * Builds the service intent used by the download-and-play PendingIntent. It also carries a
     * PendingIntent that loads "Podcast36241_playlist.json" through the playlist manager. A fresh
     * request code from RequestCodes keeps each load PendingIntent distinct instead of reusing an
     * earlier one.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String queuePrompt) {
        // Explicit intent to AudioService with the PLAY action. The track index and the playlist
        // player type tell the service which entry to start and in which mode.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
        if (playlist != null) {
            // The playlist id is added only when a playlist exists. Without it the service gets
            // just the index and the load intent below.
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36241_PlaylistManager.getActionPrefix());
        // The title text, which callers fill with the track title, is added only when it is
        // non-empty.
        if (queuePrompt != null && !queuePrompt.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", queuePrompt);
        }
        Intent plIntent = Podcast36241_PlaylistManager.createLoadIntent(context, "Podcast36241_playlist.json");
        PendingIntent actionPlaylistLoad = PendingIntent.getService(context, RequestCodes.next(), plIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", actionPlaylistLoad);
        return intent;
    }

    /**
     * Builds share text: the title, then artist, album and formatted date in parentheses, then the
     * URI, all wrapped in the listening_to string. With title Intro, no artist, album Vol 2 and no
     * date, the inner text is "Intro (Vol 2) " followed by the URI. An item without a title
     * contributes only its URI, and a null item leaves the inner text empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String indefiniteText = "";
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateString = audioItem.date;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = dateString != null && dateString.length() > 0;
                // With none of artist, album or date present, the title stands alone without
                // parentheses.
                if (!(useArtist || useAlbum || useYear)) {
                    indefiniteText = trackTitle;
                } else {
                    indefiniteText = trackTitle + " (";
                    // The artist leads when present, and album and date follow with comma
                    // separators. Without an artist the album leads, and with neither, the date
                    // alone fills the parentheses.
                    if (useArtist) {
                        indefiniteText += artist;
                        if (useAlbum) {
                            indefiniteText = indefiniteText + ", " + album;
                        }
                        if (useYear) {
                            Date date = DateParser.parse(dateString);
                            // DateParser turns the item's date string into a Date.
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL formats it as a short date
                            // in the device locale.
                            indefiniteText = indefiniteText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (useAlbum) {
                        indefiniteText = indefiniteText + album;
                        if (useYear) {
                            Date date = DateParser.parse(dateString);
                            indefiniteText = indefiniteText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (useYear) {
                        Date date = DateParser.parse(dateString);
                        indefiniteText = indefiniteText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    indefiniteText += ")";
                }
                // Separates the descriptive part from the URI that follows.
                if (indefiniteText.length() > 0) {
                    indefiniteText += " ";
                }
                indefiniteText += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    indefiniteText = audioItem.uri;
                }
            }
            title = indefiniteText;
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Runs a ringtone-type request once storage permission is available. The code and track are
     * stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult can
     * reach them. If permission is missing, a rationale dialog may come before the system prompt,
     * and the result arrives in onRequestPermissionsResult under the same code. If permission is
     * already granted, setAsRingtone runs at once and the pending values are cleared.
     */
    private void requestWritePermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(Podcast36241.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast36241.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need permission
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast36241.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast36241.this.pendingRequestCode);
                                        break;
                                    }
                                    // The negative button shares this listener, so any button
                                    // other than positive abandons the request.
                                    default: {
                                        Podcast36241.this.pendingRequestCode = -1;
                                        Podcast36241.this.pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast36241.this.pendingRequestCode = -1;
                                Podcast36241.this.pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted; write to external storage.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was handled synchronously, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, passing an age limit in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver start an expansion. onCreate passes one day, or 0 while an
     * info dialog is being restored; onRestart passes one day.
     */
    private void loadPlaylist(long defaultMaxAge) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.action.LOAD", null,
                this, Podcast36241_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36241_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
        startService(intent);
    }

    /** Clears the finished lookup, as showTrackInfo does. */
    static void resetTrackInfo(Podcast36241 podcast) {
        podcast.infoTask = null;
        podcast.pendingItem = null;
    }

    /** The filled-in dialog opens scrolled to the top. */
    static void updateTrackInfoView(Podcast36241 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Called with a finished lookup result. The task fields are cleared at once, and the dialog
     * switch is posted to the handler so it runs on the activity's thread whatever thread calls.
     * The fields are filled and showingTrackInfo is set before showDialog, because onPrepareDialog
     * reads those fields and fills the view only when the flag is true.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // showDialog build a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, result);
                    Podcast36241.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, and stores its name under
     * REPEAT_MODE in a private preferences file; commit writes synchronously. A non-empty message
     * is shown in the shared toast. The repeat button therefore reports each step, while the
     * options menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Prepares the info dialog text. A non-null result other than DownloadResult.empty() adds the
     * current song title after a blank line, plus server statistics one per line: online or
     * offline status, listener counts, peak, maximum and bitrate. Otherwise only the item title is
     * used and the statistics text is empty. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + crlf + crlf + result.getSongTitle()
                    : audioItem.title;
            // Any non-zero status is reported as online.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument. The
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only with a bound cache service, a non-empty key, and an existing file at the service's
     * path for that key. It runs on the sync task's background thread, so the field is read once
     * into a local that onStop cannot null halfway through.
     */
    private boolean isCachedFilePresent(String key) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * False for null and for the URI recorded in lastBadHtml. While lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. The stored code and track survive a trip
     * to the system write-settings screen for this package. On return, onActivityResult checks
     * canWriteSettings and then continues with requestWritePermission. The requestCode parameter
     * is only stored; the screen is started with REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(final int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                Podcast36241.this.pendingRequestCode = -1;
                                Podcast36241.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast36241.this.pendingRequestCode = -1;
                        Podcast36241.this.pendingItemId = -1;
                    }
                });
    }

    /**
     * Hands a replacement playlist to the audio service while keeping the playback position. If
     * the service plays a playlist that is neither identical to the new one nor the same playlist,
     * the method returns and the service is left alone. Otherwise the service's current index is
     * reused when it still points at the service's current item; if not, that item is searched in
     * the new list by identity and then by URI. The service's playback state is copied over.
     */
    private void mergePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, if the service's index is -1 while it still reports current
                    // item X, and X sits at index 2 in the new list, index 2 becomes current. If X
                    // cannot be found, the new list keeps its own index.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the context menu, which reads playlist.playbackState,
                // show the right pause and stop entries.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This line is also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Keeps the text so it survives recreation, then shows it if the view exists.
     */
    private void showTrackTitle(String msg) {
        trackTitle = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Marks the track as current in the local playlist. When the adapter has an item at that index
     * and the service is connected, it hands the playlist to the service and sends a play intent.
     * The cache service's saved progress for the URI, when 0 or more, goes along as SEEK_TO so
     * playback resumes there. The bind runs only when audioService is still set from an earlier
     * connection but serviceBound was reset.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so the next title update looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: mounted external storage, a loaded playlist, a valid index, a non-live
     * item, and, for the ringtone type only, a device that reports a phone. Each failure shows a
     * toast. On success the item, the playlist folder and the type go to SetRingtoneService, whose
     * broadcasts SetRingtoneReceiver receives.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other type throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Yields "podcast_event": the type name is lowercased and joined to "event" with an
     * underscore.
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_" + "event";
    }

    /**
     * Rebuilds the playlist through the manager's EXPAND action. A playlist with no tracks, but
     * with the same id, type, modes and episode class as the fixed one in onCreate, becomes the
     * manager's current playlist. The file, title, description and type resource arrays go in the
     * intent, and SAVE_AFTER_EXPANDING asks for the result to be saved to the playlist file. The
     * spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36241_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36241/podcast_playlist_9";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36241_Episode";
        Podcast36241_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast36241_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast36241_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36241_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast36241_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36241_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter for the current playlist or updates the existing one, restores the saved
     * scroll position, then runs any pending auto play. Nothing happens without the recycler view.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast36241));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays if the service is stopped, or if it
                // is paused on a different playlist. A service that is paused on this playlist, or
                // already playing, is left alone. Either way the request is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without an auto play request, nothing more is needed.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the shuffle mode for newly built or loaded playlists. The local starts as SEQUENTIAL,
     * and that is the value returned.
     */
    private Playlist.ShuffleMode getPlayMode() {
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
     * Scrolls to the index that saveState stored under listIndex in the activity's private
     * preferences, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Finds the time view on first use; the update is dropped when the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row under listIndex, replacing -1 (no row fully visible) with
     * 0. It also stores the playlist's playback state name and current index. Nothing is saved
     * without a layout manager. It is called from onPause and before a refresh, so
     * restoreListPosition can return to the same row.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service's playlist is this one, whether or not it is actually playing. prev,
     * next, shuffle and the service receiver use it to decide whether to involve the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The write-settings permission needs checking only from Android M on; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a fresh CacheSyncTask and keeps its reference in cacheTask, which onStop cancels.
     * AsyncTask.execute runs tasks one after another on a single background thread on current
     * platform versions, so successive syncs do not overlap.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout and nothing stays
     * pending. Otherwise refreshSpinning is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Restores the plain refresh item and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Publishes the playlist as the manager's static current playlist and asks the manager to
     * write Podcast36241_playlist.json. The PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.action.SAVE", null,
                this, Podcast36241_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36241_playlist.json");
        Podcast36241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row; negative positions such as
     * RecyclerView.NO_POSITION are ignored. The playlist becomes the manager's current playlist
     * before the launch. CLEAR_TOP removes activities above an existing episode screen, and the
     * start waits until AdLoader has run its interstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast36241_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast36241_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, episodeIntent));
    }

    /**
     * Builds the menu only for a valid index. The cache-dependent entries need a bound cache
     * service. Remote items not yet cached get download, cancel, stream and transport entries;
     * local or cached items get play, transport and delete entries. Every valid row ends with info
     * and, when enabled, share. For example, a remote uncached episode in state NONE, with the
     * service idle, gets download and play, download, stream, info and share, plus rewind if a
     * resume position is saved.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean playingService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause, stop and seek apply to a row only when the service holds this playlist
                // and the row is its current index.
                boolean isPlayable = playingService && playlist.isCurrentIndex(index);
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also withheld while the item
                        // streams.
                        boolean allowDownload = cacheService != null && (state = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        if (allowDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean isDownloading = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; a queued item can still be streamed.
                    boolean allowStream = cacheService != null && (state = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    if (allowStream) {
                        contextMenu.add(CONTEXT_MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    if (isPlayable && audioService.isPlaying()) {
                        contextMenu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, stop appears while it is playing or paused, and
                    // rewind only past position 0. For other rows, rewind appears when the cache
                    // holds a resume position above 0.
                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or cached items take the state from playlist.playbackState, which
                    // mergePlaylistState copies from the service, instead of asking the service.
                    // Play is hidden only for the current row while it plays.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isPlayable || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(CONTEXT_MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayable) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items that have a cached file.
                    if (item != null && cacheService.isCached(item.uri)) {
                        contextMenu.add(CONTEXT_MENU_GROUP_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            contextMenu.add(CONTEXT_MENU_GROUP_INFO, index, 0, R.string.track_info);
            if (showShareOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the app may now write settings and a
     * request is pending, it continues with the storage permission step; otherwise the pending
     * request is dropped. Other request codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    requestWritePermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play hands the playlist to the service and starts
     * the current index, or 0 without a playlist. Prev and next go to the service when it plays
     * this playlist; otherwise they move only the local cursor and redraw the list. Shuffle
     * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36241");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is read from the playlist, or from getPlayMode when there is
                // none, and flipped: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL. The service's copy changes too when it plays this playlist.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlayMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the next tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id carries the playlist index and the group id carries the action; items with id -1
     * belong to the superclass. Each handled group returns true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackId);
                if (audioItem != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to start the lookup.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneRequested) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_RINGTONE, trackId);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, trackId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationRequested) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_NOTIFICATION, trackId);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, trackId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmRequested) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_ALARM, trackId);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, trackId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            // The text comes from describeTrack; the app name fallback applies if
                            // it is empty.
                            String subject = describeTrack(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    // Only remote, non-live items can be downloaded. The PendingIntent, built with
                    // a fresh request code, plays the track once the download completes. It
                    // reaches the cache through the bound service or, when unbound, through a
                    // DOWNLOAD start intent with AUTOPLAY set.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int downloadCompleteEventId = RequestCodes.next();
                        PendingIntent playInt = getPlayPendingIntent(this, playlist, trackId, audioItem.title, downloadCompleteEventId);
                        if (playInt != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playInt);
                            } else {
                                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playInt);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast36241");
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same as download-and-play but with no play intent, so the file is only
                        // stored.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    // Cancelling needs the bound service; without it the entry does nothing.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both entries start the track through playTrack and log a play event.
            case CONTEXT_MENU_GROUP_STREAM:
                // fall through...
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(trackId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast36241");
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the service's current track of this
                // playlist. Before sending the service action they set the playlist player type
                // again and re-enable caching.
                if (audioService != null && playlist != null) {
                    boolean playingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = playingService && playlist.isCurrentIndex(trackId);
                    if (isPlayable) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = playingService && playlist.isCurrentIndex(trackId);
                    if (isPlayable) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REWIND:
                // For the current track, rewinding seeks the player to 0 and clears the saved
                // progress. For any other row only the saved progress is cleared, which needs the
                // cache service. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean playingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = playingService && playlist.isCurrentIndex(trackId);
                    boolean modified = false;
                    if (isPlayable) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackId), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackId), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_FILE:
                // Deletes through the bound service or, when unbound, with a DELETE start intent.
                // The DELETED broadcast then shows a toast if the URI is in this playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and title state, reads the auto play request and
     * gets a playlist. When the manager is not busy, an expandable playlist is loaded
     * asynchronously from its saved file, while a fixed one is built from the resource arrays and
     * shown at once. When the manager is already loading, the playlist arrives later by broadcast,
     * and a running expansion restarts the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean pendingInfoDialog;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36241_activity_title);

        // The recycler view is ready before any service is bound, which the connection callbacks
        // and receivers depend on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            // The info dialog counts as pending when it was showing or when a lookup was in
            // progress; that sets the load age below to 0.
            pendingInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                showTrackTitle(trackTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingInfoDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Podcast36241_PlaylistManager.isLoading(this)) {
            // Expandability depends on the track types and files arrays, and an expandable
            // playlist also gets the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36241_track_types,
                    R.array.Podcast36241_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day, or 0 while an info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !pendingInfoDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast36241/podcast_playlist_9";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Podcast36241_track_files,
                        R.array.Podcast36241_track_titles,
                        R.array.Podcast36241_track_descriptions,
                        R.array.Podcast36241_track_types);
                withResources.type = Playlist.PlaylistType.MANUAL;
                withResources.shuffleMode = getPlayMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36241_Episode";
                playlist = withResources.build();
                setupAdapter();
            }
        } else {
            // On a fresh start expandability is computed here, while a recreated activity keeps
            // the restored value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast36241_track_types, R.array.Podcast36241_track_files);
            }
            if (Podcast36241_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * A managed dialog is built once per id and reused by showDialog until removed;
     * onPrepareDialog refreshes it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a running lookup, forgets the pending item and
                // removes the dialog so the next request builds a new one. With no task running,
                // cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now. The superclass variant receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again once the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references; the connections
     * themselves are released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track opens the episode screen only when the service plays this playlist and it
     * has a current index; otherwise it shows a toast. The repeat items change the mode silently,
     * and only with a playlist. Share uses the service's now-playing text plus the current URI,
     * else describeTrack on the local current item, else the app name. Refresh stores the list
     * position before expanding the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean inProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (inProgress && currentIndex != -1) {
                        intent = new Intent(this, Podcast36241_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast36241_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                // For example, an active service with now-playing text T and a current item with
                // URI U yields listening_to(T), a space and U. The no_track placeholder text
                // counts as empty.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // saveState runs first so restoreListPosition can return to the same row after the
                // expanded playlist arrives.
                saveState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36241");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        configurationChanging = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
     * shown only when that value is non-empty. For the progress dialog, it starts the lookup task
     * that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling requires showingTrackInfo, which showTrackInfo sets before showing the
                // dialog and onCreate restores.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv, tv2;
                    View heading, line;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoShoutcast);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoDescription);
                            tv2.setVisibility(View.VISIBLE);
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the description has
                                // been laid out. It is restored only when there is a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried over the network unless their URI matches lastBadHtml,
                // in which case an empty result is shown at once. Other items are read either
                // through an asset file descriptor or as a stream by URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamTaskCompletionListener listener = new StreamTaskCompletionListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            infoTask = downloader;
                            downloader.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        AssetTaskCompletionListener assetListener = new AssetTaskCompletionListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // Assets live under the playlist folder when one is set; for
                                    // example, folder audio and URI ep1.mp3 open audio/ep1.mp3.
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast36241ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(assetListener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, an error runnable is posted in place of a lookup.
                    handler.post(new Podcast36241ErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean inProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = inProgress && currentIndex != -1;
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, and the track comes from the pendingItemId stored
     * before the prompt. The pending values are cleared for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; write to external storage
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; write to external storage
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; write to external storage
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED manager status triggers a new expansion and
     * SAVED triggers a reload with a one-day age limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast36241_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll is read from the live view only
     * while the info dialog is showing; at other times TrackInfoScrollY is omitted and restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Binds to the audio service without starting it. The cache service is started and then bound,
     * so it keeps running after unbinding, and BIND_IMPORTANT raises its priority. Each receiver
     * is registered only if the previous one was released in onStop, which keeps registrations
     * balanced.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind and connect to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind and connect to the audio cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // When the service is still bound from an earlier start, the same two cache files are
            // selected and merged again.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast36241_cache.dat");
        }

        // Register to receive broadcasts from the cache service
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving, and the sync task is cancelled. The adapter drops its cache reference before
     * the cache service is asked to save and then unbound, so no row reads a disconnected service.
     * The spinner stops and refreshSpinning is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast36241_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Disconnect from the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // Runs before the unbind, so the service reference, which may be null, is still available
        // to pass.
        AudioCacheService.requestSaveCache(this, cacheService);
        // Disconnect from the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Unregister broadcast receiver from the audio cache service
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Unregister broadcast receiver from the audio service
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister broadcast receiver from the set ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister broadcast receiver from the playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int argb, int textColor) {
        // A -1 from the swatch callback leaves the previous color in place.
        if (argb != -1) {
            this.toolbarColor = argb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receiver for set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone outcomes are received but give no feedback here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore this intent
            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
                // Ignore this intent
            }
        }
    }

    // Broadcast receiver for the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both replace the playlist with the manager's current one and
            // reset repeat to OFF and shuffle to getPlayMode. They then merge the service's
            // position and refresh the list. Whether the service was on this playlist, or had
            // none, is measured against the old playlist before the swap.
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist theNewPlaylist = Podcast36241_PlaylistManager.getCurrentPlaylist();
                if (theNewPlaylist != null) {
                    playlist = theNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    setupAdapter();
                    // A loaded playlist is saved again; an expanded one is not, because the expand
                    // request already asked for saving.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                refreshPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist theNewPlaylist = Podcast36241_PlaylistManager.getCurrentPlaylist();
                if (theNewPlaylist != null) {
                    playlist = theNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    setupAdapter();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore this message
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    // Broadcast receiver for the audio cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the list, and DELETED toasts only for URIs in this playlist.
         * LOADED for either cache file used here resyncs and redraws, and ERROR toasts a non-empty
         * message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast36241.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36241_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast36241.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Broadcast receiver for the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Everything is ignored unless the service plays this playlist. State changes redraw the
         * list, position changes move the seek bar when one exists, and errors replace the track
         * title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Walks the playlist on a background thread and stops early if cancelled. With a connected
         * service, pinned entries are unpinned if their file is gone or storage is unavailable,
         * and unpinned DOWNLOADED entries are pinned if the file exists or reset to NONE. QUEUED
         * remote non-live items resume, PLAYING or STREAMING marks on other items become STOPPED,
         * and the current item takes STREAMING, PLAYING or PAUSED from the service. Without a
         * service only the pin rules apply.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The activity field is copied once because onStop can null it while this loop runs;
            // playlist and audioService are read straight from the activity.
            AudioCacheService cacheService = Podcast36241.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean keepCacheFiles = StorageUtils.isStorageAvailable();
                boolean resumeDownloads = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty().
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    changed = false;
                    for (int idx = 0; idx < numItems && !isCancelled(); idx++) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(keepCacheFiles && isCachedFilePresent(cacheItem.key))) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For example, an unpinned entry in state DOWNLOADED whose
                                    // file exists is pinned and counts as a change; if the file is
                                    // missing, it drops back to NONE.
                                    if (keepCacheFiles && isCachedFilePresent(cacheItem.key)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For example, with the service paused on this playlist's current
                            // item, setStatus marks that item PAUSED whether or not the cache
                            // already contained it.
                            if (playingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState newStatus;
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(url, newStatus);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int numItems = playlist.size();
                    changed = false;
                    for (int idx = 0; idx < numItems && !isCancelled(); idx++) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // continue skips the change flag for entries that already
                                    // match their files.
                                    if (keepCacheFiles && isCachedFilePresent(cacheItem.key)) {
                                        continue;
                                    }
                                    cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCacheFiles && isCachedFilePresent(cacheItem.key)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
