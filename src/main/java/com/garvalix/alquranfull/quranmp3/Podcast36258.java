/*
 * Runs a podcast-style track list screen. It shows a playlist, controls playback through a bound
 * AudioService and manages downloads through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Podcast36258_PlaylistManager, whose results return as local broadcasts and are handed over
 * through its static current-playlist holder. onStart binds both services and registers four local
 * receivers, and onStop saves state, unbinds and unregisters them, so the cache service reference
 * is null outside that window. Context-menu actions are encoded as menu group ids with the track
 * index as item id, and ringtone actions pass through a write-settings and storage-permission
 * chain whose pending state lives in two fields.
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
 * Serves as the list adapter's click and context-menu listener and as the click handler for the
 * transport buttons, and every one of these routes into the same playlist and service fields.
 */
public class Podcast36258 extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener {
   /**
    * Passed to featureChecker.isReachable to decide whether the parent screen can be reached from
    * here.
    */
   private static final String PARENT_CHECK_CODE = "material";
   /**
    * Values 1 to 3 have three roles at once: the pending ringtone kind stored in
    * pendingPermissionType, the request code for the storage-permission prompt, and the switch key
    * that setRingtoneWithPermission and onRequestPermissionsResult map back to a RingtoneManager
    * type.
    */
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume the
    * ringtone action that was waiting on that screen.
    */
   private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
   private static final String EVENT_CATEGORY = "Podcast";
   private static final String EVENT_ACTION_PLAY_AUDIO = "Play";
   private static final String EVENT_ACTION_REFRESH_FEED = "Refresh";
   /**
    * Static, so one value is shared by every instance of this screen; it gates the download
    * entries in the item context menu.
    */
   private static boolean downloadMenuEnabled = true;
   /**
    * -1 means no ringtone action is waiting. It is set before any permission prompt and cleared
    * once the prompt is answered, cancelled or acted on, so it carries the request across the
    * permission dialog and the settings screen round-trip.
    */
   private int pendingPermissionType = -1;
   /**
    * Track index that pairs with pendingPermissionType; onActivityResult resumes only when both
    * are other than -1.
    */
   private int pendingItemIndex = -1;
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits easily in an int; passed to
    * the playlist manager as the allowed age of the saved playlist file.
    */
   private static final int MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;
   /**
    * Dialog ids for showDialog: onCreateDialog builds and onPrepareDialog fills the dialog for
    * each of these two values.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Static checker shared by all instances, used only by isParentReachable.
    */
   private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();
   private LocalBroadcastManager localBroadcastManager;
   private Playlist playlist;
   /**
    * Replaced in onStart by the saved default play mode from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private CacheSnapshot selectedItem;
   private CacheStatusTask cacheStatusTask;
   /**
    * One toast reused by shuffle and repeat feedback, so repeated taps update a single toast
    * instead of creating a new one each time.
    */
   private Toast toast = null;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   private boolean autoPlayPending;
   /**
    * Track index to start once both the playlist and the bound service are available, read from
    * the AutoPlayTrack extra on a fresh launch; -1 means none. setupList or onServiceConnected
    * consumes it, whichever finds both ready first.
    */
   private int autoPlayTrack = -1;
   /**
    * True when the resource track list must be expanded by the playlist manager. It is kept in the
    * saved state so that onCreate does not recompute it while a load is still running.
    */
   private boolean playlistExpandable;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation
    * along with playlistExpandable.
    */
   private boolean needRefreshAction;
   private int ignoredFlagsA = -536870913;
   private int ignoredFlagsB = -536870913;
   private int toolbarColor;
   /**
    * Set when the activity hands over a retained instance for a configuration change and cleared
    * again in onPause.
    */
   private boolean retainingInstance;
   /**
    * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
    * and playTrack do not bind twice; onStop resets both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Same pairing for the cache service: audioCacheStarted is set when start and bind are sent,
    * audioCacheBound when the connection arrives, and onStop resets both.
    */
   private boolean audioCacheBound;
   private boolean audioCacheStarted;
   /**
    * These three flags gate context-menu groups 1 to 3; a group acts only while its flag is true.
    */
   private boolean ringtonePermissionPending = false;
   private boolean notificationPermissionPending = false;
   private boolean alarmPermissionPending = false;
   /**
    * When false, neither the share entry is added to the item context menu nor is group 4 acted
    * on.
    */
   private boolean contextShareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Visibility that the next blink tick applies to the time label, flipped after each tick.
    */
   private boolean titleBlinkVisible = false;
   /**
    * Remembers a spinner request made before the refresh menu item exists, so that
    * onCreateOptionsMenu can start it; it is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Created with the looper of the thread that constructs the activity, which is the main thread,
    * so runnables posted to it may touch views and dialogs.
    */
   private final Handler handler = new Handler();
   private View trackInfoView;
   /**
    * Track info dialog state, written to the bundle in onSaveInstanceState and read back in
    * onCreate so that the dialog content and scroll survive recreation.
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
    * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and a non-null
    * value restored in onCreate marks that a fetch was under way.
    */
   AudioItem gettingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Stream uri compared by isNewBadHtml; a live stream whose uri equals it is shown without a
    * metadata download. volatile makes a write from any thread visible to the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * -1 means the theme color has not been read yet; onCreate fills it once.
    */
   int themeColor = -1;
   /**
    * Each tick shows or hides the current-time label according to titleBlinkVisible, then flips
    * the flag, so the label alternates on every run.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Podcast36258.this.currentTimeView != null) {
            Podcast36258.this.currentTimeView.setVisibility(Podcast36258.this.titleBlinkVisible
                  ? View.VISIBLE : View.INVISIBLE);
            Podcast36258.this.titleBlinkVisible = !Podcast36258.this.titleBlinkVisible;
         }
      }
   });
   /**
    * Polls the service for the playback position and reschedules itself every 1000 ms only while
    * the service reports playing, so the loop ends by itself when playback pauses or stops.
    */
   private Runnable seekBarUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
               // a formatted -1.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekBarUpdater, 1000L);
               }
            }
         }
      }
   };
   /**
    * -1 until onCreate reads the rotation of the default display.
    */
   private int displayRotation = -1;
   /**
    * Last status line text, kept so that onSaveInstanceState can store it and onCreate can put it
    * back.
    */
   private String statusText;
   /**
    * Wraps the play intent so that another component can start playback later; download-and-play
    * hands it to the cache service as the autoplay callback. Android matches PendingIntents by
    * intent and request code and ignores extras, so with flags 0 an equal pair returns the earlier
    * one with its old extras; the request code passed in is what separates them.
    */
   static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                               int trackIndex,
                                               String title, int requestCode) {
      Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
      int flags = 0;
      return PendingIntent.getService(context, requestCode, intent, flags);
   }
   /**
    * Builds an intent that AudioService can act on with no screen running. It carries the track
    * index, the player type, the playlist id when a playlist is given, the manager's preference
    * prefix and an optional title.
    */
   private static Intent buildPlayIntent(Context context, Playlist playlist,
                                         int trackIndex, String title) {
      Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
                                 AudioService.class);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
      // Player type 2 is the value this screen sends in every play and start intent and also
      // assigns to audioService.playerType.
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
      }
      // Names the manager's preference store, so that the service reads playlist data saved by
      // Podcast36258_PlaylistManager.
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                      Podcast36258_PlaylistManager.getPrefsName());
      // A null or empty title is left out, not sent as an empty extra.
      if (title != null && !title.isEmpty()) {
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
      }
      Intent loadIntent =
         Podcast36258_PlaylistManager.createLoadIntent(context,
                                                       "Podcast36258_playlist.json");

      // attach an intent to the play action so that the playlist can be loaded
      // in a service
      int flags = 0;
      // The request code from RequestCodes.next() keeps this load PendingIntent apart from others
      // built for the same load intent, which would otherwise match it.
      int requestCode = RequestCodes.next();
      PendingIntent pendingIntent =
         PendingIntent.getService(context, requestCode, loadIntent, flags);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

      return intent;
   }
   /**
    * Builds share text for one item. Artist comes first, then album, then a date in the
    * abbreviated date style, all in parentheses, and the uri is appended. For example, title
    * "Track 1" with artist "Reciter" and no album or date gives "Track 1 (Reciter) " followed by
    * the uri. With no title only the uri is used, and with neither the inner text is empty.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveDate = (date != null && date.length() > 0);
            if (haveArtist || haveAlbum || haveDate) {
               title += " (";
               if (haveArtist) {
                  title += artist;
                  if (haveAlbum) {
                     title += ", " + album;
                  }
                  if (haveDate) {
                     // The date string is parsed by DateParser and shown in the device's
                     // abbreviated date format; the same formatting repeats in the album-only and
                     // date-only branches.
                     Date d = DateParser.parse(date);
                     title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                               DateUtils.FORMAT_SHOW_DATE |
                                                               DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (haveAlbum) {
                  title += album;
                  if (haveDate) {
                     Date d = DateParser.parse(date);
                     title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                               DateUtils.FORMAT_SHOW_DATE |
                                                               DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (haveDate) {
                  Date d = DateParser.parse(date);
                  title += DateUtils.formatDateTime(this, d.getTime(),
                                                     DateUtils.FORMAT_SHOW_DATE |
                                                     DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }
            // title is never empty at this point, so a space always separates the text from the
            // uri.
            if (title.length() > 0) {
               title += " ";
            }
            title += item.uri;
            text = title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      // The text is always wrapped in the listening_to string, even when it is empty.
      return getString(R.string.listening_to, text);
   }
   @Override
   public String[] getParentClassNamesArray() {
      // The parent screen candidates come from a resource array, not from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   @Override
   protected boolean isParentReachable() {
      return featureChecker.isReachable(this, PARENT_CHECK_CODE);
   }
   @Override
   protected String getActivityTypeForAnalytics() {
      return EVENT_CATEGORY;
   }
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast36258_activity_title);
   }
   /**
    * Runs or defers a ringtone, notification or alarm assignment. When storage write permission is
    * missing, it records the type and index, asks for permission (after a rationale dialog when
    * the platform requests one) and returns; onRequestPermissionsResult then finishes the work.
    * When permission is already granted it acts at once and clears the pending state.
    */
   private void setRingtoneWithPermission(int type, int itemIndex) {
      pendingPermissionType = type;
      pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
             != PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, the prompt is shown only after the user confirms the
         // explanation dialog; cancelling that dialog drops the pending action.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showChoiceDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                   switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                         String[] permissions = {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                         };
                                         // The stored pending type becomes the request code, which
                                         // onRequestPermissionsResult maps back to a
                                         // RingtoneManager type.
                                         ActivityCompat.
                                            requestPermissions(Podcast36258.this, permissions,
                                                               pendingPermissionType);
                                         break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                         // A negative answer and any other button both clear the
                                         // pending state, so that a later settings result cannot
                                         // replay the action.
                                         pendingPermissionType = -1;
                                         pendingItemIndex = -1;
                                         break;
                                   }
                                }
                             },
                             new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                   pendingPermissionType = -1;
                                   pendingItemIndex = -1;
                                }
                             });
            return;
         } else {
            String[] permissions =
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // The result arrives asynchronously with type as the request code, so the pending
            // fields stay set until then.
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
         }
      }
      // Reached only with permission granted; an unknown type does nothing but still clears the
      // pending state below.
      switch (type) {
         case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
            setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
            setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
            setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingPermissionType = -1;
      pendingItemIndex = -1;
   }
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Obtained before onStart, which registers all four receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast36258_activity_title);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The theme color is read once and reused for the app-name fallback in share text.
      if (themeColor == -1) {
         themeColor = AppUtils.getThemeColor(this);
      }

      boolean startShowingTrackInfo = false;
      // Restores the dialog, status and menu state written by onSaveInstanceState; every key here
      // must match the one used there.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key spelling must stay identical to the one in onSaveInstanceState, or the value is
         // lost on recreation.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored fetch item also makes the playlist load below run without an age limit.
         if (gettingTrackInfoItem != null) {
            startShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Pushes the restored status back into the track title view.
         if (statusText != null) {
            setStatusText(statusText);
         }
         startProgressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Extras are read only on a fresh launch. After recreation autoPlayTrack stays -1, so
      // rotating the screen does not start the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Reset on every creation; only the autoPlayTrack path can trigger autoplay from here.
      autoPlayPending = false;

      // A load or expand already running in the manager service reports through the playlist
      // receiver, so no new load is started here.
      if (Podcast36258_PlaylistManager.isLoading(this)) {
         if (savedInstanceState == null) {
            // Recomputed only on a fresh launch; after recreation the value restored from the
            // bundle is kept.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast36258_track_types,
                                                       R.array.Podcast36258_track_files);
            needRefreshAction = playlistExpandable;
         }
         // if it's expanding, need to restart the spinner
         if (Podcast36258_PlaylistManager.isExpanding(this)) {
            // The menu may not exist yet during onCreate, in which case this only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            startRefreshSpinner();
         }
      } else {
         // No load is running, so this path either starts one or builds the static playlist
         // directly.
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Podcast36258_track_types,
                                                    R.array.Podcast36258_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // while track info is shown, load the playlist without an age limit
            long maxAgeMillisecs =
               (showingTrackInfo || startShowingTrackInfo) ? 0 : MAX_PLAYLIST_AGE_MILLISECS;
            // The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one leads
            // to expandPlaylist, which builds the list from resources.
            loadPlaylist(maxAgeMillisecs);
         } else {
            // this playlist is not expandable, it's static
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            // The same id is used by expandPlaylist, so both ways of building the list name the
            // same playlist, which isSamePlaylist comparisons rely on.
            expander.id = "Podcast36258/podcast_playlist_13";
            // Reads files, titles, descriptions and types from four parallel resource arrays;
            // addTracks returns the expander so that it can be configured further.
            Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                     R.array.Podcast36258_track_files,
                                     R.array.Podcast36258_track_titles,
                                     R.array.Podcast36258_track_descriptions,
                                     R.array.Podcast36258_track_types);
            tracks.type = Playlist.PlaylistType.MANUAL;
            tracks.shuffleMode = getPlaybackOrder();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            tracks.episodeClassName = "com.garvalix.alquranfull.quranmp3" +
                                           ".Podcast36258_Episode";
            // Built synchronously, so setupList can show the list straight away without waiting
            // for a broadcast.
            playlist = tracks.build();

            setupList();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         // Only recorded here; a null display leaves the value at -1.
         displayRotation = display.getRotation();
      }
   }
   /**
    * Caches the view lookup. If the view is not found, the text is still stored in statusText for
    * saving.
    */
   private void setStatusText(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }
   /**
    * Same lazy lookup as setStatusText, for the current-time label.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }
   /**
    * Starts a track through the service. It needs both an adapter item at trackIndex and a bound
    * service; if either is missing, only the playlist's current index moves and nothing plays.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      // The item is taken from the adapter, so a playlist that has not reached the adapter yet
      // gives no item.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(trackIndex);
      }
      if (item != null && audioService != null) {
         // The service receives this screen's playlist before the play intent arrives, so the
         // intent's index refers to this list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setCacheEnabled(true);

         Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

         // A saved progress of 0 or more is sent as SEEK_TO, so a partly heard track resumes where
         // it stopped; a negative value means none and playback starts at the beginning.
         if (audioCacheService != null) {
            int trackProgress = audioCacheService.getProgress(item.uri);
            if (trackProgress >= 0) {
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", trackProgress);
            }
         }

         // Started as well as bound, so playback continues after onStop unbinds.
         startService(intent);
         // Dropped so that the next setStatusText looks the view up again.
         trackTitleView = null;
         // Binds only if no bind is already in place; the bind flags are the same ones onStart
         // checks.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
         }
      }
   }
   /**
    * Asks the manager service to read Podcast36258_playlist.json, passing maxAgeMillisecs as the
    * allowed age of the saved file; 0 is passed while track info is shown or being fetched.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.LOAD",
                                 null, this,
                                 Podcast36258_PlaylistManager.class);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                      "Podcast36258_playlist.json");
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAgeMillisecs);
      startService(intent);
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      // When sharing is enabled the share action is pinned to the toolbar with its icon; otherwise
      // the item is removed from the menu.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item exists only for expandable playlists; its reference is kept so the
      // spinner can be attached to it later.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner that was requested before this menu existed starts now.
         if (startProgressWhenReady) {
            startRefreshSpinner();
         }
      } else {
         // With no refresh item, startRefreshSpinner falls back to only setting its flag.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class gets the inflater and the menu to add its own items.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }
   /**
    * Handles toolbar actions. The preferences and go-to-current cases only set an intent, which is
    * launched once after the switch; every other case either acts directly or falls through to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Intent intent = null;
      switch (item.getItemId()) {
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;
         // The shuffle change is written to both the screen's playlist and the service's playlist
         // object, so the current playback order changes without reloading.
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
         // Repeat changes from the menu pass a null message, so setRepeatMode shows no toast.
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
         case R.id.refresh:
            // The list position is saved first; setupList restores it once the expanded playlist
            // arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_REFRESH_FEED, "Podcast36258");
            handled = true;
            break;
         case R.id.goto_current_track:
            // Opens the episode screen only when the service plays this playlist and a current
            // track exists.
            if (playlist != null && audioService != null) {
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               int currentTrack = playlist.getCurrentIndex();
               if (isPlaying && currentTrack != -1) {
                  intent = new Intent(this, Podcast36258_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", currentTrack);
                  // The episode screen reads the playlist from the manager's static holder, so it
                  // must be set before the intent starts.
                  Podcast36258_PlaylistManager.setCurrentPlaylist(playlist);
               }
            }
            // A null intent at this point means no current track, so a toast is shown and the item
            // counts as handled.
            if (intent == null) {
               String text = getString(R.string.no_current_track);
               Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               handled = true;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent serviceIntent =
                  new Intent(audioService.getStopAction(), null, this,
                             audioService.getClass());
               startService(serviceIntent);
            }
            handled = true;
            break;
         case R.id.share:
            String description = "";
            // While the service is active, its now-playing text and current item uri describe what
            // is playing; otherwise the playlist's current item is described.
            if (audioService != null && audioService.isActive()) {
               // get the current playing item -- prefer metadata if available
               String text = audioService.getNowPlayingText();
               // The no_track placeholder is left out, so it never ends up in shared text.
               if (text != null && text.length() > 0 &&
                   !text.equals(getString(R.string.no_track))) {
                  description = getString(R.string.listening_to, text);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null) {
                  if (description.length() > 0) {
                     description += " ";
                  }
                  description += audioItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               description = describeItem(playlist.getCurrentItem());
            }
            // With nothing to describe, the message falls back to listening_to wrapped around the
            // app name.
            if (description.length() == 0) {
               String text = AppUtils.getAppName(this, themeColor);
               description = getString(R.string.listening_to, text);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            handled = true;
            break;
      }

      // Both the preferences and the go-to-current cases are launched here.
      if (intent != null) {
         startActivity(intent);
         handled = true;
      }

      return handled || super.onOptionsItemSelected(item);
   }
   /**
    * Applies a repeat mode to the bound service and the playlist, then persists it by enum name
    * under REPEAT_MODE in the SoundBoardActivity preference file. commit writes synchronously. A
    * toast appears only when a non-empty message is given.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageArg) {
      String toastMessage = toastMessageArg;
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences preferences =
         getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity",
                              MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      // only show a toast when a message is given
      if (toastMessage != null && toastMessage.length() > 0) {
         if (toastMessage != null && toastMessage.length() > 0) {
            // The toast is created once and reused, so each new message replaces the previous
            // text.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(toastMessage);
               toast.show();
            }
         }
      }
   }
   /**
    * Runs a context-menu action. The item id is the track index that onCreateItemContextMenu
    * passed to menu.add, and the group id selects the action. Handled groups return true; unknown
    * groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      // A -1 id means the item carries no track index, so the superclass gets the event.
      if (trackIndex != -1) {
         switch (item.getGroupId()) {
            // Groups 1 to 3 map to ringtone, notification and alarm. Each acts only while its
            // pending flag is set, and checks write-settings access first, opening the settings
            // screen when that access is missing.
            case 1:
               if (ringtonePermissionPending) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE,
                                               trackIndex);
                  } else {
                     requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE,
                                          trackIndex);
                  }
               }
               break;
            case 2:
               if (notificationPermissionPending) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION,
                                               trackIndex);
                  } else {
                     requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION,
                                          trackIndex);
                  }
               }
               break;
            case 3:
               if (alarmPermissionPending) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM,
                                               trackIndex);
                  } else {
                     requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM,
                                          trackIndex);
                  }
               }
               break;
            // Shares one track by building the same text as describeItem. A missing playlist or a
            // missing item gives an error toast instead of a share sheet.
            case 4:
               if (contextShareEnabled) {
                  int errorMessageId = 0;
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null) {
                        String description = describeItem(audioItem);
                        if (description.length() == 0) {
                           String text = AppUtils.getAppName(this, themeColor);
                           description = getString(R.string.listening_to, text);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                     } else {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                     }
                  } else {
                     errorMessageId = R.string.error_no_playlist;
                  }
                  if (errorMessageId != 0) {
                     String errorText = getString(errorMessageId);
                     int duration = Toast.LENGTH_LONG;
                     Toast.makeText(this, errorText, duration).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            // gettingTrackInfoItem must be set before showDialog, because onPrepareDialog reads it
            // to start the fetch.
            case 6:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     gettingTrackInfoItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            // Download and play: a play PendingIntent is handed to the cache service so that it
            // can start playback once the file is ready. Live streams and local items are skipped
            // because there is nothing to download.
            case 11: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(trackIndex);
                  if (selectedItem != null) {
                     boolean isDownloadable =
                        selectedItem.isRemote() &&
                        !selectedItem.type.isLiveStream();
                     if (isDownloadable) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                           buildPlayPendingIntent(this, playlist, trackIndex,
                                                  selectedItem.title, requestCode);
                        if (pendingIntent != null) {
                           // A bound cache service takes the request directly; otherwise a
                           // DOWNLOAD intent starts the service with the same uri, autoplay flag
                           // and play PendingIntent.
                           if (audioCacheService != null) {
                              audioCacheService.downloadFile(selectedItem.uri,
                                                             false,
                                                             true,
                                                             pendingIntent);
                           } else {
                              Intent downloadIntent =
                                 new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                              downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                                      selectedItem.uri);
                              downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
                                                      true);
                              downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                                                      pendingIntent);
                              startService(downloadIntent);
                           }
                           getAnalyticsEventName();
                           getActivityTitleForAnalytics();
                           Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY_AUDIO, "Podcast36258");
                        } else {
                           String text = getString(R.string.error_unable_to_start_audio_service);
                           int duration = Toast.LENGTH_LONG;
                           Toast.makeText(this, text, duration).show();
                        }
                     }
                  }
               }
               break;
            }
            // Download only: the same route as group 11, but without autoplay or a play
            // PendingIntent.
            case 12: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(trackIndex);
                  if (selectedItem != null) {
                     boolean isDownloadable =
                        selectedItem.isRemote() &&
                        !selectedItem.type.isLiveStream();
                     if (isDownloadable) {
                        if (audioCacheService != null) {
                           audioCacheService.downloadFile(selectedItem.uri,
                                                          false);
                        } else {
                           Intent downloadIntent =
                              new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
                           downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                                   selectedItem.uri);
                           downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
                                                   false);
                           startService(downloadIntent);
                        }
                     }
                  }
               }
               break;
            }
            // Cancelling needs the bound service; with none bound, nothing happens but the item is
            // still reported as handled.
            case 13:
               if (playlist != null && audioCacheService != null) {
                  AudioItem selectedItem = playlist.getItem(trackIndex);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;
            // Deletes the cached copy, through the bound service or else through a DELETE intent;
            // the DELETED broadcast that follows shows the toast.
            case 19: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(trackIndex);
                  if (selectedItem != null) {
                     Intent deleteIntent = null;
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                     } else {
                        deleteIntent =
                           new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                                      getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                              selectedItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            }
            // Groups 14 (stream) and 15 (play) both start the track through playTrack, which
            // resumes from saved cache progress when there is any.
            case 14:
            case 15: {
               playTrack(trackIndex);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY_AUDIO, "Podcast36258");
               break;
            }
            // Pause acts only on the track that the service is currently playing from this
            // playlist; any other index is ignored.
            case 16: {
               boolean handled = false;
               if (audioService != null && playlist != null) {
                  boolean isPlaying =
                     playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
                     handled = true;
                  }
                  if (handled) {
                     audioService.playerType = 2;
                     audioService.setCacheEnabled(true);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this,
                             audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            // Stop uses the same current-track check as pause.
            case 17: {
               boolean handled = false;
               if (audioService != null && playlist != null) {
                  boolean isPlaying =
                     playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
                     handled = true;
                  }
                  if (handled) {
                     audioService.playerType = 2;
                     audioService.setCacheEnabled(true);
                     Intent intent = new Intent(audioService.getStopAction(), null, this,
                             audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            // Rewind: for the track currently playing from this playlist, the service seeks to 0
            // and the saved progress is reset; for any other track, only the saved progress is
            // reset when the cache service is bound. The list is redrawn only if one of these
            // happened.
            case 18: {
               boolean handled = false;
               if (audioService != null && playlist != null) {
                  boolean isPlaying =
                     playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
                     handled = true;
                  }
                  if (handled) {
                     audioService.playerType = 2;
                     audioService.setCacheEnabled(true);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                     }
                  } else  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                     handled = true;
                  }
                  if (handled) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Unknown groups return here through the superclass, so the return true below is
            // reached only by handled groups.
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }
   /**
    * From Android M (API 23) changing system ringtones needs the per-app write-settings grant; on
    * older versions the manifest permission is enough, so the answer is true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }
   /**
    * Records the pending action and explains why the settings screen is needed. Confirming opens
    * the system write-settings page for this package, and the outcome returns through
    * onActivityResult with request code 50.
    */
   private void requestWriteSettings(int type, int itemIndex) {
      pendingPermissionType = type;
      pendingItemIndex = itemIndex;
      showChoiceDialog(getString(R.string.write_settings_permission_request),
                       new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                   Intent intent =
                                      new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                   // The package: uri makes the settings screen open on this app's
                                   // own toggle.
                                   intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                   startActivityForResult(intent,
                                                          REQUEST_WRITE_SETTINGS_PERMISSION);
                                   break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                   pendingPermissionType = -1;
                                   pendingItemIndex = -1;
                                   break;
                             }
                          }
                       },
                       new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                             pendingPermissionType = -1;
                             pendingItemIndex = -1;
                          }
                       });
   }
   /**
    * One listener serves both buttons and tells them apart by the which argument; cancelling with
    * back or an outside touch goes to cancelListener.
    */
   private void showChoiceDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }
   /**
    * Finishes a deferred ringtone action once storage permission is granted. pendingItemIndex
    * supplies the track because the callback carries only the request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      switch (requestCode) {
         case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
            // An empty grantResults array means the request was interrupted, so it counts as not
            // granted.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending state is cleared after every result, granted or not, including codes passed to
      // the superclass.
      pendingPermissionType = -1;
      pendingItemIndex = -1;
   }
   /**
    * The write-settings screen returns no useful result code, so access is checked again directly.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingItemIndex != -1) {
               // Re-entering setRingtoneWithPermission continues the chain with the
               // storage-permission check.
               setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
            }
         } else {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   /**
    * Validates the request and hands it to SetRingtoneService. The checks run in order: storage
    * mounted, playlist present, index valid, item not a live stream, and for the ringtone type a
    * phone radio present. Each failure shows its own toast.
    */
   private void setRingtoneFromItem(int trackIndex, int type) {
      boolean mounted = isExternalStorageMounted();
      if (mounted) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  String typeName = getRingtoneTypeName(type);
                  String text = getString(R.string.unable_to_set_live_stream, typeName);
                  int duration = Toast.LENGTH_LONG;
                  Toast.makeText(this, text, duration).show();
               } else {
                  boolean phoneService = hasPhoneService();
                  // Only the phone ringtone needs telephony; notification and alarm sounds are set
                  // on devices without a phone radio too.
                  if (phoneService || type != RingtoneManager.TYPE_RINGTONE) {
                     // The service receives the item, the playlist's folder and the
                     // RingtoneManager type; its outcome arrives as RINGTONE_SET or ERROR at
                     // SetRingtoneReceiver.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM",
                                     audioItem);
                     intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                                     playlist.folder);
                     intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                                     type);
                     startService(intent);
                  } else {
                     String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                     int duration = Toast.LENGTH_LONG;
                     Toast.makeText(this, text, duration).show();
                  }
               }
            } else {
               String text = getString(R.string.error_could_not_get_selected_item);
               int duration = Toast.LENGTH_LONG;
               Toast.makeText(this, text, duration).show();
            }
         } else {
            String text = getString(R.string.error_no_playlist);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, text, duration).show();
         }
      } else {
         String typeName = getRingtoneTypeName(type);
         String text = getString(R.string.unable_to_set_no_external_storage, typeName);
         int duration = Toast.LENGTH_LONG;
         Toast.makeText(this, text, duration).show();
      }
   }
   /**
    * Maps a RingtoneManager type to its display name for toasts; any other type throws
    * IllegalArgumentException, so callers may pass only these three.
    */
   private String getRingtoneTypeName(int type) {
      int resourceId = 0;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resourceId);
   }
   /**
    * Asks the manager service to rebuild the playlist from the resource arrays and save it
    * afterwards. The skeleton put in the static holder carries the id and modes but not tracks,
    * because addTracks is not called here. The result arrives as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Podcast36258_PlaylistManager.class);

      Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
      expander.id = "Podcast36258/podcast_playlist_13";
      expander.type = Playlist.PlaylistType.MANUAL;
      expander.shuffleMode = getPlaybackOrder();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.episodeClassName = "com.garvalix.alquranfull.quranmp3" +
                                       ".Podcast36258_Episode";
      // The manager reads this skeleton from its static holder, so it must be set before the
      // intent is sent.
      Podcast36258_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Podcast36258_track_files);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Podcast36258_track_titles);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Podcast36258_track_descriptions);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Podcast36258_track_types);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                      "Podcast36258_playlist.json");
      // The manager saves after expanding, which is why the EXPANDED handler does not call
      // savePlaylist.
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);
      startService(intent);

      // The spinner stops in the receiver on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
      startRefreshSpinner();
   }
   /**
    * With the menu item present the spinner is attached at once; otherwise the flag defers it
    * until onCreateOptionsMenu.
    */
   private void startRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }
   /**
    * Also clears the deferred flag, so a menu built later does not start a spinner for finished
    * work.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      startProgressWhenReady = false;
   }
   /**
    * Shows the current playlist: the adapter is created once and afterwards given the new playlist
    * and cache snapshot. It restores the saved scroll position and then tries any pending
    * autoplay.
    */
   private void setupList() {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         // The activity is passed three times, as context, click listener and context-menu
         // listener.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                     audioCacheService,
                                                     R.layout.podcast_list_row_podcast36258));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setCacheSnapshot(audioCacheService);
            }
         }
      }

      restoreListPosition();

      // Autoplay needs both the playlist and the bound service. If the service is not bound yet,
      // the flags are left for onServiceConnected.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay does not interrupt other playback. It runs only when the service is
            // stopped, or paused on a different playlist. For example, a service paused on this
            // same playlist keeps its state and autoPlayTrack is simply dropped.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isPlayingPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            boolean isPlayingPlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isPlayingPlaylist)) {
               playTrack(0);
            }
         } else {
            return;
         }
         autoPlayPending = false;
      }
   }
   /**
    * Picks the shuffle mode for new or reloaded playlists. order starts as SEQUENTIAL, so the null
    * check is not entered and every caller gets SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaybackOrder() {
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
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   /**
    * Scrolls to the index saved by saveListState, or to the top when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }
   /**
    * Stores the first fully visible row in activity-private preferences, with the playlist's
    * playback state name and current index when there is a playlist. NO_POSITION, which occurs
    * when no row is fully visible, is stored as 0.
    */
   private void saveListState() {
      int index = 0;
      if (layoutManager != null) {
         index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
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
    * When the screen comes back, an expandable playlist is refreshed according to the manager's
    * last status: EXPANDED re-expands it, and SAVED reloads it with the one-day age limit.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdLoader.onActivityRestart();
         PlaylistStatus status =
            Podcast36258_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
         }
      }
   }
   /**
    * Binds the playback service, starts and binds the cache service, and registers the local
    * receivers. Each step is guarded, so repeated onStart calls without onStop do not bind or
    * register twice.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         // START is sent only through bindService, which creates the service for the binding
         // without starting it as a started service.
         Intent intent =
            new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this,
                       AudioService.class);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection,
                     Context.BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound. BIND_IMPORTANT raises its priority to that of
      // this screen while bound.
      if (!audioCacheBound && !audioCacheStarted) {
         audioCacheStarted = true;
         Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
         startService(intent);
         bindService(intent, audioCacheConnection,
                     Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (audioCacheBound && audioCacheService != null) {
         // audio_cache.dat is selected and this screen's Podcast36258_cache.dat is merged into it;
         // the LOADED handler checks for these same two names.
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast36258_cache.dat");
      }

      // Each receiver is created and registered only when its field is null; onStop unregisters it
      // and nulls the field, which keeps registration one-to-one.
      if (audioCacheReceiver == null) {
         IntentFilter intentFilter =
            new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
         // The default category is added to each filter, matching the category the sending
         // services put on these broadcasts.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null) {
            localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
         }
      }
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter =
            new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter =
            new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter intentFilter =
            new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction(
            "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction(
            "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction(
            "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction(
            "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }
   }
   @Override
   public void onResume() {
      super.onResume();
   }
   @Override
   public void onPause () {
      super.onPause();
      // The list position is saved on every pause, so a later restoreListPosition finds the latest
      // row.
      saveListState();
      retainingInstance = false;
   }
   /**
    * Undoes onStart in order: persist the playlist, cancel the cache scan, unbind playback, detach
    * and save the cache, unbind the cache, unregister all receivers, drop view references and stop
    * the spinner.
    */
   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved unless the manager is already writing it.
      if (playlistExpandable && !Podcast36258_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // cancel(true) interrupts the background scan; onPostExecute will not refresh a cancelled
      // task.
      if (cacheStatusTask != null) {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      // The adapter drops its cache snapshot before the cache service is released, so rows are not
      // drawn from a service that is going away.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCacheSnapshot((CacheSnapshot) null);
      }
      // A save of the cache is requested before unbinding, while the service reference is still
      // set.
      AudioCacheService.requestSaveCache(this, audioCacheService);

      if (audioCacheBound) {
         unbindService(audioCacheConnection);
         audioCacheBound = false;
         audioCacheStarted = false;
         // The reference is nulled here, which CacheStatusTask guards against by copying it before
         // its loop.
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
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      stopRefreshSpinner();
   }
   /**
    * Hands the playlist to the manager through the static holder and asks it to write
    * Podcast36258_playlist.json; the manager answers with PLAYLIST_SAVED.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.SAVE",
                                 null, this,
                                 Podcast36258_PlaylistManager.class);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                      "Podcast36258_playlist.json");
      Podcast36258_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   @Override
   public void onDestroy() {
      // A fetch still running at destruction is cancelled, so that its listener does not post into
      // a dead screen.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }
   /**
    * Gives a freshly loaded playlist to the service while keeping its place in playback. When the
    * service plays a different playlist, nothing changes and the method returns early. Otherwise
    * the service's current track is located in the new list, first by item and then by uri. For
    * example, a service item "b.mp3" at position 5 of the new list makes 5 the current index. The
    * service's playback state is copied over as well.
    */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepareComparison();
            // When the service's playlist is identical to the screen's current one, the index
            // search is skipped and only the playback state is copied.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is trusted only if the item at that index is the one the
               // service is actually playing; -1 or a mismatch triggers the search in the new
               // list.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                      audioService.getCurrentItem())) {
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
               // An index not found in the new list (-1) leaves the new playlist's own current
               // index unchanged.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // The service is given the new playlist even when it had none before.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the service is playing this screen's playlist, so
         // events from another playlist never touch this list or the seek bar.
         boolean isPlayingPlaylist =  isPlayingPlaylist();
         if (isPlayingPlaylist) {
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
               intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
               intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

               RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
               // POSITION_CHANGED moves the seek bar and time label only when a seek bar exists; a
               // missing position reads as 0.
               if (seekBar != null) {
                  int position =
                     intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
               }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
               // Service errors are shown in the track title line, not as toasts.
               String message =
                  intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
               if (message != null) {
                  setStatusText(message);
               }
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
    * Reacts to the playlist manager's results. LOADED and EXPANDED replace the screen's playlist
    * from the static holder, reset its modes, sync it with the service and redraw. NOT_LOADED
    * falls back to expansion. ERROR stops the spinner only for an expansion failure.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Checked against the old playlist before the field is replaced. It is also true when
            // the service has no playlist at all, so an idle service receives the new list.
            boolean isPlayingPlaylist =
               (audioService != null) &&
               ((audioService.getPlaylist() == null) ||
                (audioService.getPlaylist().isSamePlaylist(playlist)));
            // A reloaded playlist always starts with repeat off and the default shuffle order,
            // whatever was saved.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist loadedPlaylist =
               Podcast36258_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);

               setupList();
               // The loaded list is written back with its reset modes and synced index.
               savePlaylist();
               if (isPlayingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         } else if ("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                       .equals(action)) {
            // No usable saved playlist exists, so it is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                       .equals(action)) {
            // The same handover as LOADED, but without savePlaylist, because the manager was told
            // to save after expanding.
            boolean isPlayingPlaylist =
               (audioService != null) &&
               ((audioService.getPlaylist() == null) ||
                (audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist loadedPlaylist =
               Podcast36258_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               setupList();
               if (isPlayingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // The spinner stops even when the holder returned no playlist.
            stopRefreshSpinner();
         } else if ("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_SAVED"
                       .equals(action)) {
         } else if ("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.ERROR"
                       .equals(action)) {
            String statusString =
               intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status =
                  PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   /**
    * On connect it takes the service instance from the binder and reconciles playlists. If the
    * service already has a non-empty list that is the same playlist, the screen adopts the
    * service's instance so that its index and state match; otherwise the service receives the
    * screen's list. A cache scan and any pending autoplay follow.
    */
   private ServiceConnection audioServiceConnection =
       new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName serviceName,
                                         IBinder service) {
             ServiceBinder binder = (ServiceBinder) service;
             // serviceBound is set before the playlist check, so the unbind in onStop happens even
             // when no playlist exists yet.
             audioService = (AudioService) binder.serviceRef.get();
             serviceBound = true;
             if (playlist != null) {
                if (audioService != null) {
                   Playlist currentPlaylist =
                      audioService.getPlaylist();
                   // An empty or missing service playlist counts as none, and the screen's list
                   // replaces it.
                   if (currentPlaylist != null && currentPlaylist.size() != 0) {
                      boolean playbackPositionChanged =
                         playlist.isSamePlaylist(currentPlaylist);
                      if (playbackPositionChanged) {
                         // Adopting the service's object means later index and mode changes on
                         // this screen reach the service directly.
                         playlist = currentPlaylist;
                         audioService.playerType = 2;
                         audioService.setCacheEnabled(true);
                         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                         if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                         }
                      }
                   } else {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 2;
                      audioService.setCacheEnabled(true);
                   }

                   // A fresh scan updates the cache states now that the player's current item is
                   // known.
                   cacheStatusTask = new CacheStatusTask();
                   if (cacheStatusTask != null) {
                      cacheStatusTask.execute();
                   }

                   // Autoplay is tried here too, because setupList may have run before the service
                   // was bound and could not play then. The same state rule as in setupList applies.
                   boolean canAutoPlay = audioService.isStopped() ||
                      (audioService.isPaused() &&
                       !playlist.isSamePlaylist(audioService.getPlaylist()));
                   if (autoPlayTrack >= 0) {
                      if (canAutoPlay) {
                         playTrack(autoPlayTrack);
                      }
                      autoPlayTrack = -1;
                      autoPlayPending = false;
                   } else if (autoPlayPending) {
                      if (canAutoPlay) {
                         playTrack(0);
                      }
                      autoPlayPending = false;
                   }
                }
             }

             // The menu is rebuilt so that go-to-current-track reflects the new service state.
             supportInvalidateOptionsMenu();
          }

          @Override
          public void onServiceDisconnected(ComponentName serviceName) {
             // Only the flag is cleared; audioService keeps its last reference until onDestroy.
             serviceBound = false;
          }
       };
   /**
    * On connect it selects and merges the cache files, enables caching on the service if it plays
    * this playlist, gives the adapter its snapshot and runs a cache scan. On disconnect it removes
    * the snapshot from the adapter.
    */
   private ServiceConnection audioCacheConnection =
       new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
             ServiceBinder binder = (ServiceBinder) service;
             audioCacheService =
                (AudioCacheService) binder.serviceRef.get();
             audioCacheBound = true;

             // These run before the adapter gets the snapshot; their completion is reported by the
             // LOADED broadcast, which triggers another scan.
             audioCacheService.selectFile("audio_cache.dat");
             audioCacheService.loadAndMerge("Podcast36258_cache.dat");

             if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                   audioService.setCacheEnabled(true);
                }
             }
             PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
             if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
             }
             cacheStatusTask = new CacheStatusTask();
             if (cacheStatusTask != null) {
                cacheStatusTask.execute();
             }
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
             // audioCacheStarted is left set, so onStart will not start the service again until
             // onStop resets it.
             audioCacheBound = false;

             selectedItem = null;

             PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
             if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
             }
          }
       };

   /**
    * Builds the per-track menu. Each entry uses the action as its group id and the track index as
    * its item id, which is how onContextItemSelected decodes it. Download, stream and playback
    * entries depend on the cache state and need a bound cache service; track info, and share when
    * enabled, are always added.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
      if (playlist != null && playlist.isValidIndex(itemIndex)) {
         AudioItem item = playlist.getItem(itemIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (audioCacheService != null) {
            // This branch covers remote tracks with no local or cached copy; the other branch
            // covers local or cached ones.
            if (item != null &&
                item.isRemote() &&
                !item.isLocal() &&
                !audioCacheService.isCached(item.uri)) {
               if (downloadMenuEnabled) {
                  String fileUri = item.uri;
                  boolean isDownloadable = false;
                  if (audioCacheService != null) {
                     CacheItem.CacheState status =
                        audioCacheService.getStatus(fileUri);
                     // Download entries appear only when the track is not queued, downloading,
                     // downloaded or playing; download-and-play is also left out while the track
                     // is streaming.
                     if (status != CacheItem.CacheState.QUEUED &&
                         status != CacheItem.CacheState.DOWNLOADING &&
                         status != CacheItem.CacheState.DOWNLOADED &&
                         status != CacheItem.CacheState.PLAYING) {
                        isDownloadable = true;
                     }
                  }
                  if (isDownloadable) {
                     if (audioCacheService.getStatus(item.uri) !=
                         CacheItem.CacheState.STREAMING) {
                        menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                  }
               }
               String fileUri = item.uri;
               boolean isTrackDownloading = false;
               if (audioCacheService != null) {
                  CacheItem.CacheState status =
                     audioCacheService.getStatus(fileUri);
                  if (status == CacheItem.CacheState.DOWNLOADING) {
                     isTrackDownloading = true;
                  }
               }
               // Cancel appears only while the cache reports DOWNLOADING.
               if (isTrackDownloading) {
                  menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
               }
               String fileUri2 = item.uri;
               boolean isStreamable = false;
               if (audioCacheService != null) {
                  CacheItem.CacheState status =
                     audioCacheService.getStatus(fileUri2);
                  // Stream appears when the track is not already streaming, downloading,
                  // downloaded or playing.
                  if (status != CacheItem.CacheState.STREAMING &&
                      status != CacheItem.CacheState.DOWNLOADING &&
                      status != CacheItem.CacheState.DOWNLOADED &&
                      status != CacheItem.CacheState.PLAYING) {
                     isStreamable = true;
                  }
               }
               if (isStreamable) {
                  menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
               }
               // Playback controls count as playable only for the service's current track of this
               // same playlist.
               boolean isPlayable =
                  audioService != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemIndex);
               if (isPlayable && audioService.isPlaying()) {
                  menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
               }
               // Stop appears while playing or paused, and rewind appears only with a position
               // past 0. For any other track, rewind appears when the cache holds saved progress
               // above 0.
               if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                  menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                  }
               } else if (audioCacheService.getProgress(item.uri) > 0) {
                  menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
               }
            } else {
               boolean isPlayable =
                  audioService != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemIndex);
               // This branch reads the state from the playlist's playbackState, which
               // syncPlaylistWithService copies from the service, not from the service directly.
               AudioService.PlaybackState state = playlist.playbackState;
               // Play is offered unless this exact track is currently playing.
               if (!isPlayable || state != AudioService.PlaybackState.Playing) {
                  menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
               }
               if (isPlayable) {
                  if (state == AudioService.PlaybackState.Playing
                      || state == AudioService.PlaybackState.Preparing) {
                     menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                  }
                  // Stop is offered in every state except Stopped, so a paused or preparing track
                  // can also be stopped.
                  if (state != AudioService.PlaybackState.Stopped) {
                     menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                  }
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                  }
               } else if (audioCacheService.getProgress(item.uri) > 0) {
                  menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
               }
               // Delete appears only for a track the cache currently holds.
               if (item != null && audioCacheService.isCached(item.uri)) {
                  menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
               }
            }
         }
         menu.add(6, itemIndex, 0, R.string.track_info);
         if (contextShareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Go-to-current-track is visible only while the service plays this playlist and a current
      // index exists; otherwise it is hidden rather than disabled.
      MenuItem enabled = menu.findItem(R.id.goto_current_track);
      if (enabled != null) {
         boolean visible = false;
         if (playlist != null && audioService != null) {
            boolean isPlayingPlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            if (isPlayingPlaylist && currentTrack != -1) {
               visible = true;
            }
         }
         enabled.setVisible(visible);
      }

      return super.onPrepareOptionsMenu(menu);
   }
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   private boolean isPlayingPlaylist() {
      // True only when the service is bound, a playlist exists and the service's playlist is the
      // same one.
      return (audioService != null) &&
             (playlist != null) &&
             (playlist.isSamePlaylist(audioService.getPlaylist()));
   }
   private boolean hasPhoneService() {
      TelephonyManager teleMgr =
         (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
      // blocks ringtone setting.
      return ((teleMgr == null) ||
              (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      // Only the MEDIA_MOUNTED state counts; read-only and other states are treated as
      // unavailable.
      return Environment.MEDIA_MOUNTED.equals(state);
   }
   private boolean cacheFileExists(String fileName) {
      // The field is copied first because onStop can null it while a background scan calls this.
      AudioCacheService audioCacheService = this.audioCacheService;
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
             new File(audioCacheService.getFilePath(fileName)).exists();
   }
   /**
    * Reacts to cache events: status changes and reloads of either cache file redraw the list,
    * reloads also start a new scan, a deletion of a track in this playlist shows a toast, and an
    * error message is shown as a toast.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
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
            String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (filename != null && filename.length() > 0 && (playlist != null)) {
               playlist.indexOfUri(filename);
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (filename != null && filename.length() > 0 && (playlist != null)) {
               // The toast appears only when the deleted uri belongs to this playlist.
               int index = playlist.indexOfUri(filename);
               if (index != -1) {
                  String text = getString(R.string.downloaded_file_deleted);
                  Toast.makeText(Podcast36258.this, text, Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
            // Only the two files this screen selects and merges trigger a rescan.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36258_cache.dat"))) {
               cacheStatusTask = new CacheStatusTask();
               if (cacheStatusTask != null) {
                  cacheStatusTask.execute();
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
            // Errors without a message produce no toast.
            if (message != null && message.length() > 0) {
               Toast.makeText(Podcast36258.this, message, Toast.LENGTH_LONG).show();
            }
         }
      }
   }
   /**
    * Opens the episode screen for the tapped track; negative indices are ignored.
    */
   @Override
   public void onItemClick(int trackIndex) {
      if (trackIndex < 0) {
         return;
      }

      Intent intent = new Intent(this, Podcast36258_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", trackIndex);

      // The episode screen reads the playlist from the manager's static holder.
      Podcast36258_PlaylistManager.setCurrentPlaylist(playlist);

      // The launch waits for AdLoader to finish any interstitial before EpisodeLauncher starts the
      // intent.
      AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
   }
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   @Override
   protected void onUserLeaveHint() {
   }
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }
   @Override
   protected void onToolbarSwatchReady(int color, int rgb) {
      // -1 means no color was extracted, and the previous value is kept.
      if (color != -1) {
         toolbarColor = color;
      }
   }
   /**
    * Reconciles cache entries with the files on disk and with the player's state, off the main
    * thread. Pinned entries whose file is gone are unpinned. Downloaded entries are pinned if
    * their file exists, or reset to NONE if not. Queued downloads are re-requested, and stale
    * PLAYING or STREAMING marks become STOPPED. Returns whether anything changed so that
    * onPostExecute can redraw.
    */
   final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
      public CacheStatusTask() {}

      @Override
      protected Boolean doInBackground(Void... voids) {
         // Read once, because onStop clears the field while this pass may still be running.
         final AudioCacheService audioCacheService = Podcast36258.this.audioCacheService;
         boolean cacheChanged = false;
         // Without the cache service nothing is checked and the result is false.
         if (playlist != null && audioCacheService != null) {
            // Both flags come from StorageUtils.isStorageAvailable(). The first gates the
            // file-existence checks and the second gates re-queueing QUEUED downloads.
            boolean canAccessExternalStorage = StorageUtils.isStorageAvailable();
            boolean isExternalStoragePersistent = StorageUtils.isStorageAvailable();

            if (audioService != null) {
               AudioItem currentItem = null;
               boolean isPlayingPlaylist =
                  playlist.isSamePlaylist(audioService.getPlaylist());
               // When another playlist is playing, the current item is AudioItem.empty(), and each
               // isSameAs test below is made against it instead of a real track.
               if (isPlayingPlaylist) {
                  currentItem = audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int count = playlist.size();
               for (int i = 0; i < count; i++) {
                  // Cancellation is checked once per track, so onStop's cancel ends the scan at
                  // the next item.
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String trackUri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     // Tracks with no cache entry skip the file checks but can still be marked as
                     // playing or paused below.
                     if (audioCacheService.containsItem(trackUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(trackUri);
                        // A pinned entry must still have its file; storage that cannot be accessed
                        // counts as missing, so such entries are unpinned.
                        if (cacheItem.pinned) {
                           // check that the file is still there
                           if (!(canAccessExternalStorage &&
                                 cacheFileExists(cacheItem.fileName))) {
                              audioCacheService.setPinned(trackUri, false);
                              cacheChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // check that the file is still there
                           if (canAccessExternalStorage &&
                               cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setPinned(trackUri, true);
                           } else {
                              // the cache file is gone, reset the state
                              audioCacheService.setStatus(trackUri,
                                                          CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued remote, non-live tracks are requested again, so downloads queued
                        // before the service restarted resume.
                        if (isExternalStoragePersistent &&
                            state == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              audioCacheService.downloadFile(item.uri, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                   (!isPlayingPlaylist || !isCurrentItem)) {
                           // PLAYING or STREAMING marks on any track that is not the service's
                           // current one are stale and become STOPPED.
                           audioCacheService.setStatus(trackUri,
                                                       CacheItem.CacheState.STOPPED);
                           cacheChanged = true;
                        }
                     }

                     // The current track's mark follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and unchanged while stopped.
                     if (isPlayingPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setStatus(trackUri,
                                                          CacheItem.CacheState.STREAMING);
                           } else {
                              audioCacheService.setStatus(trackUri,
                                                          CacheItem.CacheState.PLAYING);
                           }
                           cacheChanged = true;
                        } else if (audioService.isPaused()) {
                           audioCacheService.setStatus(trackUri,
                                                       CacheItem.CacheState.PAUSED);
                           cacheChanged = true;
                        }
                     }
                  }
               }
            } else {
               // With no playback service only the file checks run, because no track can be
               // current.
               int count = playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String trackUri = item.uri;
                     if (audioCacheService.containsItem(trackUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(trackUri);
                        if (cacheItem.pinned) {
                           if (!(canAccessExternalStorage &&
                                 cacheFileExists(cacheItem.fileName))) {
                              audioCacheService.setPinned(trackUri, false);
                              cacheChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // check that the file is still there
                           if (canAccessExternalStorage &&
                               cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setPinned(trackUri, true);
                           } else {
                              audioCacheService.setStatus(trackUri,
                                                          CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService cache = audioCacheService;
         }
         return cacheChanged;
      }
      @Override
      protected void onCancelled() {}

      @Override
      protected void onPostExecute(Boolean cacheChanged) {
         // A cancelled or unchanged scan leaves the list alone; otherwise every row is redrawn.
         if (!isCancelled() && cacheChanged) {
            if (recyclerView != null) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
   /**
    * Handles the transport buttons and the shuffle and repeat indicators. Previous and next go to
    * the service when it plays this playlist, and otherwise only move the playlist's cursor and
    * redraw.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands the screen's playlist to the service first, so the index sent refers
               // to this list.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent intent =
                  new Intent(audioService.getPlayAction(), null, this,
                             audioService.getClass());
               // With no playlist the index sent is 0; otherwise it is the playlist's current
               // index, which may be -1 when no track is selected.
               int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY_AUDIO, "Podcast36258");
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this,
                       audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                       audioService.getClass());
               startService(serviceIntent);
            }
         } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                                 null, this,
                                                 audioService.getClass());
               startService(serviceIntent);
            } else {
               // When this playlist is not playing, previous moves only the local cursor and
               // redraws, without starting playback.
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  String text = getString(R.string.error_no_playlist);
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getNextAction(),
                                                 null, this,
                                                 audioService.getClass());
               startService(serviceIntent);
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  String text = getString(R.string.error_no_playlist);
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String message;
            // Toggles shuffle: from SEQUENTIAL the mode becomes SHUFFLE with the "shuffle is on"
            // message, and from any other mode it becomes SEQUENTIAL. With no playlist the
            // starting mode comes from getPlaybackOrder.
            if (((playlist != null) ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               message = getString(R.string.audio_shuffle_is_on);
            } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
               playlist.shuffleMode = shuffleMode;
            }
            // The service's playlist object is changed too, so the order takes effect in the
            // current session.
            if (isPlayingPlaylist()) {
               audioService.getPlaylist().shuffleMode = shuffleMode;
            }
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // toast. With no playlist the mode read is OFF, so a tap sets ONE_TRACK on the service
            // and in preferences.
            Playlist.RepeatMode repeatMode =
               (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   /**
    * Saves the track info dialog, fetch, menu and status state that onCreate reads back; each key
    * here must match the one read there.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (gettingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live dialog at save time and written only while the
      // dialog is showing; otherwise the bundle has no scroll entry and onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView =
            trackInfoView.findViewById(R.id.scrollview);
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
      outState.putBoolean("StartProgressWhenActionReady",
                          startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   /**
    * Fills the dialogs before they appear. The info dialog gets its title and one section per
    * non-empty field. The progress dialog starts the matching metadata fetch for
    * gettingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
      if (dialogId == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView =
               (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // An empty or null title shows the track_has_no_title text instead.
               textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading =
               trackInfoView.findViewById(R.id.artist_heading);
            View line =
               trackInfoView.findViewById(R.id.artist_line);
            textView =
               (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when its value is
            // non-empty, and set to GONE together otherwise, so empty sections leave no gap. The
            // same pattern repeats for album, year, stream details and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading =
               trackInfoView.findViewById(R.id.album_heading);
            line =
               trackInfoView.findViewById(R.id.album_line);
            textView =
               (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading =
               trackInfoView.findViewById(R.id.year_heading);
            line =
               trackInfoView.findViewById(R.id.year_line);
            textView =
               (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading =
               trackInfoView.findViewById(R.id.shoutcast_heading);
            line =
               trackInfoView.findViewById(R.id.shoutcast_line);
            textView =
               (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading =
               trackInfoView.findViewById(R.id.description_heading);
            line =
               trackInfoView.findViewById(R.id.description_line);
            textView =
               (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // The saved scroll is applied in a posted runnable, after the dialog's layout
                  // has run, because scrolling before layout has no content height to scroll
                  // within.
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
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
         // The item is taken from the field, which the context menu or a restored bundle sets
         // before this dialog is shown.
         final AudioItem item = gettingTrackInfoItem;
         if (item != null) {
            // Live streams get their metadata from a download of the stream uri; files get tag
            // info from an asset or from a stream reader.
            if (item.type.isLiveStream()) {
               // A uri equal to lastBadHtml skips the download and shows the dialog with an empty
               // result.
               if (isNewBadHtml(item.uri)) {
                  gettingTrackInfoItem = item;
                  Downloader downloader = new Downloader(new Podcast36258TrackDownloadListener(this, item));
                  trackInfoTask = downloader;
                  downloader.execute(item.uri);
               } else {
                  showTrackInfo(item, DownloadResult.empty());
               }
            } else {
               gettingTrackInfoItem = item;
               TrackInfoListener trackInfoListener = new Podcast36258TrackInfoListener(this, item);
               // Asset tracks are opened from the app's assets, under the playlist folder when
               // there is one. For example, folder "audio" and uri "01.mp3" give "audio/01.mp3",
               // and a null or empty folder gives "01.mp3".
               if (item.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                  trackInfoTask = assetInfoTask;
                  try {
                     String filename = item.uri;
                     String parentFolder = playlist.folder;
                     String path = filename;
                     if (parentFolder != null && !"".equals(parentFolder)) {
                        path = parentFolder + "/" + path;
                     }
                     AssetFileDescriptor fd = getAssets().openFd(path);
                     assetInfoTask.execute(fd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     // If the asset cannot be opened, the fetch state is cleared and the info
                     // dialog is still shown, posted to the handler and built from the item alone.
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Podcast36258ShowTrackInfoTask(this, item));
                     }
                  }
               } else {
                  // Non-asset files are read by StreamInfoTask from their uri.
                  StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                  trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(item.uri);
               }
            }
         } else {
            // Nothing to fetch, so the progress dialog is removed with an error toast on a later
            // handler pass rather than during its own preparation.
            if (handler != null) {
               handler.post(new Podcast36258ErrorRunnable(this));
            }
         }
      }
   }
   /** Drops the finished fetch, so a late cancel cannot act on it. */
   void hideTrackInfoLoading() {
      // Cleared together so the progress dialog's cancel listener finds no task.
      trackInfoTask = null;
      gettingTrackInfoItem = null;
   }

   /** The info dialog that is about to show starts scrolled to the top. */
   void refreshTrackInfoViews() {
      trackInfoScrollY = 0;
   }

   /**
    * Ends a fetch and shows the info dialog. The fetch state is cleared at once; the dialog swap
    * is posted to the handler so that it runs on the main thread even when called from a fetch
    * callback.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      trackInfoTask = null;
      gettingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed, not only dismissed, so the next request builds a
               // fresh one through onCreateDialog.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // A missing or empty result gives a title-only dialog with an empty stream section.
               if (result != null && result != DownloadResult.empty()) {
                  String newline = System.getProperty("line.separator");
                  // A non-empty song title is added below the track title, separated by a blank
                  // line built from the platform line separator.
                  trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title +
                                                                          newline +
                                                                          newline +
                                                                          result.getSongTitle()) : item.title;
                  // Stream details are five lines: status (offline when status is 0, online
                  // otherwise), current and unique listeners, peak listeners, maximum listeners
                  // and bitrate.
                  trackInfoShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                       newline +
                                       getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                       newline +
                                       getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                       newline +
                                       getString(R.string.metadata_max_listeners, result.maxListeners) +
                                       newline +
                                       getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked, so their sections are hidden in
               // onPrepareDialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new dialog always opens at the top, whatever scroll the previous one had.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewBadHtml(item.uri);
            }
         });
      }
   }
   /**
    * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
    * non-null uri counts as new.
    */
   private boolean isNewBadHtml(String html) {
      return (html != null) && !html.equals(lastBadHtml);
   }
   /**
    * Creates each dialog once per id; onPrepareDialog fills it on every show, and removeDialog
    * forces a rebuild.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;

      switch (dialogId) {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            trackInfoView =
               LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      // Both the OK button and cancelling clear showingTrackInfo, so the dialog is
                      // not restored after recreation.
                      showingTrackInfo = false;
                   }
                })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                   }
                })
               .create();

            break;
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog.
            // When no task exists, nothing is done, and the dialog closes as a normal cancel.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      gettingTrackInfoItem = null;
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                   }
                }
             });
            break;
         }
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }
      return dialog;
   }
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // The flag is set before the base class builds the retained object and is cleared again in
      // onPause.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   private static String getAnalyticsEventName() {
      // Gives "podcast_event" from the lower-cased EVENT_CATEGORY.
      return EVENT_CATEGORY.toLowerCase() + "_event";
   }
}
