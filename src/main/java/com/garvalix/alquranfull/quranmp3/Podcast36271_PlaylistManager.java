/*
 * Loads a playlist file, expands the loaded playlist with tracks from string-array resources, and
 * saves it, all on the service's single worker thread, reporting each outcome as a local
 * broadcast. Each step writes a status both to a field and to private SharedPreferences, so other
 * components can query progress through the static helpers without binding. The static current
 * playlist links the steps: a successful load or expansion stores it, and expansion and saving
 * read it, so a load must come before either of them. Cancellation comes in through
 * onStartCommand() on the main thread, where it sets a flag and cancels the loader and expander
 * that the worker thread is using, which is why those fields are volatile.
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

public class Podcast36271_PlaylistManager extends IntentService
{
	 // Whether the request to cancel this service instance has been received or not.
	 private volatile boolean cancelled;
	 
	 /**
	  * Last status written by setStatus(); the broadcast helpers copy its name into the
	  * EXTRA_STATUS extra.
	  */
	 private volatile PlaylistStatus status;
	 
	 /**
	  * Used both for loading and for saving, because savePlaylist() replaces it with a loader that
	  * wraps the playlist being saved.
	  */
	 private volatile Playlist.PlaylistLoader loader;
	 
	 private volatile Playlist.PlaylistExpander expander;
			
	 // The playlist that has most recently been loaded or expanded, shared with other components of the app.
	 private static Playlist currentPlaylist;
	 
	 /**
	  * Assigned in onCreate(), before any intent is handled; every outgoing broadcast is sent
	  * through it.
	  */
	 private LocalBroadcastManager broadcaster;
	 
	 /**
	  * BROADCAST_PREFIX holds the same string as ACTION_PREFIX, so this prefix matches both the
	  * request actions and the broadcast actions.
	  */
	 public static String getActionPrefix () { return ACTION_PREFIX; }
	 
	 private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";
	 
	 /**
	  * Preferences file that holds only the persisted status, stored by enum name under
	  * PREF_STATUS.
	  */
	 private static final String SP_NAME = "com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager";

	 private static final String PREF_STATUS = "STATUS";
	 
	 private static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.";
	 
	 private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	 
	 private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	 
	 private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	 private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	 private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	 private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	 
	 private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	 
	 /**
	  * A value of zero or less turns off the freshness check in loadPlaylist().
	  */
	 private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	 
	 private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	 
	 private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	 private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	 private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	 
	 /**
	  * Applied only when the filename extra is not the empty string.
	  */
	 private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		 
	 private static final String BROADCAST_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.";
	 private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	 private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	 private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	 private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	 private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	 
	 /**
	  * The string names the worker thread. The persisted status stays as it was until the first
	  * setStatus() call.
	  */
	 public Podcast36271_PlaylistManager() 
	 {
		 super("Podcast36271_PlaylistManager");		 
		 status = PlaylistStatus.UNKNOWN;
	 }
	 
	 /**
	  * Builds a LOAD request for startService() that has no age limit.
	  */
	 static Intent createLoadIntent(Context context, String path)
	 {
		 Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36271_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILENAME, path);
		 
		 // Set the max age to 0 to ensure that when the playlist is loaded by automatically-generated Intents, its age is not checked.
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 
		 return intent;
	 }
	 
	 /**
	  * Returns UNKNOWN when nothing has been stored yet, so it is safe to call before the service
	  * has ever run.
	  */
	 static PlaylistStatus getStatus(ContextWrapper context)
	 {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 
		 SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);		
		 
		 if (sp != null && sp.contains(PREF_STATUS))
		 {
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		 }
		 
		 return status; 
	 }
	 
	 static boolean isLoadingOrExpanding(ContextWrapper context)
	 {
		 PlaylistStatus status = getStatus(context);	
		 
		 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	 }

	 static boolean isSavingOrExpanding(ContextWrapper context)
	 {
		 PlaylistStatus status = getStatus(context);	
		 
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 }
	 
	 static boolean isExpanding(ContextWrapper context)
	 {
		 PlaylistStatus status = getStatus(context);	
		 
		 return status == PlaylistStatus.EXPANDING;
	 }

	/**
	 * Static and unsynchronized: the worker thread writes it in the broadcast helpers, and other
	 * components read it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	 
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;			 
	}
	
	 @Override
	 public void onCreate()
	 {
			super.onCreate();
		 
			broadcaster = LocalBroadcastManager.getInstance(this);
	 }
	 
	 @Override
	protected void onHandleIntent(Intent intent)
	{		  
	     if (intent != null) 
	     {
	       final String action = intent.getAction();
	       
	       if (ACTION_LOAD.equals(action)) 
	       {
	    	   // LOADING is persisted before any work starts, so isLoadingOrExpanding() reports
	    	   // true for the whole load.
	    	   setStatus(PlaylistStatus.LOADING);
	    	   
	    	   String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	   
	    	   // One day by default.
	    	   long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    	   
	    	   // A missing or empty filename fails at once with ERROR_LOADING; the error broadcast
	    	   // carries the filename only when it is not null.
	    	   if (filename == null || "".equals(filename)) 
	    		{
	    		   setStatus(PlaylistStatus.ERROR_LOADING);
	    		   broadcastError(filename,null);
	    		   return;
	    		}
	      
	    	   // Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns null
	    	   // unless the playlist is fresh.
	    	   Playlist playlist = loadPlaylist(filename,max_age_millisecs);
	       		    	   
	    	   // Cancellation is checked only after the load returns, either through the flag set
	    	   // by onStartCommand() or through a loader or expander marked cancelled, and it
	    	   // overrides a successful result.
	    	   if (!cancelled && 
	    			   ((loader == null) || !loader.isCancelled()) &&
	    			   ((expander == null) || !expander.isCancelled()))
	    	   {	    		   
		    	   if (playlist != null)
		    	   {
		    		   broadcastPlaylistLoaded(filename, playlist);
		    	   }
		    	   else
		    	   {
		    		    // The receiver reads the status extra to tell why loading returned
		    		    // nothing, for example STALE as opposed to NOT_FOUND.
		    		    Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
		    	   }
	    	   }
	    	   else
	    	   {
	    		   setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		   broadcastError(filename,null);	    		    
	    	   }
	       } 
	      
	       else if (ACTION_EXPAND.equals(action)) 
	       {	    	   	    	  
	    	   // Expansion works on the playlist left by an earlier load or expansion; with none
	    	   // present, control falls through to the ERROR_EXPANDING branch with no ids.
	    	   setStatus(PlaylistStatus.EXPANDING);     
	      
	    	   Playlist current = getCurrentPlaylist();    
	    	   
	           String playlistId = null;
	           
	    	   if (current != null)
	    	   {
	    		   playlistId = current.id;	    	   
	    	   
		           // Each res id that is missing from the intent reads as 0.
		           int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		           int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		           int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		           int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		           
		           String filename = intent.getStringExtra(EXTRA_FILENAME);
		           // Example: a null filename passes this check, so saving is attempted, and
		           // savePlaylist() then rejects it with ERROR_SAVING.
		           boolean save_after_expanding = !"".equals(filename) &&
		        		   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);		          		      			   
		        		   
		           Playlist playlist;
		           
		    	   // The flag is checked before the resource arrays are read, so a cancel that
		    	   // arrived earlier skips expansion entirely.
		    	   if (cancelled)
		    	   {
		    		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		   broadcastError(null,current.id);
		    		   playlist = null;
		    		   return;
		    	   }
		    	   
		    	   else if (current != null)
			    	{	  		    			  
		    		   Resources resources = getResources();
			        
		    		   if (resources != null)
		    		   {
		    			   playlist = expandPlaylist(current, resources, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id);
		    		   }
			        else
			        {    	
			        	playlist = null;
			        }
			    	}
		    	   
		    	   else
		    	   {
		    		   playlist = null;
		    	   }
	
	    		    	
			    	// Cancellation of the expander during expansion takes precedence over whatever
			    	// build() returned.
			    	if (expander != null && expander.isCancelled())
	    		    {
	    		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);	 		    	  
	    		    	broadcastError(null,playlistId);
	    		    }
			    	
			    	else if (playlist != null)
				    {
				    	setStatus(PlaylistStatus.EXPANDED);	
				    	
				    	// AudioService receives the source playlist, not the expanded one built
				    	// from it.
				    	AudioService.onPlaylistExpanded(current);
	
				    	if (playlist != null)
					    {
				    		// Replaces the current playlist with the expanded one before the
				    		// broadcast goes out.
				    		broadcastPlaylistExpanded(playlist);
				    	}
				    		    	
				    	// Saving comes after the expanded broadcast, so the status moves from
				    	// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				    	if (save_after_expanding)
				    	{
				    		savePlaylist(playlist, filename);			    		
				    	}
	
				    }
		    		
				    else
				    {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);	    
				    	broadcastError(null,playlistId);
				    }			    			    	    		   				    	
	    		   return;
	    	   }
	    	   
	    	   else
	    	   {
	    		   setStatus(PlaylistStatus.ERROR_EXPANDING);	    
	    		   broadcastError(null,null);
	    		   return;
	    	   }	  
	    	   
	       }

	       else if (ACTION_SAVE.equals(action))
	       {
	    	   // Saves whatever playlist is current; with no current playlist, savePlaylist() ends
	    	   // in ERROR_SAVING.
	    	   setStatus(PlaylistStatus.SAVING);
	           String filename = intent.getStringExtra(EXTRA_FILENAME);
	           
	           Playlist playlist = getCurrentPlaylist();
	           
	           savePlaylist(playlist,filename); 
	       }
	       
	       else if (ACTION_CANCEL.equals(action))
	       {
	    	   // Cancellation is handled in onStartCommand().
	       }
	     }
	 } 
	 
	 @Override 
	 public void onDestroy()
	 {	
		 // The loader is left alone during a save, because at that point it wraps the playlist
		 // being written.
		 if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		 {
			 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 
		 if (expander != null && (expander.isPending() || expander.isRunning()))
		 {
			 expander.cancel();
		 }
		 
		 super.onDestroy();
	 }
	 
	/**
	 * Runs on the main thread as soon as startService() delivers an intent, ahead of the worker
	 * queue, so a CANCEL request reaches work that is already running. The call to super still
	 * queues the CANCEL intent, and onHandleIntent() ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{		
				cancelled = true;
				
	        if (loader != null)
	        {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	        	
	        }
			 
			if (expander != null)
			{
				expander.cancel();
			}
			
			 // Asks the system to stop this service, which leads to onDestroy().
			 stopSelf();
		}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	 
	/**
	 * Example with the default one-day limit (86,400,000 ms): a timestamp two hours before now
	 * gives an age of 7,200,000, which is FRESH; a timestamp later than now gives a negative age,
	 * which is STALE. A cancelled or failed load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		 // Stored in the field so that onStartCommand() and onDestroy() can mark it cancelled
		 // while load() runs.
		 loader = new Playlist.PlaylistLoader();
		 
		 if (loader != null)
		 {
			 try 
			 {
				// The time is taken before load() runs, so a slow load does not make the playlist
				// look older.
				long now = System.currentTimeMillis();
				 
				 loader.load(this,filename);
				 
				 if (!loader.isCancelled() && !loader.hasFailed())
				 {
					long playlist_age = now - loader.timestamp;
					 
					 if (max_age_millisecs <= 0 || (playlist_age >= 0 && playlist_age <= max_age_millisecs))
					 {
						 Playlist playlist = loader.getPlaylist(this);	
						 setStatus(PlaylistStatus.FRESH);
						 
						 // AudioService is told about the load only when the playlist is fresh.
						 AudioService.onPlaylistLoaded(playlist);
						 
						 return playlist;
					 }
					 
					 else
					 {
						 setStatus(PlaylistStatus.STALE);
					 }
				 }
			 } 
			 
			 catch (FileNotFoundException e) 
			 {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			 }
			 
			 catch (IOException e) 
			 {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 
		 return null; 
	}

	/**
	 * Each of the four resource ids must name a string array; build() returns the expanded
	 * playlist.
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources resources,
									int files_res_id, int titles_res_id,
									int descriptions_res_id, int track_types_res_id)
	{
		// The expander is kept in a field so that onStartCommand() and onDestroy() can cancel it.
		// It takes the author from the source playlist.
		expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
		
		if (expander != null)
		{
			String[] files = resources.getStringArray(files_res_id);
			String[] titles = resources.getStringArray(titles_res_id);
			String[] descriptions = resources.getStringArray(descriptions_res_id);
			String[] track_types = resources.getStringArray(track_types_res_id);
			
			Playlist.PlaylistExpander expander = this.expander;
			expander.author = playlist.author;
			
			return expander.addTracks(files,titles,descriptions,track_types).build();
		}
		
		return null;
	}
	 
	/**
	 * Wraps the playlist in a new loader and writes it to filename. A null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{			 
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				 
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename,null);
	}
	
	/**
	 * Both copies are needed: the field feeds the broadcast extras, and the persisted copy serves
	 * the static status queries.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Reads the status field, so callers set the failure status first, as every caller here does.
	 */
	private void broadcastError(String filename,String playlist_id)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (filename != null)
	    {
		    intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    
	    if (playlist_id != null)
	    {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);	    	
	    }

	    broadcaster.sendBroadcast(intent);
	}			
	
	/**
	 * The current playlist is set before sending, so a receiver that calls getCurrentPlaylist()
	 * gets the new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename,Playlist playlist)
	{
		if (playlist != null)
	    {
	    	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			  
			setCurrentPlaylist(playlist);
				  
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				  	  
			broadcaster.sendBroadcast(intent);
	    }
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
	    {
	     	Intent intent = new Intent();
	     	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	     	intent.addCategory(Intent.CATEGORY_DEFAULT);
	 	  
	     	setCurrentPlaylist(playlist);
	     	
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	 	  			
			broadcaster.sendBroadcast(intent);
	    }	
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes before it returns, so getStatus() called from another component right
	 * afterwards sees the new value.
	 */
	private void saveStatus(String property, PlaylistStatus status)
	{
			SharedPreferences prefs = getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
		    
		    if (prefs != null)
		    {
		    	SharedPreferences.Editor editor = prefs.edit();		    	
		    	
		    	if (editor != null)
		    	{		      		
		    		editor.putString(property, status.name());
		    		editor.commit();
		    	}
		    }
	}
}
