/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel a download or delete the cached file. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop, so most methods check those fields for null before using them. The shown
 * episode is trackIndex into playlist, and getCurrentFileUri turns that pair into the uri that
 * cache calls and broadcast filters compare against. Three local broadcast receivers, registered
 * in onStart and removed in onStop, push playback state, position, download progress and cache
 * status into the status text, seek bar, play/pause buttons and menu visibility.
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

public class Podcast15925_Episode extends AndromoActivity
{
   /**
    * -1 means the index has not been looked up yet; onCreate fills it once from
    * AppUtils.getActivityIndex, and showTrack turns it into the activity name used in the "Show
    * Track" analytics event.
    */
   int analyticsId = -1;

   /**
    * The two "requested" flags stop onStart from calling bindService again while a bind is
    * pending. The two "connected" flags are set by the ServiceConnection callbacks and decide
    * whether onStop unbinds. onStop clears all four, so the next onStart binds both services
    * again.
    */
   private boolean cacheBindRequested;
   private boolean audioBindRequested;
   private boolean cacheServiceConnected;
   private boolean audioServiceConnected;
   /**
    * -1 means no episode is shown. Only showTrack assigns it from an index, and only after the
    * playlist returns an item for that index; onCreate can also restore it from the "Track" bundle
    * key. Many checks compare it with audioService.trackIndex to decide whether this screen shows
    * the track the service is on.
    */
   private int trackIndex = -1;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * Comes from Podcast15925_PlaylistManager.getCurrentPlaylist, or is replaced by the service's
    * own playlist object when isSamePlaylist says the two match.
    */
   private Playlist playlist;
   /**
    * These four references are captured in onCreateOptionsMenu and stay null until the options
    * menu has been inflated, which is why every use checks them for null first.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private boolean shareEnabled = true;
   /**
    * Reloaded from PodcastPreferences in every onStart. In playTrack, STREAM plays an uncached
    * remote episode directly; any other mode downloads it into the cache first.
    */
   private PlayerType playMode = PlayerType.STREAM;
   private ProgressBar downloadProgress;

   /**
    * Static, so every instance of this screen shares it; when false, the download entries stay out
    * of the context menu and the options menu.
    */
   private static boolean downloadEnabled = true;

   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * Both names are handed to the cache service on connect: selectFile picks the external file,
    * then loadAndMerge folds the internal one into it. The LOADED handler refreshes the menus only
    * for these two names.
    */
   private static final String EXTERNAL_CACHE_FILE = "audio_cache.dat";
   private static final String INTERNAL_CACHE_FILE = "Podcast15925_cache.dat";

