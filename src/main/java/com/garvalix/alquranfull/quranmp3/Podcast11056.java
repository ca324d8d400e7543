/*
 * Shows a podcast playlist in a RecyclerView and drives its playback, downloads and track details
 * through three services. AudioService plays the audio, AudioCacheService downloads files and
 * keeps a cache state for each URI, and Podcast11056_PlaylistManager loads, expands and saves the
 * playlist JSON. Commands go out as intents or as direct calls on the bound service objects.
 * Results come back as local broadcasts, which the inner receivers turn into adapter refreshes.
 * onStart binds both services and registers the receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so the service fields may be null outside that window.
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
 * Serves as the click listener for the player buttons and as PlaylistAdapter's item-click and
 * context-menu listener. refreshList passes this activity into the adapter for all of those roles.
 */
public class Podcast11056 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Theme color: used when sharing the activity title
	int themeColor = -1;
	
	// Receivers
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Each receiver field is created and registered in onStart only while it is null, then
	 * unregistered and nulled in onStop. As a result, each receiver is registered at most once per
	 * start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate. All four receivers are registered through this local manager, so they hear
	 * only broadcasts sent through LocalBroadcastManager inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	
	// Permission request code
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, holds a pending ringtone request across the
	 * asynchronous permission prompt and the system settings round trip. A value of -1 in both
	 * means nothing is pending, and the prompt outcomes reset both to -1.
	 */
	private int permissionTrackIndex = -1;
	
	// Controls
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListState and restoreScrollPosition to persist the first fully visible row
	 * across visits.
	 */
	protected LinearLayoutManager layoutManager;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	// Playlist state
	private Playlist playlist;
	/**
	 * Parks a refresh-spinner request made before the options menu exists. onCreateOptionsMenu
	 * applies it once refreshMenuItem is found, and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether. onCreate sets it
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is loaded or expanded by the playlist manager instead of built
	 * directly from resource arrays. It gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	
	// Audio Cache Service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * cacheStarted marks that start and bind were already issued in onStart, so a second onStart
	 * before the connection callback does not bind again. onStop clears it only when the
	 * connection had completed and was unbound.
	 */
	private boolean cacheStarted;
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheSnapshot;
	
	// Audio Service
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Blocks a second bindService call while a bind is in flight. playTrack also sets it when it
	 * binds, and onStop clears it after unbinding.
	 */
	private boolean audioBindRequested = false;

	// Download and playback preparation for display info
	TrackInfoTask metadataTask;
	/**
	 * Checked against a stream URI by isNewBadHtml, and saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;


	// Refresh button
	private MenuItem refreshMenuItem;

	/**
	 * Swaps the refresh item's icon for the refresh_progress layout as an action view. If the menu
	 * has not been created yet, the request is parked in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the action view brings back the plain refresh icon. The parked flag is cleared even
	 * when there is no menu item, so that a menu created later does not start a spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}
	
	// Flags for showing various other UI componentes
	private boolean canSetRingtone = false;
	/**
	 * The three set-as flags gate the matching context-menu groups in onContextItemSelected.
	 * canShare gates the share menu entry and its handler, and showShareAction decides whether the
	 * toolbar share item is kept.
	 */
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;	
	
	// Track info task activities
	boolean showingTrackInfo;
	/**
	 * prepareTrackInfo fills the track-info fields, and onPrepareDialog reads them for dialog 2.
	 * They are saved and restored with the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Holds the item whose details are being fetched. It is set before showDialog(3) and cleared
	 * when that fetch finishes, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info ScrollView. It is reset to 0 for each new info dialog and
	 * restored after recreation.
	 */
	int trackInfoScrollY;

	// Auto-resume playback
	private int pendingAutoPlayTrack = -1;
	/**
	 * pendingAutoPlayTrack comes from the launching intent's AutoPlayTrack extra. Whichever runs
	 * first with both a playlist and a service, refreshList or the audio connection, consumes it
	 * and resets both values.
	 */
	private boolean autoPlayPending;
	
	// Blinking playback position when paused
	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView between shown and hidden. Because blinkVisible starts false,
	 * the first tick hides the view and sets the flag to true.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Playlist playback
	private int unsetMarkerX = -536870913;
	private int unsetMarkerY = -536870913;

	// Status
	private String statusText;
	
	// Toasts
	private Toast toast = null;
		
	// Toolbar
	private int toolbarSwatch;
	
	// Orientation
	private int initialRotation = -1;
	
	// Retaining non-configuration instance state
	private boolean retainingInstance;
	
	/**
	 * Created while the activity is constructed on its main thread, so runnables posted from
	 * prepareTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	
	// Checks whether the parent activity is reachable
	private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();
	
	// Whether download options are offered in the track menu
	private static boolean downloadMenuEnabled = true;

	
	/**
	 * Wraps the play intent as a service PendingIntent. Callers pass a fresh request code, because
	 * intents that differ only in extras would otherwise map to the same PendingIntent.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int from_widget_flag)
	{
		Intent i = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, from_widget_flag, i, 0);		
	}

	/**
	 * Builds the play command for AudioService with player type 2 and this playlist's id. It also
	 * carries a pending load intent for Podcast11056_playlist.json, with its own request code from
	 * RequestCodes.
	 */
	private static Intent createPlayIntent(Context c, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, c, AudioService.class);

		i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		// Lets AudioService know which playlist manager this play request belongs to, alongside
		// the playlist id when one is given.
		i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11056_PlaylistManager.getActionPrefix());

		if (trackTitle != null && !trackTitle.isEmpty())
			i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
		
		Intent loadIntent = Podcast11056_PlaylistManager.createLoadIntent(c, "Podcast11056_playlist.json");
		// A new request code on each call keeps this load PendingIntent apart from earlier ones,
		// since extras alone do not distinguish PendingIntents.
		PendingIntent pi = PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0);
		
		i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pi);
		
		return i;
	}

	/**
	 * Builds the sharable text: the title, then any album, artist and date in parentheses, then
	 * the URI, all wrapped by R.string.listening_to. For example, title "Intro", album "A", artist
	 * "B", no date and uri "u" give "Intro (A, B) u".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String text = "";
			String album = "";
			String shoutcast = "";
			String date = "";
			String itemTitle = item.title;
			// An item without a title contributes only its URI, with no parentheses. A null item
			// leaves result empty, and it still goes through the listening_to format.
			if (itemTitle == null || itemTitle.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
			else
			{
				text = itemTitle;
				album = item.album;
				shoutcast = item.artist;
				date = item.date;
				boolean hasAlbum = album != null
						&& album.length() > 0;
				boolean hasShoutcast = shoutcast != null
						&& shoutcast.length() > 0;
				boolean hasDate = date != null
						&& date.length() > 0;
				// The parenthetical is written only when at least one of the three parts is
				// non-empty, and commas appear only between parts that are present.
				if (hasAlbum || hasShoutcast || hasDate)
				{
					text += " (";
					
					if (hasAlbum)
					{
						text += album;
						if (hasShoutcast)
							text += ", " + shoutcast;
						if (hasDate)
						{
							// Dates are parsed from the item's string and formatted for the user's
							// locale with DATE_FLAGS. The same steps repeat in all three branches.
							Date dateForDate = DateParser.parse(date);
							text += ", " + DateUtils.formatDateTime(this, dateForDate.getTime(), DATE_FLAGS);
						}
					}
					else if (hasShoutcast)
					{
						text += shoutcast;
						if (hasDate)
						{
							Date dateForDate = DateParser.parse(date);
							text += ", " + DateUtils.formatDateTime(this, dateForDate.getTime(), DATE_FLAGS);
						}
					}
					else if (hasDate)
					{
						Date dateForDate = DateParser.parse(date);
						text += DateUtils.formatDateTime(this, dateForDate.getTime(), DATE_FLAGS);
					}
					
					text += ")";
				}
				// The URI always follows the title part, separated by a single space when there is
				// text before it.
				if (text.length() > 0)
					text += " ";
				text += item.uri;
			}
			result = text;
		}
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Abbreviated names with the date shown. Only buildNowPlayingText uses these flags.
	 */
	private int DATE_FLAGS = DateUtils.FORMAT_ABBREV_ALL 
			| DateUtils.FORMAT_SHOW_DATE;
	
	// Audio Cache Service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache-service broadcasts. Status changes and loaded cache files redraw the
		 * list, deletions of a track in this playlist show a toast, and error messages are shown
		 * as toasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAudioCacheEnabled();
			String action = intent.getAction();
			// If status change, toggle download button and other actions for the passed-in status
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The adapter reads cache states when it binds rows, so a full redraw is enough to
				// show the new status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					 "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null)
				{
					if (uri.length() > 0 && playlist != null)
					{
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null)
				{
					if (uri.length() > 0)
					{
						if (playlist != null && playlist.indexOfUri(uri) != -1)
							Toast.makeText(Podcast11056.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null)
				{
					// Only loads of the two file names that onServiceConnected and onStart pass to
					// the cache service trigger a resync. Loads of other playlists' cache files
					// are ignored.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11056_cache.dat"))
					{
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty or missing messages are not shown.
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast11056.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	// Audio Service receiver
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the bound service is playing this same playlist. This
		 * keeps playback from another screen from moving this screen's status or list.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{	
				String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Get the position in milliseconds and update the seek bar
					int positionMillis = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					// The position arrives in milliseconds, and formatTime turns it into the time
					// label shown next to the seek bar.
					seekBar.setProgress(positionMillis);
					setCurrentTimeText(formatTime(positionMillis));
				}
				else
				{
					refreshPlayerControls();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				refreshNowPlayingText();
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Service errors replace the track-title text. setStatusText also stores the
					// text, so it survives recreation.
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	// Ringtone service receiver
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action))
			{	
			}
		}
	}
	
	// Playlist manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
		 * field, gets default repeat and shuffle modes, is synced with the player and redrawn.
		 * PLAYLIST_NOT_LOADED falls back to expanding from resources, and expansion errors stop
		 * the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, because it compares the service's
				// playlist with the old one. It is also true when the service has no playlist yet.
				boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// A loaded playlist always starts with repeat OFF and with the playback order from
				// getPlaybackOrder, whatever was stored in the file.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Podcast11056_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
			    	// Called before refreshList, so that the new playlist already carries the
			    	// current index and playback state taken over from the service.
			    	syncServicePlaylist(playlist);

					refreshList();
			    	// Writes the freshly loaded playlist straight back through the manager.
			    	savePlaylist();
			    	
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					restorePlaybackState();
					refreshPlayerControls();
					isAudioCacheEnabled();
				
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load the playlist if prompted to do so
				expandPlaylist();
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Mirrors the loaded branch without the save, because expansion was requested with
				// SAVE_AFTER_EXPANDING.
				boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// If the playlist was expanded, go ahead and cause the list adapter to refresh
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Podcast11056_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
			    	syncServicePlaylist(playlist);
					refreshList();

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAudioCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				
				// Stop the list refresher
				stopRefreshProgress();
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No special handling when the playlist is saved
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not a
					// constant name. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
					switch (pStatus)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Audio Cache Service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The binder is expected to be this app's ServiceBinder. The service is held through
        // serviceRef. After the two cache files are selected, the player gets caching enabled when
        // it plays this playlist, and the adapter gets the service as its snapshot. A sync then
        // reconciles the row states.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Assumes the binder is this app's ServiceBinder for AudioCacheService.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// These two file names are the ones the cache receiver's LOADED branch checks for
			// before resyncing.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11056_cache.dat");
			isAudioCacheEnabled();
			
			if (audioService != null)
			{
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setCacheEnabled(true);
			}

			// The adapter can be absent if no playlist has been shown yet. refreshList later
			// passes the service to the adapter it creates.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSnapshot(audioCacheService);
			
			// Once this is bound, determine the status/progress of these items
	    	startCacheSync();
        }

        // Runs only when the cache service process dies unexpectedly. The adapter loses its
        // snapshot, so rows stop showing cache states until the next bind.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
			cacheBound = false;

			cacheSnapshot = null;
			isAudioCacheEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSnapshot(null);
			}
        }
    };
	
	
	/** Audio Cache task that synchronizes the cache state of the playlist items
	 *  with the downloaded files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	public CacheSyncTask()
    	{
    	}
    	
		/**
		 * Returns true when any cache state was changed, so that onPostExecute redraws the list.
		 * When neither a playlist nor a cache service is available, it returns false without
		 * touching anything.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refreshList = false;
			// The fields can be nulled or replaced on the UI thread, so this pass works on the
			// objects it starts with.
			final Playlist playlist = Podcast11056.this.playlist;
			final AudioCacheService audioCacheService = Podcast11056.this.audioCacheService;
			final AudioService audioService = Podcast11056.this.audioService;
    		if (playlist != null && audioCacheService != null)
    		{
    			// Both flags come from the same storage check. Without storage, no file is treated
    			// as present and no queued item is handed to the downloader.
    			boolean externalStorageMounted = StorageUtils.isStorageAvailable();
    			boolean downloadQueueEnabled = StorageUtils.isStorageAvailable();
    			if (audioService != null)
    			{
    				// When the service plays another playlist, currentItem is AudioItem.empty()
    				// rather than that playlist's item, so isCurrent is compared against that
    				// empty value.
    				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    				AudioItem currentItem = hasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
    				int items = playlist.size();
    				// The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
    				// between items.
    				for (int i = 0; i < items && !isCancelled(); i++)
    				{
    					AudioItem audioItem = playlist.getItem(i);
    					if (audioItem != null)
    					{
	    					String audioUri = audioItem.uri;
	    					boolean isCurrent = audioItem.isSameAs(currentItem);
	    					if (audioCacheService.containsItem(audioUri))
	    					{
	    						CacheItem cacheItem = audioCacheService.getItem(audioUri);
	    						// Pinned entries are unpinned when their file is gone or storage
	    						// is missing. For example, a pinned item whose file was deleted
	    						// outside the app becomes unpinned and triggers a redraw.
	    						if (cacheItem.pinned)
	    						{
	    							if (!(externalStorageMounted && cachedFileExists(cacheItem.fileName)))
	    							{
	    								audioCacheService.setPinned(audioUri, false);
	    								refreshList = true;
	    							}
	    						}
	    						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	    						{
	    							if (externalStorageMounted && cachedFileExists(cacheItem.fileName))
	    							{
	    								audioCacheService.setPinned(audioUri, true);
	    							}
	    							else
	    							{
	    								audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
	    							}
	    							refreshList = true;
	    						}
	    						CacheItem.CacheState state = cacheItem.state;
	    						// If queued and downloading is possible, add to the download queue
	    						if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED)
	    						{
        							// Live streams and non-remote items are never sent to the
        							// downloader, even when they are marked QUEUED.
        							if (audioItem.isRemote() && !audioItem.type.isLiveStream())
        							{
        								audioCacheService.downloadFile(audioItem.uri, false);
        							}
	    						}
	    						// Change any playing or streaming items to stopped but only if
	    						// the playlist isn't active or the current item.
	    						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
	    								(!hasPlaylist || !isCurrent))
	    						{
	    							audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
	    							refreshList = true;
	    						}
	    					}
							// The player's live state is written over whatever the cache loop set
							// for the current item. This runs whether or not the item already had
							// a cache entry.
							if (hasPlaylist && isCurrent)
							{
	        					if (audioService.isPlaying())
	        					{
	        						if (audioService.isStreaming())
	        							audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
	        						else
	        							audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
	        					}
	        					else if (audioService.isPaused())
	        					{
	        						audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
	        					}
	        					else
	        					{
	        						// A current item that is neither playing nor paused keeps its
	        						// state, and the continue skips setting refreshList for it.
	        						continue;
	        					}
	        					refreshList = true;
							}
    					}
    				}
    			}
                else
                {
                    // Without a bound player, only pinned and downloaded entries are reconciled
                    // with the files on storage, and playback states are left as they are.
                    int items = playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioUri = audioItem.uri;
                            if (audioCacheService.containsItem(audioUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned)
                                {
                                    if (externalStorageMounted && cachedFileExists(cacheItem.fileName))
                                        continue;
                                    audioCacheService.setPinned(audioUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (externalStorageMounted && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(audioUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
    		}
    		else
    		{
    			if (playlist != null)
    			{
    				AudioCacheService service = audioCacheService;
    			}
    		}
			// The primitive boolean is boxed to Boolean, so onPostExecute's unboxing never sees
			// null.
			return refreshList;
		}

		@Override
	    protected final void onCancelled()
		{
	    }

		/**
		 * Runs on the main thread. Nothing is redrawn when the task was cancelled, when nothing
		 * changed, or when the list view is gone.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean)result;
			if (!isCancelled() && refresh && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
        }
    }

	// Audio Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Adopts the service's playlist object when it is the same playlist, so that both sides
        // share one instance. A service with no tracks is given this playlist instead. A service
        // playing a different playlist is left alone. After that, a cache sync runs and any
        // pending auto-play starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioBound = true;
            refreshPlayerControls();
            
            if (playlist != null && audioService != null)
			{
    			Playlist servicePlaylist = audioService.getPlaylist();

    			if (servicePlaylist != null && servicePlaylist.size() != 0)
    			{
    				if (playlist.isSamePlaylist(servicePlaylist))
    				{
		    			// The field now points at the service's instance, and the adapter is
		    			// switched to it, so index and state changes made by the service show
		    			// directly in the list.
		    			playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(isAudioCacheEnabled());
						isAudioCacheEnabled();
		    			
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			else
    			{
    				// The service has no playlist yet, so hand it this one
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    				audioService.setCacheEnabled(isAudioCacheEnabled());
    			}
    			isAudioCacheEnabled();
    			
    			// The cache sync runs even if the service holds a different playlist. In that
    			// case, stale PLAYING and STREAMING rows of this playlist are set to STOPPED.
    			startCacheSync();
    			
    			// Auto-play
    			if (pendingAutoPlayTrack >= 0)
    			{
    				playTrack(pendingAutoPlayTrack);
    				pendingAutoPlayTrack = -1;
    				autoPlayPending = false;
    			}
    			else if (autoPlayPending)
    			{
    				playTrack(0);
    				autoPlayPending = false;
    			}
			}
            // Rebuilds the menu so that the go-to-current-track item's visibility is recomputed
            // against the service that just connected.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared. audioService keeps its old reference, so calls made afterwards
        // still reach that object.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
			audioBound = false;
        }
    };
    
    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service's position into the seek bar and the time label. It reposts itself
        // every 1000 ms only while the service reports playing, so one stop ends the loop until it
        // is posted again.
        @Override
        public final void run()
        {
        	if (audioService != null)
        	{
        		if (seekBar != null)
        		{
        			int position = audioService.getPosition();
        			// A position of -1 still goes to setProgress, but the label shows 0:00 instead
        			// of a formatted negative time.
        			if (position != -1)
        			{
        				seekBar.setProgress(position);
        				setCurrentTimeText(formatTime(position));
        			}
        			else
        			{
        				seekBar.setProgress(position);
        				setCurrentTimeText("0:00");
        			}
        			if (audioService.isPlaying())
        				seekBar.postDelayed(Podcast11056.this.progressUpdater, 1000L);
        			return;
        		}
        		// Reached only when there is no seek bar.
        		refreshPlayerControls();
        	}
        }
    };
    
	/**
	 * Starts playback of one track by handing this playlist to the service and sending its play
	 * action with TRACK_INDEX. It also binds the service if needed. Nothing happens when the
	 * adapter has no item at that index or when no service is bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem item = null;
		// The item comes from the adapter rather than the playlist, so the index must match the
		// list the user sees.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			item = playlistAdapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			
			Intent si = new Intent(audioService.getPlayAction(), null, Podcast11056.this, audioService.getClass());
			si.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			
			// If the file is in the cache, pass the resume
			// position to the service.
			if (audioCacheService != null)
			{
				String audioItemUri = item.uri;
				// A saved position of 0 or more from the cache is sent as SEEK_TO. For example, a
				// saved position of 90000 resumes the track 90 seconds in. A negative value starts
				// from the beginning.
				int savedPosition = audioCacheService.getProgress(audioItemUri);
				if (savedPosition >= 0)
				{
					si.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", savedPosition);
				}
			}

    		startService(si);
    		
    		// Drops the cached title view, so the next setStatusText looks it up again.
    		trackTitleView = null;
    		
    		if (!audioBound)
    		{
    			audioBindRequested = true;
    			bindService(si, audioConnection, BIND_AUTO_CREATE);
    		}
		}
		
	}
	
	/**
	 * Hands newPlaylist to the service while carrying over what is playing. The current index is
	 * moved to where the playing item sits in the new list, and the service's playback state is
	 * copied. If the service holds a different playlist, the method returns and nothing is handed
	 * over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Prepares Playlist's comparison before isIdenticalTo runs. The comparison is
				// against the field, which callers have already set to newPlaylist.
				Playlist.prepareComparison();
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Carry the currently playing track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The saved index is trusted only if it still points at the playing item. For
					// example, if index 3 now holds another episode, the playing item is searched
					// in newPlaylist, first as an item and then by URI. If it is found at 5, index
					// 5 becomes current.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					// Keeps -1 or any out-of-range result from being set as the current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Each call starts a new task, and cacheSyncTask holds only the newest one, which is the task
	 * onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}
	
	/**
	 * Returns false for a missing service or for a null or empty name. Otherwise it checks whether
	 * the path built by the cache service exists on disk.
	 */
	private boolean cachedFileExists(String filename)
	{
		AudioCacheService service = audioCacheService;
		return service != null && filename != null && filename.length() > 0 && new File(service.getFilePath(filename)).exists();
	}
	
	private static String formatTime(int millis)
	{
		return TimeFormatter.formatMillis(millis);
	}
	
	/**
	 * Looks the label up lazily by id and silently does nothing if the layout has no time_current
	 * view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * The text is stored before the view lookup, so onSaveInstanceState keeps it even when the
	 * layout has no track_title view.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Every loaded, expanded or built playlist starts with repeat OFF. The user's later choice
	 * goes to preferences through setRepeatMode.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}
	
	// Player control and cache hooks that are fixed in this activity
	private static boolean refreshPlayerControls()
	{
		// Each hook returns a constant. The three refresh hooks return false, and
		// isAudioCacheEnabled returns true, so every setCacheEnabled(isAudioCacheEnabled()) call
		// passes true.
		return false;
	}
	
	private static boolean refreshNowPlayingText()
	{
		return false;
	}
	
	private static boolean restorePlaybackState()
	{
		return false;
	}
	
	private static boolean isAudioCacheEnabled()
	{
		return true;
	}
	
	/**********************************************************************************************************************************/
	// Required overrides for the parent class
	/**********************************************************************************************************************************/

	@Override
	protected void setContentView()
	{
		// Called by the parent class to install the audio_main layout, which holds recycler,
		// contentAdLayout and the player views.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into contentAdLayout once the parent class signals its delayed ad load.
		AdLoader.loadBanner(Podcast11056.this, (LinearLayout)Podcast11056.this.findViewById(R.id.contentAdLayout));
	}
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	public String[] getParentClassNamesArray()
	{
		// Supplies the parent class with its navigation parents from the activity_000_classes
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The static checker is shared by every instance and asked with the key "material".
		return featureChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onToolbarSwatchReady(int indicatorSwatch, int textSwatch)
	{
		// A swatch of -1 is ignored, so the last valid toolbar swatch is kept.
		if (indicatorSwatch != -1)
		{
			toolbarSwatch = indicatorSwatch;
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11056_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	

	
	/** OnClick listener */
	@Override
	public void onClick(View v)
	{
		// Handles the player buttons. Play, pause and stop need a bound service. Previous and next
		// go to the service only when it plays this playlist, and otherwise move the selection
		// locally. The shuffle and repeat indicators cycle their modes.
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands over this playlist first, so the service plays these tracks even
					// if it held another playlist. The index falls back to 0 when no playlist is
					// loaded.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast11056.this, audioService.getClass());
					int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11056");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Podcast11056.this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Podcast11056.this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// Without this playlist in the player, previous only moves the playlist's current
				// index and redraws, with no audio started.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Podcast11056.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Podcast11056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Podcast11056.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
			    	playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Podcast11056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between the two orders. For example, SEQUENTIAL becomes SHUFFLE and
				// shows the shuffle_is_on toast, and SHUFFLE becomes SEQUENTIAL.
				Playlist.ShuffleMode newOrder = (playlist != null ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String newOrderString = newOrder == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
				if (playlist != null)
				{
					playlist.shuffleMode = newOrder;
				}
				// The service's playlist can be a separate instance that is only the same
				// playlist, so it is updated too.
				if (isPlayingThisPlaylist())
				{
					audioService.getPlaylist().shuffleMode = newOrder;
				}
				// One Toast object is created on first use and then reused for every mode message.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(newOrderString);
				toast.show();
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// A null or missing repeat mode counts as OFF. The cycle runs OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, with a matching toast for each step.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
    
	/**
	 * Applies the repeat mode to the service, to this playlist and to preferences, then shows
	 * repeatModeString. The menu paths pass null, so they change the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		// The mode is stored by enum name under REPEAT_MODE in the named preferences file, and
		// commit writes it synchronously.
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}
		
		if (repeatModeString != null && repeatModeString.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(repeatModeString);
				toast.show();
			}
		}		

	}

	/**********************************************************************************************************************************/
	// Permissions Checking
	/**********************************************************************************************************************************/
	
	/** Checks to see if the app can write files to external storage 
	 *  and then writes the file
	 * @param requestCode 1=Ringtone, 2=Notification sound, 3=Alarm sound
	 * @param trackIndex The track index to write to file
	 */
	private void checkAndSetRingtone(int requestCode, int trackIndex)
	{
		// The code and index are kept in fields because the permission callbacks receive only the
		// request code, not the track.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		
		// With write access already granted, the tone is set immediately and the pending fields
		// are cleared.
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                	new DialogInterface.OnClickListener()
                	{
				        public void onClick(DialogInterface dialog, int item)
				        {
				            switch (item)
				            {
				            // The request reuses permissionRequestCode, so
				            // onRequestPermissionsResult can tell which tone type was asked for.
				            case DialogInterface.BUTTON_POSITIVE:
				                ActivityCompat.requestPermissions(Podcast11056.this,
				                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                        permissionRequestCode);
				                break;
				            case DialogInterface.BUTTON_NEGATIVE:
				            default:
				            {
				    			permissionRequestCode = -1;
				    			permissionTrackIndex = -1;
				            }
				                break;
				            }
				        }
                	},
                	new DialogInterface.OnCancelListener()
                	{
				        public void onCancel(DialogInterface dialog) 
				        {
							permissionRequestCode = -1;
			    			permissionTrackIndex = -1;
				        }
				    });
            } 
			else 
			{
                // Without a rationale to show, the system prompt is requested directly with the
                // same code.
                ActivityCompat.requestPermissions(this, 
                	new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                	requestCode);
            }
		}
		else
		{
			switch (requestCode)
			{
			// Maps request codes 1 to 3 onto RingtoneManager's ringtone, notification and alarm
			// types. Other codes do nothing.
			case REQUEST_PERMISSION_SET_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	
	/** Request code for using permissions after OS 6.0 (Marshmallow) 
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	/**
	 * Kept apart from codes 1 to 3 so that onActivityResult can recognise the return from the
	 * write-settings screen.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * A grant sets the tone for the stored track index, and a denial does nothing. Both pending
	 * fields are reset afterwards. The length check guards against an empty result array, and
	 * codes this activity does not own go to the parent class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
	    switch (requestCode)
	    {
		case REQUEST_PERMISSION_SET_RINGTONE:
			if ((grantResults.length > 0) && 
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
			{
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_SET_NOTIFICATION:
			if ((grantResults.length > 0) && 
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
			{
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_SET_ALARM:
			if ((grantResults.length > 0) && 
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
			{
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }
	    
	    permissionRequestCode = -1;
	    permissionTrackIndex = -1;
	}
	
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before Android 6.0, write access to system settings is granted at install, so the method
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	result = Settings.System.canWrite(this);
        return result;
    }

	/** Activity request result override 
	 *  Invoked when returning from the Settings permission callback
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen with access granted retries the request through
		// checkAndSetRingtone, which may still ask for storage permission. Without access, the
		// pending request is dropped.
		switch (requestCode)
		{
		case REQUEST_PERMISSION_WRITE_SETTINGS:
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					checkAndSetRingtone(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
			break;
		default:
			break;
		}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Show Permission prompt dialog 
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener buttonHandler, 
			DialogInterface.OnCancelListener cancelHandler)
	{
		// One handler serves both buttons and tells them apart by the button constant it receives.
		// A cancel from outside the buttons goes to cancelHandler.
		AlertDialog dialog = 
			new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonHandler)
			.setNegativeButton(android.R.string.cancel, buttonHandler)
			.setOnCancelListener(cancelHandler)
			.create();
		dialog.show();
	}
	
	/** Request WRITE_SETTINGS permission on OS 6.0 and above
	 *  The WRITE_SETTTINGS permission is different
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stores the pending request and explains the write-settings access before sending the
		// user to the system page. The positive button is the only path that leaves the request
		// pending.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
	    	new DialogInterface.OnClickListener()
	    	{
		        public void onClick(DialogInterface dialog, int item)
		        {
		            switch (item)
		            {
		            case DialogInterface.BUTTON_POSITIVE:
		        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        		// Opens the write-settings page for this package directly. The page's
		        		// result returns with code 50 to onActivityResult.
		        		intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
		        		startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
		                break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
		            {
		    			permissionRequestCode = -1;
		    			permissionTrackIndex = -1;
		            }
		                break;
		            }
		        }
        	},
        	new DialogInterface.OnCancelListener()
        	{
		        public void onCancel(DialogInterface dialog) 
		        {
					permissionRequestCode = -1;
	    			permissionTrackIndex = -1;
		        }
		    });
	}

	/**********************************************************************************************************************************/
	// Set ringtone
	/**********************************************************************************************************************************/
	
	private boolean hasTelephony()
	{
		boolean result = false;
		// If the TelephonyManager is unavailable, the device is assumed to have telephony. Only an
		// explicit PHONE_TYPE_NONE counts as no telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/** Sets the specified track as the ringtone, notification tone or alarm tone
     * @param trackIndex The track to set
	 * @param type 1=Ringtone, 2=Notification sound, 4=Alarm sound
     */
	private void setAsRingtone(int trackIndex, int type)
	{
		// Validates the request and, if it passes, hands the work to SetRingtoneService. The
		// checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for ringtones a device with telephony. Each failure shows a toast naming the tone
		// type.
		String errorString = null;
		
		// Check to see if external storage is mounted
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted)
		{
			// Retrieve the playlist
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null)
				{
					boolean isPodcast = item.type.isLiveStream();
					// A device without telephony cannot ring for calls, so only the ringtone type
					// is refused there. Notification and alarm tones are still allowed.
					boolean isWifi = !hasTelephony();
					
					if (isPodcast)
					{
						// Don't allow media streams to be set as ringtones, alarms
						// or notification sounds.
						errorString = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
						Toast.makeText(Podcast11056.this, errorString, Toast.LENGTH_LONG).show();
					}
					else if (isWifi && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Devices without telephony cannot use a ringtone
						errorString = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Podcast11056.this, errorString, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type, and reports back through the broadcasts that
						// SetRingtoneReceiver listens for.
						Intent si = new Intent(Podcast11056.this, SetRingtoneService.class);
						si.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						si.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						si.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(si);
					}
				}
				else
				{
					errorString = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Podcast11056.this, errorString, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				errorString = getString(R.string.error_no_playlist);
				Toast.makeText(Podcast11056.this, errorString, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Warn user that external storage is unmounted
			errorString = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
			Toast.makeText(Podcast11056.this, errorString, Toast.LENGTH_LONG).show();
		}
	}
	
	/** Gets the label for setting the ringtone type specified
	 * @param type The ringtone type
	 * @return A string describing the ringtone type
	 */
	private String getSetTypeLabel(int type)
	{
		// Returns the label for a RingtoneManager type. Any other type throws
		// IllegalArgumentException, so callers must pass one of the three constants.
		String result = "";
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
				break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}
	
	private static String getEventName()
	{
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
	}
	
	/**********************************************************************************************************************************/
	// Lifecycle (onCreate, onStart, onResume, onSaveInstanceState, onRestoreInstanceState, etc.)
	/**********************************************************************************************************************************/
	
	/** Activity created */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores the saved instance state and reads the auto-play extra. It
		// then either asks the playlist manager for the playlist or builds the playlist directly
		// from resource arrays. Binding and receiver registration are left to onStart.
		super.onCreate(savedInstanceState);

    	// Local broadcast manager (used to monitor the audio manager service)
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast11056_activity_title);
		
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// The list's own size does not change with its content, so RecyclerView can skip a
		// relayout on adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
 		if (themeColor == -1)
    	{
			themeColor = AppUtils.getThemeColor(this);
    	}
		
		// Restore state
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// Holds -1 when the extra is absent. The track is played later, once both the playlist
			// and the service are available.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is already loading, its broadcast will deliver the playlist, so no
		// second request is made.
		if (!Podcast11056_PlaylistManager.isLoading(this))
		{
			// Determine if the playlist is expandable and if it is, attempt to load it
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11056_track_types, R.array.Podcast11056_track_files);
			if (playlistExpandable)
			{
	    		needRefreshAction = true;
				// A cached playlist may be at most 86400000 ms, or 24 hours, old. When track info
				// is being shown or fetched, the limit is 0, which is passed on unchanged.
				long maxAgeMillis = 0;
				if (!showingTrackInfo && trackInfoItem == null)
					maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast11056/podcast_playlist_24";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast11056_track_files, R.array.Podcast11056_track_titles, R.array.Podcast11056_track_descriptions, R.array.Podcast11056_track_types);
				tracks.type = Playlist.PlaylistType.MANUAL;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11056_Episode";
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start, because after recreation both
			// flags come from the saved state.
			if (savedInstanceState == null)
			{
		    	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11056_track_types, R.array.Podcast11056_track_files);
		    	needRefreshAction = playlistExpandable;
			}
			// Shows the spinner for an expansion already in progress, so the user sees that a
			// refresh is still running.
			if (Podcast11056_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, 
				(LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
			initialRotation = d.getRotation();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
	    // Marks that the activity is being kept across a configuration change. onPause clears the
	    // flag again.
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, an EXPANDED status in the manager triggers a new expansion. A SAVED status
		// reloads the file with a 24-hour age limit.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11056_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Saves the scroll position, playback state and current track to preferences each time the
		// activity leaves the foreground.
		saveListState();
		
		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels any metadata fetch so that its listener does not update a destroyed activity,
		// and drops the service reference.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Key under which the first fully visible row is saved in this activity's preferences.
     */
    private static final String ListIndexKey = "listIndex";

	private void restoreScrollPosition()
	{
		// A missing value scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int lastVisibleItem = prefs.getInt(ListIndexKey, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastVisibleItem);
		}
	}
	
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// If no row is fully visible, NO_POSITION is stored as 0, so restoreScrollPosition
			// never gets a negative index.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(ListIndexKey, firstItem);
					if (playlist != null)
					{
						// The playback state is saved by enum name, together with the current
						// index, which may be -1.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}		
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves the track-info dialog contents and the refresh flags. These are the keys onCreate
		// reads back.
		super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing. Otherwise the key is
		// absent, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null)
	        {
	        	trackInfoScrollY = scrollView.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}	
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Refresh the play mode from the current settings
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to audio service
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent si = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, Podcast11056.this, AudioService.class);
			si.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(si, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Bind to audio cache service
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent si = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.startService(si);
			this.bindService(si, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11056_cache.dat");
			}
		}
		
		// Create and set up the filters for the cache service
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			// The filters require CATEGORY_DEFAULT, so broadcasts must carry that category to
			// match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        	localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Create and set up the filters for audio service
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
		
		// Create and set up the filters for set ringtone
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// Create and set up the filters for the playlist manager
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}	
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Podcast11056_PlaylistManager.isSaving(this))
			savePlaylist();
		
		// Cancel any running Cache Sync Task
		if (cacheSyncTask != null)
		{
			// The sync task is cancelled before the services are released, because it reads both
			// service fields.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		
		// The flags are cleared after unbinding, but audioService keeps its reference until
		// onDestroy.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter drops its snapshot before the cache service field is nulled below.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSnapshot(null);

		// The cache save is requested while the service object is still held.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

    	// Cancel out the receivers
		if (cacheReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;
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
		
		if (playlistReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped, so the next lookups find the current layout's views.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	

	/**********************************************************************************************************************************/
	// Option Menu
	/**********************************************************************************************************************************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu, then removes the share and refresh items when they are disabled. A
		// spinner parked before the menu existed is applied here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (showShareAction)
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
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls the parent class's overload, which also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		// Go to current track is shown only when the bound service plays this playlist and a track
		// is selected.
		MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (hasPlaylist && currentTrack != -1)
				{
					visible = true;
				}
			}
			
			gotoTrackItem.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean clickHandled = false;
		
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			// Repeats the onPrepareOptionsMenu check, because the menu can be shown before the
			// service state changes.
			boolean gotoCurrentTrack = false;
			int currentTrackIndex = -1;
			
			if (playlist != null && audioService != null)
			{
				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
				if (hasPlaylist && currentTrackIndex != -1)
				{
					gotoCurrentTrack = true;
				}
			}
			
			if (gotoCurrentTrack)
			{
				Intent intent = new Intent(this, Podcast11056_Episode.class);
				// CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
				// another one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrackIndex);
				
				// Publishes this playlist as the manager's current playlist before the episode
				// screen starts.
				Podcast11056_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			clickHandled = true;
		}
		else if (id == R.id.preferences)
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			
			startActivity(intent);
			clickHandled = true;
		}
		else if (id == R.id.refresh)
		{
	    	// Saves the list position first, because the expanded playlist replaces the adapter
	    	// data and refreshList restores that position.
	    	saveListState();
	    	expandPlaylist();
	    	getEventName();
	    	getActivityTitleForAnalytics();
	    	Analytics.logEvent("Podcast", "Refresh", "Podcast11056");
	    	clickHandled = true;
		}
		else if (id == R.id.share)
		{
			// Builds the share text from the service's now-playing text plus the current item's
			// URI while the service is active. Otherwise it uses buildNowPlayingText on the
			// selected item, and as a last resort the app name. The no_track placeholder is never
			// shared.
			String nowPlaying = "";
			if (audioService != null && audioService.isActive())
			{
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, text);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			clickHandled = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			clickHandled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle items leave clickHandled false, so the parent class's handler also runs
			// for them.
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
		else if (id == R.id.shuffle_mode_off)
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
			}
			if (isPlayingThisPlaylist())
			{
				audioService.getPlaylist().shuffleMode = shuffleMode;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			// The repeat items apply only when a playlist is loaded. Without one, the click is
			// passed on to the parent class.
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				setRepeatMode(repeatMode, null);
				clickHandled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);
				clickHandled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);
				clickHandled = true;
			}
		}
		
		// Make sure the superclass is invoked if the click isn't handled
		if (!clickHandled)
			clickHandled = super.onOptionsItemSelected(item);
		
		return clickHandled;
	}
	
	/**********************************************************************************************************************************/
	// Playlist 
	/**********************************************************************************************************************************/
	
	
	private void refreshList()
	{
		// Creates the adapter on first use and after that only swaps its playlist and cache
		// snapshot. It then restores the scroll position and consumes any pending auto-play.
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			// The cache service may still be null here. The cache connection supplies it to the
			// adapter once bound.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11056));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheSnapshot(audioCacheService);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null)
		{
			// Auto-play starts only if the player is stopped, or paused on another playlist, so it
			// never interrupts active playback. The pending request is consumed either way.
			if (pendingAutoPlayTrack >= 0)
			{
				// Auto-play when the player is stopped or paused on another playlist
				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	
				if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist))
				{
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				// Auto-play when the player is stopped or paused on another playlist
				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	
				if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
		
	}
	
	/**
	 * Returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**********************************************************************************************************************************/
	// Download and Streaming Info
	/**********************************************************************************************************************************/
	
	void prepareTrackInfo(AudioItem item, DownloadResult result)
	{
		// Fills the track-info fields from the item and from an optional stream download result,
		// then closes the progress dialog and shows the info dialog. The work is posted to the
		// handler, so the dialog calls run on the main thread.
		final DownloadResult downloadResult = result;
		final AudioItem infoItem = item;

		metadataTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
			    	if (downloadResult != null && downloadResult != DownloadResult.empty())
			    	{
			    		String lineBreak = System.getProperty("line.separator");
			    		// For example, a title "Radio" and a song title "Song" give "Radio", two
			    		// line breaks, then "Song". An empty song title leaves just the item
			    		// title.
			    		trackTitle = downloadResult.getSongTitle().length() > 0 ? infoItem.title + lineBreak + lineBreak + downloadResult.getSongTitle() : infoItem.title;
			    		// Builds lines for online or offline status, current and unique listeners,
			    		// peak listeners, maximum listeners and bitrate, separated by the platform
			    		// line separator.
			    		trackShoutcast = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + 
			    			getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineBreak + 
			    			getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineBreak + 
			    			getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineBreak + 
			    			getString(R.string.metadata_bitrate, downloadResult.bitrate);
			    	}
			    	else
			    	{
			    		trackTitle = infoItem.title;
			    		trackShoutcast = "";
			    	}
			    	
					// Artist, album and year are always empty for these results, so
					// onPrepareDialog hides those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = infoItem.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(infoItem.uri);
				}
			});
		}
	}	
	
	/**
	 * Returns true for a non-null URI that differs from lastBadHtml. A null URI returns false.
	 */
	private boolean isNewBadHtml(String uri)
	{
		boolean result = false;
		if (uri != null && !uri.equals(lastBadHtml))
		{
			result = true;
		}
		return result;
	}
	
	/**********************************************************************************************************************************/
	// Get Track Info dialog handling
	/**********************************************************************************************************************************/
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds dialog 2, the track-info view, and dialog 3, the indeterminate progress dialog.
		// Both are created once and cached by the platform until removeDialog.
		final int theId = id;
		Dialog result = null;
		switch (theId)
		{
		case 2:
		{
			LayoutInflater factory = LayoutInflater.from(Podcast11056.this);
	    	// The inflated view is kept in a field, because onPrepareDialog fills it and
	    	// onSaveInstanceState reads its scroll offset.
	    	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(Podcast11056.this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			AlertDialog dialog = builder.create();
			result = dialog;
		}
		break;
		case 3:
		{
			ProgressDialog progDlg = new ProgressDialog(this);
			result = progDlg;
			progDlg.setMessage(getString(R.string.getting_track_info));
			progDlg.setIndeterminate(true);
			progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the running fetch and removes dialog
					// 3, so the next request builds it fresh.
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		}
		break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is refilled from the fields each time it is shown. Dialog 3 starts the fetch
		// for trackInfoItem each time it is shown.
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
		    	TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	
		    	if (title != null)
		    	{
		    		title.setText(trackTitle != null && trackTitle.length() > 0 ? 
		    				trackTitle : getString(R.string.track_has_no_title));
		    	}
		    	
		    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	
		    	// Each section shows its heading, divider and text only when its field is
		    	// non-empty, and is otherwise hidden. The same pattern repeats for album, year,
		    	// stream status and description.
		    	if (trackArtist != null && trackArtist.length() > 0)
		    	{
		    		if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
		    		if (artistLine != null)
		    			artistLine.setVisibility(View.VISIBLE);
			    	if (artist != null)
			    	{
			    		artist.setText(trackArtist);
			    		artist.setVisibility(View.VISIBLE);
			    	}
		    	}
		    	else
		    	{
		    		if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
		    		if (artistLine != null)
		    			artistLine.setVisibility(View.GONE);
			    	if (artist != null)
			    		artist.setVisibility(View.GONE);
		    	}
		    	
		    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	
		    	if (trackAlbum != null && trackAlbum.length() > 0)
		    	{
		    		if(albumHeading != null)
		    			albumHeading.setVisibility(View.VISIBLE);
		    		if (albumLine != null)
		    			albumLine.setVisibility(View.VISIBLE);
		    		if (album != null)
		    		{
				    	album.setText(trackAlbum);
				    	album.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (albumHeading != null)
		    			albumHeading.setVisibility(View.GONE);
	    			if (albumLine != null)
	    				albumLine.setVisibility(View.GONE);
	    			if (album != null)
	    				album.setVisibility(View.GONE);
		    	}
		    	
		    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	
		    	if (trackYear != null && trackYear.length() > 0)
		    	{
		    		if (yearHeading != null)
		    			yearHeading.setVisibility(View.VISIBLE);
		    		if (yearLine != null)
		    			yearLine.setVisibility(View.VISIBLE);
		    		if (year != null)
		    		{
				    	year.setText(trackYear);
				    	year.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (yearHeading != null)
		    			yearHeading.setVisibility(View.GONE);
		    		if (yearLine != null)
		    			yearLine.setVisibility(View.GONE);
		    		if (year != null)
		    			year.setVisibility(View.GONE);
		    	}
		    	
		    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	
		    	if (trackShoutcast != null && trackShoutcast.length() > 0)
		    	{
		    		if (shoutcastHeading != null)
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		if (shoutcastLine != null)
		    			shoutcastLine.setVisibility(View.VISIBLE);
			    	if (shoutcast != null)
			    	{
				    	shoutcast.setText(trackShoutcast);
				    	shoutcast.setVisibility(View.VISIBLE);
			    	}
		    	}
		    	else
		    	{
		    		if (shoutcastHeading != null)
		    			shoutcastHeading.setVisibility(View.GONE);
		    		if (shoutcastLine != null)
		    			shoutcastLine.setVisibility(View.GONE);
		    		if (shoutcast != null)
		    			shoutcast.setVisibility(View.GONE);
		    	}
		    	
		    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	
		    	if (trackDescription != null && trackDescription.length() > 0)
		    	{
		    		if (descriptionHeading != null)
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		if (descriptionLine != null)
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		if (description != null)
		    		{
				    	description.setText(trackDescription);
				    	description.setVisibility(View.VISIBLE);
				    	
			    		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		if (scrollView != null)
			    		{
			    			// The scroll is posted, so it runs after the description text has been
			    			// laid out. Otherwise, scrollTo could be clamped to a shorter view.
			    			scrollView.post(new Runnable() 
			    			{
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
		    			descriptionHeading.setVisibility(View.GONE);
		    		if (descriptionLine != null)
		    			descriptionLine.setVisibility(View.GONE);
		    		if (description != null)
		    			description.setVisibility(View.GONE);
		    	}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = trackInfoItem;
			
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A live stream whose URI is new gets a Downloader fetch. A URI equal to
					// lastBadHtml skips the download and shows the item's own details.
					boolean isNewBadHtml = isNewBadHtml(audioItem.uri);
					if (isNewBadHtml)
					{
						trackInfoItem = audioItem;
				    	Podcast11056TrackDownloadListener callback = new Podcast11056TrackDownloadListener(this, audioItem);
				    	
				    	Downloader downloadTask = new Downloader(callback);
				    	metadataTask = downloadTask;
				    	downloadTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						prepareTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else
				{
					// Non-stream items are read from the asset file or as a stream, and both paths
					// report to the same load listener.
					trackInfoItem = audioItem;
					Podcast11056TrackInfoLoadListener assetCallback = new Podcast11056TrackInfoLoadListener(this, audioItem);
			    	if (audioItem.isAsset())
			    	{
			    		AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
			    		metadataTask = assetTask;
		    	    	try
		    	    	{
		    	    		// A non-empty playlist folder is prefixed. For example, folder "audio"
		    	    		// and uri "a.mp3" give "audio/a.mp3".
		    	    		String assetPath = audioItem.uri;
		    	    		String assetFolder = playlist.folder;
		    	    		if (assetFolder != null && !"".equals(assetFolder))
		    	    			assetPath = assetFolder + "/" + assetPath;
		    	    		// openFd throws for compressed assets. The catch then shows the item's
		    	    		// own details.
		    	    		AssetFileDescriptor fd = getAssets().openFd(assetPath);
	    	        		assetTask.execute(new AssetFileDescriptor[] {fd});
		    	    	}
		    	    	catch (IOException e)
		    	    	{
		    	    		e.printStackTrace();
		    				metadataTask = null;
		    				trackInfoItem = null;
		    				if (handler != null)
		    				{
			    	        	handler.post(new Podcast11056ShowTrackInfoRunnable(this, audioItem));
						    }
		    	    	}
			    	}
			    	else
			    	{
			    		StreamInfoTask streamTask = new StreamInfoTask(assetCallback);
			    		metadataTask = streamTask;
			    		streamTask.execute(new String[] { audioItem.uri });
			    	}
				}
			}
			else
			{
				// Without an item there is nothing to fetch, so an error toast is posted.
				if (handler != null)
					handler.post(new Podcast11056ErrorToastRunnable(this));
			}
		}
	}

	/**********************************************************************************************************************************/
	// Service management and event registration/unregistration
	/**********************************************************************************************************************************/
	
	private void savePlaylist()
	{
		// Stores this playlist as the manager's current playlist, the slot that getCurrentPlaylist
		// reads after loads, then starts the SAVE action for the playlist JSON file.
		Intent saveIntent = 
				new Intent("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.action.SAVE", null,
						this, Podcast11056_PlaylistManager.class);
		saveIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", 
				"Podcast11056_playlist.json");
		Podcast11056_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}	
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second triggers
		// expandPlaylist in the receiver.
		Intent loadIntent = 
				new Intent("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.action.LOAD", null,
						this, Podcast11056_PlaylistManager.class);
		loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", 
				"Podcast11056_playlist.json");
		loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(loadIntent);
		
	}	
	
	private void expandPlaylist()
	{
		// Publishes an empty template playlist with this id and these default modes, and passes
		// the four resource-array ids for the manager to fill it from. The result is saved to the
		// JSON file and announced through PLAYLIST_EXPANDED.
		Intent expandIntent = 
				new Intent("com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Podcast11056_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast11056/podcast_playlist_24";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11056_Episode";
		Podcast11056_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast11056_track_files);
		expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Podcast11056_track_titles);
		expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast11056_track_descriptions);
		expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Podcast11056_track_types);
		expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11056_playlist.json");
		expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		// The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
		startRefreshProgress();
	}	
	
	private boolean isPlayingThisPlaylist()
	{
		// False whenever the service or the playlist is missing, so callers can use audioService
		// without another null check.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	
	private static boolean isExternalStorageMounted()
	{
		// Only a state of MEDIA_MOUNTED counts. Read-only and removed storage both return false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}


	
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
		if (trackIndex < 0)
			return;
		
		Intent intent = new Intent(this, Podcast11056_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		
		Podcast11056_PlaylistManager.setCurrentPlaylist(playlist);
    	// The episode screen opens after any interstitial ad, through EpisodeLauncher.
    	AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }
    
    /**
     * Builds the menu for one row. Each entry's item id is the row position and its group id is
     * the action. Remote, uncached items get download, stream and transport entries based on their
     * cache state. Local or cached items get play, transport and delete entries. Without a cache
     * service, only track info and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
    	if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem albumItem = playlist.getItem(position);
			if (albumItem != null)
			{
		    	menu.setHeaderTitle(albumItem.title);
			}
			else
			{
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null)
			{
				if (albumItem != null &&
					albumItem.isRemote() &&
					!albumItem.isLocal() &&
					!audioCacheService.isCached(albumItem.uri))
				{
					if (downloadMenuEnabled)
					{
						String uri = albumItem.uri;
						
						boolean isDownload = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheState downloadState = audioCacheService.getStatus(uri);
							// Download is offered unless the item is already queued, downloading,
							// downloaded or playing. Download-and-play is also held back while it
							// streams.
							isDownload = downloadState != CacheItem.CacheState.QUEUED &&
								downloadState != CacheItem.CacheState.DOWNLOADING &&
								downloadState != CacheItem.CacheState.DOWNLOADED &&
								downloadState != CacheItem.CacheState.PLAYING;
						}
						if (isDownload)
						{
							if (audioCacheService.getStatus(albumItem.uri) != CacheItem.CacheState.STREAMING)
								menu.add(downloadAndPlayGroup, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(downloadGroup, position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = albumItem.uri;
					
					boolean isDownloading = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheState downloadState = audioCacheService.getStatus(uri);
						if (downloadState == CacheItem.CacheState.DOWNLOADING)
							isDownloading = true;
					}
					if (isDownloading)
						menu.add(cancelDownloadGroup, position, 0, R.string.audio_context_menu_cancel_download);
					
					String itemUri = albumItem.uri;
					boolean addStream = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheState itemState = audioCacheService.getStatus(itemUri);
						// Streaming is offered unless the item is streaming, downloading,
						// downloaded or playing.
						addStream = itemState != CacheItem.CacheState.STREAMING &&
							itemState != CacheItem.CacheState.DOWNLOADING &&
							itemState != CacheItem.CacheState.DOWNLOADED &&
							itemState != CacheItem.CacheState.PLAYING;
					}
					if (addStream)
						menu.add(streamGroup, position, 0, R.string.audio_context_menu_stream);
					
					boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying && audioService.isPlaying())
						menu.add(pauseGroup, position, 0, R.string.audio_context_menu_pause);
					// Rewind needs a position past 0, taken from the player for the current track
					// or from the cache's saved progress otherwise.
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(stopGroup, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(rewindGroup, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(albumItem.uri) > 0)
					{
						menu.add(rewindGroup, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					AudioService.PlaybackState trackState = playlist.playbackState;
					
					// For local or cached items, the playlist's playbackState is used instead of
					// the service's live flags. Play is offered unless this row is the current
					// track and that state is Playing.
					if (!isPlaying ||
						trackState != AudioService.PlaybackState.Playing)
					{
						menu.add(playGroup, position, 0, R.string.audio_context_menu_play);
					}

					if (isPlaying)
					{
						if (trackState == AudioService.PlaybackState.Playing ||
							trackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(pauseGroup, position, 0, R.string.audio_context_menu_pause);
						}
						if (trackState != AudioService.PlaybackState.Stopped)
							menu.add(stopGroup, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(rewindGroup, position, 0, R.string.audio_context_menu_rewind);
					}
					else
					{
						int pausePosition = audioCacheService.getProgress(albumItem.uri);
						if (pausePosition > 0)
							menu.add(rewindGroup, position, 0, R.string.audio_context_menu_rewind);
					}
					if (albumItem != null && audioCacheService.isCached(albumItem.uri))
						menu.add(deleteGroup, position, 0, R.string.audio_context_menu_delete);
				}
			}

			// Track info is added for every valid row, and share only when canShare is true.
			menu.add(openGroup, position, 0, R.string.track_info);
			if (canShare)
				menu.add(shareGroup, position, 0, R.string.audio_context_menu_share);
		}
    }
    
	/**
	 * The item ID is the track index set in onCreateItemContextMenu. An ID of -1 and unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returns true for every group handled here, even when its guard skipped the action.
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId != -1)
		{
	        int groupId = item.getGroupId();
	        switch (groupId)
	        {
	        case notification1Group:
	        	// The tone entries first need write access to system settings, then storage
	        	// permission, through the permission methods above.
	        	if (canSetNotification)
	        	{
	    			if (canWriteSettings())
	    				checkAndSetRingtone(REQUEST_PERMISSION_SET_NOTIFICATION, itemId);
	    			else
	    				requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, itemId);
	        	}
	        	break;
	        case ringtoneGroup:
	        	if (canSetRingtone)
	        	{
	    			if (canWriteSettings())
	    				checkAndSetRingtone(REQUEST_PERMISSION_SET_RINGTONE, itemId);
	    			else
	    				requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, itemId);
	        	}
	        	break;
	        case shareGroup:
	        	if (canShare)
	        	{
        			// Shares the same text buildNowPlayingText produces, falling back to the app
        			// name if that text is empty.
        			Intent intent = null;
	        		String nowPlaying = "";
        			if (playlist != null)
        			{
        				AudioItem audioItem = playlist.getItem(itemId);
        				if (audioItem != null)
        				{
        					nowPlaying = buildNowPlayingText(audioItem);
    						if (nowPlaying.length() == 0)
    							nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
    						intent = new Intent(Intent.ACTION_SEND);
    						intent.setType("text/plain");
    						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
        				startActivity(intent);
	        	}
	        	break;
	        case alarmGroup:
	        	if (canSetAlarm)
	        	{
	    			if (canWriteSettings())
	    				checkAndSetRingtone(REQUEST_PERMISSION_SET_ALARM, itemId);
	    			else
	    				requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, itemId);
	        	}
	        	break;
	        case openGroup:
	        {
	     	   	if (playlist != null)
	     	   	{
		        	AudioItem audioItem = playlist.getItem(itemId);
		        	if (audioItem != null)
		        	{
		        		// Stores the item for onPrepareDialog before showing the progress dialog,
		        		// which starts the fetch.
		        		trackInfoItem = audioItem;
		        		showDialog(3);
		        	}
	     	   	}
         	}
	        	break;
	        case downloadAndPlayGroup:
	 	   	{
	 			if (playlist != null)
	 			{
	        		AudioItem audioItem = playlist.getItem(itemId);
	 	    		if (audioItem != null &&
	 	    			audioItem.isRemote() &&
	 	    			!audioItem.type.isLiveStream())
	 	    		{
		        		// The PendingIntent starts playback of this track once the download
		        		// finishes. A fresh request code keeps it apart from earlier ones. Without
		        		// a bound cache service, the same request goes to the service as a
		        		// DOWNLOAD intent with AUTOPLAY set.
		        		int requestCode = RequestCodes.next();
						PendingIntent pi = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
						if (pi != null)
						{
							if (audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri, false, true, pi);
							else
							{
								Intent si = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        		si.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
				        		si.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
				        		si.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pi);
				        		startService(si);
							}
							getEventName();
							getActivityTitleForAnalytics();
		 					Analytics.logEvent("Podcast", "Play", "Podcast11056");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
	 	    		}
	 			}
		    }
	 	   	break;
	        case downloadGroup:
	 	   	{
	 			if (playlist != null)
	 			{
	        		AudioItem audioItem = playlist.getItem(itemId);
	 	    		if (audioItem != null &&
	 	    			audioItem.isRemote() &&
	 	    			!audioItem.type.isLiveStream())
	 	    		{
	 		        	// Without a bound cache service, the download is requested by intent.
	 		        	// Otherwise it is requested by a direct call.
	 		        	if (audioCacheService == null)
	 		        	{
	 						Intent si = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	 		        		si.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
	 		        		si.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
	 		        		startService(si);
	 		        	}
	 		        	else
	 		        	{
	 		        		audioCacheService.downloadFile(audioItem.uri, false);
	 		        	}
	 	    		}
	 			}
		    }
	 	   	break;
	        case deleteGroup:
	 	   	{
	 			if (playlist != null)
	 			{
	        		AudioItem audioItem = playlist.getItem(itemId);
	 	    		if (audioItem != null)
	 	    		{
		 	    		// Deleting goes by intent or by a direct call in the same way. The DELETED
		 	    		// broadcast then shows its toast.
		 	    		if (audioCacheService == null)
		 	    		{
		 	        		Intent si = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		 	        		si.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
		 	        		startService(si);
		 	    		}
		 	    		else
		 	    		{
		 	    			audioCacheService.deleteCachedFile(audioItem.uri);
		 	    		}
	 	    		}
	 			}
			}
	 	   	break;
	        case streamGroup:
	        case playGroup:
	    	{
    			// Streaming and playing both go through playTrack. Whether the file is streamed or
    			// read from the cache is up to the service.
    			playTrack(itemId);
    			getEventName();
    			getActivityTitleForAnalytics();
    			Analytics.logEvent("Podcast", "Play", "Podcast11056");
	    	}
	        	break;
	        case pauseGroup:
	        	if (audioService != null)
	        	{
	        		if (playlist != null)
        			{
        				// Pause is sent only when this row is the service's current track of this
        				// playlist.
        				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    					boolean isPlaying = hasPlaylist && playlist.isCurrentIndex(itemId);
    					if (isPlaying)
    					{
			        		audioService.playerType = 2;
							audioService.setCacheEnabled(true);
				    		Intent si = new Intent(audioService.getPauseAction(), null, Podcast11056.this, audioService.getClass());
				    		startService(si);
    					}
        			}
	        	}
	        	break;
	        case cancelDownloadGroup:
	        	if (playlist != null)
	        	{
	        		if (audioCacheService != null)
	        		{
	        			AudioItem albumItem = playlist.getItem(itemId);
	        			if (albumItem != null)
	        			{
	        				audioCacheService.cancelDownload(albumItem.uri);
	        			}
	        		}
	        	}
	        	break;
	        case rewindGroup:
	        	if (audioService != null && playlist != null)
	        	{
	        		boolean rewound = false;
        			boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = hasPlaylist && playlist.isCurrentIndex(itemId);
					// For the current track, both the player and the saved cache progress go back
					// to 0. For any other track, only the saved progress is reset, which needs the
					// cache service.
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						
						rewound = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							rewound = true;
						}
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
	        	}
	        	break;
	        case stopGroup:
	        	if (audioService != null && playlist != null)
	        	{
        			boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Stop is sent only when this row is the service's current track of this
					// playlist.
					boolean isPlaying = hasPlaylist && playlist.isCurrentIndex(itemId);
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
			    		Intent si = new Intent(audioService.getStopAction(), null, Podcast11056.this, audioService.getClass());
			    		startService(si);
					}
	        	}
	        	break;
	        default:
	        	result = super.onContextItemSelected(item);
	        	break;
	        }
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
        return result;
	}
    /**
     * Context-menu group ids that name the action, while the item id carries the row. Unknown
     * groups fall through to the parent class.
     */
    private final static int ringtoneGroup = 1;
    private final static int notification1Group = 2;
    private final static int alarmGroup = 3;
    private final static int shareGroup = 4;
    private final static int openGroup = 6;
	private final static int downloadAndPlayGroup = 11;
    private final static int downloadGroup = 12;
    private final static int cancelDownloadGroup = 13;
    private final static int streamGroup = 14;
    private final static int playGroup = 15;
    private final static int pauseGroup = 16;
    private final static int stopGroup = 17;
    private final static int rewindGroup = 18;
    private final static int deleteGroup = 19;
}
