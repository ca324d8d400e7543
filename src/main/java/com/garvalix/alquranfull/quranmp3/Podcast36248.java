/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the Playlist straight
 * from resource arrays or asks Podcast36248_PlaylistManager to load a saved JSON copy; the manager
 * answers with local broadcasts, and PlaylistManagerReceiver then installs the playlist, merges it
 * with what the service is playing and rebuilds the adapter. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves the playlist, cancels background
 * work, unbinds and unregisters them, so the receivers and the cache reference live only between
 * those two calls. Row context menus encode the action as the menu group id and the track index as
 * the item id, and onContextItemSelected decodes that pair. A background CacheUpdateTask brings
 * each track's cache entry in line with the files on storage and with what the player is doing.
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

public class Podcast36248 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so shared by every instance; when true the context menu of a remote, not yet cached
     * track offers the download entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared checker used by isParentReachable to decide, against the "material" key, whether the
     * parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text last put into the track title view, kept so it survives recreation under the
     * "StatusText" key and is put back in onCreate.
     */
    private String trackTitle;
    /**
     * Filled when the audio binding connects and dropped in onDestroy; binding is asynchronous, so
     * nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart and unregistered and nulled in
     * onStop; null therefore means "not registered", which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection callback and cleared in onStop; together with
     * cacheServiceBinding it stops onStart from binding again while a bind is pending or live.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Cache service instance while bound; nulled in onStop, so background and menu code must
     * null-check it and fall back to sending intents to the service.
     */
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver of this activity is registered with it, so only
     * broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation runs at a time: startCacheUpdate cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is created and searched for
     * its fields in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved on recreation and reapplied after
     * layout so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo, shown by onPrepareDialog and saved into
     * the instance bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; set before dialog 3 opens, cleared when the result
     * arrives or the fetch is cancelled, and saved across recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, so a late result has no task to report through.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread becomes visible here; a live stream whose
     * URI equals this value skips the network fetch and shows an empty result.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager; it switches on loading, saving and refreshing through that service.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready; consumed
     * by the connection callback or setupRecyclerAdapter.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while the options menu contains it; null otherwise, which is
     * why spinner requests may have to wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu replays
     * it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusProvider cacheProvider;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it once and the share text
     * uses it when asking for the app name.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission, as group id (1 ringtone, 2 notification, 3 alarm)
     * and track index; -1 means none, and the group id doubles as the permission request code.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Default play mode read from PodcastPreferences on each start.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;
    /**
     * One Toast reused for shuffle and repeat messages, so quick repeated taps replace the text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStop lowers both so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone actions of groups 1 to 3 in onContextItemSelected run only when the matching
     * flag is true.
     */
    private boolean ringtoneAllowedGroup1 = false;
    private boolean ringtoneAllowedGroup2 = false;
    private boolean ringtoneAllowedGroup3 = false;
    /**
     * shareEnabled controls the share entry of each row's context menu; shareMenuEnabled controls
     * the share item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time blinker; flipped on every run so the time text alternates between shown
     * and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted here runs on
     * the main thread even when the poster is a background callback.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent; -1 means none, and it is
     * reset to -1 once used so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection callbacks for the audio service; they reconcile the activity's playlist with
     * whatever the service is already playing and then carry out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder that holds a reference to the service, which gives
            // direct method access instead of going only through intents.
            Podcast36248.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast36248.this.serviceBound = true;
            Podcast36248.hasPlayerControls();

            if (Podcast36248.this.playlist != null && Podcast36248.this.audioService != null)
            {
                Playlist servicePlaylist = Podcast36248.this.audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already plays the same playlist, its instance is adopted so
                    // the current index, playback state and row highlighting match the player.
                    if (Podcast36248.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Podcast36248.this.playlist = servicePlaylist;
                        Podcast36248.this.audioService.playerType = 2;
                        Podcast36248.this.audioService.setCacheEnabled(Podcast36248.isCacheEnabled());
                        Podcast36248.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast36248.this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service without a playlist, or with an empty one, is given this activity's
                    // playlist so its controls act on these tracks.
                    Podcast36248.this.audioService.setPlaylist(Podcast36248.this.playlist);
                    Podcast36248.this.audioService.playerType = 2;
                    Podcast36248.this.audioService.setCacheEnabled(Podcast36248.isCacheEnabled());
                }

                Podcast36248.isCacheEnabled();
                // Cache states depend on the player, so they are reconciled once the service is
                // known.
                Podcast36248.this.startCacheUpdate();

                // An explicit track from the launching intent wins over the plain auto-play
                // request; both flags are cleared so nothing plays a second time.
                if (Podcast36248.this.autoPlayTrack >= 0)
                {
                    Podcast36248.this.playTrackAt(Podcast36248.this.autoPlayTrack);
                    Podcast36248.this.autoPlayTrack = -1;
                    Podcast36248.this.pendingAutoPlay = false;
                }
                else if (Podcast36248.this.pendingAutoPlay)
                {
                    Podcast36248.this.playTrackAt(0);
                    Podcast36248.this.pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that the service is known.
            Podcast36248.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            Podcast36248.this.serviceBound = false;
        }
    };

    /**
     * Connection callbacks for the download cache service; once connected the cache files are
     * loaded and the adapter starts showing download states.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Podcast36248.this.audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast36248.this.cacheServiceBound = true;
            // The shared cache file is selected first and the podcast-specific file is merged into
            // it, so entries from both show up.
            Podcast36248.this.audioCache.selectFile("audio_cache.dat");
            Podcast36248.this.audioCache.loadAndMerge("Podcast36248_cache.dat");
            Podcast36248.isCacheEnabled();

            // Cache use is switched on in the player only when the player is on this same
            // playlist.
            if (Podcast36248.this.audioService != null && Podcast36248.this.playlist != null
                    && Podcast36248.this.playlist.isSamePlaylist(Podcast36248.this.audioService.getPlaylist()))
            {
                Podcast36248.this.audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) Podcast36248.this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheSnapshot(Podcast36248.this.audioCache);
            }

            // Runs a reconciliation now that both playlist and cache can be compared with the
            // files on storage.
            Podcast36248.this.startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the cache provider and removes the adapter's cache
            // snapshot; the audioCache field itself is cleared only in onStop.
            Podcast36248.this.cacheServiceBound = false;
            Podcast36248.this.cacheProvider = null;
            Podcast36248.isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast36248.this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    // Toggles the visibility of the current time text on each run.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Podcast36248.this.currentTimeView != null)
            {
                TextView view;
                int visibility;

                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, which hides the text but
                // keeps its layout space so the row does not shift while blinking.
                if (Podcast36248.this.timeVisible)
                {
                    view = Podcast36248.this.currentTimeView;
                    visibility = 0;
                }
                else
                {
                    view = Podcast36248.this.currentTimeView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Podcast36248.this.timeVisible = !Podcast36248.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service for the play position, puts it into the seek bar and time text, and posts
     * itself again one second later only while the service is playing, so the loop stops by itself
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Podcast36248.this.audioService != null)
            {
                if (Podcast36248.this.seekBar != null)
                {
                    int position = Podcast36248.this.audioService.getPosition();

                    // A position of -1 means the service has no position; the time text then shows
                    // "0:00" while the bar gets the raw value.
                    if (position != -1)
                    {
                        Podcast36248.this.seekBar.setProgress(position);
                        Podcast36248.this.setCurrentTimeText(Podcast36248.formatTime(position));
                    }
                    else
                    {
                        Podcast36248.this.seekBar.setProgress(position);
                        Podcast36248.this.setCurrentTimeText("0:00");
                    }

                    if (Podcast36248.this.audioService.isPlaying())
                    {
                        Podcast36248.this.seekBar.postDelayed(Podcast36248.this.progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar there is nothing to update and the runnable is not posted
                // again.
                Podcast36248.hasPlayerControls();
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent; the download-and-play action hands it to
     * the cache service as the intent to fire for autoplay once the file is ready.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type 2, playlist id, the
     * manager's action prefix and an optional title, plus a PendingIntent that tells the playlist
     * manager to load the saved JSON playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast36248_PlaylistManager.getActionPrefix());

        // An empty or null title is left out, so the service sees either a real title or no TITLE
        // extra.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }

        Intent loadIntent = Podcast36248_PlaylistManager.createLoadIntent(context, "Podcast36248_playlist.json");
        // A fresh request code keeps this PendingIntent from being matched with, and overwritten
        // by, an earlier one for the same component.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text for one track: the title followed by any of artist, album and a
     * formatted date in parentheses, then the URI, all wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String text = item.title;
            String artist = item.artist;
            String album = item.album;

            // Without a title only the URI is used; with neither title nor URI the description
            // stays empty but is still passed to the format string.
            if (text == null || text.length() <= 0)
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
            else
            {
                String dateText = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateText != null && dateText.length() > 0;

                // Example: title "Ep 1", artist "Ann", album "Show" and no date give "Ep 1 (Ann,
                // Show) u" for URI "u"; with only an album it becomes "Ep 1 (Show) u".
                if (hasArtist || hasAlbum || hasDate)
                {
                    text = text + " (";

                    if (hasArtist)
                    {
                        text = text + artist;

                        if (hasAlbum)
                        {
                            text = text + ", " + album;
                        }

                        if (hasDate)
                        {
                            // The date string is parsed and formatted by the platform as a short
                            // date, abbreviated according to the device locale.
                            Date date = DateParser.parse(dateText);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;

                        if (hasDate)
                        {
                            Date date = DateParser.parse(dateText);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date date = DateParser.parse(dateText);
                        text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    text = text + ")";
                }

                // The space separates the text from the URI that follows; the text is never empty
                // here because it holds at least the title.
                if (text.length() > 0)
                {
                    text = text + " ";
                }

                description = text + item.uri;
            }
        }

        return this.getString(R.string.listening_to, description);
    }

    /**
     * Sets track itemId as ringtone, notification or alarm sound for group 1, 2 or 3, first making
     * sure the storage write permission is granted; the request is remembered in the pending
     * fields so a later permission result can finish it.
     */
    private void saveRingtoneWithPermission(int groupId, int itemId)
    {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;

        // 0 is PackageManager.PERMISSION_GRANTED; any other result means the permission still has
        // to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the platform says an explanation should be shown, the dialog comes first and
            // the permission is requested only after the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the group id is used as the
                            // request code so onRequestPermissionsResult knows which sound type to
                            // set.
                            case -1:
                                ActivityCompat.requestPermissions(Podcast36248.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingGroupId);
                                return;

                            // -2 is the negative button; declining drops the pending request.
                            case -2:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // The request code again carries the group id for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, groupId);
            }
        }
        else
        {
            int ringtoneType;

            // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // group sets nothing but still clears the pending request.
            switch (groupId)
            {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    this.startSetRingtone(itemId, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.startSetRingtone(itemId, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.startSetRingtone(itemId, ringtoneType);
            }

            this.pendingGroupId = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis goes along
     * as the MAX_AGE_MILLISECS extra, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.action.LOAD", null, this, Podcast36248_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36248_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows fetched information for a track; the fetch state is cleared at once, and the UI work
     * is posted to the main handler so this can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info)
    {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;

        if (this.mainHandler != null)
        {
            this.mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing the progress dialog by id also drops it from the managed dialogs,
                    // so it is not restored after recreation.
                    Podcast36248.this.removeDialog(3);
                    Podcast36248.this.setTrackInfo(item, info);
                    // The scroll offset is reset so a new description opens at the top instead of
                    // at the previous dialog's offset.
                    Podcast36248.this.trackInfoScrollY = 0;
                    Podcast36248.this.showingTrackInfo = true;
                    Podcast36248.this.showDialog(2);
                    Podcast36248.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under "REPEAT_MODE"
     * in the shared preferences file, and shows message as a toast when one is given; the options
     * menu passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the track info strings from the item and the optional stream result; artist, album and
     * year are always reset to empty, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, DownloadResult info)
    {
        String shoutcastText;

        // DownloadResult.empty() is compared by identity, so only a result other than that shared
        // empty value adds stream details.
        if (info != null && info != DownloadResult.empty())
        {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed two line separators under the item title, e.g.
            // "Live" and "Song A" become "Live", a blank line, then "Song A".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status reads as online; the listener counts and bitrate follow on
            // separate lines.
            shoutcastText = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + separator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + separator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + separator + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; cancel
     * by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean hasPlayerControls()
    {
        return false;
    }

    /**
     * Checks that a cache entry's file exists at the path the cache service builds for it; false
     * when the cache is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService cache = this.audioCache;
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml; any other URL counts as
     * different.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The service position is in milliseconds, as is the seek bar progress, so the same value
     * feeds both.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Storage writes of system settings need the special WRITE_SETTINGS grant, which only a system
     * screen can give; the dialog sends the user there and onActivityResult resumes the pending
     * request.
     */
    private void requestSettingsPermission(int groupId, int itemId)
    {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        return;

                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        return;

                    // The settings screen is opened for this package with request code 50, which
                    // onActivityResult looks for; the pending ids stay set so the request can be
                    // resumed.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        Podcast36248.this.startActivityForResult(intent, 50);
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        });
    }

    // Takes over the playing position of the service's playlist when it is the same playlist.
    private void mergeStoredPlaylist(Playlist loaded)
    {
        if (this.audioService != null && loaded != null)
        {
            // A service without a playlist skips the index work and simply receives the loaded
            // playlist below.
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Prepares the comparison that isIdenticalTo relies on; when the service holds
                // this very playlist, no index search is needed.
                Playlist.prepareComparison();

                if (!servicePlaylist.isIdenticalTo(this.playlist))
                {
                    // When the service is on a different playlist, the method returns without
                    // touching the service.
                    if (!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item at that index is the one the
                    // service reports as current; otherwise the current item is looked up in the
                    // loaded playlist, first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded playlist takes over the service's playback state so rows and context
                // menus show playing or paused correctly.
                loaded.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the title and shows it in the title view, looking the view up only when the cached
     * reference is null; onStop and playTrackAt clear that reference so it is found again.
     */
    private void setTrackTitle(String title)
    {
        this.trackTitle = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    private static boolean showsNowPlayingText()
    {
        return false;
    }

    /**
     * Starts playback of trackIndex through the service, resuming at the progress saved in the
     * cache; nothing plays unless the adapter returns an item for the index and the service is
     * connected.
     */
    private void playTrackAt(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        // The service gets this playlist, player type 2 and cache use before the play intent, so
        // the index in the intent refers to these tracks.
        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

            if (this.audioCache != null)
            {
                int progress = this.audioCache.getProgress(item.uri);

                // A progress of 0 or more is passed as SEEK_TO, so a half-heard episode resumes
                // where it stopped; a negative value means nothing is stored.
                if (progress >= 0)
                {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }

            this.startService(intent);
            this.trackTitleView = null;

            // The intent is also used to bind when no binding is live, so the activity receives
            // the service callbacks again.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Validates the request and starts SetRingtoneService with the item, the playlist folder and
     * the ringtone type; each failure case shows its own toast instead.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;

                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams have no file to copy, so they cannot become a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the RingtoneManager type constants 1, 2 and 4 (ringtone, notification, alarm) to a
     * label; example: type 4 gives the alarm_sound string, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelId;

        switch (ringtoneType)
        {
            case 1:
                labelId = R.string.ringtone;
                break;

            case 2:
                labelId = R.string.notification_sound;
                break;

            case 4:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelId);
    }

    private static boolean restoresPlayerState()
    {
        return false;
    }

    private static String getEventCategory()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; a fresh, empty playlist with the same id and settings is installed as the
     * manager's current playlist first, and the refresh spinner runs until an EXPANDED or ERROR
     * broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast36248_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36248/podcast_playlist_12";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36248_Episode";
        Playlist expanded = expander.build();
        Podcast36248_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36248_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36248_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36248_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36248_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36248_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache,
     * restores the saved scroll position, then carries out any pending auto-play.
     */
    private void setupRecyclerAdapter()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCache, R.layout.podcast_list_row_podcast36248));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);

                    if (this.audioCache != null)
                    {
                        adapter.setCacheSnapshot(this.audioCache);
                    }
                }
            }

            // Scroll restore runs after the adapter has data, otherwise the layout manager has no
            // rows to scroll to.
            this.restoreScrollPosition();

            if (this.playlist != null && this.audioService != null)
            {
                if (this.autoPlayTrack >= 0)
                {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    // Auto-play starts only when the player is stopped, or paused on another
                    // playlist; a player busy with this playlist is left alone. Example: paused on
                    // this playlist, no playback starts, yet the request is still consumed.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                    {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                }
                else if (this.pendingAutoPlay)
                {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                    {
                        this.playTrackAt(0);
                    }
                }
                else
                {
                    // Nothing was pending, so the pending flag needs no reset.
                    return;
                }

                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns Playlist.ShuffleMode.SEQUENTIAL, the shuffle mode given to new, loaded and expanded
     * playlists.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row index stored under "listIndex" in this activity's own preferences, or to
     * the top when none is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = this.getPreferences(0);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's preferences; when no row is fully visible the layout manager returns -1 and
     * 0 is stored.
     */
    private void saveScrollState()
    {
        if (this.layoutManager != null)
        {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service plays that same
     * playlist; the transport buttons and the service receiver decide by this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    }

    /**
     * From Android 6.0 the WRITE_SETTINGS grant is checked at run time; on earlier versions it is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean defaultResult = true;
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = defaultResult;
        }

        return canWrite;
    }

    /**
     * The previous reconciliation is cancelled with interruption before a new one starts, so two
     * tasks never update the cache at once.
     */
    private void startCacheUpdate()
    {
        if (this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.cancel(true);
        }

        this.cacheUpdateTask = new CacheUpdateTask();

        if (this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    /**
     * "phone" is the telephony service; phone type 0 is PHONE_TYPE_NONE, so a device without a
     * radio returns false, while a missing manager is counted as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, meaning external storage is present and writable.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a progress view into the refresh item; if the menu has not been built yet the request
     * is stored in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else
        {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts, so the service finds it when it handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.action.SAVE", null, this, Podcast36248_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36248_playlist.json");
        Podcast36248_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row after any interstitial ad; the playlist goes
     * through the manager's static field, and CLEAR_TOP reuses an episode screen already on the
     * stack.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0)
        {
            Intent intent = new Intent(this, Podcast36248_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast36248_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
        }
    }

    /**
     * Builds a row's context menu. The group id says what to do (4 share, 6 track info, 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete) and the item id carries the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem item = this.playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCache != null)
            {
                boolean isCurrent = true;

                // First branch: a downloadable remote track not yet in the cache gets download,
                // stream and player actions; every other track goes to the second branch with play
                // and delete options.
                if (item != null && item.isDownloadable() && !item.isLocal() && !this.audioCache.isCached(item.uri))
                {
                    if (showDownloadOptions)
                    {
                        String downloadUrl = item.uri;
                        CacheItem.CacheState downloadState;
                        boolean canDownload;

                        // A download is offered only when the track is not queued, downloading,
                        // downloaded or playing.
                        if (this.audioCache != null
                                && (downloadState = this.audioCache.getStatus(downloadUrl)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING)
                        {
                            canDownload = true;
                        }
                        else
                        {
                            canDownload = false;
                        }

                        if (canDownload)
                        {
                            // Download-and-play is left out while the track is streaming, because
                            // it is already playing.
                            if (this.audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCache != null && this.audioCache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUrl = item.uri;
                    CacheItem.CacheState streamState;
                    boolean canStream;

                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCache != null
                            && (streamState = this.audioCache.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING)
                    {
                        canStream = true;
                    }
                    else
                    {
                        canStream = false;
                    }

                    if (canStream)
                    {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent stays true only when the service plays this playlist and this row
                    // is its current index; it also implies the service is non-null for the checks
                    // below.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrent = false;
                    }

                    if (isCurrent && this.audioService.isPlaying())
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind is offered for the current track once its position is past 0, and for
                    // any other track that has saved progress in the cache.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused()))
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (this.audioService != null && this.audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCache.getProgress(item.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrent = false;
                    }

                    // The second branch reads the playlist's stored playback state instead of
                    // asking the service. Example: the current track paused gives play, stop and,
                    // past position 0, rewind, but no pause.
                    AudioService.PlaybackState state = this.playlist.playbackState;

                    if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCache.getProgress(item.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for tracks that have a file in the cache.
                    if (item != null && this.audioCache.isCached(item.uri))
                    {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info and share are added for every valid row, even while the cache service is
            // unbound.
            menu.add(6, trackIndex, 0, R.string.track_info);
            if (this.shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast36248_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen; if the grant is now in place
     * the pending ringtone request resumes with the storage permission step, otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingGroupId != -1 && this.pendingItemId != -1)
                {
                    this.saveRingtoneWithPermission(this.pendingGroupId, this.pendingItemId);
                }
            }
            else
            {
                this.pendingGroupId = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; prev and next go to the
     * service only while it plays this playlist, otherwise they just move the local current index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The current index of the playlist is played, or track 0 when no playlist is
                // loaded.
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                getEventCategory();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast36248");
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (this.isPlayingThisPlaylist())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null)
            {
                // With the player elsewhere, only the highlighted row changes; the adapter is
                // redrawn to show the new current index.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingThisPlaylist())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = this.getString(R.string.audio_shuffle_is_off);

            // Shuffle flips between SEQUENTIAL and SHUFFLE, reading the playlist's mode or the
            // default when there is none; the service's playlist is updated too when it plays
            // these tracks.
            if ((this.playlist != null ? this.playlist.shuffleMode : this.getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = this.getString(R.string.audio_shuffle_is_on);
            }

            if (this.playlist != null)
            {
                this.playlist.shuffleMode = shuffleMode;
            }

            if (this.isPlayingThisPlaylist())
            {
                this.audioService.getPlaylist().shuffleMode = shuffleMode;
            }

            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            this.toast.setText(message);
            this.toast.show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // default when no playlist is loaded.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : getDefaultRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Performs the action chosen in a row's context menu; group and item ids follow the scheme set
     * in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        // Items with id -1 do not carry a track index, so they go to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Group 6 shows the track info dialog.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                // The fetch itself starts when dialog 3 is prepared, from the item stored here.
                AudioItem item = this.playlist.getItem(itemId);

                if (item != null)
                {
                    this.gettingTrackItem = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound.
            case 1:
                if (this.ringtoneAllowedGroup1)
                {
                    // Without the system-settings grant the user is first sent to the settings
                    // screen; the request continues in onActivityResult.
                    if (this.canWriteSettings())
                    {
                        this.saveRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        this.requestSettingsPermission(1, itemId);
                    }
                }

                break;

            case 2:
                if (this.ringtoneAllowedGroup2)
                {
                    if (this.canWriteSettings())
                    {
                        this.saveRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        this.requestSettingsPermission(2, itemId);
                    }
                }

                break;

            case 3:
                if (this.ringtoneAllowedGroup3)
                {
                    if (this.canWriteSettings())
                    {
                        this.saveRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        this.requestSettingsPermission(3, itemId);
                    }
                }

                break;

            case 4:
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);

                        if (item != null)
                        {
                            String description = this.buildTrackDescription(item);
                            // If the built description is empty, the share text falls back to the
                            // listening_to string with the app name.
                            String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor))
                                    : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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

                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }

                break;

            case 11:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each download-and-play request gets its own request code so its pending
                        // play intent stays distinct from others.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);

                        if (playIntent != null)
                        {
                            // With the cache bound the download is started directly; otherwise a
                            // DOWNLOAD intent starts the cache service with the same URI and the
                            // autoplay intent.
                            if (this.audioCache != null)
                            {
                                this.audioCache.downloadFile(item.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }

                            getEventCategory();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast36248");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    // Plain download uses the same checks as download-and-play but asks for no
                    // autoplay.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (this.audioCache == null)
                        {
                            Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        else
                        {
                            this.audioCache.downloadFile(item.uri, false);
                        }
                    }
                }

                break;

            case 13:
                if (this.playlist != null && this.audioCache != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null)
                    {
                        this.audioCache.cancelDownload(item.uri);
                    }
                }

                break;

            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventCategory();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast36248");
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service plays; otherwise the selection does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                break;

            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;

            case 18:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean rewound = false;

                    // For the current track the player seeks to 0 and the saved progress is
                    // cleared; for any other track only the saved progress is cleared, and then
                    // only with the cache bound.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);

                        if (this.audioCache != null)
                        {
                            this.audioCache.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        rewound = true;
                    }
                    else if (this.audioCache != null)
                    {
                        this.audioCache.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    // The rows are redrawn only when progress was actually reset, so the rewind
                    // option disappears.
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null)
                    {
                        // Without a bound cache the deletion goes to the cache service as a DELETE
                        // intent; the DELETED broadcast later shows the toast.
                        if (this.audioCache == null)
                        {
                            Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        else
                        {
                            this.audioCache.deleteCachedFile(item.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved UI state, then either builds the playlist at once from
     * resource arrays or leaves it to the playlist manager, whose broadcast later installs it.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        // Views are looked up only after the base class has set the layout.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast36248_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1)
        {
            this.themeColor = AppUtils.getThemeColor(this);
        }

        boolean restoringTrackInfo;

        // Either a shown info dialog or a fetch in progress counts as restoring track info.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            if (this.gettingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.trackTitle = bundle.getString("StatusText");

            if (this.trackTitle != null)
            {
                this.setTrackTitle(this.trackTitle);
            }

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();

        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        // While the manager is not already loading, the activity decides how to get the playlist;
        // if it is loading, its broadcast will deliver the result.
        if (!Podcast36248_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36248_track_types, R.array.Podcast36248_track_files);

            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // A saved playlist older than one day is reloaded unless the track info dialog is being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built in place from the four resource
                // arrays and shown at once, without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast36248/podcast_playlist_12";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Podcast36248_track_files,
                        R.array.Podcast36248_track_titles,
                        R.array.Podcast36248_track_descriptions,
                        R.array.Podcast36248_track_types);
                filled.type = Playlist.PlaylistType.MANUAL;
                filled.shuffleMode = this.getPlaybackOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36248_Episode";
                this.playlist = filled.build();
                this.setupRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the refresh and expandable flags are
            // computed here because there is no saved state to take them from.
            if (bundle == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36248_track_types, R.array.Podcast36248_track_files);
            }

            // A running expansion keeps the refresh spinner showing.
            if (Podcast36248_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown while
     * information is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Closing the info dialog by OK or cancel clears the flag, so it is not
                        // saved or restored as open.
                        Podcast36248.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Podcast36248.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so it is not restored as a managed dialog.
                        if (Podcast36248.this.trackInfoTask != null)
                        {
                            Podcast36248.this.trackInfoTask.cancel(true);
                            Podcast36248.this.trackInfoTask = null;
                            Podcast36248.this.gettingTrackItem = null;
                            Podcast36248.this.removeDialog(3);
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
     * Inflates the list menu, sets up the share item, and keeps the refresh item only when
     * refreshNeeded; a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.shareMenuEnabled)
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
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressWhenReady)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            // Without a refresh item, the reference is cleared so spinner requests are only
            // recorded.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // Opens the episode screen for the current track when the service plays this playlist
            // and it has a current index; otherwise shows a toast.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null)
                {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();

                    if (samePlaylist && currentIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast36248_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast36248_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // The scroll position is saved first so the rebuilt list can return to the same row
            // after the refresh.
            case R.id.refresh:
                this.saveScrollState();
                this.expandPlaylist();
                getEventCategory();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36248");
                return true;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }

                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }

                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }

                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the service's now-playing text plus the current item's URI
                // when the service is active, else from the playlist's current track, else from
                // the app name.
                if (this.audioService != null && this.audioService.isActive())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();

                    // The placeholder no_track text is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor))
                        : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                return true;

            // The shuffle items fall through to the base class after updating the local playlist
            // and, when it plays these tracks, the service's.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null)
                {
                    this.playlist.shuffleMode = shuffleMode;
                }

                if (this.isPlayingThisPlaylist())
                {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null)
                {
                    this.playlist.shuffleMode = shuffleMode;
                }

                if (this.isPlayingThisPlaylist())
                {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }

            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and current track every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.saveScrollState();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the stored strings before each showing, and for dialog 3 starts the
     * fetch of the track stored in gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section (artist, album, year, stream, description) is shown only when its text
            // is non-empty; otherwise heading, divider and text are set to GONE so no empty block
            // remains.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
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

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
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

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; earlier there would be no content height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Podcast36248.this.trackInfoScrollY);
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

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem requestedItem = this.gettingTrackItem;

            if (requestedItem != null)
            {
                // Live streams get their details from Downloader unless their URI equals
                // lastBadHtml, in which case the dialog opens at once with the empty result.
                if (requestedItem.type.isLiveStream())
                {
                    if (this.isDifferentFromLastHtml(requestedItem.uri))
                    {
                        this.gettingTrackItem = requestedItem;
                        Podcast36248TrackDownloadListener shoutcastListener = new Podcast36248TrackDownloadListener(this, requestedItem);
                        Downloader shoutcastTask = new Downloader(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {requestedItem.uri});
                        return;
                    }

                    this.showTrackInfo(requestedItem, DownloadResult.empty());
                    return;
                }

                this.gettingTrackItem = requestedItem;
                Podcast36248TrackInfoListener infoListener = new Podcast36248TrackInfoListener(this, requestedItem);

                // Bundled assets are opened through AssetManager, with the playlist folder
                // prefixed. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty
                // folder opens "a.mp3".
                if (requestedItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;

                    try
                    {
                        String url = requestedItem.uri;
                        String folder = this.playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // runnable is posted to the main handler.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;

                        if (this.mainHandler != null)
                        {
                            this.mainHandler.post(new Podcast36248ShowTrackInfoTask(this, requestedItem));
                        }

                        return;
                    }
                }

                // All other tracks are read by a StreamInfoTask from their URI.
                StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[] {requestedItem.uri});
                return;
            }

            // Dialog 3 prepared without a requested item posts an error runnable instead of
            // starting a fetch.
            if (this.mainHandler != null)
            {
                this.mainHandler.post(new Podcast36248ErrorRunnable(this));
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and it has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null)
        {
            Playlist current = this.playlist;
            boolean visible = false;

            if (current != null && this.audioService != null)
            {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();

                if (samePlaylist && currentIndex != -1)
                {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the group ids used when asking for the storage permission; 0 in
     * grantResults is PERMISSION_GRANTED. Code 3 maps to type 4, the alarm type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(this.pendingItemId, 1);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(this.pendingItemId, 2);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(this.pendingItemId, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every result, granted or not, and also for codes this
        // class does not handle.
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    /**
     * On returning to an expandable playlist, an expanded but unsaved playlist is expanded again,
     * and a saved one is reloaded when it is older than one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast36248_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back; the dialog's scroll offset is read live from its
     * view because only the view knows it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (this.gettingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.trackTitle);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; the guards on the bound and binding flags and on null receivers make a repeated
     * start harmless.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playbackPreference = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBinding)
        {
            // The cache service is started as well as bound, so its downloads can go on after
            // onStop unbinds it; BIND_IMPORTANT asks the system to give it foreground importance
            // while bound.
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound && this.audioCache != null)
        {
            // An already bound cache reselects and merges its files, picking up changes made while
            // the activity was stopped.
            this.audioCache.selectFile("audio_cache.dat");
            this.audioCache.loadAndMerge("Podcast36248_cache.dat");
        }

        if (this.audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();

            if (this.audioCacheReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Persists an expandable playlist unless a save is already running, then cancels
     * reconciliation, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Podcast36248_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        if (this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        if (this.serviceBound)
        {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheSnapshot(null);
        }

        // The cache is asked to save while the instance is still held; after unbinding below the
        // reference is gone.
        AudioCacheService.requestSaveCache(this, this.audioCache);

        if (this.cacheServiceBound)
        {
            this.unbindService(this.audioCacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCache = null;
        }

        if (this.audioCacheReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are cleared and found again on the next start, and the spinner is hidden
        // because the refresh item may not survive.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // -1 means no swatch was found, so the previous value is kept.
        if (swatch != -1)
        {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: installs loaded or expanded playlists, expands when nothing
     * could be loaded, and hides the refresh spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attachToService;

            if ("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Attachment is decided before the field is replaced, so the service's playlist is
                // compared with the playlist this activity held before the broadcast.
                if (Podcast36248.this.audioService != null && (Podcast36248.this.audioService.getPlaylist() == null || Podcast36248.this.audioService.getPlaylist().isSamePlaylist(Podcast36248.this.playlist)))
                {
                    attachToService = true;
                }
                else
                {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Podcast36248.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast36248.this.getPlaybackOrder();
                Playlist loaded = Podcast36248_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    Podcast36248.this.playlist = loaded;
                    // The loaded playlist takes the default repeat mode and the playback order
                    // instead of the values stored in the file.
                    Podcast36248.this.playlist.repeatMode = repeatMode;
                    Podcast36248.this.playlist.shuffleMode = shuffleMode;
                    Podcast36248.this.mergeStoredPlaylist(Podcast36248.this.playlist);
                    Podcast36248.this.setupRecyclerAdapter();
                    // The merged playlist is written back through the manager right away.
                    Podcast36248.this.savePlaylist();

                    if (attachToService)
                    {
                        Podcast36248.this.audioService.setPlaylist(Podcast36248.this.playlist);
                        Podcast36248.this.audioService.playerType = 2;
                    }

                    Podcast36248.restoresPlayerState();
                    Podcast36248.hasPlayerControls();
                    Podcast36248.isCacheEnabled();
                    Podcast36248.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                Podcast36248.this.expandPlaylist();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (Podcast36248.this.audioService != null && (Podcast36248.this.audioService.getPlaylist() == null || Podcast36248.this.audioService.getPlaylist().isSamePlaylist(Podcast36248.this.playlist)))
                {
                    attachToService = true;
                }
                else
                {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Podcast36248.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast36248.this.getPlaybackOrder();
                Playlist expanded = Podcast36248_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    Podcast36248.this.playlist = expanded;
                    Podcast36248.this.playlist.repeatMode = repeatMode;
                    Podcast36248.this.playlist.shuffleMode = shuffleMode;
                    Podcast36248.this.mergeStoredPlaylist(Podcast36248.this.playlist);
                    // No save follows here, because the expand request already asked the manager
                    // to save after expanding.
                    Podcast36248.this.setupRecyclerAdapter();

                    if (attachToService)
                    {
                        Podcast36248.this.audioService.setPlaylist(Podcast36248.this.playlist);
                        Podcast36248.this.audioService.playerType = 2;
                    }

                    Podcast36248.isCacheEnabled();
                    Podcast36248.this.supportInvalidateOptionsMenu();
                }

                Podcast36248.this.hideRefreshProgress();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status string is turned into a PlaylistStatus by name; a name that
                    // matches no constant makes valueOf throw IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            Podcast36248.this.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, showing toasts for deletions and
     * errors, and reconciling again after a cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Podcast36248.isCacheEnabled();
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = Podcast36248.this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && Podcast36248.this.playlist != null)
                {
                    Podcast36248.this.playlist.indexOfUri(uri);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if (uri != null && uri.length() > 0 && Podcast36248.this.playlist != null && Podcast36248.this.playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast36248.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                // Only the two files this activity selects trigger a reconciliation and redraw.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36248_cache.dat")))
                {
                    Podcast36248.this.startCacheUpdate();
                    RecyclerView.Adapter adapter = Podcast36248.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                ;
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast36248.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this activity's playlist, so
     * another playlist's events never change these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (Podcast36248.this.isPlayingThisPlaylist())
            {
                if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                    intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast36248.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Podcast36248.this.seekBar != null)
                    {
                        // The position comes from the broadcast, and 0 is used when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                        Podcast36248.this.seekBar.setProgress(position);
                        Podcast36248.this.setCurrentTimeText(Podcast36248.formatTime(position));
                    }
                    else
                    {
                        Podcast36248.hasPlayerControls();
                    }
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    Podcast36248.showsNowPlayingText();
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                    ;
                }
                else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        // Player errors are shown in the track title view.
                        Podcast36248.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player state.
    final class CacheUpdateTask extends AsyncTask
    {
        public CacheUpdateTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the activity's fields from the background thread; the loop checks isCancelled
            // on each item so stop and restart end it early.
            Playlist currentPlaylist = Podcast36248.this.playlist;
            AudioCacheService cache = Podcast36248.this.audioCache;
            boolean changed = false;

            if (currentPlaylist != null && cache != null)
            {
                boolean storageReady = StorageUtils.isStorageAvailable();
                // Both flags come from the same storage check: files must exist for pins to be
                // kept, and queued downloads restart only while storage is available.
                boolean downloadAllowed = StorageUtils.isStorageAvailable();

                if (Podcast36248.this.audioService != null)
                {
                    boolean samePlaylist = Podcast36248.this.playlist.isSamePlaylist(Podcast36248.this.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands for the
                    // current item so no row counts as current.
                    AudioItem currentItem = samePlaylist ? Podcast36248.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast36248.this.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); index++)
                    {
                        AudioItem item = Podcast36248.this.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (cache.containsItem(url))
                            {
                                CacheItem cacheItem = cache.getItem(url);

                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned; a downloaded but unpinned entry is
                                // pinned when its file exists and reset to NONE when it does not.
                                // Example: a file deleted outside the app turns DOWNLOADED into
                                // NONE and redraws the row.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageReady && Podcast36248.this.cachedFileExists(cacheItem.fileName)))
                                    {
                                        cache.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && Podcast36248.this.cachedFileExists(cacheItem.fileName))
                                    {
                                        cache.setPinned(url, true);
                                    }
                                    else
                                    {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries of downloadable, non-live tracks are sent to the
                                // downloader again while storage is available.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack))
                                {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; when neither applies the item is
                            // skipped.
                            if (samePlaylist && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (Podcast36248.this.audioService.isPlaying())
                                {
                                    if (Podcast36248.this.audioService.isStreaming())
                                    {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!Podcast36248.this.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and download reconciliation runs; playing
                    // marks are left as they are.
                    int count = Podcast36248.this.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); index++)
                    {
                        AudioItem item = Podcast36248.this.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (cache.containsItem(url))
                            {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    if (storageReady && Podcast36248.this.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    cache.setPinned(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageReady && Podcast36248.this.cachedFileExists(cacheItem.fileName))
                                    {
                                        cache.setPinned(url, true);
                                    }
                                    else
                                    {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (Podcast36248.this.playlist != null)
            {
                AudioCacheService service = Podcast36248.this.audioCache;
            }

            // The boolean is boxed into the result that onPostExecute receives on the main thread.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when a state changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            if (!this.isCancelled() && changed && Podcast36248.this.recyclerView != null)
            {
                RecyclerView.Adapter adapter = Podcast36248.this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