   /**
    * One static checker serves every instance of this screen.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable( this, "material" );
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString( R.string.Podcast15925_activity_title );
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray( R.array.activity_000_classes );
   }

   @Override
   protected boolean isDetailActivity()
   {
      return( true );
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return( false );
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onBackPressed()
   {
      // finish() is called before the default back handling, so the activity is closed even if the
      // default handling leaves it running.
      finish();
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      Intent intent;

      // Context menu ids are the ones added in onCreateContextMenu()
      switch( item.getItemId() )
      {
         // Download and play: a PendingIntent with a fresh request code is built for the shown
         // track and handed to the cache service together with the download request. When the
         // cache service is not bound, the same request is sent as a DOWNLOAD intent with AUTOPLAY
         // set, and startService creates the service if it is not running.
         case 11: // download and play
            if( playlist == null )
            {
               return( true );
            }
            AudioItem audioItem = playlist.getItem( trackIndex );
            if( audioItem == null )
            {
               return( true );
            }
            // Each play intent gets a fresh id from RequestCodes.
            int stackId = RequestCodes.next();
            PendingIntent playIntent = Podcast15925.createPlayIntent( this, playlist, trackIndex, audioItem.title, stackId );
            if( audioCacheService != null )
            {
               audioCacheService.downloadFile( getCurrentFileUri(), false, true, playIntent );
            }
            else
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri() );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent );
               startService( intent );
            }
            // break rather than return, so the Play analytics event below is logged; entries that
            // return exit without logging.
            break;

         // Download only: the same request as entry 11 but with no autoplay and no play intent.
         case 12: // download
            if( audioCacheService != null )
            {
               audioCacheService.downloadFile( getCurrentFileUri(), false );
            }
            else
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri() );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false );
               startService( intent );
            }
            return( true );

         // Cancel has no intent fallback, so it does nothing while the cache service is unbound.
         case 13: // cancel download
            if( audioCacheService != null )
            {
               audioCacheService.cancelDownload( getCurrentFileUri() );
            }
            return( true );

         // Stream ignores the saved play mode and forces PlayerType.STREAM; entry 15 uses the
         // preference loaded in onStart.
         case 14: // stream
            playTrack( PlayerType.STREAM );
            break;

         case 15: // play
            playTrack( playMode );
            break;

         case 16: // pause
            // Pause is sent only when the service is on this playlist and on the shown track;
            // otherwise it would pause a different episode.
            if( isCurrentTrackPlaying() )
            {
               pausePlayback();
            }
            return( true );

         case 17: // stop
            // isPlaylistActive requires the service to be bound and on the same playlist; the stop
            // itself goes out as a STOP intent rather than a direct call.
            if( isPlaylistActive() )
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
               startService( intent );
            }
            return( true );

         // Rewind: isPlaylistActive guarantees audioService is not null for seekTo. The cached
         // progress reset to 0 belongs to the playlist's current item, which is the one playing
         // and may differ from the shown one, so the seek bar is reset only when the shown track
         // is the one playing.
         case 18: // rewind
            if( isPlaylistActive() )
            {
               audioService.seekTo( 0 );
               if( audioCacheService != null && playlist != null )
               {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if( currentItem != null )
                  {
                     audioCacheService.setProgress( currentItem.uri, 0 );
                  }
               }
               if( getSeekBar() != null && isCurrentTrackPlaying() )
               {
                  // getSeekBar() just filled the seekBar field, so the field can be used directly.
                  seekBar.setProgress( 0 );
                  setCurrentTime( "0:00" );
               }
            }
            return( true );

         // Delete falls back to a DELETE intent to the cache service when it is not bound, like
         // download does.
         case 19: // delete
            if( audioCacheService != null )
            {
               audioCacheService.deleteFile( getCurrentFileUri() );
            }
            else
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri() );
               startService( intent );
            }
            return( true );

         default:
            return super.onContextItemSelected( item );
      }

      // Only get here when playback was requested
      getActivityTitleForAnalytics();
      Analytics.logEvent( "Podcast Episode", "Play", "Podcast15925" );
      return true;
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      // Kept for the whole activity because onStart registers and onStop unregisters the receivers
      // through this same instance.
      localBroadcastManager = LocalBroadcastManager.getInstance( this );

      setToolbarTitle( R.string.Podcast15925_activity_title );
      // The episode_controls layout is inflated into the music_controls stub. -1 is View.NO_ID, so
      // the inflated root keeps the id from its own layout instead of taking one from the stub.
      // When inflation returns nothing the stub is hidden.
      ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
      if( viewStub != null )
      {
         viewStub.setLayoutResource( R.layout.episode_controls );
         viewStub.setInflatedId( -1 );
         View view = viewStub.inflate();
         if( view == null )
         {
            viewStub.setVisibility( View.GONE );
         }
      }

      // Each button is looked up only if it is still null; updatePlayPauseButtons uses the same
      // lazy lookup. Registering for a context menu makes a long press open the menu built in
      // onCreateContextMenu.
      if( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }
      if( playButton != null )
      {
         playButton.setOnClickListener( playClickListener );
         registerForContextMenu( playButton );
      }

      if( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if( pauseButton != null )
      {
         pauseButton.setOnClickListener( pauseClickListener );
         registerForContextMenu( pauseButton );
      }

      if( buttonsView == null )
      {
         buttonsView = findViewById( R.id.buttons );
      }
      if( buttonsView != null )
      {
         registerForContextMenu( buttonsView );
      }

      // The lookup runs once per instance; -1 marks "not yet looked up".
      if( analyticsId == -1 )
      {
         analyticsId = AppUtils.getActivityIndex( this, "com.garvalix.alquranfull.quranmp3.Podcast15925" );
      }

      // The index comes back after recreation, but it is shown here only if a playlist is already
      // set. Otherwise onStart takes the playlist from the manager and calls showTrack, because
      // trackIndex is no longer -1.
      if( savedInstanceState != null )
      {
         trackIndex = savedInstanceState.getInt( "Track" );
         if( playlist != null && trackIndex != -1 )
         {
            showTrack( trackIndex );
         }
      }

      // First launch with a playlist already set: the index comes from the TRACK_INDEX extra. An
      // index with no item leaves trackIndex at -1, because showTrack returns before assigning it.
      if( playlist != null && trackIndex == -1 )
      {
         Intent intent = getIntent();
         if( intent != null )
         {
            int index = intent.getIntExtra( "TRACK_INDEX", -1 );
            Playlist currentPlaylist = Podcast15925_PlaylistManager.getCurrentPlaylist();
            playlist = currentPlaylist;
            showTrack( index );
         }
      }

      {
         // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
         // layout.
         LinearLayout linearLayoutAd = (LinearLayout) findViewById( R.id.contentAdLayout );
         AdLoader.loadBanner( this, linearLayoutAd );
      }

      // Volume keys change the music stream while this screen is in front, even when nothing is
      // playing.
      setVolumeControlStream( AudioManager.STREAM_MUSIC );

      // -1 asks applyToolbarTint to take the colour from the toolbar theme, because no palette
      // colour is known yet.
      applyToolbarTint( -1 );
   }

   @Override
   public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
   {
      super.onCreateContextMenu( menu, view, menuInfo );
      if( menu == null )
      {
         return;
      }
      menu.setHeaderTitle( R.string.audio_context_menu_title );
      // Entries are added only when both the cache service and the playlist are present; otherwise
      // the menu has just its header.
      if( audioCacheService != null && playlist != null )
      {
         AudioItem audioItem = playlist.getItem( trackIndex );
         // This branch covers a remote episode that can be downloaded and is not cached yet; the
         // else branch covers cached files and items that cannot be downloaded.
         if( audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached( getCurrentFileUri() ) )
         {
            // canStartDownload rules out QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so for
            // example NONE, CANCELLED or ERROR offer both download entries.
            if( downloadEnabled && canStartDownload( getCurrentFileUri() ) )
            {
               addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
               addMenuItem( menu, 12, R.string.audio_context_menu_download );
            }

            if( isQueuedOrDownloading( getCurrentFileUri() ) )
            {
               addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
            }

            // Stream is offered only when the file is in none of the five listed states. For
            // example NONE or CANCELLED show it, and DOWNLOADING or PAUSED hide it.
            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
            if( audioCacheService != null )
            {
               cacheState = audioCacheService.getStatus( getCurrentFileUri() );
            }
            if( cacheState != CacheItem.CacheState.STREAMING &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING &&
                cacheState != CacheItem.CacheState.PAUSED )
            {
               addMenuItem( menu, 14, R.string.audio_context_menu_stream );
            }
            // isCurrentTrackPlaying is true only with a bound service, so audioService is not null
            // when the following isPlaying and isPaused calls run.
            if( isCurrentTrackPlaying() && audioService.isPlaying() )
            {
               addMenuItem( menu, 16, R.string.audio_context_menu_pause );
            }
            if( isCurrentTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) )
            {
               addMenuItem( menu, 17, R.string.audio_context_menu_stop );
            }
         }
         else
         {
            if( audioService == null )
            {
               // With no audio service, isCurrentTrackPlaying returns false, so the first operand
               // is true and Play is added without evaluating the call on audioService.
               if( !isCurrentTrackPlaying() || !audioService.isPlaying() )
               {
                  addMenuItem( menu, 15, R.string.audio_context_menu_play );
               }
            }
            else
            {
               // With a bound service, Play appears when the service is on another track or not
               // playing; Pause appears only while this track plays; Stop appears while this track
               // is playing or paused.
               if( !isCurrentTrackPlaying() || !audioService.isPlaying() )
               {
                  addMenuItem( menu, 15, R.string.audio_context_menu_play );
               }
               if( isCurrentTrackPlaying() && audioService.isPlaying() )
               {
                  addMenuItem( menu, 16, R.string.audio_context_menu_pause );
               }
               if( isCurrentTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) )
               {
                  addMenuItem( menu, 17, R.string.audio_context_menu_stop );
               }
            }
         }
         // Rewind is offered only once the bar has moved past 0.
         if( seekBar != null )
         {
            if( seekBar.getProgress() > 0 )
            {
               addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
            }
         }
         // The first branch requires the file to be uncached, so Delete can only appear together
         // with the else branch's entries.
         if( audioCacheService.isCached( getCurrentFileUri() ) )
         {
            addMenuItem( menu, 19, R.string.audio_context_menu_delete );
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      // The inflated items are kept in fields so onPrepareOptionsMenu and updateMenuItems can show
      // or hide them later without finding them again.
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );

      gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
      downloadItem = menu.findItem( R.id.download );
      cancelDownloadItem = menu.findItem( R.id.cancel_download );
      deleteItem = menu.findItem( R.id.delete );

      // When sharing is on, the share item is always shown as a toolbar action with its icon; when
      // off, it is removed from the menu.
      if( shareEnabled )
      {
         MenuItem item = menu.findItem( R.id.share );
         if( item != null )
         {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            if( item != null )
            {
               item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               item.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      }
      else
      {
         menu.removeItem( R.id.share );
      }

      return super.onCreateOptionsMenu( menuInflater, menu, true );
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      {
         LinearLayout linearLayoutAd = (LinearLayout) findViewById( R.id.contentAdLayout );
         AdLoader.loadBanner( this, linearLayoutAd );
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public void onNewIntent( Intent intent )
   {
      // setIntent replaces the launch intent, so later calls to getIntent, such as those in
      // onStart, see the new TRACK_INDEX. The playlist is swapped only when the manager has one;
      // an extra of -1 leaves the shown episode unchanged.
      if( intent == null )
      {
         return;
      }
      setIntent( intent );
      {
         Playlist currentPlaylist = Podcast15925_PlaylistManager.getCurrentPlaylist();
         if( currentPlaylist != null )
         {
            playlist = currentPlaylist;
         }
         // This local shadows the field; showTrack assigns the field once it finds the item.
         int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
         if( trackIndex != -1 )
         {
            showTrack( trackIndex );
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      Intent intent;

      switch( item.getItemId() )
      {
         // Cancel, delete and download mirror context entries 13, 19 and 12, including the intent
         // fallback for delete and download when the cache service is unbound.
         case R.id.cancel_download:
            if( audioCacheService != null )
            {
               audioCacheService.cancelDownload( getCurrentFileUri() );
            }
            return( true );

         case R.id.delete:
            if( audioCacheService != null )
            {
               audioCacheService.deleteFile( getCurrentFileUri() );
            }
            else
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri() );
               startService( intent );
            }
            return( true );

         case R.id.download:
            if( audioCacheService != null )
            {
               audioCacheService.downloadFile( getCurrentFileUri(), false );
            }
            else
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri() );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false );
               startService( intent );
            }
            return( true );

         // Jumps to the playlist's current index, the track being played, and shows a toast
         // instead when there is no playlist or no current track. Here trackIndex is a local that
         // shadows the field.
         case R.id.goto_current_track:
         {
            int trackIndex = -1;
            if( playlist != null )
            {
               trackIndex = playlist.getCurrentIndex();
               if( trackIndex == -1 )
               {
                  String text = getString( R.string.no_current_track );
                  Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
                  return( true );
               }
            }
            else
            {
               String text = getString( R.string.error_no_playlist );
               Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
               return( true );
            }
            showTrack( trackIndex );
         }
         return( true );

         // Preferences opens in a separate activity; a changed play mode is read again in the next
         // onStart.
         case R.id.preferences:
            intent = new Intent( this, PodcastPreferences.class );
            startActivity( intent );
            return( true );

         // Same as context entry 18: isPlaylistActive guarantees a bound service for seekTo, and
         // the bar is cleared only when the shown track is the one playing.
         case R.id.rewind:
            if( isPlaylistActive() )
            {
               audioService.seekTo( 0 );
               if( audioCacheService != null && playlist != null )
               {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if( currentItem != null )
                  {
                     audioCacheService.setProgress( currentItem.uri, 0 );
                  }
               }
               if( getSeekBar() != null )
               {
                  if( isCurrentTrackPlaying() )
                  {
                     seekBar.setProgress( 0 );
                     setCurrentTime( "0:00" );
                  }
               }
            }
            return( true );

         // Builds "title (artist, album, date) uri". For example, title "Ep 3" with album "Season
         // 1" and no artist or date gives "Ep 3 (Season 1) " followed by the uri. A date that
         // DateParser cannot parse is dropped, so a date-only episode with an unparseable date
         // gives "Ep 3 () " plus the uri.
         case R.id.share:
         {
            String toShare = "";
            String title = getTitle().toString();

            // With no playlist, the activity title is shared. With a playlist but no item at
            // trackIndex, toShare is still empty, so title becomes the empty string.
            if( playlist != null )
            {
               final AudioItem audioItem = playlist.getItem( trackIndex );
               if( audioItem != null )
               {
                  String titleText = audioItem.title;
                  String authorText = audioItem.artist;
                  String albumText = audioItem.album;
                  String dateText = audioItem.date;

                  boolean hasAuthorText = authorText != null && authorText.length() > 0;
                  boolean hasAlbumText  = albumText  != null && albumText.length()  > 0;
                  boolean hasDateText   = dateText   != null && dateText.length()   > 0;

                  if( hasAuthorText || hasAlbumText || hasDateText )
                  {
                     titleText += " (";
                     if( hasAuthorText )
                     {
                        titleText += authorText;
                        if( hasAlbumText )
                        {
                           titleText += ", " + albumText;
                        }
                        if( hasDateText )
                        {
                           Date date = DateParser.parse( dateText );
                           if( date != null )
                           {
                              titleText += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                           }
                        }
                     }
                     else if( hasAlbumText )
                     {
                        titleText += albumText;

                        if( hasDateText )
                        {
                           Date date = DateParser.parse( dateText );
                           if( date != null )
                           {
                              titleText += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                           }
                        }
                     }
                     else if( hasDateText )
                     {
                        Date date = DateParser.parse( dateText );
                        if( date != null )
                        {
                           titleText += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                     }
                     titleText += ")";
                  }
                  titleText += " ";
                  titleText += audioItem.uri;
                  toShare = titleText;
               }
               title = toShare;
            }

            // The text is sent with ACTION_SEND as text/plain; R.string.listening_to receives the
            // built title as its format argument.
            intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );
            startActivity( intent );
            return( true );
         }

         // Stop mirrors context entry 17 and sends the STOP intent only when the service is on
         // this playlist.
         case R.id.stop:
            if( isPlaylistActive() )
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
               startService( intent );
            }
            return( true );
      }

      return super.onOptionsItemSelected( item );
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu( Menu menu )
   {
      if( gotoCurrentTrackItem != null )
      {
         // Go-to-current is visible only when the service holds this playlist, the playlist has a
         // current index, and that index differs from the shown one. For example, with the service
         // on track 4 and track 2 shown, it is visible.
         if( playlist != null && audioService != null )
         {
            final boolean samePlayList = playlist.isSamePlaylist( audioService.getPlaylist() );
            final int index = playlist.getCurrentIndex();
            gotoCurrentTrackItem.setVisible( samePlayList && index != -1 && index != trackIndex );
         }
         else
         {
            gotoCurrentTrackItem.setVisible( false );
         }
      }

      // Download and delete use the same rules as updateMenuItems. Cancel here uses
      // isQueuedOrDownloading, which also covers QUEUED, while updateMenuItems shows Cancel only
      // in DOWNLOADING.
      if( downloadEnabled && audioCacheService != null && playlist != null )
      {
         String fileUri = getCurrentFileUri();
         boolean downloadable = false;
         AudioItem audioItem = playlist.getItem( trackIndex );
         if( audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached( fileUri ) )
         {
            downloadable = true;
         }
         if( downloadItem != null )
         {
            downloadItem.setVisible( downloadable && canStartDownload( fileUri ) );
         }
         if( cancelDownloadItem != null )
         {
            cancelDownloadItem.setVisible( downloadable && isQueuedOrDownloading( fileUri ) );
         }
         if( deleteItem != null )
         {
            deleteItem.setVisible( audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached( getCurrentFileUri() ) );
         }
      }
      else
      {
         if( downloadItem != null )
         {
            downloadItem.setVisible( false );
         }
         if( cancelDownloadItem != null )
         {
            cancelDownloadItem.setVisible( false );
         }
         if( deleteItem != null )
         {
            deleteItem.setVisible( false );
         }
      }

      return super.onPrepareOptionsMenu( menu );
   }

   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState )
   {
      super.onRestoreInstanceState( savedInstanceState );
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState( Bundle savedInstanceState )
   {
      super.onSaveInstanceState( savedInstanceState );

      // Saved under "Track", which onCreate reads back; -1 is stored when nothing is shown.
      savedInstanceState.putInt( "Track", trackIndex );
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // The playlist is picked up from the manager here if onCreate did not set it.
      if( playlist == null )
      {
         Playlist currentPlaylist = Podcast15925_PlaylistManager.getCurrentPlaylist();
         playlist = currentPlaylist;
      }
      if( playlist != null )
      {
         // A kept or restored trackIndex is shown again, for example after returning from another
         // activity; otherwise the launch intent's TRACK_INDEX is used, and -1 shows nothing.
         if( trackIndex != -1 )
         {
            showTrack( trackIndex );
         }
         else
         {
            Intent intent = getIntent();
            if( intent != null )
            {
               int index = intent.getIntExtra( "TRACK_INDEX", -1 );
               if( index != -1 )
               {
                  showTrack( index );
               }
            }
         }
      }

      // Read on every start so a change made in PodcastPreferences applies as soon as this screen
      // returns.
      playMode = PodcastPreferences.getDefaultPlayMode( this );

      // The audio service is only bound, with BIND_AUTO_CREATE, and PLAYER_TYPE 2 goes in the bind
      // intent. playTrack later starts it with startService through startAudioService.
      if( !audioServiceConnected && !audioBindRequested )
      {
         audioBindRequested = true;
         Intent intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class );
         intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );
         bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
      }

      if( !cacheServiceConnected && !cacheBindRequested )
      {
         cacheBindRequested = true;
         // The cache service is started before it is bound. A started service keeps running after
         // onStop unbinds, so downloads in progress continue.
         Intent intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
         startService( intent );
         bindService( intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
      }
      else if( cacheServiceConnected && audioCacheService != null )
      {
         audioCacheService.selectFile( EXTERNAL_CACHE_FILE );
         audioCacheService.loadAndMerge( INTERNAL_CACHE_FILE );
      }

      // Each receiver is created only when its field is null. onStop unregisters it and sets the
      // field to null, so every onStart registers a new one on the local broadcast manager.
      if( audioServiceReceiver == null )
      {
         IntentFilter serviceFilter = new IntentFilter( "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED" );
         serviceFilter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         serviceFilter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED" );
         serviceFilter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED" );
         serviceFilter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.ERROR" );
         serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );
         audioServiceReceiver = new AudioServiceReceiver();
         if( audioServiceReceiver != null )
         {
            localBroadcastManager.registerReceiver( audioServiceReceiver, serviceFilter );
         }
      }

      if( fileDownloaderReceiver == null )
      {
         IntentFilter downloaderFilter = new IntentFilter( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED" );
         downloaderFilter.addAction( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS" );
         downloaderFilter.addAction( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED" );
         downloaderFilter.addAction( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR" );
         downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if( fileDownloaderReceiver != null )
         {
            localBroadcastManager.registerReceiver( fileDownloaderReceiver, downloaderFilter );
         }
      }

      if( audioCacheServiceReceiver == null )
      {
         IntentFilter cacheFilter = new IntentFilter( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED" );
         cacheFilter.addAction( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE" );
         cacheFilter.addAction( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE" );
         cacheFilter.addAction( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED" );
         cacheFilter.addAction( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED" );
         cacheFilter.addAction( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR" );
         cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if( audioCacheServiceReceiver != null )
         {
            localBroadcastManager.registerReceiver( audioCacheServiceReceiver, cacheFilter );
         }
      }

      // Returns early until the audio service is connected; onServiceConnected calls it again once
      // the reference exists.
      setupSeekBar();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The cache service is asked to save before it is unbound below; the reference passed may be
      // null if it never connected.
      AudioCacheService.requestSaveCache( this, audioCacheService );

      // Unbinding is skipped when no connection was made. The requested flags are reset too, so a
      // bind that was requested but never connected is requested again in the next onStart.
      if( audioServiceConnected )
      {
         unbindService( audioServiceConnection );
         audioServiceConnected = false;
         audioBindRequested = false;
         audioService = null;
      }
      if( cacheServiceConnected )
      {
         unbindService( audioCacheServiceConnection );
         cacheServiceConnected = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      if( audioServiceReceiver != null )
      {
         localBroadcastManager.unregisterReceiver( audioServiceReceiver );
         audioServiceReceiver = null;
      }

      if( fileDownloaderReceiver != null )
      {
         localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );
         fileDownloaderReceiver = null;
      }

      if( audioCacheServiceReceiver != null )
      {
         localBroadcastManager.unregisterReceiver( audioCacheServiceReceiver );
         audioCacheServiceReceiver = null;
      }

      // These two views are cleared so they are looked up again after restart; the other cached
      // views are kept.
      statusView = null;
      seekBar = null;
   }

   @Override
   protected void onToolbarSwatchReady( final int color, final int textColor )
   {
      // -1 means no palette colour was found, so the backgrounds keep their colour; the text
      // colour is still applied, and a text colour of -1 makes applyToolbarTint fall back to the
      // theme.
      if( color != -1 )
      {
         toolbarColor = color;
         LinearLayout musicControlsBarLayout = (LinearLayout) findViewById( R.id.music_controls );
         if( musicControlsBarLayout != null )
         {
            musicControlsBarLayout.setBackgroundColor( toolbarColor );
         }
         LinearLayout episodeHeaderLayout = (LinearLayout) findViewById( R.id.episode_header );
         if( episodeHeaderLayout != null )
         {
            episodeHeaderLayout.setBackgroundColor( toolbarColor );
         }
      }

      applyToolbarTint( textColor );
   }

   private void applyToolbarTint( int color )
   {
      // The colour comes from the toolbar theme's text colour. If the theme attribute resolves to
      // 0, tintColor keeps its previous value.
      if( color == -1 )
      {
         int theme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
         if( theme != 0 )
         {
            color = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, theme ) );
            tintColor = color;
         }
      }
      else
      {
         tintColor = color;
      }

      // SRC_IN keeps each icon's shape and alpha but replaces its colour with tintColor.
      ImageView view = (ImageView) findViewById( R.id.play );
      if( view != null )
      {
         view.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
      }

      view = (ImageView) findViewById( R.id.pause );
      if( view != null )
      {
         view.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
      }

      TextView textView = (TextView) findViewById( R.id.time_current );
      if( textView != null )
      {
         textView.setTextColor( tintColor );
      }

      textView = (TextView) findViewById( R.id.status_text );
      if( textView != null )
      {
         textView.setTextColor( tintColor );
      }

      textView = (TextView) findViewById( R.id.time_total );
      if( textView != null )
      {
         textView.setTextColor( tintColor );
      }

      textView = (TextView) findViewById( R.id.track_text );
      if( textView != null )
      {
         textView.setTextColor( tintColor );
      }

      textView = (TextView) findViewById( R.id.date_text );
      if( textView != null )
      {
         textView.setTextColor( tintColor );
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView( R.layout.audio_episode_main );
   }

   /**
    * Adds an entry only if its id is not in the menu yet, so the same id is never listed twice
    * even if two branches ask for it.
    */
   private static void addMenuItem( ContextMenu menu, int id, int stringId )
   {
      if( menu.findItem( id ) == null )
      {
         menu.add( Menu.NONE, id, Menu.NONE, stringId );
      }
   }

   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;

