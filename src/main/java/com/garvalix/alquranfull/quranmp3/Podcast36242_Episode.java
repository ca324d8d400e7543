/*
 * Shows one episode of a podcast playlist and drives its playback through a bound AudioService and
 * its download and cache state through a bound AudioCacheService. onStart takes the playlist from
 * Podcast36242_PlaylistManager, loads the track by index, binds both services and registers three
 * local broadcast receivers; onStop saves the cache, unbinds and unregisters all of them.
 * loadTrack fills the views and sets trackIndex, and clicks, options items and context items turn
 * into direct service calls or start-service intents. Broadcasts from the services update the seek
 * bar, status text, play and pause buttons and menu items, but only when they concern the shown
 * track, matched by playlist and trackIndex or by URI. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by all of this, and both service references can be
 * null before a connection arrives and after onStop.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Lifecycle, menu and toolbar hooks below override AndromoActivity; the service references, bind
 * flags and receivers are set in onStart or by the connections and cleared together in onStop.
 */
public class Podcast36242_Episode extends AndromoActivity {

    /**
     * Static, so every instance of this screen shares one checker; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate looks it up by class name; loadTrack uses it only to build the
     * analytics event label.
     */
    int podcastId = -1;
    /**
     * With true, onCreateOptionsMenu pins the share item to the toolbar with its icon; with false
     * it removes the item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Replaced on every onStart by the stored preference; the play button and context item 15 use
     * it, while context item 14 passes STREAM instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested turns
     * true before bindService, so a second onStart before the connection arrives does not bind a
     * second time; onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * May end up being the service's own Playlist instance, because the connection swaps it in
     * when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown; only loadTrack changes it, and only for an index whose item
     * exists. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private ProgressBar downloadProgress;
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private View buttonsView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeVisible;
    /**
     * Created with the activity, so its delayed runnables run on the thread that built it; the
     * DELETED handler uses it to restore the status text later.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Static and true, so onPrepareOptionsMenu and onCreateContextMenu may offer download items
     * whenever the other conditions hold.
     */
    private static boolean downloadEnabled = true;
    /**
     * Starting value only; applyThemeColor replaces it with the passed colour or with the toolbar
     * theme's text colour when that theme attribute resolves.
     */
    private int textColor = -0x20000001;
    private int toolbarColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives the AudioService once binding completes and reconciles the activity's playlist with
     * the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference yields null the method returns at once and serviceBound stays
            // false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            serviceBound = true;
            // The service is known now, so the seek bar, time labels and buttons can be synced to
            // its position and state.
            setupSeekBar();

            // If we don't have a loaded playlist and the service has one for this activity, use it.
            if (playlist == null) {
                // The service's playlist is adopted only when it is non-empty, uses player type 2
                // and was registered by this class: either its className equals this class name or
                // this class name contains its classNameFragment. Otherwise the screen stays empty
                // until something loads a playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2 &&
                        (getClass().getName().equals(servicePlaylist.className) || getClass().getName().contains(servicePlaylist.classNameFragment))) {
                    playlist = servicePlaylist;
                    // Shows the track the service is currently on in the adopted playlist.
                    loadTrack(playlist.getCurrentIndex());
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds no tracks, so it is handed this playlist and player type 2
                // without starting any playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // keep the two copies in sync
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // Reached only when the service holds a different playlist that is not
                    // preparing, playing or paused, so active playback from another playlist is
                    // never replaced.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can now compare against the
                // bound service.
                supportInvalidateOptionsMenu();
                // When the shown track is the service's current one and the service is paused,
                // stopTimeBlink runs, which starts the blink timer so the current time flashes.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // the service is paused on this item
                    AudioItem activityCurrent = playlist.getCurrentItem();
                    if (activityCurrent != null && activityCurrent.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            }
        }

