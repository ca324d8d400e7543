/*
 * Plays one playlist track at a time with a fresh MediaPlayer per track, choosing for each track
 * the bundled asset, the file AudioCacheService has downloaded, or the remote address. Screens
 * bind it and call setPlaylist and the getters directly. PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * arrive as start intents from the screens and from the notification's buttons. Every state change
 * goes through setState, which mirrors the state into the playlist, broadcasts STATE_CHANGED,
 * records the play state in the download cache when enabled and refreshes the notification. A
 * static registry lets a PLAY intent name a playlist by id, and an unknown id has the playlist's
 * manager load it first.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the playlist that a screen hands over with setPlaylist, one MediaPlayer track at a time:
 * bundled assets, files downloaded by AudioCacheService and remote streams. Screens bind it, start
 * it with the actions below and follow it through local broadcasts. While it plays it shows a
 * notification with the track and its controls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * play moves Stopped to Preparing, and onPrepared moves Preparing to Playing. pause and the
     * resume case of play switch between Playing and Paused. stop, an error or the end of the list
     * return to Stopped.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Prefix of start intents, for example ACTION + "PLAY" as returned by getPlayAction().
     */
    private static final String ACTION = "com.garvalix.alquranfull.quranmp3.audio.action.";
    /**
     * Prefix of local broadcasts such as STATE_CHANGED.
     */
    private static final String BROADCAST = "com.garvalix.alquranfull.quranmp3.broadcast.";
    /**
     * Prefix of every intent extra this service reads or writes.
     */
    private static final String EXTRA = "com.garvalix.alquranfull.quranmp3.extra.";

    /**
     * Playlists by id, as the managers load them and the screens hand them over, so a PLAY intent
     * can name its playlist by PLAYLIST_ID.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /** The player type of the screen that handed the playlist over; 2 for the podcast screens. */
    public int playerType;
    /** The index of the current track in the playlist, -1 for none. */
    public int trackIndex = -1;
    /**
     * setState copies it into the current playlist, so screens sharing the playlist see it.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * The playlist that PLAY, NEXT and PREVIOUS act on; setPlaylist may replace it while the
     * player still holds a track of playerPlaylist.
     */
    private Playlist playlist;
    /** The playlist whose track the player holds. */
    private Playlist playerPlaylist;
    /**
     * A new instance for each track, released and set to null by releasePlayer.
     */
    private MediaPlayer player;
    /**
     * True from onPrepared until release or completion; the getters, seekTo and savePosition call
     * the player only while it is set.
     */
    private boolean prepared;
    /**
     * True only when the track plays from a remote address, not from an asset or a downloaded
     * file.
     */
    private boolean streaming;
    private boolean cacheEnabled;
    /**
     * Applied in onPrepared; play sets it, and seekTo sets it while a track is still preparing.
     */
    private int seekOnPrepare;
    /**
     * One id per service instance, so startForeground and notify update the same notification.
     */
    private int notificationId;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * The receiver of the one pending playlist reload, or null.
     */
    private BroadcastReceiver playlistLoadReceiver;
    /**
     * Null until the cache binding connects and after it drops, so every use checks it.
     */
    private AudioCacheService cacheService;
    private final Handler handler = new Handler();

    /** Sends the position once a second while a track plays. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself as soon as playback leaves Playing; setState restarts it.
            if (isPlaying()) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The ServiceBinder hands over the bound AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Called by the playlist managers, on their worker thread, with a playlist read from its file. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Null playlists and playlists without an id are ignored; a later load with the same id
        // replaces the earlier entry.
        if (loaded != null && loaded.id != null) {
            playlists.put(loaded.id, loaded);
        }
    }

    /**
     * Called by the playlist managers with the playlist as it was before they expanded it again:
     * that version is outdated, so a PLAY intent for its id loads the playlist anew.
     */
    public static void onPlaylistExpanded(Playlist source) {
        if (source != null && source.id != null) {
            // Removes the entry only when id still maps to source, so a newer playlist registered
            // under the same id stays.
            playlists.remove(source.id, source);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = RequestCodes.next();
        // Channels exist from Android O on; the notification builder names this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts AudioCacheService if needed, for as long as this binding lasts.
        bindService(new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without PLAYER_TYPE, the previous value stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // No id, or the current playlist's id, plays from the current playlist. A registered
            // id switches to that playlist first, and an unknown id waits for a reload.
            if (id == null || (playlist != null && id.equals(playlist.id))) {
                play(index, seekTo);
            } else if (playlists.containsKey(id)) {
                setPlaylist(playlists.get(id));
                play(index, seekTo);
            } else {
                reloadAndPlay(intent, id, index, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // The index is first set to the playing track, so next and previous step from it
                // and not from wherever the shared playlist's index was left.
                playlist.setCurrentIndex(trackIndex);
                // When the playlist has nothing to move to, playback continues unchanged.
                if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    play(playlist.getCurrentIndex(), 0);
                }
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.setCurrentIndex(trackIndex);
                if (playlist.previous()) {
                    play(playlist.getCurrentIndex(), 0);
                }
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late reload result cannot start playback in a destroyed
        // service.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        // stop saves the position, so it must run before the cache service is unbound.
        stop();
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    /**
     * The PLAY intent names a playlist this service does not hold: its PLAYLIST_LOAD_INTENT has the
     * playlist's manager read the saved file, and the track plays once the manager reports it.
     */
    private void reloadAndPlay(Intent intent, final String id, final int index, final int seekTo) {
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Without both extras the playlist cannot be loaded, so the request fails at once.
        if (prefix == null || loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A new reload replaces any pending one, so only the latest PLAY request plays.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                Playlist loaded = playlists.get(id);
                // A LOADED broadcast while id is still unregistered is ignored, and the receiver
                // stays registered. NOT_LOADED or ERROR end the wait, though a playlist registered
                // meanwhile still plays.
                if (result.getAction().endsWith("broadcast.PLAYLIST_LOADED") && loaded == null) {
                    return;
                }
                broadcastManager.unregisterReceiver(this);
                playlistLoadReceiver = null;
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(index, seekTo);
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        // For example, prefix "p." listens for p.broadcast.PLAYLIST_LOADED,
        // p.broadcast.PLAYLIST_NOT_LOADED and p.broadcast.ERROR.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            // A cancelled PendingIntent undoes the registration and fails the request.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Plays the track at the index of the playlist, from seekTo ms. The paused current track
     * resumes instead.
     */
    private void play(int index, int seekTo) {
        // Fails with no_current_track when there is no playlist or when getItem gives null for the
        // index.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.no_current_track));
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes the existing player only for the same index in the same playlist while it is
        // prepared and paused. Anything else, including a paused track of another playlist, starts
        // a new player.
        if (index == trackIndex && playlist.isSamePlaylist(playerPlaylist) && prepared && playbackState == PlaybackState.Paused) {
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The position must be read before the player is released.
        savePosition();
        releasePlayer();
        // Set before the data source, so savePosition, onError and the notification refer to the
        // new track.
        trackIndex = index;
        playerPlaylist = playlist;
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The source order is the asset inside the app, then a kept download whose file still
            // exists, else the uri itself. For example, a REMOTE item with its file downloaded
            // plays that file with streaming false, so the cache records PLAYING rather than
            // STREAMING.
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference, so the descriptor can be closed right after
                // setDataSource.
                fd.close();
                streaming = false;
            } else if (cacheService != null && cacheService.isCached(item.uri)
                    && new File(cacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            // Preparation finishes in onPrepared; errors during it arrive in onError.
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track, item.uri));
            return;
        }
        // Listeners get TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED before the Preparing state.
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcast(intent);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Only Playing can pause; a pause while Preparing is ignored, and the track starts once it
        // is prepared.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            savePosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        savePosition();
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Ends the started state; bound screens keep the service alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        // Position updates stop with the player, so none run against a released one.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /** Keeps the position of the current track in the download cache, to resume it there. */
    private void savePosition() {
        // Uses playerPlaylist, since playlist may already be another list whose index does not
        // match the playing track.
        AudioItem item = (playerPlaylist != null) ? playerPlaylist.getItem(trackIndex) : null;
        if (cacheEnabled && cacheService != null && prepared && item != null) {
            cacheService.setProgress(item.uri, player.getCurrentPosition());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepare > 0) {
            // The seek is applied before start, so playback begins at the saved position.
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist's repeat and shuffle rules choose the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Progress is reset, so the finished track starts from the beginning next time.
        if (cacheEnabled && cacheService != null) {
            cacheService.setProgress(getCurrentItem().uri, 0);
        }
        // prepared is cleared so the savePosition inside the next play cannot overwrite that 0.
        prepared = false;
        playlist.setCurrentIndex(trackIndex);
        // AUTOMATIC lets the playlist apply its repeat and shuffle rules. ONE_TRACK replays the
        // same track when next gives nothing; otherwise playback stops.
        if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(trackIndex, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before release. Returning true marks the error as handled, so MediaPlayer does not
        // also call onCompletion.
        String uri = getCurrentItem().uri;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, uri));
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        // The state goes by name and the current item as a Parcelable; listeners compare items
        // with isSameAs.
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
        // Preparing is not recorded, and the shared empty item is skipped by identity. Paused maps
        // to PAUSED and Stopped to STOPPED. Playing maps to STREAMING or PLAYING depending on how
        // the track is fed.
        if (cacheEnabled && cacheService != null && state != PlaybackState.Preparing
                && getCurrentItem() != AudioItem.empty()) {
            CacheState cacheState = (state == PlaybackState.Paused) ? CacheState.PAUSED
                    : (state == PlaybackState.Stopped) ? CacheState.STOPPED
                    : streaming ? CacheState.STREAMING : CacheState.PLAYING;
            cacheService.setStatus(getCurrentItem().uri, cacheState);
        }
        if (state == PlaybackState.Playing) {
            // Removed before running, so only one chain of position updates exists.
            handler.removeCallbacks(positionUpdater);
            positionUpdater.run();
        }
        updateNotification();
    }

    /**
     * The notification shows the track of a podcast screen's playlist. It opens the episode screen,
     * or the list screen that owns the playlist when it names no episode screen.
     */
    private void updateNotification() {
        // Only podcast screens (player type 2) get a notification; stopping removes it and leaves
        // the foreground state.
        if (playbackState == PlaybackState.Stopped || playerType != 2) {
            stopForeground(true);
            return;
        }
        AudioItem item = getCurrentItem();
        // Preparing counts as playing here, so the controls show pause.
        boolean playing = playbackState != PlaybackState.Paused;
        Intent open = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (playlist.className != null) {
            open.setClassName(this, playlist.className).putExtra("TRACK_INDEX", trackIndex);
        } else {
            String owner = playlist.classNameFragment;
            // For example, owner "PodcastList" becomes the package name plus ".PodcastList"; a
            // name with a dot is used as given.
            open.setClassName(this, owner.contains(".") ? owner : getPackageName() + "." + owner)
                    .putExtra("fromNotification", true);
        }
        // Each PendingIntent gets a fresh request code from RequestCodes.next(), so an earlier one
        // with an equal intent is not reused with its old extras.
        Notification notification = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(item.artist)
                .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
                        actionIntent(getPreviousAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play),
                        playing ? actionIntent(getPauseAction()) : playIntent())
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next),
                        actionIntent(getNextAction()))
                .build();
        // While playing or preparing, the service runs in the foreground. When paused it leaves
        // that state but keeps the notification, which notify then updates.
        if (playing) {
            startForeground(notificationId, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(notificationId, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, RequestCodes.next(), new Intent(action, null, this, AudioService.class), 0);
    }

    private PendingIntent playIntent() {
        // Carries no PLAYLIST_ID, so it plays in the current playlist; for the paused track, it
        // resumes.
        Intent intent = new Intent(getPlayAction(), null, this, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        return PendingIntent.getService(this, RequestCodes.next(), intent, 0);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // -1 when the track is not prepared.
        intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers that filter on CATEGORY_DEFAULT match only with it added.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist itself, not a copy, so both share its index and state. */
    public void setPlaylist(Playlist playlist) {
        // trackIndex is not changed, so until the next play it indexes into the new playlist.
        this.playlist = playlist;
        // Registering lets later PLAY intents with this id find it.
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /** The current track; the empty item, never null, when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item : AudioItem.empty();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The player holds a prepared track, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** A track is playing, paused or being prepared. */
    public boolean isActive() {
        // Compares by identity with the shared empty item, which getCurrentItem returns when there
        // is no track.
        return playbackState != PlaybackState.Stopped && getCurrentItem() != AudioItem.empty();
    }

    /** The current track is streamed from its remote address. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The current track plays from a file on the device or an asset. */
    public boolean isLocalPlayback() {
        return player != null && !streaming;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The position in ms, or -1 without a prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or 0 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // Before preparation, the position is kept and applied once the track is prepared.
        if (prepared) {
            player.seekTo(position);
            broadcastPosition();
        } else {
            seekOnPrepare = position;
        }
    }

    /** The title of the current track, or no_track when none plays. */
    public String getNowPlayingText() {
        if (!isActive()) {
            return getString(R.string.no_track);
        }
        AudioItem item = getCurrentItem();
        // Falls back to the uri when the title is null or empty.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** While enabled, the play state and position of the current track are kept in the download cache. */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * The same strings are matched in onStartCommand and used to build the notification's
     * PendingIntents.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