   private boolean timeBlinkVisible;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView statusView;
   /**
    * Starting tint, used until a theme or palette colour replaces it in applyToolbarTint.
    */
   private int tintColor = ~0x20000000;

   private int toolbarColor;

   private SeekBar seekBar;

   /**
    * Created while the activity is constructed, so it posts to the main thread; the DELETED
    * handler uses it to restore the status text after a delay.
    */
   private final Handler handler = new Handler();

   /**
    * The lookup is lazy and the view is cached; onStop clears seekBar, so the next call finds it
    * again.
    */
   private SeekBar getSeekBar()
   {
      if( seekBar == null )
      {
         seekBar = (SeekBar) findViewById( R.id.seekbar );
      }

      return( seekBar );
   }

   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected( ComponentName className, IBinder service )
      {
         // The binder carries a reference to the service object. If that reference yields null,
         // the connection is treated as not made and audioServiceConnected stays false.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         if( audioService == null )
         {
            return;
         }

         audioServiceConnected = true;

         setupSeekBar();

         // Reconciles the two playlists. If the service holds the same playlist, the service's
         // copy, with its current index and state, replaces ours. If it holds another playlist
         // that is not preparing, playing or paused, or holds none, ours is handed to it with
         // player type 2. A busy service on another playlist is left alone.
         if( playlist != null )
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null && servicePlaylist.size() != 0 )
            {
               if( playlist.isSamePlaylist( servicePlaylist ) )
               {
                  playlist = servicePlaylist;
               }
               else if( servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing   &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused )
               {
                  audioService.setPlaylist( playlist );
                  audioService.playerType = 2;
               }
            }
            else
            {
               audioService.setPlaylist( playlist );
               audioService.playerType = 2;
            }

