package com.VelvoRo.DiscoDangdutOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio203132 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the material argument.
     */
    private static AndromoActivity.ParentHelper parentHelper;

    /**
     * Last toolbar background color passed to onToolbarSwatchReady, which also paints it onto the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title label. It survives recreation through the saved state,
     * and stop handling compares it with the no_track placeholder.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null. Callers null-check it and, for downloads and deletes, fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * startCacheScan creates a task only while this is null, and only onStop clears it, so a
     * finished scan blocks new scans until the screen is stopped.
     */
    private CacheScanTask cacheTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view; onSaveInstanceState stores it and
     * onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. fillTrackInfo writes them, onPrepareDialog shows each
     * non-empty one and hides the rows of empty or null ones, and all of them go into the saved
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running or about to start for dialog 3. It is saved as a
     * parcelable, and when present after recreation it makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Metadata lookup in flight; cancelling dialog 3 or destroying the screen cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Uri that isDifferentFromLastHtml compares against: a live track with this uri skips the
     * stream lookup and gets empty stream info. volatile makes a write from another thread visible
     * to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and file resources call for PlaylistManager to expand the list. It
     * chooses between loading from the JSON file and building from resources, and it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh may start the first track, and then
     * clears it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null while the menu is not built or the refresh action
     * has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu applies it. Saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's copy, it can be
     * the very object the service holds.
     */
    private Playlist playlist;
    private CacheConnection cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, used in share text; -1 until onCreate resolves it.
     */
    int appNameId;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) of a sound request that waits on a
     * permission, or -1 for none; pendingIndex holds its list row. The permission paths clear both
     * together once the request ends.
     */
    private int pendingType;
    private int pendingIndex;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Created lazily by showToast and then reused.
     */
    private Toast toast;
    /**
     * Color of active controls. This starting value stays until applyThemeColors replaces it,
     * which first happens at the end of onCreate.
     */
    private int activeColor;
    /**
     * Color of indicators that are off; applyThemeColors derives it from activeColor.
     */
    private int inactiveColor;
    /**
     * True while AudioService is connected; serviceBindRequested marks a bind call whose
     * connection may not have arrived yet. onStart binds only when both are false.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Switches for the context menu and share entries. All start true here, and no method in this
     * class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the blinker applies next to the current time label; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the main
     * thread; showTrackInfo and onPrepareDialog use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Connection for AudioService; onStart and playTrackAt bind it and onStop unbinds it.
     */
    private ServiceConnection serviceConnection;
    /**
     * Connection for AudioCacheService. On connect it selects this screen's cache file and starts
     * a cache scan.
     */
    private ServiceConnection cacheConnection;
    private BlinkScheduler blinker;
    private Runnable progressUpdater;

    static {
        Audio203132.firstRun = true;
        Audio203132.parentHelper = new AndromoActivity.ParentHelper();
    }

    /**
     * Fields that other methods test against -1 or null start at those values here. The
     * connections and runnables are created once, so the same instances reach bindService,
     * unbindService and postDelayed.
     */
    public Audio203132() {
        super();
        this.appNameId = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The bound service is reached through the binder's service. From here on,
                // audioService stays set until onDestroy.
                Audio203132.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                // updateSeekBar below reads audioService, so that field must already be set;
                // serviceBound itself only steers rebinding in playTrackAt and unbinding in
                // onStop.
                Audio203132.this.serviceBound = true;
                Audio203132.this.updateSeekBar();
                // A service that is already paused when the connection arrives starts the time
                // blink here.
                if (Audio203132.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio203132.this.startTimeBlink();
                }
                // Nothing is synced until this screen has a playlist; when the playlist arrives
                // later, PlaylistManagerReceiver does the sync instead.
                if (Audio203132.this.playlist != null && Audio203132.this.audioService != null) {
                    final Playlist playlist = Audio203132.this.audioService.getPlaylist();
                    // A service that already holds a non-empty playlist keeps it. If that is the
                    // same playlist as this screen's, the screen switches to the service's object,
                    // so the list shows the service's current index and state; a different
                    // playlist is left alone.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio203132.this.playlist.isSameAs(playlist)) {
                            Audio203132.this.playlist = playlist;
                            // Every handover of a playlist to the service in this class sets
                            // startIndex to 0 and, in most places, setAutoPlay(false) together
                            // with it.
                            Audio203132.this.audioService.startIndex = 0;
                            Audio203132.this.audioService.setAutoPlay(false);
                            AudioListAdapter playlistAdapter = (AudioListAdapter) Audio203132.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // A service with no playlist, or an empty one, is given this screen's
                        // playlist without starting playback.
                        Audio203132.this.audioService.setPlaylist(Audio203132.this.playlist);
                        Audio203132.this.audioService.startIndex = 0;
                        Audio203132.this.audioService.setAutoPlay(false);
                    }
                    // A play request that waited for the connection starts the first track now.
                    if (Audio203132.this.refreshPending) {
                        Audio203132.this.playTrackAt(0);
                        Audio203132.this.refreshPending = false;
                    }
                }
                // The icons follow the modes stored in preferences, not the service's playlist.
                Audio203132.this.updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes; audioService keeps its last reference. serviceBound
                // decides whether playTrackAt binds again; onStop still unbinds the request.
                Audio203132.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service is reached through the binder in the same way as the audio
                // service.
                Audio203132.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio203132.this.cacheBound = true;
                // The cache file is chosen before the scan starts, so the scan reads this screen's
                // cache entries.
                Audio203132.this.audioCacheService.switchCache("Audio203132_cache.dat");
                // The scan starts only if the playlist is already there; otherwise the next
                // refreshTrackList starts it.
                Audio203132.this.startCacheScan();
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Audio203132.this.cacheBound = false;
                // cacheHandle depends on the cache service, so it is dropped with it.
                Audio203132.this.cacheHandle = null;
            }
        };
        // Toggles the current time label to make it blink while paused
        this.blinker = new BlinkScheduler(new Runnable() {
            @Override
            public void run() {
                // setCurrentTimeText finds the label lazily, so ticks that come before that do
                // nothing.
                if (Audio203132.this.currentTimeView != null) {
                    // Trace: blinkVisible starts false, so the first tick hides the label and
                    // flips the flag to true, and the second tick shows the label again.
                    // stopTimeBlink forces the label visible when blinking ends.
                    if (Audio203132.this.blinkVisible) {
                        Audio203132.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio203132.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio203132.this.blinkVisible = !Audio203132.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Polls the service once a second while it plays. It stops rescheduling itself
                // once isPlaying turns false, so a pause or a stop ends the chain.
                if (Audio203132.this.audioService != null) {
                    if (Audio203132.this.seekBar != null) {
                        int position = Audio203132.this.audioService.getPosition();
                        // -1 means the service has no position yet; the label then shows 0:00.
                        if (position != -1) {
                            Audio203132.this.seekBar.setProgress(position);
                            Audio203132.this.setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            Audio203132.this.seekBar.setProgress(position);
                            Audio203132.this.setCurrentTimeText("0:00");
                        }
                        if (Audio203132.this.audioService.isPlaying()) {
                            // postDelayed on the seek bar runs on the main thread; updateSeekBar
                            // starts this chain.
                            Audio203132.this.seekBar.postDelayed(Audio203132.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track: the title, then any of album, artist and year in
     * parentheses joined by commas, then a space and the uri for streaming items, all wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                // Example: title Song, an empty album, artist Band and year 1999 give Song (Band,
                // 1999); with only a year the result is Song (1999); with none of the three the
                // title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String string = text + " (";
                    if (hasAlbum) {
                        string = string + album;
                        if (hasArtist) {
                            string = string + ", " + artist;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        string = string + artist;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string = string + year;
                    }
                    text = string + ")";
                }
                // The uri is added only in this branch, which has a title; an untitled streaming
                // item gets just its uri from the else branch below.
                if (audioItem.isStreaming()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                // Without a title the uri stands alone; with neither a title nor a uri the result
                // is empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // Wrapped in listening_to; empty text stays empty, so the caller shares the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request in pendingType and pendingIndex, then sets the sound at once if
     * WRITE_EXTERNAL_STORAGE is held. Otherwise it asks for that permission, first through a
     * confirm dialog when the platform says a rationale should be shown. The answer comes back in
     * onRequestPermissionsResult, keyed by the menu type used as the request code.
     */
    private void applySoundWithPermission(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Declining or any other outcome drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio203132.this.pendingType = -1;
                                Audio203132.this.pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the menu type, which
                                // onRequestPermissionsResult switches on; pendingIndex carries the
                                // row.
                                ActivityCompat.requestPermissions(Audio203132.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio203132.this.pendingType);
                                break;
                            }
                            default: {
                                Audio203132.this.pendingType = -1;
                                Audio203132.this.pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio203132.this.pendingType = -1;
                        Audio203132.this.pendingIndex = -1;
                    }
                });
            }
            else {
                // When no rationale is needed, the system prompt opens directly, again with the
                // menu type as the request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission is already held, so the sound is set at once. Menu type 3 maps to
            // TYPE_ALARM; any other type does nothing but still clears the pending values.
            switch (type) {
                case 1: {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing maxAge in milliseconds;
     * callers pass 86400000 (24 hours) or 0. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second one leads to
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.LOAD", null, this, Audio203132_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203132_playlist.json");
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for dialog 2. Stream info that is not the ShoutcastInfo.empty()
     * instance, compared by reference, adds the stream name, when it is non-empty, below the title
     * after a blank line. It also adds five lines: online status, current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (shoutcastInfo.getStreamName().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getStreamName();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)).append(property)
                    .append(this.getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared in both cases, so their rows stay hidden; only the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from a metadata callback. The task fields are cleared at once, and the dialog
     * switch is posted to this activity's handler.
     */
    // The finished lookup is cleared, its item dropped and the dialog's scroll reset; the labels are
    // filled when dialog 2 is prepared.
    void resetTrackInfo() {
        // Only the task reference is dropped; the task itself is not cancelled here.
        this.metadataTask = null;
    }

    /**
     * Only the item of the pending lookup is dropped.
     */
    void prepareTrackInfo() {
        this.gettingTrackItem = null;
    }

    /**
     * Only the saved scroll offset of the track info dialog is reset.
     */
    void applyTrackInfoLabels() {
        this.trackInfoScrollY = 0;
    }

    // Starts the cache scan once both the playlist and the cache service are there.
    private void startCacheScan() {
        // An existing scan task, a missing playlist or a missing cache service each make this do
        // nothing. The cache connection and refreshTrackList both call it, so whichever of them
        // runs second starts the scan.
        if (this.cacheTask == null && this.playlist != null && this.audioCacheService != null) {
            this.cacheTask = new CacheScanTask();
            // doInBackground reads the playlist, the services and the helper methods through this
            // reference, on a background thread.
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 makes the next showDialog(3) build and prepare a fresh
                    // progress dialog, which starts a new lookup. The fields are then filled, and
                    // dialog 2 opens scrolled to the top.
                    Audio203132.this.removeDialog(3);
                    Audio203132.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio203132.this.trackInfoScrollY = 0;
                    Audio203132.this.showingTrackInfo = true;
                    Audio203132.this.showDialog(2);
                    Audio203132.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and any other mode load the plain shuffle drawable in the inactive color;
            // SHUFFLE only recolors whatever drawable the button already holds.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the shuffle mode first to this screen's playlist and then to the service's. It then
     * persists the mode under PLAYLIST_MODE for loadShuffleMode and shows message when it is
     * non-empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // The service's playlist is shuffled only when there is no local playlist or its order
            // differs from the local one, which was just shuffled above; a service copy already in
            // the same order is left as it is.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(playlistMode);
        // The AudioActivity preferences file holds both playback modes. commit writes before
        // returning, and loadShuffleMode and onPrepareOptionsMenu read this key back.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and any unknown mode show the plain icon dimmed. ONE_TRACK swaps in the
            // repeat-one icon, and both active modes end in the active color.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same flow as setPlaylistMode, for the repeat mode: service, local playlist, icon,
     * REPEAT_MODE preference, then the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it has to tell them apart by its which argument; the
     * back key or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only while playing and while the service plays this playlist. Exactly one of
     * play and pause is visible; the other is GONE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause;
        if (playing && this.isServicePlayingPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        // Looked up only while still null, then cached in the field.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps uri to; the
     * cache scan calls this from its background thread.
     */
    private boolean cachedFileExists(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri counts as not different. For a live track in onPrepareDialog, that means empty
     * info is shown without a lookup.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * WRITE_SETTINGS is granted on the system's manage-write-settings screen rather than through
     * the runtime prompt, so a confirm dialog leads to that screen for this package. Its result
     * reaches onActivityResult with request code 50, which goes on with applySoundWithPermission.
     */
    private void requestSettingsPermissionAndApply(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio203132.this.pendingType = -1;
                        Audio203132.this.pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.VelvoRo.DiscoDangdutOffline"));
                        Audio203132.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio203132.this.pendingType = -1;
                        Audio203132.this.pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio203132.this.pendingType = -1;
                Audio203132.this.pendingIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service reference or no new playlist, everything is skipped, the handover
        // included.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist does not match this screen's playlist field, the
                // position is carried over only if the new playlist is the same list; a foreign
                // playlist in the service is not replaced. Example: the service is at index 4 of
                // an old copy of this list; index 4 is kept if that row is still the service's
                // current track.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the track the
                    // service is on. Otherwise the service's current item is looked up in the new
                    // playlist, first as an item and then by uri, and -1 remains when there is no
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, the new playlist takes over the service's
                // playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // A service with no playlist gets the new one directly, skipping all the index work
            // above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queuing. The duration
     * is short.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * headingColor -1 takes the active color from the toolbar theme and keeps the previous value
     * when there is no such theme. The inactive color is the active one dimmed by that theme, or
     * the same color without a theme. Transport buttons, the title and both time labels take the
     * active color; shuffle and repeat start dimmed until their update methods recolor them.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.themeColor(ThemeUtils.themeContext(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.dimmedColor(ThemeUtils.themeContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * type is a RingtoneManager sound type, not a menu type.
     * getSoundTypeName throws for any other value, even on the error-toast paths.
     */
    private void setAsSound(final int index, final int type) {
        // MEDIA_MOUNTED is the state for usable external storage. Without it, only a toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Only a playlist and a valid index yield an item; an index of -1 or one past the end
            // leads to the could-not-get-item toast.
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become a sound. A device without telephony refuses only
                    // ringtones, so notification and alarm sounds still go through.
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService carries out the change with the item, its asset
                        // folder and the sound type, and reports back through RINGTONE_SET or
                        // ERROR broadcasts that SetRingtoneReceiver gets.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is found once and cached; onStop does not clear this field.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects currentIndex in the local playlist, then plays it through the service when the
     * adapter has a row there and a service reference exists; otherwise only the selection
     * changes. Example: a tap on row 2 sets index 2 and sends the play action with TRACK_INDEX 2.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter playlistAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The service is started as well as bound, so playback can go on after onStop unbinds.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title label makes the next updateSeekBar reload the title from
            // the service.
            this.trackTitleView = null;
            // The service is reached but not bound, for example after onStop. The same play intent
            // is bound with BIND_AUTO_CREATE, and onServiceConnected finishes the setup.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the error toasts.
     */
    private String getSoundTypeName(final int type) {
        String string;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Only the three sound types have names; menu type 3 must already be mapped to TYPE_ALARM
                // before reaching here.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return string;
    }

    /**
     * Rebuilds the playlist from scratch. An empty playlist with this screen's id, the stored
     * modes and the owner name goes into PlaylistManager's static slot, and the service is asked
     * to expand it from the four track resource arrays and save it to the JSON file. The spinner
     * runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio203132_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio203132/playlist_678409_495624_203132";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerName = this.getClass().getName();
        // The playlist travels through this static setter, not through the intent extras.
        Audio203132_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203132_track_files);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203132_track_titles);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203132_track_descriptions);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203132_track_types);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203132_playlist.json");
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The text is recorded for the saved state before it is shown, so it is kept even when the
     * label is not found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Shows the current playlist. The adapter is created once and later only handed the new
     * playlist, and the list scrolls back to the row saved by savePosition. It also starts the
     * cache scan and, while a play request is pending, decides whether to start the first track.
     */
    private void refreshTrackList() {
        this.startCacheScan();
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203132));
            }
            else {
                final AudioListAdapter playlistAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is the activity's own file, separate from the AudioActivity file that
            // holds the modes; listIndex defaults to the top row.
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so the first track plays when the service is stopped,
                // or when it is paused on a different playlist. A service paused on this playlist,
                // or playing anything, is left alone, and the pending flag is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws on a stored name that is not a
     * RepeatMode. The fallbacks to the playlist, the service and OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default and has the same fallback chain as
     * loadRepeatMode; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, writing 0 when there is none (-1, as
     * with an empty list). It also stores the playlist's playback state and current index;
     * refreshTrackList reads listIndex back.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, in any playback state. Many
     * controls use it to choose between acting on the service and acting only on the list.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE marks a
        // device without a voice radio; it hides the ringtone menu entry and makes setAsSound
        // refuse ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's action view with an indeterminate progress layout. Before the
     * menu exists, it only sets progressPending so that onCreateOptionsMenu applies the spinner
     * later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Acts only once the time label has been found; forcing the label visible keeps a stop in
     * mid-blink from leaving it hidden.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the pending flag even when there is no menu, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Refreshes the seek bar, both times, the title and the play/pause buttons from the service.
     * The bar is enabled only while the service holds this screen's playlist; its max, its
     * progress and seekTo use the units of getDuration and getPosition, and -1 from either shows
     * 0:00. A playing service restarts the once-a-second polling.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the label is not cached, as
                    // after onStop or playTrackAt.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Each call replaces the listener. A user drag seeks only while the service still
                // holds this playlist, but the time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio203132.this.audioService != null) {
                            if (Audio203132.this.isServicePlayingPlaylist()) {
                                Audio203132.this.audioService.seekTo(progress);
                            }
                            Audio203132.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Inside this branch the service holds this playlist, so pause shows exactly when
                // the service is playing.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used for Stopped broadcasts; it looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Puts the playlist into PlaylistManager's static slot and asks the service to write the JSON
     * file; PlaylistManagerReceiver ignores the PLAYLIST_SAVED broadcast that follows.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.action.SAVE", null, this, Audio203132_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203132_playlist.json");
        Audio203132_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The icons follow the stored preferences, the same source the options menu checks against.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.loadShuffleMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    /**
     * Adds entries whose group id is the action type and whose item id is the row position, which
     * onContextItemSelected reads back. The entries are 6 track info (only for a non-null item), 1
     * ringtone (only with telephony), 2 notification, 3 alarm and 4 share; an invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio203132.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 comes from the manage-write-settings screen that
        // requestSettingsPermissionAndApply opens. Returning from that screen does not prove the
        // grant, so canWriteSettings is checked again, and on success the stored request goes on
        // to the storage-permission step.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.applySoundWithPermission(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this screen's playlist to the service and
     * plays its current index; pause and stop go straight to the service. Previous and next move
     * the service only while it holds this playlist and otherwise just move the list selection.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // TRACK_INDEX is the local current index, or 0 without a playlist, so a row
                    // selected earlier with previous or next is the one that starts.
                    intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Nothing plays here: only the highlighted row moves, and the list is redrawn
                    // to show it.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Advances with reason MANUAL, again only in the list.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's field.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the group id, which is the action type set in onCreateTrackMenu, with the item
     * id as the row. Handled groups return true; unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Sound types need WRITE_SETTINGS first. Without it, the request waits for the
                    // settings screen; with it, the request goes on to the storage check.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(1, itemId);
                        }
                        else {
                            this.requestSettingsPermissionAndApply(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(2, itemId);
                        }
                        else {
                            this.requestSettingsPermissionAndApply(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(3, itemId);
                        }
                        else {
                            this.requestSettingsPermissionAndApply(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String text = this.buildNowPlayingText(item);
                                // An item with neither title nor uri yields empty text, so the app
                                // name is shared instead.
                                final String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLive();
                            // When dialog 3 is prepared, onPrepareDialog starts the lookup for
                            // this item.
                            this.gettingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download a downloadable, non-live track, with autoplay
                        // true and false respectively. They call the bound cache service directly,
                        // and the inner break skips the intent; without the service, an intent
                        // starts AudioCacheService.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                                break;
                            }
                            final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    this.playTrackAt(itemId);
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    break;
                }
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewind: when the row is the current track in the service, playback seeks to 0
                // and the cache entry's stored index is reset to 0 if the cache service is bound.
                // For other rows only the cache entry is reset. The list is redrawn only when
                // something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemIndex(this.playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemIndex(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }
                        if (rewound) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, either directly through the bound service or by
                // starting it with a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires each control to onClick and restores the dialog, title and
     * menu state from the bundle. It then sets up the playlist: built at once from resources when
     * not expandable, loaded from the saved file when expandable, or left to PlaylistManager when
     * that is already loading. Colors come from the theme until onToolbarSwatchReady supplies the
     * toolbar's.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio203132_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared by the inflated layout instead of overriding it.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppNames.nameIdFor(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            // These keys must match the ones written in onSaveInstanceState.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending info lookup counts as showing track info, for the max-age choice below.
            showingTrackInfo = this.gettingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        // Cleared on every creation; nothing in onCreate asks for autoplay.
        this.refreshPending = false;
        // A load that is already under way is not restarted; its result is left to
        // PlaylistManagerReceiver.
        if (!Audio203132_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203132_track_types, R.array.Audio203132_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. Example: a fresh start passes 24 hours, while a
                // recreation with the info dialog open or an info lookup pending passes 0.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio203132/playlist_678409_495624_203132";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio203132_track_files,
                        R.array.Audio203132_track_titles,
                        R.array.Audio203132_track_descriptions,
                        R.array.Audio203132_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = this.loadShuffleMode();
                resourceBuilder.repeatMode = this.loadRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                // Built synchronously from the resources, with the modes taken from preferences,
                // and shown at once.
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                // Only a fresh start recomputes these flags; after a recreation the saved values
                // stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203132_track_types, R.array.Audio203132_track_files);
            }
            if (Audio203132_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 picks the theme colors until onToolbarSwatchReady supplies others.
        this.applyThemeColors(-1);
    }

    /**
     * Each dialog is built once per id and reused until removeDialog; onPrepareDialog sets the
     * content of dialog 2 each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the info dialog clears the flag, so onSaveInstanceState no
                        // longer records the dialog as showing.
                        Audio203132.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio203132.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup and removes the dialog, so the next
                        // showDialog(3) rebuilds it and starts a fresh lookup in onPrepareDialog.
                        // With no task running, cancelling does nothing more.
                        if (Audio203132.this.metadataTask != null) {
                            Audio203132.this.metadataTask.cancel(true);
                            Audio203132.this.metadataTask = null;
                            Audio203132.this.gettingTrackItem = null;
                            Audio203132.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item, and a spinner requested earlier is put
        // on it now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The connections were already undone in onStop; here the lookup task and the service
        // reference are dropped.
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // When the service has a track, the share text comes from it: its title unless that is
            // the no_track placeholder, plus the uri for streams. Without a service track the text
            // comes from the playlist's current item, and with nothing at all it names the app.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreaming()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = string.length() == 0
                        ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId)) : string;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshTrackList can restore it on the
                // expanded list.
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returning false lets the superclass see these items as well.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items are handled only when a playlist exists; otherwise the superclass
                // gets them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // The scroll position is saved each time the screen leaves the foreground.
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Each section shows
        // its heading, separator and text only when its field is non-empty, and hides all three
        // otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio203132.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a metadata lookup for gettingTrackItem and chooses the task by
            // source; each branch stores the task in metadataTask, so cancelling the dialog can
            // stop it.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                // Live streams are queried by uri unless the uri equals lastBadHtml, in which case
                // empty stream info is shown right away.
                if (trackItem.source.isLive()) {
                    if (this.isDifferentFromLastHtml(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new Audio203132PlaylistCallback(this, trackItem));
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                    else {
                        this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.gettingTrackItem = trackItem;
                    final InfoCallback fileCallback = new Audio203132InfoCallback(this, trackItem);
                    // Bundled assets are read through a file descriptor. Example: folder audio and
                    // uri song.mp3 open audio/song.mp3, while an empty or null folder opens the
                    // uri as given.
                    if (trackItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        this.metadataTask = assetTask;
                        try {
                            final String uri = trackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened clears the lookup, and a runnable
                            // built from the item is posted instead.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio203132TrackInfoRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        // Any other item is read from its uri by FileMetadataTask.
                        final FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[] { trackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With no item to look up, an error runnable is posted instead.
                this.handler.post(new Audio203132ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // agrees with the indicator icons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(id);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the menu type (1, 2 or 3) that applySoundWithPermission passed. The
        // index comes from pendingIndex because the callback carries none. Menu type 3 becomes
        // TYPE_ALARM, since setAsSound and getSoundTypeName accept only the RingtoneManager types.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted. Only an explicit
                // PERMISSION_GRANTED in the first slot goes on to set the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including unrelated request codes.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload when the screen returns. An EXPANDED status expands
        // again, SAVED reloads the file with a 24-hour max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Audio203132_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a pending lookup is saved, so otherwise onCreate reads null.
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while the dialog shows; otherwise no key is
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is connected or still pending, such as one made by
        // playTrackAt. The START intent with BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and unregistered in onStop, so state, position, ringtone
        // and playlist broadcasts are handled only while the screen is started.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // The five PlaylistManager results that PlaylistManagerReceiver sorts out.
            final IntentFilter playlistFilter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Before the first connection audioService is null, so the seek bar stays disabled until
        // onServiceConnected calls this again.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop, unless a save is already in progress.
        if (this.playlistExpandable && !Audio203132_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // A bind still waiting for its connection is unbound as well, so no connection arrives
        // after the screen stops.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped, so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        // The blink restarts from onServiceConnected after the next start.
        this.stopTimeBlink();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int headingColor) {
        // -1 means no toolbar color; the controls background then stays as it was. headingColor
        // goes to applyThemeColors, where -1 means the color comes from the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(headingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Gets RINGTONE_SET and ERROR from SetRingtoneService; neither action changes anything on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it into the service and redraw the list and icons; LOADED also saves it
     * again, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding, SAVED is ignored,
     * and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean equals = true;
            final String action = intent.getAction();
            if ("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // equals stays true only when a service exists and holds either no playlist or
                // this screen's previous one; it is worked out before the playlist field is
                // replaced. Example: with no service, equals is false and the handover below is
                // skipped.
                if (Audio203132.this.audioService == null
                        || Audio203132.this.audioService.getPlaylist() != null && !Audio203132.this.audioService.getPlaylist().isSameAs(Audio203132.this.playlist)) {
                    equals = false;
                }
                final Playlist.RepeatMode repeatMode = Audio203132.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio203132.this.loadShuffleMode();
                final Playlist playlist = Audio203132_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio203132.this.playlist = playlist;
                    Audio203132.this.playlist.repeatMode = repeatMode;
                    Audio203132.this.playlist.shuffleMode = shuffleMode;
                    Audio203132.this.syncServicePlaylist(Audio203132.this.playlist);
                    Audio203132.this.refreshTrackList();
                    Audio203132.this.updateModeIcons();
                    Audio203132.this.savePlaylist();
                    if (equals) {
                        // A service that held no playlist or the previous one is given the new
                        // object, even when syncServicePlaylist returned early.
                        Audio203132.this.audioService.setPlaylist(Audio203132.this.playlist);
                        Audio203132.this.audioService.startIndex = 0;
                    }
                    Audio203132.this.updateSeekBar();
                    // Blinks the time label when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (Audio203132.this.audioService != null && Audio203132.this.isServicePlayingPlaylist()
                            && Audio203132.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio203132.this.startTimeBlink();
                    }
                }
            }
            else if ("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio203132.this.expandPlaylist();
            }
            else if ("com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio203132.this.audioService == null
                        || Audio203132.this.audioService.getPlaylist() != null && !Audio203132.this.audioService.getPlaylist().isSameAs(Audio203132.this.playlist)) {
                    equals = false;
                }
                final Playlist.RepeatMode repeatMode = Audio203132.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio203132.this.loadShuffleMode();
                final Playlist playlist = Audio203132_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio203132.this.playlist = playlist;
                    Audio203132.this.playlist.repeatMode = repeatMode;
                    Audio203132.this.playlist.shuffleMode = shuffleMode;
                    Audio203132.this.syncServicePlaylist(Audio203132.this.playlist);
                    Audio203132.this.refreshTrackList();
                    Audio203132.this.updateModeIcons();
                    if (equals) {
                        Audio203132.this.audioService.setPlaylist(Audio203132.this.playlist);
                        Audio203132.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to give.
                Audio203132.this.hideRefreshProgress();
            }
            else if (!"com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelvoRo.DiscoDangdutOffline.Audio203132.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs a PlaylistStatus name in the STATUS extra; a null extra is
                    // already skipped above.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio203132.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * screen's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio203132.this.isServicePlayingPlaylist()) {
                if ("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATE");
                    intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState, because valueOf throws on a null
                    // or unknown name. Preparing shows pause and zeroes the progress, Stopped
                    // resets it and shows play, Playing restarts the seek bar polling, and Paused
                    // shows play and blinks the time.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing: {
                            if (Audio203132.this.audioService != null) {
                                Audio203132.this.setTrackTitle(Audio203132.this.audioService.getTitle());
                            }
                            Audio203132.this.updatePlayPauseButtons(true);
                            Audio203132.this.stopTimeBlink();
                            if (Audio203132.this.seekBar != null) {
                                Audio203132.this.seekBar.setProgress(0);
                            }
                            Audio203132.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio203132.this.resetProgress();
                            Audio203132.this.updatePlayPauseButtons(false);
                            Audio203132.this.stopTimeBlink();
                            // After a stop the title is cleared, unless it already shows the
                            // no_track placeholder.
                            if (Audio203132.this.statusText != null
                                    && !Audio203132.this.statusText.equals(Audio203132.this.getString(R.string.no_track))) {
                                Audio203132.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio203132.this.updateSeekBar();
                            Audio203132.this.updatePlayPauseButtons(true);
                            Audio203132.this.stopTimeBlink();
                            break;
                        }
                        case Paused: {
                            Audio203132.this.updatePlayPauseButtons(false);
                            Audio203132.this.startTimeBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the list, so the rows can show the new state.
                    final RecyclerView.Adapter adapter = Audio203132.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio203132.this.seekBar != null) {
                        // The seek position defaults to 0 when the extra is absent.
                        final int intExtra = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.SEEK_POSITION", 0);
                        Audio203132.this.seekBar.setProgress(intExtra);
                        Audio203132.this.setCurrentTimeText(TimeFormat.format(intExtra));
                    }
                }
                else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty one that arrives
                    // while the service is stopped is blanked, unless the title already shows the
                    // placeholder.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio203132.this.audioService != null && Audio203132.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio203132.this.statusText != null
                                && !Audio203132.this.statusText.equals(Audio203132.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    else {
                        nowPlaying = Audio203132.this.getString(R.string.no_track);
                    }
                    Audio203132.this.setTrackTitle(nowPlaying);
                }
                else if (!"com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is ignored; an ERROR shows its message in the title label.
                    final String errorMessage = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio203132.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheScanTask extends AsyncTask
    {
        /**
         * Set by startCacheScan before execute; every read in doInBackground goes through it.
         */
        Audio203132 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed. Complete
         * entries are rechecked against the disk, queued ones may be downloaded again, and playing
         * or streaming marks are moved to the service's current track only.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean spaceAvailable = CachePolicy.isAutoDeleteEnabled();
                final boolean downloadAllowed = CachePolicy.isRequeueEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: with the auto-delete flag on, a complete entry whose
                                // file is gone is marked incomplete, and one whose file exists
                                // stays complete; with the flag off, each complete entry is marked
                                // incomplete.
                                if (cacheItem.complete && !(spaceAvailable && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service neither plays nor pauses, the track keeps
                            // whatever status it has.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the completeness check runs.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).complete
                                    && !(spaceAvailable && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for a scan that was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
