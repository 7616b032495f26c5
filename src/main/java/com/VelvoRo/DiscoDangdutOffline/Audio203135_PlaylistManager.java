package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class to manage playlists and intercommunication
 * with client activities.
 */
public class Audio203135_PlaylistManager extends IntentService
{
	/*
	 * stores the playlist that was last loaded by the
	 * user, until a new playlist is loaded. This makes
	 * the loaded playlist available to any client/activity -
	 * otherwise, we would just have to re-load it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The static field outlives this service instance and is shared by every client in the
	 * process. It is replaced by each successful load or expand.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; } 
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/*
	 * Reference to an internal-private class, which
	 * abstracts away the details of saving/loading playlists
	 * to/from files. 
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

	// completely independent from the status of fileStore and expander
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * returns the status code as last reported by
	 * the setStatus() function, as it was called
	 * within the PlaylistManager service itself.
	 * 
	 * In some cases, we need access to the status
	 * outside PlaylistManager, so the status is
	 * stored in SharedPrefs.
	 * 
	 * Sometimes, the status may be UNKNOWN, if the
	 * prefs is not yet initialized, etc.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager", MODE_PRIVATE);		   

		// only map back, if a status has been stored
		if (prefs!=null)
		{
			if (prefs.contains("STATUS"))
			{
				// The stored string is only ever written by setStatus() from an enum name, so
				// valueOf() can map it back. A string that is not a PlaylistStatus name would
				// throw IllegalArgumentException.
				currentStatus = 
						PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}		
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);		
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || 
				(currentStatus == PlaylistStatus.EXPANDING));		
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || 
				(currentStatus == PlaylistStatus.EXPANDING));		
	}
	
	
	public Audio203135_PlaylistManager() 
	{
		super("Audio203135_PlaylistManager");
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();		
	}


	@Override
	public void onDestroy() 
	{
		// A save in progress is left running so the file is written completely. Only loads are
		// cancelled here.
		if (status!=PlaylistStatus.SAVING)
		{
			if (fileStore!=null) 
			{
				if (fileStore.isRunning() || fileStore.isPending())
				{		
					// doesn't necessarily make much sense - if we're
					// saving a playlist, it should just finish. But if
					// it is being loaded and the activity is killed/gone
					// then we probably don't care anymore either.
					fileStore.state = 
							Playlist.PlaylistLoader.CancelState.CANCELLED;					
				}			
			}
		}

		if (expander!=null) 
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	/*
	 * This is the main work-horse method of this class,
	 * which runs in it's own thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String identifier = "";
		if (intent != null) 
		{        	
			final String action = intent.getAction();

			if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.LOAD".equals(action)) 
			{				
				// Storing the status first makes isLoadingOrExpanding() report true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				identifier = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");

				// limits the age of the playlist, by default to max. 24 hours
				final long maxSongAgeMillis = 
						intent.getLongExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);

				// only try to load playlist if we have a filename
				if ((identifier!=null) && (!"".equals(identifier)))
				{
					Playlist playlist = loadPlaylist(identifier, maxSongAgeMillis);

					if (!cancelled)
					{
						// check for these conditions - if any one
						// of them returns true, we should cancel
						if ((fileStore!=null && fileStore.isCancelled()) ||
							(expander!=null && expander.isCancelled()))
						{					
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							// we don't really care what the result is - even a good one -
							// if we were broadcasting the entire playlist, this could be a problem
							broadcastError(identifier, null);
						}
						else if (playlist != null)
						{
							// notify no matter if pure or compound
							if (playlist != null)
							{                                                          
								Intent loaded = new Intent();                      
								loaded.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_LOADED");  
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The stored playlist is replaced only when a load succeeds.
								// Failed or cancelled loads keep the previous one.
								currentPlaylist = playlist;	// overwrite static playlist in all cases

								loaded.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", identifier );
								sendBroadcast(loaded);                                                       
							}
						}
						else	// notify no matter what
						{
							Intent notLoaded = new Intent();                      
							notLoaded.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");  
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);                    
							notLoaded.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", identifier );

						 	sendBroadcast(notLoaded);
						}	      
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// we don't really care what the result is - even a good one -
						// if we were broadcasting the entire playlist, this could be a problem
						broadcastError(identifier, null);
					}					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(identifier, null);
				}
			}
			else if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the static playlist, so a LOAD or setCurrentPlaylist() must
				// have stored one first. Otherwise ERROR_EXPANDING is broadcast with no filename
				// or playlist id.
				final Playlist pl = Audio203135_PlaylistManager.currentPlaylist;
				if (pl != null)
				{
					identifier = pl.id;	

					// All four array ids must be supplied. The default 0 is not a valid resource
					// id, and getStringArray() would throw Resources.NotFoundException.
					int filesArrayId = intent.getIntExtra(
							"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID", 0);
					
					int titlesArrayId = intent.getIntExtra(
							"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", 0);

					int descrArrayId = intent.getIntExtra(
							"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int subPlidsArrayId = intent.getIntExtra(
							"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
					// Only an empty string disables saving here. A null filename still reads the
					// flag, and savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? 
							intent.getBooleanExtra(
									"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false;

				    // keep local variables initialized to silence 
					// compiler warnings
					Resources res = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] filenames = null;
					String[] trackTypes = null;

					Playlist expandedPlaylist = null;

					/*
					 * we can expand EVEN a partially filled-in playlist,
					 * as long as we don't (try to) expand it in parallel
					 * to loading
					 */
					if (cancelled)	// get out early, if possible
					{
						expandedPlaylist = null;
						// reported once, with a cancel during the expand, below
					}
					else if (pl != null)
					{
						res = getResources();
						if (res != null)	// NOT NULL check
						{							                        		
							expander = new Playlist.PlaylistExpander(
												pl.id, pl.title);

							if (expander!=null)
							{
								filenames = res.getStringArray(filesArrayId);

								titles = res.getStringArray(titlesArrayId);
								descriptions = res.getStringArray(descrArrayId);
								trackTypes = res.getStringArray(subPlidsArrayId);

								// run expand cycle - just pass on the resources
								expander.description = pl.description;		
								expander.source = pl.source;		
								expander.author = pl.author;
								expander.artwork = pl.artwork;

								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// first, check for cancel flag
					// then, check for error
					// only then: success
					if (cancelled || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, identifier);
					}								
					else if (expandedPlaylist!=null)				
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify no matter if pure or compound
						if (expandedPlaylist != null)
						{                                                          
							Intent expanded = new Intent();                      
							expanded.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");  
							expanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the static playlist means a later SAVE writes the expanded
							// version.
							currentPlaylist = expandedPlaylist;	

							expanded.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
						 	sendBroadcast(expanded);                                                       
						}	   
						
						if (saveAfterExpanding)
						{
							// blocks this intent thread, so no
							// need to set status explicitly
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, identifier);
					}      
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// an expanded playlist may not be currently in memory, so
				// save whatever is currently in the PlaylistManager's static field
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);                           	                   
			}
			else if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.CANCEL".equals(action)) 
			{                            
				// nothing to do here: cancelling is handled in onStartCommand()
			}			
		}
	}


	/*
	 * For the cancel to broadcast: non-static method means you
	 * can only do that, if the service is still running
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{                	        	
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. A cancel queued behind a running load or expand would only be seen
			// after that work had finished.
			if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.CANCEL".equals(action)) 
			{                                                        	  
	             // The flag is volatile so the worker thread in onHandleIntent sees it between
	             // steps. It is never reset, so it stays set for the rest of this service
	             // instance.
	             cancelled=true;
	            
	            if (fileStore!=null) 
	    		{
	    			fileStore.state = 
	    					Playlist.PlaylistLoader.CancelState.CANCELLED;					
	    		}

	            if (expander!=null) expander.cancel();

	            stopSelf();
			}                        
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * updates the status, and also stores it
	 * 
	 * @param currentStatus
	 */
	private void setStatus(PlaylistStatus currentStatus)
	{				
		this.status = currentStatus;	
		
		SharedPreferences prefs = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager", 
				MODE_PRIVATE);		
		if (prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{					
				editor.putString("STATUS", currentStatus.name());
				// commit() writes synchronously, so a getStatus() call made after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts the current status as an error, using "null" for 
	 * any strings that cannot be provided (e.g. if a playlist 
	 * hadn't been loaded or expanded yet)
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();                      

		broadcast.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.ERROR");  
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read from the field, so callers must call setStatus() before this to
		// report the right error.
		broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename );
		if (playlistId!=null) broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);

	 	sendBroadcast(broadcast);		
	}


	private Playlist loadPlaylist(String filename, long maxSongAgeMillis)
	{
		Playlist ret = null;

		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) 
		{           	        		
			// load the Playlist from file		   	        	          	        	
			try 
			{         
				boolean transmit = true;

				// The clock is read before loading, so time spent loading does not count towards
				// the playlist's age.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);

				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					// With the default limit of 24 * 3600 * 1000 = 86,400,000 ms, a playlist
					// stamped 25 hours ago has an age of 90,000,000 ms and is reported STALE. A
					// timestamp later than now gives a negative age and is also STALE. A limit of
					// zero or less turns the check off.
					final long ageMillis = now - fileStore.timestamp;
					if (maxSongAgeMillis > 0)
					{
						// if max. age is given, only transmit fresh playlists
						if (ageMillis < 0 || ageMillis > maxSongAgeMillis) transmit = false;
					}
					if (transmit)
					{
						// Only a fresh playlist is returned. STALE, NOT_FOUND, ERROR_LOADING, a
						// cancelled load and a failed load all return null, and the caller then
						// broadcasts the status name so receivers can tell these cases apart.
						ret = fileStore.toPlaylist(this);					
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						// do not broadcast not-loading notification here
					}
				}
				else if (fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{                
				setStatus(PlaylistStatus.NOT_FOUND);	                
			} 
			catch (IOException e) 
			{    	                
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);   	                
			}	                	        	            	            
		}

		return ret;
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && 
			filename != null && 
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The field now points at the saving loader, so onDestroy() and a CANCEL act on this
			// save rather than on an earlier load.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) return;

			try 
			{                                
				fileStore.save(this, filename);                           

				setStatus(PlaylistStatus.SAVED);

				// notify no matter if pure or compound
				Intent saved = new Intent();
				saved.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
                                 
				saved.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
								
				sendBroadcast(saved);                                                       
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}    	
		}

		// This is reached for a null playlist, a null or empty filename, or an IOException while
		// writing. Success returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
