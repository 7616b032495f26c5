/*
 * Handles playlist work as an IntentService: queued intents load a playlist file, expand the
 * current playlist from string-array resources, or save it, one at a time on a worker thread. The
 * resulting playlist lives in a static field read through getPlaylist, and outcomes go out as
 * broadcasts. Each step records a PlaylistStatus in memory and in SharedPreferences, which
 * getStatus and the is-helpers read. A cancel acts at once in onStartCommand by flagging the
 * current loader and expander.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203132_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.CANCEL";

	/**
	 * Sent with CATEGORY_DEFAULT, and NOT_LOADED and ERROR also carry EXTRA_STATUS, the
	 * PlaylistStatus name at the time of sending.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.ERROR";

	/**
	 * Absent resource-id extras read as 0, and a missing MAX_AGE_MILLIS falls back to
	 * PLAYLIST_MAX_AGE_MILLIS_DEFAULT.
	 */
	static final String EXTRA_FILENAME = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLIS = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String SHARED_PREFS_FILENAME = "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), so by default an older file loads as STALE.
	 */
	static final long PLAYLIST_MAX_AGE_MILLIS_DEFAULT = 86400000L;

	/**
	 * Static so the playlist outlives this service instance, and receivers of the broadcasts read
	 * it through getPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand cancels these from the main thread while onHandleIntent uses
	 * them on the worker thread. Each load, save or expand replaces its object, so a cancel
	 * reaches only the latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, after which stopSelf stops the service.
	 */
	private volatile boolean cancelled;

	public Audio203132_PlaylistManager() {
		super("Audio203132_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would see it only after the
			// running job finishes, and flagging the loader and expander lets them stop early.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, a cancel included, is still queued for onHandleIntent by IntentService.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the read so pollers see LOADING while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, PLAYLIST_MAX_AGE_MILLIS_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist read before the cancel arrived
					// is dropped and CANCELLED_LOADING is reported instead.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers that call getPlaylist see
							// the new playlist.
							Audio203132_PlaylistManager.setPlaylist(playlist);
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentBroadcast);
						}
					} else {
						// No playlist and no cancel: the status left by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentBroadcast);
					}
				} else {
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the static current playlist, and with none, ERROR_EXPANDING is
				// broadcast without extras.
				final Playlist originalPlaylist = Audio203132_PlaylistManager.getPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// getStringArray throws Resources.NotFoundException for an id that names no
					// string array, including the default 0, so all four extras are needed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// reported once, with a cancel during the build, below
					} else {
						if (originalPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata not passed to the constructor is copied over so the
									// expanded playlist keeps it.
									playlistExpander.description = originalPlaylist.description;
									playlistExpander.source = originalPlaylist.source;
									playlistExpander.author = originalPlaylist.author;
									playlistExpander.artwork = originalPlaylist.artwork;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel before or during the build discards any playlist that was built.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio203132_PlaylistManager.setPlaylist(expandedPlaylist);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(intentBroadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED before
						// SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, from an earlier load or expand, and
				// savePlaylist sets the final status.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader is the save loader from savePlaylist and is left unflagged;
		// otherwise the loader, if still running or pending, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Keeps the field for this instance's broadcasts and writes the name with commit, which saves
	 * synchronously, so a getStatus call elsewhere right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String state = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(state);
		}
		return status;
	}

    /**
     * Callers set the status first, since its name tells receivers which step failed, and a null
     * filename or id is left out.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
    }

	/**
	 * Returns a playlist only for a load that succeeded, was not cancelled and is fresh enough,
	 * and otherwise null with a status saying why. A cancelled load keeps LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before loading, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long lastModified = playlistLoader.timestamp;
					final long age = now - lastModified;
					// A maxAgeMillis of zero or less turns the check off. With the default
					// 86400000 and a file written two hours earlier, age is 7200000, which is in
					// range, so it is FRESH; a future timestamp gives a negative age and STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces playlistLoader with one wrapping the playlist and writes it, and success sends
	 * PLAYLIST_SAVED. A null playlist, a null or empty filename or an IOException ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);

						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentBroadcast);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
