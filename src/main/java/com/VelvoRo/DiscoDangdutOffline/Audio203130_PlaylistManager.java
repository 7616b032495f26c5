/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread, one
 * intent at a time, and reports each outcome by broadcast. The playlist sits in a static field
 * that other code reads and replaces through getPlaylist and setPlaylist. Each status change is
 * also written to private shared preferences, so getStatus and the is… checks work from any
 * ContextWrapper without this instance. A CANCEL intent is acted on in onStartCommand on the main
 * thread. It sets a flag and cancels the live loader or expander, and onHandleIntent checks both
 * after its work.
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

public class Audio203130_PlaylistManager extends IntentService {
    /**
     * Because this is static it outlives each service instance. A successful LOAD or EXPAND
     * replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * setStatus keeps this field and the stored preference in step. Broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio203130_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio203130_PlaylistManager");
    }

    /**
     * The ERROR broadcast always carries the status name, so setStatus must run first. The
     * filename and id extras are added only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This reads the stored value rather than the field, so it answers even when no service
     * instance exists. It returns UNKNOWN when nothing has been stored. A stored name that matches
     * no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, FRESH or SAVING gives false here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null unless the file was read without error or cancel and is fresh. A cancel leaves
     * the status as it was; an error reported without an exception is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less turns the check off. A timestamp in the future (age <
                    // 0) counts as stale. Example: with maxAge 86400000 and a timestamp 25 hours
                    // old, the age is 90000000, which is over the limit, so the result is STALE
                    // and null.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, its superclass, or a missing file would
                // be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves a loader created by savePlaylist untouched.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Loads, expands or saves the current playlist depending on the intent's action, and
     * broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load and wins over a loaded playlist,
                    // which is then dropped. A cancelled expander left over from an earlier EXPAND
                    // also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // Carries the status, which is STALE, NOT_FOUND or ERROR_LOADING, so
                        // receivers can tell why.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taking a local copy keeps a concurrent setPlaylist from changing the source
                // during the expand.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // A missing id extra gives 0. getStringArray rejects 0 by throwing
                    // Resources.NotFoundException, which nothing here catches.
                    int filesResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME");
                    // An empty filename forces false. A null filename still takes the extra's
                    // value, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(saveFileName)
                            ? false
                            : intent.getBooleanExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    if (cancelled) {
                        // reported once, with a cancel during the build, below
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.source = sourcePlaylist.source;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during expand discards the result.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored and broadcast before any save. The save then moves
                        // the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist the error is broadcast with neither the filename
                    // nor the id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the static field holds. A null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as the intent arrives, so a CANCEL takes effect
        // during the intent being handled rather than waiting in the queue.
        if ((intent != null) && "com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super still queues the CANCEL intent after this, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        // This requires a non-null playlist and a non-empty name. Anything else falls to the
        // ERROR_SAVING path below.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later CANCEL or onDestroy sees this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This one check covers both rejected input and an IOException from save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from other code right after
                // this sees the new value.
                spe.commit();
            }
        }
    }
}
