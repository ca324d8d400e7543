/*
 * Shows one audio playlist as a list and drives its playback through a bound AudioService, with
 * download and cache state taken from a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers for cache, player, ringtone and playlist-manager events, and
 * onStop saves, cancels, unbinds and unregisters them in turn. The playlist is built from resource
 * arrays in onCreate, or, when it is expandable, it is loaded or expanded by
 * Podcast11055_PlaylistManager; the result comes back as a broadcast that replaces the playlist
 * field and rebuilds the adapter. Row context menus are tagged with group constants and the track
 * index, and onContextItemSelected dispatches on them to play, download, rewind, delete, share,
 * look up track info or set a ringtone. PlaylistCacheTask compares cache states with the files on
 * disk in the background and redraws the list when anything changed.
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
 * The activity is its own button click, row click and row context-menu listener, which is why
 * setupAdapter passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast11055 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int SHARE_GROUP = 4;
    /**
     * onCreateItemContextMenu adds each entry under one of these group ids, with the track's
     * adapter position as the item id, and onContextItemSelected switches on the group id to act
     * on that position. The values must stay distinct, since they are case labels in the same
     * switch.
     */
    private static final int DOWNLOAD_GROUP = 12;
    private static final int DOWNLOADANDPLAY_GROUP = 11;
    private static final int CANCELDOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 15;
    private static final int STREAM_GROUP = 14;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    private static final int TRACKINFO_GROUP = 6;
    /**
     * RINGTONE_GROUP, NOTIFICATION_GROUP and ALARM_GROUP also serve as storage permission request
     * codes and as pendingPermissionType values. onRequestPermissionsResult switches on them to
     * resume the right ringtone type, so they must not collide with WRITE_SETTINGS_REQUEST.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this dialog triggers onPrepareDialog, which starts the lookup for pendingTrack. The
     * lookup ends in showTrackInfo, which removes this dialog and opens TRACK_INFO_DIALOG with the
     * results.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * This request code is used for the system write-settings screen. onActivityResult matches it
     * and retries the ringtone action held in pendingPermissionType and pendingPermissionIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The playlist manager loads, saves and expands this file name. createPlayIntent also places
     * it in the nested load PendingIntent, so the service side refers to the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast11055_playlist.json";
    /**
     * The cache service is pointed at this file with selectFile before PLAYLIST_CACHE_FILENAME is
     * merged in. A LOADED broadcast naming either file reruns the cache task.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast11055_cache.dat";
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is the max track age for loads in onCreate
     * and onRestart; onCreate passes 0 instead while a track info dialog is showing or being
     * fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * This is static, so it is shared by every instance of the activity. While it is true, the row
     * context menu offers download entries for remote tracks that are not cached.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * This holds the last text given to setStatusText. It is saved as "StatusText" and reapplied
     * in onCreate, so an error message survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These are set by the binding steps in onStart and cleared together in onStop. The binding
     * flag keeps onStart from binding a second time while a connection is still pending.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This always points at the most recent task that startPlaylistCacheTask launched. onStop
     * cancels only that task and then sets the field to null.
     */
    private PlaylistCacheTask playlistCacheTask;

    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. onSaveInstanceState writes all of them
     * and onCreate reads them back, so the dialog can be rebuilt with the same text and scroll
     * offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Which track is getting info
    AudioItem pendingTrack;
    /**
     * This is the running info lookup for pendingTrack. It is cancelled when the progress dialog
     * is cancelled or in onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares request addresses with this value, and the field is volatile because
     * lookups may write it from worker threads. It is saved and restored under the "LastBad7Html"
     * key, which must be spelled the same in both places.
     */
    volatile String lastBadHtml;

    /**
     * This is true when the track resources call for the playlist manager rather than a directly
     * built list. It decides whether onCreate loads from file, whether onRestart reloads or
     * re-expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once the service and the adapter are both ready. onServiceConnected
     * and setupAdapter clear it after handling it; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * This is true between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * This records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu reapplies it once refreshMenuItem is known, and it is saved as
     * "StartProgressWhenActionReady" so the spinner reappears after recreation.
     */
    private boolean progressStarted;
    /**
     * When this is false, onCreateOptionsMenu removes the refresh item. It is saved and restored
     * with instance state.
     */
    private boolean needRefreshAction;
    /**
     * This is true while the track info dialog is up. The dialog's OK and cancel handlers clear
     * it, and onCreate uses it to pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * The cache connection sets this to null when the cache service disconnects.
     */
    private CacheSnapshot pendingAd;
    /**
     * Both the progress runnable and POSITION_CHANGED handling skip seek updates while this is
     * null; onStop resets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it from AppUtils. The share
     * paths pass it to AppUtils.getAppName when they fall back to the app name.
     */
    int themeColor = -1;
    /**
     * -1 in either field means no ringtone action is waiting for a permission. Both are set before
     * a permission prompt and reset once the action runs or the prompt is refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * onStart refreshes this from PodcastPreferences.getDefaultPlayMode each time the activity
     * starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is shared by the repeat and shuffle messages. A quick second tap replaces its text
     * rather than queuing another toast.
     */
    private Toast toast = null;
    private int pendingFlagsX = -536870913;
    private int pendingFlagsY = -536870913;
    /**
     * These follow the AudioService binding in the same way the cache flags follow the cache
     * binding. playTrack also binds when audioBound is false.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Each context-menu case for ringtone, notification or alarm goes ahead only while its flag is
     * true.
     */
    private boolean ringtonePermissionAsked = false;
    private boolean notificationPermissionAsked = false;
    private boolean alarmPermissionAsked = false;
    /**
     * shareEnabled gates the share entry in row context menus and its handler. showShareAction
     * decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * This is the next visibility state that the blink runnable applies to the time label.
     */
    private boolean timeTextVisible = false;
    /**
     * The Handler is created with the activity on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * onCreate records the display rotation here.
     */
    private int displayRotation = -1;
    /**
     * This is the track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * It takes priority over autoPlayPending and is reset to -1 once onServiceConnected or
     * setupAdapter handles it.
     */
    private int autoPlayTrack = -1;

    /**
     * This connection syncs the playlist when AudioService connects. If the service already holds
     * the same playlist, the activity adopts the service's instance. If the service has no tracks,
     * the activity's playlist is handed to it. If the service holds a different non-empty
     * playlist, it is left alone. After that the cache task starts and any requested autoplay
     * runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to audioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The reference read from the binder may be null, so the block below checks
            // audioService before using it.
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;
            isDebugLogging();

            // When the playlist has not loaded yet, nothing is synced here. The later
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast calls syncWithServicePlaylist and
            // setupAdapter instead.
            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    // For the same playlist, the service's own instance replaces ours, so the
                    // current index and playback state shown come from the player. Example: the
                    // service is on track 4 of this list, so after the swap the adapter highlights
                    // track 4.
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        // Every path in this activity that hands the service a playlist also sets
                        // playerType to 2, the same value as the PLAYER_TYPE extra in
                        // createPlayIntent and onStart.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(showsCacheStatus());
                        showsCacheStatus();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else
                {
                    // No playlist, so set ours inside
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(showsCacheStatus());
                }

                // Once the service is known, the cache task can mark the service's current track
                // as playing, streaming or paused.
                showsCacheStatus();
                startPlaylistCacheTask();

                // Do we need to autoplay a track?
                if(autoPlayTrack >= 0)
                {
                    // An explicit track from the launching intent is played first. It is cleared
                    // before autoPlayPending so the same track is not played again by
                    // setupAdapter.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The options menu is rebuilt so that onPrepareOptionsMenu can show "go to current
            // track" now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService and audioBinding keep their values.
            audioBound = false;
        }
    };

    /**
     * This connection makes the cache service available. On connect it selects
     * AUDIO_CACHE_FILENAME, merges PLAYLIST_CACHE_FILENAME, enables caching on the player if the
     * player holds this playlist, gives the adapter the service as its cache snapshot and starts a
     * cache pass. On disconnect it takes the snapshot back out of the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've got the audio cache service, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            // cacheServiceBinding is not cleared here; onStop resets both cache flags together.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The file must be selected before merging; a LOADED broadcast for either file later
            // reruns the cache task.
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            showsCacheStatus();

            // If we're playing the current playlist, make sure the playlist gets cached info now
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }

            // The cache service is handed to the adapter as its CacheSnapshot, so rows read their
            // download state straight from the service.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setCacheSnapshot(cacheService);
            }

            // Kick off a cache status update for this playlist.
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service is gone, so the cached ad snapshot is dropped and rows stop showing
            // cache state until the next connect.
            cacheServiceBound = false;
            pendingAd = null;
            showsCacheStatus();

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick applies timeTextVisible to the time label and then inverts the flag, so successive
     * ticks alternate between visible and invisible. Nothing changes until currentTimeView has
     * been found by setCurrentTimeText.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing. The chain stops on the first run where the service is not
     * playing, so the runnable must be posted again to restart it. With no service, or no seek
     * bar, it does nothing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    // The position is in milliseconds and goes to formatTime as is; for example
                    // 65000 becomes the text TimeFormatter produces for 65 seconds.
                    int pos = audioService.getPosition();

                    // getPosition returns -1 when there is no position. The bar is then
                    // given -1 as is, and the label shows 0:00.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Posting through the seek bar runs the next update on the UI thread.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                isDebugLogging();
            }
        }
    };

    /**
     * Wraps the PLAY intent for a later start of AudioService. Android treats two PendingIntents
     * with equal intents and the same request code as one. With flags 0 it hands back the existing
     * one with its old extras, so callers must pass a fresh requestCode per use, as download and
     * play does with RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int playIndex, final String showTitle, final int requestCode)
    {
        // The intent's extras and the request code together decide whether Android reuses an
        // existing PendingIntent.
        final Intent intent = createPlayIntent(context, playlist, playIndex, showTitle);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is a playlist, the playlist manager's action prefix, the title
     * when it is not empty, and a nested PendingIntent that asks the manager to load
     * PLAYLIST_FILENAME. Whoever receives the play intent can therefore start the playlist load on
     * its own.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int playIndex, final String showTitle)
    {
        // Passing the class as well as the action makes the intent explicit, so it reaches only
        // AudioService.
        final Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playIndex);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix comes from the playlist manager, so its broadcasts and actions can be told
        // apart from other playlists'.
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11055_PlaylistManager.getActionPrefix());

        // A null or empty title leaves the TITLE extra out rather than sending an empty string.
        if (showTitle != null && !showTitle.isEmpty())
        {
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", showTitle);
        }

        final Intent intent = Podcast11055_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The load PendingIntent gets its own request code from RequestCodes.next(), so it is not
        // merged with another load intent created earlier.
        final PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), intent, 0);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadIntent);

        return playIntent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri". Each part appears only when it is
     * present, with album first, then artist, then a short date. Example: title "Al-Fatiha", no
     * album, artist "Reader", date "2015-01-02" gives "Al-Fatiha (Reader, " plus the locale's
     * short date, then ") " and the uri. With no title the text is just the uri; with neither
     * title nor uri it is empty. The result is always passed through the listening_to string.
     */
    private String buildTrackDescription(final AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            // A title is required before any details are added; a track without one falls back to
            // its bare uri in the else branch below.
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                // An empty string counts as missing, the same as null.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one detail exists, so a plain title
                // yields "title uri" without "()".
                if(hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";

                    // Album and artist are joined with ", ". The date is joined the same way when
                    // it follows another detail, and stands alone when it is the only detail.
                    if(hasAlbum)
                    {
                        details += album;

                        if(hasArtist)
                        {
                            details += ", " + artist;
                        }

                        if(hasYear)
                        {
                            // DateParser turns the stored date text into a Date.
                            // FORMAT_ABBREV_MONTH with FORMAT_SHOW_DATE renders it as a short
                            // month, day and year in the device locale.
                            Date yearDate = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if(hasArtist)
                    {
                        details += artist;

                        if(hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if(hasYear)
                    {
                        Date yearDate = DateParser.parse(year);
                        details += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title = details + ")";
                }

                // The uri is appended after a single space; a null uri would add the text "null".
                trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            }
            else
            {
                // Without a title, only a non-empty uri becomes the description; otherwise it
                // stays "".
                String url = audioItem.uri;

                if(url != null && url.length() > 0)
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // The SHARE_GROUP fallback to the app name applies only when this formatted string is
        // itself empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Sets the ringtone type given by requestCode for the track at trackIndex, first obtaining
     * WRITE_EXTERNAL_STORAGE. With the permission already granted it acts at once. Otherwise it
     * either shows a rationale dialog whose OK asks for the permission, or asks straight away.
     * onRequestPermissionsResult then finishes the job using the pending fields stored here.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // These are stored before any prompt, because the permission result callback receives only
        // the request code and needs the track index from here.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = trackIndex;

        // Only the three ringtone group codes lead to an action; any other code falls through to
        // default and simply clears the pending fields.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {
                case RINGTONE_GROUP:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_GROUP:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_GROUP:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // Once the action has run synchronously, nothing is pending any more.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
        else
        {
            // Android asks for a rationale after the user has refused the permission once without
            // choosing not to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        switch(choice)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionType holds the same code as requestCode above,
                                // so the result callback sees the original group.
                                ActivityCompat.requestPermissions(Podcast11055.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // The group constant doubles as the request code, which is how
                // onRequestPermissionsResult knows which ringtone type to set.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it the max track
     * age. The result arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which
     * triggers an expand.
     */
    private void loadPlaylist(long maxTrackAgeMillis)
    {
        final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.action.LOAD", null, this, Podcast11055_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age is in milliseconds: onCreate and onRestart pass PLAYLIST_MAX_AGE_MILLISECS (one
        // day), and onCreate passes 0 while track info is being shown or fetched.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTrackAgeMillis);
        startService(intent);
    }

    /**
     * Lookup listeners and the asset fallback may call this from other threads, so the dialog work
     * is posted to the main thread handler. The task and pending track are cleared first, so a
     * later onSaveInstanceState no longer stores a lookup in progress and recreation does not
     * restart it.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult)
    {
        trackInfoTask = null;
        pendingTrack = null;

        // The handler is final and set at construction, so this test always passes.
        if(handler != null)
        {
            // The run below removes the progress dialog, fills the info fields and opens the info
            // dialog.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String trackStatus = "";

                    // The comparison with DownloadResult.empty() is by reference, so only that
                    // exact instance counts as having no stream data.
                    if(downloadResult != null && downloadResult != DownloadResult.empty())
                    {
                        // The platform line separator joins the title and each status line below.
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: track title "Live" and song title "Track 5" give "Live", two
                        // line breaks, then "Track 5".
                        if(downloadResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status selects the online text and zero selects the offline
                        // text. Each following line fills in listener counts and the bitrate from
                        // the result.
                        trackStatus = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                            getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator +
                                            getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator +
                                            getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator +
                                            getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only the title, the status block and the description.
                    trackInfoShoutcast = trackStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The scroll offset is reset because this is a fresh dialog rather than a
                    // restored one.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in a private preferences file and, when msg is not empty, shows msg in the
     * shared toast. The options menu passes null for msg, so those changes happen silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The preferences are opened by name, so the stored value does not depend on which
        // activity writes it.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before the toast appears.
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0)
        {
            if(msg != null && msg.length() > 0)
            {
                // Reuse a single toast for repeat mode messages
                if(toast == null)
                {
                    // The toast is created once with empty text, and setText then replaces its
                    // message on every use.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * the cancel listener handles back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Returns false for the address that last failed to give stream info
    private boolean isNewHtml(String url)
    {
        // A null address is reported as not new. With lastBadHtml unset, any non-null address is
        // new.
        boolean isNew = false;

        if(url != null && !url.equals(lastBadHtml))
        {
            isNew = true;
        }

        return isNew;
    }

    private static boolean isDebugLogging()
    {
        return false;
    }

    /**
     * Called from PlaylistCacheTask on a worker thread. The field is copied into a local so that
     * onStop setting cacheService to null cannot change it between the null check and getFilePath.
     * A null or empty name gives false without touching the disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        final AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The input is in milliseconds, as given by the player position and the seek broadcasts.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * Stores the pending ringtone type and track, then offers the system write-settings screen for
     * this app. OK opens the screen and onActivityResult resumes the action. Cancel, or dismissing
     * the dialog, drops it.
     */
    private void showSettingsPermissionDialog(int pendingType, int pendingIndex)
    {
        pendingPermissionType = pendingType;
        pendingPermissionIndex = pendingIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int choice)
            {
                switch(choice)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri scheme points the settings screen at this
                        // application's entry.
                        writeIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));

                        // The result comes back to onActivityResult under WRITE_SETTINGS_REQUEST.
                        startActivityForResult(writeIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the service's current track and state
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already set the playlist field to newPlaylist, so the identity test below
        // compares the service's playlist with the new one.
        if(audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if(audioPlaylist != null)
            {
                // Playlist.prepareComparison is called before the isIdenticalTo and isSamePlaylist
                // checks that follow.
                Playlist.prepareComparison();

                // An identical playlist skips the index work, and only the playback state is
                // copied before handing it over.
                if(!audioPlaylist.isIdenticalTo(playlist))
                {
                    // When the service holds a different playlist, it is left untouched and the
                    // method returns without calling setPlaylist.
                    if(!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only while it still points at the item actually
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by uri. Example: the service index is 3, but the playing
                    // track now sits at 5 in the new list, so 5 is used.
                    int audioPosition = audioPlaylist.getCurrentIndex();

                    if(audioPosition == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioPosition), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if(currentTrack != null)
                        {
                            audioPosition = newPlaylist.indexOf(currentTrack);

                            if(audioPosition == -1)
                            {
                                // The uri search catches a track that compares unequal as an item
                                // but has the same address.
                                audioPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            audioPosition = -1;
                        }
                    }

                    // When no valid position is found, the new playlist keeps its own current
                    // index.
                    if(newPlaylist.isValidIndex(audioPosition))
                    {
                        newPlaylist.setCurrentIndex(audioPosition);
                    }
                }

                // The new list takes on the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // When the service has no playlist, the new one is handed over directly without index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up lazily and cached. playTrack and onStop clear the cached view, so the
     * next call finds it again.
     */
    private void setStatusText(String status)
    {
        statusText = status;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * This returns false.
     */
    private static boolean showsNowPlayingText()
    {
        return false;
    }

    /**
     * Plays the track at trackIndex through AudioService, resuming from the position saved in the
     * cache. The playlist's current index is moved even when nothing can play. Playback needs both
     * an adapter item at that index and a connected service. The service is started as well as
     * bound, so it can keep running after the activity unbinds.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // The item is looked up through the adapter, so nothing plays before setupAdapter has
        // created it.
        PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());

        if(playlistAdapter != null)
        {
            audioItem = playlistAdapter.getItem(trackIndex);
        }

        // Without a connected service the call stops after moving the index; onServiceConnected
        // replays autoplay requests once the service arrives.
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            // Start the audio service if it's not already started
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The action and class are taken from the service instance, so the intent addresses
            // the running service.
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

            // Get any saved position
            if(cacheService != null)
            {
                // Any value of 0 or more is sent as SEEK_TO, for example 90000 resumes 90 seconds
                // in; a negative value starts the track from its beginning.
                int position = cacheService.getProgress(audioItem.uri);

                if(position >= 0)
                {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                }
            }

            // startService delivers the play command even when the service is already running.
            startService(intent);
            // The title view is looked up again on the next setStatusText call.
            trackTitleView = null;

            // If we are not bound to the service, then bind to it
            if(!audioBound)
            {
                // The binding flag is set before bindService, so onStart does not bind a second
                // time while this connection is pending.
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for the ringtone type, that the device
     * has a phone. Each failed check shows its own toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // A missing or unmounted external storage stops the action before the playlist is checked.
        if(isExternalStorageMounted())
        {
            AudioItem audioItem = null;

            if(playlist != null)
            {
                if(playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start a SetRingtoneService to set the selected audioItem as the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder goes with the item so the service can locate tracks whose uri
                        // is relative to it.
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This returns true, so callers enable caching on the player.
     */
    private static boolean showsCacheStatus()
    {
        return true;
    }

    /**
     * This returns OFF; the playlist receivers apply it to every freshly loaded or expanded
     * playlist.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any value other than the
     * three handled types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = "";

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                // Callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    private static boolean showsPlaylistLoadedMessage()
    {
        return false;
    }

    /**
     * This gives "podcast_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays.
     * First it publishes an empty template with the id, type, order, repeat mode and episode
     * class, then sends the array ids, the save file name and the save-after-expanding flag. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void requestPlaylistExpand()
    {
        // The application context is used, so the intent does not keep a reference to this
        // activity.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11055_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        // This is the same id onCreate gives the directly built playlist.
        playlistExpander.id = "Podcast11055/podcast_playlist_23";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11055_Episode";

        // The template is handed over through the manager's static current playlist before the
        // EXPAND intent is sent.
        Podcast11055_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11055_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11055_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11055_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11055_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager saves the result itself, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // When the menu is not created yet, the spinner request is remembered in progressStarted.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache
     * service. It then restores the saved scroll row and handles autoplay. Autoplay runs only when
     * the service is stopped, or paused on a different playlist, so a session on this list is not
     * interrupted. Example: autoPlayTrack is 2 and the service is paused on this list, so nothing
     * plays and autoPlayTrack becomes -1.
     */
    private void setupAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        // A new adapter receives the cache service even when it is null; the cache connection
        // fills it in later.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11055));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);

                if(cacheService != null)
                {
                    playlistAdapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Restore last scroll position
        restoreScrollPosition();

        // Without a playlist or a service, both autoplay requests stay pending for
        // onServiceConnected.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // The same-list check is evaluated before playTrack changes the service's
                // playlist.
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }

                // An explicit track request is consumed whether or not it played.
                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // When neither autoplay request is set there is nothing to clear, so the method
                // returns here.
                return;
            }

            // Reached only after an autoplay request was handled, whether it played or was
            // skipped.
            autoPlayPending = false;
        }
    }

    /**
     * Gives the shuffle order for new and reloaded playlists.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        // The result is SEQUENTIAL as long as this starting value is not null.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // The fallbacks to the playlist's order and then the service's order run only when the
        // starting value is null.
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls the list to the row stored under "listIndex" by saveScrollPosition, or to row 0 when
     * nothing has been stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int selectedPosition = 0;

        if(prefs != null)
        {
            // The index comes from the activity's own preferences, which are separate from the
            // named file that holds REPEAT_MODE.
            selectedPosition = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(selectedPosition);
            }
        }
    }

    /**
     * The view is looked up lazily, like trackTitleView. It is also the view that the blink
     * runnable toggles.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, and, when there is a playlist, its playback state name
     * and current index, in the activity's preferences. It runs in onPause and before a refresh,
     * so the list returns to the same row afterwards.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list.
            // It is stored as 0.
            int selected = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(selected == RecyclerView.NO_POSITION)
            {
                selected = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", selected);

                    if(playlist != null)
                    {
                        // The state is stored by enum name, so renaming a PlaybackState constant
                        // changes what is written here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true only when the service is connected and holds the same playlist this screen
     * shows. Service commands for prev, next and shuffle depend on it, and so does the filter in
     * AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean sameList = false;

        if(audioService != null && playlist != null)
        {
            sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return sameList;
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Starts a new cache pass each time it is called. The previous task is not cancelled; only the
     * field moves to the new task. With the platform's default serial executor, passes started
     * here run one after another.
     */
    private void startPlaylistCacheTask()
    {
        playlistCacheTask = new PlaylistCacheTask();

        if(playlistCacheTask != null)
        {
            playlistCacheTask.execute();
        }
    }

    /**
     * Treats the device as having a phone unless the telephony manager reports PHONE_TYPE_NONE.
     * When no manager is returned, the device is assumed to have one.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or unmounted storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the progress layout when the menu exists. Otherwise it sets
     * progressStarted, and onCreateOptionsMenu calls this again once refreshMenuItem is found.
     */
    private void showRefreshProgress()
    {
        boolean startWhenReady;

        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet; start the progress once it is
            startWhenReady = true;
        }

        // The flag stays true only while the spinner is still waiting for the menu.
        progressStarted = startWhenReady;
    }

    /**
     * Puts the refresh icon back and drops any spinner that was still waiting for the menu.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressStarted = false;
    }

    /**
     * Publishes the playlist as the manager's current playlist, then asks the manager service to
     * save it to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.action.SAVE", null, this, Podcast11055_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over before startService, so it is in place when the manager
        // handles the SAVE action.
        Podcast11055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // PlaylistAdapter.ItemClickListener interface
    @Override
    public final void onItemClick(int adapterPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (adapterPosition < 0)
        {
            return;
        }

        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
        // another.
        final Intent intent = new Intent(this, Podcast11055_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", adapterPosition);
        // The episode screen receives the playlist through the manager's static field, and the
        // track through TRACK_INDEX.
        Podcast11055_PlaylistManager.setCurrentPlaylist(playlist);
        EpisodeLauncher launcher = new EpisodeLauncher(this, intent);
        // The episode screen opens through AdLoader.runAfterInterstitial.
        AdLoader.runAfterInterstitial(this, launcher);
    }

    // PlaylistAdapter.ContextMenuListener interface
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition)
    {
        // Make sure the adapter position is valid
        if (playlist != null && playlist.isValidIndex(adapterPosition))
        {
            // Builds the row menu for a valid index. Without the cache service, only Track info
            // and, when enabled, Share are offered. Remote tracks that are not local and not
            // cached get download, stream and transport entries based on cache state and the live
            // player. Everything else gets play, pause, stop, rewind and delete based on the
            // playlist's stored playback state.
            final AudioItem audioItem = playlist.getItem(adapterPosition);

            if (audioItem != null)
            {
                // A null item falls back to the generic menu title.
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
                // playThisTrack holds only when the service holds this playlist and this row is
                // its current index.
                boolean sameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playThisTrack = sameList && playlist.isCurrentIndex(adapterPosition);

                // The first branch covers remote tracks that are neither local nor cached; cached
                // and local tracks fall to the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isCached(audioItem.uri))
                {
                    if (downloadActionsEnabled)
                    {
                        // Not downloaded
                        if (isAvailableForDownload(audioItem.uri))
                        {
                            // Download and play is hidden while the track is streaming, but plain
                            // download stays available.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                contextMenu.add(DOWNLOADANDPLAY_GROUP, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Every entry carries the row position as its item id, which
                            // onContextItemSelected reads back as pos.
                            contextMenu.add(DOWNLOAD_GROUP, adapterPosition, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the download is in progress, not while it is
                    // queued.
                    if (isDownloading(audioItem.uri))
                    {
                        contextMenu.add(CANCELDOWNLOAD_GROUP, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    if (isAvailableForStreaming(audioItem.uri))
                    {
                        contextMenu.add(STREAM_GROUP, adapterPosition, 0, R.string.audio_context_menu_stream);
                    }

                    // In this branch the transport entries follow the live service state, not the
                    // stored playback state.
                    if (playThisTrack && audioService.isPlaying())
                    {
                        contextMenu.add(PAUSE_GROUP, adapterPosition, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind on the current track needs a position past 0. On other rows it needs
                    // saved cache progress instead.
                    if (playThisTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextMenu.add(STOP_GROUP, adapterPosition, 0, R.string.audio_context_menu_stop);

                        if(audioService != null && audioService.getPosition() > 0)
                        {
                            contextMenu.add(REWIND_GROUP, adapterPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Example: the cache recorded 45000 ms for this uri, so Rewind appears
                        // even though the track is not playing.
                        if(cacheService.getProgress(audioItem.uri) > 0)
                        {
                            contextMenu.add(REWIND_GROUP, adapterPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // For cached and local tracks the menu reads the playlist's stored state,
                    // which syncWithServicePlaylist copies from the service.
                    final AudioService.PlaybackState playState = playlist.playbackState;

                    // Play is offered on every row except the current track while it is Playing.
                    if (!playThisTrack || playState != AudioService.PlaybackState.Playing)
                    {
                        contextMenu.add(PLAY_GROUP, adapterPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (playThisTrack)
                    {
                        // Pause is also offered while the track is still preparing.
                        if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing)
                        {
                            contextMenu.add(PAUSE_GROUP, adapterPosition, 0, R.string.audio_context_menu_pause);
                        }

                        if (playState != AudioService.PlaybackState.Stopped)
                        {
                            contextMenu.add(STOP_GROUP, adapterPosition, 0, R.string.audio_context_menu_stop);
                        }

                        if(audioService != null && audioService.getPosition() > 0)
                        {
                            contextMenu.add(REWIND_GROUP, adapterPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if(cacheService.getProgress(audioItem.uri) > 0)
                        {
                            contextMenu.add(REWIND_GROUP, adapterPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for tracks in the cache.
                    if (audioItem != null && cacheService.isCached(audioItem.uri))
                    {
                        contextMenu.add(DELETE_GROUP, adapterPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is added for every valid row, with or without the cache service.
            contextMenu.add(TRACKINFO_GROUP, adapterPosition, 0, R.string.track_info);
            if (shareEnabled)
            {
                contextMenu.add(SHARE_GROUP, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false without a cache service. Otherwise a track can be downloaded unless it is
     * queued, downloading, downloaded or playing. A streaming track still qualifies, and the menu
     * hides only download-and-play for it.
     */
    private boolean isAvailableForDownload(final String url)
    {
        boolean availableForDownload = false;

        if (cacheService != null)
        {
            // Item is not being downloaded nor cached already
            CacheItem.CacheState cacheState = cacheService.getStatus(url);

            // Every other state counts as available, including STOPPED, PAUSED, STREAMING and
            // NONE.
            availableForDownload = cacheState != CacheItem.CacheState.QUEUED
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING;
        }

        return availableForDownload;
    }

    /**
     * Only the DOWNLOADING state counts; QUEUED gives false.
     */
    private boolean isDownloading(final String url)
    {
        boolean downloading = false;

        // Is the file being downloaded?
        if (cacheService != null)
        {
            CacheItem.CacheState cacheState = cacheService.getStatus(url);
            downloading = (cacheState == CacheItem.CacheState.DOWNLOADING);
        }

        return downloading;
    }

    /**
     * Returns false without a cache service. Otherwise a track can be streamed unless it is
     * already streaming, downloading, downloaded or playing. A queued track can still be streamed.
     */
    private boolean isAvailableForStreaming(final String url)
    {
        boolean availableForStreamCaching = false;

        // Item is not being downloaded (for cache) nor cached already
        if (cacheService != null)
        {
            CacheItem.CacheState cacheState = cacheService.getStatus(url);

            // Unlike isAvailableForDownload, this excludes STREAMING and allows QUEUED.
            availableForStreamCaching = cacheState != CacheItem.CacheState.STREAMING
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING;
        }

        return availableForStreamCaching;
    }

    /**
     * This title and the type below are what the analytics hooks report for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11055_activity_title);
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

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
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
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Retries a pending ringtone request once the write settings permission has been granted
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings result is handled here; every request code still goes on to
        // super.
        switch(requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            {
                // The permission is read again, because the result code from the settings screen
                // does not reflect it.
                if(canWriteSettings())
                {
                    // The action is retried through setRingtoneWithPermission, which may still ask
                    // for storage permission before setting the ringtone.
                    if(pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else
                {
                    // When writing is still not allowed, the pending action is dropped silently.
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }

            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // View.OnClickListener interface
    @Override
    public void onClick(View view)
    {
        // Dispatches the on-screen transport and mode buttons by view id. Play, pause and stop
        // need a connected service and do nothing without one. Prev and next fall back to moving
        // the playlist's index locally when the service holds another list.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Unlike playTrack, this path neither adds a saved SEEK_TO position nor binds the
                // service.
                if (audioService != null)
                {
                    // Start the audio service if it's not already started
                    audioService.setPlaylist(playlist);
                    // The service receives the playlist before the play command, so the index
                    // below refers to this list.
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The playlist's current index is sent as it is; with no playlist, index 0 is
                    // sent.
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", startIndex);

                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    // A play event with fixed category, action and label strings is logged after
                    // the service is started.
                    Analytics.logEvent("Podcast", "Play", "Podcast11055");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list it moves the track itself. Otherwise only the
                // highlighted row moves, and nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The adapter is redrawn in full, so the highlight follows the new current
                    // index.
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
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL is passed because the user asked for the move.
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
            else if(id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with anything other than SEQUENTIAL
                // turning back to SEQUENTIAL. The order is written to this playlist and, when the
                // service holds the same list, to the service's playlist. Unlike repeat mode, it
                // is not stored in preferences.
                Playlist.ShuffleMode order = (playlist != null) ? playlist.shuffleMode : getPlaylistOrder();
                String msg;

                if(order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }

                if(playlist != null)
                {
                    playlist.shuffleMode = order;
                }

                // The service's instance may be a different object from this one even when it is
                // the same playlist, so both are updated.
                if(isPlayingThisPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = order;
                }

                // Shuffle messages share the toast created here or by setRepeatMode.
                if(toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                toast.setText(msg);
                toast.show();
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
                // playlist or a null mode starts the cycle from OFF.
                final Playlist.RepeatMode current = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(current)
                {
                    case OFF:
                    {
                        // setRepeatMode also persists the choice and shows the message.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row menu. The item id is the track position and the group id
     * selects the action. Ids of -1 and unknown groups go to super. Every handled group returns
     * true, even when the action found nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the position for the context menu item
        int pos = item.getItemId();

        // -1 marks items that were not built by onCreateItemContextMenu.
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id set in onCreateItemContextMenu selects the action.
        int parentGroup = item.getGroupId();

        switch (parentGroup)
        {
            // The playlist field is copied into a local, so the whole case works on one list
            // object.
            case DOWNLOADANDPLAY_GROUP:
            {
                Playlist workingPlaylist = playlist;

                if (workingPlaylist != null)
                {
                    AudioItem audioItem = workingPlaylist.getItem(pos);

                    // Local tracks and live streams are skipped, because only remote files can be
                    // downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code makes sure this PendingIntent is not merged with an
                        // earlier one, as the Javadoc on createPlayPendingIntent explains.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = createPlayPendingIntent(this, workingPlaylist, pos, audioItem.title, requestCode);

                        if (autoPlayIntent != null)
                        {
                            // Without a bound cache service the same download is requested by
                            // intent, carrying the same autoplay PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // The application context keeps the intent independent of this
                                // activity.
                                final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast11055");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // This is the same as download-and-play, but nothing plays once the download finishes.
            case DOWNLOAD_GROUP:
            {
                Playlist workingPlaylist = playlist;

                if (workingPlaylist != null)
                {
                    AudioItem audioItem = workingPlaylist.getItem(pos);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri, false);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case CANCELDOWNLOAD_GROUP:
            {
                Playlist workingPlaylist = playlist;

                if (workingPlaylist != null && cacheService != null)
                {
                    AudioItem audioItem = workingPlaylist.getItem(pos);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Stream and Play both go through playTrack, which leaves the choice between cached
            // file and stream to the service.
            case STREAM_GROUP:
            case PLAY_GROUP:
            {
                playTrack(pos);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast11055");
                break;
            }

            case PAUSE_GROUP:
            {
                // Pause and Stop act only on the service's current track of this playlist; other
                // rows are ignored.
                boolean sameList = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;

                if (sameList && playlist != null && playlist.isCurrentIndex(pos))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // This has the same guard as Pause, but sends the service's stop action.
            case STOP_GROUP:
            {
                boolean sameList = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;

                if (sameList && playlist != null && playlist.isCurrentIndex(pos))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // For the track that is playing, Rewind seeks the player to 0 and clears the saved
            // progress. For any other track it clears only the saved progress, which needs the
            // cache service. The list is redrawn when anything was reset. Without a connected
            // service nothing happens, even if the track has saved progress.
            case REWIND_GROUP:
            {
                boolean reset = false;

                if(audioService != null && playlist != null)
                {
                    // Both conditions must hold: the service holds this playlist, and this row is
                    // its current index.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                    if(isCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // The position is in milliseconds, so 0 is the start of the track.
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }

                        reset = true;
                    }
                    else
                    {
                        // Setting the progress to 0 makes playTrack's SEEK_TO start the track from
                        // the beginning.
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            reset = true;
                        }
                    }

                    if(reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // The deletion is confirmed by a DELETED broadcast, which shows a toast when the uri
            // belongs to this playlist.
            case DELETE_GROUP:
            {
                Playlist workingPlaylist = playlist;

                if(workingPlaylist != null)
                {
                    AudioItem audioItem = workingPlaylist.getItem(pos);

                    if(audioItem != null)
                    {
                        // Without a bound cache service, the deletion is requested through an
                        // intent instead of a direct call.
                        if(cacheService == null)
                        {
                            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // The lookup itself starts in onPrepareDialog for the progress dialog, which reads
            // pendingTrack.
            case TRACKINFO_GROUP:
            {
                Playlist workingPlaylist = playlist;

                if (workingPlaylist != null)
                {
                    // Get the item
                    AudioItem audioItem = workingPlaylist.getItem(pos);

                    if (audioItem != null)
                    {
                        // pendingTrack is set before showDialog, because onPrepareDialog runs
                        // during that call.
                        pendingTrack = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm share one pattern: the matching asked flag must be
            // true. Then either the storage permission path runs, or the write-settings dialog is
            // shown first.
            case RINGTONE_GROUP:
            {
                if(ringtonePermissionAsked)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(RINGTONE_GROUP, pos);
                    }
                    else
                    {
                        showSettingsPermissionDialog(RINGTONE_GROUP, pos);
                    }
                }
                break;
            }

            case NOTIFICATION_GROUP:
            {
                if(notificationPermissionAsked)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFICATION_GROUP, pos);
                    }
                    else
                    {
                        showSettingsPermissionDialog(NOTIFICATION_GROUP, pos);
                    }
                }
                break;
            }

            case ALARM_GROUP:
            {
                if(alarmPermissionAsked)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(ALARM_GROUP, pos);
                    }
                    else
                    {
                        showSettingsPermissionDialog(ALARM_GROUP, pos);
                    }
                }
                break;
            }

            // Shares the row's description as plain text through ACTION_SEND. When the description
            // is empty, a "listening to" text with the app name is sent. A missing playlist or
            // item shows an error toast instead.
            case SHARE_GROUP:
            {
                if(shareEnabled)
                {
                    Intent intent = null;
                    String trackDescription = "";

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if(audioItem != null)
                        {
                            // buildTrackDescription includes the uri, so remote tracks share a
                            // link.
                            trackDescription = buildTrackDescription(audioItem);
                            if(trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }

                            // The chooser is left to the system, and the intent is started only
                            // when an item was found.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports the item as consumed, even when its guards stopped it.
        return true;
    }

    // Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in this order: set up the list, restore saved state, read the
        // autoplay extra, then choose how the playlist is obtained.
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart use this same local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11055_activity_title);

        // setHasFixedSize tells the RecyclerView that content changes do not resize the list
        // itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is read only while the field still holds -1.
        if (themeColor == -1)
        {
            themeColor = AppUtils.getThemeColor(this);
        }

        // This becomes true when the info dialog was open or a lookup was running before
        // recreation. It lowers the playlist max age to 0.
        boolean trackInfoRequested = false;

        // Restore instance state, if any
        if(savedInstanceState != null)
        {
            // The keys read here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            // The "LastBad7Html" key is shared with onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingTrack != null)
            {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                setStatusText(statusText);
            }

            // These restored flags decide whether the refresh item and spinner come back.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if(intent != null)
        {
            // -1 means the intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The launching intent can ask for autoplay only through autoPlayTrack.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the activity
        // waits for its broadcast.
        if(Podcast11055_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh start the flags are computed from the resources; after recreation the
            // restored values are kept.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11055_track_types, R.array.Podcast11055_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expand shows the spinner; a plain load runs without one.
            if(Podcast11055_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            // An expandable playlist is loaded from file, and the broadcast that answers the load
            // fills in the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11055_track_types, R.array.Podcast11055_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with the info dialog closed and no lookup running, the max age is
                // 86400000 ms; otherwise it is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // A playlist that is not expandable is built directly from the four track resource
                // arrays and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                // This id matches the one set in requestPlaylistExpand.
                playlistExpander.id = "Podcast11055/podcast_playlist_23";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast11055_track_files, R.array.Podcast11055_track_titles, R.array.Podcast11055_track_descriptions, R.array.Podcast11055_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = getPlaylistOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11055_Episode";
                // setupAdapter may start autoplay here only if the audio service has already
                // connected; otherwise onServiceConnected does it.
                playlist = playlistExpander.build();
                setupAdapter();
            }
        }

        // this is here so that volume keys always go with the correct audio channel
        // (i.e media, ringtone, notification, etc)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the contentAdLayout container; onDelayedAdLoad repeats the
        // call.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when the window manager returns a display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. The progress
     * dialog cancels the running lookup when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The view is inflated without a parent because the AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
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
            }

            // This is an indeterminate spinner, shown while the lookup for pendingTrack runs.
            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progressDlg = new ProgressDialog(this);

                dlg = progressDlg;

                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling only acts while a task is running. Without a task, the dialog just
                // closes and stays managed.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // They canceled; stop the info task
                        if(trackInfoTask != null)
                        {
                            // cancel(true) also interrupts the task's thread if it is running.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a fresh one.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
            {
                dlg = super.onCreateDialog(id);
                break;
            }
        }

        return dlg;
    }

    /**
     * Inflates the list options menu, shows or removes the share action, and keeps the refresh
     * item only when it is needed. The refresh item is stored in refreshMenuItem, so
     * showRefreshProgress can later swap its view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with the share icon.
        if(showShareAction)
        {
            // Find the share action item in the action bar
            MenuItem shareItem = menu.findItem(R.id.share);

            // Make the actionbar share button visible
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Make the actionbar share button invisible
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied here.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // showRefreshProgress clears progressStarted once the item is available.
            if(progressStarted)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // The field is cleared so that later spinner requests are remembered rather than
            // applied to a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The banner is reloaded into the same container as in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the pending track and the service reference.
     * Unbinding happens in onStop, not here.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        // Later service callbacks find no service to act on.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave handled false go on to super. The repeat items
     * change the mode without a toast. The shuffle items change the order on both playlists but
     * still report unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId())
        {
            // A repeat item with no playlist is passed on to super.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    // The message is null, so no toast is shown for menu changes.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // The SHUFFLE order goes to this playlist and, when the service holds it, to the
            // service's copy as well.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                if(playlist != null)
                {
                    playlist.shuffleMode = order;
                }

                if(isPlayingThisPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = order;
                }
                // handled is false, so super.onOptionsItemSelected also receives this item.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                if(playlist != null)
                {
                    playlist.shuffleMode = order;
                }

                if(isPlayingThisPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = order;
                }
                handled = false;
                break;
            }

            // Stop goes to the service by intent and needs a connected service.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // Shares what is playing. When the service is active, the text is "listening to" plus
            // the now-playing title, followed by the current item's uri. Otherwise it is the
            // description of this playlist's current item. When both give nothing, the app name is
            // used. Example: title "Surah 1" and uri "u" give the listening_to text for "Surah 1",
            // a space, then "u".
            case R.id.share:
            {
                String trackDescription = "";

                // The service is used even when it is playing a different playlist.
                if(audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();

                    // A title equal to the no_track string is treated as having no title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackDescription = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if(audioItem != null)
                    {
                        if(trackDescription.length() > 0)
                        {
                            trackDescription += " ";
                        }

                        trackDescription += audioItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    // An index of -1 means no current track, so the text stays empty and the
                    // app-name fallback applies.
                    if(playlist.getCurrentIndex() != -1)
                    {
                        trackDescription = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                // This fallback also covers an active service with no title and no current item.
                if(trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }

            // This uses the same condition as onPrepareOptionsMenu: the service holds this
            // playlist and there is a current index.
            case R.id.goto_current_track:
            {
                if(playlist != null && audioService != null)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    // When the service holds another list, or no track is current, a toast is
                    // shown instead of opening the episode screen.
                    if(!sameList || currentTrack == -1)
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        intent = new Intent(this, Podcast11055_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast11055_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // The scroll row is saved before the expand, so setupAdapter returns to the same row
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                saveScrollPosition();
                requestPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11055");
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // The item reaches super only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row is saved each time the activity is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Before display, fills the info dialog from the stored fields, or starts the lookup for the
     * progress dialog. Live streams go through Downloader, unless their address is lastBadHtml, in
     * which case an empty result is shown at once. Assets go through AssetInfoTask, and other
     * tracks through StreamInfoTask. When there is no pending track, an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The dialog is filled only while showingTrackInfo is set and its view exists.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                    {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: its heading, divider line and text are
                    // shown together when the value is not empty, and all three are hidden
                    // otherwise.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // showTrackInfo puts the stream status lines built from the download result
                    // into this section.
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores a scroll offset, because it is the
                    // long one.
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll view is looked up only when the description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                // Scrolling is posted so it runs after layout, when the content
                                // height is known; an immediate scrollTo could be cut short.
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
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // The lookup starts each time this dialog is prepared, including after recreation when
            // pendingTrack was restored.
            case TRACK_INFO_PROGRESS_DIALOG:
            {
                final AudioItem audioItem = pendingTrack;

                if (audioItem != null)
                {
                    // Live streams are queried at their address for stream status instead of
                    // reading file tags.
                    if (audioItem.type.isLiveStream())
                    {
                        // When the address is lastBadHtml, the request is skipped and only what
                        // the playlist knows is shown.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrack = audioItem;

                            // The listener reports the result back for this track; showTrackInfo
                            // then closes this dialog.
                            final Downloader downloader = new Downloader(new Podcast11055TrackDownloadListener(this, audioItem));
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // Passing the shared empty result makes showTrackInfo leave the status
                            // block out.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = audioItem;

                        // Assets are opened from the APK, so their tags are read through a file
                        // descriptor instead of a uri.
                        if (audioItem.isAsset())
                        {
                            // The task is stored before execute, so a cancel can reach it right
                            // away.
                            final AssetInfoTask infoTask = new AssetInfoTask(new Podcast11055TrackInfoListener(this, audioItem));
                            trackInfoTask = infoTask;

                            try
                            {
                                String path = audioItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;

                                // Example: folder "audio" and uri "001.mp3" give "audio/001.mp3";
                                // a null or empty folder leaves the uri as it is.
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    path = audioFolder + "/" + path;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, and the catch below handles that.
                                final AssetFileDescriptor fd = getAssets().openFd(path);
                                infoTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (final IOException e)
                            {
                                e.printStackTrace();
                                // The lookup failed, so it is cleared before the fallback runs.
                                trackInfoTask = null;
                                pendingTrack = null;

                                // The posted task shows only what the playlist already knows about
                                // the track.
                                if(handler != null)
                                {
                                    // Show what the playlist knows about the track
                                    handler.post(new Podcast11055ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are read from their uri by StreamInfoTask.
                            final StreamInfoTask infoTask = new StreamInfoTask(new Podcast11055TrackInfoListener(this, audioItem));
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // With no pending track, for example when it was not restored, an error
                    // runnable is posted.
                    if(handler != null)
                    {
                        handler.post(new Podcast11055ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The "go to current track" item is shown only while the service holds this playlist and a
     * track is current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if(item != null)
        {
            boolean visible = false;

            // Without a service or a playlist the item stays hidden.
            if(playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // An index of -1 means no track is current.
                if(sameList && currentTrack != -1)
                {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ActivityCompat.OnRequestPermissionsResultCallback interface
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A granted permission finishes the stored action through setRingtone. A refusal is
        // silent. Other codes go to super.
        switch(requestCode)
        {
            case RINGTONE_GROUP:
            {
                // An empty grant array, which Android returns when the request was interrupted,
                // counts as refused.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_GROUP:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_GROUP:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return to the activity, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED triggers a new expand. SAVED triggers a load with the one-day max age. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A playlist built from resources needs no refresh.
        if(playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast11055_PlaylistManager.getStatus(this);

            // The status comes from the manager's stored state, not from this activity.
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                // The manager applies the one-day max track age to this load.
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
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
     * The flag is set before the superclass builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the status text and the refresh flags under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a lookup is running, so recreation can restart it.
        if(pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is taken from the dialog's view; when no dialog is showing, no
        // offset is saved and onCreate reads back 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                // The field is updated too, so a dialog rebuilt in the same instance opens at the
                // same offset.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info texts are saved even when no dialog is showing, so they always match the last
        // lookup.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. Each step is skipped when it is already bound or
     * registered, and onStop undoes all of them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The preference is read again on every start, so changes made in PodcastPreferences take
        // effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start the service and bind to it to get current service state and update it
        if(!audioBound && !audioBinding)
        {
            // The binding flag is set before bindService, so a second onStart does not bind again
            // before the connection arrives.
            audioBinding = true;
            // The START action and player type 2 travel with the binding intent.
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // While a cache binding is still pending, neither branch acts, and the select and merge
        // happen in onServiceConnected.
        if(!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can outlive this binding.
            startService(intent);
            // BIND_IMPORTANT raises the service's priority while this binding is held.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // The cache service is still bound from before, so it is pointed at the files again
            // directly.
            if(cacheServiceBound && cacheService != null)
            {
                cacheService.selectFile(AUDIO_CACHE_FILENAME);
                cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            }
        }

        // Each receiver is created only when the field is null, and onStop unregisters it and sets
        // the field back to null.
        if(audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts must carry that category to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if(audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Player broadcasts are then filtered again inside the receiver, by whether the service
        // holds this playlist.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver takes no action for either broadcast.
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These are the playlist manager broadcasts that answer the LOAD, EXPAND and SAVE
        // requests.
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: save the playlist, cancel the cache pass, unbind audio, detach the
     * snapshot, save the cache, unbind cache, unregister the receivers, then drop the view
     * references and the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when expandable, and not while the manager is already saving
        // or expanding.
        if(playlistExpandable && !Podcast11055_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling makes the pass stop at its next isCancelled check, and onPostExecute is
        // skipped.
        if(playlistCacheTask != null)
        {
            // Stop any cache processing
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // When the binding is still pending and not connected, nothing is unbound here.
        if(audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Clear cache status from playlist.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Rows stop reading cache state before the service is released.
        if(playlistAdapter != null)
        {
            playlistAdapter.setCacheSnapshot((CacheSnapshot) null);
        }

        // The save request runs while cacheService is still set; a few lines down it becomes null.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Clearing both cache flags lets the next onStart bind again.
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Each receiver is unregistered and its field set to null, so the next onStart registers
        // it again.
        if(audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primary color of -1 is ignored, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if(primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * This activity uses the audio_main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Neither broadcast shows anything on screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // The action strings must match those in the filter built in onStart.
            if(!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action))
                {
                    // Nothing to show for ringtone errors
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A load or expand replaces the playlist with the
     * manager's current one, resets its repeat and order, syncs it with the service and rebuilds
     * the adapter. NOT_LOADED falls back to expanding from resources. An expand error removes the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // The loaded playlist is saved again after syncing, so the file holds the current
            // index from the service.
            if("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is computed against the old playlist before it is replaced. It is
                // also true when the service has no playlist at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The new playlist takes OFF and SEQUENTIAL from these helpers, not the values
                // stored in the file.
                final Playlist.RepeatMode previousRepeat = getRepeatMode();
                final Playlist.ShuffleMode previousShuffle = getPlaylistOrder();
                // The manager publishes its result through this static.
                Playlist newPlaylist = Podcast11055_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Example: even when REPEAT_MODE holds ALL_TRACKS in preferences, a loaded
                    // playlist starts with repeat OFF.
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;
                    // The sync runs before setupAdapter, so autoplay decisions see the service's
                    // current state.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();

                    // When the service had this playlist or none, it receives the new instance.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    showsPlaylistLoadedMessage();
                    isDebugLogging();
                    showsCacheStatus();
                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, it is rebuilt from resources.
                requestPlaylistExpand();
            }
            else if("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This is the same sequence as PLAYLIST_LOADED, except the manager has already
                // saved the result.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode previousRepeat = getRepeatMode();
                final Playlist.ShuffleMode previousShuffle = getPlaylistOrder();
                Playlist newPlaylist = Podcast11055_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;
                    // Rows for this playlist keep the service's current track and playback state.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    showsCacheStatus();
                    supportInvalidateOptionsMenu();
                }

                // The spinner is removed even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if("com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name.
                String savedStatus = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");

                if (savedStatus != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus saved = PlaylistStatus.valueOf(savedStatus);

                    switch (saved)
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
     * Reacts to cache service broadcasts. STATUS_CHANGE redraws the rows. DELETED shows a toast
     * for tracks in this playlist. LOADED for either of this screen's cache files reruns the cache
     * pass. ERROR shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // This returns true.
            showsCacheStatus();
            final String action = intent.getAction();

            // The whole list is redrawn, because the broadcast is not tied to a single row.
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Update the RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fromUrl != null && fromUrl.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUrl);
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted uri belongs to this playlist.
                String fromUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fromUrl != null && fromUrl.length() > 0)
                {
                    if(playlist != null && playlist.indexOfUri(fromUrl) != -1)
                    {
                        Toast.makeText(Podcast11055.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                // A LOADED broadcast for any other cache file is ignored here.
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                if(filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME)))
                {
                    // A new pass checks the merged cache entries against the files on disk.
                    startPlaylistCacheTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do for a cancelled download
            }
            else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                // A null or empty message shows no toast.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                if(errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast11055.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist. A state change
     * redraws the rows, a position change moves the seek bar and time label, and an error message
     * becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Only pay attention to broadcasts for the same playlist we're showing
            if(!isPlayingThisPlaylist())
            {
                // Broadcasts about another playlist would otherwise update this screen's rows and
                // seek bar.
                return;
            }

            // The rows are redrawn so that play and pause indicators follow the new state.
            if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int broadcastPlayerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar, the position is not shown.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    // The position is in milliseconds and defaults to 0 when the extra is missing.
                    seekBar.setProgress(position);

                    // Update the time display
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isDebugLogging();
                }
            }
            else if("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
            }
            else if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
            {
                // Errors from the player are written to the track title view through
                // setStatusText.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Compares the cache entries for each track with the files on disk and with the player, on a
     * worker thread. A pinned entry whose file is gone is unpinned. A DOWNLOADED entry is pinned
     * when its file exists and reset to NONE when it does not. Queued remote tracks start
     * downloading. Stale playing marks become STOPPED. The current track is marked from the
     * service. Without the service, only the file checks run. The result tells whether the list
     * needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        public PlaylistCacheTask()
        {
        }

        /**
         * Runs on a worker thread while it reads the activity's playlist and audioService fields.
         */
        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            // This becomes true whenever a cache entry changed, so that onPostExecute redraws the
            // list.
            boolean needUpdate = false;
            // Read once, since onStop clears the field while this pass may still be running.
            final AudioCacheService cacheService = Podcast11055.this.cacheService;

            // Without a playlist or cache service there is nothing to check, and the result is
            // false.
            if (playlist != null && cacheService != null)
            {
                // When storage is unreadable, cached files are treated as missing, so pinned
                // entries are unpinned and downloaded ones reset.
                final boolean externalReadable = StorageUtils.isStorageAvailable();
                final boolean externalWritable = StorageUtils.isStorageAvailable();

                // The player-aware pass below runs only when the service is connected; otherwise
                // the else branch does the file checks alone.
                if (audioService != null)
                {
                    // The same-list test is made once, before the loop, so a playlist change
                    // during the pass is not seen.
                    final boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, tracks are compared with an empty item rather
                    // than the service's current track.
                    final AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel stops the pass
                    // between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;
                            // playing marks the one track that matches the service's current item.
                            final boolean playing = audioItem.isSameAs(currentItem);

                            // Tracks without a cache entry skip the reconciliation, but the
                            // current-track marking below still applies to them.
                            if (cacheService.containsItem(url))
                            {
                                final CacheItem cacheItem = cacheService.getItem(url);

                                // A pinned entry only has its file checked; it is not reset to
                                // NONE in this branch.
                                if (cacheItem.pinned)
                                {
                                    // This item is partially cached
                                    boolean cached = externalReadable && cachedFileExists(cacheItem.fileName);

                                    if (!cached)
                                    {
                                        // Partial cache file is gone
                                        cacheService.setPinned(url, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Example: an entry that is DOWNLOADED and unpinned, with its
                                    // file present, is pinned now, and on the next pass it goes
                                    // through the pinned check above.
                                    boolean cached = externalReadable && cachedFileExists(cacheItem.fileName);

                                    // Either outcome changes the entry, so needUpdate is set in
                                    // both cases.
                                    if (cached)
                                    {
                                        // Mark file as loaded from cache
                                        cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        // Marked as downloaded but the file was not found
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                // The state is read from the entry object fetched above.
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued remote file starts downloading only when storage is
                                // writable, and never for a live stream.
                                if (externalWritable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote())
                                    {
                                        if (!audioItem.type.isLiveStream())
                                        {
                                            cacheService.downloadFile(audioItem.uri, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Example: track 2 is still marked PLAYING but the service now
                                    // plays track 4, so track 2 becomes STOPPED.
                                    if (!playingThisList || !playing)
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current track gets its status from the live service, even when
                            // it has no cache entry yet.
                            if (playingThisList && playing)
                            {
                                // Make sure the currently playing track is visibly so
                                if (audioService.isPlaying())
                                {
                                    // A streaming track is marked STREAMING and one played from a
                                    // file is marked PLAYING, so the rows can show which is which.
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    needUpdate = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    // A paused track is marked PAUSED; a stopped service leaves
                                    // the entry unchanged.
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, the pass only runs the same file checks as the pinned and
                    // downloaded branches above.
                    final int trackCount = playlist.size();

                    // The cancel check is the same as in the loop above.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;
                            boolean found = cacheService.containsItem(url);

                            if (found)
                            {
                                final CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    // This item is partially cached
                                    boolean cached = externalReadable && cachedFileExists(cacheItem.fileName);

                                    if (!cached)
                                    {
                                        // Partial cache file is gone
                                        cacheService.setPinned(url, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = externalReadable && cachedFileExists(cacheItem.fileName);

                                    if (cached)
                                    {
                                        // Mark file as loaded from cache
                                        cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        // Marked as downloaded but the file was not found
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService unavailableService = cacheService;
            }

            // The result is unboxed in onPostExecute.
            return needUpdate;
        }

        /**
         * Nothing runs on cancel; onStop has already dropped the task.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the pass finishes.
         */
        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // A cancelled pass, for example after onStop, leaves the list untouched.
            if (!isCancelled())
            {
                // The list is redrawn only when some entry changed and the list view exists.
                if (result && recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
