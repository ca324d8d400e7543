/*
 * Shows an episode playlist in a RecyclerView and drives playback and offline caching through two
 * bound services, AudioService and AudioCacheService. The playlist is either built at once from
 * resource arrays, or requested from Podcast15929_PlaylistManager through LOAD, EXPAND and SAVE
 * intents whose results return as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters them, so the service fields and receivers are only set between those two
 * callbacks. Per-episode actions come from a context menu whose group id carries the action and
 * whose item id carries the track index. Track info uses managed dialogs 2 and 3, and ringtone
 * setting passes through a permission chain held in pendingPermissionGroup and pendingTrackIndex.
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

// episode list
public class Podcast15929 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * The LOAD, EXPAND and SAVE intents and the load intent built in buildPlayIntent all carry
     * this same file name, so the manager reads and writes one shared playlist file for this
     * screen.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15929_playlist.json";
    /**
     * Merged into the cache service after the default file is selected, both when the cache
     * connection is made and again in onStart when already bound; the LOADED broadcast handler
     * only reacts to this name or the default one.
     */
    private static final String CACHE_FILENAME = "Podcast15929_cache.dat";
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Assigned as episodeClassName on both playlists built here (onCreate and refreshPlaylist), so
     * items from either path carry the same class name.
     */
    private static final String ITEM_TYPE = "com.garvalix.alquranfull.quranmp3.Podcast15929_Episode";
    private static final String EXTRA_TRACK_INDEX = "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.garvalix.alquranfull.quranmp3.extra.FROM_URI";
    /**
     * Sent as EXTRA_PLAYER_TYPE and assigned to audioService.playerType before each play, pause,
     * stop or rewind issued from this screen.
     */
    private static final int PLAYER_TYPE = 2;

    @Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15929_activity_title);
    }
    

	/**
	 * Lowercases the activity type, giving "podcast_event".
	 */
	private static String getEventName()
	{
	   return "Podcast".toLowerCase() + "_event";
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);

        return array;
    }

    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
	

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" key each time.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
    

    /**
     * Wraps buildPlayIntent in a PendingIntent for AudioService. Callers pass a fresh request code
     * from RequestCodes.next() because Android treats PendingIntents with equal intents and equal
     * request codes as the same one and would reuse an earlier one.
     */
    static PendingIntent createPlayPendingIntent(Context ctx, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(ctx, requestCode, buildPlayIntent(ctx, playlist, trackIndex, trackTitle), 0);
    }
    
    
    /**
     * Builds a PLAY intent for AudioService carrying track index, player type and playlist manager
     * prefix; the playlist id is added only when a playlist is given and the title only when
     * non-empty.
     */
    private static Intent buildPlayIntent(Context ctx, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, ctx, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        
        if (playlist != null)
        	intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast15929_PlaylistManager.getActionPrefix());
        if ((trackTitle != null) && (!trackTitle.isEmpty()))
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
        
        // This nested load intent is wrapped in its own PendingIntent with a separate request
        // code, so the service can later ask the manager to load this screen's playlist file.
        Intent notificationIntent = Podcast15929_PlaylistManager.createLoadIntent(ctx, PLAYLIST_FILENAME);

        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, RequestCodes.next(), notificationIntent, 0));
        
        return intent;
    }
    

    /**
     * Builds share text from an item's fields and formats it into R.string.listening_to. With a
     * title, the parts are "title (artist, album, date) uri" with absent parts and their commas
     * left out; with no title the URI alone is used; with a null item an empty description is
     * formatted.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                
                // Example: title "Ep 1", artist "A", no album, a date present gives "Ep 1 (A,
                // <formatted date>)"; with only an album it gives "Ep 1 (Album)".
                if (hasArtist || hasAlbum || hasDate)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                        {
                            trackTitle += ", ";
                            trackTitle += album;
                        }
                        if (hasDate)
                        {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale through DateUtils.
                            Date releaseDate = DateParser.parse(date);
                            trackTitle += ", ";
                            trackTitle += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }                        
                    } else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasDate)
                        {
                            Date releaseDate = DateParser.parse(date);
                            trackTitle += ", ";
                            trackTitle += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else
                    {
                        if (hasDate)
                        {
                            Date releaseDate = DateParser.parse(date);
                            trackTitle += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }                        
                    }
                    trackTitle += ")";
                }
                
                // The title is non-empty in this branch, so a space always separates it from the
                // URI appended next.
                if (trackTitle.length() > 0)
                    trackTitle += " ";
                trackTitle += audioItem.uri;
                
                trackDescription = trackTitle;
            } else
            {
                // Untitled items fall back to their URI; a null or empty URI leaves the
                // description empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    trackDescription = audioItem.uri;
            }
            
        } 
        
        return getString(R.string.listening_to, trackDescription);
    }

    

    
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * Request to play from track 0 once the playlist and the service are both ready; setupAdapter
     * and onServiceConnected clear it after use.
     */
    private boolean autoPlayOnLoad;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayOnLoad and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    /**
     * True when the resource track list must be expanded by the playlist manager; it then drives
     * saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether the refresh menu item is kept in onCreateOptionsMenu; it is saved and
     * restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * The latest cache sync run; onStop cancels it and drops the reference.
     */
    private Podcast15929.PlaylistCacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private int savedFlags = -536870913;
    private int savedFlags2 = -536870913;
    
    
    /**
     * Background pass that reconciles cache records for this playlist with the files on disk and
     * with the service's playback state. doInBackground returns a Boolean that tells onPostExecute
     * whether the list needs redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        public PlaylistCacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged = false;
            // Copied to a local so that onStop nulling the field on the main thread cannot make
            // this background run dereference null part-way through.
            AudioCacheService audioCacheService = Podcast15929.this.audioCacheService;
            
            if ((playlist != null) && (audioCacheService != null))
            {
                // Both flags depend on storage being available; without it pinned records whose
                // files cannot be checked are unpinned, DOWNLOADED records fall back to NONE and
                // queued downloads are not started.
                boolean isCached = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isStorageAvailable();
                
                // With a bound audio service the pass also updates PLAYING, STREAMING, PAUSED and
                // STOPPED states; without one only the pinned and downloaded checks are made.
                if (audioService != null)
                {
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // playing item, so no item in this list is treated as the one playing.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked every iteration, so cancel(true) from onStop stops
                    // the loop at the next item.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (audioCacheService.containsItem(audioUri)) {
                                CacheItem item = audioCacheService.getItem(audioUri);
                                
                                // A pinned record whose file is missing, or cannot be checked, is
                                // unpinned so the row no longer shows it as available offline.
                                if (item.pinned)
                                {
                                    if (!(isCached && fileExistsInCache(item.fileName)))
                                    {
                                        audioCacheService.setPinned(audioUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If file exists, set to pinned
                                    // otherwise set status back to NONE
                                    if (isCached && fileExistsInCache(item.fileName))
                                        audioCacheService.setPinned(audioUri, true);
                                    else
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }
                                
                                // QUEUED items start downloading here only for remote non-live
                                // items; PLAYING or STREAMING records on items the service is not
                                // playing are set to STOPPED.
                                CacheItem.CacheState state = item.state;
                                
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // If this is a live stream, do not download!
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!(isCurrent && isPlayingItem))
                                    {
                                        // not playing this 
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED to
                            // match the service; when it is neither playing nor paused, continue
                            // skips the change flag.
                            if (isCurrent && isPlayingItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused())
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                playlistChanged = true;
                            }
                        }
                    }
                } else
                { 
                    // Without the audio service only the file checks run; each continue skips
                    // setting the change flag when the record already matches the disk.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;
                            if (audioCacheService.containsItem(audioUri)) {
                                CacheItem item = audioCacheService.getItem(audioUri);
                                
                                if (item.pinned)
                                {
                                    if (isCached && fileExistsInCache(item.fileName))
                                        continue;
                                    audioCacheService.setPinned(audioUri, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isCached && fileExistsInCache(item.fileName))
                                        audioCacheService.setPinned(audioUri, true);
                                    else
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return Boolean.valueOf(playlistChanged);
        }

        /**
         * Left empty so a cancelled run makes no UI change; AsyncTask does not call onPostExecute
         * after a cancellation.
         */
        @Override
        protected final void onCancelled() 
        {
            
        }
        

        /**
         * Redraws the whole list only when the pass changed something and it was not cancelled in
         * the meantime.
         */
        @Override
        protected final void onPostExecute(Object playlistChangedObj)
        {
            boolean playlistChanged = ((Boolean)playlistChangedObj).booleanValue();
            
            if (!isCancelled() && playlistChanged && (episodeList != null))
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }        
    }    
    
    
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read again in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView; 
    int trackInfoScrollY; // remember where user scrolled to
    /**
     * The trackInfo strings hold the text shown in dialog 2; they are saved in and restored from
     * instance state so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while non-null it is saved as "GettingTrackInfo", and
     * onPrepareDialog for dialog 3 starts a lookup for it.
     */
    AudioItem infoItem;
    /**
     * The running info lookup; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isDifferentFromLastBad; volatile because it can be read
     * outside the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is showing; cleared by its OK button and cancel listener, and restored
     * in onCreate.
     */
    boolean showingTrackInfo;
    
    /**
     * Filled in onCreate from AppUtils.getThemeColor and passed to AppUtils.getAppName when share
     * text falls back to the app name.
     */
    int fallbackTitleId = -1;
    
    /**
     * The mode starts as SEQUENTIAL, so this returns SEQUENTIAL; callers apply it to new playlists
     * and use it as the shuffle toggle's fallback when there is no playlist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
            {
            	mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Gates the download and download-and-play entries in the item context menu.
     */
    private static boolean showDownloadOptions = true;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheRecord;
    
    
    /**
     * audioServiceBound is set when the connection arrives; audioBindRequested is set before
     * bindService so onStart does not bind a second time while a connection is pending. onStop
     * clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Receives the AudioService binder; merges this screen's playlist with the service and then
     * consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    { 
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) 
        { 
            // The service object is taken from the binder's serviceRef reference.
            audioService = (AudioService)(((ServiceBinder)service).serviceRef.get()); 
            audioServiceBound = true;
            isLoggingEnabled();
            // Merge the currently playing playlist with this one
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; a service already on the same playlist
                // keeps its own instance and this screen adopts it, so both share current index
                // and playback state. A service on a different playlist is left untouched.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCacheEnabled(isCacheEnabled());
                } else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
            
                // The sync pass runs now that the service is known, so rows pick up its PLAYING or
                // PAUSED state.
                isCacheEnabled();
                startCacheSync();
                
                // An explicit track from the launching intent wins over autoPlayOnLoad; both are
                // cleared so rebinding does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad)
                {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
                
            }
            
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName className) 
        { 
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            audioServiceBound = false;
        } 
    };
    
    
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() 
    { 
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) 
        { 
            // Receives the AudioCacheService binder and points it at this screen's cache records
            // before syncing.
            audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get()); 
            cacheBound = true;
            
            // The default cache file is selected first, then this playlist's cache file is merged
            // into it.
            audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            isCacheEnabled();
            
            // The audio service's cache is enabled here only when it is playing this same
            // playlist.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setCacheEnabled(true);
            
            // episodeList is set in onCreate, before onStart binds, so it is non-null here; the
            // adapter reads cache state for its rows from the snapshot.
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot(audioCacheService);
            }
            
            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName className) 
        { 
            // The adapter's snapshot is cleared so rows stop reading a disconnected service.
            cacheBound = false;
            
            cacheRecord = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot(null);
            }
        } 
    };

    
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    
    /**
     * These switches return fixed values; call sites that discard the result leave behaviour
     * unchanged.
     */
    private static boolean isLoggingEnabled()
    {
        return false;
    }
    
    private static boolean isNowPlayingTextLogged()
    {
        return false;
    }
    
    private static boolean isLoadLoggingEnabled()
    {
        return false;
    }
    
    private static boolean isCacheEnabled()
    {
        return true;
    }
    
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }
    
    private static String formatTime(int milliseconds)
    {
        return TimeFormatter.formatMillis(milliseconds);
    }
    
    /**
     * True only with a bound cache service, a non-empty name and a file present at the path the
     * service gives for that name.
     */
    private boolean fileExistsInCache(String fileName)
    {
        AudioCacheService audioCacheService = this.audioCacheService;
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * A new task is created on each call because an AsyncTask instance can execute only once; the
     * field keeps the latest so onStop can cancel it.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new Podcast15929.PlaylistCacheSyncTask(); 
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }
    
    /**
     * The time label is looked up lazily and cached; if the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    /**
     * The text is stored in statusText even when no view exists, so onSaveInstanceState can keep
     * it across a restart.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    // Keep the given playlist's current track and player state in step with the service
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service has a playlist, a
        // different playlist makes it return early and keeps the service's own; otherwise the
        // current index and playback state carry over before the service takes newPlaylist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                // prepareComparison is called before the comparisons below, which this method runs
                // in that order.
                Playlist.prepareComparison();
                if (!currentPlaylist.isIdenticalTo(playlist))
                {
                    // When the service plays some other playlist it is left alone and newPlaylist
                    // is not handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is found in newPlaylist by identity, then
                    // by URI. Example: service index -1, current item URI u, u at position 2 of
                    // newPlaylist gives index 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Playback state is copied even when the two playlists are identical, so the new
                // list shows the service's Playing or Paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or had the same one, so the service from
            // now on holds newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }
    
    /**
     * Sets the current index locally, then, when a service is bound and the adapter has the item,
     * hands the playlist to the service and sends its play action with the index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        // The item comes from the adapter, so an index outside the adapter's range gives no item
        // and nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setCacheEnabled(true);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            
            // A stored progress of 0 or more is sent as the start position, so a partly heard
            // episode resumes where it stopped.
            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
            }
            
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            
            // Binds with the play intent if the connection is not up, so onServiceConnected runs
            // the merge and sync steps.
            if (!audioServiceBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    
    /**
     * Creates the adapter on first use or gives the existing one the new playlist and cache
     * snapshot, restores the scroll position, then consumes any auto-play request.
     */
    private void setupAdapter()
    {
        if (episodeList == null)
            return;

        if (episodeList.getAdapter() == null)
        {
            episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15929)); 
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSnapshot(audioCacheService);
            }
        }
        
        // Restored after every adapter update, so a reloaded or expanded playlist opens at the
        // saved position.
        restoreListPosition();
        
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist means nothing starts, so the
                // paused track is not replaced.
                if ((audioService.isStopped()) || // not currently playing or stopped
                        ((audioService.isPaused()) && !isCurrentPlaylist)) // Paused, but not this playlist
                {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared even when playback was not started, so it is used at most
                // once.
                autoPlayTrack = -1;
                
            } else
            {
                if (!autoPlayOnLoad)
                    return;
                
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                if ((audioService.isStopped()) || // not currently playing or stopped
                        ((audioService.isPaused()) && !isCurrentPlaylist)) // Paused, but not this playlist
                {
                    playTrackAt(0);
                }
            }
            autoPlayOnLoad = false;
        }            
    }

    
    /**
     * Scrolls to the "listIndex" value written by saveListState, or to the top (0) when none is
     * stored; the preferences are private to this activity.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null) 
        { 
            int index = prefs.getInt("listIndex", 0); 
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    
    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example with an empty list, is stored as 0 so restoreListPosition
            // scrolls to the top.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION)
                firstPos = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) 
            { 
                SharedPreferences.Editor ed = prefs.edit(); 
                
                if (ed != null)
                {
                    ed.putInt("listIndex", firstPos);
                    
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }

        }
    }
    
    
    /**
     * True only when a service is bound and holds the same playlist as this screen; the receivers
     * and the transport buttons use it to decide whether service actions apply.
     */
    private boolean isPlayingCurrentPlaylist() 
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))); 
    }
    
    
    /**
     * A swatch of -1 leaves the previous toolbarColor in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) 
    {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }
    

    /**
     * Rotation recorded at the end of onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;
	
    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra, then builds
     * the playlist directly or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast15929_activity_title);
        
        episodeList = (RecyclerView)findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        // The theme lookup runs only while the field is -1.
        if (fallbackTitleId == -1)
            fallbackTitleId = AppUtils.getThemeColor(this);
        
        boolean gettingTrackInfo = false;
        
        // Keys here match those written by onSaveInstanceState; a restored "GettingTrackInfo" item
        // means a lookup was running before the restart.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (infoItem != null);
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) 
        {
            // -1 when the extra is absent, so no auto-play is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } 

        autoPlayOnLoad = false;
        
        // When the manager is not already loading or expanding, this screen starts the work
        // itself; otherwise it waits for the manager's broadcast.
        if (!Podcast15929_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15929_track_types, R.array.Podcast15929_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is
                // showing or being fetched, 0 is passed instead.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L); // 1 day
            }
            else
            {
                // For a playlist that needs no expanding, the four resource arrays are turned into
                // a playlist here without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast15929/podcast_playlist_4";
                expander = expander.addTracks(this, R.array.Podcast15929_track_files, R.array.Podcast15929_track_titles, R.array.Podcast15929_track_descriptions, R.array.Podcast15929_track_types); 
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = ITEM_TYPE;
                playlist = expander.build();
                
                setupAdapter();
            }
        }
        else
        {
            // On a fresh start during manager work, the flags are computed again because no saved
            // state holds them.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15929_track_types, R.array.Podcast15929_track_files);
            
            // The spinner shows while expansion runs; the PLAYLIST_EXPANDED or ERROR handlers hide
            // it.
            if (Podcast15929_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the window manager's default display to record its rotation.
        WindowManager manager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE); 
        Display display = manager.getDefaultDisplay(); 
                
        if (display != null) 
            lastRotation = display.getRotation();
    } 
    
    
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge ms;
     * PlaylistManagerReceiver then handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by calling
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.action.LOAD", null, this, Podcast15929_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(intent);
    }
    
    
    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while info
     * is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    { 
        Dialog dialog = null;
        
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface di, int btn) {
                            // Clearing the flag on OK or cancel keeps the dialog from being shown
                            // again after a restart.
                            showingTrackInfo = false;
                        }
                    }) 
                    .setOnCancelListener(new DialogInterface.OnCancelListener() 
                    {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
            {
                // Cancelling the progress dialog cancels the lookup, clears infoItem so it is not
                // saved, and removes dialog 3 so the next showDialog(3) prepares a fresh one.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    } 
    
    
    /**
     * The system calls this before each showing of a managed dialog, so the dialog content is
     * refreshed here from the fields.
     */
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) 
    { 
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream status, description) is shown only
                // when its text is non-empty; otherwise its heading, divider and text are all
                // hidden.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        if (trackInfoTitle != null && (trackInfoTitle.length() > 0))
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }
    
                    
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && (trackInfoArtist.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
    
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && (trackInfoYear.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
    
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && (trackInfoDescription.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            
                            // Restore the scroll position the user left the dialog at
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after layout; trackInfoScrollY is 0
                            // for fresh info and the saved offset after a restart.
                            if (scrollview != null)
                            {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() { scrollview.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    } else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
                
            case 3:
                // Preparing dialog 3 starts the lookup, so each showDialog(3), including one
                // restored after rotation, starts a new task for infoItem.
                if (infoItem != null)
                {
                    final AudioItem audioItem = infoItem;

                    // Live streams are queried with Downloader on their URI; other items go
                    // through a TrackInfoListener, using the asset path or the URI.
                    if (audioItem.type.isLiveStream())
                    {
                        // A URI equal to lastBadHtml skips the download and shows info built from
                        // DownloadResult.empty().
                        if (isDifferentFromLastBad(audioItem.uri))
                        {
                            infoItem = audioItem;
                            
                            Downloader task = new Downloader(new Podcast15929TrackDownloadListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });

                        } else
                        {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        infoItem = audioItem;                                

                        TrackInfoListener callback = new Podcast15929TrackInfoListener(this, audioItem);
                        // Asset items are read through a file descriptor from the app's assets.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            
                            try
                            {
                                // The playlist's folder, when set, prefixes the asset name.
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                String assetName = audioItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder)))
                                    assetName = folder + "/" + assetName;
                                
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException ex)
                            {
                                // An asset that cannot be opened still ends in the info dialog,
                                // showing the item's own title and description.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                infoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Podcast15929ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        } 
                        else
                        {
                            // Items that are neither assets nor live streams are queried by URI.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed with a toast on a later
                    // turn of the message loop rather than from inside onPrepareDialog.
                    if (handler != null)
                    {
                        handler.post(new Podcast15929ErrorRunnable(this));
                    }
                }
                
                break;
        }
    }
    
    
    /**
     * Clears the lookup state at once, then builds and shows dialog 2 on a later turn of the
     * main-thread message loop through the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        trackInfoTask = null;
        infoItem = null;
        // The handler is created on the main thread when the activity is built, so the posted
        // runnable may touch dialogs and views.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run() 
                { 
                    removeDialog(3);
                    
                    String trackInfoShoutcast;
                    
                    // A null or empty result gives the item's own title and a blank stream
                    // section.
                    if ((result == null) || (result == DownloadResult.empty())) 
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String crlf = System.getProperty("line.separator");
                        
                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song"; an empty song title leaves "Radio" alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + crlf + crlf + result.getSongTitle() : audioItem.title;
                        
                        // A non-zero status shows online, 0 shows offline; listener counts and
                        // bitrate follow, each on its own line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    
                    // The local variable shadows the field, so the assignment goes through
                    // Podcast15929.this.
                    Podcast15929.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    Podcast15929.this.trackInfoDescription = audioItem.description;
                    
                    // Fresh info opens scrolled to the top; showingTrackInfo makes onPrepareDialog
                    // fill the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }
    
    
    /**
     * True only for a non-null URI that differs from lastBadHtml, so a null URI also skips the
     * live-stream download.
     */
    private boolean isDifferentFromLastBad(String newHtml)
    {
        boolean different = ((newHtml != null) && 
                (!newHtml.equals(lastBadHtml)));
        
        return different;
    }
    
    
    /**
     * Opens the episode screen for the tapped row; FLAG_ACTIVITY_CLEAR_TOP reuses an episode
     * screen already on the back stack.
     */
    @Override
    public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if(index < 0)
		{
			return;
		}
		Intent i = new Intent(this, Podcast15929_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", index);

    	// The episode screen receives only an index, so the playlist is published to the manager
    	// first.
    	Podcast15929_PlaylistManager.setCurrentPlaylist(playlist);
		
        // The launch is handed to the ad loader, which runs EpisodeLauncher after any
        // interstitial.
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, i));
	}
	
    
    /**
     * Fills the context menu for one row. menu.add takes the action as group id and the track
     * index as item id, which onContextItemSelected reads back. Remote uncached items get download
     * and stream choices; local or cached items get play controls and delete; every row gets track
     * info and, when enabled, share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) 
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Without a bound cache service only track info and share are offered.
            if (audioCacheService != null)
            {
                // This branch covers remote, non-local items not yet cached.
                if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri))
                {
                    if (showDownloadOptions)
                    {
                        CacheItem.CacheState status;
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; download-and-play is also left out while it is STREAMING.
                        boolean canDownload = (audioCacheService != null)
                                && ((status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (status != CacheItem.CacheState.DOWNLOADING)
                                && (status != CacheItem.CacheState.DOWNLOADED)
                                && (status != CacheItem.CacheState.PLAYING);
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(ID_NEW_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            
                            menu.add(ID_NEW_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    // Cancel appears only while a download is running.
                    if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING))
                        menu.add(ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    
                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = (audioCacheService != null)
                            && ((streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamStatus != CacheItem.CacheState.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheState.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheState.PLAYING);
                    if (canStream)
                        menu.add(ID_NEW_STREAM, index, 0, R.string.audio_context_menu_stream);
                    
                    // Pause, stop and rewind through the service apply only to the row the service
                    // is on in this same playlist.
                    boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isCurrent && audioService.isPlaying())
                        menu.add(ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(ID_STOP, index, 0, R.string.audio_context_menu_stop);

                        // During buffering rewind won't work
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(ID_RESTART, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(ID_RESTART, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Local or cached items use the playlist's recorded playbackState rather than
                    // asking the service.
                    boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Play is offered unless this row is current and Playing; pause also covers
                    // Preparing, and stop appears for any state but Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing))
                        menu.add(ID_PLAY, index, 0, R.string.audio_context_menu_play); 

                    if (isCurrent)
                    {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                            menu.add(ID_PAUSE, index, 0, R.string.audio_context_menu_pause); 

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(ID_STOP, index, 0, R.string.audio_context_menu_stop); 

                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(ID_RESTART, index, 0, R.string.audio_context_menu_rewind); 
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(ID_RESTART, index, 0, R.string.audio_context_menu_rewind); 
                    }
                    
                    // Delete appears only when a cached copy exists.
                    if ((item != null) && (audioCacheService.isCached(item.uri)))
                        menu.add(ID_DELETE, index, 0, R.string.audio_context_menu_delete); 
                }
            }
            
            // Added for every valid row.
            menu.add(ID_GET_TRACK_INFO, index, 0, R.string.track_info);
            if (shareEnabled)
                menu.add(ID_SHARE, index, 0, R.string.audio_context_menu_share); 
        }
    }

    
    /**
     * ID_RINGTONE, ID_NOTIFICATION and ID_ALARM also serve as permission request codes and
     * pendingPermissionGroup values, so they must stay distinct from
     * REQUEST_PERMISSION_WRITE_SETTINGS.
     */
    private final static int ID_RINGTONE = 1;    
    private final static int ID_NOTIFICATION = 2;    
    private final static int ID_ALARM = 3;    
    private final static int ID_SHARE = 4;    
    private final static int ID_GET_TRACK_INFO = 6;
    private final static int ID_NEW_DOWNLOAD_AND_PLAY = 11;
    private final static int ID_NEW_DOWNLOAD = 12;
    private final static int ID_CANCEL_DOWNLOAD = 13;
    private final static int ID_NEW_STREAM = 14;
    private final static int ID_PLAY = 15;
    private final static int ID_PAUSE = 16;
    private final static int ID_STOP = 17;
    private final static int ID_RESTART = 18;
    private final static int ID_DELETE = 19;
    
    
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks an item that was not
        // built there.
        int index = item.getItemId();
        
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        // Track info is handled before the switch: setting infoItem and showing dialog 3 starts
        // the lookup in onPrepareDialog.
        if (group == ID_GET_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    infoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        
        switch (group)
        {
            // Ringtone, notification and alarm setting first needs write-settings access; without
            // it the request is parked and resumed in onActivityResult.
            case ID_RINGTONE: 
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        requestStorageForSet(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case ID_NOTIFICATION:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        requestStorageForSet(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case ID_ALARM:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        requestStorageForSet(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            case ID_SHARE:
                if (shareEnabled)
                {
                    // Share text comes from buildTrackDescription; a missing playlist or item
                    // shows an error toast and no share sheet.
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = buildTrackDescription(audioItem);
                            // An empty text falls back to the app name in the listening-to string.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
                            
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
                
            // Only remote non-live items can be downloaded. The PendingIntent lets the cache side
            // start playback of this track once the download completes.
            case ID_NEW_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) && (audioItem.isRemote()) && // is audio file
                            (!audioItem.type.isLiveStream()))  // Not a live stream
                    {
                        // A fresh request code keeps this PendingIntent from replacing one made
                        // for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent notificationIntent = Podcast15929.createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (notificationIntent != null)
                        {
                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, notificationIntent);
                            } else 
                            { 
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(intent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast15929");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            // Same path as download-and-play, with autoplay false and no PendingIntent.
            case ID_NEW_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) && (audioItem.isRemote()) && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else 
                        { 
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
                
            // Cancelling needs a bound cache service; otherwise the choice does nothing.
            case ID_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                
            // Stream and play both go through playTrackAt, which resumes from any stored progress.
            case ID_NEW_STREAM:
            case ID_PLAY:
                playTrackAt(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15929");
                break;

            // Pause and stop act only when the service is on this playlist and this row is
            // current.
            case ID_PAUSE:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case ID_STOP:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind seeks the service to 0 when this row is playing and resets the stored
            // progress; for other rows only the stored progress is reset, so the next play starts
            // at 0.
            case ID_RESTART:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    
                    // Redraws the list so the row's progress indicator is cleared.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // With no bound cache service, the delete is sent to AudioCacheService as an intent.
            case ID_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        } else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }


	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}
    
    /**
     * Cancels any running info lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override 
    public void onDestroy() 
    { 
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        infoItem = null;
        
        audioService = null; 
        
        super.onDestroy(); 
    } 
    
    
    /**
     * Obtained in onCreate; the four receivers below are created and registered in onStart and
     * unregistered and nulled in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Handles AudioService broadcasts, but only while the service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, final Intent intent) 
        {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) // Not playing current playlist
                return;
            // A state change redraws every row so play and cache indicators follow the service.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) 
            {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) 
            {
               // The seek bar and time label follow the reported position in ms when the seek bar
               // exists.
               if (seekBar != null)
               {
                   int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                   seekBar.setProgress(seekPosition);
                   setCurrentTimeText(formatTime(seekPosition));
               }
               else
               {
                   isLoggingEnabled();
               }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
                isNowPlayingTextLogged();
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) 
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) 
            {
                // A service error replaces the track title text and is kept in statusText.
                String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            } 
        }
    }
    
    
    /**
     * Handles AudioCacheService broadcasts and keeps rows and sync state in step with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, final Intent intent) 
        {
            isCacheEnabled();
            String action = intent.getAction();

            // Any status change redraws all rows.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                                
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(fromUri);
                
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) 
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                
                // The deletion toast appears only for URIs found in this playlist, so deletions
                // made from other screens show nothing here.
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                    Toast.makeText(Podcast15929.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) 
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only a load of the default or this playlist's cache file reruns the sync and
                // redraws.
                if ((fileName != null) && (fileName.equals(DEFAULT_CACHE_FILENAME) || fileName.equals(CACHE_FILENAME)))
                {
                    startCacheSync();
                    
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) 
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) 
            {
                // Error messages from the cache service are shown as a long toast when non-empty.
                String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast15929.this, error, Toast.LENGTH_LONG).show();
            } 
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) 
            {
            }
        }
    }


    /**
     * Handles the playlist manager's results for load, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, final Intent intent) 
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service was playing the old playlist is worked out before the field
                // is replaced, because afterwards isSamePlaylist would compare against the new one. A
                // service with no playlist counts as current.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)); 
                
                // The new playlist gets the default repeat mode and the current shuffle mode
                // before it reaches the service.
                Playlist.RepeatMode savedRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager hands over the loaded playlist through its static current playlist;
                // a null one leaves the screen as it was.
                Playlist newPlaylist = Podcast15929_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    
                    // setupAdapter runs after the sync, so any pending auto-play sees the
                    // service's updated playlist.
                    setupAdapter();
                    
                    // The loaded playlist is written back through savePlaylist after each load.
                    savePlaylist();
                    
                    // A service that was on the old playlist, or had none, takes the new instance
                    // so both share one object.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    
                    isLoadLoggingEnabled();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu(); 
                }
                
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                refreshPlaylist();
                
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expanding follows the same steps as loading, except for the save, which the
                // manager already performs because SAVE_AFTER_EXPANDING is set.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)); 
                
                Playlist.RepeatMode savedRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast15929_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    
                    setupAdapter();
                    
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    
                    isCacheEnabled();
                    supportInvalidateOptionsMenu(); 
                }
                
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
                
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                // The status extra holds an enum constant name; valueOf throws for a name that is
                // not in PlaylistStatus.
                String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING has a reaction here, which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            } 
        }
    }

    
    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound after
     * checking storage, playlist, index and track type; each failure shows its own toast.
     */
    private void setRingtone(int index, final int ringtoneType)
    {
        // External storage must be mounted before anything else is checked.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // Live streams cannot be used as a sound.
                    if (audioItem.type.isLiveStream()) // Live Stream
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // A phone service is required only for TYPE_RINGTONE; notification and
                        // alarm sounds are allowed on devices without one.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        
                        startService(intent);
                    } else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        String typeName = getString(nameId);
        
        return typeName;
    }


	private void refreshPlaylist()
    {
        // Make an empty list, set it on the manager, THEN send the 
        // expand intent to the manager!
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast15929_PlaylistManager.class);
        
        // The builder is used without addTracks, so the manager receives an empty playlist
        // with the right settings and fills it from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast15929/podcast_playlist_4";

        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = ITEM_TYPE;
        // The empty playlist carries id, type, shuffle and repeat modes and item class, and is
        // published before the EXPAND intent is sent.
        Podcast15929_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // The manager receives resource ids of the four track arrays, not their contents.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15929_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15929_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15929_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15929_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // The spinner stays until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
        showRefreshProgress();
    }
    
    
    /**
     * The SAVE intent carries only the file name, so the playlist is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.action.SAVE", null, this, Podcast15929_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast15929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    
    @Override
    protected void onUserLeaveHint() 
    {
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override 
    public void onResume() 
    { 
        super.onResume(); 
    }

    
    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() 
    {
        super.onPause();
        
        saveListState();
        
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // being rebuilt.
        retainingConfig = false;
    }
    
    
    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        // The item is saved only while a lookup is pending, so after a restart onCreate sees null
        // and no lookup.
        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while dialog 2 is showing; otherwise it is not
        // written and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    
    /**
     * Marks that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    /**
     * Handles return from the write-settings screen. The result code is ignored because
     * canWriteSettings is queried again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) 
        {
            // When access was granted and a request is parked, it continues to the storage
            // permission step; otherwise the parked request is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1)
                    requestStorageForSet(pendingPermissionGroup, pendingTrackIndex);
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private TextView currentTimeView;
    
    
    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers, each only when not already done.
     */
    @Override
    public void onStart() 
    {    
        super.onStart();
        
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The START intent carries the player type; the connection callback finishes the setup.
        if (!audioServiceBound && !audioBindRequested)
        { 
            audioBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                
            bindService(intent, audioConnection, BIND_AUTO_CREATE); 
        }
        
        if (!cacheBound && !cacheBindRequested)
        { 
            cacheBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
        
            // BIND_IMPORTANT gives the cache service the priority of this foreground client while
            // bound.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT); 
        }
        else if (cacheBound && (audioCacheService != null))
        {
            // When the connection survived, the cache files are reloaded on each start so records
            // written while stopped are merged.
            audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }
        
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls do not register twice.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }    
    
    private boolean timeLabelVisible = false;
    
    /**
     * Each run swaps the time label's visibility. Example: with the flag false the label becomes
     * INVISIBLE and the flag turns true, so the next run makes it VISIBLE.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() 
    {
        @Override
        public void run() 
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    
    
    /**
     * Undoes onStart in a set order: save, stop the sync, unbind audio, detach the cache snapshot,
     * request a cache save, unbind the cache, then unregister receivers.
     */
    @Override
    public void onStop() 
    { 
        super.onStop();
        
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if ((playlistExpandable) && !Podcast15929_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        // Cancelled before the cache service reference is cleared below, because the task reads
        // that field.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // Rows stop reading cache state before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSnapshot(null);
        }
        
        // The save request receives the service reference before the field is nulled a few steps
        // later.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
 
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
 
        // Views are dropped so setTrackTitle and the progress updater look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    } 

    
    private TextView trackTitleView;
    /**
     * A missing TelephonyManager counts as having phone service; otherwise a phone type other than
     * NONE is needed.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }
    
    
    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Puts a progress view in the refresh item; before the menu exists, the request is kept in
     * startProgressWhenReady.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }
    
    
    /**
     * Clears the action view and any pending spinner request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        
        startProgressWhenReady = false;
    }
    
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    
    /**
     * shareEnabled gates the share entries in the context menu; shareVisible gates the toolbar
     * share item.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    
    
    /**
     * Inflates the list menu, shows or removes share, and keeps refreshMenuItem only when a
     * refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        
        // A spinner requested before the menu existed is applied now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    
    /**
     * Handles the transport and mode buttons; actions go to the service when one is bound,
     * otherwise they change the local playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and starts at its current index, or 0 when
            // there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                startService(intent);
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15929");
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this playlist; otherwise the
            // local index moves and the list redraws.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode;
            String msg;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE on the local playlist and, when
            // current, on the service's playlist instance.
            if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null)
            {
                playlist.shuffleMode = mode;
            }
            if (isPlayingCurrentPlaylist())
            {
                audioService.getPlaylist().shuffleMode = mode;
            }
            // One toast is reused so quick taps replace its text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
            switch (mode)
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
    
    
    /**
     * Handles options menu choices; choices that leave handled false are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = false;
        
        switch (item.getItemId()) 
        {
            // The shuffle choices do not set handled, so the base class sees them as well.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                if (isPlayingCurrentPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                if (isPlayingCurrentPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                break;
            }
                
            // The repeat choices pass no message, so setRepeatMode shows no toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
    
                    handled = true;
                }
                break;
                
            // Saves the scroll position before refreshing so the list returns there after
            // expansion.
            case R.id.refresh:
            {
                saveListState();
                
                refreshPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15929");
            }
            handled = true;
            break;
            
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            handled = true;
            break;
                
            case R.id.share:
            {
                String shareText = "";
                
                // While the service is active, the share text is the now-playing text (unless it
                // is the no-track string) followed by a space and the current item's URI.
                if ((audioService != null) && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    
                    if (audioItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without an active service, the playlist's current item is described instead.
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
    
                // An empty text falls back to the app name in the listening-to string.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                
                startActivity(sendIntent);
            }
            handled = true;
            break;
            
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
                    startService(stopIntent);
                }
                handled = true;
                break;
                
            // Opens the episode screen on the service's current track when it plays this playlist;
            // otherwise a toast says there is none.
            case R.id.goto_current_track:
            {
                boolean opened = false;
                if ((playlist != null) && (audioService != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                    int currentTrack = playlist.getCurrentIndex();
                    
                    if (isCurrentPlaylist && (currentTrack != -1))
                    {
                        Intent playIntent = new Intent(this, Podcast15929_Episode.class);
                        playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playIntent.putExtra("TRACK_INDEX", currentTrack);
                        
                    	Podcast15929_PlaylistManager.setCurrentPlaylist(playlist);
                        
                        startActivity(playIntent);
                        opened = true;
                    }
                } 
                
                if (!opened)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
            
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name as REPEAT_MODE
     * in the shared preferences file named here, and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        // The value is written under the same key and file for every call.
        SharedPreferences settings = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        
        if (settings != null) 
        { 
            SharedPreferences.Editor ed = settings.edit(); 
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            if (msg != null && (msg.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }
    private Toast toast = null;

    
    /**
     * Shows go-to-current-track only when the service is on this playlist and it has a current
     * index other than -1.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            boolean enabled = false;
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                int currentTrack = playlist.getCurrentIndex();
                enabled = isCurrentPlaylist && (currentTrack != -1);
            }
            gotoCurrentTrack.setVisible(enabled);    
        }
        
        return super.onPrepareOptionsMenu(menu);
    }    
    
    
    /**
     * Both buttons share one click listener, which tells them apart by the button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    
    /**
     * Parks the group and track, then asks the user to open the system write-settings page for
     * this package; any choice other than OK, or a cancel, drops the parked request.
     */
    private void requestWriteSettingsPermission(int group, int index)
    {
        pendingPermissionGroup = group;
        pendingTrackIndex = index;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int btn) 
            {
                switch (btn)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel back
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                        break;
                }  
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true; 
        
        return canSet;
    }
    
    /**
     * Group and track parked while a permission is being requested; -1 means none, and they are
     * cleared once the request ends.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackIndex = -1;
    
    // Set a ringtone
    private void requestStorageForSet(int group, int index)
    {
        // Parks the request first so onRequestPermissionsResult can find the track index.
        pendingPermissionGroup = group;
        pendingTrackIndex = index;
        
        // Without storage permission, a rationale dialog or the system prompt is shown and the
        // method returns; the grant arrives in onRequestPermissionsResult with the group as
        // request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) 
                    {
                        switch (btn)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked group is the request code, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Podcast15929.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel back
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }  
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else 
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
            // The sound is not set yet; the permission result continues the request.
            return;
        }

        // With permission already held, the group maps to a RingtoneManager type and the sound is
        // set at once.
        switch (group)
        {
            case ID_RINGTONE: 
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Maps the request code back to a sound type and sets it only when the first result is
     * granted; the parked request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
    {
        switch (requestCode)
        {
            case ID_RINGTONE: 
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }
    

    /**
     * Created when the activity is built on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Updates the seek bar and time label from the service's position in ms, and posts itself
     * again after 1000 ms while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() 
    { 
        @Override
        public void run() 
        { 
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int milliseconds = audioService.getPosition(); 
                    if (milliseconds != -1)
                    {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText(formatTime(milliseconds));
                    } 
                    else
                    {
                        // A position of -1 is passed to the seek bar as is and the label shows
                        // "0:00".
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText("0:00");
                    }
                  
                    if (audioService.isPlaying()) 
                        seekBar.postDelayed(Podcast15929.this.progressUpdater, 1000); 
                    return;
                }
                
                isLoggingEnabled();
            }
        } 
    }; 
    

    /**
     * For an expandable playlist, the manager's stored status decides the work on restart:
     * EXPANDED leads to a fresh expand, SAVED to a load no older than one day (86400000 ms).
     */
    @Override
    protected void onRestart() 
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            
            PlaylistStatus status = Podcast15929_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // 1 day
        }
    }
    
}
