/*
 * Shows a playable track list with transport controls and keeps it in step with a bound
 * AudioService, which does the playing, and a bound AudioCacheService, which tracks downloaded
 * files. The playlist is either built directly from resource arrays or, when it is expandable,
 * loaded, expanded and saved through Audio203133_PlaylistManager, whose results arrive as
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes all of
 * it, so bindings and receivers exist only between those two calls. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both the local and the service playlist. Long-press
 * actions set ringtones, share text, manage cache entries or fetch track info.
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

/**
 * The activity passes itself as the click, row-tap and context-menu listener: the control buttons
 * are wired in onCreate, and refreshList hands "this" to the AudioListAdapter for both adapter
 * callbacks.
 */
public class Audio203133
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Holds the last valid swatch colour from onToolbarSwatchReady, which also paints the player
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    private boolean retainedForConfigChange;

    /**
     * Both are assigned in onCreate before any other method can touch them, and playTrack, onClick
     * and the receivers read the adapter through recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is true; it is null before the menu
     * exists or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem is still null; onCreateOptionsMenu
     * replays it once the item exists, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh entry stays in the options menu; onCreate sets it true whenever
     * the playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * The list this screen shows; onServiceConnected may replace it with the service's own
     * instance when the two are the same playlist, after which local and service edits touch one
     * object.
     */
    private Playlist playlist;
    private CacheConnection cacheHandle;
    /**
     * At most one check runs at a time: startCacheCheck does nothing while this is non-null, and
     * only onStop cancels and clears it, so later calls within the same start–stop cycle start no
     * new check.
     */
    private CacheCheckTask cacheCheckTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing; it is saved
     * across recreation and compared with the no_track placeholder by the state receiver.
     */
    private String statusText;

    /**
     * True when the playlist comes from the manager service rather than being built straight from
     * resources; it decides the load path in onCreate and the reload and save steps in onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshList or onServiceConnected that finds both a playlist and the
     * service starts track 0 and clears it; onCreate resets it to false.
     */
    private boolean resumePending;

    /**
     * Resolved once in onCreate; it supplies the app name for share text when no track text can be
     * built.
     */
    private int appNameId = -1;

    /**
     * Pending ringtone request: type 1, 2 or 3 selects ringtone, notification or alarm in
     * requestStoragePermission and onRequestPermissionsResult, and the track is a playlist index;
     * -1 in both means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, with only its text replaced for each message.
     */
    private Toast toast = null;
    /**
     * Both tints start equal; applyTheme recomputes them, with the inactive one dimmed from the
     * active one, and the shuffle and repeat icons use the inactive tint for their off states.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set as soon as a bind is requested and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu to
     * offer or handle the ringtone, notification, alarm and share entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blink tick so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Both are read out of a ServiceBinder in the connection callbacks; audioService is set to
     * null only in onDestroy, not on disconnect or in onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart and unregistered then nulled in onStop; null means not registered,
     * which is what onStart checks before registering again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, kept in fields so that onSaveInstanceState can store them and
     * onCreate can restore them after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before the progress dialog is shown, because
     * onPrepareDialog reads it to start the lookup, and it is saved so a lookup can be restarted
     * after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml with a live item's URI; a match skips the stream metadata task. Being
     * volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Taken from bindService's return value in onStart and cleared in onStop and on disconnect, so
     * onStop only unbinds a bind that was accepted.
     */
    private boolean cacheBound;
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread, which the metadata callbacks rely on to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (artist, album, year)" text for sharing. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)"; no
     * extras gives "Song". A null item, or an item with neither title nor URI, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        String title;
        String album;
        String artist;
        String year;
        int albumLen;
        int artistLen;
        int yearLen;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                // These are presence flags of 0 or 1, not lengths: each is 1 only for a non-null,
                // non-empty field.
                artistLen = (artist != null && artist.length() > 0) ? 1 : 0;
                albumLen = (album != null && album.length() > 0) ? 1 : 0;
                yearLen = (year != null && year.length() > 0) ? 1 : 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present.
                if (artistLen != 0 || albumLen != 0 || yearLen != 0) {
                    text = title + " (";
                    // Parts are added in the fixed order artist, album, year, and every part after
                    // the first is preceded by ", ".
                    if (artistLen != 0) {
                        text += artist;
                        if (albumLen != 0) {
                            text += ", " + album;
                        }

                        if (yearLen != 0) {
                            text += ", " + year;
                        }
                    } else if (albumLen != 0) {
                        text += album;
                        if (yearLen != 0) {
                            text += ", " + year;
                        }
                    } else if (yearLen != 0) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // Streaming items get their URI after a space, so "Radio (Live)" becomes "Radio
                // (Live) " followed by the URI.
                if (item.isStreaming()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // With no title the URI alone is used; the streaming suffix is not added on this
                // branch, so the URI appears only once.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Whatever was built is passed through the listening_to format; empty text stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The type and track are stored first because every later step (the rationale dialog, the
     * permission result and onRequestPermissionsResult) reads them from the fields. If the
     * permission is already granted, the ringtone is set at once; otherwise a rationale dialog or
     * the system request comes first.
     */
    private void requestStoragePermission(int requestType, int trackNumber) {
        permissionRequestType = requestType;
        permissionRequestTrack = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user must confirm in a
            // dialog before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, which equals
                                        // requestType here, so onRequestPermissionsResult can pick
                                        // the ringtone kind from it.
                                        ActivityCompat.requestPermissions(
                                                Audio203133.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later result
                                        // cannot act on a stale track index.
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or outside the dialog counts as declining and
                            // clears the pending request too.
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, again using the type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already held, so act now. For example, type 2 with track 5 calls
            // setRingtone(5, TYPE_NOTIFICATION); any type other than 1, 2 or 3 does nothing before
            // the fields are cleared.
            switch (permissionRequestType) {
                case 1:
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with the given maximum age; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final String action = "com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.LOAD";
        final String filename = "Audio203133_playlist.json";
        Intent intent = new Intent(action,
                null, this, Audio203133_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the "which" argument; the
     * cancel listener covers back or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Null or empty messages are ignored without showing anything.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button is shown only when force is true and the service holds this playlist;
     * otherwise the play button is shown. Callers pass isPlaying(), or true or false depending on
     * the broadcast state, so a paused track shows play.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean isCurrentTrack = (force) && (isPlayingCurrent());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true whenever the service holds a playlist that isSameAs this one, whether it is
     * playing, paused or stopped; false while the service is unbound or no playlist exists.
     */
    private boolean isPlayingCurrent() {
        boolean isCurrentTrack = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
            isCurrentTrack = true;
        }

        return isCurrentTrack;
    }

    /**
     * Checks the disk path the cache service gives for the URL; false when the cache service is
     * not bound or the URL is null or empty.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * The label is found lazily and cached; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * receiver's placeholder checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE keeps
     * whatever drawable is set and applies the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it and
     * updates the icon. When shuffling, the service playlist first tries to copy the local order
     * so both lists agree, and reshuffles on its own only when that copy reports false or there is
     * no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean randomized = false;

                if (playlist != null) {
                    // The boolean result decides whether a separate shuffle is still needed below.
                    randomized = servicePlaylist.copyShuffleOrder(playlist);
                }

                if (!randomized) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The shared preferences file named here is the one getShuffleMode and getRepeatMode read,
        // so the stored mode survives restarts and is used when building new playlists.
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously before returning.
                prefsEditor.commit();
            }
        }

        // Menu selections pass null and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active tint,
     * and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local playlist, then the icon and the stored preference
     * are updated; each step is skipped only when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The preference is the primary source: the stored name, or SEQUENTIAL when nothing is stored.
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException. The
     * playlist, service and default fallback runs only when no preferences object was obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, keyed by REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Re-finds the seek bar on every call and enables it only while the service holds this
     * playlist. With a track it sets max to the duration, shows position and total (a -1 value
     * shows "0:00"), and schedules progressUpdater one second ahead when playing, which then keeps
     * rescheduling itself.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrent())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null trackTitleView, and that is the cue to fill the
                    // title from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Programmatic setProgress calls from the updater and the receivers arrive with
                // fromUser false, so only a drag seeks the service and playback position never
                // feeds back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Passing isPlaying() means a paused or prepared track shows the play button and a
                // playing one the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service or with another playlist playing, the bar is disabled but
                // keeps its last progress.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Unlike updateSeekBar, this reuses the cached seek bar and always resets the label to "0:00",
     * even when no bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink stopped on its invisible phase does not
     * leave the time hidden; nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are redrawn from the stored preferences, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts the cache check, creates the adapter on first use (this activity serves as both
     * listeners) or swaps in the current playlist, then scrolls to the row saved by
     * savePlaylistState. With resumePending set, track 0 starts when the service is stopped, or
     * paused on another playlist.
     */
    private void refreshList() {
        startCacheCheck();

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203133));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the shared mode
            // preferences; "listIndex" defaults to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((resumePending) && (playlist != null) && (audioService != null)) {
                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on this same playlist is left alone, while one
                // paused on a different playlist is switched to track 0 here.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingCurrent))) {
                    playTrack(0);
                }

                resumePending = false;
            }
        }
    }

    /**
     * Moves the local cursor, then plays through the service: the playlist is handed over with
     * startIndex 0 and auto-play off, and a play intent carries the track index. The cursor moves
     * even when the adapter has no item at that index or the service is missing, in which case
     * nothing else happens.
     */
    private void playTrack(int trackNumber) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // Reads the item through the adapter, so an index outside the adapter yields no item and
        // no playback.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNumber);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playbackIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playbackIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", trackNumber);
            startService(playbackIntent);
            // Clearing the cached title view makes the next updateSeekBar fetch the new title from
            // the service.
            trackTitleView = null;
            // When not yet bound, binding now lets onServiceConnected call updateSeekBar once the
            // service is available; when bound, it is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playbackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Publishes a fresh playlist shell with the stored modes as the manager's current playlist,
     * then asks the manager to expand it from the four resource arrays and save the result to the
     * playlist file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203133_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used for the playlist built directly in onCreate.
        builder.id = "Audio203133/playlist_678409_495624_203133";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // This must be set before startService, because the manager expands the playlist it finds
        // as current.
        Audio203133_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203133_track_files);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203133_track_titles);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203133_track_descriptions);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203133_track_types);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203133_playlist.json");
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Saves the first fully visible row for refreshList, plus the playback state name and current
     * index. A -1 position, meaning no row is fully visible or the list is empty, is stored as 0.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The local playlist is published as the manager's current one before the SAVE intent is sent,
     * since the manager writes whichever playlist is current at that point.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.action.SAVE",
                null, this, Audio203133_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203133_playlist.json");
        Audio203133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If the service already holds a playlist that matches the local one, the index
                // step is skipped and only the state is copied. Otherwise, a service playlist that
                // is not the same as the new one is left untouched and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there is the service's
                    // current track; otherwise that track is looked up in the new list, first by
                    // item and then by URI. For example, a track at index 3 that is now at 5
                    // yields 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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

                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new playlist report the service's play or
                // pause state to the adapter.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A textColor of -1 derives the tint from the toolbar theme, and any other value is used as
     * given. The inactive tint is a dimmed version when a toolbar theme resolves, otherwise equal
     * to the tint. Shuffle and repeat start dimmed here and are re-tinted per mode by their update
     * methods.
     */
    private void applyTheme(int textColor) {
        int toolbarTheme;

        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.themeColor(ThemeUtils.themeContext(this, toolbarTheme));
            }
        } else {
            tintColor = textColor;
        }

        // Reset before dimming so that, when no toolbar theme resolves, the inactive tint falls
        // back to the active one rather than an older value.
        inactiveTintColor = tintColor;
        toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeUtils.dimmedColor(ThemeUtils.themeContext(this, toolbarTheme), tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs a chain of checks (mounted external storage, a playlist, a valid index, a non-live
     * source and, for the ringtone type only, telephony) and toasts the first failure. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeName(int ringtoneType) {
        String text;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return text;
    }

    /**
     * Before Android M no special permission is needed, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * After confirmation the system write-settings screen opens with request code 50;
     * onActivityResult then re-checks the permission and moves on to the storage step using the
     * stored type and track.
     */
    private void requestWriteSettingsPermission(int requestType, int trackNumber) {
        permissionRequestType = requestType;
        permissionRequestTrack = trackNumber;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.VelvoRo.DiscoDangdutOffline"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * If the menu item is not there yet, the request is remembered in progressPending and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending as well, so a hidden spinner is not replayed when the menu is next
     * built.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Each tick shows or hides the elapsed-time label according to blinkOn and then flips it;
     * ticks are skipped while the label has not been looked up. Start and stop come from the
     * playback state.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * When the audio service connects, the seek bar is refreshed, blinking starts if paused, and
     * the playlists are reconciled: an empty service playlist receives the local one, while a
     * service playlist that isSameAs the local one is adopted, so both sides share one instance
     * and the adapter shows it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service shows the blinking time straight away, since no state broadcast may
            // follow.
            if ((audioService.getState() == AudioService.PlaybackState.Paused) && (blinkScheduler != null)) {
                blinkScheduler.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // startIndex 0 and auto-play off mean the service is given the list without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and state, which the
                    // list rows then show.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter customListAdapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (customListAdapter != null) {
                        customListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (resumePending) {
                    playTrack(0);

                    resumePending = false;
                }
            }

            // The icons are redrawn from stored preferences once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // switchCache runs before startCacheCheck so that the check reads this screen's cache
            // file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio203133_cache.dat");
            startCacheCheck();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheHandle is dropped but audioCacheService is not.
            cacheHandle = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist and returns a Boolean saying
     * whether any entry changed; onPostExecute then redraws the list unless cancelled. activity
     * must be set before execute, and every field is read through it from the worker thread.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio203133 activity;

        @Override
        protected Object doInBackground(Object[] notUsed) {
            CacheItem cacheItem;
            String url;
            boolean checkExternal;
            boolean purgeQueued;
            int count;
            AudioItem currentItem;
            AudioItem item;

            int i;
            boolean isCurrent;
            boolean sameAsCurrent;
            boolean needSave = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                checkExternal = CachePolicy.isAutoDeleteEnabled();
                purgeQueued = CachePolicy.isRequeueEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty item stands in as
                    // "current" so that no track in this list counts as current.
                    isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    for (i = 0; i < count; i++) {
                        // Checked for each item, so the cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            sameAsCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                // With checkExternal false, every complete entry is marked
                                // incomplete; with it true, only entries whose file is no longer
                                // on disk are.
                                if (cacheItem.complete) {
                                    if (!checkExternal || !activity.isCachedFilePresent(url)) {
                                        activity.audioCacheService.setComplete(url, false);
                                        needSave = true;
                                    }
                                }

                                CacheItem.CacheState oldState = cacheItem.state;

                                // Unless requeueing applies to a QUEUED entry, a PLAYING or
                                // STREAMING entry that is not the service's current track is reset
                                // to STOPPED; a QUEUED entry with requeueing on is downloaded
                                // again if it is downloadable and not live.
                                if (!purgeQueued || (oldState != CacheItem.CacheState.QUEUED)) {
                                    if ((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING)) {
                                        if (!isCurrent || !sameAsCurrent) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            needSave = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }

                            // The current track's entry takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // when stopped.
                            if (isCurrent && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needSave = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needSave = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needSave = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the complete-flag pass runs.
                    count = activity.playlist.size();

                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (activity.audioCacheService.contains(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.complete) {
                                    if (!checkExternal || !activity.isCachedFilePresent(url)) {
                                        activity.audioCacheService.setComplete(url, false);
                                        needSave = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return needSave;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here; only a true result that was
            // not cancelled causes a redraw.
            boolean refresh = ((Boolean) result).booleanValue();

            if ((!isCancelled()) && (refresh)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null yields false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if ((html != null) && (!html.equals(lastBadHtml))) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Called from a metadata task callback. The task fields are cleared on the calling thread, and
     * the dialog work is posted to the UI thread.
     */
    // The finished lookup is cleared, its item dropped and the dialog's scroll reset; the labels are
    // filled when the info dialog is prepared.
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfo() {
        gettingTrackItem = null;
    }

    void applyTrackInfoLabels() {
        trackInfoScrollY = 0;
    }

    // Starts the cache check once both the playlist and the cache service are there.
    private void startCacheCheck() {
        if (cacheCheckTask == null && playlist != null && audioCacheService != null) {
            cacheCheckTask = new CacheCheckTask();
            // The activity is set before execute because doInBackground reads it as soon as the
            // task starts.
            cacheCheckTask.activity = this;
            cacheCheckTask.execute();
        }
    }

    /**
     * The task and item fields are cleared on the caller's thread; the dialog work is posted. The
     * title gets the stream name after a blank line, e.g. "Radio" with stream "Live" becomes
     * "Radio", two line separators, "Live". With no info the stream section is empty, and artist,
     * album and year always are.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String s = System.getProperty("line.separator");

                    // The check compares by identity with the object returned by empty(), so only
                    // that exact instance counts as no info.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + s + s + info.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero online value selects the online label; the listener counts
                        // and bitrate follow on their own lines.
                        String status = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status
                                + s + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + s + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + s + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + s + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the labels from the fields
                    // set above and hides the empty sections.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(ACTION_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(swatchTitleColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStoragePermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrent is true only with a non-null audioService, so the service is
                // present on this branch.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Every mode other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case SET_RINGTONE_GROUP:
                    // With write-settings access the storage step runs at once; otherwise the
                    // write-settings dialog comes first and onActivityResult continues the chain.
                    // Type codes 1, 2 and 3 go to ringtone, notification and alarm.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case ALARM_SOUND_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case ACTION_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                // When no text can be built from the item, the share text names
                                // the app instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.source.isLive();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads it to start the lookup.
                            gettingTrackItem = selected;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Downloads the selected track through the bound cache service with its third
                // argument true, or, when unbound, sends a DOWNLOAD intent with AUTOPLAY true;
                // live or non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                // Same as the previous case, with the third argument and AUTOPLAY both false.
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pauses only when the service holds this playlist and the selected row is its
                // current track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stops under the same conditions as the pause case.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current track it seeks to 0 and resets the cache index; for
                // any other track only the cache index is reset, which needs the cache service.
                // The rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent to that service.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203133_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.nameIdFor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            // True when a lookup was under way or the info dialog was showing before recreation.
            restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        resumePending = false;

        if (!Audio203133_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio203133_track_types, R.array.Audio203133_track_files);

            if (playlistExpandable) {
                // An expandable playlist keeps the refresh entry in the menu.
                refreshNeeded = true;
                long maxAge = 0;

                // A one-day maximum age is used unless the track info dialog is showing or being restored.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio203133/playlist_678409_495624_203133";

                Playlist.PlaylistBuilder detailsBuilder = builder.withResources(this, R.array.Audio203133_track_files,
                        R.array.Audio203133_track_titles, R.array.Audio203133_track_descriptions,
                        R.array.Audio203133_track_types);
                detailsBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                detailsBuilder.shuffleMode = getShuffleMode();
                detailsBuilder.repeatMode = getRepeatMode();
                detailsBuilder.ownerName = this.getClass().getName();
                playlist = detailsBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value, recomputed only on a
                // fresh start; after recreation the restored values are kept.
                refreshNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audio203133_track_types, R.array.Audio203133_track_files);
            }

            // An expansion still running when the screen is recreated shows the spinner again.
            if (Audio203133_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the tints come from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pDlg = new ProgressDialog(this);
                dialog = (Dialog) pDlg;

                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface _dialog) {
                        // Nothing is cleared when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes showRefreshProgress record a pending request instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // The placeholder title is skipped so that "nothing playing" is never shared
                    // as a track name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreaming()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false here, so the base class still receives these items after the
                // mode has changed.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the base class and nothing
                // changes.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View heading;
                View line;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; done at once, the content would not yet be tall enough to
                            // scroll.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // live stream
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        // The callback keeps the activity and item, so the task's result is
                        // delivered back to this screen for that track.
                        StreamMetadataTask task = new StreamMetadataTask(new Audio203133PlaylistCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else if (handler != null) {
                        handler.post(new Audio203133TrackInfoRunnable(this, item));
                    }
                } else {
                    gettingTrackItem = item;
                    InfoCallback onFileTaskComplete = new Audio203133InfoCallback(this, item);

                    // Items packaged with the app are read through an asset file descriptor; other
                    // items are handed to FileMetadataTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onFileTaskComplete);
                        trackInfoTask = task;

                        try {
                            String trackToCheck = item.uri;
                            // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3". A null
                            // or empty folder, or no playlist yet, opens the URL alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + trackToCheck : trackToCheck;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is removed and
                            // a toast appears instead of the info dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio203133ErrorRunnable(this));
                            }
                        }
                    } else {
                        // The item's URI string is passed as the file task's only argument.
                        FileMetadataTask task = new FileMetadataTask(onFileTaskComplete);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no stored item, as after recreation without a lookup, only the error
                // runnable is posted.
                if (handler != null) {
                    handler.post(new Audio203133ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio203133_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Taking bindService's return value means a refused bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One filter carries all five playback broadcasts; the receiver tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, expand, save and error results share one receiver.
            IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Checking isSaving avoids sending a second SAVE while one is already running.
        if (playlistExpandable && !Audio203133_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbinding when only serviceStarting is set releases a bind whose connection has not yet
        // arrived.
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

        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden but refreshNeeded is kept, so the menu keeps its refresh entry.
        hideRefreshProgress();
        // The blink restarts from onServiceConnected after the next start.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only during a lookup, which is what makes onCreate treat the state as
        // restoring track info.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
     * title, buttons, seek bar and blinking per state and then redraws the rows;
     * NOW_PLAYING_TEXT_CHANGED sets the title; POSITION_CHANGED moves the bar; ERROR shows the
     * message where the title goes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingCurrent needs a connected service, so broadcasts that arrive before the
            // connection are dropped.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATE"));
                intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        // Preparing and Playing stop the blink and leave the label visible; only
                        // Paused starts it.
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title of null or the placeholder is left as it is; any other title,
                        // such as a track name, is blanked to "".
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            break;
                        }
                        setTrackTitle("");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. Non-empty text is blanked while the service
                // is stopped and the title shows something other than the placeholder, which
                // matches the Stopped handling above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null between onStop and the next updateSeekBar, so positions
                // received in that gap are ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists published by the manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync it into the service, refresh the list and
     * icons, and hand it to the service when needed. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            String value;
            boolean shouldSavePlaylist = false;

            if ("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service receives the new list
                // only if it had none or held the old local one.
                shouldSavePlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio203133_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from the stored preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // LOADED writes the list back to the file, while EXPANDED does not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (shouldSavePlaylist) {
                        // audioService is non-null here, because shouldSavePlaylist can be true
                        // only when it was.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingCurrent())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expanding from resources both rebuilds the list and shows the spinner until
                // PLAYLIST_EXPANDED or an error arrives.
                expandPlaylist();
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldSavePlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio203133_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (shouldSavePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203133.PlaylistManager.broadcast.ERROR".equals(action)) {
                value = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    status = PlaylistStatus.valueOf(value);
                    switch (status) {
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

    /**
     * Group ids given to menu.add in onCreateTrackMenu and matched in onContextItemSelected's
     * switch; the item id alongside each carries the track position.
     */
    private final static int SET_RINGTONE_GROUP = 1;
    private final static int NOTIFICATION_SOUND_GROUP = 2;
    private final static int ALARM_SOUND_GROUP = 3;
    private final static int ACTION_SHARE_GROUP = 4;
    private final static int TRACK_INFO_GROUP = 6;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on the
     * next restore.
     */
    private final static String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private final static String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog;
     * other ids go to the base class.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Posted through the seek bar, so it runs on the UI thread about once a second. It reschedules
     * itself only while playing, so the chain ends on pause, on a missing service, or once onStop
     * nulls the seek bar. A -1 position shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
