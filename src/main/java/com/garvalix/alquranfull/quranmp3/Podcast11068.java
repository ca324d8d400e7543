/*
 * Shows one podcast's track list and drives its playback, downloads and per-track actions from a
 * single Activity. The playlist is either built in place from four resource arrays or, when those
 * arrays need expanding, loaded from or expanded into a JSON file by the
 * Podcast11068_PlaylistManager service. That service reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist and an updateList call. onStart binds
 * AudioService and AudioCacheService and registers four local receivers; onStop saves state,
 * cancels CacheStatusTask, unbinds the services and unregisters the receivers, so the service and
 * receiver fields only hold live objects between those two calls. Toolbar items, transport buttons
 * and the per-track context menu turn user actions into intents or direct calls on the bound
 * services, while CacheStatusTask reconciles cache entries with files on disk and with the
 * player's current track on a background thread.
 */
package com.garvalix.alquranfull.quranmp3;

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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistType;
import com.garvalix.alquranfull.quranmp3.Playlist.RepeatMode;
import com.garvalix.alquranfull.quranmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click handler for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter it creates, so all list and button input comes
 * back through methods of this class.
 */
public class Podcast11068 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it. When false, onCreateItemContextMenu leaves out the
     * download entries (groups 11 and 12) for remote tracks, though cancel, stream and the
     * playback entries are still offered.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding is set when bindService is issued and cacheServiceBound when the
     * connection callback runs. onStart tests both so a second bind isn't issued while one is
     * still in flight, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog reads them each time the
     * dialog is shown. An empty or null field hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind the progress dialog (id 3). It is non-null
     * while a fetch runs and saved in the instance state. On restore it also makes onCreate ask
     * for a fresh playlist, with a maximum age of 0. showTrackInfo, a failed asset open and a
     * cancel of the progress dialog each clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener can stop it; it is
     * cleared together with pendingItem.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isNewBadHtml and saved and restored under the key LastBad7Html.
     * Being volatile, a write made on one thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding. In that case the
     * playlist is loaded from, expanded into and saved to Podcast11068_playlist.json through the
     * playlist manager, instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and the audio service exist. onCreate clears
     * it, and the audio connection callback or updateList consume it. autoPlayTrack takes
     * precedence when both are set.
     */
    private boolean pendingAutoPlay;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then starts the progress view, stopRefreshProgress clears the flag, and
     * it is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle, saved so a recreated screen shows it again in the
     * title view.
     */
    private String statusText;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState reads it to decide whether to save the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * -1 means no colour has been chosen yet, and onCreate then takes the theme colour. The value
     * is later passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int swatchColor = -1;
    private int toolbarColor;
    /**
     * The set-as request (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission grant; -1 means none. The two request methods set both, and every outcome clears
     * both. onActivityResult needs both set to carry on after the write-settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType defaultPlayMode = PlayerType.STREAM;
    /**
     * One Toast reused by the shuffle and repeat controls. Repeated taps set its text and show it
     * again instead of creating a new Toast each time.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int defaultSwatch = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the per-track actions. onContextItemSelected ignores groups 1 to 3 unless
     * their flag is true, and share (group 4) is offered by onCreateItemContextMenu and handled
     * only when shareEnabled is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false;
    /**
     * Looked up lazily with findViewById in setTrackTitle. onStop and playTrack set it to null so
     * the next call looks it up again from the current layout.
     */
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Built by the activity's field initializers, which run on the main thread. Runnables posted
     * through it from fetch listeners therefore run on the UI thread, where dialogs can be
     * changed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * played once the service and the playlist are both present, and then reset to -1 so it plays
     * only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when AudioService binds. It reconciles this screen's playlist with the service's
     * playlist, starts a cache-status pass and honours any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service returns a binder that wraps a reference to itself; the cast requires
            // that binder type.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            Playlist servicePlaylist;
            if(playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist.
                // playerType 2 matches the PLAYER_TYPE extra this screen sends with its own
                // intents. When the service holds a different, non-empty playlist, that playlist
                // is left as it is.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The player's state can be read now, so the cache status of each track is checked
                // again on a background thread.
                cacheStatusTask = new CacheStatusTask();
                if(cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }

                // autoPlayTrack wins over pendingAutoPlay. Both are cleared after one play so a
                // later rebind does not start playback again. All of this happens only when both
                // the playlist and the service are present.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so goto_current_track's visibility in onPrepareOptionsMenu
            // reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Runs when AudioCacheService binds. It loads the cache files, enables caching for a matching
     * player, feeds the adapter and starts a status pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat, then runs loadAndMerge on Podcast11068_cache.dat. onStart
            // repeats this same pair when the service is already bound. The LOADED broadcast for
            // either file name starts another status pass in AudioCacheServiceReceiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11068_cache.dat");
            // Caching is turned on in the player only when it is playing this same playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                // The cache service is handed to the adapter as its CacheSnapshot source, so rows
                // can show each track's cache state.
                adapter.setCacheSnapshot(cacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if(cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }

        }

        // On disconnect the adapter's snapshot is cleared, so rows stop reading from the service
        // that went away.
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot)null);
            }

        }
    };
    private CacheSnapshot cacheStatusSource;
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible?View.VISIBLE:View.INVISIBLE);
                timeVisible = !timeVisible;
            }

        }
    });
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(audioService != null) {
                if(progressBar != null) {
                    int position = audioService.getPosition();
                    String timeText;
                    if(position != -1) {
                        progressBar.setProgress(position);
                        timeText = TimeFormatter.formatMillis(position);
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    } else {
                        progressBar.setProgress(position);
                        timeText = "0:00";
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    }

                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast11068_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Sets up the list, restores the saved state, then obtains a playlist in one of three ways: by
     * asking the manager to load a saved one, by building one from resources, or by waiting on a
     * load or expansion the manager already has running. The services are not bound yet; that
     * happens in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        Bundle icicle = savedInstanceState;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast11068_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(swatchColor == -1) {
            swatchColor = AppUtils.getThemeColor(this);
        }

        // Becomes true when the restored state shows the info dialog or a pending info fetch.
        // Either case makes the playlist load below accept no saved copy, by passing a maximum age
        // of 0.
        boolean task = false;
        if(icicle != null) {
            task = icicle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = task;
            // Each key read here must match the key written in onSaveInstanceState exactly,
            // including its odd spelling.
            this.lastBadHtml = icicle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                task = true;
            }

            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            this.statusText = icicle.getString("StatusText");
            // Restored status text goes straight back into the title view.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of -1, or no extra, means nothing plays automatically.
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. Otherwise the code chooses between a manager-backed
        // playlist and one built here from the resource arrays.
        if(!Podcast11068_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11068_track_types, R.array.Podcast11068_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist is accepted up to 86400000 ms old, which is 24 × 60 × 60 ×
                // 1000, one day.
                long maxAgeMillis = 86400000L;
                if(this.showingTrackInfo || task) {
                    maxAgeMillis = 0L;
                }

                // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver. NOT_LOADED starts an expansion through refreshPlaylist.
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built right away from the files, titles,
                // descriptions and types arrays, with the same id and settings that
                // refreshPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast11068/" + "podcast_playlist_36";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Podcast11068_track_files, R.array.Podcast11068_track_titles, R.array.Podcast11068_track_descriptions, R.array.Podcast11068_track_types);
                filled.type = PlaylistType.MANUAL;
                filled.shuffleMode = this.getShuffleMode();
                filled.repeatMode = RepeatMode.OFF;
                filled.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11068_Episode";
                this.playlist = filled.build();
                // audioService is still null in onCreate, because binding starts in onStart. So
                // this only attaches the adapter and restores the scroll position, and any
                // autoplay waits for the service connection.
                this.updateList();
            }
        } else {
            // With the manager busy and no saved state, expandability is worked out again so the
            // refresh item still appears. With saved state, the restored flags are used as they
            // are.
            if(icicle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11068_track_types, R.array.Podcast11068_track_files);
            }

            // Shows the refresh spinner during an expansion. The menu doesn't exist yet, so
            // startRefreshProgress only records progressWhenReady, and onCreateOptionsMenu acts on
            // it later.
            if(Podcast11068_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * flags. Any refresh progress that was asked for before the menu existed starts here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        // When share is visible it is pinned to the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if(this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action applies, because
        // startRefreshProgress and stopRefreshProgress swap its action view. With the item
        // removed, the field is null and those calls only touch the flag.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track shows only when the service holds this same playlist and that playlist
     * has a current index other than -1.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean showGoto = false;
            if(this.playlist != null && this.audioService != null) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int curTrack = this.playlist.getCurrentIndex();
                if(playing && curTrack != -1) {
                    showGoto = true;
                }
            }

            item.setVisible(showGoto);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Opens the episode screen at the service's current track. FLAG_ACTIVITY_CLEAR_TOP
            // reuses an existing episode screen. The playlist is published with setCurrentPlaylist
            // before starting, the same handoff onItemClick uses, and a toast reports when there
            // is no current track.
            case R.id.goto_current_track:
                boolean started = false;
                if(this.playlist != null && this.audioService != null) {
                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int index = this.playlist.getCurrentIndex();
                    if(playing && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast11068_Episode.class);
                        // An episode screen already in the task is brought forward instead of
                        // another being stacked.
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);
                        Podcast11068_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(episodeIntent);
                        started = true;
                    }
                }

                if(!started) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(preferencesIntent);
                return true;
            case R.id.refresh:
                // Saves the list's scroll position first, then asks the manager to expand the
                // playlist again. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                // status arrives.
                this.saveListState();
                this.refreshPlaylist();
                getAnalyticsEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11068");
                return true;
            // While the service is active, the share text is listening_to with the now-playing
            // text, followed by a space and the current item's URI. For example, now-playing
            // "Track A" and URI "u" give listening_to("Track A") + " u". A now-playing text equal
            // to no_track is left out, which leaves just the URI. Without an active service, the
            // playlist's current item goes through buildTrackDescription. Empty text falls back to
            // listening_to with the app name.
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackName});
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if(track != null) {
                        String text = shareText;
                        if(shareText.length() > 0) {
                            text = shareText + " ";
                        }

                        shareText = text + track.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.swatchColor)});
                }

                // A plain-text ACTION_SEND intent started directly with startActivity, without a
                // chooser.
                Intent intentShare = new Intent("android.intent.action.SEND");
                intentShare.setType("text/plain");
                intentShare.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intentShare);
                return true;
            // Each repeat item returns true only when there is a playlist. Without one it breaks
            // out and the item is passed to the superclass.
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            // Applies the chosen shuffle mode to the local playlist and, when the service plays
            // it, to the service's playlist too. Unlike the repeat items, these cases break and
            // then return the superclass's result.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                if(this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if(this.isPlayingThisPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            // Stop is sent to the service as an intent carrying its stop action, not as a direct
            // call.
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lowercases "Podcast" and appends "_event", which gives "podcast_event".
     */
    private static String getAnalyticsEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only request code 50 is handled here; every code is also passed on to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen
        if(requestCode == 50) {
            // Carries on with the storage permission step only if the settings grant was given and
            // both pending values are still set. If the grant was refused, the pending request is
            // dropped.
            if(this.canWriteSettings()) {
                if(this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermissionThenSetAs(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Transport and indicator buttons. Play, pause and stop go to the service as intents. Previous
     * and next either go to the service or move the local cursor. Shuffle and repeat change the
     * modes shared by the playlist and the service.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Hands the playlist to the service and starts it at the playlist's current index, or
            // 0 without a playlist. Unlike playTrack, this adds no SEEK_TO and does not enable
            // caching.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    this.startService(playIntent);
                    getAnalyticsEventPrefix();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11068");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles the mode, starting from the playlist's mode or from getShuffleMode when
                // there is no playlist. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL; for example, SHUFFLE turns into SEQUENTIAL.
                ShuffleMode shuffleMode = (this.playlist != null ? this.playlist.shuffleMode : this.getShuffleMode()) == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                if(this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if(this.isPlayingThisPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if(this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(this.getString(shuffleMode == ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
                this.toast.show();
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step. A missing
                // playlist or a null repeat mode counts as OFF, so the first tap gives ONE_TRACK.
                RepeatMode currentMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : RepeatMode.OFF;
                switch(currentMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When returning to an expandable playlist, the manager's stored status decides what happens.
     * EXPANDED expands again from resources, SAVED reloads the saved file accepting up to one day
     * of age, and any other status leaves the list as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11068_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                this.loadPlaylist(maxAgeMillis);
            }
        }

    }

    /**
     * Binds both services and registers the four local receivers. Each step checks its flag or
     * field, so a repeated onStart doesn't bind or register twice. onStop undoes all of it.
     */
    public void onStart() {
        super.onStart();
        this.defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the audio service if it is not running. serviceBinding blocks a
        // second bind until onServiceConnected sets serviceBound.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so under the platform's rules it keeps
        // running after onStop unbinds until it is stopped. The intent uses the application
        // context, and BIND_IMPORTANT raises the binding's priority.
        if(!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if(this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.selectFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast11068_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so the next onStart registers a fresh one.
        if(this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if(this.cacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
            }
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Writes every field that onCreate reads back, under the same keys.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set. An absent key reads back as null, which means no
        // fetch was running.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is shown. Otherwise
        // the key is not written, and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View itemView = this.trackInfoView.findViewById(R.id.scrollview);
            if(itemView != null) {
                this.trackInfoScrollY = itemView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the request types from requestStoragePermissionThenSetAs, and type
     * 3 maps to RingtoneManager.TYPE_ALARM. Only the first result decides. The pending type and index
     * are cleared on every outcome, including denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request codes equal the set-as request types because both request methods
        // pass the request type as the code.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Fills the info dialog (id 2) from the stored fields, or starts the info fetch behind the
     * progress dialog (id 3).
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Each section (artist, album, year, stream statistics, description) shows its heading,
        // line and text only when its string is non-empty, and hides all three with GONE
        // otherwise, so an empty section takes no space.
        if(dialogId == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after layout has measured the new description text. It is only applied
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast11068.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            final AudioItem pending = this.pendingItem;
            if(pending != null) {
                Playlist playlist;
                Downloader infoTask;
                // A live stream fetches metadata with Downloader only when isNewBadHtml is true
                // for its URI, meaning the URI differs from lastBadHtml. Otherwise the info dialog
                // opens right away with empty metadata.
                if(pending.type.isLiveStream()) {
                    if(this.isNewBadHtml(pending.uri)) {
                        this.pendingItem = pending;
                        infoTask = new Downloader(new Podcast11068TrackDownloadListener(this, pending));
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{pending.uri});
                    } else {
                        this.showTrackInfo(pending, DownloadResult.empty());
                    }
                } else {
                    this.pendingItem = pending;
                    playlist = this.playlist;
                    TrackInfoListener fileListener = new Podcast11068TrackInfoListener(this, pending);
                    // An asset is opened under the playlist's folder: folder "audio" and URI
                    // "a.mp3" give "audio/a.mp3". A null or empty folder leaves the URI unchanged.
                    if(pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileNameAsset = pending.uri;
                            String folderAsset = playlist != null ? playlist.folder : null;
                            if(folderAsset != null && !"".equals(folderAsset)) {
                                fileNameAsset = folderAsset + "/" + fileNameAsset;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(fileNameAsset);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Podcast11068ShowTrackInfoTask(this, pending));
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is read by
                        // StreamInfoTask from its URI.
                        StreamInfoTask streamTask = new StreamInfoTask(fileListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Podcast11068ErrorRunnable(this));
            }
        }

    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 is the indeterminate progress
     * dialog shown while info is fetched.
     */
    protected Dialog onCreateDialog(int dialogId) {
        switch(dialogId) {
            case 2:
                // trackInfoView is kept because onPrepareDialog fills its children and
                // onSaveInstanceState reads its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                    // saving the dialog's scroll offset.
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return infoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch with cancel(true), clears the fetch state and removes
                // dialog 3, so the next showDialog(3) builds a new dialog. Nothing happens if no
                // task is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The list's scroll position and playback state are saved each time the screen goes to the
     * background.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configurationChanging = false;
    }

    /**
     * Releases everything onStart acquired, in this order: save the playlist, stop the status
     * task, unbind audio, detach the adapter's snapshot, save and unbind the cache, then
     * unregister the receivers.
     */
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager isn't already saving or expanding.
        if(this.playlistExpandable && !Podcast11068_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The status pass is cancelled before the services are released, so its loop, which checks
        // isCancelled on each track, stops early and onPostExecute does not redraw.
        if(this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The adapter's snapshot is cleared before the cache service is unbound, so no row reads
        // from the service after it is released.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot)null);
        }

        // The cache save is requested even when cacheService is null, before the service is
        // unbound.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }

        if(this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped and the refresh spinner is stopped; a later manager broadcast
        // can start it again.
        this.titleView = null;
        this.progressBar = null;
        this.stopRefreshProgress();
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as the menu item id and the action as the
        // group id. The groups are 4 share, 6 info, 11 download and play, 12 download, 13 cancel
        // download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete, while 1 to 3
        // are the ringtone, notification and alarm requests. An id of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        Intent intent;
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                // Set-as requests first need the write-settings grant. If it is already granted,
                // they go straight to the storage permission step.
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSetAs(1, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSetAs(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSetAs(2, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSetAs(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSetAs(3, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSetAs(3, trackIndex);
                        }
                    }
                    break;
                // Shares buildTrackDescription's text for the selected track, falling back to
                // listening_to with the app name if the text is empty. A missing playlist or track
                // shows a toast instead.
                case 4:
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if(track != null) {
                                String description = this.buildTrackDescription(track);
                                if(description.length() == 0) {
                                    description = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.swatchColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Records the track and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if(infoItem != null) {
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Only for remote tracks that aren't live streams. A PendingIntent that plays the
                // track is built first. The bound cache service gets it directly; otherwise the
                // cache service is started with a DOWNLOAD action carrying the URI, autoplay true
                // and that PendingIntent.
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if(downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            // A fresh request code per download keeps each play PendingIntent
                            // separate, because the platform treats two PendingIntents with the
                            // same code and an equal intent as one.
                            int requestNotificationCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, trackIndex, downloadItem.title, requestNotificationCode);
                            if(playIntent != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.downloadFile(downloadItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventPrefix();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast11068");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with autoplay off, either through the bound service or through a
                // DOWNLOAD intent when it isn't bound.
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if(downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if(this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.downloadFile(downloadItem.uri, false);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(trackIndex);
                        if(cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Stream (14) and play (15) both go through playTrack, which resumes from any
                // saved position.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEventPrefix();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11068");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one. playerType and caching are set again before the intent
                // is sent.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // For the current track, the player seeks to 0 and the saved progress is set to 0.
                // For any other track, only the cache's saved progress is reset, which needs the
                // cache service. Either way this requires the audio service, and the list redraws
                // only if something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service, or a DELETE intent when it isn't
                // bound. The DELETED broadcast then shows a toast if the URI is in this playlist.
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(trackIndex);
                        if(deleteItem != null) {
                            if(this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteFile(deleteItem.uri);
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
     * Builds share text of the form listening_to(title (artist, album, date) uri). For example,
     * title "T", artist "A" and a date give "T (A, <abbreviated date>) <uri>". The parentheses
     * appear only when at least one of artist, album or date is present. A track with no title
     * uses just its URI, or an empty string, and a null item also yields listening_to with an
     * empty argument.
     */
    private String buildTrackDescription(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean datePresent = date != null && date.length() > 0;
                if(artistPresent || albumPresent || datePresent) {
                    title = title + " (";
                    Date parsedDate;
                    if(artistPresent) {
                        title = title + artist;
                        if(albumPresent) {
                            title = title + ", " + album;
                        }

                        if(datePresent) {
                            // The stored date string is parsed by DateParser and shown with
                            // FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL, that is, a date with
                            // abbreviated month and weekday names and no time.
                            parsedDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(albumPresent) {
                        title = title + album;
                        if(datePresent) {
                            parsedDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(datePresent) {
                        parsedDate = DateParser.parse(date);
                        title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = title + ")";
                }

                // The title is non-empty at this point, so a space always separates it from the
                // URI.
                if(title.length() > 0) {
                    title = title + " ";
                }

                title = title + item.uri;
            } else {
                title = "";
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }


        return this.getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Plays one track: it sets the playlist's cursor, gives the playlist to the service with
     * caching on, and sends a play intent with the track index and any saved resume position.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            // The index is set before the playlist is handed over, so the service receives the
            // playlist already pointing at this track.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track;
        if(adapter != null) {
            // The track is read through the adapter. Without an adapter, or without a bound
            // service, nothing is played, although the cursor has already moved.
            track = adapter.getItem(trackIndex);
        } else {
            track = null;
        }

        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            // Playback resumes at the cache's saved position for this URI when it is 0 or more. A
            // negative value, or no cache service, starts the track from the beginning.
            if(this.cacheService != null) {
                int position = this.cacheService.getProgress(track.uri);
                if(position >= 0) {
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                }
            }

            this.startService(playIntent);
            this.titleView = null;
            // If the service isn't bound yet, the play intent is also used to bind, so the
            // connection callback will run.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A negative index is ignored. Otherwise the episode screen opens at the track after any
     * interstitial ad finishes, through EpisodeLauncher, with the playlist published first as in
     * the goto action.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if(trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast11068_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast11068_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }


    /**
     * Builds the per-track menu using the group ids decoded in onContextItemSelected. Items all
     * have order 0, so they appear in the order they are added. Without the cache service, only
     * info and share are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty. A null track still gets a
        // generic header.
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.cacheService != null) {
                boolean startPending = false;
                // Remote tracks that aren't local and aren't yet cached get the download and
                // stream entries below. Every other track gets the local playback entries in the
                // else branch.
                if(track != null && track.isRemote() && !track.isLocal() && !this.cacheService.isCached(track.uri)) {
                    boolean enabled;
                    // Download entries appear unless the track is QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING. Download-and-play is also hidden while the track is STREAMING.
                    if(downloadMenuEnabled) {
                        String uri = track.uri;
                        enabled = false;
                        if(this.cacheService != null) {
                            CacheState cacheState = this.cacheService.getStatus(uri);
                            if(cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING) {
                                enabled = true;
                            }
                        }

                        if(enabled) {
                            if(this.cacheService.getStatus(track.uri) != CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String downloadingUri = track.uri;
                    // Cancel is offered only while the track's state is DOWNLOADING.
                    enabled = this.cacheService != null && this.cacheService.getStatus(downloadingUri) == CacheState.DOWNLOADING;
                    if(enabled) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the track is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    String streamUri = track.uri;
                    enabled = false;
                    if(this.cacheService != null) {
                        CacheState streamState = this.cacheService.getStatus(streamUri);
                        if(streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING) {
                            enabled = true;
                        }
                    }

                    if(enabled) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    enabled = false;
                    // enabled now means this track is the service's current track in this same
                    // playlist.
                    if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        enabled = true;
                    }

                    if(enabled && this.audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current track, stop appears while playing or paused, and rewind when
                    // the position is past 0. For any other track, rewind appears only if the
                    // cache holds a saved position greater than 0.
                    if(enabled && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // startPending marks this track as the service's current one. Play is offered
                    // unless it is already Playing; pause while Playing or Preparing; stop unless
                    // Stopped. Rewind follows the same position rules as the remote branch, and
                    // delete appears only for a cached file.
                    if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        startPending = true;
                    }

                    PlaybackState state = this.playlist.playbackState;
                    if(!startPending || state != PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if(startPending) {
                        if(state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    if(track != null && this.cacheService.isCached(track.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is always added, and share is added when shareEnabled.
            menu.add(6, trackIndex, 0, R.string.track_info);
            if(this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    protected void onToolbarSwatchReady(int color, int darkColor) {
        // A colour of -1 is ignored, which keeps the previous toolbar colour.
        if(color != -1) {
            this.toolbarColor = color;
        }

    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is a playlist, the manager's action prefix and the title when
     * non-empty. It also carries a PendingIntent that starts the manager's load of
     * Podcast11068_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11068_PlaylistManager.getActionPrefix());
        if(trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast11068_PlaylistManager.createLoadIntent(context, "Podcast11068_playlist.json");
        // The load PendingIntent takes a new request code each time, so it doesn't match an
        // earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Wraps the play intent as a service PendingIntent under the caller's request code, for the
     * cache service to fire once a download completes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Runs the set-as request once the storage permission is granted. If it is missing, it asks
     * for it, showing the rationale dialog first when the platform says to.
     */
    private void requestStoragePermissionThenSetAs(final int requestType, int itemIndex) {
        // The pending values are stored first, because the dialog and permission callbacks act on
        // them later.
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks for the permission with pendingRequestType (1 to 3)
            // as the request code, which onRequestPermissionsResult maps back. Cancel, another
            // button or dismissing the dialog drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the two handled also drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast11068.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The request code equals requestType, so a grant comes back to the matching case
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Already granted, so it acts now. Request type 3 (alarm) maps to TYPE_ALARM, as in
            // onRequestPermissionsResult.
            switch(requestType) {
                case 1:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // After acting right away, the pending values are cleared just as a permission result
            // would clear them.
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and not a ringtone request on a device without telephony. Each failure shows its own toast.
     * On success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type, and replies through a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues to the storage step. Cancel or dismissing
     * the dialog drops the pending request.
     */
    private void requestWriteSettingsThenSetAs(final int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        Podcast11068.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it, and shows an optional
     * toast. Menu items pass null and show no toast, while the repeat indicator passes a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // The mode is stored as its enum name under REPEAT_MODE in the preferences file named
        // after SoundBoardActivity. commit writes synchronously.
        SharedPreferences settings = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }

    }

    /**
     * Records the text in statusText, so it survives recreation, and shows it in the track title
     * view if the layout has one.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Accepts RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM only; 3 and anything
     * else throw. Callers must map the alarm request type 3 to TYPE_ALARM first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a copy no older than
     * acceptAgeMillis. A value of 0 rejects any saved copy.
     */
    private void loadPlaylist(long acceptAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.action.LOAD", null, this, Podcast11068_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11068_playlist.json");
        loadPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptAgeMillis);
        this.startService(loadPlaylistIntent);
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A
        // missing TelephonyManager also counts as a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not audio is
     * playing right now.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so it always counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        boolean directSet = true;
        // When the refresh item exists, its action view is swapped for the refresh_progress
        // layout, so the spinner appears in the toolbar.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            directSet = false;
        }

        // Without a menu item yet, remember to start the progress once the menu is created
        this.progressWhenReady = directSet;
    }

    /**
     * Removes the spinner and clears the deferred request, so a later onCreateOptionsMenu doesn't
     * start it again.
     */
    private void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressWhenReady = false;
    }

    /**
     * The manager's SAVE intent carries only the file name, so the playlist to save is published
     * with setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.action.SAVE", null, this, Podcast11068_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11068_playlist.json");
        Podcast11068_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences. When no row is fully visible (-1), position 0
     * is stored.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls back to the row stored by saveListState, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = this.getPreferences(0);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }


    /**
     * Attaches or updates the adapter, restores the scroll position, then handles autoplay once
     * both the playlist and the service exist.
     */
    private void updateList() {
        if(this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls keep the adapter and only swap the playlist and, when available,
        // the cache snapshot.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast11068));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
                if(this.cacheService != null) {
                    adapter.setCacheSnapshot(this.cacheService);
                }
            }
        }

        this.restoreScrollPosition();
        boolean playing;
        if(this.playlist != null && this.audioService != null) {
            // Autoplay runs when the service is stopped, or paused while holding a different
            // playlist; the check reads isStopped() || (isPaused() && !same playlist). For
            // example, a paused service on this same playlist does not jump to the requested
            // track. autoPlayTrack is reset whether or not the track played.
            if(this.autoPlayTrack >= 0) {
                playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no autoplay request the method returns here, leaving pendingAutoPlay
                // unchanged.
                if(!this.pendingAutoPlay) {
                    return;
                }

                playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                    this.playTrack(0);
                }
            }

            this.pendingAutoPlay = false;
        }

    }

    /**
     * Yields SEQUENTIAL, the mode each playlist gets when it is built, loaded or expanded by this
     * screen.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Publishes an empty playlist with this podcast's id and settings, then asks the manager to
     * expand it from the four resource arrays and save the result to Podcast11068_playlist.json.
     * The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both stop the spinner started
     * here.
     */
    private void refreshPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast11068_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11068/" + "podcast_playlist_36";
        expander.type = PlaylistType.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11068_Episode";
        Playlist emptyPlaylist = expander.build();
        Podcast11068_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11068_track_files);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11068_track_titles);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11068_track_descriptions);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11068_track_types);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11068_playlist.json");
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
        this.startRefreshProgress();
    }

    /**
     * One click listener handles both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. The cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Can be called from a fetch listener. The fetch state is cleared at once, and all dialog and
     * field work is posted to the main-thread handler. It removes the progress dialog, fills the
     * info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.pendingItem = null;
        this.trackInfoTask = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Podcast11068.this.removeDialog(3);
                    String shoutcast;
                    if(result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the result has a song title, the dialog title becomes the track
                        // title, two line separators, then the song title. A non-zero status reads
                        // as online, and the listener counts and bitrate follow on separate lines.
                        trackInfoTitle = result.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + result.getSongTitle():item.title;
                        shoutcast = getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections; the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast11068.this.showDialog(2);
                    Podcast11068.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The cache service resolves the stored file name to a path, and the file is then checked on
     * disk. There is no cache service, or the name is null or empty, gives false.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = this.cacheService;
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Keeps the list in step with cache events. STATUS_CHANGE redraws, DELETED shows a toast for a
     * URI in this playlist, LOADED for either cache file starts a new status pass, and ERROR shows
     * its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            String extra;
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                    extra = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                    if(extra != null && extra.length() > 0 && playlist != null && playlist.indexOfUri(extra) != -1) {
                        Toast.makeText(Podcast11068.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                    extra = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                    // Only the two cache files this screen selects and merges start a new status
                    // pass; LOADED for any other file is ignored.
                    if(extra != null && (extra.equals("audio_cache.dat") || extra.equals("Podcast11068_cache.dat"))) {
                        cacheStatusTask = Podcast11068.this.new CacheStatusTask();
                        if(cacheStatusTask != null) {
                            cacheStatusTask.execute(new Void[0]);
                        }

                        adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                    ;
                } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                    extra = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(extra != null && extra.length() > 0) {
                        Toast.makeText(Podcast11068.this, extra, Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                extra = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(extra != null && extra.length() > 0 && playlist != null) {
                    playlist.indexOfUri(extra);
                }

            }
        }
    }

    /**
     * Every player event is ignored unless the service holds this playlist. STATE_CHANGED redraws
     * the list, POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and
     * ERROR puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                    intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                        if(progressBar != null) {
                            // The position arrives in milliseconds; a missing extra reads as 0 and
                            // shows the start time.
                            int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                            progressBar.setProgress(position);
                            String timeText = TimeFormatter.formatMillis(position);
                            if(currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }

                            if(currentTimeView != null) {
                                currentTimeView.setText(timeText);
                            }
                        }
                    } else if("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        ;
                    } else if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        if(message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }

        }

    }

    /**
     * Installs playlists delivered by the manager and keeps the service, the adapter and the
     * refresh spinner in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attach;
            if("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the field is
                // replaced. It does so when it has no playlist, or holds one that is the same as
                // this screen's old playlist.
                attach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast11068.this.playlist));
                // The loaded playlist's own repeat and shuffle modes are replaced with OFF and
                // getShuffleMode's mode.
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = Podcast11068.this.getShuffleMode();
                Playlist loaded = Podcast11068_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Podcast11068.this.playlist = loaded;
                    Podcast11068.this.playlist.repeatMode = repeat;
                    Podcast11068.this.playlist.shuffleMode = shuffle;
                    // The loaded playlist is reconciled with the service, shown, and saved again.
                    // The expanded branch below doesn't save, since EXPAND was sent with
                    // SAVE_AFTER_EXPANDING.
                    this.attachLoadedPlaylist(Podcast11068.this.playlist);
                    Podcast11068.this.updateList();
                    Podcast11068.this.savePlaylist();
                    if(attach) {
                        audioService.setPlaylist(Podcast11068.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt by expansion from
                // resources.
                refreshPlaylist();
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                attach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast11068.this.playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = Podcast11068.this.getShuffleMode();
                Playlist expanded = Podcast11068_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Podcast11068.this.playlist = expanded;
                    Podcast11068.this.playlist.repeatMode = repeat;
                    Podcast11068.this.playlist.shuffleMode = shuffle;
                    this.attachLoadedPlaylist(Podcast11068.this.playlist);
                    Podcast11068.this.updateList();
                    if(attach) {
                        audioService.setPlaylist(Podcast11068.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                Podcast11068.this.stopRefreshProgress();
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Podcast11068.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

        // Keeps the service's current track and state when it already plays this playlist
        private void attachLoadedPlaylist(Playlist loaded) {
            // The outer field already holds the loaded playlist here, so the identity test
            // compares the service's playlist with it. A service playlist that is neither
            // identical nor the same leaves the service untouched. A service with no playlist
            // simply takes the loaded one.
            if(audioService != null && loaded != null) {
                Playlist current = audioService.getPlaylist();
                if(current != null) {
                    Playlist.prepareComparison();
                    if(!current.isIdenticalTo(Podcast11068.this.playlist)) {
                        if(!current.isSamePlaylist(loaded)) {
                            return;
                        }

                        // The service playlist's own index is used unless it is -1 or points at a
                        // different item than the one the service is playing. In that case the
                        // playing item is looked up in the loaded list, first as an item and then
                        // by URI. For example, if the playing URI sits at position 5 of the loaded
                        // list, the index becomes 5.
                        int index = current.getCurrentIndex();
                        if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                            AudioItem nowPlaying = audioService.getCurrentItem();
                            if(nowPlaying != null) {
                                index = loaded.indexOf(nowPlaying);
                                if(index == -1) {
                                    index = loaded.indexOfUri(nowPlaying.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // The index is applied only when it is valid for the loaded list;
                        // otherwise the loaded playlist keeps its own cursor.
                        if(loaded.isValidIndex(index)) {
                            loaded.setCurrentIndex(index);
                        }
                    }

                    // The loaded playlist copies the service's playback state, so the rows show
                    // what the player is doing.
                    loaded.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(loaded);
                audioService.playerType = 2;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with the player. It reads
     * both services from a background thread and reports whether anything changed, so the list
     * redraws only when needed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Object, Object> {
        public CacheStatusTask() {
        }

        protected final Object doInBackground(Void[] params) {
            final AudioCacheService cacheService = Podcast11068.this.cacheService;
            boolean changed = false;
            if(playlist != null && cacheService != null) {
                // Both flags come from the same storage check. One gates pinning and file checks;
                // the other gates restarting QUEUED downloads.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean resumeDownloads = StorageUtils.isStorageAvailable();
                if(audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays a different playlist, a placeholder item stands in
                    // for its current item, and no play state is written for this list.
                    AudioItem currentItem = samePlaylist?audioService.getCurrentItem():AudioItem.empty();
                    int count = playlist.size();

                    // The loop checks isCancelled on each track, so onStop's cancel ends the pass
                    // early.
                    for(int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if(cacheService.containsItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // A pinned entry loses its pin when storage is unavailable or its
                                // file is gone. An unpinned DOWNLOADED entry is pinned when its
                                // file exists, and otherwise reset to NONE.
                                if(item.pinned) {
                                    if(!(storageAvailable && cachedFileExists(item.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheState.DOWNLOADED) {
                                    if(storageAvailable && cachedFileExists(item.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState state = item.state;
                                // A QUEUED entry is downloaded again for remote tracks that aren't
                                // live streams. A PLAYING or STREAMING entry that isn't the
                                // service's current track in this playlist is set to STOPPED.
                                if(resumeDownloads && state == CacheState.QUEUED) {
                                    if(track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.downloadFile(track.uri, false);
                                    }
                                } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused. If it is neither
                            // playing nor paused, its entry is left as it is.
                            if(samePlaylist && isCurrentItem) {
                                AudioCacheService cache;
                                CacheState playState;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cache = cacheService;
                                        playState = CacheState.STREAMING;
                                    } else {
                                        cache = cacheService;
                                        playState = CacheState.PLAYING;
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }

                                    cache = cacheService;
                                    playState = CacheState.PAUSED;
                                }

                                cache.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and file checks run; no play states
                    // are changed.
                    int count = playlist.size();

                    for(int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            String uri = track.uri;
                            if(cacheService.containsItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if(item.pinned) {
                                    if(storageAvailable && cachedFileExists(item.fileName)) {
                                        continue;
                                    }

                                    cacheService.setPinned(uri, false);
                                } else {
                                    if(item.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && cachedFileExists(item.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService cache = cacheService;
            }

            return changed;
        }

        /**
         * The Boolean comes from doInBackground's autoboxed result. The list redraws only when a
         * change was made and the task wasn't cancelled.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        protected final void onCancelled() {
        }
    }
}
