/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. On start the activity takes the playlist from
 * Podcast11066_PlaylistManager and fills the title, date, track-count and description views
 * through loadTrack. It then binds to AudioService and AudioCacheService, whose connection
 * callbacks reconcile the playlist with the service and restore status and saved progress.
 * Playback commands go to AudioService as intents, and downloads and deletions go to
 * AudioCacheService. Three local broadcast receivers feed state, position, cache and download
 * events back into the seek bar, status text and menu items. Everything is torn down in onStop and
 * rebuilt in the next onStart.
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
 * Extends AndromoActivity and overrides its analytics, toolbar, parent-navigation and content-view
 * hooks. trackIndex is the episode shown, which may differ from the playlist's current index that
 * the service is playing.
 */
public class Podcast11066_Episode extends AndromoActivity
{
	/**
	 * The bound flags become true in onServiceConnected. The pending flags are set when
	 * bindService is called and, together with the bound flags, keep onStart and
	 * startAndBindService from binding twice; onStop clears both when a binding exists.
	 */
	private boolean audioServiceBound;
	private boolean audioBindPending;
	/**
	 * Set true as soon as the cache connection arrives, even if the binder no longer holds a
	 * service, so onStart then skips rebinding.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Index of this activity among the app's activities, looked up once in onCreate and used to
	 * name the analytics event in loadTrack.
	 */
	int episodeId				= -1;
	/**
	 * Playlist position of the episode shown; -1 until loadTrack accepts an index, and saved under
	 * the key Track across recreation. It is compared with audioService.trackIndex throughout to
	 * tell whether the service is on this episode.
	 */
	private int trackIndex		= -1;
	private boolean shareEnabled		= true;
	/**
	 * Static, so shared by every instance. When false, the context menu omits the download entries
	 * and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Mode used by the play button and by context id 15, replaced in each onStart by the
	 * preference from PodcastPreferences. In STREAM mode uncached remote files play from their
	 * URL; any other mode downloads them first.
	 */
	private PlayerType playMode			= PlayerType.STREAM;
	/**
	 * Shared playlist object; it is swapped for the service's own instance when isSamePlaylist
	 * matches, so later index reads reflect what the service is doing.
	 */
	private Playlist playlist			= null;
	/**
	 * Main-thread handler, used only to delay the status refresh after a cached file is deleted.
	 */
	private final Handler handler 		= new Handler();
	static private ParentChecker parentChecker	= new ParentChecker();
	/**
	 * Options-menu items captured in onCreateOptionsMenu. They are null until the menu is first
	 * built, so every visibility update checks them first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references looked up lazily with findViewById. statusText and seekBar are reset to null
	 * in onStop so they are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private TextView statusText;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Next visibility for the blinking current-time text, flipped on each blink tick.
	 */
	private boolean timeVisible;

	/**
	 * Background colour from the toolbar swatch, applied to the controls and the header.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and for the time, status, track and date texts;
	 * applyToolbarTint overwrites it once a colour is known.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * Service instances obtained from ServiceBinder. They are null while unbound, so nearly every
	 * method checks them before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Shared listeners; setPlayPauseVisibility swaps which one the buttons container uses.
	 */
	private Podcast11066_Episode.PlayClickListener playClickListener = new Podcast11066_Episode.PlayClickListener();
	private Podcast11066_Episode.PauseClickListener pauseClickListener = new Podcast11066_Episode.PauseClickListener();
	