        // The binding was lost without an unbind; the flag and reference are cleared so no later
        // call reaches a dead service.
        public void onServiceDisconnected(android.content.ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the AudioCacheService, loads the cache data files and refreshes status, saved
     * position and cache menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set even when the reference is null, so onStop still unbinds this connection.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // selectFile runs before loadAndMerge on every use; onStart repeats the same pair
                // when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36242_cache.dat");

                // Refresh the status and, if this track isn't the one playing, its saved position.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // When the service is playing this very track its live position is
                        // authoritative, so the saved cache position is restored only otherwise.
                        boolean isActuallyPlaying = (audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex) ? true : false;
                        if (!isActuallyPlaying) restoreProgress(item.uri);
                    }
                    // The cache state is readable now, so download, cancel and delete items can
                    // get their right visibility.
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time view; the timer's start and stop calls are made by
     * stopTimeBlink and startTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it plays; setupSeekBar posts the first
     * run and each run posts the next on the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean activityOfService = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
                // The bar moves only when the service plays this playlist at this index; with the
                // service on index 3 and trackIndex 5, nothing is drawn, yet the loop keeps going
                // while it plays.
                boolean isThisTrackPlaying = (activityOfService && audioService.trackIndex == trackIndex) ? true : false;
                if (isThisTrackPlaying) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                // A paused service ends the loop; the next Playing state calls setupSeekBar, which
                // posts it again. A null seek bar after onStop also ends it at the top check.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first so the content view exists before the findViewById
        // calls below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36242_activity_title);

