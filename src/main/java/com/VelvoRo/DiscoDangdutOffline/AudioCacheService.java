package com.VelvoRo.DiscoDangdutOffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Audio Cache Service
 * 
 */
public class AudioCacheService extends Service implements CacheConnection
{
	/** Service Handler */
	private final Handler handler = new Handler();

	/**
	 * Replaced by the map from each successful load, and set to null in onDestroy.
	 */
	private CacheConnection						cache = new AudioCacheMap();
	private CacheConnection.Listener			listener;

	private FileDownloaderReceiver				downloaderReceiver;
	private AudioCacheSaverReceiver				saverReceiver;
	private AudioCacheLoaderReceiver			loaderReceiver;

	private String								currentFile = "";		// current cache file name
	/**
	 * Consumed when the current save reports back, and cleared once that file is loaded or chosen
	 * again.
	 */
	private String								pendingFile = "";		// new cache file name to load after current cache file is saved
	private boolean								saving; 				// true if a save operation is in progress
	private String								savingFile;				// current cache file name being saved
	private boolean								loading; 				// true if a load operation is in progress
	private String								loadingFile;			// current cache file name being loaded

	
	/** Cache map saver */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			
			if("com.VelvoRo.DiscoDangdutOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) 
			{
				// cache map saved
				String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
				
				// Only results for savingFile count. A saveCache call with another name replaces
				// savingFile, so results of the earlier save are ignored.
				if((filename != null) && filename.equals(savingFile))
				{
					// This handler is for the current cache map!
					//
					
					// Save complete update
					broadcastSaved(filename);
					
					saving = false;
					savingFile = "";
					
					// Load the pending cache map, if any
					//
					if((pendingFile != null) && (pendingFile.length() > 0))
					{
						// All three save outcomes go on to the pending load, so a failed or
						// cancelled save still lets the switch finish. loadCache clears
						// pendingFile only on a match, so it is cleared here as well.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.VelvoRo.DiscoDangdutOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) 
			{
				// cache map saver cancelled
				//
				String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
				
				if((filename != null) && filename.equals(savingFile))
				{
					// This handler is for the current cache map!
					//
					
					// Save cancelled notification
					broadcastCancelled(filename);
					
					saving = false;
					savingFile = "";
					
					// Load the pending cache map, if any
					//
					if((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadCache(pendingFile);
						pendingFile = "";
					}					
				}
			}
			else if("com.VelvoRo.DiscoDangdutOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) 
			{
				// cache map saver error
				//
				String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
				
				if((filename != null) && filename.equals(savingFile))
				{
					// This handler is for the current cache map!
					//
					
					// Save error notification
					broadcastError();
					
					saving = false;
					savingFile = "";
					
					// Load the pending cache map, if any
					//
					if((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadCache(pendingFile);
						pendingFile = "";
					}					
				}
			}
		}
	}	
	
	
	/** Cache map loader */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			
			if("com.VelvoRo.DiscoDangdutOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) 
			{
				// cache map loaded
				String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
				
				// currentFile changes only here, once a load succeeds. Until then switchCache
				// still treats the previous file (or none) as current.
				if((filename != null) && filename.equals(loadingFile))
				{
					// This handler is for the current cache map!
					//
					currentFile = filename;
					
					// Get cache map
					cache = (AudioCacheMap) intent.getParcelableExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUDIO_CACHE");
					
					if(filename.equals(pendingFile))
					{
						pendingFile = "";
					}
					
					// The loaded map replaces the one set up in onCreate, so it gets the same
					// forwarding listener. Without it, its status changes would be neither
					// broadcast nor passed to the client listener.
					cache.setListener(new Listener()
					{
						@Override
						public void onStatusChanged(final String path, final CacheItem.CacheState status)
						{
							broadcastStatus(path, status);
							
							if(listener != null)
							{
								listener.onStatusChanged(path, status);
							}
						}
					});
					
					// LOADED goes out only after the new map and its listener are in place, so
					// receivers that query the service see the loaded map.
					broadcastLoaded(filename);

					loading = false;
					loadingFile = "";
				}
			}
			else if("com.VelvoRo.DiscoDangdutOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
			{
				// cache map loader cancelled
				//
				String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
				
				// A cancelled or failed load leaves currentFile and the previous map unchanged,
				// and the pending file is not retried.
				if((filename != null) && filename.equals(loadingFile))
				{
					// This handler is for the current cache map!
					//
					// Load cancelled notification
					broadcastCancelled(filename);
					
					loading = false;
					loadingFile = "";
					
				}
			}
			else if("com.VelvoRo.DiscoDangdutOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) 
			{
				// cache map loader error
				//
				String filename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
				
				if((filename != null) && filename.equals(loadingFile))
				{
					// This handler is for the current cache map!
					//
					// Load error notification
					broadcastError();
					
					loading = false;
					loadingFile = "";
				}
			}
		}
	}	

	/** File downloader */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			
			if("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
			{
				String path = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI");
				
				// Downloader broadcasts for paths not in the current map are dropped. This covers
				// items of a map that has since been switched out.
				if((path != null) && (path.length() > 0) && cache.contains(path)) 
				{
					String toPath = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH");
					
					// Update status
					cache.setStatus(path, CacheItem.CacheState.DOWNLOADING);
					
					// Broadcast status change
					broadcastDownloading(path, toPath);
				}
			}
			if("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) 
			{
				String path = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI");
				
				if((path != null) && (path.length() > 0) && cache.contains(path)) 
				{
					String toPath = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH");
					// The item is marked complete before DOWNLOADED is broadcast, so receivers of
					// that broadcast see a cached item.
					cache.setComplete(path, true);
					
					// Update status
					cache.setStatus(path, CacheItem.CacheState.DOWNLOADED);
					
					// Broadcast status change
					boolean autoPlay = intent.getBooleanExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false); 
					broadcastDownloaded(path, toPath, autoPlay);
				}
			}
			else if("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.CANCELLED".equals(action)) 
			{
				String path = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI");
				
				if((path != null) && (path.length() > 0) && cache.contains(path)) 
				{
					// Update status
					cache.setStatus(path, CacheItem.CacheState.CANCELLED);
				}
			}
			else if("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.ERROR".equals(action)) 
			{
				String path = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI");
				
				if((path != null) && (path.length() > 0) && cache.contains(path)) 
				{
					// Update status
					cache.setStatus(path, CacheItem.CacheState.ERROR);
					
					// Broadcast status change
					String errorMessage = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE");
					
					// With a message, the text goes in the FILE extra. Without one, the generic
					// error is sent with an empty FILE.
					if((errorMessage != null) && (errorMessage.length() > 0))
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILE", errorMessage);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}

	// Cache operations
	//
	@Override
	public final CacheItem getItem(final String filePath) 
	{
		// After onDestroy cache is null, so every accessor falls back to an empty item, empty
		// path, NONE or false.
		return (cache != null) ? cache.getItem(filePath) : CacheItem.empty();
	}
	
	@Override
	public final String getCachePath()
	{
		return (cache != null) ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheConnection.Listener listener) 
	{
		this.listener = listener;
	}
	
	/**
	 * Set item index value
	 * @param path Media path
	 * @param index Index value
	 */
	@Override
	public final void setItemIndex(final String path, int index)
	{
		if(cache != null) cache.setItemIndex(path, index);
	}

	/**
	 * Set item status for a position
	 * @param path Media path
	 * @param index Index value
	 * @param state Status
	 */
	@Override
	public final void setItemStatusAt(final String path, int index, CacheItem.CacheState state)
	{
		if(cache != null) cache.setItemStatusAt(path, index, state);
	}

	/**
	 * Set status to an item in the cache
	 * @param path Local file path
	 * @param status Status
	 */
	@Override
	public final void setStatus(final String path, CacheItem.CacheState status)
	{
		if(cache != null) cache.setStatus(path, status);
	}
	
	@Override
	public final void setPath(final String path, String localPath)
	{
		if(cache != null) cache.setPath(path, localPath);
	}
	
	@Override
	public final void setComplete(final String path, boolean complete)
	{
		if(cache != null) cache.setComplete(path, complete);
	}
	
	@Override
	public final boolean contains(String path)
	{
		return (cache != null) ? cache.contains(path) : false;
	}

	@Override
	public final boolean isCached(String path)
	{
		return (cache != null) ? cache.isCached(path) : false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(final String filePath)
	{
		return (cache != null) ? cache.getStatus(filePath) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(final String filePath)
	{
		return (cache != null) ? cache.getFilePath(filePath) : "";
	}
	
	@Override
	public final String getTempPath(final String filePath)
	{
		return (cache != null) ? cache.getTempPath(filePath) : "";
	}

	@Override
	public final String createFilePath(final String filePath)
	{
		return (cache != null) ? cache.createFilePath(filePath) : "";
	}

	/**
	 * Broadcast cache saved
	 * @param fileName File name
	 */
	void broadcastSaved(final String fileName)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast CANCELLED
	 * @param fileName File name
	 */
	final void broadcastCancelled(final String fileName)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast ERROR
	 */
	final void broadcastError()
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast media item status change
	 * @param path Media item local file path
	 * @param status New status
	 */
	final void broadcastStatus(final String path, CacheItem.CacheState status)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILE", path);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast file deleted
	 * @param uri File path
	 * @param path Local file path
	 */
	void broadcastDeleted(final String uri, final String path)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH", path);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast file downloading
	 * @param uri File path
	 * @param toPath Local file path
	 */
	void broadcastDownloading(final String uri, final String toPath)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast file downloaded
	 * @param uri File path
	 * @param toPath Local file path
	 * @param autoPlay Auto-play file once downloaded
	 */
	void broadcastDownloaded(final String uri, final String toPath, boolean autoPlay)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", autoPlay);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast loaded
	 * @param fileName Path of the loaded file
	 */
	void broadcastLoaded(final String fileName)
	{
		// Send broadcast to registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	
	/**
	 * Load Cache
	 * @param filename Cache filename
	 */
	final void loadCache(final String filename)
	{
		// Skips empty names, a null cache, and a second load of the file already in progress. It
		// does not wait for a running save. The result comes back through
		// AudioCacheLoaderReceiver.
		if((((filename != null) && (filename.length() > 0))) && (cache != null) && 
				!filename.equals(loadingFile))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			
			if(filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Save Cache ONLY IF IS NOT CURRENTLY BEING SAVED!
	 * @param filename Cache filename
	 */
	private void saveCache(final String filename)
	{
		// Skips a save of the file already being saved. The map goes to the saver as an intent
		// extra, so the cast holds only while cache is an AudioCacheMap. Every assignment in this
		// class stores one or null, and null is excluded by the guard above.
		if((((filename != null) && (filename.length() > 0))) && (cache != null) && 
				!filename.equals(savingFile))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	/**
	 * Switches the active cache map. With no current file the new one loads at once. With a
	 * different current file, that file is saved first and the new name waits in pendingFile until
	 * the saver reports back. Example: current "a.dat", switchCache("b.dat") saves "a.dat", then a
	 * SAVED, CANCELLED or ERROR for "a.dat" calls loadCache("b.dat"). The same name only clears
	 * any pending switch.
	 */
	public final void switchCache(final String filename)
	{
		if(filename.length() > 0)
		{
			if(((currentFile == null) || (currentFile.length() == 0)))
			{
				loadCache(filename);
			}
			else if(!filename.equals(currentFile))
			{
				// Save the current cache first; the new one is loaded once it is saved
				pendingFile = filename;
				// If currentFile is already being saved, saveCache does nothing, but the pending
				// load still runs when that save reports back.
				saveCache(currentFile);
			}
			else
			{
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Cancel a running download
	 * @param filePath Source path
	 */
	public final void cancelDownload(final String filePath)
	{
		if((cache != null) && ((filePath != null) && (filePath.length() > 0)))
		{
			CacheItem.CacheState status = cache.getStatus(filePath);
			
			// Only a DOWNLOADING item gets a cancel request. QUEUED and every other state are left
			// alone. The status changes later, when the downloader's CANCELLED broadcast arrives.
			if(status != CacheItem.CacheState.QUEUED)
			{
				if(status == CacheItem.CacheState.DOWNLOADING)
				{
	        		// Download is under the way. Send intent ACTION_CANCEL
					Intent cancelIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", filePath);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Delete file from the offline user cache
	 * 
	 * @param filePath File to delete
	 * @return false if there was an error, true when the file is queued to be deleted (see Callback)
	 */
	public final boolean deleteCachedFile(final String filePath)
	{
		boolean result = false;
		
		// Returns true whenever the policy is enabled and the item is cached, even if its path is
		// empty and nothing is deleted. Deletion runs asynchronously, and the map is updated in
		// the callback.
		if((cache == null) || ((filePath == null) || (filePath.length() <= 0)))
		{
			return result;
		}
		
		if(CachePolicy.isEnabled())
		{
			if(cache.isCached(filePath))
			{
				final Context context = this;
				
				final String path = cache.getFilePath(filePath);
				
				if((path != null) && (path.length() > 0))
				{
					final File fullPath = new File(path);

					final String uri = filePath;

					if(fullPath.exists())
					{
						new FileDeleteTask(new FileDeleteTask.Callback()
						{
							@Override
							public void onResult(boolean success)
							{
								if(success)
								{
									// FILE DELETED! Update cache map, unless onDestroy has
									// dropped it
									//
									if(cache != null)
									{
										cache.setComplete(uri, false);
										// After deletion the item stays in the map as READY with
										// complete false, so it can be downloaded again.
										cache.setStatus(uri, CacheItem.CacheState.READY);
									}
									
									// Broadcast file deleted
									broadcastDeleted(uri, path);
								}
								else
								{
									// File was NOT deleted! Notify user!
									final String message = context.getString(R.string.unable_to_delete_file, path);
									
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.ERROR");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE", message);
									broadcastIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILE", uri);
									sendBroadcast(broadcastIntent);
								}
							}
						}).execute(path);
					}
					else
					{
						// If the file is already gone, the map is reset the same way but no
						// DELETED broadcast is sent.
						cache.setComplete(uri, false);
						cache.setStatus(uri, CacheItem.CacheState.READY);
					}
				}
			
				result = true;
			}
		}
		
		return result;
	}

	/** 
	 * Download an audio cache file and retrieve the local file path<br>
	 * If it is cached already it won't be cached again
	 * @param uri Source URI
	 * @param overwrite True to re-download, False won't re-download if already in cache
	 * @param autoPlay Auto-play file once downloaded
	 * @return boolean true if the audio file is being downloaded or has already been cached. If false, an error occurred
	 */
	public final boolean download(final String uri, final boolean overwrite, boolean autoPlay)
	{
		if((cache == null) || ((uri == null) || (uri.length() <= 0)))
		{
			return false;
		}
		
		// A cached item whose local file is missing falls through and is downloaded again.
		if(!overwrite)
		{
			// Check if file is already in cache
			if(cache.isCached(uri))
			{
				String filePath = cache.getFilePath(uri);
				
				// Check if the local file exists
				File file = new File(filePath);
				
				if(file.exists()) 
				{
					// Update status
					cache.setStatus(uri, CacheItem.CacheState.READY);
					
					// Broadcast that the file is already in the cache
					//
					{
						final Intent intent = new Intent();
						intent.setAction("com.VelvoRo.DiscoDangdutOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", uri);
						intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH", filePath);
						intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", autoPlay);
						sendBroadcast(intent);
						
						// Already cached: ALREADY_IN_CACHE is broadcast and the downloader is not
						// started. The AUTOPLAY flag is passed along so receivers can still play
						// the file.
						return true;
					}
				}
			}
		}
		
		// With the cache policy disabled, nothing is queued and the caller gets false.
		if(CachePolicy.isEnabled())
		{
			// Update status
			cache.setStatus(uri, CacheItem.CacheState.QUEUED);
			
			new File(cache.getCachePath()).mkdirs();
			
			// The path is created and stored in the map before TO_PATH is read back from it below.
			final String filePath = cache.createFilePath(uri);
			cache.setPath(uri, filePath);
			
			// Unacceptable MIME types
			//
			ArrayList<String> mimeTypes = new ArrayList<>();
			mimeTypes.add("text/html");

			final Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
			fileDownloadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", uri);
			fileDownloadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TO_PATH", cache.getFilePath(uri));
			fileDownloadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.ACCEPT_HEADER", "audio/*");
			fileDownloadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", autoPlay);
			// The downloader is always told not to overwrite. The overwrite argument only decides
			// whether the cache check above is skipped.
			fileDownloadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.OVERWRITE", false);
			fileDownloadIntent.putStringArrayListExtra("com.VelvoRo.DiscoDangdutOffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(fileDownloadIntent);

			return true;
		}
		
		return false;
	}
	
	// Overrides
	//
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		// Keeps an existing map and replaces only a null map or AudioCacheMap.EMPTY.
		if((cache == null) || (cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new Listener()
		{
			@Override
			public void onStatusChanged(final String path, final CacheItem.CacheState status)
			{
				broadcastStatus(path, status);
				
				if(listener != null)
				{
					listener.onStatusChanged(path, status);
				}
			}
		});

		// Each receiver is registered only once. onDestroy unregisters it and resets the field, so
		// a later onCreate registers it again.
		if(downloaderReceiver == null)
		{
			// Register for FileDownloadReceiver intent broadcasts
			final IntentFilter filterDownloader = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.DOWNLOADED");
			filterDownloader.addAction("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.DOWNLOADING");
			filterDownloader.addAction("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.CANCELLED");
			filterDownloader.addAction("com.VelvoRo.DiscoDangdutOffline.FileDownloader.broadcast.ERROR");
			filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filterDownloader);
		}
		
		if(saverReceiver == null)
		{
			// Register for Saver intent broadcasts
			final IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			if(saverReceiver != null) 
			{
				registerAppReceiver(saverReceiver, filter);
				// The saving state is reset on registration, because any result sent before the
				// receiver existed cannot arrive.
				saving = false;
				savingFile = "";
			}
		}

		if(loaderReceiver == null)
		{
			// Register for Loader intent broadcasts
			final IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if(loaderReceiver != null) 
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From API 33 a runtime receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
		// limits delivery to broadcasts from this app, which still includes the service's own
		// sendBroadcast calls.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null) 
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) 
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) 
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Must run before cache is set to null, or the guard in saveCache skips the save. The
		// saver receiver is already unregistered, so the SAVED result of this last save is never
		// handled here. With an empty currentFile nothing is saved.
		saveCache(currentFile);
		
		if(cache != null)
		{
			// Detached so the map no longer calls back into a destroyed service.
			cache.setListener((Listener)null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		
		if(action.equals("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFilename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
			
			// Save and load without a name both use the same default file, so they pair up.
			if((cacheFilename == null) || (cacheFilename.length() == 0))
			{
				// If a cache filename is not set, then use a default one
				cacheFilename = "com.VelvoRo.DiscoDangdutOffline_cache.dat";
			}
			
			saveCache(cacheFilename);
		}
		else if(action.equals("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.LOAD_CACHE"))
		{
			String cacheFilename = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FILENAME");
			
			if((cacheFilename == null) || (cacheFilename.length() == 0))
			{
				// If a cache filename is not set, then use a default one
				cacheFilename = "com.VelvoRo.DiscoDangdutOffline_cache.dat";
			}
			
			loadCache(cacheFilename);
		}
		else if(action.equals("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD"))
		{
			final String uri = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.VelvoRo.DiscoDangdutOffline.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false);
			download(uri, overwrite, autoPlay);
		}
		else if(action.equals("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DELETE"))
		{
			String filePath = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI");
			deleteCachedFile(filePath);
		}
			
		// The service is not recreated after the system kills it unless a new start request
		// arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

}
