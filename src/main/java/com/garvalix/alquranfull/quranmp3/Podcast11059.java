/*
 * Runs the screen that lists one podcast's tracks and lets the user play, download, stream,
 * rewind, delete, share and inspect each one. The Playlist shown here is either built from
 * resource arrays in onCreate or obtained from Podcast11059_PlaylistManager after a LOAD or EXPAND
 * request, which PlaylistManagerReceiver swaps in when the manager broadcasts its result. onStart
 * binds AudioService and AudioCacheService and registers four local-broadcast receivers, and
 * onStop saves state, unbinds and unregisters them, so the service fields are only dependable
 * between those two calls. Service connections and cache LOADED broadcasts start CacheSyncTask,
 * which reconciles cache entries with files on disk and with the audio service's playback before
 * redrawing the list. Commands go out as service intents, and results come back as broadcasts that
 * redraw rows, move the seek bar or change the title text.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. CacheSyncTask.doInBackground reads the playlist and service fields
 * from an AsyncTask worker thread while the main thread may replace them.
 */
public class Podcast11059 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Fixed at true. onCreateItemContextMenu checks it before offering the download and
     * download-and-play entries for remote tracks that are not yet cached.
     */
    private final static boolean cacheOptionsEnabled = true;
    
    /**
     * One checker shared by every instance of this activity. isParentReachable asks it whether the
     * parent screen can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last text shown through showTrackTitle, such as a playback error. It is saved
     * under "StatusText" and shown again in onCreate after the activity is recreated.
     */
    private String statusText;
    
    /**
     * Set when audioConnection connects. onServiceDisconnected and onStop leave it in place and
     * only onDestroy clears it, so a non-null value does not by itself mean the service is bound.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop after unbinding. While it is null,
     * download and delete requests go to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * Each of the four receivers is created and registered with broadcastManager in onStart only
     * while it is null, then unregistered and nulled in onStop, so every start/stop cycle
     * registers each receiver once.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager for this process, fetched in onCreate before onStart registers any
     * receiver.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The CacheSyncTask started most recently. Both service connections and the cache LOADED
     * broadcast replace it with a new task without cancelling the previous one; only onStop
     * cancels the one held here.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. showTrackInfo resets it to 0,
     * onSaveInstanceState captures it only while the dialog is showing, and onPrepareDialog
     * scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. All six strings are saved and restored with the
     * instance state, so a recreated dialog shows the same content, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is set when Track info is chosen and read by
     * onPrepareDialog to start a fetch. It is saved as the parcelable "GettingTrackInfo" and
     * cleared by showTrackInfo, a failed asset open, a cancelled fetch or onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch: a Downloader, AssetInfoTask or StreamInfoTask. onDestroy cancels it
     * with interruption, and so does cancelling the progress dialog.
     */
    TrackInfoTask infoTask;
    /**
     * URI that isNewHtml compares against to decide whether a live stream needs a new fetch; saved
     * under "LastBad7Html". Because the field is volatile, a write from any thread is visible to
     * later reads on the main thread.
     */
    volatile String lastHtml;
    
    /**
     * True when the track resource arrays describe a playlist that Podcast11059_PlaylistManager
     * has to expand. onCreate uses it to choose between loading through the manager and building
     * locally, and onRestart and onStop use it to decide on refreshing and saving.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the audio service exist. onCreate sets it
     * to false, and audioConnection and setupList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retaining;
    
    /**
     * Both are set in onCreate. Many handlers call recyclerView.getAdapter() without a null check,
     * so recyclerView has to exist before any receiver or connection callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept so stopRefreshAnimation can clear its progress view. It is null
     * before the menu is created and when needRefresh led to removing the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that startRefreshAnimation ran before the menu existed. onCreateOptionsMenu starts
     * the spinner when it sees the flag, and saving it lets a recreated activity resume the
     * spinner.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to ask for the playlist with a maximum age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. The audio service's own instance replaces it when both are
     * the same playlist, the manager's playlist replaces it after a load or expand, and onCreate
     * may build it from resources.
     */
    private Playlist playlist; 
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot currentInfo;
    /**
     * View references looked up lazily with findViewById. onStop nulls trackTitleView and seekBar,
     * and playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * -1 means the theme colour has not been read yet. onCreate fills it from
     * AppUtils.getThemeColor, and the share fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Group id (ringtone, notification or alarm) and track index of a set-as-sound request that
     * waits for a permission or for the system settings screen. Both are -1 when nothing waits,
     * and each path that finishes or abandons the request sets them back to -1.
     */
    private int pendingGroup = -1;
    private int pendingTrack = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * One Toast reused for shuffle and repeat messages, so a quick series of taps replaces the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int unsetX = -536870913;
    private int unsetY = -536870913; 
    
    /**
     * True from onServiceConnected until onStop or a disconnect. bindRequested stays true while a
     * bind is pending so onStart does not bind a second time, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false; 
    private boolean bindRequested = false;
    /**
     * The same pair of flags for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Feature switches for the sound actions. While these three are false, the matching
     * context-item cases do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When true, every valid track's context menu ends with a Share entry.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;
    
    /**
     * Current phase of timeBlinker; each run shows or hides the time label and then flips this
     * flag.
     */
    private boolean timeVisible = false;
    /**
     * Created with the no-argument constructor while the activity is being constructed, so it
     * posts to the main thread's looper. showTrackInfo and onPrepareDialog use it to run dialog
     * work there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Latest vibrant swatch colour from onToolbarSwatchReady; a -1 swatch leaves it unchanged.
     */
    private int toolbarColor; 
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayFirst and is reset to -1 after one use in audioConnection or setupList.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog: the
     * info dialog and the indeterminate progress dialog shown while info is fetched.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * Called on the main thread when AudioService binds. It reconciles the two playlists, starts a
     * cache sync, runs any pending auto-play and rebuilds the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder. Its serviceRef can yield null, and the checks
            // that follow allow for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // With no playlist yet, only serviceBound and the menu change. Once the playlist
            // arrives, setupList handles any auto-play.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    // A service with a non-empty playlist keeps it, and it takes ours only when it
                    // has none or an empty one. If it holds a different playlist, nothing changes
                    // here and it goes on playing that one.
                    if (p != null && p.size() != 0)
                    {
                        // Same playlist: adopt the service's instance so that the current index
                        // and playback state shown here are the service's own, and point the
                        // adapter at it.
                        if (playlist.isSamePlaylist(p))
                        {
                            playlist = p;
                            // The same value this activity passes as the PLAYER_TYPE extra in its
                            // play and start intents.
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(p);    
                            }
                        }
                    }
                    else
                    {
                        // we created our own playlist, so tell the audio service
                        audioService.setPlaylist(playlist);       
                        // Same player type and caching setup as in the branch that adopts the
                        // service's playlist.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    // Now that the service's playing item is known, a sync can mark that item's
                    // cache status. Each connection starts a fresh task.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }
                    
                    // A specific track from the launch intent wins over playing the first track,
                    // and both requests are cleared so they run once. Example: launched with
                    // AutoPlayTrack 3, track 3 plays and autoPlayTrack becomes -1.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            
            // Rebuilds the menu so onPrepareOptionsMenu can decide on the go-to-current-track
            // action now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Called when AudioCacheService binds. It loads the cache files, enables caching if the audio
     * service already plays this playlist, gives the adapter the cache and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            
            // The shared cache file is selected first and this podcast's file is merged in after
            // it. onStart repeats the same two calls in the same order when the service is already
            // bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11059_cache.dat");
            
            // Caching is enabled only when the audio service plays this very playlist, so playback
            // started from another screen is left alone.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }
    
            // The adapter receives the cache service so rows can reflect each track's cache state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot(cacheService);
            }
            
            // Sync again now that cache entries are available to compare with files and playback.
            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
            {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The adapter is detached from the cache so rows stop reading a service that is gone.
            // The cacheService field itself stays set until onStop.
            cacheBound = false;
            currentInfo = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot((CacheSnapshot)null);
            }
        }                
    };
    
    /**
     * Reconciles each playlist item's cache entry with files on disk and with the audio service's
     * playback. It returns whether anything changed so onPostExecute redraws the list once.
     * doInBackground runs on an AsyncTask worker and reads the activity's playlist and
     * audioService fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            // Reads the field once so the whole pass uses one service instance, even if onStop
            // sets the field to null in the meantime.
            final AudioCacheService cacheService = Podcast11059.this.cacheService;
            
            if (playlist != null && cacheService != null)
            {
                // Storage availability is checked at the start of each pass and governs both the
                // pin checks and the auto-download of queued items.
                boolean hasStorage = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isStorageAvailable();
                
                int count;
                int i;
                
                // With an audio service, each item's playing state is reconciled as well. Without
                // one, only the pin and downloaded checks run.
                if (audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays a different playlist, a placeholder item stands in
                    // for its current item, and isSamePlaylist also guards the playing-state
                    // update further down.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    count = playlist.size();
                    // Stops early once the task is cancelled, for example by onStop.
                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromURI = item.uri; 
                            boolean isPlayingThisItem = item.isSameAs(currentItem);

                            if (cacheService.containsItem(fromURI))
                            {
                                CacheItem cached = cacheService.getItem(fromURI);
                                
                                // A pinned entry keeps its pin only while storage is available and
                                // its non-empty fileName resolves through getFilePath to a file
                                // that exists; otherwise it is unpinned. The else branch handles
                                // unpinned DOWNLOADED entries.
                                if (cached.pinned)
                                {
                                    // pinned
                                    if (!hasStorage || !(cacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cacheService.getFilePath(cached.fileName)).exists()))
                                    {
                                        // no longer downloaded
                                        cacheService.setPinned(fromURI, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // not pinned
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // not pinned but already downloaded -- so either pin it, or update the status
                                        if (hasStorage && (cacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cacheService.getFilePath(cached.fileName)).exists()))
                                        {
                                            // Unpinned but DOWNLOADED: the entry is pinned when
                                            // its file still exists and reset to NONE otherwise.
                                            // Example: the file was removed from storage, so the
                                            // entry becomes NONE and the row stops presenting it
                                            // as downloaded. Both outcomes count as a change.
                                            cacheService.setPinned(fromURI, true);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(fromURI, CacheItem.CacheState.NONE);
                                        }
                                        
                                        updated = true;
                                    }
                                }
                                
                                // The status is read from the same CacheItem fetched above, after
                                // any setPinned or setStatus calls made on the service in this
                                // pass.
                                CacheItem.CacheState status = cached.state;
                                
                                // enable this only if a certain preference is on
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) 
                                {                          
                                    // A QUEUED entry starts downloading only for a remote,
                                    // non-live item, and only when storage is available.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        // starts download automatically
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current one becomes STOPPED. Example: the service
                                    // moved from track 4 to track 5 while this screen was away, so
                                    // track 4's STREAMING mark turns into STOPPED.
                                    if (!isSamePlaylist || !isPlayingThisItem)
                                    {
                                        cacheService.setStatus(fromURI, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }                      
                                }
                            }
                            
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (isSamePlaylist && isPlayingThisItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        // streaming
                                        cacheService.setStatus(fromURI, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        // playing
                                        cacheService.setStatus(fromURI, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    // paused
                                    cacheService.setStatus(fromURI, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // Neither playing nor paused: the status stays as it is and is
                                    // not counted as a change.
                                    continue;
                                }
                                
                                updated = true;
                            }
                        }                        
                    }
                }
                else
                {
                    // The same pin and downloaded reconciliation as above, without any playback
                    // state.
                    count = playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromURI = item.uri; 

                            if (cacheService.containsItem(fromURI))
                            {                                
                                CacheItem cached = cacheService.getItem(fromURI);
                                
                                if (cached.pinned)
                                {
                                    // pinned
                                    if (!hasStorage || !(cacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cacheService.getFilePath(cached.fileName)).exists()))
                                    {
                                        // no longer downloaded
                                        cacheService.setPinned(fromURI, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // not pinned
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // not pinned but already downloaded -- so either pin it, or update the status
                                        if (hasStorage && (cacheService != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cacheService.getFilePath(cached.fileName)).exists()))
                                        {
                                            cacheService.setPinned(fromURI, true);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(fromURI, CacheItem.CacheState.NONE);
                                        }
                                        
                                        updated = true;
                                    }
                                }
                            }                            
                        }                        
                    }
                }                
            }
            
            // Boxed as the Object that onPostExecute casts back to Boolean.
            return Boolean.valueOf(updated);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled pass leaves
         * the list untouched.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean status = (Boolean)result;
            // The list is redrawn only when the pass changed an entry and the task was not
            // cancelled.
            if (!isCancelled() && status && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    
    /**
     * Each run flips the current-time label between visible and invisible, which makes the time
     * display blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, then posts itself again after
     * 1000 ms while the service is playing, so the loop ends by itself once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
            {
                return;
            }
            
            // -1 means the service has no position. The bar is still given -1, which ProgressBar
            // clamps to its minimum, and the label shows 0:00.
            int pos = audioService.getPosition();  
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                
                if (currentTimeView == null)
                {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText(TimeFormatter.formatMillis(pos));
                }
            }
            else {
                seekBar.setProgress(pos);
                if (currentTimeView == null)
                {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText("0:00");
                }                
            }
            
            if (audioService.isPlaying())
            {
                // Rescheduled on the seek bar's own message queue. With no seek bar or service the
                // next run returns early and the loop ends.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    // context menu for each track item in the list
    final private static int GROUPID_SET_RINGTONE = 1;
    /**
     * Context-menu group ids. Each entry's group id selects the action and its item id carries the
     * track index, and onContextItemSelected dispatches on the group. The three sound ids also
     * serve as permission request codes in requestSoundPermission and onRequestPermissionsResult.
     */
    final private static int GROUPID_SET_NOTIFICATION = 2;
    final private static int GROUPID_SET_ALARM = 3;
    
    final private static int GROUPID_SHARE = 4;
    
    final private static int GROUPID_TRACK_INFO = 6; 
    
    final private static int GROUPID_DOWNLOAD_AND_PLAY = 11;
    final private static int GROUPID_DOWNLOAD = 12;
    final private static int GROUPID_CANCEL_DOWNLOAD = 13;
    final private static int GROUPID_STREAM = 14;
    final private static int GROUPID_PLAY = 15;
    final private static int GROUPID_PAUSE = 16;
    final private static int GROUPID_STOP = 17;
    final private static int GROUPID_REWIND = 18;
    final private static int GROUPID_DELETE = 19;
    
    /**
     * The requestCode must differ between calls. With flags 0, PendingIntent.getService returns an
     * existing PendingIntent that matches the code and intent, keeping that earlier one's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String fromURI, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, fromURI);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    
    /**
     * Builds the service intent that plays trackIndex with player type 2. It is tagged with the
     * playlist id when there is a playlist and with the manager's action prefix, and it carries a
     * nested PendingIntent that makes the manager load Podcast11059_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String fromURI)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        
        if (playlist != null)
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11059_PlaylistManager.getActionPrefix());
        
        // The fromURI argument is stored under the TITLE extra, and the download-and-play caller
        // passes the item's title. A null or empty value adds no extra.
        if (fromURI != null && !fromURI.isEmpty())
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", fromURI);
        }
        
        Intent loadIntent = Podcast11059_PlaylistManager.createLoadIntent(context, "Podcast11059_playlist.json");
        // RequestCodes.next gives each load PendingIntent its own request code, so it is not
        // merged with an earlier one.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        
        return intent;
    }

    /**
     * Hands newPlaylist to the audio service. If the service holds the same playlist, its current
     * track and playback state are first carried over to the new instance. If it holds a different
     * one, the method returns without touching the service. If it holds none, newPlaylist is set
     * as it is.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepareComparison();
                // Callers pass the playlist field itself, so this compares the service's playlist
                // with the new one. Identical playlists skip the index carry-over but still copy
                // the playback state.
                if (!audioServicePlaylist.isIdenticalTo(playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // same as existing playlist
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the one
                    // it is playing. Otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by URI. Example: a refresh inserts a new episode
                    // at index 0, so index 0 now points to it, and the lookup finds the playing
                    // episode at index 1.
                    if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }     
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    
                    // An index the playlist rejects as invalid leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }                                
                }

                // The new instance takes over the service's playback state, which the context menu
                // later reads from playlist.playbackState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            // tell the audio service to use our playlist
            audioService.setPlaylist(newPlaylist);
            // Reached for the same or an identical playlist, and when the service had no playlist
            // at all.
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the manager service's load, expand, save and error broadcasts. It replaces the shown
     * playlist and keeps the audio service on it when the service was already playing this one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {                
                // Decided before the field is replaced, so it compares the service with the old
                // playlist. A service with no playlist counts as playing this one.
                boolean existingPlaylistIsPlaying = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
                    {
                        existingPlaylistIsPlaying = true;
                    }                    
                }

                // A loaded playlist starts with repeat OFF and the shuffle mode from
                // getShuffleMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                final Playlist newPlaylist = Podcast11059_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)                
                {
                    // The manager's static current playlist becomes this screen's playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The sync runs first so the new instance carries the service's current track
                    // before the list is built from it.
                    syncPlaylistWithService(playlist);

                    setupList();
                    
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
    
                    // existingPlaylistIsPlaying implies audioService is non-null here, so the
                    // service is pointed at the new instance and keeps playing from it.
                    if (existingPlaylistIsPlaying)
                    {
                        // keep playing, but using the playlist that has been loaded
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED but without a save, because the EXPAND request
                // already asks the manager to save after expanding.
                boolean existingPlaylistIsPlaying = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
                    {
                        existingPlaylistIsPlaying = true;
                    }                    
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                final Playlist newPlaylist = Podcast11059_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)                
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupList();
                    
                    if (existingPlaylistIsPlaying)
                    {
                        // keep playing, but using the playlist that has been loaded
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
                
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum name, and valueOf throws IllegalArgumentException
                // for any other string. Only ERROR_EXPANDING has an effect here: it stops the
                // spinner.
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();                    
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };
    
    /**
     * Reacts to cache service broadcasts. Status changes redraw the list, deletions of this
     * playlist's files show a toast, loads of this activity's two cache files start a sync, and
     * errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }     
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromURI = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromURI);
                }                
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");     
                if (fromURI != null && fromURI.length() > 0)
                {
                    // The toast appears only for a file that belongs to this playlist, matched by
                    // URI.
                    if (playlist != null && playlist.indexOfUri(fromURI) != -1)
                    {
                        Toast.makeText(Podcast11059.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only the two cache files this activity loads trigger a sync and a redraw; loads
                // of any other cache file are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11059_cache.dat")))
                {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                // The ERROR_MESSAGE extra is shown as a long toast when it is present and
                // non-empty.
                String fromURI = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (fromURI != null && fromURI.length() > 0)
                {
                    Toast.makeText(Podcast11059.this, fromURI, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    
    /**
     * Reacts to audio service broadcasts only while the service holds this screen's playlist;
     * broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                // A state change redraws every row so they follow the new player state.
                if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                    intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }                    
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 and is formatted with
                        // TimeFormatter.formatMillis for the label.
                        int pos = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatMillis(pos));
                        }                        
                    }
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        // An error replaces the track title text and, through showTrackTitle, is
                        // stored in statusText so it survives recreation.
                        showTrackTitle(message);
                    }
                }
            }
        }
    };
    
    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();            
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };
    
    /**
     * Builds share text: the title, then artist, album and formatted date in parentheses where
     * present, then the URI, all wrapped in the listening_to string. Example: title Ep 1, artist
     * Host, album Show and no date give Ep 1 (Host, Show), a space and the URI. Without a title,
     * only the URI is used.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() == 0)
            {
                String fromURI = item.uri;
                if (fromURI != null && fromURI.length() > 0)
                {
                    text = item.uri;
                }                
            }
            else
            {
                text = title;

                String artist = item.artist; 
                String album = item.album;
                String year = item.date;
                
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                if (haveArtist || haveAlbum || haveYear)
                {
                    text += " (";
                    
                    if (haveArtist)
                    {
                        text += artist;
                        if (haveAlbum)
                        {
                            text += ", " + album;
                        }
                        if (haveYear)
                        {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date for the device locale.
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum)
                    {
                        text += album;
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }                   
                    else
                    {
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }                        
                    }
                    
                    text += ")";
                }
                
                // The title is non-empty in this branch, so a space always separates the text from
                // the URI.
                if (text.length() > 0)
                {
                    text += " ";                                            
                }

                text += item.uri;
            }
        }
        
        // With a null item, or an item with neither title nor URI, the listening_to string wraps
        // empty text.
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Runs the set-as-sound flow for soundType, a GROUPID_SET_* value. If WRITE_EXTERNAL_STORAGE
     * is already granted, it maps the group to a RingtoneManager type and applies it at once.
     * Otherwise it asks for the permission with the group id as request code, so
     * onRequestPermissionsResult can map the answer back to the sound type.
     */
    private void requestSoundPermission(int soundType, int trackIndex)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult know which track and
        // sound type to apply.
        pendingGroup = soundType;
        pendingTrack = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        {
            switch (soundType)
            {
            case GROUPID_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUPID_SET_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUPID_SET_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }             

            // Cleared after the immediate path, because no callback will need them.
            pendingGroup = -1;
            pendingTrack = -1;
        }
        else
        {
            // The platform asks for a rationale after an earlier denial. The explanation dialog's
            // OK button then issues the request, and its Cancel button or a dismissal clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int selection)
                    {
                        switch (selection)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingGroup still equals soundType at this point and serves as the
                            // request code.
                            ActivityCompat.requestPermissions(Podcast11059.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingGroup);
                            break;
                        default:                            
                            pendingGroup = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }         
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingGroup = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the permission is requested directly.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            }
        }
    }

    /**
     * Asks the manager service to load Podcast11059_playlist.json, passing the maximum age allowed
     * for the saved copy. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Example: callers pass 86400000 ms, which is 24 × 60 × 60 × 1000.
     */
    private void refreshPlaylist(long maxAgeMilliSecs)
    {
        final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.action.LOAD", null, this, Podcast11059_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11059_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Finishes an info fetch. The fetch fields are cleared at once, and the dialog work is posted
     * to the handler so it runs on the main thread even when the caller is a fetch callback. With
     * a non-empty result, the title gains the stream's song title and a block of status lines;
     * otherwise only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingInfoItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    
                    String shoutcast = "";
                    
                    // Compared by reference with DownloadResult.empty(), the value passed when a
                    // live stream's info is shown again without a new fetch.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String endLine = System.getProperty("line.separator");
                        
                        String text = result.getSongTitle();
                        // Example: item title Show and song title Song give Show, a blank line,
                        // then Song. An empty song title leaves just Show.
                        trackTitle = text.length() > 0 ? item.title + endLine + endLine + text : item.title;
                        
                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endLine 
                                  + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endLine
                                  + getString(R.string.metadata_peak_listeners, result.peakListeners) + endLine
                                  + getString(R.string.metadata_max_listeners, result.maxListeners) + endLine
                                  + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackArtist = ""; 
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    
                    trackInfoScrollY = 0;
                    
                    // Set before showDialog because onPrepareDialog, which showDialog triggers,
                    // fills the views only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * The same listener serves OK and Cancel, so it has to tell them apart by BUTTON_POSITIVE. The
     * back key goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * True for a non-null URI that differs from lastHtml. A null URI is never new, and while
     * lastHtml is null every non-null URI is.
     */
    private boolean isNewHtml(String fromURI)
    {
        return fromURI != null && !fromURI.equals(lastHtml);
    }
       
    /**
     * Asks the user to open the system screen that lets this app write system settings, which
     * canWriteSettings checks on Android 6.0 and later. When the user returns, onActivityResult
     * resumes requestSoundPermission with the pending values if access was granted.
     */
    private void requestWriteSettings(int soundType, int trackIndex)
    {
        pendingGroup = soundType;
        pendingTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int selection)
            {
                switch (selection)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Positive: open the manage-write-settings screen for this app's package. Any
                    // other button clears the pending request.
                    final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    manageIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                    startActivityForResult(manageIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;
                default:        
                    pendingGroup = -1;
                    pendingTrack = -1;
                    break;
                }
            }         
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingGroup = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Shows text in the track title view and stores it in statusText for the instance state. The
     * parameter holds display text, such as an error message.
     */
    private void showTrackTitle(String fromURI)
    {
        statusText = fromURI;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(fromURI);
        }
    }

    /**
     * Plays trackIndex through the audio service. The playlist's current index is set first. Then,
     * if the adapter has the item and the service is known, the service gets this playlist and a
     * play intent for the index. The adapter's index must match the playlist's.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }        

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        
        // Without an item or a service nothing is sent, although the current index has already
        // moved.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null)
            {
                // A saved position of 0 or more is sent as SEEK_TO so playback resumes there. A
                // negative value adds no extra.
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0)
                {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }
            // startService keeps the service running after this activity unbinds.
            startService(intent);
            
            // Dropped so the next showTrackTitle looks the view up again.
            trackTitleView = null;
            
            // When not yet bound, the same play intent is used to bind, and bindRequested stops
            // onStart from binding a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE); 
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService as the given RingtoneManager type. The checks run in
     * this order: external storage mounted, a playlist, a valid item, not a live stream, and a
     * phone radio for ringtones. Each failure shows its own toast and sends nothing.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An index outside the playlist yields no item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones need a telephony radio; notification and alarm sounds are
                        // allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only the alarm, notification or ringtone
     * type.
     */
    private String soundTypeName(int soundType)
    {
        int msgId;

        switch (soundType)
        {
        case RingtoneManager.TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return getString(msgId);
    }

    /**
     * Only the write-settings screen is handled. Its result code is ignored and canWriteSettings
     * is checked directly. If access is now granted and a request is pending, the permission flow
     * resumes; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_MANAGE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (pendingGroup != -1 && pendingTrack != -1)
                {
                    requestSoundPermission(pendingGroup, pendingTrack);
                }
            }
            else
            {
                pendingGroup = -1;
                pendingTrack = -1;
            }
            break;
        default:
            break;
        }        
        
        // The base class sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Yields podcast_event.
     */
    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Opens the episode screen for a tapped row after any interstitial ad, and ignores negative
     * indexes. The playlist is handed over through the manager's static current playlist, so the
     * episode screen sees this same instance. FLAG_ACTIVITY_CLEAR_TOP closes any activities above
     * an existing episode screen in the task.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0) return;

        final Intent intent = new Intent(this, Podcast11059_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast11059_PlaylistManager.setCurrentPlaylist(playlist);
        
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. Before
     * the request goes out, a playlist built without addTracks becomes the manager's current
     * playlist; it has the same id, type, modes and episode class as the one built in onCreate.
     * The expanded result arrives as PLAYLIST_EXPANDED, and the spinner runs until then or until
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11059_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11059/podcast_playlist_27";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11059_Episode";
        
        Podcast11059_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // Passes resource ids rather than the array contents, and asks the manager to save the
        // result to Podcast11059_playlist.json.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11059_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11059_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11059_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11059_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11059_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }
    
    /**
     * Shows the playlist in the RecyclerView, scrolls back to the saved row and then runs any
     * pending auto-play. Does nothing when the RecyclerView is missing.
     */
    private void setupList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context and as both listeners. cacheService may still be null
            // here, in which case cacheConnection hands the cache to the adapter later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11059));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Scrolls back to the row saved by saveListState, or to the top when none was saved.
        restoreScrollPosition();
    
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts playing audio or a paused track of this
                // playlist. Example: with the service paused on another podcast, the requested
                // track plays; with the service playing anything, nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);                        
                }
                // Cleared whether or not the track played, so the request is not retried.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);                        
                }                    
            }
            else
            {
                // No auto-play request is pending, and autoPlayFirst is already false.
                return;
            }                   
            autoPlayFirst = false;
        }        
    }

    // the shuffle mode is always sequential; the fallbacks below are never reached
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    /**
     * Reads the listIndex written by saveListState from this activity's private preferences; 0
     * when nothing is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {        
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }    
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Applies the mode to the service and to the playlist, stores it, and shows msg as a short
        // toast when it is non-empty. Menu choices pass null and show no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The repeat mode is stored by name under REPEAT_MODE in the
        // com.garvalix.alquranfull.quranmp3.SoundBoardActivity preferences file. commit writes it at
        // once.
        SharedPreferences preferences = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * True when the audio service is known and holds the same playlist as this screen, whether or
     * not it is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's preferences. Nothing is stored without a layout manager.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when one row is taller than the list,
            // so position 0 is saved instead.
            if (index == -1)
            {
                index = 0;
            }
               
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }        
    }

    /**
     * Before Android 6.0 apps need no separate grant to write system settings, so the method
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean hasWriteSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        }
        return hasWriteSettingsPermission;
    }
    
    /**
     * True unless telephony reports PHONE_TYPE_NONE. Without a TelephonyManager the device is
     * assumed to have a radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean result = true;
        
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (phone != null)
        {
            int phoneType = phone.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return result;
    }
    
    /**
     * True only when shared external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }            
    
    /**
     * If the menu is not built yet, only progressWhenReady is set and onCreateOptionsMenu starts
     * the spinner later. Otherwise the refresh item's action view becomes the progress layout.
     */
    private void startRefreshAnimation()
    {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Also clears progressWhenReady so a later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Asks the manager to save the current playlist to Podcast11059_playlist.json. The playlist
     * travels through the manager's static current playlist, which is set before the service is
     * started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.action.SAVE", null, Podcast11059.this, Podcast11059_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11059_playlist.json");
        
        Podcast11059_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);         
    }
    
    // begin AndromoActivity implementation

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Names this screen to analytics by its activity title resource.
        return getString(R.string.Podcast11059_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    { 
        return false;
    }

    /**
     * A -1 vibrant colour keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkMutedColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
        }
    }
    
    // begin Android Activity implementation

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Sets up the list and restores saved dialog and refresh state, then reads the auto-play
     * extra. After that it does one of three things: waits for a manager already busy with this
     * playlist, asks the manager to load it, or builds the playlist from resources and shows it at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {       
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11059_activity_title);        
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on its contents, so adapter changes do not need
        // to re-measure it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getThemeColor(this);
        }
       
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when the info dialog was showing or an info fetch
            // was pending, and either case leads to a load with maximum age 0 further down.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text, such as an error, is shown again in the title view.
            if (statusText != null)
            {
                showTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent does not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // autoPlayFirst starts false; the launch intent can request auto-play only through
        // autoPlayTrack.
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the playlist. The expandable flags are computed only on a fresh
        // start, since saved state has already restored them.
        if (Podcast11059_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11059_track_types, R.array.Podcast11059_track_files);
            }

            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Podcast11059_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Expandable playlists go through the manager. Any other playlist is built right here
            // from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11059_track_types, R.array.Podcast11059_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000 and applies when no info dialog is involved;
                // 0 applies while one is showing or being restored.
                long ms = !showingTrackInfo && !restoringTrackInfo ?  86400000L : 0L;
                refreshPlaylist(ms); // one day
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast11059/podcast_playlist_27";
                // addTracks receives the files, titles, descriptions and types array ids, and the
                // expander it returns is the one configured and built.
                expander = expander.addTracks(this, R.array.Podcast11059_track_files, R.array.Podcast11059_track_titles, R.array.Podcast11059_track_descriptions, R.array.Podcast11059_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11059_Episode";                
                
                playlist = expander.build();

                setupList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Cancels a running info fetch and drops the audio service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        
        audioService = null;
    
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists react to a restart. An EXPANDED status triggers a new
        // expansion, SAVED asks for a load with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            
            PlaylistStatus status = Podcast11059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // refresh if we saved it more than one day ago
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the four local receivers. A service is bound only when it
     * is neither bound nor pending a bind, so repeated starts before a connection do not bind
     * twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;            
            
            // The audio service is only bound here, with the START action, and not started;
            // playTrack and the player buttons start it.
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);            
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while this activity is bound.
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // Already bound: reload the same two cache files in the same order as on connection.
            if (cacheService != null)
            {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11059_cache.dat");
            }
        }
        
        if (cacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }        
        }
        
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }        
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }        
        }
        
        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }        
        }
    }
    
    /**
     * Inflates the podcast menu, keeps or removes the share and refresh actions, and remembers the
     * refresh item so the spinner can be shown and cleared. A spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }           
        
        if (needRefresh)
        {
            // save this to disable the progress indicator when done
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }   

        // Finishes through the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean isPlayingThisPlaylist = false;
            int currentListIndex = -1;
            if (playlist != null && audioService != null)
            {
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentListIndex = playlist.getCurrentIndex(); 
            }
            // The go-to-current-track action shows only when the service holds this playlist and
            // the playlist has a current index.
            item.setVisible(isPlayingThisPlaylist && currentListIndex != -1);
        }
     
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Handles the options menu. Refresh, preferences, go-to-track, share and stop report the item
     * as handled, and the repeat items do so when there is a playlist. The shuffle items change
     * the mode but leave handled false, so the base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
        case R.id.refresh:
            {
                // save current top visible item to preferences                       
                saveListState();
                
                // The visible row is saved before the expansion so setupList can scroll back to it
                // when the expanded playlist arrives.
                expandPlaylist();
                
                final String event = analyticsEventName();
                final String category = getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11059");
                handled = true;
            }
            break;
        case R.id.preferences:
            {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            {
                boolean isPlayingThisPlaylist = false;
                int currentListIndex = -1;
                if (playlist != null && audioService != null)
                {
                    isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentListIndex = playlist.getCurrentIndex(); 
                }

                // Opens the episode screen on the service's current track of this playlist;
                // otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist && currentListIndex != -1)
                {
                    // start a new activity from this one
                    final Intent intent = new Intent(this, Podcast11059_Episode.class);

                    // clear History since we are starting a new activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("TRACK_INDEX", currentListIndex);

                    Podcast11059_PlaylistManager.setCurrentPlaylist(playlist);
                    
                    startActivity(intent);
                }
                else
                {
                    // we are not playing this playlist
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
        case R.id.share:
            {
                String text = "";
                
                // While the service is active, the share text uses its now-playing text (unless
                // that is the no_track placeholder) followed by the current item's URI. Otherwise
                // the playlist's current item is described, and when nothing is known the text
                // names the app.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                
                // A plain-text ACTION_SEND, started directly without a chooser.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                
                startActivity(intent);                     
                    
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                playlist.shuffleMode = shuffleMode;
            }
            // The service's playlist is updated separately when it holds this playlist, since it
            // may be a different instance.
            if (isPlayingThisPlaylist())
            {
                audioService.getPlaylist().shuffleMode = shuffleMode;
            }
        }
        break;
        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null)
            {
                playlist.shuffleMode = shuffleMode;
            }
            if (isPlayingThisPlaylist())
            {
                audioService.getPlaylist().shuffleMode = shuffleMode;
            }
        }
        break;
        case R.id.stop:
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        
        // Items not handled above fall through to the base class.
        return handled || super.onOptionsItemSelected(item);     
    }
    
    /**
     * Handles the player buttons by view id. Play, pause and stop go to the audio service as
     * intents. Previous and next do so only while the service plays this playlist; otherwise they
     * just move this playlist's cursor and redraw. The shuffle and repeat indicators cycle their
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // tell the audio service to use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    
                    final String event = analyticsEventName();
                    final String category = getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11059");
                }
            }    
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);                    
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);                    
                }
                else
                {
                    // Not playing this playlist: only the highlighted current track moves, and no
                    // audio starts.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String msg;
                
                // Toggles between SEQUENTIAL and SHUFFLE. Without a playlist, getShuffleMode
                // supplies the starting mode, so the first tap turns shuffle on.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast;
                // a null mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS and shows the
                // repeating-all message.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
     * Builds one track's context menu, and invalid indexes get no entries. Remote, non-local
     * tracks that are not cached get download, cancel, stream, pause, stop and rewind entries
     * according to cache and player state. Other tracks get play, pause, stop, rewind and delete
     * according to playback state. Without a bound cache service, only Track info and Share
     * appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (cacheService != null)
            {            
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri))
                {
                    if (cacheOptionsEnabled)
                    {
                        CacheItem.CacheState downloadStatus;
                        // Downloads are offered unless the track is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. A STREAMING track can be downloaded but not
                        // downloaded-and-played.
                        boolean canDownload = cacheService != null
                                && (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED
                                && downloadStatus != CacheItem.CacheState.PLAYING; 
                         
                        if (canDownload)
                        {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {                    
                                menu.add(GROUPID_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
    
                            menu.add(GROUPID_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the track is DOWNLOADING.
                    boolean canCancel = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel)
                    {
                        menu.add(GROUPID_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
        
                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the track is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING; 
                    
                    if (canStream)
                    {                    
                        menu.add(GROUPID_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // True when the service holds this playlist and this row is its current index,
                    // whether or not audio is playing.
                    boolean isPlayingThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (isPlayingThisItem && audioService.isPlaying())
                    {
                        menu.add(GROUPID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(GROUPID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        // For the playing or paused current track, Rewind appears once it is past
                        // position 0. Otherwise, a stopped current track included, it appears when
                        // saved cache progress is above 0.
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isPlayingThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    // The playback state comes from the playlist, which syncPlaylistWithService
                    // copies from the service, not from the service itself.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    
                    // Play is offered unless this row is the current track and is actually
                    // Playing.
                    if (!isPlayingThisItem || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(GROUPID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    
                    if (isPlayingThisItem)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(GROUPID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current track in every state except Stopped,
                        // Preparing included.
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(GROUPID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    
                    // Delete appears for tracks that have a cached file.
                    if (item != null && cacheService.isCached(item.uri))
                    {
                        menu.add(GROUPID_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            // Every valid track gets Track info; Share depends on shareEnabled.
            menu.add(GROUPID_TRACK_INFO, trackIndex, 0, R.string.track_info);
            if (shareEnabled)
            {
                menu.add(GROUPID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Runs the chosen context action. The item id carries the track index and the group id the
     * action, and an item id of -1 goes to the base class. Track info opens the progress dialog,
     * whose preparation starts the fetch. Every other known group returns true even when its
     * action was skipped.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int index = item.getItemId();

        if (index != -1)
        {
            int groupId = item.getGroupId();

            if (groupId != GROUPID_TRACK_INFO)
            {
                Intent intent = null;
                // logPlay marks the actions that log a Play analytics event after the switch.
                boolean logPlay = false;
                
                switch (groupId)
                {
                case GROUPID_SET_RINGTONE:
                    // Each sound action first needs write-settings access and then the storage
                    // permission. With its feature flag off, the case does nothing.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(GROUPID_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettings(GROUPID_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUPID_SET_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(GROUPID_SET_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettings(GROUPID_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUPID_SET_ALARM:
                    if (alarmEnabled)
                    {                    
                        if (canWriteSettings())
                        {
                            requestSoundPermission(GROUPID_SET_ALARM, index);                        
                        }
                        else
                        {
                            requestWriteSettings(GROUPID_SET_ALARM, index);
                        }
                    }
                    break;
                case GROUPID_SHARE:
                    if (shareEnabled)
                    {                    
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null)
                            {
                                String text = describeTrack(selected);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
        
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUPID_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            // A fresh request code for each download keeps every autoplay
                            // PendingIntent distinct, so a later one does not reuse an earlier
                            // one's track index.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, index, selected.title, requestCode);
                            if (autoplayIntent != null)
                            {
                                // With a bound cache service, the download is requested directly.
                                // Otherwise an intent carries the same URI and autoplay data to
                                // AudioCacheService.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(selected.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                logPlay = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;    
                case GROUPID_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(selected.uri, false);
                            }
                            else
                            {
                                intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);                    
                                startService(intent);
                            }
                        }
                    }
                    break;    
                case GROUPID_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case GROUPID_STREAM:
                // Stream and Play both go through playTrack.
                case GROUPID_PLAY:
                    playTrack(index);
                    logPlay = true;
                    break;
                case GROUPID_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and Stop act only when the service holds this playlist and this
                        // row is its current track.
                        boolean isPlayingThisPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingThisPlaylistItem)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUPID_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingThisPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingThisPlaylistItem)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUPID_REWIND: 
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingThisPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        // This local shadows the field of the same name, and the field is left
                        // untouched.
                        boolean needRefresh = false;
                        
                        // The current track is sought to 0 and its saved progress is reset. Any
                        // other track only has its saved progress reset, and that needs a bound
                        // cache service.
                        if (isPlayingThisPlaylistItem)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                        
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }     
                        }                   
                    }
                    break;
                case GROUPID_DELETE:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(selected.uri);
                            }
                            else
                            {
                                intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selected.uri);                
                                startService(intent);
                            }                            
                        }
                    }
                    break;
                // Unknown groups go to the base class and skip the analytics logging.
                default: 
                    return super.onContextItemSelected(item);
                }
                
                if (logPlay)
                {
                    final String event = analyticsEventName();
                    final String category = getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11059");
                }
            }
            else if (playlist != null)
            {
                AudioItem selected = playlist.getItem(index);
                if (selected != null)
                {
                    // Stored before showDialog so that onPrepareDialog, which showDialog calls,
                    // can start the fetch for this item.
                    pendingInfoItem = selected;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK button and its cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    { 
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    { 
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            // Removed rather than dismissed so the next showDialog creates it
                            // again through onCreateDialog. With no running fetch, a cancel only
                            // closes the dialog and leaves pendingInfoItem set.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change retain is under way; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog content, its scroll offset while it is showing, any pending fetch
     * item, the refresh flags and the status text. onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise no value is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
            
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first visible row is saved on every pause, so a return or a recreation scrolls back
        // to it.
        saveListState();

        retaining = false;
    }

    /**
     * Tears down in this order: save the playlist, cancel the sync, unbind audio, detach the
     * adapter from the cache, request a cache save, unbind the cache, unregister the receivers,
     * drop view references and stop the spinner. The adapter is detached before the unbind so no
     * row reads the cache after it is gone.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Podcast11059_PlaylistManager.isSavingOrExpanding(this))
        {
            // don't save the playlist if another service is working on it
            savePlaylist();
        }
        
        // A cancelled pass skips onPostExecute, so nothing redraws the list after the screen has
        // stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // After this unbind, playback keeps running only if the service was also started, as
        // playTrack and the player buttons do.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSnapshot((CacheSnapshot)null);
        }
        
        // cacheService is still set here so the save request can use it; it is null when the cache
        // never connected.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    /**
     * Fills the info dialog each time it is shown, and starts the info fetch each time the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider line and text only when its string is non-empty, and hides all three
            // otherwise. The title always shows, with a fallback string when it is empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                // populate dialog and show it                
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);                
                View artistLine = trackInfoView.findViewById(R.id.artist_line);                
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);                
                View albumLine = trackInfoView.findViewById(R.id.album_line);                
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);                
                View yearLine = trackInfoView.findViewById(R.id.year_line);                
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);                
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);                
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);                        
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);                
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);                
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, once the description's
                            // height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }                
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // The fetch depends on the item type. Live streams use Downloader, but only for a
            // new URI, and otherwise show with an empty result. Assets use AssetInfoTask on the
            // asset's file descriptor. All other items use StreamInfoTask. Every result ends in
            // the info dialog. With no pending item, the progress dialog is removed with a toast.
            final AudioItem selected = pendingInfoItem;
            if (selected != null)
            {
                if (selected.type.isLiveStream())
                {
                    // A live stream already fetched for this URI is shown again with an empty
                    // result, so only the item's title and description appear.
                    if (isNewHtml(selected.uri))
                    {
                        pendingInfoItem = selected;
                        // The listener receives the download result for this item. infoTask holds
                        // the task so cancelling the progress dialog can stop it.
                        Downloader task = new Downloader(new Podcast11059TrackDownloadListener(this, selected));
                        infoTask = task;
                        task.execute(new String[] { selected.uri });                    
                    }
                    else
                    {
                        // show existing info
                        showTrackInfo(selected, DownloadResult.empty());
                    }
                }
                else
                {
                    pendingInfoItem = selected;
                    TrackInfoListener listener = new Podcast11059TrackInfoListener(this, selected);
                    
                    // Assets are read through a file descriptor by AssetInfoTask.
                    if (selected.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {                            
                            String fromURI = selected.uri;
                            String folder = playlist.folder;
                            
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder audio and URI ep1.mp3 open audio/ep1.mp3.
                            if (folder != null && !"".equals(folder))
                            {
                                fromURI = folder + "/" + fromURI;
                            }
                            
                            // openFd throws an IOException for a missing path or a compressed
                            // asset, which the catch below handles.
                            AssetFileDescriptor descriptor = getAssets().openFd(fromURI);
                            task.execute(new AssetFileDescriptor[] { descriptor });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the progress dialog gives way to
                            // the info dialog with the item's own title and description.
                            e.printStackTrace();
                            // With both fields cleared, a later cancel of the progress dialog has
                            // no fetch to stop.
                            infoTask = null;
                            pendingInfoItem = null;
                            
                            if (handler != null)
                            {
                                handler.post(new Podcast11059ShowTrackInfoTask(this, selected));
                            }
                        }
                    }
                    else
                    {
                        // Any other item is fetched by URI with StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] { selected.uri });     
                    }                    
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Podcast11059ErrorRunnable(this));
                }                
            }            
        }
    }

    /**
     * Request codes are the GROUPID_SET_* values passed by requestSoundPermission. A grant applies
     * the matching sound type to pendingTrack, and any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case GROUPID_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case GROUPID_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case GROUPID_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // Cleared after a grant, a denial or a foreign code alike, so a later request starts
        // fresh.
        pendingGroup = -1;
        pendingTrack = -1;
    }
}
