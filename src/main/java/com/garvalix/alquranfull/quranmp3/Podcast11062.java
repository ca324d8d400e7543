/*
 * Shows one podcast playlist as a list and controls its playback, downloads, track info and
 * ringtone actions for the user. onCreate either builds the playlist from resource arrays or asks
 * Podcast11062_PlaylistManager to load or expand it; the manager answers with local broadcasts
 * that replace the shared playlist field and refresh the RecyclerView adapter. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * saves state, unbinds both services and unregisters the receivers, so the two methods must stay
 * paired. Context menu items carry the action in their group id and the track position in their
 * item id, and onContextItemSelected dispatches on that pair. A background CacheSyncTask
 * reconciles cache records with files on disk and with the player's state, then refreshes the
 * list.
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

public class Podcast11062 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Lowercases the fixed prefix and appends "_event", so the result is always "podcast_event".
     */
    static private String getEventName()
    {
        String prefix = "Podcast".toLowerCase();
        return prefix + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource that onCreate puts in the toolbar.
        return getString(R.string.Podcast11062_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * Kept as a field because saveListState and restoreScrollPosition read and set the first
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, and the manager's LOADED and EXPANDED broadcasts replace it with
     * the manager's current playlist.
     */
    private Playlist playlist;
    /**
     * Gates the Share entry in each track's context menu and the share handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar Share action instead of pinning it to
     * the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * True when the track type and file arrays call for the playlist manager to expand the
     * playlist. It is saved across rotation and decides whether onStop saves the playlist and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the Refresh action in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean refreshNeeded;
    /**
     * Null until the options menu exists or when Refresh was removed; startRefreshAnimation and
     * stopRefreshAnimation check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once the Refresh item is there.
     */
    private boolean startProgressWhenActionReady;
    private Toast toast = null;
    private int titleSize = -536870913;
    private int trackInfoTitleSize = -536870913;
    private int toolbarColor;

    /**
     * Set when track 0 should start once the audio service is available; cleared after playback
     * starts or is skipped.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request. It is
     * used once, by onServiceConnected or refreshList, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // audio service
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Bound audio service, or null before the connection callback and after onDestroy. Most player
     * actions check it before use.
     */
    private AudioService audioService;
    /**
     * Set by the connection callback and cleared in onStop; with serviceBindRequested it stops
     * onStart and playTrackAt from binding twice while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service
    private AudioCacheService cacheService;
    /**
     * The cache service pair follows the same scheme as the audio service flags: requested is set
     * when binding starts, bound when the callback arrives, both cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, so each start registers each receiver once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These three flags gate the ringtone, notification and alarm context actions (groups 1, 2 and
     * 3); each starts as false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Ringtone type (1, 2 or 3) waiting on a permission answer, or -1. It doubles as the
     * permission request code, so onRequestPermissionsResult can tell which type was asked for.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position waiting alongside pendingRequestCode; both are reset to -1 on refusal, cancel
     * or completion.
     */
    private int pendingItemId = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text put in the title view; saved in the instance state and shown again in onCreate
     * after rotation.
     */
    private String statusText;
    /**
     * The track* strings hold what the track info dialog shows. loadTrackInfo or the info
     * listeners fill them, onPrepareDialog reads them, and onSaveInstanceState keeps them across
     * rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog works and is
     * saved as a parcelable, so a rotation mid-fetch restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * True while the track info dialog is up; the OK button and cancel clear it, so a rotation
     * after closing does not reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, saved on rotation and applied again after the description
     * is set.
     */
    int trackInfoScrollY;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewBadHtml to skip a download; saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource trackInfoRequest;

    /**
     * Current reconciliation task; onStop cancels it so onPostExecute does not touch the list
     * after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;

    // toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current flag and then flips it, so with blinkVisible starting
            // false the first tick hides the time and the next shows it again.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and mirrors it on the seek bar and the time
     * label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            // The time label is looked up lazily because it may not be in the
                            // layout yet when the updater first runs.
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                    } else {
                        // The -1 is passed through as is; ProgressBar clamps progress into its
                        // range, so the bar shows the start.
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    // Reposts itself after 1000 ms only while playing, so polling ends on pause or
                    // stop and has to be posted again to resume.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Stores the text before showing it so onSaveInstanceState can keep it. The title view is
     * looked up again whenever the cached reference was cleared in onStop or playTrackAt.
     */
    private void showStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Static, so the setting is shared by every instance of this screen rather than held per
     * instance.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Shared, static helper that answers isParentReachable for this screen.
     */
    static private AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return sHelper.isReachable(this, "material"); }

    /**
     * Opens the episode screen for a tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
        // another.
        Intent intent = new Intent(this, Podcast11062_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The intent carries only the index, so the playlist itself is published through the
        // manager's static holder before launch.
        Podcast11062_PlaylistManager.setCurrentPlaylist(playlist);

        EpisodeLauncher el = new EpisodeLauncher(this, intent);
        // The launcher runs after the ad loader's interstitial step rather than at once.
        AdLoader.runAfterInterstitial(this, el);
    }

    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id is the
     * track position, matching the switch in onContextItemSelected: 4 share, 6 info, 11 download
     * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Without a bound cache service only info and share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackPosition)
    {
        // An invalid position or a missing playlist leaves the menu empty, with no header.
        if (playlist == null || !playlist.isValidIndex(trackPosition))
            return;

        AudioItem track = playlist.getItem(trackPosition);
        if (track != null)
            menu.setHeaderTitle(track.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null) {
            boolean isCurrentTrack = false;
            // True when the player holds this same playlist; combined with isCurrentIndex below it
            // decides whether the row is the track being played.
            boolean sameTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));

            // This branch covers remote tracks that are not local and not cached; local, asset and
            // cached tracks take the else branch.
            if (track != null && track.isRemote() && !track.isLocal() && !cacheService.isCached(track.uri)) {
                if (downloadMenuEnabled) {
                    String uri = track.uri;

                    boolean downloadAllowed = false;
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getStatus(uri);
                        // Download is offered unless the track is queued, downloading, already
                        // downloaded or playing. A STREAMING track still passes this test, but the
                        // check below keeps "download and play" off for it, so it gets only plain
                        // download.
                        downloadAllowed = (status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING);
                    }

                    if (downloadAllowed) {
                        if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, trackPosition, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackPosition, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri = track.uri;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(uri);
                    if (status == CacheItem.CacheState.DOWNLOADING) {
                        // Cancel is offered only while the cache reports DOWNLOADING for this uri.
                        menu.add(13, trackPosition, 0, R.string.audio_context_menu_cancel_download);
                    }
                }

                boolean streamingAllowed = false;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(uri);
                    // Streaming is refused for tracks already streaming, downloading, downloaded
                    // or playing. A QUEUED track, for example, gets both Stream and Download.
                    streamingAllowed = (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING);
                }

                if (streamingAllowed) {
                    menu.add(14, trackPosition, 0, R.string.audio_context_menu_stream);
                }
                if (sameTrack && playlist.isCurrentIndex(trackPosition)) {
                    isCurrentTrack = true;
                }
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, trackPosition, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs the current track to be playing or paused, and Rewind also needs a
                // position past 0. For any other track, Rewind is offered when the cache has
                // stored progress above 0, letting a saved resume point be reset.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackPosition, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(track.uri) > 0)
                    menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
            } else {
                if (sameTrack && playlist.isCurrentIndex(trackPosition)) {
                    isCurrentTrack = true;
                }
                // For local or cached tracks the state comes from the playlist's playbackState,
                // not from the service.
                AudioService.PlaybackState playerState = playlist.playbackState;
                // Play is added unless this exact track is already Playing.
                if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackPosition, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    // Pause is offered while Preparing too, so a track can be paused before audio
                    // starts.
                    if (playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing)
                        menu.add(16, trackPosition, 0, R.string.audio_context_menu_pause);
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackPosition, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(track.uri) > 0)
                    menu.add(18, trackPosition, 0, R.string.audio_context_menu_rewind);

                // Delete appears only for tracks the cache holds a file for.
                if (track != null && cacheService.isCached(track.uri))
                    menu.add(19, trackPosition, 0, R.string.audio_context_menu_delete);
            }
        }
        // Track info and, when enabled, Share are appended last, so they appear even without the
        // cache service.
        menu.add(6, trackPosition, 0, R.string.track_info);
        if (shareEnabled) {
            menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0 an existing PendingIntent
     * with the same request code and intent is returned with its old extras, which is why callers
     * pass a fresh code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
            String title, int requestCode)
    {
        Intent playbackIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                playbackIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds an AudioService PLAY intent for one track: player type 2, the playlist id when there
     * is a playlist, the manager prefix, the title when non-empty, and a PendingIntent that starts
     * the manager's load of Podcast11062_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);

        String prefix = Podcast11062_PlaylistManager.getPrefix();
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", prefix);

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }

        Intent load = Podcast11062_PlaylistManager.buildLoadIntent(context, "Podcast11062_playlist.json");
        // A fresh request code keeps this load PendingIntent from matching one created for another
        // track.
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), load, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadIntent);

        return intent;
    }

    /**
     * Builds the "listening to" text for sharing. Example: title "Ep 1", album "A", artist "B" and
     * a date yield "Ep 1 (A, B, <abbreviated date>) <uri>". With no album the artist leads the
     * brackets; with none of the three there are no brackets. With no title the uri alone is used,
     * and for a null item the description stays empty.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String extraInfo = item.title;

                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.date != null && item.date.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    extraInfo += " (";
                    if (hasAlbum) {
                        extraInfo += item.album;
                        if (hasArtist)
                            extraInfo += ", " + item.artist;
                        if (hasYear)
                            extraInfo += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else {
                        if (hasArtist) {
                            extraInfo += item.artist;
                            if (hasYear)
                                extraInfo += ", " + DateUtils.formatDateTime(this,
                                        DateParser.parse(item.date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            if (hasYear) {
                                extraInfo += DateUtils.formatDateTime(this,
                                        DateParser.parse(item.date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    extraInfo += ")";
                }

                description = extraInfo;
                if (description.length() > 0)
                    description += " ";
                description += item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    description = item.uri;
            }
        }
        // The description is inserted into the listening_to resource string as its format
        // argument.
        String caption = getString(R.string.listening_to, description);
        return caption;
    }

    //region Intent handling

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    // region Lifecycle

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch colour, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int headerColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * -1 until onCreate resolves the theme colour; used later to look up the app name for share
     * text.
     */
    int themeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list, restores dialog and menu state after rotation, reads the auto-play
        // request, then obtains the playlist. An expandable playlist is requested from the
        // manager; a fixed one is built from resource arrays. If the manager is already busy, only
        // the spinner is restored.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11062_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; later calls of onCreate on the same object keep the first
        // value.
        if (themeId == -1) {
            themeId = AppUtils.getThemeColor(this);
        }

        // restore dialog content state after rotation
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was in flight at rotation, so the info dialog will be reopened; this forces
            // the fresh load below.
            if (pendingTrack != null)
                showTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put back in the title view after rotation so the last status or error stays visible.
            if (statusText != null)
                showStatusText(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Skipped when the manager is already loading or expanding, so a rotation does not issue a
        // second request.
        if (!Podcast11062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11062_track_types, R.array.Podcast11062_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 * 60 * 60000 = 86,400,000 ms, one day; when track info is showing or pending,
                // a max age of 0 is passed instead.
                long maxAge = 24 * 60 * 60000;  // 24 hours
                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;

                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built from the four resource arrays, with manual type,
                // repeat off and the episode class, then attached through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast11062/podcast_playlist_30";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Podcast11062_track_files, R.array.Podcast11062_track_titles,
                        R.array.Podcast11062_track_descriptions, R.array.Podcast11062_track_types);
                loaded.type = Playlist.PlaylistType.MANUAL;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11062_Episode";
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // With no saved state the flags are computed here; after rotation they came from the
            // bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11062_track_types, R.array.Podcast11062_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If expansion is still running, the spinner is restarted; the EXPANDED or ERROR
            // broadcast stops it.
            boolean restoring = Podcast11062_PlaylistManager.isExpanding(this);
            if (restoring)
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout view = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, view);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The current screen rotation is stored in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        // Binds the audio service, starts and binds the cache service, and registers the local
        // receivers that onStop removes.
        super.onStart();

        // The default play mode is reread each start, so a change made in the preferences screen
        // applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // Player type 2 is the value this screen uses throughout when it addresses the audio
            // service.
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it; BIND_IMPORTANT raises its priority while bound.
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // When the connection survived, the cache files are reloaded in the same order as
            // onServiceConnected: select audio_cache.dat, then merge Podcast11062_cache.dat.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11062_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            // Cache broadcasts handled by AudioCacheServiceReceiver; the default category matches
            // the category added to these filters.
            IntentFilter cacheServiceFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver; only state, position and error
            // actions produce visible changes there.
            IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the set-ringtone service's success and error
            // results.
            IntentFilter ringtoneFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // Playlist manager broadcasts report loading, saving, expansion and errors for this
            // screen's playlist.
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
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
    public void onPause() {
        // Saves the scroll row and player state to the activity's preferences each time the screen
        // loses focus.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; the base class
        // still supplies the returned object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in onCreate. The scroll offset is written only
        // while the info dialog is showing, so otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        // lastBadHtml is saved under the key "LastBad7Html" even when null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        // After a stop and restart, an expandable playlist is refreshed according to the manager's
        // status: EXPANDED triggers a new expansion and SAVED a load with a one-day max age. Any
        // other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast11062_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24 * 60 * 60000);  // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog call. For the info dialog it fills the rows from the track*
        // fields; for the progress dialog it starts fetching the pending track's info.
        super.onPrepareDialog(id, dialog);

        if (id == Podcast11062_DIALOG_TRACK_INFO) {
            // Nothing to fill if the dialog was already closed or its view was never inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // Falls back to the "no title" string for a null or empty title.
                String title = (trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional row has a heading, a divider and a text view; all three are shown for
            // a non-empty value and set to GONE otherwise, so empty fields leave no gap. The same
            // pattern repeats for album, year, stream info and description.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; restoring it at once could be cut short by the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == Podcast11062_DIALOG_GET_INFO) {
            // Three fetch paths: live streams use a Downloader unless their uri matches
            // lastBadHtml, assets read metadata from an opened file descriptor, and everything
            // else goes to StreamInfoTask. Each path records its task in trackInfoTask so cancel
            // can stop it.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // When the uri is null or equals lastBadHtml, the info dialog is shown at once
                    // with an empty result instead of downloading.
                    if (!isNewBadHtml(track.uri)) {
                        loadTrackInfo(track, DownloadResult.empty());
                    } else {
                        pendingTrack = track;

                        Downloader task = new Downloader(new Podcast11062TrackDownloadListener(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoListener callback = new Podcast11062TrackInfoListener(this, track);

                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = playlist.folder;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Podcast11062ShowTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // dismissed on the next loop pass with an error toast.
                if (handler != null) {
                    handler.post(new Podcast11062ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then refreshed by onPrepareDialog on each
        // show, so per-show content is not set here.
        Dialog dialog = null;
        switch(id) {
            case Podcast11062_DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Closing by OK or by cancel clears the flag so the dialog is not
                                // reopened after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case Podcast11062_DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // The spinner is indeterminate because the info tasks report no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner stops the task and removes the dialog, so the
                        // next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(Podcast11062_DIALOG_GET_INFO);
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

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // releases everything onStart set up: the sync task, both service bindings, the cache
        // snapshot and all four receivers.
        super.onStop();

        if (playlistExpandable && !Podcast11062_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops its cache snapshot before the cache service is unbound.
            adapter.setCacheSnapshot((CacheSource)null);
        }

        // Runs before the unbind below, while cacheService still holds the bound instance.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are cleared so later lookups find them again in the next layout.
        titleView = null;
        seekBar = null;

        // A spinner still showing when the screen stops is cleared.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the pending track so no late result tries to show a
        // dialog.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current playlist, set just before starting the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE, null, this, Podcast11062_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Podcast11062_playlist.json");
        Podcast11062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist if it is younger than the given age; the answer
     * arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(ACTION_LOAD, null, this, Podcast11062_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Podcast11062_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the bound player holds this same playlist, whether or not it is currently
        // playing.
        boolean sameTrack = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return sameTrack;
    }

    /**
     * Starts playback of one track through the service. Nothing happens without an adapter row for
     * the index or without a bound service.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null)
            trackItem = adapter.getItem(trackIndex);

        if (trackItem != null && audioService != null) {
            // The service is given this playlist and told to use the cache before the play intent
            // is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
                // A progress of 0 or more is sent as SEEK_TO so playback resumes where the cache
                // left off; a negative value sends no seek.
                int progress = cacheService.getProgress(trackItem.uri);
                if (progress >= 0)
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
            }

            startService(intent);
            // Cleared so the next status text looks up the title view again.
            titleView = null;

            // Binds if the connection was lost, so later callbacks have the service again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isNewBadHtml(String htmlText)
    {
        // Returns false for a null uri or one equal to lastBadHtml, and true for anything else.
        boolean isNew = true;
        if (htmlText == null || htmlText.equals(lastBadHtml))
            isNew = false;

        return isNew;
    }

    /**
     * Shows the info dialog for a live stream. The fetch state is cleared at once, and the dialog
     * work is posted to the handler so this can be called from a background callback.
     */
    void loadTrackInfo(final AudioItem track, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(Podcast11062_DIALOG_GET_INFO);

                    String shoutcastInfo = "";
                    if (result != null && result != DownloadResult.empty()) {
                        String br = System.getProperty("line.separator");
                        // With a song title from the stream the title becomes "<track
                        // title>\n\n<song title>", using the platform line separator; otherwise
                        // the plain track title.
                        if (result.getSongTitle().length() > 0)
                            trackTitle = track.title + br + br + result.getSongTitle();
                        else
                            trackTitle = track.title;

                        // A non-zero status shows as online, 0 as offline; listener counts and
                        // bitrate follow on separate lines.
                        shoutcastInfo = getString((result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        shoutcastInfo += br +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                br + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                br + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                br + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = track.title;
                    }

                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so values left from a previously shown
                    // track do not appear in this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;

                    // reset saved y scroll position
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Podcast11062_DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Background reconciliation of cache records with files on disk and with the player's state.
     * It returns whether any record changed, and onPostExecute then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The service is copied to a local at the start so the checks below work on one
            // instance even if the field is cleared during the run.
            final AudioCacheService cacheService = Podcast11062.this.cacheService;
            Boolean isChanged = false;
            if (playlist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isStorageAvailable();
                boolean downloading = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, AudioItem.empty() is compared
                    // instead of the player's current item.
                    AudioItem activeItem = (sameTrack ? audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        // Checked on each item so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            return isChanged;

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(activeItem);

                            boolean cached = cacheService.containsItem(uri);
                            if (cached) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                boolean cachePinned = cacheItem.pinned;
                                String cacheFilePath = cacheItem.fileName;

                                // A pinned record whose file is gone, or whose storage is
                                // unavailable, is unpinned. An unpinned DOWNLOADED record is
                                // pinned if its file exists and reset to NONE if not.
                                if (cachePinned) {
                                    boolean cacheFileExists = (storageReady && cacheService != null &&
                                            cacheFilePath != null && cacheFilePath.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheFilePath)).exists()));
                                    if (!cacheFileExists) {
                                        cacheService.setPinned(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = (storageReady && cacheService != null &&
                                            cacheFilePath != null && cacheFilePath.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheFilePath)).exists()));
                                    if (cacheFileExists) {
                                        cacheService.setPinned(uri, true);
                                        isChanged = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        isChanged = true;  // UI needs to be updated
                                    }
                                }

                                // The state is read again after the updates above, before deciding
                                // on downloads and stops.
                                cacheState = cacheItem.state;
                                // Queued remote, non-live items are handed to downloadFile again,
                                // but only while storage is available.
                                if (downloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.downloadFile(item.uri, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameTrack || !sameItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. isChanged is set even when the state was
                            // already right, so the list is always refreshed.
                            if (sameTrack && sameItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = (audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheService.setStatus(uri, state);
                                    isChanged = true;
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    cacheService.setStatus(uri, state);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only file and pin reconciliation runs; the continue
                    // statements skip items with nothing to fix, so they do not mark a change.
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled())
                            return isChanged;

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean cached = cacheService.containsItem(uri);
                            if (cached) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                boolean cachePinned = cacheItem.pinned;
                                String cacheFilePath = cacheItem.fileName;
                                if (cachePinned) {
                                    boolean cacheFileExists = (storageReady && cacheService != null &&
                                            cacheFilePath != null && cacheFilePath.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheFilePath)).exists()));
                                    if (!cacheFileExists) {
                                        cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = (storageReady && cacheService != null &&
                                            cacheFilePath != null && cacheFilePath.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheFilePath)).exists()));
                                    if (cacheFileExists) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                isChanged = true;  // UI needs to be updated
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return isChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The activity was closed and the task was cancelled
            if (isCancelled())
                return;

            // doInBackground always returns a Boolean, so this cast holds.
            boolean isChanged = (Boolean)result;
            if (isChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a repeat mode to the player and to this playlist, stores its name under REPEAT_MODE
     * in a named preferences file, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so repeated taps replace the message instead of queuing
                // toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts the playlist's current index, or 0 without a playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11062");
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
                // While the player is on this playlist, previous and next go through the service;
                // otherwise only the playlist's cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; with no playlist it starts from
                // getPlaybackOrder.
                Playlist.ShuffleMode order = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
                String message;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                    playlist.shuffleMode = order;
                // The service may hold a separate playlist object, so the new order is set on
                // both.
                if (isPlayingThisPlaylist())
                    audioService.getPlaylist().shuffleMode = order;
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or
                // missing playlist counts as OFF.
                switch (repeatMode) {
                    case OFF: {
                        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    }
                }
            }
        }
    }

    //endregion

    //region Menu handling

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then pins or removes Share and keeps or removes Refresh
        // according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem option = menu.findItem(R.id.share);
            if (option != null)
                option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (option != null) {
                // The share action is always shown in the toolbar with the share icon.
                option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                option.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the Refresh item existed.
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean isSuper = super.onCreateOptionsMenu(inflater, menu, true);
        return isSuper;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current-track is visible only when the player is on this playlist and the playlist
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int trackIndex = playlist.getCurrentIndex();
                if (sameTrack && trackIndex != -1)
                    enabled = true;
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set intent start it after the switch. Unhandled or unflagged items, including
        // both shuffle cases, fall through to the base class.
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    int trackIndex = playlist.getCurrentIndex();
                    if (sameTrack && trackIndex != -1) {
                        intent = new Intent(this, Podcast11062_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast11062_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                // The toast shows when no episode intent could be built.
                if (intent == null)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt, so refreshList can
                // restore it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11062");
                result = true;
                break;
            case R.id.share: {
                String artistTitle = "";
                // Share text prefers the player's now-playing text, unless it equals the "no
                // track" string, followed by the current item's uri. Otherwise it describes the
                // playlist's current track, and if both are empty it names the app.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        artistTitle = getString(R.string.listening_to, title);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (artistTitle.length() > 0)
                            artistTitle += " ";
                        artistTitle += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    artistTitle = describeTrack(current);
                }

                if (artistTitle.length() == 0) {
                    artistTitle = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, artistTitle);
                startActivity(sendIntent);

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    playlist.shuffleMode = order;
                if (isPlayingThisPlaylist())
                    audioService.getPlaylist().shuffleMode = order;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                    playlist.shuffleMode = order;
                if (isPlayingThisPlaylist())
                    audioService.getPlaylist().shuffleMode = order;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                result = true;
                break;
        }

        if (intent != null)
            startActivity(intent);

        // Handled items return true; the rest go to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position from onCreateItemContextMenu; -1 is left to the base
        // class.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {  // track info
                if (playlist != null) {
                    AudioItem feature = playlist.getItem(itemId);
                    if (feature != null) {
                        pendingTrack = feature;
                        // showDialog runs onPrepareDialog, which starts the fetch for
                        // pendingTrack.
                        showDialog(Podcast11062_DIALOG_GET_INFO);
                    }
                }
                break;
            }
            case 4: {  // share
                String text = "";
                AudioItem track = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            text = describeTrack(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeId));
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case 14:  // stream
            case 15: {  // play
                // Stream and Play share one path; playTrackAt decides caching and the resume
                // point.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast11062");
                break;
            }
            case 11: {  // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this play callback from being matched to one
                        // made for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent callback = createPlayPendingIntent(this, playlist, itemId, track.title, requestCode);
                        if (callback != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, autoplay flag and
                            // callback.
                            if (cacheService != null)
                                cacheService.downloadFile(track.uri, false, true, callback);
                            else {
                                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", callback);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast11062");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {  // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only remote, non-live tracks are downloaded; other selections do nothing.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.downloadFile(track.uri, false);
                        else {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {  // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem feature = playlist.getItem(itemId);
                    if (feature != null) {
                        // Cancel goes only through a bound cache service; without one the
                        // selection does nothing.
                        cacheService.cancelDownload(feature.uri);
                    }
                }
                break;
            }
            case 16: {  // pause
                if (audioService != null && playlist != null) {
                    boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Pause and stop act only when the selected row is the player's current track
                    // of this playlist.
                    if (sameTrack && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {  // stop
                if (audioService != null && playlist != null) {
                    boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (sameTrack && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {  // rewind
                // Rewind seeks the player to 0 when the row is the current track and also zeroes
                // the cached progress; for any other track only the cached progress is zeroed. The
                // list is redrawn after either change.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isChanged = false;
                    if (sameTrack && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        isChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        isChanged = true;
                    }

                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {  // delete
                if (playlist != null) {
                    AudioItem feature = playlist.getItem(itemId);
                    if (feature != null) {
                        if (cacheService != null)
                            cacheService.deleteFile(feature.uri);
                        else {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", feature.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 1: {  // ringtone
                // Ringtone actions first need permission to write system settings; with it they go
                // on to the storage permission check, otherwise the settings request dialog is
                // shown.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {  // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {  // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //endregion

    //region Service connections

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service from the binder, loads the cache files, turns caching on in the player
        // when it holds this playlist, gives the adapter a cache snapshot and starts a sync pass.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            cacheService =
                    (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11062_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter may not exist yet if the playlist has not loaded; refreshList supplies
            // the snapshot later.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Marks the cache service as unbound and detaches the snapshot from the adapter.
            cacheBound = false;
            trackInfoRequest = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSource)null);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Takes the service from the binder, reconciles its playlist with this one, starts a
            // sync pass and handles any auto-play request.
            audioService =
                    (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty player receives this playlist. When the player already holds the same
                // playlist, its instance is adopted here and in the adapter so both share index
                // and state.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);

                // An explicit track request wins over the generic request, which plays track 0;
                // both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The menu is rebuilt so go-to-current-track reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    //endregion

    //region Ringtone handling

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Records the pending request, then checks storage write permission. Without it, it shows a
     * rationale dialog or asks directly, using the type (1, 2 or 3) as request code so
     * onRequestPermissionsResult can resume. With it, it maps 1, 2 and 3 to the ringtone,
     * notification and alarm types and clears the pending state.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemId)
    {
        pendingRequestCode = ringtoneType;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast11062.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusal clears the pending request so a later result
                                        // cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast11062.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType );
            }

            return;
        }

        switch (ringtoneType) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream and, for ringtones only, the device has a phone radio; each failure shows
     * a toast and stops. Then it hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(itemId) ?
                playlist.getItem(itemId) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Expects RingtoneManager type constants: 1 ringtone, 2 notification and 4 alarm, the value of
     * TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private boolean canWriteSettings()
    {
        boolean result;
        // Settings.System.canWrite exists from API 23; earlier versions grant the settings write
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package; the outcome arrives in onActivityResult under PERMISSIONS_REQUEST_RINGTONE.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback,
            DialogInterface.OnCancelListener cancelCallback)
    {
        // The same click listener serves both buttons and tells them apart by the which value; the
        // cancel listener covers back and outside touches.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog =
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, callback)
                        .setNegativeButton(android.R.string.cancel, callback)
                        .setOnCancelListener(cancelCallback)
                        .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the ringtone types; on grant, the type is mapped to its
        // RingtoneManager constant and applied to the pending track. Cancelled requests arrive
        // with empty arrays, hence the length check.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    int itemId = pendingItemId;
                    setRingtone(itemId, ringtoneType);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    int itemId = pendingItemId;
                    setRingtone(itemId, ringtoneType);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    int itemId = pendingItemId;
                    setRingtone(itemId, ringtoneType);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen the write permission is checked again; if granted and
        // a request is pending, the flow resumes at the storage permission step.
        if (requestCode == PERMISSIONS_REQUEST_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneRadio()
    {
        // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, returns false.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when external storage reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion

    //region Playlist loading

    private void expandPlaylist()
    {
        // Publishes an empty template playlist with this screen's id, modes and episode class,
        // then asks the manager to fill it from the four resource arrays and save it afterwards.
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast.
        Intent pmIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11062_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11062/podcast_playlist_30";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11062_Episode";
        Podcast11062_PlaylistManager.setCurrentPlaylist(expander.build());

        pmIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11062_track_files);
        pmIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11062_track_titles);
        pmIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11062_track_descriptions);
        pmIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11062_track_types);
        pmIntent.putExtra(EXTRA_FILENAME,
                "Podcast11062_playlist.json");
        // Saving after expansion means the EXPANDED handler does not need to call savePlaylist
        // itself.
        pmIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);

        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Attaches the current playlist to the list, creating the adapter on first use, restores
        // the scroll row, and honours a pending auto-play.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, cacheService, R.layout.podcast_list_row_podcast11062));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheSnapshot(cacheService);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the player is idle: stopped, or paused on another
                // playlist. Paused on this playlist, it is left alone. The explicit track request
                // is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                    playTrackAt(0);
            } else {
                // With no auto-play request there is nothing to clear, so the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode used when building or reloading playlists; as initialised here it is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private void restoreScrollPosition()
    {
        // Reads the row stored by saveListState from this activity's own preferences, defaulting
        // to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, such as an
            // empty list, along with the playlist's state and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            // Swaps the Refresh item for a progress layout; without the item yet, the request is
            // recorded for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            // start once the refresh action exists
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clears the action view and any deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenActionReady = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED adopts the manager's playlist, resets repeat to OFF, syncs the player, redraws
         * and saves. NOT_LOADED falls back to expansion. EXPANDED adopts the playlist like LOADED
         * but without saving, and stops the spinner. ERROR stops the spinner only for
         * ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the player
                // against the old playlist.
                boolean updatePlayer = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist updatedPlaylist = Podcast11062_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshList();

                    // The loaded playlist is written back so the saved file carries the repeat and
                    // shuffle settings applied above.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist updatedPlaylist = Podcast11062_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshList();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name with no matching
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the player, keeping the player's track selected. If the
         * player's playlist is neither identical to this screen's nor the same playlist as the
         * update, it is left untouched. If the player has no playlist, the update is handed over
         * directly.
         */
        private void updatePlaylist(Playlist updatedPlaylist)
        {
            if (audioService != null && updatedPlaylist != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.prepareComparison();
                    if (!current.isIdenticalTo(playlist)) {
                        if (!current.isSamePlaylist(updatedPlaylist))
                            return;

                        // keep the track the player is on selected in the new playlist
                        int currentTrack = current.getCurrentIndex();
                        // The old index is kept when it still points at the player's current item;
                        // otherwise that item is searched for in the new list, first as an item
                        // and then by uri. Example: a refresh that inserts a newer episode at 0
                        // shifts the playing one from 0 to 1.
                        if (currentTrack == -1 ||
                                !AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentTrack = updatedPlaylist.indexOf(item);
                                if (currentTrack == -1)
                                    currentTrack = updatedPlaylist.indexOfUri(item.uri);
                            } else {
                                currentTrack = -1;
                            }
                        }

                        if (updatedPlaylist.isValidIndex(currentTrack))
                            updatedPlaylist.setCurrentIndex(currentTrack);
                    }
                    // The new playlist takes over the player's playback state so the list draws
                    // the right status.
                    updatedPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(updatedPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    //endregion

    //region Cache service handling

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change only redraws the list. A deletion shows a toast only for a track in
            // this playlist. LOADED for either cache file starts a new sync pass and redraws. An
            // error with a non-empty message is shown as a toast.
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast11062.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast11062_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast11062.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    //endregion


    //region Audio service handling

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the player is on this playlist, so another
            // screen's playback does not change this list.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                // update the text for the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, which puts the bar at the start.
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Player errors replace the title text through showStatusText, so they survive
                // rotation.
                if (message != null)
                    showStatusText(message);
            }
        }
    }

    //endregion

    private static final String ACTION_SAVE = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";

    private static final String ACTION_LOAD = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int Podcast11062_DIALOG_TRACK_INFO = 2;

    private static final int Podcast11062_DIALOG_GET_INFO = 3;

    /**
     * Request code for the write-settings screen; it differs from the permission request codes 1
     * to 3 used for the ringtone types.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 50;
}
