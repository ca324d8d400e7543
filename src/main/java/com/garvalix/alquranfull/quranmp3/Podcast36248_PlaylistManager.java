/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService. Each
 * stage is recorded through setStatus in SharedPreferences, so any component can query it with
 * getStatus and the isLoading, isExpanding and isSaving helpers, and outcomes are announced as
 * local broadcasts. A cancel request is caught earlier, in onStartCommand on the main thread,
 * which sets a volatile flag and cancels the active loader or expander so the worker sees it.
 * Loaded and expanded playlists go into the static currentPlaylist, which EXPAND and SAVE read, so
 * a load or setCurrentPlaylist must come first.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36248_PlaylistManager
	extends IntentService
{
	/**
	 * Serves both as the SharedPreferences file holding the status and as the prefix of every
	 * action and broadcast string, so changing it moves the stored status and changes what
	 * receivers must match.
	 */
	private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast36248.PlaylistManager";

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager";

	/**
	 * Returns the prefix plus a dot so callers can build or match the action and broadcast strings
	 * defined below.
	 */
	public static String getActionPrefix() { return PREFS_NAME + "."; }
	
	private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread with each new load, expand or save.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistLoader = null;

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Podcast36248_PlaylistManager() { super( "Podcast36248_PlaylistManager" ); }

    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";

	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

	private static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Set only by a cancel request in onStartCommand; nothing in this class clears it, so it stays
     * set for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    
	/**
	 * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts report
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance between requests; EXPAND and SAVE read it, and
	 * other classes reach it through the getter and setter.
	 */
	static private Playlist currentPlaylist = null;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Podcast36248_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0 );
        return intent;
    }
    
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Reads the persisted value rather than the field, so it works without a running service and
	 * yields UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( ( prefs != null ) && prefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

    static boolean isExpanding( ContextWrapper contextWrapper )
    {
    	return ( getStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
     * sees an expand in progress.
     */
    static boolean isLoading( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = getStatus( contextWrapper );
    	return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }
    
    static boolean isSaving( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = getStatus( contextWrapper );
    	return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }
    
	static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file is fresh enough; otherwise it returns null and leaves a status explaining why, or
     * leaves LOADING from the caller if the loader quietly failed or was cancelled.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if ( playlistLoader != null )
    	{
    		// FileNotFoundException is caught ahead of its superclass IOException, so a missing
    		// file reports NOT_FOUND instead of ERROR_LOADING.
    		try
    		{
	    		// The clock is read before loading so the load time does not count toward the
	    		// file's age.
	    		long currTsAsMillisecsSince1970 = System.currentTimeMillis();
	    		playlistLoader.load( this, filename );
    			if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed() )
    			{
	        		long lastModTsAsMillisecsSince1970 = playlistLoader.timestamp;
	        		long ageMillisecs = ( currTsAsMillisecsSince1970 - lastModTsAsMillisecsSince1970 );
	    			// Example: with a one-day limit of 86,400,000 ms and a file modified two hours
	    			// ago, age is 7,200,000 ms and the playlist is FRESH; a modification time in
	    			// the future gives a negative age and STALE unless the limit is 0 or less.
	    			if ( ( maxAgeMillisecs <= 0 ) || ( ( ageMillisecs >= 0 ) && ( ageMillisecs <= maxAgeMillisecs ) ) )
	    			{
	    				playlist = playlistLoader.getPlaylist( this );
		    			setStatus( PlaylistStatus.FRESH );
		    			// AudioService is told before the caller stores the playlist in
		    			// currentPlaylist and broadcasts it.
		    			AudioService.onPlaylistLoaded( playlist );
					}
	    			else
	    				setStatus( PlaylistStatus.STALE );
    			}
    		}
    		catch ( FileNotFoundException e ) { setStatus( PlaylistStatus.NOT_FOUND ); }
    		catch ( IOException e )
    		{
    			e.printStackTrace();
    			setStatus( PlaylistStatus.ERROR_LOADING );
    		}
    	}
    	return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; sendError omits
     * the filename extra when it is null.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) )
        {
			setStatus( PlaylistStatus.ERROR_SAVING );
			sendError( filename, null );
        }
    	else
    	{
	    	// Setting SAVING here also keeps onDestroy from cancelling this loader during the
	    	// write.
	    	setStatus( PlaylistStatus.SAVING );
	    	// Replacing the field points onDestroy and cancel requests at the loader doing this
	    	// save.
	    	playlistLoader = new Playlist.PlaylistLoader( playlist );
	    	if ( playlistLoader != null )
	    	{
	        	try
	        	{
	    			playlistLoader.save( this, filename );
	    			setStatus( PlaylistStatus.SAVED );
	    			sendPlaylistSaved( filename );
	    		}
	        	catch ( IOException e )
	    		{
	        		e.printStackTrace();
	        		setStatus( PlaylistStatus.ERROR_SAVING );
	    			sendError( filename, null );
	    		}
	    	}
    	}
    }
    
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made right after sees
	 * the new value.
	 */
	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
            SharedPreferences.Editor settings = prefs.edit();
            if ( settings != null )
    		{
                settings.putString( key, status.name() );
                settings.commit();
    		}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void sendError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( intent );
	}
    
	private void sendPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}
    
	/**
	 * Every status change goes through here to keep the field and the persisted copy in step.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( "STATUS", status );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        // All the send methods use this manager, so they depend on onCreate having run, which the
        // service lifecycle does before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
        // A save under way is left alone; otherwise a pending or running loader is marked
        // CANCELLED and an active expander is cancelled.
        if ( ( status != PlaylistStatus.SAVING ) && ( playlistLoader != null ) )
        {
        	if ( playlistLoader.isRunning() || playlistLoader.isPending() )
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( ( playlistExpander != null ) && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
        	playlistExpander.cancel();
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
        if ( intent != null) 
        {
        	Playlist playlist = null;
        	
    		final String action = intent.getAction();
    		if ( ACTION_LOAD.equals( action ) )
    		{
    			setStatus( PlaylistStatus.LOADING );
    			String filename = intent.getStringExtra( EXTRA_FILENAME );
    			// With no max-age extra the default is one day; createLoadIntent always passes 0.
    			long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
				if ( ( filename == null ) || "".equals( filename ) )
    			{
    				setStatus( PlaylistStatus.ERROR_LOADING );
    				sendError( filename, null );
    				return;
    			}
				playlist = loadPlaylist( filename, maxAgeMillisecs );
	    		// Cancellation is checked before the null result, so a cancelled load reports
	    		// CANCELLED_LOADING even though it also returned null; the expander is checked too
	    		// because one may remain from an earlier expand in this instance.
	    		if ( cancelled || ( ( playlistLoader != null ) && playlistLoader.isCancelled() ) || ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) )
	    		{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					sendError( filename, null );
	    		}
	    		else if ( playlist == null )
	    		{
	        		// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE,
	        		// ERROR_LOADING, or LOADING after a silent failure.
	        		Intent notLoadedIntent = new Intent();
	        		notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
	        		notLoadedIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
	        		notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
	        		notLoadedIntent.putExtra( EXTRA_FILENAME, filename );
	        		broadcastManager.sendBroadcast( notLoadedIntent );
	    		}
	    		else if ( playlist != null )
	    		{
	        		Intent intentLoaded = new Intent();
	        		intentLoaded.setAction( BROADCAST_PLAYLIST_LOADED );
	        		intentLoaded.addCategory( android.content.Intent.CATEGORY_DEFAULT );
	        		// Stored before the broadcast so receivers calling getCurrentPlaylist get the
	        		// new playlist.
	        		currentPlaylist = playlist;
	        		intentLoaded.putExtra( EXTRA_FILENAME, filename );
	        		intentLoaded.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	        		broadcastManager.sendBroadcast( intentLoaded );
	    		}
    		}
    		else if ( ACTION_EXPAND.equals( action ) )
    		{        		
        		setStatus( PlaylistStatus.EXPANDING );
        		
        		playlist = null;
        		// Expansion works on the current playlist; with none loaded it falls to
        		// ERROR_EXPANDING with neither filename nor id.
        		Playlist unexpandedPlaylist = currentPlaylist;
        		boolean saveAfterExpanding = false;
        		if ( unexpandedPlaylist != null )
        		{
            		// Missing extras default to 0, which is not a valid resource id, so
            		// getStringArray would throw Resources.NotFoundException; callers must supply
            		// all four.
            		int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            		int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            		int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            		int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            		// Only an empty-string filename turns saving off; a missing filename still
            		// lets the flag through, and savePlaylist then reports ERROR_SAVING.
            		saveAfterExpanding = ( ( ! "".equals( intent.getStringExtra( EXTRA_FILENAME ) ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
            		if ( cancelled )
            		{
            			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            			sendError( null, unexpandedPlaylist.id );
            			return;
            		}
            		else
            		{
            			Resources res = ( unexpandedPlaylist != null ) ? getResources() : null;
	                	if ( res != null )
            			{
	                		playlistExpander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.title );
	                		if ( playlistExpander != null )
                    		{
		                		String[] files = res.getStringArray( filesResId );
		                		String[] titles = res.getStringArray( titlesResId );
		                		String[] descriptions = res.getStringArray( descriptionsResId );
		                		String[] trackTypes = res.getStringArray( trackTypesResId );
		                		playlistExpander.author = unexpandedPlaylist.author;
		                		playlistExpander.description = unexpandedPlaylist.description;
		                		playlistExpander.link = unexpandedPlaylist.link;
		                		// The four arrays are passed side by side to addTracks, and build
		                		// returns the expanded playlist.
		                		playlist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
                    		}
            			}
            		}
	                // Checked after building so a cancel that arrived during expansion discards
	                // the result.
	                if ( ( playlistExpander != null ) && playlistExpander.isCancelled() )
	                {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	         			sendError( null, unexpandedPlaylist.id );
	         			return;
	        		}
	        		if ( playlist != null )
	        		{
		        		setStatus( PlaylistStatus.EXPANDED );
		        		// AudioService receives the unexpanded playlist, before currentPlaylist is
		        		// replaced by the expanded one.
		        		AudioService.onPlaylistExpanded( unexpandedPlaylist );
		        		if ( playlist != null )
		        		{
			        		Intent intentExpanded = new Intent();
			        		intentExpanded.setAction( BROADCAST_PLAYLIST_EXPANDED );
			        		intentExpanded.addCategory( android.content.Intent.CATEGORY_DEFAULT );
			        		currentPlaylist = playlist;
			        		intentExpanded.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			        		broadcastManager.sendBroadcast( intentExpanded );
		        		}
	        			// When saving follows, the status moves from EXPANDED through SAVING to
	        			// SAVED or ERROR_SAVING.
	        			if ( saveAfterExpanding )
	        				savePlaylist( playlist, intent.getStringExtra( EXTRA_FILENAME ) );
	        		}
	         		else
	         		{
	        			setStatus( PlaylistStatus.ERROR_EXPANDING );
	         			sendError( null, unexpandedPlaylist.id );
	        		}
                }
        		else
        		{
        			setStatus( PlaylistStatus.ERROR_EXPANDING );
        			sendError( null, null );
        		}
    		}
    		else if ( ACTION_SAVE.equals( action ) )
    		{
        		// With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
        		// broadcast.
        		setStatus( PlaylistStatus.SAVING );
        		savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
    		}
    		else if ( ACTION_CANCEL.equals( action ) )
    		{
    			// Cancelling is handled in onStartCommand
    		}
        }
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the worker while it is still busy with an earlier request.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
	    		cancelled = true;
	            if ( playlistLoader != null )
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if ( playlistExpander != null )
	            	playlistExpander.cancel();
       			stopSelf();
			}
		}
        // The superclass queues every intent, a cancel included, for onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
	}
}