            // The menu is rebuilt so onPrepareOptionsMenu can recompute go-to-current visibility
            // now that the service is known.
            supportInvalidateOptionsMenu();

            // When the service is paused on the shown track, the blinking time is stopped so the
            // paused position stays visible.
            if( audioService != null &&
                playlist.getCurrentIndex() == trackIndex &&
                audioService.playbackState == AudioService.PlaybackState.Paused )
            {
               AudioItem currentItem = playlist.getCurrentItem();
               if( currentItem != null && currentItem.isSameAs( audioService.getCurrentItem() ) )
               {
                  stopTimeBlink();
               }
            }
            return;
         }

         // No playlist of our own: the service's playlist is adopted, and its current track shown,
         // only if it is a type-2 playlist whose recorded class name equals this class or is
         // contained in this class name.
         Playlist servicePlaylist = audioService.getPlaylist();
         if( servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2 )
         {
            String fullClassName = getClass().getName();
            if( fullClassName.equals( servicePlaylist.className ) || fullClassName.contains( servicePlaylist.classNameFragment ) )
            {
               playlist = servicePlaylist;
               showTrack( playlist.getCurrentIndex() );
            }
         }
      }

      @Override
      public void onServiceDisconnected( ComponentName name )
      {
         audioServiceConnected = false;
         audioService = null;
      }
   };

   private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected( ComponentName className, IBinder service )
      {
         // cacheServiceConnected is set even when the reference is null; the calls below run only
         // when it is not null.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceConnected = true;
         if( audioCacheService != null )
         {
            audioCacheService.selectFile( EXTERNAL_CACHE_FILE );
            audioCacheService.loadAndMerge( INTERNAL_CACHE_FILE );
            if( playlist != null )
            {
               AudioItem audioItem = playlist.getItem( trackIndex );
               if( audioItem != null )
               {
                  // The status comes from the cache. The saved seek position is restored only when
                  // the service is not on this exact track, because in that case setupSeekBar
                  // takes the position from the service instead.
                  updateStatus( audioItem.uri );

                  boolean differentFile = audioService == null ||
                                          !playlist.isSamePlaylist( audioService.getPlaylist() ) ||
                                          audioService.trackIndex != trackIndex;

                  if( differentFile )
                  {
                     restoreSeekPosition( audioItem.uri );
                  }
               }

               updateMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected( ComponentName name )
      {
         cacheServiceConnected = false;
         audioCacheService = null;
      }
   };

   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick( View view )
      {
         // Plays in the preferred mode and logs the same Play event as the context menu entries.
         playTrack( playMode );
         getActivityTitleForAnalytics();
         Analytics.logEvent( "Podcast Episode", "Play", "Podcast15925" );
      }
   }

   private PlayClickListener playClickListener = new PlayClickListener();

   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public void onClick( View view )
      {
         pausePlayback();
      }
   }

   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * Plays the shown track. Local and asset items play at once. Live streams and items that cannot
    * be downloaded return without playing. Cached items play from the cache; uncached items stream
    * in STREAM mode and are otherwise downloaded first. Every path that plays starts from the seek
    * bar position.
    */
   private void playTrack( PlayerType playMode )
   {
      if( playlist == null )
      {
         return;
      }

      if( !playlist.isValidIndex( trackIndex ) )
      {
         return;
      }

      // A bound service receives the playlist directly, with caching on. When unbound, only the
      // PLAY intent and its extras reach it.
      if( audioService != null )
      {
         audioService.setPlaylist( playlist );
         audioService.playerType = 2;
         audioService.setCacheEnabled( true );
      }

      Intent intent;

      AudioItem audioItem = playlist.getItem( trackIndex );
      if( audioItem != null )
      {
         if( audioItem.isLocal() || audioItem.isAsset() )
         {
            intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
            intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );

            // The bar position, in milliseconds, is sent as SEEK_TO and also saved as cached
            // progress, so a later visit resumes at the same point.
            int seekToPosition = getSeekPosition();
            intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPosition );
            if( audioCacheService != null )
            {
               audioCacheService.setProgress( audioItem.uri, seekToPosition );
            }
            setStatusState( CacheItem.CacheState.PLAYING );

            startAudioService( intent );
            return;
         }

         if( audioItem.isLiveStream() || !audioItem.isDownloadable() )
         {
            return;
         }

         // From here the item is remote and downloadable, so the cache service is needed; without
         // it a toast is shown and nothing plays.
         if( audioCacheService != null )
         {
            if( audioCacheService.isCached( audioItem.uri ) )
            {
               intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex );
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );

               int seekToPosition = getSeekPosition();
               intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPosition );
               audioCacheService.setProgress( audioItem.uri, seekToPosition );
               CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;

               // The status shows PLAYING for a cached file unless the service is already on this
               // file and streaming it, in which case STREAMING is shown.
               if( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) )
               {
                  if( audioService.isStreaming() )
                  {
                     cacheState = CacheItem.CacheState.STREAMING;
                  }
               }

               setStatusState( cacheState );

               startAudioService( intent );
            }
            else
            {
               if( playMode == PlayerType.STREAM )
               {
                  intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                  intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex );
                  intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2 );

                  int seekToPosition = getSeekPosition();
                  intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPosition );
                  audioCacheService.setProgress( audioItem.uri, seekToPosition );
                  CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;

                  // The reverse check: streaming is the default status, but if the service is
                  // already on this file from a local copy, PLAYING is shown.
                  if( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) )
                  {
                     if( audioService.isLocalPlayback() )
                     {
                        cacheState = CacheItem.CacheState.PLAYING;
                     }
                  }
                  setStatusState( cacheState );

                  startAudioService( intent );
               }
               else
               {
                  // Download-first mode. Nothing happens if a download is queued, running or
                  // finished, if the uri is empty, or if external storage is unavailable.
                  if( !canStartDownload( audioItem.uri ) )
                  {
                     return;
                  }

                  String uri = audioItem.uri;
                  if( uri == null || uri.length() == 0 )
                  {
                     return;
                  }

                  if( !StorageUtils.isStorageAvailable() )
                  {
                     Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
                     return;
                  }

                  // The position is saved before the download so playback started after it can
                  // resume from here.
                  int progress = getSeekPosition();
                  audioCacheService.setProgress( audioItem.uri, progress );

                  // A false return means the cache service refused the download, and the user is
                  // told with a toast.
                  if( !audioCacheService.downloadFile( uri, true ) )
                  {
                     Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                     return;
                  }
               }
            }
         }
         else
         {
            Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
            return;
         }
      }
   }

   /**
    * startService delivers the command in the intent. When not yet connected, the same intent is
    * also used to bind, so the connection callback supplies the reference; once connected, only
    * the seek bar is refreshed.
    */
   private void startAudioService( Intent intent )
   {
      startService( intent );
      if( !audioServiceConnected )
      {
         audioBindRequested = true;
         bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
      }
      else
      {
         setupSeekBar();
      }
   }

   /**
    * Fills every field for the item at index and syncs controls with the service. An index with no
    * item returns before trackIndex changes, so the previous episode stays shown.
    */
   private void showTrack( int index )
   {
      if( playlist == null )
      {
         return;
      }

      AudioItem audioItem = playlist.getItem( index );
      if( audioItem == null )
      {
         return;
      }

      trackIndex = index;
      String title = audioItem.title;
      String description = audioItem.description;

      String dateText = "";

      // A parseable date is shown relative to now with abbreviated units and month, at minute
      // granularity; an unparseable one is shown as the raw string, and an empty one hides the
      // date line.
      if( audioItem.date != null && audioItem.date.length() > 0 )
      {
         Date date = DateParser.parse( audioItem.date );
         Date now = new Date();
         if( date != null )
         {
            dateText = DateUtils.getRelativeTimeSpanString( date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
         }
         else
         {
            dateText = audioItem.date;
         }
      }

      TextView textView = (TextView) findViewById( R.id.title_text );
      if( textView != null )
      {
         textView.setText( title );
      }

      textView = (TextView) findViewById( R.id.track_text );
      if( trackIndex != -1 && playlist != null )
      {
         // Index is zero-based, so index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
         // format.
         String text = getString( R.string.x_of_y, (trackIndex + 1), playlist.size() );
         if( textView != null )
         {
            textView.setText( text );
            textView.setVisibility( View.VISIBLE );
         }
      }
      else
      {
         if( textView != null )
         {
            textView.setVisibility( View.GONE );
         }
      }

      textView = (TextView) findViewById( R.id.date_text );
      if( dateText != null && dateText.length() > 0 )
      {
         if( textView != null )
         {
            textView.setText( dateText );
            textView.setVisibility( View.VISIBLE );
         }
      }
      else
      {
         if( textView != null )
         {
            textView.setVisibility( View.GONE );
         }
      }

      textView = (TextView) findViewById( R.id.description_text );
      if( textView != null )
      {
         textView.setText( description != null ? description : getString( R.string.no_description ) );
      }

      TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
      View view = findViewById( R.id.artist_line );
      TextView artistText = (TextView) findViewById( R.id.artist_text );

      // artist is always the empty string here, so the artist heading, divider and text are always
      // hidden.
      String artist = "";
      if( artist.length() > 0 )
      {
         if( artistHeading != null )
         {
            artistHeading.setVisibility( View.VISIBLE );
         }
         if( view != null )
         {
            view.setVisibility( View.VISIBLE );
         }
         if( artistText != null )
         {
            artistText.setText( artist );
            artistText.setVisibility( View.VISIBLE );
         }
      }
      else
      {
         if( artistHeading != null )
         {
            artistHeading.setVisibility( View.GONE );
         }
         if( view != null )
         {
            view.setVisibility( View.GONE );
         }
         if( artistText != null )
         {
            artistText.setVisibility( View.GONE );
         }
      }

      String file = audioItem.uri;
      updateStatus( file );
      // The download bar stays only while this file is DOWNLOADING; any other state, including
      // NONE from an unbound cache, hides it.
      CacheItem.CacheState cacheState = getCacheState( file );
      if( cacheState != CacheItem.CacheState.DOWNLOADING )
      {
         hideDownloadProgress();
      }

      // duration is in seconds and the bar works in milliseconds, so 90 seconds gives a max of
      // 90000. A duration of 0 leaves the previous total time and max unchanged.
      if( audioItem.duration > 0 )
      {
         setTotalTime( TimeFormatter.formatSeconds( audioItem.duration ) );
         if( getSeekBar() != null )
         {
            seekBar.setMax( audioItem.duration * 1000 );
         }
      }

      // Restoring runs before syncWithService, so a running service can then replace the cached
      // position with its own.
      restoreSeekPosition( file );

      updateGotoTrackItem();
      updateMenuItems();

      syncWithService();
      getActivityTitleForAnalytics();
      final String analyticsAction = AppUtils.getActivityName( this, analyticsId );
      Analytics.logEvent( "Podcast " + "(" + analyticsAction + ")", "Show Track", title );
   }

   /**
    * True only for a non-empty uri equal to the shown one. When nothing is shown,
    * getCurrentFileUri returns "", and an empty file already returns false, so an empty uri never
    * matches.
    */
   private boolean isCurrentFile( String file )
   {
      return ( (file == null) || (file.length() <= 0) || !file.equals( getCurrentFileUri() ) ) ? false : true;
   }

   /**
    * Exactly one of play and pause is visible, and the container's click runs the opposite action
    * to the current state; for example, while playing it shows pause and a tap pauses.
    */
   private void updatePlayPauseButtons( boolean playing )
   {
      if( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }
      if( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if( buttonsView == null )
      {
         buttonsView = findViewById( R.id.buttons );
      }

      if( buttonsView != null )
      {
         buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
      }

      if( playButton != null )
      {
         playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
      }

      if( pauseButton != null )
      {
         pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
      }
   }

   /**
    * Used for the Cancel entries; NONE is returned when the cache service is unbound, so Cancel
    * stays hidden.
    */
   private boolean isQueuedOrDownloading( String fileUri )
   {
      if( audioCacheService == null )
      {
         return( false );
      }
      CacheItem.CacheState cacheState = audioCacheService.getStatus( fileUri );
      return( cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING );
   }

   /**
    * Excludes only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. States such as NONE, CANCELLED,
    * ERROR, STREAMING or PAUSED allow a new download, and an unbound cache service allows none.
    */
   private boolean canStartDownload( String fileUri )
   {
      if( audioCacheService == null )
      {
         return( false );
      }
      CacheItem.CacheState cacheState = audioCacheService.getStatus( fileUri );
      return( cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
              cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING );
   }

   private boolean isDownloading( String fileUri )
   {
      if( audioCacheService == null )
      {
         return( false );
      }

      return( audioCacheService.getStatus( fileUri ) == CacheItem.CacheState.DOWNLOADING );
   }

   /**
    * NONE stands in for "unknown" when the cache service is unbound.
    */
   private CacheItem.CacheState getCacheState( String fileUri )
   {
      if( audioCacheService != null )
      {
         return( audioCacheService.getStatus( fileUri ) );
      }
      return( CacheItem.CacheState.NONE );
   }

   /**
    * Compares with the playlist's current index without consulting the service;
    * isCurrentTrackPlaying asks the service instead.
    */
   private boolean isCurrentTrack()
   {
      return( playlist != null && playlist.getCurrentIndex() == trackIndex );
   }

   /**
    * True only with a bound service that holds the same playlist and sits on the shown index,
    * whether it is playing, paused or stopped.
    */
   private boolean isCurrentTrackPlaying()
   {
      if( audioService != null && playlist != null )
      {
         if( playlist.isSamePlaylist( audioService.getPlaylist() ) )
         {
            return( audioService.trackIndex == trackIndex );
         }
      }
      return( false );
   }

   private boolean isPlaylistActive()
   {
      if( audioService == null || playlist == null )
      {
         return( false );
      }

      return( playlist.isSamePlaylist( audioService.getPlaylist() ) );
   }

   /**
    * Maps a playback state to the buttons, blink and status text. While Playing or Stopped, a
    * known cache state such as DOWNLOADED takes priority over the default label. Preparing shows
    * "buffering" only for a downloadable item that is not cached.
    */
   private void onPlaybackStateChanged( AudioService.PlaybackState playbackState )
   {
      updatePlayPauseButtons( playbackState == AudioService.PlaybackState.Playing );

      if( playbackState == AudioService.PlaybackState.Playing )
      {
         setupSeekBar();
         startTimeBlink();
         String file = getCurrentFileUri();
         CacheItem.CacheState cacheState = resolveCacheState( file, CacheItem.CacheState.PLAYING );
         setStatusState( cacheState );
      }
      else if( playbackState == AudioService.PlaybackState.Paused )
      {
         stopTimeBlink();
         setStatusState( CacheItem.CacheState.PAUSED );
      }
      else if( playbackState == AudioService.PlaybackState.Stopped )
      {
         resetProgress();
         startTimeBlink();
         String file = getCurrentFileUri();
         CacheItem.CacheState cacheState = resolveCacheState( file, CacheItem.CacheState.STOPPED );
         setStatusState( cacheState );
      }
      else if( playbackState == AudioService.PlaybackState.Preparing )
      {
         startTimeBlink();
         if( playlist != null )
         {
            AudioItem audioItem = playlist.getItem( trackIndex );
            if( audioItem != null && audioItem.isDownloadable() )
            {
               if( audioCacheService == null || !audioCacheService.isCached( audioItem.uri ) )
               {
                  setStatusMessage( getString( R.string.buffering ) );
               }
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();
         if( "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals( action ) )
         {
            String state = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.STATE" );
            int playerType = intent.getIntExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0 );
            AudioItem currentItem = (AudioItem) intent.getParcelableExtra( "com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM" );
            // State changes are applied only for player type 2, when the shown track is the
            // playlist's current one and the broadcast item matches it. Anything else means
            // another episode is playing, so this screen shows a stopped display.
            if( playerType == 2 &&
                playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                currentItem.isSameAs( playlist.getCurrentItem() ) )
            {
               // PlaybackState.valueOf throws if the STATE extra is missing or names no constant.
               onPlaybackStateChanged( AudioService.PlaybackState.valueOf( state ) );
               if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing )
               {
                  updateGotoTrackItem();
               }
            }
            else
            {
               // Restart time blink if showing a different podcast from the playlist being played
               resetProgress();
               updatePlayPauseButtons( false );
               startTimeBlink();
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals( action ) )
         {
            String file = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FILE" );
            // Positions are in milliseconds and apply only to the shown file; each one moves the
            // bar, updates the time text and is saved as cached progress.
            if( isCurrentFile( file ) )
            {
               int position = intent.getIntExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0 );
               SeekBar thisSeekBar = getSeekBar();
               if( thisSeekBar != null )
               {
                  thisSeekBar.setProgress( position );
                  String timeText = TimeFormatter.formatMillis( position );
                  setCurrentTime( timeText );
               }
               if( audioCacheService != null )
               {
                  audioCacheService.setProgress( file, position );
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
         {
         }
         else if( "com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals( action ) )
         {
            // When the service moves to another track of this playlist, the screen follows it;
            // broadcasts for other playlists are ignored.
            int index = intent.getIntExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1 );
            if( index != trackIndex && isPlaylistActive() )
            {
               showTrack( index );
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals( action ) )
         {
            // An audio error is shown only while the service is bound.
            if( audioService != null )
            {
               setStatusState( CacheItem.CacheState.ERROR );
            }
         }
      }
   }

   /**
    * The cache's own state wins unless it is NONE or the service is unbound. For example, a
    * downloaded file that plays shows DOWNLOADED, and a streamed file with no cache entry shows
    * the given default.
    */
   private CacheItem.CacheState resolveCacheState( String file, CacheItem.CacheState cacheStateDefault )
   {
      CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
      if( audioCacheService != null )
      {
         cacheState = audioCacheService.getStatus( file );
      }
      if( cacheState == CacheItem.CacheState.NONE )
      {
         cacheState = cacheStateDefault;
      }
      return( cacheState );
   }

   /**
    * Saves the service position together with the status only when the service is on the shown
    * track. Otherwise just the status is saved, leaving the stored position as it was.
    */
   private void saveProgressAndStatus( String fileUri, CacheItem.CacheState status )
   {
      if( fileUri != null && audioCacheService != null && playlist != null )
      {
         int currentPosition = -1;
         if( isCurrentTrackPlaying() )
         {
            currentPosition = audioService.getPosition();
         }

         if( currentPosition != -1 )
         {
            audioCacheService.setProgressAndStatus( fileUri, currentPosition, status );
            return;
         }
         audioCacheService.setStatus( fileUri, status );
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         // Refreshes the menu only when one of this screen's two cache files has been loaded.
         if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals( action ) )
         {
            String filename = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FILENAME" );
            if( filename != null )
            {
               if( filename.equals( EXTERNAL_CACHE_FILE ) || filename.equals( INTERNAL_CACHE_FILE ) )
               {
                  updateMenuItems();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals( action ) )
         {
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  updateMenuItems();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                  "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
         {
            // A finished download and a file already in the cache are handled the same way: the
            // bar is hidden, the menus updated, and DOWNLOADED is shown and saved.
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  hideDownloadProgress();
                  updateMenuItems();
                  setStatusState( CacheItem.CacheState.DOWNLOADED );
                  saveProgressAndStatus( fromUri, CacheItem.CacheState.DOWNLOADED );
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals( action ) )
         {
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  String deletedText = context.getString( R.string.status_deleted );
                  setStatusMessage( deletedText );
                  if( handler != null )
                  {
                     // The "deleted" text stays for 4000 + 500 = 4500 ms; the runnable then
                     // re-derives the status: PLAYING or PAUSED from the service, otherwise the
                     // cache state.
                     int delayMillis = 4000 + 500;   // leave deleted message visible for 4.5 seconds
                     handler.postDelayed( new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // This runs later, possibly after onStop has cleared both service
                           // fields, so every use is guarded and with both unbound only the menu
                           // update runs.
                           CacheItem.CacheState cacheState;
                           if( audioService != null )
                           {
                              if( audioService.isPlaying() )
                              {
                                 cacheState = CacheItem.CacheState.PLAYING;
                                 setStatusState( cacheState );
                              }
                              else if( audioService.isPaused() )
                              {
                                 cacheState = CacheItem.CacheState.PAUSED;
                                 setStatusState( cacheState );
                              }
                              else if( audioCacheService != null )
                              {
                                 cacheState = audioCacheService.getStatus( getCurrentFileUri() );
                                 setStatusState( cacheState );
                              }
                           }
                           else if( audioCacheService != null )
                           {
                              cacheState = audioCacheService.getStatus( getCurrentFileUri() );
                              setStatusState( cacheState );
                           }
                           updateMenuItems();
                        }
                     }, delayMillis );
                  }

                  String deletedToastText = context.getString( R.string.downloaded_file_deleted );
                  Toast.makeText( Podcast15925_Episode.this, deletedToastText, Toast.LENGTH_LONG ).show();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals( action ) )
         {
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  setStatusState( CacheItem.CacheState.CANCELLED );
                  updateMenuItems();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals( action ) )
         {
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  // A non-empty error message is shown inside error_message; otherwise the generic
                  // ERROR label is used.
                  String errorMessage = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE" );
                  if( errorMessage != null && errorMessage.length() > 0 )
                  {
                     String errorText = context.getString( R.string.error_message, errorMessage );
                     setStatusMessage( errorText );
                  }
                  else
                  {
                     setStatusState( CacheItem.CacheState.ERROR );
                  }
                  updateMenuItems();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
         {
            String file = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FILE" );
            if( file != null && file.length() > 0 )
            {
               if( file.equals( getCurrentFileUri() ) )
               {
                  String statusText = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.STATUS" );
                  if( statusText != null )
                  {
                     // CacheState.valueOf throws if the STATUS text names no constant; a missing
                     // STATUS extra skips the update.
                     CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusText );
                     setStatusState( status );
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   /**
    * Returns "" when there is no playlist or no item at trackIndex; callers pass it as is to the
    * cache service and compare broadcast uris against it.
    */
   private String getCurrentFileUri()
   {
      if( playlist != null )
      {
         AudioItem audioItem = playlist.getItem( trackIndex );
         if( audioItem != null )
         {
            return( audioItem.uri );
         }
      }
      return( "" );
   }

   /**
    * STOPPED and READY blank the status line; every other state shows its label.
    */
   private void setStatusState( CacheItem.CacheState state )
   {
      if( statusView == null )
      {
         statusView = (TextView) findViewById( R.id.status_text );
      }

      if( statusView != null )
      {
         if( state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY )
         {
            statusView.setText( state.getLabel( this ) );
         }
         else
         {
            statusView.setText( "" );
         }
      }
   }

   private void setStatusMessage( String message )
   {
      if( statusView == null )
      {
         statusView = (TextView) findViewById( R.id.status_text );
      }
      if( statusView != null )
      {
         statusView.setText( message );
      }
   }

   private void updateStatus( String fileUri )
   {
      if( audioCacheService != null )
      {
         CacheItem.CacheState status = audioCacheService.getStatus( fileUri );
         setStatusState( status );
      }
   }

   /**
    * Only a positive saved position moves the bar; 0 leaves the bar and time text as they were.
    */
   private void restoreSeekPosition( String fileUri )
   {
      if( audioCacheService != null )
      {
         int position = audioCacheService.getProgress( fileUri );
         if( position > 0 && getSeekBar() != null )
         {
            seekBar.setProgress( position );
            setCurrentTime( TimeFormatter.formatMillis( position ) );
         }
      }
   }

   /**
    * Milliseconds, or 0 when the bar is not found, so playback then starts from the beginning.
    */
   private int getSeekPosition()
   {
      SeekBar thisSeekBar = getSeekBar();
      if( thisSeekBar != null )
      {
         return( thisSeekBar.getProgress() );
      }
      return( 0 );
   }

   private void hideDownloadProgress()
   {
      if( downloadProgress == null )
      {
         downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
      }
      if( downloadProgress != null )
      {
         downloadProgress.setVisibility( View.GONE );
      }
   }

   /**
    * Visible only while progress is below max; for example 500 of 2000 shows the bar, and 2000 of
    * 2000 hides it.
    */
   private void setDownloadProgress( int progress, int max )
   {
      if( downloadProgress == null )
      {
         downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
      }
      if( downloadProgress != null )
      {
         downloadProgress.setMax( max );
         downloadProgress.setProgress( progress );
         downloadProgress.setVisibility( (progress < max) ? View.VISIBLE : View.GONE );
      }
   }

   private void setTotalTime( String timeString )
   {
      if( totalTimeView == null )
      {
         totalTimeView = (TextView) findViewById( R.id.time_total );
      }

      if( totalTimeView != null )
      {
         totalTimeView.setText( timeString );
      }
   }

   private void setCurrentTime( String timeString )
   {
      if( currentTimeView == null )
      {
         currentTimeView = (TextView) findViewById( R.id.time_current );
      }

      if( currentTimeView != null )
      {
         currentTimeView.setText( timeString );
      }
   }

   /**
    * Stopping leaves the time view in whatever visibility the last toggle set.
    */
   private void stopTimeBlink()
   {
      if( timeBlinker != null )
      {
         timeBlinker.stop();
      }
   }

   /**
    * Used when playback stops or another episode is playing, so the shown episode appears
    * unstarted.
    */
   private void resetProgress()
   {
      SeekBar seekBar = getSeekBar();
      if( seekBar != null )
      {
         seekBar.setProgress( 0 );
      }
      setCurrentTime( "0:00" );
   }

   /**
    * Pulls the service's current state when a track is shown, using the same mapping as
    * onPlaybackStateChanged. Unlike the receiver path, it does not check that the service is on
    * this track.
    */
   private void syncWithService()
   {
      if( audioService != null )
      {
         updatePlayPauseButtons( audioService.isPlaying() );

         AudioService.PlaybackState state = audioService.getPlaybackState();

         if( state == AudioService.PlaybackState.Playing )
         {
            setupSeekBar();
            startTimeBlink();
            String file = getCurrentFileUri();
            CacheItem.CacheState cacheState = resolveCacheState( file, CacheItem.CacheState.PLAYING );
            setStatusState( cacheState );
         }
         else if( state == AudioService.PlaybackState.Paused )
         {
            stopTimeBlink();
            setStatusState( CacheItem.CacheState.PAUSED );
         }
         else if( state == AudioService.PlaybackState.Stopped )
         {
            resetProgress();
            startTimeBlink();
            String file = getCurrentFileUri();
            CacheItem.CacheState cacheState = resolveCacheState( file, CacheItem.CacheState.STOPPED );
            setStatusState( cacheState );
         }
         else if( state == AudioService.PlaybackState.Preparing )
         {
            startTimeBlink();

            if( playlist != null )
            {
               AudioItem audioItem = playlist.getItem( trackIndex );
               if( audioItem != null )
               {
                  if( audioItem.isDownloadable() )
                  {
                     if( audioCacheService == null || !audioCacheService.isCached( audioItem.uri ) )
                     {
                        String cacheStateText = getString( R.string.buffering );
                        setStatusMessage( cacheStateText );
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Looks the view up every time because onStop clears the field. When the service is prepared on
    * this track, max, position and total come from the service in milliseconds, and a one-second
    * poll starts if it is playing; otherwise the cached progress, or 0, is shown.
    */
   private void setupSeekBar()
   {
      seekBar = (SeekBar) findViewById( R.id.seekbar );
      if( seekBar == null || audioService == null )
      {
         return;
      }

      final boolean samePlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
      final boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

      if( audioService.isPrepared() && sameTrack )
      {
         seekBar.setMax( audioService.getDuration() );

         int currentPosition = audioService.getPosition();
         if( currentPosition > 0 )
         {
            seekBar.setProgress( currentPosition );
            String timeText = TimeFormatter.formatMillis( currentPosition );
            setCurrentTime( timeText );
         }
         else
         {
            seekBar.setProgress( 0 );
            setCurrentTime( "0:00" );
         }

         int duration = audioService.getDuration();
         // A duration of 0 or below shows "0:00" instead of formatting it.
         String timeText = duration > 0 ? TimeFormatter.formatMillis( duration ) : "0:00";
         setTotalTime( timeText );

         if( audioService.isPlaying() )
         {
            seekBar.postDelayed( progressUpdater, 1000 );
         }
      }
      else
      {
         AudioItem audioItem = playlist != null ? playlist.getItem( trackIndex ) : null;
         if( audioCacheService != null && audioItem != null )
         {
            int position = audioCacheService.getProgress( audioItem.uri );
            if( position > 0 )
            {
               seekBar.setProgress( position );
               String timeText = TimeFormatter.formatMillis( position );
               setCurrentTime( timeText );
            }
            else
            {
               seekBar.setProgress( 0 );
               setCurrentTime( "0:00" );
            }
         }
         else
         {
            seekBar.setProgress( 0 );
         }
      }

      seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
         {
            // Only user drags act. They seek the service only when it is on this track, but the
            // time text and cached progress are updated either way, so a drag on a non-playing
            // episode sets its resume point.
            if( fromUser )
            {
               if( audioService != null )
               {
                  final boolean samePlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                  final boolean sameTrack    = samePlaylist && audioService.trackIndex == trackIndex;

                  if( sameTrack )
                  {
                     audioService.seekTo( progress );
                  }
                  String timeText = TimeFormatter.formatMillis( progress );
                  setCurrentTime( timeText );
                  if( audioCacheService != null )
                  {
                     audioCacheService.setProgress( getCurrentFileUri(), progress );
                  }
               }
            }
         }

         @Override
         public void onStartTrackingTouch( SeekBar seekBar )
         {
         }

         @Override
         public void onStopTrackingTouch( SeekBar seekBar )
         {
         }
      });

      // The pause button shows only when the service is playing this exact track.
      updatePlayPauseButtons( audioService.isPlaying() && sameTrack );
   }

   /**
    * Go-to-current shows when the service holds this playlist and its current index is not the
    * shown track; the menu is invalidated only when visibility actually changes.
    */
   private void updateGotoTrackItem()
   {
      if( gotoCurrentTrackItem != null )
      {
         boolean wasVisible = gotoCurrentTrackItem.isVisible();
         boolean visible = false;
         if( audioService != null )
         {
            if( trackIndex != -1 )
            {
               if( isPlaylistActive() )
               {
                  if( !isCurrentTrack() )
                  {
                     visible = true;
                  }
               }
            }
         }

         if( wasVisible != visible )
         {
            gotoCurrentTrackItem.setVisible( visible );
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * The cache entry is marked PAUSED before the PAUSE intent is sent, and only when the service
    * is on this track.
    */
   private void pausePlayback()
   {
      if( audioService != null && playlist != null )
      {
         final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
         final boolean sameTrack    = samePlaylist && audioService.trackIndex == trackIndex;
         if( sameTrack )
         {
            if( audioCacheService != null )
            {
               audioCacheService.setStatus( getCurrentFileUri(), CacheItem.CacheState.PAUSED );
            }
            Intent intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
            startService( intent );
         }
      }
   }

   /**
    * Polls the service once per second while playing, updating the bar only for this track. It
    * stops reposting once playback pauses or stops, and does nothing after onStop clears the seek
    * bar or the service.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if( seekBar != null && audioService != null )
         {
            if( audioService.isPlaying() || audioService.isPaused() )
            {
               final boolean samePlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
               final boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

               if( sameTrack )
               {
                  final int position = audioService.getPosition();
                  if( position > 0 )
                  {
                     seekBar.setProgress( position );
                     String timeText = TimeFormatter.formatMillis( position );
                     setCurrentTime( timeText );
                  }
                  else
                  {
                     seekBar.setProgress( 0 );
                     setCurrentTime( "0:00" );
                  }
               }

               if( audioService.isPlaying() )
               {
                  seekBar.postDelayed( progressUpdater, 1000 );
               }
            }
         }
      }
   };

   /**
    * Each tick alternates the current time view between visible and invisible, starting visible;
    * ticks before currentTimeView exists do nothing.
    */
   private BlinkTimer timeBlinker = new BlinkTimer( new Runnable()
   {
      @Override
      public void run()
      {
         if( currentTimeView != null )
         {
            int visibility = View.VISIBLE;
            if( timeBlinkVisible )
            {
               visibility = View.VISIBLE;
            }
            else
            {
               visibility = View.INVISIBLE;
            }

            currentTimeView.setVisibility( visibility );
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   /**
    * currentTimeView is assigned only by setCurrentTime, so blinking cannot start before the time
    * text has been set once.
    */
   private void startTimeBlink()
   {
      if( timeBlinker != null )
      {
         if( currentTimeView != null )
         {
            timeBlinker.start();
            currentTimeView.setVisibility( View.VISIBLE );
         }
      }
   }

   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         // With a known total, text and bar both update; the bar uses kilobyte values so large
         // byte counts fit its int range. An unknown total (0) shows just the bytes received.
         if( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals( action ) )
         {
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  long progress    = intent.getLongExtra( "com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0 );
                  long totalLength = intent.getLongExtra( "com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0 );

                  if( totalLength > 0 )
                  {
                     String progressText = TimeFormatter.formatByteProgress( context, progress, totalLength,
                           context.getString( R.string.downloading_x_of_y_bytesize ) );
                     setStatusMessage( progressText );

                     setDownloadProgress( TimeFormatter.toKilobytes( progress ), TimeFormatter.toKilobytes( totalLength ) );
                  }
                  else
                  {
                     String progressText = TimeFormatter.formatByteProgress( context, progress,
                           context.getString( R.string.downloading_x_bytesize ) );
                     setStatusMessage( progressText );
                  }
                  updateMenuItems();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals( action ) )
         {
            // A cancelled download shows CANCELLED, hides the bar and refreshes the menus.
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  setStatusState( CacheItem.CacheState.CANCELLED );
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
         else if( "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals( action ) )
         {
            // Same message rule as the cache ERROR handler, and the download bar is hidden as
            // well.
            String fromUri = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
               if( fromUri.equals( getCurrentFileUri() ) )
               {
                  String errorMessage = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE" );
                  if( errorMessage != null && errorMessage.length() > 0 )
                  {
                     String errorText = context.getString( R.string.error_message, errorMessage );
                     setStatusMessage( errorText );
                  }
                  else
                  {
                     setStatusState( CacheItem.CacheState.ERROR );
                  }

                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Keeps the download items in line with the cache state and invalidates the menu once, only if
    * some visibility changed. Unlike onPrepareOptionsMenu, Cancel here shows only while
    * DOWNLOADING, not while QUEUED.
    */
   private void updateMenuItems()
   {
      // Without a cache service or playlist nothing can be downloaded or deleted, so all three
      // entries are hidden.
      if( audioCacheService == null || playlist == null )
      {
         // Hide download menu items
         boolean needInvalidate = false;
         if( downloadItem != null && downloadItem.isVisible() )
         {
            downloadItem.setVisible( false );
            needInvalidate = true;
         }
         if( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
         {
            cancelDownloadItem.setVisible( false );
            needInvalidate = true;
         }
         if( deleteItem != null && deleteItem.isVisible() )
         {
            deleteItem.setVisible( false );
            needInvalidate = true;
         }
         if( needInvalidate )
         {
            supportInvalidateOptionsMenu();
         }

         return;
      }

      boolean needInvalidate = false;
      String fileUri = getCurrentFileUri();

      boolean downloadable = false;
      AudioItem audioItem = playlist.getItem( trackIndex );
      // Downloadable means remote, downloadable and not cached yet; Download and Cancel both need
      // it, while Delete needs the opposite cache state.
      if( audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached( fileUri ) )
      {
         downloadable = true;
      }

      if( downloadItem != null )
      {
         boolean visible = downloadable && canStartDownload( fileUri );
         if( downloadItem.isVisible() != visible )
         {
            downloadItem.setVisible( visible );
            needInvalidate = true;
         }
      }
      if( cancelDownloadItem != null )
      {
         boolean visible = downloadable && isDownloading( fileUri );
         if( cancelDownloadItem.isVisible() != visible )
         {
            cancelDownloadItem.setVisible( visible );
            needInvalidate = true;
         }
      }
      if( deleteItem != null )
      {
         // Delete needs a downloadable item whose file is cached.
         boolean visible = audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached( getCurrentFileUri() );
         if( deleteItem.isVisible() != visible )
         {
            deleteItem.setVisible( visible );
            needInvalidate = true;
         }
      }
      if( needInvalidate )
      {
         supportInvalidateOptionsMenu();
      }
   }
}
