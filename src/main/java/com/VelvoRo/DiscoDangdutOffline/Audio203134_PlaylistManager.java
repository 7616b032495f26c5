/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so the static helpers can read it from any context. Each outcome is
 * announced by a broadcast carrying the filename, playlist id or status as extras. A successful
 * load or expand replaces the static current playlist, which expand and save then read, so a load
 * or setCurrentPlaylist must come first. A cancel action is caught in onStartCommand on the main
 * thread, where it sets a flag and marks the running loader or expander cancelled; the worker
 * checks these after each step.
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

public class Audio203134_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist; it stays null until a
	 * load or expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread and mark it
	 * cancelled, while the worker thread replaces it for each load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the value persisted under "STATUS"; broadcasts read this field, so setStatus must
	 * run before an error broadcast for the right state to be sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel action and never cleared here, so once set it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	public Audio203134_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super(Audio203134_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns a playlist only when the file reads without failure or cancel and is fresh enough;
	 * every other outcome returns null, and onHandleIntent turns that null into a broadcast.
	 */
	private Playlist loadPlaylist(String iFilename, long maxLoadedAge) {
		Playlist playlist = null;

		// A new loader for each call, kept in the field so a cancel arriving during this load
		// reaches this exact loader.
		this.playlistStore = new Playlist.PlaylistLoader();

		if (this.playlistStore != null) {
			try {
				// Taken before the read, so the time spent reading does not add to the file's age.
				long myTimeBeforeLoad = System.currentTimeMillis();

				// read the stored file first...
				this.playlistStore.load(this, iFilename);

				// A cancel returns without setting a status, so the status set by the caller stays
				// in place.
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					if (this.playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Age of the stored data in milliseconds: a stored timestamp of 1,000 and a load
				// starting at 90,001,000 give 90,000,000, which is above the default 86,400,000,
				// so the result is STALE.
				long myTimeDifference = myTimeBeforeLoad
						- this.playlistStore.timestamp;

				// A max age of zero or less turns the check off; a negative difference means the
				// stored timestamp is later than now and also counts as stale. STALE leaves the
				// playlist null.
				if (maxLoadedAge > 0
						&& (myTimeDifference < 0 || myTimeDifference > maxLoadedAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// ... then create the playlist from it
					playlist = this.playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads preferences rather than the field, so callers without a service instance see the last
	 * stored status; UNKNOWN is returned when none is stored. The preferences name must match the
	 * one in setStatus.
	 */
	static final PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;

		SharedPreferences myPrefs = ctx.getSharedPreferences(
				"com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager",
				Context.MODE_PRIVATE);

		if (myPrefs != null) {
			if (myPrefs.contains("STATUS")) {
				rtn = PlaylistStatus.valueOf(myPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return rtn;
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private final void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader built from the playlist replaces the field, so a later cancel acts on
			// this save.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);

			if (this.playlistStore == null) {
				return;
			}

			try {
				this.playlistStore.save(this, filename);

				// SAVED and the success broadcast follow only a save that threw no IOException;
				// the return keeps the failure steps below from running too.
				setStatus(PlaylistStatus.SAVED);

				Intent myIntent = new Intent();

				myIntent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_SAVED");
				myIntent.addCategory(Intent.CATEGORY_DEFAULT);
				myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(myIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes before returning, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private final void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences myPrefs = getSharedPreferences(
				"com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager",
				Context.MODE_PRIVATE);

		if (myPrefs != null) {
			SharedPreferences.Editor myPrefsEditor = myPrefs.edit();

			if (myPrefsEditor != null) {
				myPrefsEditor.putString("STATUS", newStatus.name());
				myPrefsEditor.commit();
			}
		}
	}

	/**
	 * Always sends the current status; the filename and playlist id are added only when not null,
	 * so receivers tell failures apart by the status name.
	 */
	private final void broadcastError(String filename, String playlistId) {
		Intent myIntent = new Intent();

		myIntent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.ERROR");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);

		myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(myIntent);
	}

	static final boolean isExpanding(ContextWrapper ctx) {
		return Audio203134_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, these read the persisted status, so they report what the last run wrote
	 * even after the service has stopped.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus rtn = Audio203134_PlaylistManager.readStatus(ctx);

		return rtn == PlaylistStatus.LOADING
				|| rtn == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus rtn = Audio203134_PlaylistManager.readStatus(ctx);

		return rtn == PlaylistStatus.SAVING
				|| rtn == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Pending or running loader work is marked cancelled on shutdown unless a save is in
		// progress, so onDestroy does not cut a save short.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
			if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
				this.playlistStore.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}

		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String myAction = intent.getAction();

			if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.LOAD"
					.equals(myAction)) {
				// Stored before the extras are read, so isLoadingOrExpanding already returns true
				// while the file loads.
				setStatus(PlaylistStatus.LOADING);

				final String myFilename = intent
						.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 hours; passing zero or less accepts a file of any
				// age.
				final long myMaxLoadedAge = intent
						.getLongExtra(
								"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (myFilename != null && !"".equals(myFilename)) {
					Playlist myLoadedPlaylist = loadPlaylist(myFilename,
							myMaxLoadedAge);

					// Cancel is checked first, so a load that finished anyway is dropped instead
					// of published.
					if (cancelled
							|| (this.playlistStore != null && this.playlistStore
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(myFilename, null);
					} else if (myLoadedPlaylist != null) {
						if (myLoadedPlaylist != null) {
							Intent myIntent = new Intent();

							myIntent
									.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_LOADED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on this path; a failed or
							// cancelled load leaves the previous one in place.
							currentPlaylist = myLoadedPlaylist;
							myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME",
									myFilename);
							sendBroadcast(myIntent);
						}
					} else {
						// No playlist and no cancel: the status loadPlaylist set (STALE, NOT_FOUND
						// or ERROR_LOADING) goes in the extra to give the reason.
						Intent myIntent = new Intent();

						myIntent
								.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);

						myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS",
								status.name());
						myIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME",
								myFilename);

						sendBroadcast(myIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(myFilename, null);
				}
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.EXPAND"
					.equals(myAction)) {
				// Expanding works on the current playlist; with none, it ends in ERROR_EXPANDING
				// with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio203134_PlaylistManager
						.getCurrentPlaylist();
				String originalPlaylistId = null;

				if (playlist != null) {
					originalPlaylistId = playlist.id;

					// Resource ids of the four string arrays passed together to expand; a missing
					// extra gives 0.
					final int myFilesResId = intent
							.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int myTitlesResId = intent.getIntExtra(
							"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int myDescriptionsResId = intent
							.getIntExtra(
									"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int myTrackTypesResId = intent.getIntExtra(
							"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String myFilename = intent
							.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so a save may be requested
					// with null; savePlaylist then reports ERROR_SAVING.
					boolean mySaveAfterExpanding = (!"".equals(myFilename))
							&& intent
									.getBooleanExtra(
											"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						// reported once, with a cancel during the expand, below
						playlist = null;
					} else if (playlist != null) {
						Resources myResources = getResources();

						if (myResources != null) {
							// The expander starts with the old id and title and copies the other
							// metadata below; expand then build yield a new playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);

							if (this.playlistExpander != null) {
								String[] myFiles = myResources
										.getStringArray(myFilesResId);
								String[] myTitles = myResources
										.getStringArray(myTitlesResId);
								String[] myDescriptions = myResources
										.getStringArray(myDescriptionsResId);
								String[] myTrackTypes = myResources
										.getStringArray(myTrackTypesResId);

								this.playlistExpander.description = playlist.description;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.artwork = playlist.artwork;
								this.playlistExpander.source = playlist.source;
								playlist = this.playlistExpander.expand(myFiles,
										myTitles, myDescriptions,
										myTrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel reports the id of the playlist that was being expanded, not of any
					// new one.
					if (cancelled || (this.playlistExpander != null
							&& this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent myIntent = new Intent();

							myIntent
									.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							myIntent
									.putExtra(
											"com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(myIntent);
						}

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (mySaveAfterExpanding) {
							savePlaylist(playlist, myFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.SAVE"
					.equals(myAction)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the static current playlist; the intent supplies only the filename.
				savePlaylist(
						Audio203134_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.CANCEL"
					.equals(myAction)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String myAction = intent.getAction();

			if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.CANCEL"
					.equals(myAction)) {
				this.cancelled = true;

				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// Stopping leads to onDestroy, which again marks any pending or running work
				// cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