        // Inflates the episode controls into the music_controls stub; if inflation gives no view
        // the stub is hidden instead.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated layout with the id it declares itself.
            controls.setInflatedId(View.NO_ID);
            // NO_ID on the stub keeps whatever id the inflated layout declares, so views found
            // later by their own ids are the inflated ones.
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button gets a click listener and is registered for the context menu, so a long
        // press opens the menu built in onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The surrounding buttons area also opens the context menu; updateControls later points
        // its click listener at play or pause.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Looks the index up by this podcast's class name; the result goes only into the analytics
        // label in loadTrack.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36242");
        }

        // The restored index is loaded at once only if a playlist is already present; otherwise
        // onStart loads it because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }

        // With a playlist but no track yet, the TRACK_INDEX extra picks the track; a missing extra
        // gives -1 and loadTrack ignores it.
        if (playlist != null && trackIndex == -1) {
            Intent startingIntent = getIntent();
            if (startingIntent != null) {
                int initialTrack = startingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36242_PlaylistManager.getLoadedPlaylist();
                loadTrack(initialTrack);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replacing the stored intent makes a later onStart read the new TRACK_INDEX; the current
     * manager playlist replaces the old one only when it is non-null.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast36242_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) playlist = loadedPlaylist;

            int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (initialTrack != -1) loadTrack(initialTrack);
        }
    }

    @Override
    public void onStart() {
        // Order matters: playlist and track first, then preferences, service binding, receivers
        // and finally the seek bar, which needs the playlist and track.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast36242_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A track already shown or restored from the bundle takes priority over the intent
            // extra, so returning to this screen keeps the same episode.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (initialTrack != -1) loadTrack(initialTrack);
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the audio service if needed; playback itself is
        // started later by startAudioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Reached when a bind is already pending or held; if the service is connected, the
            // cache files are reloaded just as onServiceConnected does.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36242_cache.dat");
            }
        }

        // onStop unregisters and nulls each receiver, so every start registers one fresh receiver
        // per service; all three are local broadcasts within this app.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Service connections are reported after onStart returns, so on a fresh start audioService
        // is null here and only the seek bar is looked up; onServiceConnected calls this again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before audioCacheService is nulled below so the cache can still be saved through
        // the live reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding only when bound; the bind-request flag is reset too, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the lazy getters find the views again on the next start; a null seek bar also
        // stops the progress loop.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which loads the track or leaves the index for onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * "Go to current" shows only when the service plays this playlist, its current index is set
     * and differs from the shown one; service on track 2 while track 4 is shown makes it visible.
     * Download, cancel and delete follow cache status of the shown URI, and all three hide while
     * the cache service is unbound.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean activityOfService = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(activityOfService && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four item references are kept so later update methods can change visibility without
        // rebuilding the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            // Opens the podcast preferences, where the default play mode read in onStart is set.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Builds "title (author, album, date) uri" from whatever parts are non-empty, e.g.
            // title "Ep 1" with only an author "A" gives "Ep 1 (A) uri". The date is added only
            // when DateParser can parse it, so a date-only item with an unparsable date gives "Ep
            // 1 () uri".
            case R.id.share:
                String shareTitle = "";
                String podcastTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareTitle = audioItem.title;

                        String author = audioItem.artist;
                        String description = audioItem.album;
                        String publishedDate = audioItem.date;

                        boolean canShowAuthor = author != null && author.length() > 0;
                        boolean canShowDescription = description != null && description.length() > 0;
                        boolean canShowDate = publishedDate != null && publishedDate.length() > 0;

                        // Within the parentheses the first present part has no leading comma and
                        // each later part is prefixed with ", ".
                        if (canShowAuthor || canShowDescription || canShowDate) {
                            shareTitle += " (";
                            if (canShowAuthor) {
                                shareTitle += author;
                                if (canShowDescription) {
                                    shareTitle += ", " + description;
                                }
                                if (canShowDate) {
                                    Date parsedDate = DateParser.parse(publishedDate);
                                    if (parsedDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (canShowDescription) {
                                shareTitle += description;
                                if (canShowDate) {
                                    Date parsedDate = DateParser.parse(publishedDate);
                                    if (parsedDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime (this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (canShowDate) {
                                Date parsedDate = DateParser.parse(publishedDate);
                                if (parsedDate != null) {
                                    shareTitle += DateUtils.formatDateTime (this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            shareTitle += ")";
                        }
                        shareTitle += " ";
                        shareTitle += audioItem.uri;
                    }
                } else {
                    // With no playlist only the screen title is shared; with a playlist but no
                    // item at trackIndex the shared title stays empty.
                    shareTitle = podcastTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;

            // Loads whatever the playlist marks as current; a current index of -1 gives a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        loadTrack(trackIndex);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Rewinds the service to 0 and zeroes the saved progress of the playlist's current
            // item, which need not be the shown one; the bar is reset only when the shown track is
            // the one the service is on.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;

            case R.id.download:
                // user explicitly downloaded, so don't autoplay
                if (audioCacheService != null) {
                    // With the service bound the download is queued directly; otherwise a DOWNLOAD
                    // intent with autoplay false starts the service to do it.
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // STOP is sent only while the service holds this playlist, so playback from another
            // screen is left alone.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Item ids are the ones added by onCreateContextMenu; download, stop, rewind and delete repeat
     * the options menu logic.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // context menu item ids are the ones added in onCreateContextMenu
        switch (item.getItemId()) {

            case 14:
                // fall through

            case 15:
                // Item 14 always streams; item 15 falls through and uses the preferred player
                // type.
                PlayerType target = (item.getItemId() == 14) ? PlayerType.STREAM : playerType;
                startPlayback(target);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast36242");
                return true;

            case 16:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 12:
                // user explicitly downloaded, so don't autoplay
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Download and play: the pending intent built for this track is handed to the cache
            // service, or put in the DOWNLOAD intent, so playback can start once the file arrives.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code keeps this pending intent from being matched with one
                        // created earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast36242.buildPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast36242");
                    }
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Items are offered only when the cache service is bound and a playlist exists; otherwise the
     * menu has just its header. Tracks that cannot be cached get play, pause and stop; cacheable
     * ones get download, cancel, stream, pause and stop; rewind and delete are added in both
     * cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Cacheable means a remote item that is not cached yet; local, asset and already
            // cached items take the playback branch.
            boolean canCache = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile());

            // Item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
            // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
            if (!canCache) {
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download items appear only when canDownload allows it, which excludes queued,
                // downloading, downloaded and playing files.
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                CacheItem.CacheState status;
                // status is assigned in the first comparison; short-circuit evaluation guarantees
                // it is set before the later comparisons read it.
                boolean canStream = audioCacheService != null &&
                        (status = audioCacheService.getStatus(currentFile)) != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered when the bar shows any position above 0; delete whenever the file
            // is cached.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base call, so the screen closes whatever the base back handling
        // does.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36242_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * background -1 leaves the control and header backgrounds unchanged; the text colour is
     * applied either way, with -1 again meaning "take it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(text);
    }

    /**
     * -1 resolves the colour from the toolbar theme attribute; if that attribute does not resolve,
     * the colour kept from before is used. The colour then tints the play and pause images with
     * SRC_IN and recolours the five text views.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(this.textColor);
    }

    /**
     * Starts the blink timer, so the current-time view alternates visibility; called for the
     * Paused state.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and leaves the current-time view visible; needs the view to exist,
     * since otherwise nothing happens.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar each call and acts only with a bound service. If the service has this
     * track prepared the bar takes the service's duration and position; otherwise it shows the
     * cache's saved position for the shown item. It then installs the drag listener and sets the
     * buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean activityOfService = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
            boolean isThisTrackPlaying = (activityOfService && audioService.trackIndex == trackIndex) ? true : false;

            // Durations and positions are in milliseconds; loadTrack sets the same scale, e.g. a
            // 90 s item gives a max of 90000.
            if (audioService.isPrepared() && activityOfService && isThisTrackPlaying) {
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int total = audioService.getDuration();
                String timetotal = "0:00";
                if(total > 0){
                    timetotal = TimeFormatter.formatMillis(total);
                }
                setTimeTotal(timetotal);

                // Starts the once-a-second position loop only while the service is actually
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not playing this track: a saved position of 0, or no cache service, leaves the
                // bar at 0.
                AudioItem item = null;
                if(this.playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service is sought only when it is on this track,
                    // but the position is always saved in the cache, so a drag while stopped sets
                    // where startPlayback will begin via getSavedProgress.
                    if (fromUser && audioService != null) {
                        boolean activityOfService = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
                        boolean isThisTrackPlaying = (activityOfService && audioService.trackIndex == trackIndex) ? true : false;
                        if (isThisTrackPlaying) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // make sure the buttons' image state is valid
            updateControls(audioService.isPlaying() && activityOfService && isThisTrackPlaying);
        }
    }

    /**
     * A null or empty value never matches, so broadcasts without a file and screens without a
     * loaded item are ignored.
     */
    private boolean isCurrentFile(String test) {
        return (test != null && test.length() > 0 && test.equals(getCurrentFile()));
    }

    /**
     * The shown item's URI, or an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentFile = audioItem.uri;
            }
        }
        return currentFile;
    }

    /**
     * Treated as not downloading when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String forUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(forUri);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String forUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(forUri);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Allows download unless the file is queued, downloading, downloaded or playing; NONE, PAUSED
     * and other states allow it, and an unbound service denies it.
     */
    private boolean canDownload(String forUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(forUri);
        return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Falls back to NONE when unbound, which loadTrack then treats as not downloading.
     */
    private CacheItem.CacheState getCacheStatus(String forUri) {
        if (audioCacheService != null) return audioCacheService.getStatus(forUri);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons area does what the
     * visible button does.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing for a missing playlist or an index without an item, so trackIndex keeps its old
     * value. Otherwise it sets trackIndex, fills title, position, date and description, refreshes
     * cache status, download bar, duration and saved position, and then updates menu items and
     * playback UI.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String trackTitle = item.title;
                String trackDescription = item.description;
                String trackDate = "";

                // A parsable date becomes an abbreviated relative span measured in minutes against
                // now; an unparsable one is shown as stored.
                if (item.date != null && item.date.length() > 0) {
                    Date realDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (realDate != null) {
                        int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
                        trackDate = DateUtils.getRelativeTimeSpanString(realDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
                    } else {
                        trackDate = item.date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) textView.setText(trackTitle);

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The count is 1-based: index 0 in a 12-item playlist shows as (1, 12) in the
                    // x_of_y format.
                    String trackProgress = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackProgress);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (trackDate != null && trackDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(trackDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description string; an empty one is shown as
                // empty.
                if (textView != null)
                    textView.setText((trackDescription == null) ? getString(R.string.no_description) : trackDescription);

                TextView label = (TextView)findViewById(R.id.artist_heading);
                View dividerView = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                String trackAuthor = "";

                if (trackAuthor.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackAuthor);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                // The download progress bar is kept only while the status is DOWNLOADING, so a bar
                // from an earlier track disappears.
                refreshCacheStatus(item.uri);
                CacheItem.CacheState status = getCacheStatus(item.uri);
                if (status != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();

                // item.duration is in seconds, so 125 gives a total of 2:05 through formatSeconds
                // and a bar maximum of 125000 milliseconds.
                if (item.duration > 0) {
                    setTimeTotal(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
                }

                restoreProgress(item.uri);

                // Menu and playback UI are refreshed last because they read trackIndex and the
                // status set above.
                updateGoToCurrentItem();
                updateCacheMenuItems();
                updatePlaybackUi();

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" +
                        AppUtils.getActivityName(this, podcastId) + ")", "Show Track", trackTitle);
            }
        }
    }

    /**
     * Hands this playlist to the service, then chooses a path by item type and cache state. Local
     * and asset items, cached items and stream mode send a PLAY intent that seeks to the bar's
     * position. Live streams and non-remote items stop here, and otherwise a download with
     * autoplay is queued.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // The service must hold this playlist before PLAY, because the intent carries only a track
        // index into it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) return;

        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The position is taken from the bar, which may hold a dragged or restored value, and
            // is written back to the cache so both agree.
            int progress = getSavedProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, progress);
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);

            return;
        }

        // Live streams and non-remote items that are neither local nor asset get no action from
        // this method.
        if (item.isLiveStream() || !item.isRemote()) return;

        if (audioCacheService != null) {
            // Cached remote files play from the cache; the status reads STREAMING only when the
            // service is already streaming this same file.
            if (audioCacheService.isCached(item.uri)) {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int progress = getSavedProgress();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                audioCacheService.setProgress(item.uri, progress);
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);

                return;
            } else if (playerType == PlayerType.STREAM) {
                // Stream mode plays the remote file without caching it first; the status reads
                // PLAYING only when the service is already playing this file locally.
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int progress = getSavedProgress();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                audioCacheService.setProgress(item.uri, progress);
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
            } else if (!canDownload(item.uri)) {
                // Files already queued, downloading, downloaded or playing are not queued again.
                return;
            } else {
                // Download mode: the saved position is stored before queuing, so the autoplay
                // started after the download resumes there.
                String fromUri = item.uri;
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!StorageUtils.isStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                audioCacheService.setProgress(item.uri, getSavedProgress());
                // downloadFile returning false is the only failure reported, as a toast.
                if (!audioCacheService.downloadFile(fromUri, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else {
            // Without the cache service a remote item can be neither streamed nor downloaded here,
            // so the user gets an error toast.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * startService keeps the audio service running beyond the binding; binds when not yet bound,
     * otherwise refreshes the seek bar at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Pauses only when the service is playing this track of this playlist. The cache status is set
     * to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean activityOfService = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isThisTrackPlaying = (activityOfService && audioService.trackIndex == trackIndex) ? true : false;
            if (isThisTrackPlaying) {
                String currentFile = getCurrentFile();
                if (audioCacheService != null) audioCacheService.setStatus(currentFile, CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Skips ids already present, so an id is added at most once even when two branches ask for it.
     */
    private void addMenuItem(ContextMenu menu, int item, int title) {
        if (menu.findItem(item) == null) {
            menu.add(0, item, 0, title);
        }
    }

    /**
     * Computes each item's visibility from the cache state and changes only those that differ; the
     * options menu is rebuilt once, and only if something changed. With no cache service or
     * playlist all three items are hidden.
     */
    private void updateCacheMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean needsMenuInvalidation = false;
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile());

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canCache && canDownload(currentFile);
                if (wasVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsMenuInvalidation = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // The cancel item here needs the DOWNLOADING state; onPrepareOptionsMenu applies
                // its own rule when the menu is rebuilt.
                boolean shouldBeVisible = canCache && isDownloading(currentFile);
                if (wasVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsMenuInvalidation = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (wasVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsMenuInvalidation = true;
                }
            }
            if (needsMenuInvalidation) supportInvalidateOptionsMenu();
        } else {
            boolean needsMenuInvalidation = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsMenuInvalidation = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsMenuInvalidation = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsMenuInvalidation = true;
            }
            if (needsMenuInvalidation) supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the bound service holds this same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True while the service is on this playlist and this index, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingThisTrack() {
        boolean activityOfService = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
        boolean isThisTrackPlaying = (activityOfService && audioService.trackIndex == trackIndex) ? true : false;
        return isThisTrackPlaying;
    }

    /**
     * Compares against the playlist's own current index, which "go to current" uses to hide itself
     * when already there.
     */
    private boolean isCurrentPlaylistTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Milliseconds shown by the bar, or 0 when there is no bar.
     */
    private int getSavedProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Maps a service state for the shown track onto the UI. Playing restarts the seek bar loop,
     * keeps the time visible and shows the cache state if it has one. Paused makes the time blink,
     * Stopped resets the position, and Preparing shows "buffering" only for a remote, uncached
     * item.
     */
    private void onAudioStateChanged(AudioService.PlaybackState state) {
        updateControls(state == AudioService.PlaybackState.Playing ? true : false);
        // Cache state wins over PLAYING, so a downloaded file shows its cache label while playing.
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            // stopTimeBlink starts the blink timer, so a paused track's time flashes.
            stopTimeBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped playback shows 0:00 and a full bar reset, with the status blank unless the
            // cache has a state.
            resetProgress();
            startTimeBlink();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Local or cached items start without buffering, so no message is shown for
                    // them.
                    if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Stores the new status, together with the live position when the service plays this track, so
     * progress and status are saved in one call.
     */
    private void updateCacheStatus(String fileToUpdate, CacheItem.CacheState newStatus) {
        if (fileToUpdate != null && audioCacheService != null && playlist != null) {
            int pos = -1;
            if (isPlayingThisTrack()) {
                pos = audioService.getPosition();
            }
            if (pos != -1) audioCacheService.setProgressAndStatus(fileToUpdate, pos, newStatus);
            else audioCacheService.setStatus(fileToUpdate, newStatus);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing entry leaves the bar and label as
     * they are.
     */
    private void restoreProgress(String forUri) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(forUri);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setTimeCurrent(TimeFormatter.formatMillis(pos));
            }
        }
    }

    /**
     * Looks the seek bar up again after onStop has cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Also resets the label when the bar cannot be found, so the time never shows a stale value.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Visible when the service plays this playlist at another index; only a change triggers a menu
     * rebuild.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            boolean wasVisible = goToCurrentItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentPlaylistTrack());
            if (wasVisible != shouldBeVisible) {
                goToCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the service's current state with the same rules as onAudioStateChanged; loadTrack
     * calls it so a newly shown track reflects playback at once. Nothing happens while unbound.
     */
    private void updatePlaybackUi() {
        if (audioService == null) return;
        updateControls(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Views are looked up lazily and cached; a missing view makes these setters do nothing.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(text);
    }

    /**
     * STOPPED and READY blank the status line; every other state shows the label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free text such as "buffering", error messages and byte counts goes here instead of a state
     * label.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible while current is below max: 512 of 2048 shows the bar, 2048 of 2048 hides it.
     */
    private void updateDownloadProgress(int currentProgress, int maxProgress) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(maxProgress);
            downloadProgress.setProgress(currentProgress);
            downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the old text.
     */
    private void refreshCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState newStatus = audioCacheService.getStatus(fromUri);
            setStatusText(newStatus);
        }
    }

    /**
     * Returns the cache's state for the URI unless it is NONE or the service is unbound, in which
     * case the given default is used.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState serviceState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (serviceState != CacheItem.CacheState.NONE) {
            return serviceState;
        }
        return defaultState;
    }

    /**
     * Handles state, position, track and error broadcasts from the audio service while this screen
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // Acts only on player type 2, and only when the broadcast item is the playlist's
                // current item and that item is the shown track; valueOf needs newState to be the
                // exact name of a PlaybackState constant.
                if (playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    onAudioStateChanged(AudioService.PlaybackState.valueOf(newState));
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    // A state change for any other track or player leaves this screen showing an
                    // idle track: position 0, play button, steady time.
                    resetProgress();
                    updateControls(false);
                    startTimeBlink();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and are saved in the cache, so
                // the position survives leaving the screen.
                String fromFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(fromFile)) {
                    int pos = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.formatMillis(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromFile, pos);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only while it plays this playlist and
                // the index differs from the shown one.
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) loadTrack(newTrackIndex);
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; the broadcast is not matched to any file.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts; every branch acts only when the broadcast URI or file
     * equals the shown item's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast36242_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) updateCacheMenuItems();
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Shows "deleted" now and after 4500 ms restores a status from playback state
                    // or cache state, and refreshes the menu items.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused()) setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null) setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, alongside the temporary status message.
                    Toast.makeText(Podcast36242_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusRaw = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusRaw != null) {
                        // STATUS must be the exact name of a CacheState constant for valueOf; a
                        // null status is ignored.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusRaw);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown item's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long currentBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" message and a progress bar; an unknown total
                    // of 0 gives only the downloaded amount.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are turned into int kilobyte values, since the
                        // ProgressBar takes ints; the bar hides itself once they are equal.
                        updateDownloadProgress(TimeFormatter.toKilobytes(currentBytes), TimeFormatter.toKilobytes(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Plays with the preferred player type, so the same tap either streams or downloads first
     * depending on the setting.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36242");
        }
    }

    /**
     * Pauses only when the service is on this track; pausePlayback ignores the tap otherwise.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }
}
