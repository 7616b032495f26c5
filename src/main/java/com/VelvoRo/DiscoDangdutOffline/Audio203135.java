/*
 * Shows an audio playlist as a list, drives a bound AudioService with play, pause, stop, previous
 * and next intents, and mirrors its state in a seek bar, time labels, a title label and shuffle
 * and repeat indicators. The playlist is either built at once from string-array resources or, when
 * it is expandable, loaded from or expanded into a JSON file by the playlist manager service,
 * whose broadcasts hand the result back through the manager's static current-playlist slot. A
 * second bound AudioCacheService tracks downloaded copies, and a background CacheSyncTask
 * reconciles its entries with the playlist and the player. Row context menus set ringtones after
 * write-settings and storage permission steps, share, download, delete cached files and show track
 * info through progress dialog 3 and then info dialog 2. Services and receivers are bound in
 * onStart and released in onStop, so every service reference may be null between those calls.
 */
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

public class Audio203135 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.nameIdFor, and the share
     * fallbacks pass it to AppNames.getName.
     */
    int appNameId = -1;
    /**
     * Playlist shown in the list. It is null until onCreate builds it or a manager broadcast
     * delivers it, and onServiceConnected may replace it with the service's own instance when both
     * are the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text put in the title label. It is saved with the instance state, and the Stopped and
     * now-playing branches compare it with the no-track text.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceStarting is set when a bind is requested and serviceBound once onServiceConnected
     * runs; onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private CacheConnection cacheHandle;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Holds the sync task from startCacheSync until onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set while the instance is kept for a configuration change; onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * When set, refreshPlaylistList or onServiceConnected starts playback at track 0 and clears
     * it; onCreate starts every instance with it false.
     */
    private boolean refreshPending;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist; decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index held while a
     * permission dialog or the settings screen is open; -1 in both means nothing is pending. The
     * kind doubles as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTarget = -1;

    private int toolbarColor;
    /**
     * themeColor starts as a translucent white (alpha 0xDF) and is replaced in applyToolbarColors;
     * accentColor is its dimmed variant, used for inactive shuffle and repeat indicators.
     * toolbarColor is the controls strip background taken from the toolbar swatch.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Whether the track resources must be expanded by the playlist manager; when true the list
     * arrives asynchronously by broadcast and is saved again on stop.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    /**
     * Static, so a single helper serves every instance of this activity.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set only when the menu keeps a refresh item; while null, showRefreshProgress defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * State of track info dialog 2, saved and restored through the instance state so the dialog
     * can be rebuilt with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is shown; it is saved as a
     * Parcelable so a recreated activity can run the lookup again when dialog 3 is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a stream URL by isHtmlChanged; being volatile, a write made on any thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * All five flags start true and nothing in this class changes them; they gate the context menu
     * entries and the share action.
     */
    private boolean shareMenuEnabled = true, shareActionEnabled = true, ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the UI thread, so runnables posted from task callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeText between visible and invisible, so a paused track's time
     * label blinks; BlinkScheduler sets the timing. Nothing happens until the label has been
     * looked up.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share line for an item. With a title, any non-empty album, artist and year follow
     * in parentheses, comma-separated and in that order, then the URL when showsUrl() is true.
     * Without a title the URL alone is used, and an item with neither gives an empty name. For
     * title "Song", album "A" and artist "B" the name is "Song (A, B)", which is then wrapped by
     * the listening_to string. An empty name, as for a null item, gives empty text.
     */
    private String buildTrackText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                // An untitled item uses its URL as the whole name with no details; a null or empty
                // URL leaves the name empty.
                nowPlaying = (audioItem.uri != null && audioItem.uri.length() > 0)? audioItem.uri:"";
            } else {
                String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;
                // Each present field after the first is preceded by ", ". For artist "B" and year
                // "1999" with no album, " (B, 1999)" is appended; with none of the three, nothing
                // is.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) nowPlaying += ", "+artist;
                        if (hasYear) nowPlaying += ", "+year;
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URL is appended only when isStreaming() returns true, and only for titled
                // items, separated by one space.
                if (audioItem.isStreaming()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
     * lacks telephony; that hides the ringtone menu entry and refuses the ringtone type in
     * setAsRingtoneType.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; null gives false. With lastBadHtml
     * null, every non-null URL counts as changed.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Audio203135_activity_title);
        // With setInflatedId(-1) the inflated layout keeps the ids from music_controls, so the
        // controls below are found by their own ids; the stub is hidden if inflation yields no
        // view.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View allControls = musicControls.inflate();
            if (allControls == null) musicControls.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other controls only need a click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain this RecyclerView: it is dereferenced without a null check here,
        // in playTrackAt, in onServiceConnected and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppNames.nameIdFor(this);

        boolean debugInfo = false;
        // Restores what onSaveInstanceState wrote. debugInfo becomes true when a lookup was
        // pending or the info dialog was open, which later drops the one-day age limit on the
        // saved playlist.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null || showingTrackInfo) debugInfo = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Putting the saved title back also reassigns statusText through setTrackTitleText.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // If the manager is neither loading nor expanding, the playlist is set up now; otherwise
        // its coming broadcast delivers it, and only the flags (on a fresh start) and the spinner
        // are set here.
        if (!Audio203135_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203135_track_types, R.array.Audio203135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age limit of 0 is passed while the info dialog or a lookup is being restored;
                // otherwise the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, which the
                // manager receives as MAX_AGE_MILLISECS.
                long ageLimit = 0L;
                if (!showingTrackInfo && !debugInfo) {
                    ageLimit = 24L*60L*60L*1000L;  // one day
                }
                loadPlaylist(ageLimit);
            } else {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, with the same id expandPlaylist uses and the stored shuffle and repeat
                // modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio203135/playlist_678409_495624_203135";
                builder = builder.withResources(this, R.array.Audio203135_track_files,
                                                      R.array.Audio203135_track_titles,
                                                      R.array.Audio203135_track_descriptions,
                                                      R.array.Audio203135_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistList();
            }
        } else {
            // Only a fresh start recomputes these; a recreated instance keeps the values restored
            // from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203135_track_types, R.array.Audio203135_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio203135_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 means no theme color was supplied, so applyToolbarColors reads it from the toolbar
        // theme.
        applyToolbarColors(-1);
    }

    /**
     * Looks the seek bar up on each call and enables it only when the bound service plays this
     * activity's playlist. It then copies duration, position and title from the service, starts
     * the one-second progressUpdater while playing, installs a listener that seeks on user drags,
     * and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration as the service reports it, so
                    // getPosition values and POSITION_CHANGED extras map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleText is nulled when a track starts or the activity stops, which
                    // makes this call reread the title from the service.
                    if (trackTitleText == null) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int progress = audioService.getPosition();
                    // -1 from the service means no known position, shown as 0:00 at the start of
                    // the bar.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) setTotalTimeText(TimeFormat.format(duration));
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The updater reposts itself every 1000 ms for as long as the service reports
                    // playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // setProgress calls from the updater and the receiver arrive with fromUser
                        // false and are ignored, so they do not trigger seeks.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else seekBar.setEnabled(false);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and it
     * plays this playlist, so playback started elsewhere shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when a service is bound, a playlist exists and the service holds the same playlist by
     * isSameAs; the seek bar, the pause button and every service broadcast depend on it.
     */
    private boolean isPlayingCurrentPlaylist(){
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(text);
    }

    /**
     * statusText is updated even when the label cannot be found, so the saved state keeps the
     * latest title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setText(text);
    }

    /**
     * Reuses one Toast so rapid mode changes replace the message instead of queuing several; a
     * null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0)    {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Below API 23 there is no runtime check and true is returned; from API 23
     * Settings.System.canWrite reports whether the user granted access.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, item
     * not live, and for the ringtone type a device with telephony. Each failure shows a long
     * toast; only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the type.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Live sources are refused for every type, with the type's name in the
                    // message.
                    if (audioItem.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request first so the permission callback and the dialog listeners can find it.
     * If storage writing is already granted the sound is set at once; otherwise the system request
     * uses the kind (1, 2 or 3) as its request code. When a rationale is due the user confirms
     * first, and declining or cancelling clears the pending values.
     */
    private void ensureStoragePermission(int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTarget = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the kind from
                                // pendingPermissionRequest rather than the parameter.
                                ActivityCompat.requestPermissions(Audio203135.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:  // RINGTONE
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // NOTIFICATION_SOUND
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // ALARM_SOUND
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no callback follows a direct run; on the request path they stay
            // set until onRequestPermissionsResult.
            pendingPermissionRequest = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Used when write-settings access is missing: after the user confirms, the system
     * write-settings screen opens with request code 50, and onActivityResult continues with the
     * storage step from the pending values, which must stay set until that result arrives.
     */
    private void ensureWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTarget = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.VelvoRo.DiscoDangdutOffline"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending request should only be cleared when canceled.
        switch (requestCode) {
            case 50:   // allow changing system settings request
                // The result code is not read, only the current access. With access granted and a
                // request pending, the flow moves on to the storage step, which clears the pending
                // values when it finishes; without access they are dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingPermissionTarget);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTarget = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the kinds from ensureStoragePermission; an empty grant array counts
     * as denied. The pending values are cleared after every code, including codes passed to the
     * superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permission, int[] granted) {
        switch (requestCode) {
            case 1:  // RINGTONE
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // NOTIFICATION_SOUND
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // ALARM_SOUND
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, granted);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * The group id carries the action and the item id the track index, which onContextItemSelected
     * reads back: groups 1 to 4 are ringtone, notification, alarm and share, and 6 is track info.
     * Nothing is added for an invalid index, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header instead.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) playTrackAt(index);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress layout.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; the progress is shown once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request to show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A -1 color leaves the controls background unchanged; a -1 themeColor makes
     * applyToolbarColors read the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    /**
     * Share is pinned to the action bar with its icon when enabled and removed otherwise. The
     * refresh item stays only when needRefreshAction is set, and a spinner requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select one displayed item in the "Shuffle Mode" and "Repeat Mode" sections of the
        // overflow menu.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null) shuffleSubMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int menuItemId;
                // A mode outside the three listed checks the "off" item.
                switch (repeatMode) {
                    case OFF:         menuItemId = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:   menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  menuItemId = R.id.repeat_mode_all;    break;
                    default:          menuItemId = R.id.repeat_mode_off;    break;
                }
                MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button id; the cancel listener
     * covers back presses and outside taps, so every way of closing reaches one of them.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The share text prefers the service's title, skipping the no-track text, plus the
            // stream URL for a streaming item; without a loaded track it is built from the
            // playlist's current item; if still empty it names the app.
            case R.id.share:
                String messageBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageBody = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreaming()) {
                        if (messageBody.length() > 0) messageBody += " ";
                        messageBody += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        messageBody = buildTrackText(audioItem);
                    }
                }
                if (messageBody.length() == 0) messageBody = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as the service's own stop action through startService.
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The list position is saved before expansion so refreshPlaylistList can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Shuffle changes leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are consumed only when a playlist exists; otherwise nothing changes and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This screen always answers with the no-current-track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen context menu item is determined by the item's group id
        int groupId = item.getGroupId();
        int contextMenuIndex = item.getItemId();
        boolean consumed = false;
        // The item id is the track index set in onCreateTrackMenu, so -1 means no track and the
        // superclass handles the item. Groups 11 to 19 apply cache and playback actions to the
        // track at that index.
        if (contextMenuIndex != -1) {
            switch (groupId) {
                // Each ringtone kind first needs write-settings access and then storage access;
                // the number passed is the kind code later used as the permission request code.
                // The item is consumed even when the entry is disabled.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, contextMenuIndex);
                        } else {
                            ensureWriteSettingsPermission(1, contextMenuIndex);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, contextMenuIndex);
                        } else {
                            ensureWriteSettingsPermission(2, contextMenuIndex);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, contextMenuIndex);
                        } else {
                            ensureWriteSettingsPermission(3, contextMenuIndex);
                        }
                    }
                    consumed = true;
                    break;
                }
                // Shares one track's text from buildTrackText, falling back to the app name; a
                // missing playlist or item shows an error toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextMenuIndex);
                            if (audioItem != null) {
                                String messageBody = buildTrackText(audioItem);
                                if (messageBody.length() == 0) messageBody = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    consumed = true;
                    break;
                }
                // pendingTrackInfoItem must be set before showDialog(3), because onPrepareDialog
                // for id 3 starts the lookup from it.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                }
                // Downloads with autoplay, through the bound cache service when connected or a
                // DOWNLOAD intent otherwise; live or non-downloadable items are skipped. The third
                // download argument matches the AUTOPLAY extra.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Same as group 11 but with autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if(audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    consumed = true;
                    break;
                }
                // Both groups play the chosen track.
                case 14:
                case 15: {
                    playTrackAt(contextMenuIndex);
                    consumed = true;
                    break;
                }
                // Pause and stop act only on the track currently playing from this playlist, and
                // autoplay is turned off before the intent is sent.
                case 16: {
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio203135.this, audioService.getClass()));
                    }
                    consumed = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio203135.this, audioService.getClass()));
                    }
                    consumed = true;
                    break;
                }
                // For the playing track the service seeks to 0; in both branches the cache
                // service's stored index for the track's URI is reset to 0 when it is connected.
                // The list redraws only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean startTrackIndex = false;
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(contextMenuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setItemIndex(playlist.getUri(contextMenuIndex), 0);
                            startTrackIndex = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUri(contextMenuIndex), 0);
                            startTrackIndex = true;
                        }
                        if (startTrackIndex) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;
                }
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Unknown group ids go to the superclass and its answer is returned directly.
                default:
                    return super.onContextItemSelected(item);
            }
        } else consumed = super.onContextItemSelected(item);
        return consumed;
    }

    /**
     * Pushes the current playlist into the list: starts a cache sync, creates the adapter on first
     * use or swaps its playlist, and scrolls to the position saved by savePlaylistState. A pending
     * refresh starts track 0 when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistList() {
        startCacheSync();
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203135));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int index = state.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not the intent,
     * so the slot is set before the service starts; the file name is Audio203135_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.SAVE", null, this, Audio203135_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203135_playlist.json");
        Audio203135_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, passing ageLimit as its maximum age in
     * milliseconds; the receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.LOAD", null, this, Audio203135_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203135_playlist.json");
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * An empty playlist with the same id and the stored modes goes into the manager's static slot,
     * and the intent names the four track arrays to expand and asks for a save afterwards. The
     * spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203135_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio203135/playlist_678409_495624_203135";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist dummyPlaylist = builder.build();
        Audio203135_PlaylistManager.setCurrentPlaylist(dummyPlaylist);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio203135_track_files);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio203135_track_titles);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio203135_track_descriptions);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio203135_track_types);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203135_playlist.json");
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Marks the index current; then, only when the adapter has an item there and a service is
     * bound, hands the playlist to the service and sends a play intent with the track index. It
     * binds again when not yet bound, otherwise refreshes the seek bar at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoplay off are reset before each handoff of the playlist, as at
            // the other service call sites.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * A -1 themeColor means read it from the toolbar theme attribute; without that attribute the
     * current value is kept. The accent is that color dimmed through the toolbar theme, or the
     * same color without one. SRC_IN tints keep each icon's shape and replace its color.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.themeColor = ThemeUtils.themeColor(ThemeUtils.themeContext(this, toolbarThemeId));
            }
        } else this.themeColor = themeColor;
        accentColor = this.themeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.dimmedColor(ThemeUtils.themeContext(this, toolbarThemeId), this.themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(this.themeColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(this.themeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(this.themeColor);
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF when unset;
     * valueOf throws for a stored name that is not a constant. The fallbacks to the playlist, the
     * service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences state = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences state = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The indicators follow the stored preferences, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Hands the given playlist to the service, keeping the position of the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist does not match this one but is the same as the new
                // one, the new copy gets the index of the track the service is on. The service's
                // index is kept when its item is the current item; otherwise the item is searched
                // by identity, then by URI. If index 2 no longer holds current item "a.mp3" and
                // the new list has it at 4, index 4 becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service is left alone and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) is not applied, so the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service already
                // had a playlist and no early return happened.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service's playlist is replaced here even when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the audio service with a START action and player type 0, binds the cache service and
     * registers three receivers, each guarded so a second onStart without onStop does not repeat
     * it. Binding is asynchronous, so audioService may still be null at the final updateSeekBar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value becomes the bound flag, so onStop unbinds only a
            // connection that was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     * Cached title and seek bar views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio203135_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unbinding while serviceStarting covers a bind requested but not yet connected;
        // audioService keeps its reference until onDestroy.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
        // The blink restarts from onServiceConnected after the next start.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback snapshot are saved each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Brings an expandable playlist up to date on return: expanded again when the manager's status
     * is EXPANDED, or reloaded with a one-day (86,400,000 ms) limit when it is SAVED; other
     * statuses do nothing beyond AdHelper.reset().
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio203135_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is written only while the info dialog
     * is shown, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            // Saved only when set, so onCreate reads null otherwise.
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row (0 when none) and, with a playlist, its playback state
     * name and current index in this activity's private preferences; refreshPlaylistList reads
     * listIndex back. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor edit = state.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist. activity must
     * be set before execute, and its fields are read from the worker thread. The result is true
     * when any entry was changed, and onPostExecute then redraws the list unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio203135 activity;

        @Override
        protected final Object doInBackground(Object[] stringArray) {
            boolean changed = false;
            boolean queueEnabled, deleteEnabled, playingCurrent;
            AudioItem currentItem;
            // Nothing is done unless both the playlist and the cache service are present, and the
            // result is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                deleteEnabled = CachePolicy.isAutoDeleteEnabled();
                queueEnabled = CachePolicy.isRequeueEnabled();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    playingCurrent = activity.playlist.isSameAs(servicePlaylist);
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no row matches as the current track.
                    if (playingCurrent) currentItem = activity.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0, count = activity.playlist.size(); i < count && !CacheSyncTask.this.isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean currentTrack = playlistItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean isComplete = cacheItem.complete;
                                // A complete entry is marked incomplete unless auto-delete is
                                // enabled and its file exists at the service's path; with
                                // auto-delete off every complete entry is reset, with it on only
                                // those whose file is gone.
                                if (isComplete && !(deleteEnabled && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists())) {
                                    changed = true;
                                    activity.audioCacheService.setComplete(url, false);
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again without autoplay when
                                // requeueing is enabled, for downloadable non-live items only;
                                // entries still PLAYING or STREAMING that are not this playlist's
                                // current track become STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !currentTrack) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, by isStreaming, PAUSED when paused, and unchanged
                            // when stopped. Each of these writes counts as a change.
                            if (playingCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completeness check runs.
                    for (int i = 0, count = activity.playlist.size(); i < count && !CacheSyncTask.this.isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean isComplete = cacheItem.complete;
                                if (isComplete && !(deleteEnabled && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists())) {
                                    changed = true;
                                    activity.audioCacheService.setComplete(url, false);
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread with the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!CacheSyncTask.this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the service from the binder. A service with no playlist or an empty one receives this
     * activity's playlist; one holding the same playlist is adopted, so both share one object and
     * its current index. A different non-empty playlist stays in the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the time label blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(oldPlaylist);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are refreshed last, after the service may have received a playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service is pointed at this screen's cache file, Audio203135_cache.dat,
            // before the first sync reads its entries.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).service.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio203135_cache.dat");
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Broadcasts are ignored unless the service plays this activity's playlist, so playback
     * started elsewhere leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATE");
                    intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws on null or
                    // unknown text.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Shows pause, stops the blink and resets the time to 0:00 before the
                        // track starts.
                        case Preparing: {
                            if (audioService != null) setTrackTitleText(audioService.getTitle());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Resets the bar and time, shows play, stops blinking, and blanks the
                        // title unless it holds the no-track text.
                        case Stopped: {
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
                            break;
                        }
                        // updateSeekBar also starts the one-second progress updater again.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // A paused track shows play and its time label blinks until a later state
                        // stops the timer.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track text. While the service is stopped a real
                    // text is replaced by blank, unless the label currently holds the no-track
                    // text.
                    String nowPlaying = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitleText(nowPlaying);
                } else if (!"com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR; TRACK_CHANGED passes every branch and changes
                    // nothing. A null message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist is read from the manager's
     * static slot, given the stored repeat and shuffle modes, synced with the service and shown; a
     * failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean same = false;
            String action = intent.getAction();
            if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before playlist is replaced: true when a service is bound and
                // holds no playlist or one matching the old playlist, in which case the new
                // playlist is also handed to the service below.
                if (audioService != null) {
                    same = true;
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) same = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio203135_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIndicators();
                    // After a load the playlist is saved again; after an expansion the manager
                    // saves it itself, as SAVE_AFTER_EXPANDING asks.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused track makes its time label blink.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built by expanding the track resources
                // instead.
                expandPlaylist();
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    same = true;
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) same = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio203135_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIndicators();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot holds no playlist.
                hideRefreshProgress();
            } else if (!"com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelvoRo.DiscoDangdutOffline.Audio203135.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no action; for ERROR only the ERROR_EXPANDING status hides the
                // spinner, and the status must be a PlaylistStatus name or valueOf throws.
                String state = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts its current index, or 0
                // without a playlist; player type 0 is the same value onStart binds with.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex():0);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move this playlist's current index and redraw, so the next play starts
                // there.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Audio203135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Audio203135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast naming
                // the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon in the dimmed accent color; SHUFFLE
     * keeps the current drawable and takes the full theme color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the accent color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Of the two setColorFilter calls, the later theme color filter is the one left in
                // effect.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it when shuffle is turned on. The service's
     * playlist gets the same mode and is reshuffled only when its order differs from this
     * playlist's, so a shared instance, shuffled just above, is not shuffled again.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist():null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which
        // loadShuffleMode and the menu read.
        SharedPreferences state = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor edit = state.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Repeat mode goes to the service and to this playlist, is shown on the indicator, then is
     * stored under REPEAT_MODE; it needs no reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences state = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor edit = state.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * One-second update chain started by updateSeekBar; it stops reposting when the service is not
     * playing or when the seek bar or service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    // A -1 position is passed to the bar as is, and ProgressBar clamps it to the
                    // minimum; the label shows 0:00.
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Cancels a running track info lookup and drops the service reference; the binding was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * May be called from a task callback, so all view work is posted to the handler created with
     * the activity. It swaps dialog 3 for dialog 2.
     */
    // The finished lookup is cleared, its item dropped and the dialog's scroll reset; the labels are
    // filled when dialog 2 is prepared.
    void resetTrackInfo() {
        // Only the task reference is cleared here.
        trackInfoTask = null;
    }

    void prepareTrackInfo() {
        // Only the pending item is dropped here.
        pendingTrackInfoItem = null;
    }

    void applyTrackInfoLabels() {
        // Only the saved scroll offset is reset to the top here.
        trackInfoScrollY = 0;
    }

    // Starts the cache sync once both the playlist and the cache service are there.
    private void startCacheSync() {
        // A task is created only when none is held; the finished task stays in cacheSyncTask, so
        // later calls do nothing until onStop clears it.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Takes a lookup result: clears the task and pending item at once, then on the handler's
     * thread removes progress dialog 3, builds the title and stream statistics text and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio203135.this.removeDialog(3);
                    String itemInfo = "";
                    // Statistics are added only for a non-null info other than
                    // ShoutcastInfo.empty(), compared by reference. A non-empty stream name
                    // follows the title after a blank line, and the statistics are five lines:
                    // online or offline, current and unique listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String linefeed = System.getProperty("line.separator");
                        String name = info.getStreamName();
                        if (name.length() > 0) itemInfo = item.title+linefeed+linefeed+name; else itemInfo = item.title;
                        String description = info.online != 0? getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = description+linefeed+currentListeners+linefeed+peakListeners+linefeed+maxListeners+linefeed+bitrate;
                    } else {
                        itemInfo = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = itemInfo;

                    // Artist, album and year are always blanked, so dialog 2 hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 the lookup progress. Closing dialog 2 by OK or cancel
     * clears showingTrackInfo so it is not rebuilt on recreation; cancelling dialog 3 while a
     * lookup runs stops it and removes the dialog, so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dlg;
        switch (dialogId) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }});
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }});
                dlg = builder.create();
                break;
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dlg = super.onCreateDialog(dialogId);
                break;
        }
        return dlg;
    }

    /**
     * Runs each time a managed dialog is shown: id 2 fills the info view from the trackInfo
     * fields, and id 3 starts the metadata lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Fields are filled only while showingTrackInfo is set. Each optional section
                // (artist, album, year, statistics, description) shows its heading, separator and
                // text only when its string is non-empty, and hides all three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleFld = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleFld != null) {
                            // An empty or null title shows the no-title text.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleFld.setText(trackInfoTitle);
                            } else {
                                titleFld.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeadingFld = trackInfoView.findViewById(R.id.artist_heading);
                        View artistBreakFld   = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistFld    = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingFld != null) artistHeadingFld.setVisibility(View.VISIBLE);
                            if (artistBreakFld   != null) artistBreakFld.setVisibility(View.VISIBLE);
                            if (artistFld        != null) { artistFld.setText(trackInfoArtist); artistFld.setVisibility(View.VISIBLE); }
                        } else {
                            if (artistHeadingFld != null) artistHeadingFld.setVisibility(View.GONE);
                            if (artistBreakFld   != null) artistBreakFld.setVisibility(View.GONE);
                            if (artistFld        != null) artistFld.setVisibility(View.GONE);
                        }
                        View albumHeadingFld = trackInfoView.findViewById(R.id.album_heading);
                        View albumBreakFld   = trackInfoView.findViewById(R.id.album_line);
                        TextView albumFld    = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingFld != null) albumHeadingFld.setVisibility(View.VISIBLE);
                            if (albumBreakFld   != null) albumBreakFld.setVisibility(View.VISIBLE);
                            if (albumFld        != null) { albumFld.setText(trackInfoAlbum); albumFld.setVisibility(View.VISIBLE); }
                        } else {
                            if (albumHeadingFld != null) albumHeadingFld.setVisibility(View.GONE);
                            if (albumBreakFld   != null) albumBreakFld.setVisibility(View.GONE);
                            if (albumFld        != null) albumFld.setVisibility(View.GONE);
                        }
                        View yearHeadingFld = trackInfoView.findViewById(R.id.year_heading);
                        View yearBreakFld   = trackInfoView.findViewById(R.id.year_line);
                        TextView yearFld    = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingFld != null) yearHeadingFld.setVisibility(View.VISIBLE);
                            if (yearBreakFld   != null) yearBreakFld.setVisibility(View.VISIBLE);
                            if (yearFld        != null) { yearFld.setText(trackInfoYear); yearFld.setVisibility(View.VISIBLE); }
                        } else {
                            if (yearHeadingFld != null) yearHeadingFld.setVisibility(View.GONE);
                            if (yearBreakFld   != null) yearBreakFld.setVisibility(View.GONE);
                            if (yearFld        != null) yearFld.setVisibility(View.GONE);
                        }
                        View scHeadingFld = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scBreakFld   = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scFld    = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (scHeadingFld != null) scHeadingFld.setVisibility(View.VISIBLE);
                            if (scBreakFld   != null) scBreakFld.setVisibility(View.VISIBLE);
                            if (scFld        != null) { scFld.setText(trackInfoShoutcast); scFld.setVisibility(View.VISIBLE); }
                        } else {
                            if (scHeadingFld != null) scHeadingFld.setVisibility(View.GONE);
                            if (scBreakFld   != null) scBreakFld.setVisibility(View.GONE);
                            if (scFld        != null) scFld.setVisibility(View.GONE);
                        }
                        View descHeadingFld = trackInfoView.findViewById(R.id.description_heading);
                        View descBreakFld   = trackInfoView.findViewById(R.id.description_line);
                        TextView descFld    = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHeadingFld != null) descHeadingFld.setVisibility(View.VISIBLE);
                            if (descBreakFld   != null) descBreakFld.setVisibility(View.VISIBLE);
                            if (descFld        != null) {
                                descFld.setText(trackInfoDescription);
                                descFld.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, once the
                                    // content is tall enough to reach the restored offset.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }});
                                }
                            }
                        } else {
                            if (descHeadingFld != null) descHeadingFld.setVisibility(View.GONE);
                            if (descBreakFld   != null) descBreakFld.setVisibility(View.GONE);
                            if (descFld        != null) descFld.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Non-live items read tags from an asset or a file; live items query stream
                // metadata. With no item at all, the progress dialog is closed with a toast.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (!item.source.isLive()) {
                        final Runnable failed = new TrackInfoErrorRunnable(this);
                        pendingTrackInfoItem = item;
                        InfoCallback metadataCallback = new TrackInfoReceiver(this, item);
                        // Local items are opened from the app assets, under playlist.folder when
                        // that is non-empty. For folder "music" and URL "a.mp3" the path is
                        // "music/a.mp3". An IOException closes the progress dialog with a toast.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFilePath = item.uri;
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                if (assetDirectory != null && !"".equals(assetDirectory)) {
                                    assetFilePath = assetDirectory+"/"+assetFilePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The failure runnable is posted, so the dialog is removed after
                                // this prepare call has returned.
                                if (handler != null) handler.post(failed);
                            }
                        } else {
                            // Other non-live items are looked up by their URI in a file metadata
                            // task.
                            FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // A URL equal to lastBadHtml skips the query, and EmptyTrackInfoRunnable
                        // is posted instead.
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackInfoItem = item;
                            // A failed stream is kept in lastBadHtml, which is saved with the
                            // instance state under "LastBad7Html".
                            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoPlaylistCallback(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else if (handler != null) handler.post(new EmptyTrackInfoRunnable(this, item));
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // in a posted runnable, with a toast.
                    if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }
}
