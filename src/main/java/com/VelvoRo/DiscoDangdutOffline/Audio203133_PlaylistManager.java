/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intent actions and reporting results as broadcasts. A LOAD reads a saved playlist and
 * rejects it when it is too old. An EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can then save it. Each step writes its PlaylistStatus both to a
 * field and to shared preferences, so other components can poll it through the static helpers.
 * CANCEL is handled on the main thread in onStartCommand, which flags the loader or expander that
 * the worker is using.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203133_PlaylistManager extends IntentService
{
	/**
	 * Shared by the service and its callers: a successful LOAD or EXPAND replaces it, and SAVE
	 * writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	/**
	 * Local copy of the last status written by setStatus; broadcastError and the LOAD failure
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading, and isSaving does the same, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing has been
	 * stored yet; Enum.valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{	    
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    
		SharedPreferences myPrefs = cw.getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager", MODE_PRIVATE);
	    if(myPrefs != null)
	    {
	        if(myPrefs.contains("STATUS"))
	        	result = PlaylistStatus.valueOf(myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return result;
	}
	
    public Audio203133_PlaylistManager()
    {
        super("Audio203133_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // Reaches here only after onStartCommand has already acted on it, so there is nothing
            // left to do.
            if("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
            else if("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
            	// Defaults to 86400000 ms, one day; loadPlaylist treats a value of zero or less as
            	// no age limit.
            	final long maxAgeMillis = intent.getLongExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
            	if(filename != null && "".equals(filename) == false)
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
	            	// Rechecks every cancellation source after the load, so a CANCEL that arrives
	            	// mid-load suppresses both the loaded and not-loaded broadcasts.
	            	if(!cancelled && (loader == null || loader.isCancelled() == false) && (expander == null || expander.isCancelled() == false))                    
		            {	// not cancelled during load op
						if(playlist != null)
			            {
			            	Intent i = new Intent();
		                	i.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    i.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Assigned before sending, so receivers of PLAYLIST_LOADED can fetch
		                    // it with getCurrentPlaylist.
		                    currentPlaylist = playlist;
		                    i.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(i);
			            }
			            else
			            {
			            	Intent i = new Intent();
			                i.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                // Carries the reason loadPlaylist() recorded: STALE, NOT_FOUND or
			                // ERROR_LOADING.
			                i.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());
			                i.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
			                sendBroadcast(i);
			            }
		            }
	            	else
	            	{
	            		// loadPlaylist leaves the status at LOADING when cancelled, so the reason
	            		// is recorded here before broadcastError reads it.
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
            	}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
            else if("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	Playlist newPlaylist = null;
            	// Snapshot, so a concurrent setCurrentPlaylist cannot switch playlists partway
            	// through the expand.
            	final Playlist pl =  currentPlaylist;
            	
            	if(pl != null)
            	{
        	    	playlist = pl;
            		
	            	final int fileListResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titleListResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descrListResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypeListResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
	            	// A null filename still leaves save true, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	final boolean save = "".equals(filename) == false && intent.getBooleanExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	            	if(cancelled)
	            	{
	            		// reported once, with a cancel during the expand, below
	            	}
	            	else if(playlist != null)
	            	{
		    	        Resources res = this.getResources();
		    			if(res != null)
		    			{
			    	        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
			    	        if(expander != null)
			    	        {
				    	        String files[] = res.getStringArray(fileListResId);
				    	        String titles[] = res.getStringArray(titleListResId);
				    	        String descriptions[] = res.getStringArray(descrListResId);
				    	        String trackTypes[] = res.getStringArray(trackTypeListResId);
				    	        
	    						expander.description = pl.description;
	    						expander.source = pl.source;
	    						expander.author = pl.author;
	    						expander.artwork = pl.artwork;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    	        }
		    			}
	            		
	            	}
	            	
	            	// Covers cancellation before the expand started, where newPlaylist stays null,
	            	// and cancellation during it, and reports both the same way.
	            	if(cancelled || (expander != null && expander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, pl.id);
	            	}
	            	else if(newPlaylist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            	}
	            	else
					{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, pl.id);
	            	}
	            	
		            // Only the success case broadcasts here; the cancel and error branches above
		            // have already sent an ERROR broadcast.
		            if(status == PlaylistStatus.EXPANDED)
		            {
		            	Intent i = new Intent();
	                	i.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = newPlaylist;
	                    i.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	                    sendBroadcast(i);
		                
		                // savePlaylist overwrites the status, so after an expand with save the
		                // final status is SAVED or ERROR_SAVING, not EXPANDED.
		                if(save)
		                	savePlaylist(newPlaylist, filename);
		            }
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.SAVE".equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// we save whatever is current
            	final Playlist newPlaylist = currentPlaylist;
            	final String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(newPlaylist, filename);
            }
        }
    }

	/**
	 * Sends PLAYLIST_SAVED on success; invalid arguments or an IOException fall through to the
	 * shared ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && "".equals(filename) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so CANCEL can reach it, while onDestroy leaves it alone as long
			// as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
            	Intent broadcast = new Intent();
                broadcast.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The return skips the error report below, which every other path reaches.
                return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * fresh. Every other outcome returns null, with the reason in status; a cancel leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// Captured before loading, so the file's age is measured from when this request
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename); // throws FileNotFoundException

				if(loader.isCancelled() == false && loader.hasFailed() == false)	// not cancelled before or during load op
				{
					long millisFileOld = now - loader.timestamp;
					// Example: with a one-day limit and a timestamp two days ago, millisFileOld is
					// 172800000, which exceeds 86400000, so the result is STALE and no playlist. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if(maxAgeMillis > 0 && (millisFileOld < 0 || millisFileOld > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result =  loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
	    SharedPreferences myPrefs = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager", MODE_PRIVATE);
	    if(myPrefs != null)
	    {
	    	SharedPreferences.Editor editor = myPrefs.edit();
	    	if(editor != null)
    		{
	    		editor.putString("STATUS", newStatus.name());
		        editor.commit();
	    	}
	    }
	}
	
	/**
	 * Reports the current status field, which is why each caller sets the status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
    	Intent broadcast = new Intent();
        broadcast.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        	broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
        	broadcast.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
    	// Cancels a pending or running load but not a save in progress, and cancels the expander
    	// unconditionally, when the service is torn down.
    	if(status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
    	}
    	
    	if(expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL can
            // flag the work the worker thread is busy with; super then queues it, and it ends as
            // the no-op in onHandleIntent.
            if("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.CANCEL".equals(action))
            {
    	        // Never reset within this instance, so later LOAD or EXPAND intents handled by the
    	        // same service object also report cancellation.
    	        cancelled = true;
    	        
    	        if(loader != null)
    	        	loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
    	        
    	        if(expander != null)
    	        	expander.cancel();
    	        
    	        // Asks the service to stop, which leads to onDestroy repeating these cancellations
    	        // for anything still pending or running.
    	        stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