	/**
	 * Local broadcast manager through which the three receivers are registered in onStart and
	 * removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Looks the seek bar up only once and caches it, returning null if the layout lacks it.
	 * Callers then use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Reconciles the playlist with AudioService once bound. If the service has no playlist, ours
	 * is installed. If it holds a different one that is Preparing, Playing or Paused, that one is
	 * left alone. If it holds the same playlist, our field adopts the service's instance.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service ) {

			// The binder carries a reference to the service; if it no longer holds one, the
			// callback gives up and the bound flag stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) return;
			audioServiceBound = true;

			// Runs before reconciling so the seek bar reflects whatever the service is doing right
			// now.
			setupSeekBar();

			// A local playlist exists when onStart loaded one from the playlist manager.
			if (playlist != null) {
				// check that the active playlist matches our activity... if not, we need
				// to update it... etc.
				Playlist srvPlaylist = audioService.getPlaylist();
				if (srvPlaylist == null || srvPlaylist.size() == 0) {
					// service not active - play our own playlist
					audioService.setPlaylist(playlist);
					// Marks the service with player type 2, the same value the state broadcast
					// receiver requires before reacting.
					audioService.playerType = 2;
				} else {
					if (!playlist.isSamePlaylist(srvPlaylist)) {
						if (srvPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
								srvPlaylist.playbackState == AudioService.PlaybackState.Playing ||
								srvPlaylist.playbackState == AudioService.PlaybackState.Paused) {
							// another playlist is active - leave it alone
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						// the service is using our playlist - leave it alone.
						playlist = srvPlaylist;
					}
				}
				// The playlist reference may have changed, so the options menu is rebuilt to
				// recompute the go-to-current-track item.
				supportInvalidateOptionsMenu();

				// When the service is paused on this episode, the time text is set blinking to
				// signal the paused state.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex) {
					if (audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							AudioItem servicePlaylistItem = audioService.getCurrentItem();
							if (currentItem.isSameAs(servicePlaylistItem)) {
								stopTimeBlink();
							}
						}
					}
				}
			} else {
				// there is no local playlist loaded - extract the info we need from the audio service
				Playlist srvPlaylist = audioService.getPlaylist();
				if (srvPlaylist != null && srvPlaylist.size() > 0) {
					// The service's playlist is adopted only if it was started with player type 2
					// and its recorded class name equals this activity's class name or its
					// fragment is contained in it. The service's current index then becomes the
					// displayed track.
					if (audioService.getPlayerType() == 2) {
						String shortName = Podcast11066_Episode.this.getClass().getName();
						if (shortName.equals(srvPlaylist.className)
								|| shortName.contains(srvPlaylist.classNameFragment)) {
							playlist = srvPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the reference and the bound flag so other methods stop using the service; the
		// framework delivers onServiceConnected again if the service comes back.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is bound, loads cache data and refreshes this episode's status, saved
	 * progress and menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// selectFile picks the shared cache file and loadAndMerge adds this podcast's entries.
			// The same pair runs in onStart when already bound, and the LOADED broadcast handler
			// checks for these two names.
			if (audioCacheService != null) {

				// default cache file
				audioCacheService.selectFile("audio_cache.dat");

				// load podcast and global caches
				audioCacheService.loadAndMerge("Podcast11066_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateStatus(currentItem.uri);
						// When the service is on this very episode its live position wins, so the
						// saved cache progress is not restored over it.
						boolean insideServiceTrackPlaying = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;

						if (!insideServiceTrackPlaying) {
							restoreProgress(currentItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, producing a blink while
	 * the blinker runs.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer( new Runnable()
	{
		public void run()
		{
			if ( currentTimeText != null )
			{
				int newVisibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeText.setVisibility( newVisibility );
				timeVisible = !timeVisible;
			}
		}
	} );

	/**
	 * Polls the service for this episode's position and reschedules itself every 1000 ms while the
	 * service plays. It stops posting once the service is paused or stopped, and setupSeekBar
	 * restarts it. A position of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// seekBar is cleared in onStop, which ends the loop once the activity stops.
			if ( seekBar == null || audioService == null ) return;
			if ( audioService.isPlaying() || audioService.isPaused() ) {
				boolean playlistMatches =
						(playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));

				boolean matchesTrack =
						playlistMatches &&
								audioService.trackIndex == trackIndex;

				if (playlistMatches && matchesTrack) {
					int seekPos = audioService.getPosition();
					String timeString;
					if ( seekPos > 0 ) {
						seekBar.setProgress( seekPos );
						timeString = TimeFormatter.formatMillis( seekPos );
					} else {
						seekBar.setProgress( 0 );
						timeString = "0:00";
					}
					setCurrentTime( timeString );
				}

				if ( audioService.isPlaying() )
				{
					// Posted on the seek bar's queue, so it runs on the UI thread. The loop keeps
					// running while another episode plays, but it only moves the bar when the
					// playlist and track match.
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * Starts AudioService so it keeps running beyond this binding, then binds only if not already
	 * bound. When already bound, setupSeekBar refreshes the bar at once because onServiceConnected
	 * will not fire again.
	 */
	private void startAndBindService(Intent intent) {
		startService( intent );

		if (!audioServiceBound) {
			audioBindPending = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Plays the episode at trackIndex and chooses a path by item kind. Local or asset items, and
	 * remote items already cached, send a PLAY intent; uncached remote items in STREAM mode also
	 * send PLAY; otherwise the file is queued for download. Live streams return without action.
	 * Each path first stores the seek bar position as cache progress so playback resumes there.
	 */
	private void playWithMode( PlayerType mode )
	{
		if ( playlist == null || !playlist.isValidIndex( trackIndex ) ) return;

		// Hands our playlist to the service before the PLAY intent arrives, so the TRACK_INDEX
		// extra refers to this playlist.
		if ( audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setCacheEnabled( true );
		}

		AudioItem item = playlist.getItem( trackIndex );
		if ( item == null ) return;

		if ( item.isLocal() || item.isAsset() ) {
			// local items are played directly
			Intent playIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class );
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex );
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );
			// SEEK_TO carries the seek bar progress in milliseconds; for example, a bar at 65000
			// resumes 65 seconds in.
			int seekPos = getSeekPosition();
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPos );
			if ( audioCacheService != null ) {
				audioCacheService.setProgress( item.uri, seekPos );
			}
			showStatus( CacheItem.CacheState.PLAYING );
			startAndBindService( playIntent );
			return;
		}

		if ( item.isLiveStream() || !item.isRemote() ) return;

		// Remote items need the cache service to check for a cached copy; without it a toast is
		// shown and nothing plays.
		if ( audioCacheService == null ) {
			Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( audioCacheService.isCached( item.uri ) ) {
			// the file is in the cache - play it from there
			Intent playIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class );
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex );
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );
			int seekPos = getSeekPosition();
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPos );
			audioCacheService.setProgress( item.uri, seekPos );
			// The status shows STREAMING if the service is already streaming this same file,
			// otherwise PLAYING.
			showStatus( audioService != null
					&& isCurrentFile( audioService.getCurrentItem().uri )
					&& audioService.isStreaming()
					? CacheItem.CacheState.STREAMING
					: CacheItem.CacheState.PLAYING );
			startAndBindService( playIntent );
			return;
		}

		// In STREAM mode an uncached remote file is played straight from its URL. The status reads
		// PLAYING only when the service already plays this file from local storage.
		if ( mode == PlayerType.STREAM ) {
			Intent playIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class );
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex );
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );
			int seekPos = getSeekPosition();
			playIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPos );
			audioCacheService.setProgress( item.uri, seekPos );
			showStatus( audioService != null
					&& isCurrentFile( audioService.getCurrentItem().uri )
					&& audioService.isLocalPlayback()
					? CacheItem.CacheState.PLAYING
					: CacheItem.CacheState.STREAMING );
			startAndBindService( playIntent );
			return;
		}

		// download the file and play it when it is ready
		if ( canDownload( item.uri ) ) {
			// Reached only outside STREAM mode with an uncached remote item that canDownload
			// allows. A false return from downloadFile means the download did not start and is
			// reported with a toast.
			String url = item.uri;
			if ( url != null && url.length() > 0 ) {
				// Downloads need external storage; without it a toast explains the problem and
				// nothing is queued.
				if ( StorageUtils.isStorageAvailable() ) {
					audioCacheService.setProgress( item.uri, getSeekPosition() );
					if ( !audioCacheService.downloadFile( url, true ) ) {
						Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}
	
	/**
	 * Pauses only when the service is on this episode of this playlist. The cache entry is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean insideServiceTrackPlaying = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		if (insideServiceTrackPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(),
						CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
			startService( pauseIntent );
		}
	}

	/**
	 * True when the service holds this playlist and sits on the displayed episode, whether it is
	 * playing or not.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on; this gates stop and
	 * rewind.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts the blinker so the time text flashes; used for the paused state.
	 */
	private void stopTimeBlink()
	{
		if ( timeBlinker != null ) timeBlinker.start();
	}

	/**
	 * Stops the blinker and forces the time text visible, since a tick may have left it hidden.
	 * Used for the playing, stopped and preparing states.
	 */
	private void startTimeBlink()
	{
		if ( timeBlinker != null && currentTimeText != null )
		{
			timeBlinker.stop();
			currentTimeText.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Adds an item only if its id is not already present, so repeated calls do not duplicate
	 * entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int itemText)
	{
		MenuItem item = menu.findItem( itemId );
		if ( item == null )
		{
			menu.add( 0, itemId, 0, itemText );
		}
	}
	
	/**
	 * Makes trackIndex the shown episode and fills every detail view from its AudioItem. It then
	 * refreshes the status, download bar, duration, saved progress, menus and play/pause state.
	 * With no playlist, or an index the playlist rejects, it returns at once and leaves everything
	 * unchanged.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;


		this.trackIndex = trackIndex;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A parsable date becomes a relative span with minute resolution and abbreviated forms. An
		// unparsable date is shown as the raw string, and an empty one hides the date row.
		if ( item.date != null && item.date.length() > 0 ) {
			Date pubDate = DateParser.parse( item.date );
			Date today = new Date();
			if ( pubDate != null )
			{
				long pubDateMillis = pubDate.getTime();
				long todayMillis = today.getTime();
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString( pubDateMillis, todayMillis, DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH );
				if ( relativeDate != null )
				{
					dateText = relativeDate.toString();
				}
			}
			else
			{
				dateText = item.date;
			}
		}

		TextView textView = (TextView) findViewById( R.id.title_text );
		if ( textView != null ) textView.setText( title );

		textView = (TextView) findViewById( R.id.track_text );
		// For example, trackIndex 2 in a playlist of 10 passes 3 and 10 to the x_of_y string.
		if ( trackIndex != -1 && playlist != null )
		{
			String trackText = getString(R.string.x_of_y,
					trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById( R.id.date_text );
		if ( dateText != null && dateText.length() > 0 ) {
			if ( textView != null ) {
				textView.setText( dateText );
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if ( textView != null ) textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById( R.id.description_text );
		// A null description falls back to the no_description string; an empty one is shown as
		// empty.
		String descText = description != null
							? description
							: getString(R.string.no_description);
		if (textView != null) {
			textView.setText( descText );
		}

		View headlineView;
		TextView headingTextView;
		TextView artistTextView;
		headingTextView = (TextView) findViewById( R.id.artist_heading );
		headlineView = findViewById(R.id.artist_line);
		artistTextView = (TextView) findViewById( R.id.artist_text );
		// artistText is always empty here, so the artist heading, line and text are always hidden.
		String artistText = "";
		if (artistText.length() > 0) {
			if (headingTextView != null)
				headingTextView.setVisibility(View.VISIBLE);
			if (headlineView != null)
				headlineView.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingTextView != null)
				headingTextView.setVisibility(View.GONE);
			if (headlineView != null)
				headlineView.setVisibility(View.GONE);
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// update download and progress status
		updateStatus(item.uri);

		// make sure download bar is hidden, unless this item is downloading
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// set total time
		if (item.duration > 0) {
			// item.duration is in seconds while the seek bar works in milliseconds, so 90 becomes
			// a max of 90000. A duration of 0 leaves the previous total and max in place.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// restore the saved playback position
		restoreProgress(item.uri);

		// These depend on the trackIndex set above. syncWithService then sets the buttons and
		// status from the live service state.
		updateGotoItem();
		updateMenuItems();
		syncWithService();

		// The return value is not used; the event name embeds this activity's name for episodeId.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")",
				"Show Track", title);
	}

	/**
	 * Null or empty names never match, so broadcasts without a file name are ignored.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null
				&& fileName.length() > 0
				&& fileName.equals(getCurrentFile());
	}

	/**
	 * URI of the shown episode, or an empty string when there is no playlist or the index is
	 * invalid.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		} return "";
	}

	private void updateStatus(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(fileName);
			showStatus(state);
		}
	}

	/**
	 * False when the cache is unbound or the file is already queued, downloading, downloaded or
	 * playing. Every other state, including NONE and ERROR, allows a download.
	 */
	private boolean canDownload(String originalUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getStatus(originalUri);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String originalUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getStatus(originalUri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String originalUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getStatus(originalUri);
		return state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * NONE stands for every file while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state, NONE included, shows its own
	 * label.
	 */
	private void showStatus(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED
					|| state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				String statusStr = state.getLabel(this);
				statusText.setText(statusStr);
			}
		}
	}

	private void setCurrentTime( String timestamp )
	{
		if ( currentTimeText == null )
			currentTimeText = (TextView)findViewById( R.id.time_current );
		if ( currentTimeText != null )
			currentTimeText.setText( timestamp );
	}

	private void setTotalTime( String timestamp )
	{
		if ( totalTimeText == null )
			totalTimeText = (TextView)findViewById( R.id.time_total );
		if ( totalTimeText != null )
			totalTimeText.setText( timestamp );
	}
	
	/**
	 * Seek bar progress in milliseconds, or 0 if there is no seek bar.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	/**
	 * The go-to-current item shows when the service holds this playlist and the playlist's current
	 * index differs from the shown episode. The menu is only invalidated when the visibility
	 * actually changes.
	 */
	private void updateGotoItem() {
		if (goToCurrentItem != null) {
			boolean wasVisible = goToCurrentItem.isVisible();
			boolean isPlaylistActive = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive();
			boolean isVisible = isPlaylistActive && !isCurrentTrack();
			if (wasVisible != isVisible) {
				goToCurrentItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Positions of 0 or less count as no saved progress and leave the bar as it is.
	 */
	private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Incremental counterpart of onPrepareOptionsMenu: it recomputes the download, cancel and
	 * delete items and invalidates the menu only if one of them changed. Without a cache service
	 * or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		if (audioCacheService == null || playlist == null) {
			boolean optionsChanged = false;

			// disable download related items if cache is not available.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}

			// refresh options menu if items were changed
			if (optionsChanged) {
				supportInvalidateOptionsMenu();
			}
		} else {
			String currentFile = getCurrentFile();
			boolean optionsChanged = false;
			AudioItem item = playlist.getItem(trackIndex);
			// Only remote items take part. Delete appears only for remote items that are cached;
			// download and cancel appear only for remote items that are not.
			boolean hasUrl = item != null && item.isRemote();
			boolean hasUrlAndNotCached = hasUrl
					&& !audioCacheService.isCached(currentFile);

			// update download item visibility
			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				boolean isVisible = hasUrlAndNotCached && canDownload(currentFile);
				if (currentVisibility != isVisible) {
					optionsChanged = true;
					downloadItem.setVisible(isVisible);
				}
			}

			// update cancel download item visibility
			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				// Here cancel follows isDownloading alone, so it shows only in the DOWNLOADING
				// state.
				boolean isVisible = hasUrlAndNotCached && isDownloading(currentFile);
				if (currentVisibility != isVisible) {
					optionsChanged = true;
					cancelDownloadItem.setVisible(isVisible);
				}
			}

			// update delete item visibility
			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean isVisible = hasUrl && audioCacheService.isCached(getCurrentFile());
				if (currentVisibility != isVisible) {
					optionsChanged = true;
					deleteItem.setVisible(isVisible);
				}
			}

			// refresh options menu if items were changed
			if (optionsChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the buttons container at the matching
	 * listener so a tap anywhere in it toggles playback.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) playButton =
				(ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton =
				(ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView =
				(View) findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying
					? pauseClickListener
					: playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reads the current playback state from the service and updates the buttons, blink, seek bar
	 * and status to match. Does nothing while the service is unbound.
	 */
	private void syncWithService() {
		if (audioService == null) return;

		boolean isPlaying = audioService.isPlaying();
		setPlayPauseVisibility(isPlaying);

		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startTimeBlink();

			// A known cache status such as DOWNLOADED wins; only NONE falls back to PLAYING.
			CacheItem.CacheState status =
					resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
			showStatus(status);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTimeBlink();
			showStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startTimeBlink();
			CacheItem.CacheState status =
					resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
			showStatus(status);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTimeBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * If the cache reports NONE and the default is STOPPED, STOPPED is returned. If the cache
	 * reports DOWNLOADED, that is returned whatever the default. Without a cache service, the
	 * default is used.
	 */
	private CacheItem.CacheState resolveStatus( String fileName, CacheItem.CacheState defaultState ) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if ( audioCacheService != null ) status = audioCacheService.getStatus( fileName );
		if ( status == CacheItem.CacheState.NONE ) status = defaultState;
		return status;
	}

	/**
	 * Puts the bar at 0 and the time text at 0:00; used when playback stops or another episode
	 * takes over.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again. It takes range and position from the service when the
	 * service is prepared on this episode, and from saved cache progress otherwise. It then
	 * installs the drag listener and sets the play/pause state. If the bar or the service is
	 * missing it returns early, leaving the listener unset.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null || audioService == null ) return;

		boolean playlistMatches =
				(playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));

		boolean matchesTrack =
				playlistMatches &&
						audioService.trackIndex == trackIndex;

		// The service duration is in milliseconds here, unlike item.duration in loadTrack, which
		// is in seconds.
		if ( audioService.isPrepared() && matchesTrack ) {
			seekBar.setMax( audioService.getDuration() );

			String timeStr = "0:00";
			int seekPos = audioService.getPosition();
			if ( seekPos > 0 ) {
				seekBar.setProgress( seekPos );
				timeStr = TimeFormatter.formatMillis( seekPos );
			} else {
				seekBar.setProgress( 0 );
			}
			setCurrentTime( timeStr );

			int duration = audioService.getDuration();
			String durationStr = "0:00";
			if ( duration > 0 ) {
				durationStr = TimeFormatter.formatMillis( duration );
			}
			setTotalTime( durationStr );

			// Starts the 1000 ms progress loop when the service is playing.
			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
		} else {
			// try to get the progress from the cache
			AudioItem item = null;
			if (playlist != null) item = playlist.getItem(trackIndex);
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress( 0 );
			}
		}

		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStartTrackingTouch( SeekBar seekBar ) {  }
			@Override public void onStopTrackingTouch( SeekBar seekBar ) { }
			// A user drag seeks the service only when it is on this episode. Otherwise the new
			// position is just shown and saved as cache progress for the next play.
			@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				if ( fromUser && audioService != null)
				{
					boolean playlistMatches =
							(playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));

					boolean matchesTrack =
							playlistMatches &&
									audioService.trackIndex == trackIndex;
					if ( matchesTrack ) {
						audioService.seekTo( progress );
					}

					// show the new position
					setCurrentTime( TimeFormatter.formatMillis( progress ) );
					// save the playback position in the cache
					if ( audioCacheService != null )
						audioCacheService.setProgress( getCurrentFile(), progress );
				}
			}
		} );

		// Pause appears only if the service is playing this very episode.
		boolean isPlaying = audioService.isPlaying() && matchesTrack;
		setPlayPauseVisibility( isPlaying );
	}

	/**
	 * Applies a playback state received by broadcast. It mirrors syncWithService but takes the
	 * state as an argument instead of asking the service.
	 */
	private void updatePlayback(AudioService.PlaybackState state) {
		boolean isPlaying = state == AudioService.PlaybackState.Playing;
		setPlayPauseVisibility(isPlaying);

		if ( state == AudioService.PlaybackState.Playing )
		{
			setupSeekBar();
			startTimeBlink();

			CacheItem.CacheState status =
					resolveStatus( getCurrentFile(), CacheItem.CacheState.PLAYING );
			showStatus(status);
		}
		else if ( state == AudioService.PlaybackState.Paused )
		{
			stopTimeBlink();
			showStatus( CacheItem.CacheState.PAUSED );
		}
		else if ( state == AudioService.PlaybackState.Stopped )
		{
			resetProgress();
			startTimeBlink();
			CacheItem.CacheState status =
					resolveStatus( getCurrentFile(), CacheItem.CacheState.STOPPED );
			showStatus(status);
		}
		else if ( state == AudioService.PlaybackState.Preparing )
		{
			startTimeBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (audioCacheService == null ||
							!audioCacheService.isCached(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the activity title; callers in this class ignore the result.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11066_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finishes explicitly, then lets the base class run its own back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * A primaryColor of -1 leaves the backgrounds unchanged. A textColor of -1 makes
	 * applyToolbarTint fall back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {

		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint( textColor );

	}

	/**
	 * A value of -1 means no colour was given, so the text colour of the theme named by
	 * toolbar_theme is used; if that attribute is absent, the previous tintColor stays. SRC_IN
	 * gives the play and pause icon shapes the tint, and the same colour is applied to the time,
	 * status, track and date texts.
	 */
	private void applyToolbarTint( int tintColor ) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor,
					android.graphics.PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter( this.tintColor,
					android.graphics.PorterDuff.Mode.SRC_IN );
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if ( timeText != null ) {
			timeText.setTextColor( this.tintColor );
		}

		timeText = (TextView)findViewById(R.id.status_text);
		if ( timeText != null ) {
			timeText.setTextColor( this.tintColor );
		}

		timeText = (TextView)findViewById(R.id.time_total);
		if ( timeText != null ) {
			timeText.setTextColor( this.tintColor );
		}

		timeText = (TextView)findViewById(R.id.track_text);
		if ( timeText != null ) {
			timeText.setTextColor( this.tintColor );
		}

		timeText = (TextView)findViewById(R.id.date_text);
		if ( timeText != null ) {
			timeText.setTextColor( this.tintColor );
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Ids 14 and 15, and id 11 when
	 * an item exists, break out of the switch to log a Play event. The others return true
	 * directly.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case 11:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null ) {
						PendingIntent playPendingIntent = null;

						// A fresh request code keeps this pending intent distinct from earlier
						// ones created by the same activity.
						int requestCode = RequestCodes.next();
						playPendingIntent = Podcast11066.createPlayPendingIntent(this,
								playlist, trackIndex,
								audioItem.title, requestCode);

						// With the cache bound, the download is queued directly. Otherwise a
						// DOWNLOAD intent starts the cache service with the same autoplay intent.
						if ( audioCacheService != null )
							audioCacheService.downloadFile( getCurrentFile(), false, true, playPendingIntent );
						else {
							Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile() );
							serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true );
							serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent );
							startService( serviceIntent );
						}
						break;
					}
				}
				// Reached only without a playlist or an item, so nothing is logged.
				return true;
			case 12:
				if ( audioCacheService != null ) {
					audioCacheService.downloadFile( getCurrentFile(), false );
				} else {
					Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class );
					serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile() );
					serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false );
					startService( serviceIntent );
				}
				return true;
			case 13:
				if ( audioCacheService != null ) {
					audioCacheService.cancelDownload( getCurrentFile() );
				}
				return true;
			case 14:
				playWithMode( PlayerType.STREAM );
				break;
			case 15:
				playWithMode( playMode );
				break;
			case 16:
				if ( isPlayingThisTrack() ) pausePlayback();
				return true;
			case 17:
				if ( isPlaylistActive() ) { // stop
					Intent stopIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					// Seeks the service to 0 and clears the saved progress of the playlist's
					// current item, which is the one the service plays. The bar is reset only when
					// that item is also the shown episode.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if ( audioCacheService != null ) {
					audioCacheService.deleteCachedFile( getCurrentFile() );
				} else {
					Intent intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile() );
					this.startService( intent );
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Podcast Episode", "Play", "Podcast11066" );
		return true;
	}
	
	/**
	 * Inflates the controls stub and wires the play, pause and buttons views to click listeners
	 * and the context menu. It also resolves episodeId and restores trackIndex. Service binding
	 * waits until onStart.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance( this );
		
		int toolbarTitle = R.string.Podcast11066_activity_title;
		setToolbarTitle(toolbarTitle);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With no inflated id, the ids from episode_controls stay unchanged.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener( playClickListener );
			// Registering the buttons for the context menu lets a long press open the playback and
			// download menu.
			registerForContextMenu( playButton );
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}

		if (buttonsView == null) buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (episodeId == -1) {
			episodeId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11066");
		}

		// The saved trackIndex is kept even when no playlist is loaded yet; onStart loads that
		// track after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast11066_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

		AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
		
		// The volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the tint from the toolbar theme until a swatch colour arrives.
		applyToolbarTint(-1);
	}

	/**
	 * Builds the long-press menu only when both the cache and the playlist are available. An item
	 * counts as cached when it is missing, not remote, or in the cache. Uncached remote items get
	 * download, cancel, stream, pause and stop entries according to cache state and service;
	 * cached ones get play, pause and stop. Rewind and delete depend on seek bar progress and
	 * cache presence.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo info )
	{
		super.onCreateContextMenu( menu, view, info );
		if ( menu == null ) return;

		menu.setHeaderTitle( R.string.audio_context_menu_title );

		// if there is a cache available, and a playlist, show more items...
		if ( audioCacheService != null && playlist != null ) {
			AudioItem item = playlist.getItem( trackIndex );
			boolean isCached =
					item == null
							|| !item.isRemote()
							|| audioCacheService.isCached( getCurrentFile() );

			if ( !isCached ) {
				if ( downloadsEnabled &&
						canDownload( getCurrentFile() ) ) {
					addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
					addMenuItem( menu, 12, R.string.audio_context_menu_download );
				}

				if ( isQueuedOrDownloading( getCurrentFile() ) )
					addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );

				String originalUri = getCurrentFile();
				boolean canPlayFile = false;
				if ( audioCacheService != null ) {
					CacheItem.CacheState state = audioCacheService.getStatus(originalUri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					canPlayFile = state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED;
				}
				if ( canPlayFile ) {
					addMenuItem( menu, 14, R.string.audio_context_menu_stream );
				}

				if ( isPlayingThisTrack() && audioService.isPlaying() )
					addMenuItem( menu, 16, R.string.audio_context_menu_pause );
				if ( isPlayingThisTrack() &&
						(audioService.isPlaying() || audioService.isPaused()) )
					addMenuItem( menu, 17, R.string.audio_context_menu_stop );
			} else {
				// we can play... but only if there is no service or the current track is not playing
				if ( audioService == null ) {
					// With no service, isPlayingThisTrack is false, so play is always added and
					// isPlaying is never reached.
					if ( !isPlayingThisTrack() || !audioService.isPlaying() )
						addMenuItem( menu, 15, R.string.audio_context_menu_play );
				} else {
					if ( !isPlayingThisTrack() || !audioService.isPlaying() )
						addMenuItem( menu, 15, R.string.audio_context_menu_play );

					if ( isPlayingThisTrack() && audioService.isPlaying() )
						addMenuItem( menu, 16, R.string.audio_context_menu_pause );

					if ( isPlayingThisTrack() &&
							(audioService.isPlaying() || audioService.isPaused()) )
						addMenuItem( menu, 17, R.string.audio_context_menu_stop );
				}
			}

			if ( seekBar != null && seekBar.getProgress() > 0 ) {
				addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
			}

			if ( audioCacheService.isCached( getCurrentFile() ) ) {
				addMenuItem( menu, 19, R.string.audio_context_menu_delete );
			}
		}
	}
	
	/**
	 * Captures the four menu items whose visibility later methods toggle. When sharing is on,
	 * share is shown as an action with the share icon; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reuses this activity for a new episode. It adopts the playlist manager's current playlist if
	 * there is one and loads the TRACK_INDEX extra; an index of -1 keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast11066_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int newIdx = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIdx != -1) {
				loadTrack(newIdx);
			}
		}
	}

	/**
	 * Go-to, delete, download, cancel, rewind and stop return true directly. Share and preferences
	 * build an intent and fall through to startActivity below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentSongIndex = playlist.getCurrentIndex();
					// A current index of -1 means nothing in the playlist is current, which is
					// reported with a toast.
					if (currentSongIndex != -1) {
						loadTrack(currentSongIndex);
					} else {
						Toast.makeText(this,
								R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile() );
					this.startService( intent );
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false );
					this.startService( intent );
				}
				return true;
			case R.id.cancel_download:
				if ( audioCacheService != null ) {
					audioCacheService.cancelDownload( getCurrentFile() );
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) { // stop
					Intent stopIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}
				return true;
			case R.id.share:
				// The share text is the title, then an optional parenthesised artist, album and
				// formatted date, then a space and the episode URI. For example, title Ep with
				// artist A and no album or date gives Ep (A) followed by the URI. A date that
				// fails to parse is left out. Without a playlist, the activity title is shared.
				String bodyText = "";
				String name = getTitle().toString();
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist)
								title += artist;
							if (hasAlbum) {
								if (hasArtist) title += ", " + album;
								else title += album;
							}
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									if (hasArtist || hasAlbum) title += ", ";
									title += DateUtils.formatDateTime(this,
											pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}

						title += " ";
						title += audioItem.uri;
						bodyText = title;
					}

					name = bodyText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The listening_to string wraps the built name, and the text is sent through an
				// ACTION_SEND intent of type text/plain.
				String appName = getResources().getString(
						R.string.listening_to, name);

				intent.putExtra(Intent.EXTRA_TEXT, appName);
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Recomputes visibility from scratch each time the menu is shown. Go-to-current needs the
	 * service on this playlist with a current index other than -1 and different from trackIndex.
	 * The download-related items also require downloadsEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentSongIndex = playlist.getCurrentIndex();
				boolean shouldBeVisible =
						isPlaylistActive
								&& currentSongIndex != -1
								&& (currentSongIndex != trackIndex);
				if (shouldBeVisible) {
					goToCurrentItem.setVisible(true);
				} else {
					goToCurrentItem.setVisible(false);
				}
			} else {
				goToCurrentItem.setVisible(false);
			}
		}

		if (!downloadsEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			boolean hasUrl = item != null && item.isRemote();
			boolean hasUrlAndNotCached = hasUrl && !audioCacheService.isCached(fileName);

			if (downloadItem != null) {
				boolean visible = hasUrlAndNotCached && canDownload(fileName);
				downloadItem.setVisible(visible);
			}

			if (cancelDownloadItem != null) {
				boolean visible = hasUrlAndNotCached && isQueuedOrDownloading(fileName);
				cancelDownloadItem.setVisible(visible);
			}

			if (deleteItem != null) {
				boolean visible = hasUrl && audioCacheService.isCached(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only trackIndex is saved; onStart fetches the playlist again from the playlist manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist and episode, reads the play mode, binds both services, registers the
	 * three receivers and sets up the seek bar. The services are still unbound when loadTrack runs
	 * here, so status and progress are filled in later by the connection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast11066_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// The index kept from before, from saved state or an earlier start, takes priority
			// over the launch intent's TRACK_INDEX.
			int track = this.trackIndex != -1
					? this.trackIndex
					: -1;
			if (track != -1) {
				loadTrack(track);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode( this );

		// bind to the audio service if needed
		if (!audioServiceBound && !audioBindPending) {
			// Binds with BIND_AUTO_CREATE without calling startService; startAndBindService starts
			// the service when playback is requested.
			audioBindPending = true;
			Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class );
			serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );
			bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// bind to the cache service if we haven't done so already
		if ( !cacheBound && !cacheBindPending ) {
			// The cache service is started as well as bound so it keeps running after unbinding,
			// and BIND_IMPORTANT raises its priority while bound. When already bound, the cache
			// files are reloaded instead.
			cacheBindPending = true;
			Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( serviceIntent );
			bindService( serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT  );
		} else {
			if ( cacheBound && audioCacheService != null ) {
				audioCacheService.selectFile( "audio_cache.dat" );
				audioCacheService.loadAndMerge( "Podcast11066_cache.dat" );
			}
		}

		// register audio service receiver
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// sets the field to null, which keeps registration and removal paired.
			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// register file download receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// register audio cache receiver
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Runs last so it sees a service that is already bound. If the service is not bound yet,
		// it returns early and onServiceConnected calls it again.
		setupSeekBar();
	}

	/**
	 * Asks the cache service to save its data before unbinding, then unbinds both services,
	 * unregisters the receivers and drops the view references. Clearing the service fields stops
	 * callbacks such as the progress loop from using them.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver( audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_episode_main );
	}

	/**
	 * Handler for the play button and the buttons container: plays in the preferred mode and logs
	 * a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public PlayClickListener() {
			super();
		}

		@Override
		public final void onClick(View view) {
			playWithMode( playMode );
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode",
					"Play", "Podcast11066");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		public PauseClickListener() {
			super();
		}

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Reacts to AudioService broadcasts. State changes for this episode update the controls;
	 * position updates move the bar and save progress; track changes follow the service to its new
	 * episode; errors set the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				// The state counts as ours only for player type 2, with the playlist's current
				// index on the shown episode and the broadcast item matching that current item.
				// Any other state, such as another podcast playing, resets the bar to 0:00 and
				// shows play.
				if (playerType == 2
						&& playlist != null
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// stateStr must name a PlaybackState constant, because valueOf throws for a
					// missing or unknown name.
					updatePlayback(AudioService.PlaybackState.valueOf(stateStr));
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						// Once playing, the go-to-current item may need hiding, since the shown
						// episode is now the current one.
						updateGotoItem();
					}
				} else {
					resetProgress();
					setPlayPauseVisibility(false);
					startTimeBlink();
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals( action ) ) {
				String fileName = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FILE" );
				if ( isCurrentFile( fileName ) ) {
					int seekPosition = intent.getIntExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0 );
					if ( getSeekBar() != null ) {
						seekBar.setProgress( seekPosition );
						setCurrentTime( TimeFormatter.formatMillis( seekPosition ) );
					}
					if ( audioCacheService != null ) {
						// Saving each reported position keeps the resume point that
						// restoreProgress reads up to date.
						audioCacheService.setProgress( fileName, seekPosition );
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// the now playing text is not shown on this screen
			} else if ( "com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals( action ) ) {
				int newIdx = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				// Follows the service to its next episode only when it plays this playlist; an
				// index equal to the shown one is ignored.
				if (newIdx != trackIndex && isPlaylistActive()) {
					loadTrack(newIdx);
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action) ) {
				if ( audioService != null ) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts about the shown file, matched by FROM_URI or FILE, by
	 * updating the status text, download bar and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { super(); }
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// LOADED refreshes the menus only for the shared cache file or this podcast's cache
			// file.
			if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals( action ) ) {
				String fileName = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FILENAME" );
				if ( fileName != null && fileName.length() > 0 ) {
					if ( fileName.equals( "audio_cache.dat" )
							|| fileName.equals( "Podcast11066_cache.dat" ) ) {
						updateMenuItems();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				// check that the broadcast is for our original uri
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						updateMenuItems();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals( action )
					|| "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheItem.CacheState.DOWNLOADED);

						if (audioCacheService != null && playlist != null) {
							// A position of -1 means the service is not on this track, so only the
							// status is saved. Otherwise the playback position is stored along with
							// DOWNLOADED.
							int progress = -1;
							if (isPlayingThisTrack()) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCacheService.setProgressAndStatus(fromUri,
										progress, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri,
										CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						setStatusMessage(context.getString(R.string.status_deleted));

						// Shows the deleted message, then after 4500 ms replaces it with the
						// playing or paused state, or else the cache status, and refreshes the
						// menus.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showStatus(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null)
												showStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText( Podcast11066_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						showStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						String errMsg = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE" );
						if ( errMsg != null && errMsg.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errMsg));
						} else {
							showStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				String fileName = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FILE" );
				if (fileName != null && fileName.length() > 0) {
					if (isCurrentFile(fileName)) {
						String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
						if (statusName != null) {
							// STATUS must be a CacheState constant name, because valueOf throws
							// otherwise.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							showStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to FileDownloader progress, cancel and error broadcasts for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() { super(); }
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				// check that the download progress is for our original uri
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						long bytes = intent.getLongExtra(
								"com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES",
								0 );
						long totalBytes = intent.getLongExtra(
								"com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES",
								0 );
						// With a known total, the status shows bytes out of the total and the bar
						// is sized by the converted counts. If those counts are 512 and 2048, the
						// bar sits at a quarter, and it hides once the two are equal. An unknown
						// total of 0 shows only the byte count.
						if ( totalBytes > 0 ) {
							String downloadingStr =
									TimeFormatter.formatByteProgress(context, bytes, totalBytes,
											context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage( downloadingStr );
							int bytesTime = TimeFormatter.toKilobytes( bytes );
							int totalTime = TimeFormatter.toKilobytes( totalBytes );
							if ( downloadProgress == null )
								downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
							if ( downloadProgress != null ) {
								downloadProgress.setMax( totalTime );
								downloadProgress.setProgress( bytesTime );
								downloadProgress.setVisibility( bytesTime < totalTime ? View.VISIBLE : View.GONE );
							}
						} else {
							String downloadingStr =
									TimeFormatter.formatByteProgress(context, bytes,
											context.getString(R.string.downloading_x_bytesize));
							setStatusMessage( downloadingStr );
						}

						updateMenuItems();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				// check that the broadcast is for our original uri
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						showStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
				// check that the broadcast is for our original uri
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals( getCurrentFile() ) ) {
						String errMsg = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE" );
						if ( errMsg != null && errMsg.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errMsg));
						} else {
							showStatus(CacheItem.CacheState.ERROR);
						}
						// Errors, like cancellations, hide the bar and refresh the menus so a
						// download can be offered again.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
