/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound audio service and
 * downloads through a bound audio-cache service. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds and unregisters them, so the list reacts to
 * service events only while it is visible. The playlist is built directly from string-array
 * resources or, when expandable, obtained from a playlist manager service that loads, expands and
 * saves it as JSON and reports back by broadcast. Long-press menus encode the chosen action in
 * each entry's group id and the track in its item id, and the handler routes play, download,
 * delete, track info and ringtone requests to the services. State shared across callbacks, such as
 * the pending ringtone request and the track info dialog fields, is kept in fields and carried
 * through the instance state bundle.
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
 * Registers itself as PlaylistAdapter's item-click and context-menu listener: refreshAdapter
 * passes this activity to the adapter, row taps come back through onItemClick, and long presses
 * come back through onCreateItemContextMenu, whose choices are then handled in
 * onContextItemSelected.
 */
public class Podcast11066 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this activity because it is static; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Read by onCreateItemContextMenu: when false, the download and download-and-play entries are
     * left out for remote, uncached tracks, while cancel, stream, pause, stop and rewind are still
     * offered.
     */
    private static boolean downloadOptionsEnabled = true;

    protected RecyclerView recyclerView;
    /**
     * Shared by saveScrollState and restoreScrollPosition, which record and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist the list shows. It is replaced by the service's own copy when the service
     * already plays the same playlist, and by the playlist manager's result after a load or
     * expansion; many handlers treat null as no playlist yet.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. It stays null until the
     * bind completes, so every handler that talks to the player checks it first.
     */
    private AudioService audioService;

    /**
     * Set when the cache service binds and reset to null in onStop. The download and delete
     * context-menu actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled in onStop, so every visible period holds one registration
     * of each.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this app's process; all four receivers are registered and
     * unregistered through this one instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The most recently started PlaylistCacheTask; onStop cancels it and clears the reference.
     */
    private PlaylistCacheTask loadTask;

    /**
     * cacheServiceStarted is set as soon as onStart starts and binds the cache service, so a
     * second onStart before the connection arrives does not repeat that; cacheServiceBound turns
     * true in onServiceConnected. onStop resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Ringtone request waiting on a permission: the type is 1 for ringtone, 2 for notification and
     * 3 for alarm, matching the context-menu groups, and the position is the track index. Both use
     * -1 for nothing pending and are reset after each permission result.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused for the shuffle and repeat messages, so a quick run of taps changes the
     * text of the toast already on screen instead of queueing several.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastProgress = -536870913;

    /**
     * audioServiceBinding turns true when bindService is called and audioServiceBound when the
     * connection arrives; onStart checks both so it does not bind a second time while a bind is
     * still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Ids of the managed dialogs passed to showDialog and received by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Gate the ringtone, notification and alarm entries in onContextItemSelected (groups 1, 2 and
     * 3); a selection in a group whose flag is false does nothing.
     */
    private boolean ringtoneSettingPending = false;
    private boolean notificationSettingPending = false;
    private boolean alarmSettingPending = false;

    /**
     * Gates the per-track share entry (group 4) both when the context menu is built and when it is
     * handled.
     */
    private boolean shareEnabled = true;

    /**
     * Chooses in onCreateOptionsMenu between showing the share item as an always-visible action
     * and removing it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * -1 means not resolved yet, and onCreate then reads it from AppUtils. It is also passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Flipped by blinkScheduler after each tick, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Looked up lazily with findViewById the first time a position is shown.
     */
    private TextView currentTimeView;
    /**
     * trackTitleView is set to null in onStop and playTrack and seekBar in onStop, so the next use
     * looks the view up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * When true, the first track is played as soon as the audio service and the adapter are ready;
     * onCreate starts it at false and each auto-play path clears it.
     */
    private boolean needsAutoStart;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedOnConfigChange;

    /**
     * Whether the track resources must be expanded by the playlist manager service. It picks the
     * load-and-expand path in onCreate, triggers a save in onStop and a reload in onRestart, and
     * is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * While true the refresh action stays in the options menu; it follows playlistExpandable and
     * is kept in the instance state.
     */
    private boolean refreshNeeded;

    /**
     * Set when the spinner is asked for before the refresh item exists; onCreateOptionsMenu then
     * shows the spinner, and showRefreshSpinner clears the flag once it is attached.
     */
    private boolean progressWhenReady;

    /**
     * The refresh item from the last onCreateOptionsMenu, or null when that menu had no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Track info dialog state. Every field here is written to the instance state bundle and
     * restored in onCreate, so the dialog comes back with the same text and scroll offset after a
     * configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null from the context-menu selection until
     * showTrackInfo or a cancel clears it, and it is saved as a Parcelable.
     */
    AudioItem trackInfoItem;

    /**
     * Whichever background task is fetching track info, kept so a cancel of the progress dialog or
     * onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A live stream whose uri equals this value skips the metadata download and goes straight to
     * showTrackInfo with an empty result. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either when the audio service connects or in refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text shown by setTrackTitle, saved so an error message survives a configuration change.
     */
    private String statusText;
    private int toolbarSwatch;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; background listeners use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display when the activity was created, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Order matters here: the views are found right after super.onCreate, the saved state is read
     * before deciding how the playlist is obtained, and the adapter is created only on the direct
     * path; the expandable path gets its playlist later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11066_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes in the adapter do not change the RecyclerView's own size, so it can skip
        // a full layout pass on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        // Both flags record whether a track info dialog or a pending info fetch is being restored;
        // they decide the maximum age passed to loadPlaylist below.
        boolean hasShownQuestion = false, hasGotInfo = false;

        // Keys read here must match the ones written in onSaveInstanceState exactly, including
        // their spelling, or the value silently reads as null, false or 0.
        if (savedInstanceState != null) {
            hasShownQuestion = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasShownQuestion;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasGotInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored error or status text is shown again at once and kept in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra asks for a specific track to start once the service is bound; a
        // missing extra reads as -1, meaning no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoStart = false;

        // While the manager service is still loading or expanding, no new request is sent, because
        // its result arrives later as a broadcast. On a fresh start the expandable flag is still
        // computed here, and the spinner is shown only for an expansion.
        if (Podcast11066_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11066_track_types,
                        R.array.Podcast11066_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast11066_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Expandable track lists go through the manager service, which loads the saved JSON
            // first; other lists are built right here from the four parallel string arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11066_track_types,
                    R.array.Podcast11066_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist younger than a day is reused unless a track info dialog is being restored.
                long maxAge = (hasGotInfo || hasShownQuestion || showingTrackInfo) ?
                        0 : 86400000L;
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes PlaylistManagerReceiver call expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from the files, titles, descriptions and types arrays, which
                // are matched by index and so need the same order. The id, type, modes and episode
                // class match those set in expandPlaylist, so both paths give a playlist with the
                // same identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast11066/podcast_playlist_34";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Podcast11066_track_files,
                        R.array.Podcast11066_track_titles,
                        R.array.Podcast11066_track_descriptions,
                        R.array.Podcast11066_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11066_Episode";
                playlist = trackBuilder.build();

                // The adapter is created with whatever cache service is bound, normally none this
                // early; cacheServiceConnection attaches the cache snapshot when the service
                // arrives.
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Display.getRotation returns one of the Surface rotation constants.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Supplies audio_main as the layout; it must hold the recycler and ad container found in
     * onCreate and the time and title views found later.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves everything onCreate restores. The scroll offset is taken from the dialog's scroll view
     * only while it is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns "podcast_event", the lowercased word followed by "_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service, starts and binds the cache service and registers the four
     * receivers. onStop undoes each of these, so the activity follows service events only while it
     * is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent doubles as the binding intent and carries player type 2, the same value
        // this class writes everywhere it talks to the audio service.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // On the first start, or after onStop reset the flags, the cache service is started before
        // it is bound, so it keeps running on its own after onStop unbinds. BIND_IMPORTANT asks
        // the system to treat the service as being as important as this activity.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are reloaded in the same order as after a fresh bind,
            // first selecting the shared file and then merging this playlist's own file into it.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11066_cache.dat");
            }
        }

        // Cache events: finished downloads, status changes, items already cached, deletions, loads
        // of a cache file, cancels and errors.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Player events: state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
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

        // Results of setting a track as ringtone, notification or alarm sound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results from the playlist manager: load, failed load, save, expansion and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so restoreScrollPosition can bring it back after the
     * list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainedOnConfigChange = false;
    }

    /**
     * Marks a configuration change; the flag is cleared again in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart in a fixed order: the playlist is saved and the cache task cancelled while
     * the services are still bound, the adapter drops the cache snapshot before the cache service
     * is unbound, and the cache is asked to save before its reference is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to JSON, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast11066_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background pass reads both services, so it is stopped before they are unbound.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSnapshot(null);
        }

        // Called before the unbind below, while audioCacheService still holds the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Resetting cacheServiceStarted lets the next onStart start and bind the cache service
        // again.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // The views are dropped so the next lookup finds them again; progressUpdater stops posting
        // itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Stops a running track info fetch and drops the item and the service reference before the
     * base class tears the activity down.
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
     * Connection for the audio service. On connect it either hands this playlist to an idle
     * service or adopts the service's copy when it already plays the same playlist, then
     * reconciles the cache and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Case one: the service has no tracks, so it takes this playlist with player type
                // 2 and caching on. Case two: it already plays the same playlist, and this
                // activity uses the service's copy so index and playback state agree. Case three:
                // it plays another playlist, which is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already plays this playlist; adopt its copy.
                    playlist = servicePlaylist;

                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // With the player known, PlaylistCacheTask can now mark the current track as
                // playing, paused or streaming.
                loadTask = new PlaylistCacheTask();
                if (loadTask != null) {
                    loadTask.execute();
                }

                // An explicit AutoPlayTrack wins over needsAutoStart, and both are cleared so the
                // start happens once. Example: AutoPlayTrack 3 plays index 3, then autoPlayTrack
                // goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                } else if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track item reflects the new service state.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is reset; the service reference and the binding flag are left as
        // they are.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service. It loads the cache files, lets the player cache this
     * playlist when it is the one playing, gives the adapter the cache as its snapshot and runs
     * PlaylistCacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // selectFile comes before loadAndMerge; the LOADED broadcast for either file name then
            // runs another PlaylistCacheTask through AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11066_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setCacheEnabled(true);
                }
            }

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSnapshot(audioCacheService);
            }

            loadTask = new PlaylistCacheTask();
            if (loadTask != null) {
                loadTask.execute();
            }
        }

        // The adapter stops reading cache states; audioCacheService itself is only cleared in
        // onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSnapshot = null;

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label and then flips timeVisible, so two ticks
     * make one full blink. Nothing happens while the label has not been looked up.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the player position. A position of -1 means none is
     * known: the bar gets -1, which SeekBar clamps to 0, and the label reads 0:00. It reposts
     * itself on seekBar every 1000 ms only while the service is playing, so the loop ends on
     * pause, stop, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(currentTime));
                        }
                    } else {
                        seekBar.setProgress(currentTime);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reacts only while the audio service plays this activity's playlist, so events from another
     * playlist never touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change can move the play, pause or stream marker on any row, so the whole
            // list is rebound.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position extras are in milliseconds and a missing extra reads as 0; nothing is
                // updated while the seek bar is not set.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title text and are kept in statusText, so they
                // survive a configuration change.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles cache events for every playlist; only deletion and loading check whether the event
     * concerns this one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Row icons show cache states, so any status change rebinds the list.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // that is when indexOfUri is not -1.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast11066.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared cache file or this playlist's file start a new
                // reconciliation and rebind the list; loads of other cache files are ignored.
                String cacheName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (cacheName != null) {
                    if (cacheName.equals("audio_cache.dat") ||
                            cacheName.equals("Podcast11066_cache.dat")) {
                        loadTask = new PlaylistCacheTask();
                        if (loadTask != null) {
                            loadTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String errorMessage =
                        intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11066.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
     * Takes over the playlist the manager produced. LOADED and EXPANDED do the same work, except
     * that only LOADED saves it again, since the expansion was asked to save by itself, and only
     * EXPANDED hides the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service gets the new
                // playlist when it has none or plays the same one.
                boolean currentlyPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        currentlyPlaying = true;
                    }
                }

                // A loaded playlist restarts with repeat off and the activity's shuffle mode,
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Podcast11066_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current track over into the new list
                    // before the adapter shows it.
                    syncPlaylist(playlist);

                    refreshAdapter();
                    // Writes the reloaded playlist back through the manager, with the repeat and
                    // shuffle modes just set.
                    savePlaylist();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager could not provide a saved playlist, so the track resources are
                // expanded instead.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        currentlyPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Podcast11066_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner shown by expandPlaylist is taken down even when the manager returned
                // no playlist.
                hideRefreshSpinner();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, because
                // Enum.valueOf throws IllegalArgumentException otherwise; only ERROR_EXPANDING
                // needs handling here, by ending the spinner.
                String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        public PlaylistCacheTask() {}

        /**
         * Runs on a background thread and returns true when any cache entry changed, so
         * onPostExecute knows to rebind the list. Both service fields are copied once into locals,
         * since onStop can set audioCacheService to null on the main thread while the loop runs.
         */
        @Override
        protected final Boolean doInBackground(Object... ignored) {
            boolean result = false;
            final AudioCacheService audioCacheService = Podcast11066.this.audioCacheService;
            final AudioService audioService = Podcast11066.this.audioService;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageOK = StorageUtils.isStorageAvailable();
                boolean queueDownloads = StorageUtils.isStorageAvailable();

                // Without a player only files are checked. Example: a pinned entry whose file is
                // gone is unpinned; an unpinned DOWNLOADED entry whose file exists becomes pinned,
                // and one whose file is missing goes back to NONE.
                if (audioService == null) {
                    int numTracks = playlist.size();
                    // The loop stops early once the task is cancelled, for instance by onStop.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        if (audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean deleteFile = true;
                                // When storage is unavailable or the entry has no file name, the
                                // file counts as missing.
                                if (externalStorageOK && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(path);
                                    deleteFile = !file.exists();
                                }
                                if (deleteFile) {
                                    audioCacheService.setPinned(fromUri, false);
                                    result = true;
                                }
                            } else {
                                switch (cacheItem.state) {
                                    case DOWNLOADED:
                                        boolean deleteDownloadedFile = true;
                                        if (externalStorageOK && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            deleteDownloadedFile = !file.exists();
                                        }
                                        if (deleteDownloadedFile) {
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            audioCacheService.setPinned(fromUri, true);
                                        }
                                        result = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    // With a player, each track is also compared with the service's current item.
                    // When the service plays another playlist, an empty item stands in, so no
                    // track counts as current.
                    AudioItem currentItem = null;
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentlyPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean deleteFile = true;
                                if (externalStorageOK && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(path);
                                    deleteFile = !file.exists();
                                }
                                if (deleteFile) {
                                    audioCacheService.setPinned(fromUri, false);
                                    result = true;
                                }
                            } else {
                                switch (cacheItem.state) {
                                    case DOWNLOADED:
                                        boolean hasLocalFile = false;
                                        if (externalStorageOK && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                hasLocalFile = true;
                                            }
                                        }
                                        if (hasLocalFile) {
                                            audioCacheService.setPinned(fromUri, true);
                                        } else {
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Queued downloads are started again when storage is available, except
                            // for live streams and tracks that are not remote.
                            CacheItem.CacheState status = cacheItem.state;
                            if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // A track marked PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set to STOPPED.
                                boolean shouldUpdate = false;
                                if (!currentlyPlaying) {
                                    shouldUpdate = true;
                                } else {
                                    if (!isCurrentItem) {
                                        shouldUpdate = true;
                                    }
                                }

                                if (shouldUpdate) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track gets the player's live state: playing while streaming
                        // gives STREAMING, playing otherwise gives PLAYING, paused gives PAUSED.
                        // In any other player state the entry is left unchanged. This runs for the
                        // current track even when the cache has no entry for it.
                        if (currentlyPlaying && isCurrentItem) {
                            CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            audioCacheService.setStatus(fromUri, newState);
                            result = true;
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }

            return Boolean.valueOf(result);
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(Boolean refreshAdapter) {
            if (!isCancelled()) {
                if (refreshAdapter && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Back from a stop with an expandable playlist, the manager's status decides what happens:
     * EXPANDED runs a new expansion, SAVED reloads the JSON accepting a file up to 86400000 ms (24
     * × 60 × 60 × 1000) old, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11066_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager service to load the JSON playlist file no older than maxAgeMillis; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The same file name
     * is used by save, expand and the play intent's load intent.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.action.LOAD", null, this,
                Podcast11066_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11066_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent only carries the file name, so the playlist to save is handed over through
     * setCurrentPlaylist first, before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.action.SAVE", null, this,
                Podcast11066_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11066_playlist.json");
        Podcast11066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the same id, type, modes and episode class
     * as the direct path, then passes the four resource arrays for the service to fill it.
     * SAVE_AFTER_EXPANDING makes the service write the JSON itself. The spinner stays until an
     * EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11066_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast11066/podcast_playlist_34";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11066_Episode";

        Podcast11066_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11066_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11066_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11066_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11066_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11066_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Supplies the shuffle mode for newly built and reloaded playlists, and for the shuffle toggle
     * when there is no playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * The go-to-current-track item is visible only when the service plays this playlist and that
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enableGotoCurrentItem = false;

        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (currentlyPlaying && currentTrack != -1) {
                    enableGotoCurrentItem = true;
                }
            }

            menuItem.setVisible(enableGotoCurrentItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is either shown as an always-visible action or removed. The refresh item is kept, and
     * stored so the spinner can attach to it, only when refreshNeeded; a spinner requested earlier
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items that open a screen set intent, which is started after the switch; a selection not
     * marked handled goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.preferences: {
                handled = true;
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            // Repeat choices from the menu pass no message, so setRepeatMode shows no toast for
            // them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                // The service's playlist can be a different object, so its shuffle mode is set as
                // well when it plays this playlist.
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                break;
            }

            // Opens the episode screen at the service's current track. CLEAR_TOP reuses an episode
            // screen already on the back stack, and the playlist travels through the manager's
            // static current playlist rather than the intent.
            case R.id.goto_current_track: {
                handled = true;

                if (playlist != null && audioService != null) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentlyPlaying && currentTrack != -1) {
                        intent = new Intent(this, Podcast11066_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast11066_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Saves the list position first, since the expanded playlist rebuilds the adapter,
            // then starts an expansion.
            case R.id.refresh: {
                handled = true;
                saveScrollState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11066");

                break;
            }

            // Share text: with an active player, the now-playing text wrapped in listening_to
            // unless it equals the no_track string, followed by the playing item's uri; otherwise
            // the description of the playlist's current item; otherwise listening_to with the app
            // name. Example: now playing A with uri U gives listening_to(A), a space, then U.
            case R.id.share: {
                handled = true;
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                break;
            }

            // Sends the service its own stop action as a start command.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen opens
     * at the tapped track once the interstitial ad step is done, with the playlist handed over
     * through the manager.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast11066_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast11066_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
        }
    }

    /**
     * If the options menu has not been created yet there is no item to attach the spinner to, so
     * the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any spinner request that was still waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action. Both are set in
        // onCreateItemContextMenu, and the group numbers must stay in step with it.
        int position = item.getItemId();
        // A -1 item id is not one of this activity's track entries and goes to the base class.
        if (position != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. On Android
                // M and later the app first needs permission to write system settings; without it
                // the user is asked to open the settings screen, and the result returns through
                // onActivityResult with request code 50.
                case 1: {
                    if (ringtoneSettingPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationSettingPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmSettingPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares a text describing the chosen track, falling back to the app name when the
                // description is empty; a missing item or playlist gives an error toast.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeItem(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the fetch, and showTrackInfo later replaces it with the info dialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each pending intent gets a fresh request code from RequestCodes.
                                // Otherwise PendingIntent.getService could hand back an earlier
                                // intent for a different track.
                                int requestCode = RequestCodes.next();
                                // A null pending intent means the play intent could not be built,
                                // and the user is told the audio service could not start.
                                PendingIntent autoplayIntent =
                                        createPlayPendingIntent(this, playlist, position,
                                                audioItem.title, requestCode);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly with the autoplay
                                    // pending intent; otherwise the same request goes out as a
                                    // DOWNLOAD intent to AudioCacheService, which also starts that
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true,
                                                autoplayIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra(
                                                "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                                "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play",
                                            "Podcast11066");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Queues a plain download with no autoplay; live streams and tracks that are not
                // remote are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Stream and play both go through playTrack, which passes any saved progress as
                // the start offset.
                case 14:
                case 15: {
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11066");
                    break;
                }
                // Pause and stop apply only when the chosen track is the service's current track
                // of this playlist; the service then receives its own pause or stop action.
                case 16: {
                    boolean currentlyPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                currentlyPlaying = true;
                            }
                        }
                    }

                    if (currentlyPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    boolean currentlyPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                currentlyPlaying = true;
                            }
                        }
                    }

                    if (currentlyPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                // Rewinds to the start. For the service's current track the player seeks to 0 and
                // the saved progress is reset; for any other track only the saved progress is
                // reset, so playTrack later sends a start offset of 0. Example: saved progress
                // 120000 becomes 0.
                case 18: {
                    boolean updatePlayer = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updatePlayer = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updatePlayer = true;
                        }
                    }
                    if (updatePlayer) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file directly through a bound cache service, or with a DELETE
                // intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class; each handled group returns true below, even
                // when its action ended up doing nothing.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the per-track menu. Each entry's group id is the action and its item id the track
     * position, both read back in onContextItemSelected. Play and download entries need a bound
     * cache service; without it only track info and share are offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu parentMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            boolean currentlyPlaying = false;

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                parentMenu.setHeaderTitle(audioItem.title);
            } else {
                parentMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Tracks that are null, not remote, local or already cached get play, pause, stop,
                // rewind and delete entries as their state allows; remote uncached tracks get
                // download, cancel, stream, pause, stop and rewind entries instead.
                if (audioItem == null || !audioItem.isRemote() || audioItem.isLocal() ||
                        audioCacheService.isCached(audioItem.uri)) {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                currentlyPlaying = true;
                            }
                        }
                    }
                    // The state is taken from this activity's playlist, which is the service's own
                    // copy when onServiceConnected adopted it.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Example: the current track while paused gets Play, Stop because the state is
                    // not Stopped, and Rewind when the position is above 0, but no Pause.
                    if (!currentlyPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
                        parentMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (currentlyPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            parentMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            parentMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            parentMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // A track that is not current offers rewind when it has saved progress
                        // above 0.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            parentMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        parentMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }

                } else {
                    // Download is offered when the track is not queued, downloading, downloaded or
                    // playing; download-and-play is also left out while the track is streaming.
                    if (downloadOptionsEnabled) {
                        boolean showDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.uri);
                            if (cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING) {
                                showDownload = true;
                            }
                        }

                        if (showDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                parentMenu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            parentMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is running.
                    boolean canCancelDownload = false;
                    if (audioCacheService != null) {
                        boolean isDownloading = audioCacheService
                                .getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                        canCancelDownload = isDownloading;
                    }
                    if (canCancelDownload) {
                        parentMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.uri);
                        if (cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING) {
                            showStream = true;
                        }
                    }

                    if (showStream) {
                        parentMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // currentlyPlaying is computed the same way as in the other branch, here for
                    // the pause, stop and rewind entries.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                currentlyPlaying = true;
                            }
                        }
                    }

                    if (currentlyPlaying && audioService.isPlaying()) {
                        parentMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        parentMenu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            parentMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        parentMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Track info is added for every valid position; share only when enabled.
            parentMenu.add(6, position, 0, R.string.track_info);
            if (shareEnabled) {
                parentMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the stored fields
     * into the inflated view; for the progress dialog it starts the background fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                                    getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Each section (artist, album, year, stream status, description) has a
                    // heading, an underline and a text view; all three are hidden with GONE when
                    // the field is empty or null, so no blank section takes up space.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View underlineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView headingTextView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.GONE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.VISIBLE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setText(trackInfoArtist);
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    underlineView = trackInfoView.findViewById(R.id.album_line);
                    headingTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.GONE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.VISIBLE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setText(trackInfoAlbum);
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    underlineView = trackInfoView.findViewById(R.id.year_line);
                    headingTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.GONE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.VISIBLE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setText(trackInfoYear);
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    headingTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.GONE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.VISIBLE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setText(trackInfoShoutcast);
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    underlineView = trackInfoView.findViewById(R.id.description_line);
                    headingTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.GONE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (underlineView != null) {
                            underlineView.setVisibility(View.VISIBLE);
                        }

                        if (headingTextView != null) {
                            headingTextView.setText(trackInfoDescription);
                            headingTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position saved with the instance state.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            // Live streams download their stream metadata unless the uri matches lastBadHtml, in
            // which case an empty result is shown. Other items read their tags from an asset file
            // descriptor or from the stream uri; trackInfoTask holds whichever task runs so it can
            // be cancelled.
            case GET_TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            Downloader downloader = new Downloader(new Podcast11066TrackDownloadListener(this, audioItem));
                            trackInfoTask = downloader;
                            downloader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        Podcast11066TrackInfoListener listener = new Podcast11066TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFileName = audioItem.uri;
                                // Asset paths get the playlist folder as a prefix when one is set.
                                // Example: folder f and uri t.mp3 open f/t.mp3.
                                String customPrefix = playlist != null ? playlist.folder : null;
                                if (customPrefix != null && !"".equals(customPrefix)) {
                                    assetFileName = customPrefix + "/" + assetFileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the info dialog is shown through the main handler instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Podcast11066ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed with an error toast.
                    if (mainHandler != null) {
                        mainHandler.post(new Podcast11066ErrorRunnable(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Called once per dialog id until removeDialog discards it; onPrepareDialog fills in the
     * content each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not brought
                // back after a configuration change.
                dialogBuilder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;
            }
            case GET_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next showDialog creates it again. If no task is running the
                // dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If settings can now be written
     * and a request is pending, the flow continues with the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type (1, 2 or 3) passed to requestPermissions, mapped here
     * to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The pending values are cleared afterwards
     * for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Handles the player bar buttons. Play hands this playlist to the service when there is one;
     * previous and next go to the service only when it plays this playlist and otherwise move the
     * playlist's own cursor and rebind the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // Starts at the playlist's current index, or at track 0 when there is no
                        // playlist.
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", track);
                        startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                        startService(startIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast11066");
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(
                                new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(
                                new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL. The result goes to this playlist, to the service's copy when it
                // plays this playlist, and into a short toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();

                    String message = "";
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
                    if (isPlayingThisPlaylist()) {
                        audioService.getPlaylist().shuffleMode = shuffleMode;
                    }
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    toast.setText(message);
                    toast.show();

                    break;
                }

                // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF, and shows a toast naming the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * True only when there is a service reference, there is a playlist, and the service's playlist
     * is the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Can be called from a background listener: the task and item are cleared at once, and all
     * dialog work is posted to the main handler. The stored fields are set before showDialog so
     * onPrepareDialog sees the new values.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);

                    String titleText = "";
                    // With metadata, the title becomes the item title, a blank line and the song
                    // title, and a five-line status block lists online or offline, current and
                    // unique listeners, peak, maximum and bitrate. Without it only the item title
                    // is used and the status section stays empty.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String statusLine = result.getSongTitle();
                        if (statusLine.length() > 0) {
                            titleText = item.title + lineSeparator + lineSeparator + statusLine;
                        } else {
                            titleText = item.title;
                        }

                        statusLine = "";
                        // A non-zero status counts as online.
                        statusLine +=
                                getString((result.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        statusLine += lineSeparator;
                        statusLine += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);

                        statusLine += lineSeparator;
                        statusLine += getString(R.string.metadata_peak_listeners, result.peakListeners);

                        statusLine += lineSeparator;
                        statusLine += getString(R.string.metadata_max_listeners, result.maxListeners);

                        statusLine += lineSeparator;
                        statusLine += getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = statusLine;
                    } else {
                        titleText = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = titleText;

                    // Artist, album and year are cleared so onPrepareDialog hides them; the
                    // description comes from the item and the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri; otherwise true unless it equals lastBadHtml. Example: with lastBadHtml
     * null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setRingtone; any other
     * code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int code) {
        int resourceId = 0;
        switch (code) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + code);
            }
        }
        return getString(resourceId);
    }

    /**
     * Loads the banner into the same container as onCreate when the ad load was deferred.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    // Starts playback of the given track, binding to the audio service if needed.
    private void playTrack(int position) {
        // The index is set first so the adapter and the service see the chosen track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            // The item comes from the adapter; with no adapter, or no service yet, nothing is
            // started.
            audioItem = playlistAdapter.getItem(position);
        } else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", position);
            // Saved progress resumes the track. Example: progress 30000 sends SEEK_TO 30000; a
            // negative value sends no offset.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Forces the title view to be found again on its next use.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected completes the setup.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service plays a different
        // playlist, it keeps it and the method returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item there is still the item it
                    // plays; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: the service says index 4 but its playing item
                    // now sits at 6 in the new list, so index 6 becomes current.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or outside the list leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the player's state so the context menu can tell playing, paused and
                // stopped apart.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist and, if
     * bound, the cache. It then restores the scroll position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast11066));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the player is stopped, or paused on a different playlist,
            // so running playback is not cut off. The request is consumed even when it did not
            // play.
            if (autoPlayTrack >= 0) {
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (needsAutoStart) {
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            needsAutoStart = false;
        }
    }

    /**
     * Applies the mode to the service and this playlist, stores its enum name under REPEAT_MODE
     * with a synchronous commit, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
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
     * Stores the first fully visible row in this activity's private preferences, along with the
     * playlist's playback state and current index. NO_POSITION, as with an empty list, is stored
     * as 0.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int restorePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (restorePosition == RecyclerView.NO_POSITION) {
                restorePosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String listIndexLabel = "listIndex";
                    prefsEditor.putInt(listIndexLabel, restorePosition);

                    if (playlist != null) {
                        String playerStateLabel = "playerState";
                        prefsEditor.putString(playerStateLabel, playlist.playbackState.name());
                        String currentTrackLabel = "currentTrack";
                        prefsEditor.putInt(currentTrackLabel, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to 0 when none was stored; only listIndex is read back
     * here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            String listIndexLabel = "listIndex";
            int listIndex = prefs.getInt(listIndexLabel, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request first so it can be finished after an asynchronous permission
     * result. With storage permission the sound is set at once and the request cleared; without it
     * the user sees a rationale dialog when Android asks for one, or is asked directly.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        boolean permissionGranted =
                (ContextCompat.checkSelfPermission(this, Manifest
                        .permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending ringtone type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast11066.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // Requests the permission with the ringtone type as the request code.
                ActivityCompat.requestPermissions(Podcast11066.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Keeps the request pending and, after confirmation, opens the system screen that grants this
     * app write-settings access; the outcome arrives in onActivityResult with request code 50.
     * Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a track that is not a
     * live stream, and telephony for the ringtone type. Each failure ends with a toast; success
     * hands item, folder and type to SetRingtoneService. Example: on a device with PHONE_TYPE_NONE
     * a notification sound is still set, a ringtone is refused.
     */
    private void setRingtone(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    selectedItem = playlist.getItem(trackPosition);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with telephony.
                        if (isNonGsmPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android M there is no runtime check for writing settings, so it returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager also gives
     * true.
     */
    private boolean isNonGsmPhone() {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * True only for the MEDIA_MOUNTED state, meaning storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Flags are 0, so an existing pending intent with the same request code and an equal intent is
     * returned with its old extras; callers pass a fresh code from RequestCodes.
     */
    static PendingIntent createPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, the title when non-empty, and a pending
     * load intent for the saved playlist file.
     */
    private static Intent createPlayIntent(Context context,
            Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID",
                    playlist.id);
        }

        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11066_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
        }

        // Lets the service reload the playlist when it is started from the pending intent.
        Intent loadIntent =
                Podcast11066_PlaylistManager
                        .createLoadIntent(context, "Podcast11066_playlist.json");
        // This gets its own request code from RequestCodes, separate from the play intent's.
        PendingIntent pending = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pending);

        return intent;
    }

    /**
     * Reads the parent screens' class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The activity title doubles as the analytics title; the refresh and play handlers call it
     * before logging.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text as listening_to applied to "title (artist, album, date) uri", leaving
     * out empty parts; the date is parsed with DateParser and formatted in abbreviated form.
     * Without a title only the uri is used, and a null item gives an empty description. Example:
     * title T, album B, no artist or date, uri U gives "T (B) U".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            if (title != null && title.length() > 0) {
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the text for the instance state and shows it in the title view, looking the view up
     * only when it is not cached.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Keeps the toolbar swatch unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }
}
