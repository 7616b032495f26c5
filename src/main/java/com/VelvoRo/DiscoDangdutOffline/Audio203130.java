/*
 * Shows one audio playlist as a track list with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound audio service and a bound cache service. onCreate either
 * builds the playlist straight from resource arrays or, when it can be expanded, asks a playlist
 * manager service to load or expand it; that service's broadcasts then replace the `playlist`
 * field and hand it to the audio service. Playback commands go out as intents to the audio
 * service, and its state broadcasts drive the buttons, seek bar, blinking time and title. The
 * shared `playlist`, `audioService` and `cacheService` fields are read by listeners, receivers and
 * a background cache-sync task, and each of these checks them for null because the services bind
 * in onStart and unbind in onStop. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the local and the service playlists.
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
import android.graphics.PorterDuff.Mode;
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

import com.VelvoRo.DiscoDangdutOffline.AudioListAdapter.TrackClickListener;
import com.VelvoRo.DiscoDangdutOffline.AudioListAdapter.ContextMenuListener;
import com.VelvoRo.DiscoDangdutOffline.AudioService.PlaybackState;
import com.VelvoRo.DiscoDangdutOffline.CacheItem.CacheState;
import com.VelvoRo.DiscoDangdutOffline.Playlist.AdvanceReason;
import com.VelvoRo.DiscoDangdutOffline.Playlist.PlaylistBuilder;
import com.VelvoRo.DiscoDangdutOffline.Playlist.PlaylistOrigin;
import com.VelvoRo.DiscoDangdutOffline.Playlist.RepeatMode;
import com.VelvoRo.DiscoDangdutOffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and receives track clicks and
 * context-menu creation calls from AudioListAdapter, so one object handles every user action on
 * the screen.
 */
public class Audio203130 extends AndromoActivity
    implements View.OnClickListener, TrackClickListener, ContextMenuListener {

  /**
   * Starts at -1 as a "not resolved yet" marker; onCreate fills it once from AppNames, and both
   * share paths use it for the fallback text when a track has no description.
   */
  int appNameId = -1;
  private static boolean firstRun = true;

  /**
   * These track-info strings are filled by showTrackInfo, put on screen by onPrepareDialog for
   * dialog 2, and written to and read back from the saved instance state, so an open info dialog
   * keeps its text across recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  String trackInfoShoutcast;
  String trackInfoTitle;
  String trackInfoYear;
  /**
   * Holds the last text given to setTrackTitle, even when the title view is missing, so it can be
   * saved and restored; the service receiver compares it with the no_track string before blanking
   * the title.
   */
  private String statusText;
  /**
   * Inflated only in onCreateDialog for dialog 2, so it stays null until the info dialog has been
   * created once.
   */
  private View trackInfoView;

  /**
   * Set in onServiceConnected and cleared only in onDestroy, so code checks it for null rather
   * than relying on serviceBound.
   */
  private AudioService audioService;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Non-null only while the options menu still holds the refresh item; showRefreshProgress and
   * hideRefreshProgress act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * One Toast is reused by showToast so that quick repeated messages replace the shown text
   * instead of queueing.
   */
  private Toast toast = null;
  private int toolbarColor;

  /**
   * Together with the next field these carry a ringtone request (1 ringtone, 2 notification, 3
   * alarm) and its track index across the write-settings and storage-permission round trips; -1 in
   * either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Vertical scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and
   * reapplied when dialog 2 is prepared.
   */
  int trackInfoScrollY;
  /**
   * Both tints are replaced by applyToolbarColor, which onCreate calls, before any icon uses them.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * Uri compared by isNewErrorPage to decide whether a live stream gets a fresh metadata lookup;
   * saved and restored under the "LastBad7Html" key.
   */
  volatile String lastErrorPage;
  private boolean allowAlarm = true;
  private boolean allowNotification = true;
  private boolean allowRingtone = true;
  private boolean allowShare = true;
  /**
   * Flipped on every run of the blink runnable, so it decides whether the next run shows or hides
   * the current time.
   */
  private boolean blinkOn = false;
  /**
   * Set from bindService's return value in onStart and again on connect; onStop unbinds only when
   * it is true.
   */
  private boolean cacheBound;
  /**
   * True when the playlist is built by the playlist manager service rather than straight from
   * resources; it gates the load, expand and save calls in onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * Records a refresh-spinner request made before the refresh menu item existed, so
   * onCreateOptionsMenu can show the spinner once the item is there.
   */
  private boolean progressPending;
  /**
   * Decides whether the options menu keeps the refresh item; saved across recreation.
   */
  private boolean refreshNeeded;
  private boolean refreshPending;
  private boolean retainingInstance;
  /**
   * serviceBinding goes true before bindService is called and serviceBound goes true on connect;
   * onStart binds only when both are false, and onStop unbinds when either is true.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  /**
   * True from the moment showTrackInfo shows dialog 2 until its OK button or cancel clears it; it
   * is saved so a recreated activity knows the dialog was open.
   */
  boolean showingTrackInfo;
  private boolean showShareAction = true;

  /**
   * Used to post dialog work from metadata callbacks onto the thread that built the activity.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  /**
   * The running metadata lookup; the progress dialog's cancel and onDestroy both cancel it and set
   * it to null.
   */
  MetadataTask metadataTask;
  /**
   * Track whose info is being fetched; parcelled into the saved state so onCreate can tell a
   * lookup was in flight and onPrepareDialog can start it again.
   */
  AudioItem pendingTrack;
  /**
   * The list shown on screen; after a load or expand it may be the same object the audio service
   * plays, as onServiceConnected and syncServicePlaylist arrange.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioCacheService cacheService;
  private CacheConnection cacheHandle;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * At most one sync task at a time: startCacheSync creates it only while this is null, and onStop
   * cancels it and resets it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Static, so every instance of this activity shares the same helper when checking whether the
   * parent screen is reachable.
   */
  private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();


  // The ServiceConnection object for the audio service

  private ServiceConnection playerConnection = new ServiceConnection() {

    // Runs on bind: it takes the service from the binder, refreshes the seek bar, and then
    // reconciles the service's playlist with the local one.
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
      ServiceBinder binder = (ServiceBinder)rawBinder;

      audioService = (AudioService)binder.service.get();
      serviceBound = true;
      updateSeekBar();

      // A service that is already paused gets the blinking time right away, matching what the
      // Paused broadcast would do.
      if (audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Reconciles the two playlists so the list and the service agree on which items and index
      // are current.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no playlist, or an empty one, receives the local list but is not told to
        // autoplay, so binding alone starts no sound.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          AudioListAdapter audioListAdapter = (AudioListAdapter)trackList.getAdapter();

          if (audioListAdapter != null) {
            audioListAdapter.setPlaylist(servicePlaylist);
          }
        }

        // Starts the first track only when a refresh asked for playback before the service was
        // bound.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }

      // Icons are driven by the stored preferences, not by the service, so they reflect what the
      // user last chose.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }


    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };


  // The ServiceConnection object for the cache service

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Takes the cache service from the binder, points it at this activity's cache file and then
    // starts the cache scan.
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
      ServiceBinder binder = (ServiceBinder)rawBinder;

      cacheService = (AudioCacheService)binder.service.get();
      cacheBound = true;
      // The cache is switched before startCacheSync so the scan reads this activity's entries
      // rather than those of whichever cache was open before.
      cacheService.switchCache("Audio203130_cache.dat");
      startCacheSync();
    }


    // Dropping cacheHandle here leaves no stale handle after the cache service goes away.
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheHandle = null;
    }
  };


  // Runnable that toggles the visibility of the current time view

  private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {

    // Each run shows the current time if blinkOn is set and hides it otherwise, then inverts
    // blinkOn, so repeated runs by the scheduler alternate visible and invisible.
    public final void run() {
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


  // Runnable that updates the progress seek bar every second while playing

  private Runnable progressUpdater = new Runnable() {

    // Reads the service position into the seek bar and time label, then posts itself again after
    // 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          // A position of -1 is shown as "0:00" rather than passed to the formatter.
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
    }
  };


  /**
   * Builds the share text for a playlist item: the title, then any artist, album and year in
   * parentheses, then the stream uri for streaming items. For example title "Song", artist "A", no
   * album and year "1999" gives "Song (A, 1999)", and a streaming item adds " " plus its uri. The
   * result is wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String title = "";

    if (item != null) {
      title = item.title;

      // With no title the uri alone stands in, with no artist details or stream suffix; with no
      // uri either, the text stays empty.
      if (title == null || title.length() <= 0) {
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          title = item.uri;
        } else {
          title = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Separators go in only between parts that exist, so artist with year alone gives "(A,
        // 1999)" and album alone gives "(Album)".
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";

          if (hasArtist) {
            title = title + artist;

            if (hasAlbum) {
              title = title + ", " + album;
            }

            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasAlbum) {
            title = title + album;

            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }

          title = title + ")";
        }

        // The stream address is added after the details so a shared live stream can be opened from
        // the text.
        if (item.isStreaming()) {
          if (title.length() > 0) {
            title = title + " ";
          }

          title = title + item.uri;
        }
      }
    }

    // Empty stays empty, so the caller can share the app name instead.
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }


  /**
   * Installs a newly loaded playlist into the audio service while keeping the track that is
   * playing. When the service's list matches the current local list, or there is none, the new
   * list goes in as is; when it matches neither the local list nor the new one, the service is
   * left untouched. Otherwise the playing position is carried over.
   */
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist oldList = audioService.getPlaylist();

      if (oldList != null) {
        int newIndex = -1;
        Playlist.isDebugEnabled();

        // Reached only when the service's list is not the local one, which is the case where the
        // current index must be looked up again in the new list.
        if (!oldList.matches(playlist)) {
          if (!oldList.isSameAs(newList)) {
            return;
          }

          int oldIndex = oldList.getCurrentIndex();
          AudioItem oldPlayingItem = audioService.getCurrentItem();

          // Prefers the old index if it still points at the item the service is playing; otherwise
          // it finds the playing item in the new list by item, then by uri. For example, old index
          // 3 holding the playing item gives 3; if the service's index is -1 and the item sits at
          // 5 in the new list, it gives 5.
          if (oldIndex != -1 && AudioItem.areSameTrack(oldList.getItem(oldIndex), oldPlayingItem)) {
            newIndex = oldIndex;
          } else if (oldPlayingItem != null) {
            newIndex = newList.indexOf(oldPlayingItem);

            if (newIndex == -1) {
              newIndex = newList.indexOfUri(oldPlayingItem.uri);
            }
          }

          // A lookup that fails leaves -1, which isValidIndex rejects, so the new list keeps its
          // own current index.
          if (newList.isValidIndex(newIndex)) {
            newList.setCurrentIndex(newIndex);
          }
        }

        // Copying the service's state lets the list draw the right playing or paused marker on the
        // carried-over item.
        newList.playbackState = audioService.getState();
      }

      // startIndex is reset each time a playlist is handed to the service, as at every other
      // setPlaylist call site.
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }


  /**
   * Shows exactly one of the play and pause buttons; both buttons are looked up lazily because
   * they live in the inflated control bar.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Playing counts only when the service holds this activity's playlist, so another screen's
    // playback leaves the play button showing here.
    playing = playing && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * True when the service's playlist is the same as the local one; it does not look at playback
   * state, so it is also true while paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }


  /**
   * The time, total and title setters cache their view on first lookup and skip the update if the
   * layout lacks it.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }


  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }


  /**
   * statusText is recorded before the view check so the title survives recreation even when no
   * title view exists.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }


  /**
   * True for any non-null uri that differs from lastErrorPage; with lastErrorPage null, every
   * non-null uri counts as new.
   */
  private boolean isNewErrorPage(String uri) {
    boolean errorPage = uri != null && !uri.equals(lastErrorPage);

    return errorPage;
  }


  /**
   * Maps the three RingtoneManager types to their display strings; callers pass only those types,
   * which come from cases 1 to 3 of the permission flow, and any other value throws.
   */
  private String ringtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }


  // Return true if a phone service is available

  private boolean hasPhoneService()  {
    // True when no TelephonyManager is returned or its phone type is anything other than
    // PHONE_TYPE_NONE; the ringtone menu entry and the ringtone type depend on this.
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  /**
   * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is saved; the playlist, the
   * service and SEQUENTIAL are consulted in that order only when the preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences;
    Playlist.ShuffleMode shuffleMode = null;

    preferences = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Applies a shuffle mode to the local and service playlists, updates the icon, stores the choice
   * and shows an optional toast.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    // The local list is reshuffled every time SHUFFLE is chosen; choosing SEQUENTIAL only changes
    // the mode field and leaves the order as it is.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      // The service list is reshuffled only when its order differs from the local one, so when
      // both are the same object it is not shuffled a second time right after the local shuffle.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    preferences = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      editor = preferences.edit();

      if (editor != null) {
        // commit writes synchronously, so the next getShuffleMode call, such as one from
        // onPrepareOptionsMenu, already sees the new value.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Menu selections pass null here, so only the shuffle button produces a toast.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }


  /**
   * SEQUENTIAL and any other mode set the plain icon with the inactive tint; SHUFFLE keeps
   * whatever drawable is there and only applies the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffle.setColorFilter(activeColor, Mode.SRC_IN);
          break;

        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;
      }
    }
  }


  /**
   * Same scheme as getShuffleMode: stored name first with OFF as default, and the fallbacks apply
   * only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences;
    Playlist.RepeatMode repeatMode = null;

    preferences = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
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
   * The service receives the mode through its setter while the local list gets the field directly;
   * then the icon, the preference and the optional toast follow.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    preferences = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }


  /**
   * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
   * with inactive and active tints respectively.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeat != null) {
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(activeColor, Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeColor, Mode.SRC_IN);
          break;

        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;
      }
    }
  }


  /**
   * Below API 23 (M) there is no runtime write-settings grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean granted;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      granted = true;
    } else {
      granted = Settings.System.canWrite(this);
    }

    return granted;
  }


  /**
   * Request code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // With the grant now present, the saved request moves on to the storage-permission step; a
        // refusal clears the pending request.
        if (pendingRequestCode != -1 && pendingRequestArg != -1) {
          setWithStoragePermission(pendingRequestCode, pendingRequestArg);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  // The click handler for buttons and other click targets on the activity itself

  public void onClick(View view) {
    // Every control button here sends an intent to the audio service or changes the local list;
    // the service then reports back through AudioServiceReceiver.
    if (view != null) {
      int viewId = view.getId();

      // Play installs the local list in the service and starts at the list's current index, or at
      // 0 when there is no list.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent startIntent = new Intent(audioService.getPlayAction(), null,
              Audio203130.this, audioService.getClass());

          // The service receives a track index rather than an item, so it must hold the same
          // playlist, which the setPlaylist call just above ensures.
          startIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX",
              playlist != null? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
          startService(startIntent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              Audio203130.this, audioService.getClass());

          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              Audio203130.this, audioService.getClass());

          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
              Audio203130.this, audioService.getClass());

          startService(previousIntent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter rvAdapter = trackList.getAdapter();

          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio203130.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
              Audio203130.this, audioService.getClass());

          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);

          RecyclerView.Adapter rvAdapter = trackList.getAdapter();

          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio203130.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }


  // The click handler for the context menus activated by long presses

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id is the track's list position, as onCreateTrackMenu adds it, and the group
    // id picks the action; a group not listed here goes to the superclass.
    boolean handled;
    int indexToPlay = item.getItemId();

    // An id of -1 carries no track position, so the item is left to the superclass.
    if (indexToPlay != -1) {
      switch (item.getGroupId()) {
        // Both of these groups play the chosen position.
        case 14:
          playTrackAt(indexToPlay);
          break;

        case 15:
          playTrackAt(indexToPlay);
          break;

        // Restarts a track: if it is the current one in the service, playback seeks to 0 and the
        // cached index goes to 0; otherwise only the cached index is reset. The list redraws only
        // when something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean updatedUi = false;

            // The position must be the current index of this very playlist in the service, or the
            // seek would act on a different track.
            if (playingSamePlaylist && playlist.isCurrentIndex(indexToPlay)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemIndex(playlist.getUri(indexToPlay), 0);
              }

              updatedUi = true;
            } else if (cacheService != null) {
              cacheService.setItemIndex(playlist.getUri(indexToPlay), 0);
              updatedUi = true;
            }

            if (updatedUi) {
              RecyclerView.Adapter rvAdapter = trackList.getAdapter();

              if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Pause and stop act only when the chosen track is the one the service holds as current;
        // otherwise nothing is sent.
        case 16:
          if (audioService != null && playlist != null) {
            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (playingSamePlaylist && playlist.isCurrentIndex(indexToPlay)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                  Audio203130.this, audioService.getClass());

              startService(pauseIntent);
            }
          }
          break;

        // Clearing autoplay before the stop intent keeps the service from starting again after
        // stopping.
        case 17:
          if (audioService != null && playlist != null) {
            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (playingSamePlaylist && playlist.isCurrentIndex(indexToPlay)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent stopIntent = new Intent(audioService.getStopAction(), null,
                  Audio203130.this, audioService.getClass());

              startService(stopIntent);
            }
          }
          break;

        // Starts a download that will autoplay when done; with no bound cache service, the same
        // request goes to the service as a DOWNLOAD intent.
        case 11:
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(indexToPlay);

            if (playlistItem != null) {
              // Live sources and items that cannot be downloaded are skipped without any message.
              if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                if (cacheService != null) {
                  cacheService.download(playlistItem.uri, false, true);
                } else {
                  Intent cacheIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

                  cacheIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", playlistItem.uri);
                  cacheIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", true);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;

        // Same download path as the autoplay case but with autoplay off, both in the direct call
        // and in the intent extra.
        case 12:
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(indexToPlay);

            if (playlistItem != null) {
              if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                if (cacheService != null) {
                  cacheService.download(playlistItem.uri, false, false);
                } else {
                  Intent cacheIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

                  cacheIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", playlistItem.uri);
                  cacheIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;

        // Deletes the cached file, either through the bound service or with a DELETE intent when
        // it is not bound.
        case 19:
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(indexToPlay);

            if (playlistItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(playlistItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", playlistItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;

        // Cancelling needs the bound service; with none bound the choice does nothing.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem playlistItem = playlist.getItem(indexToPlay);

            if (playlistItem != null) {
              cacheService.cancelDownload(playlistItem.uri);
            }
          }
          break;

        // Ringtone, notification and alarm each check the write-settings grant first; with it, the
        // storage step runs now, and without it, the system settings screen is opened and the
        // request continues in onActivityResult.
        case 1 :
          if (allowRingtone) {
            if (canWriteSettings()) {
              setWithStoragePermission(1, indexToPlay);
            } else {
              requestWriteSettingsPermission(1, indexToPlay);
            }
          }
          break;

        case 2 :
          if (allowNotification) {
            if (canWriteSettings()) {
              setWithStoragePermission(2, indexToPlay);
            } else {
              requestWriteSettingsPermission(2, indexToPlay);
            }
          }
          break;

        case 3 :
          if (allowAlarm) {
            if (canWriteSettings()) {
              setWithStoragePermission(3, indexToPlay);
            } else {
              requestWriteSettingsPermission(3, indexToPlay);
            }
          }
          break;

        // Shares a text line built by describeTrack, falling back to the app name; a missing list
        // or item gets a toast instead.
        case 4 :
          if (allowShare) {
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem playingItem = playlist.getItem(indexToPlay);

              if (playingItem != null) {
                String text = describeTrack(playingItem);

                // describeTrack returns "" when the item has neither title nor uri, which is when
                // the app-name text is used.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(Audio203130.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio203130.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Stores the track and shows the progress dialog; onPrepareDialog for dialog 3 then starts
        // the metadata lookup for pendingTrack.
        case 6 :
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(indexToPlay);

            if (playlistItem != null) {
              playlistItem.source.isLive();

              pendingTrack = playlistItem;
              showDialog(3);
            }
          }

          break;

        // Returns the superclass result at once, skipping the handled flag below.
        default:
          return super.onContextItemSelected(item);
      }

      // Every handled group reports true even when its guards did nothing.
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }


  /**
   * Adds the track-info, ringtone, notification, alarm and share entries, each with the row
   * position as its item id so onContextItemSelected knows the track.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    AudioItem trackItem = null;

    // An invalid position adds nothing, so the long press shows no menu entries.
    if (playlist != null && playlist.isValidIndex(position)) {
      trackItem = playlist.getItem(position);

      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs both the allow flag and a phone service; notification and alarm
      // need only their flags.
      if (allowRingtone && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (allowNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (allowAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (allowShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }


  // The click handler for items in the audio track list

  @Override
  public void onTrackClick(int itemId) {
    // Negative ids from the adapter are ignored.
    if (itemId >= 0) {
      playTrackAt(itemId);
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


  /**
   * Parent activity names come from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean isDetailActivity() {
    return false;
  }


  @Override
  protected boolean isParentReachable() {
    // Uses the shared static helper with the "material" key to decide whether up-navigation has a
    // target.
    return parentHelper.isReachable(this, "material");
  }


  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  /**
   * Sets up the controls and track list, restores saved state, then either requests the playlist
   * from the manager service or builds it from resources; binding and receivers wait for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ViewStub musicControls;
    ImageButton button;

    setToolbarTitle(R.string.Audio203130_activity_title);
    // The control bar is a ViewStub, so the play, pause, seek and time views exist only after it
    // is inflated here.
    musicControls = (ViewStub)findViewById(R.id.music_controls);

    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 lets the inflated root keep the id from its own layout.
      musicControls.setInflatedId(-1);

      View controls = musicControls.inflate();

      if (controls == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only need
    // the listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.prev);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(this);
    }

    // The recycler is used without a null check, so the layout must contain it.
    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    boolean resuming = false;

    if (appNameId == -1) {
      appNameId = AppNames.nameIdFor(this);
    }

    // A non-null pendingTrack after recreation means a lookup was running; resuming makes the
    // playlist load below ask for a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorPage = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrack != null) {
        resuming = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Reset here regardless of saved state, so a recreated activity does not start playback on its
    // own.
    refreshPending = false;

    // A manager that is already loading or expanding is left to finish; its broadcast will supply
    // the playlist.
    if (!Audio203130_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio203130_track_types,
          R.array.Audio203130_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age is 0 when the info dialog was open or a lookup was resuming, otherwise 24 * 60 *
        // 60 * 1000 = 86,400,000 ms, one day.
        loadPlaylist((showingTrackInfo || resuming? 0 : (long)(24 * 60 * 60 * 1000))); // milliseconds
      } else {
        // A list that cannot be expanded is built at once from the files, titles, descriptions and
        // types arrays, with the same id used by expandPlaylist so the lists compare as the same.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio203130" + "/" + "playlist" + "_678409_495624_203130";

        Playlist.PlaylistBuilder builder2 = builder.withResources(this, R.array.Audio203130_track_files,
            R.array.Audio203130_track_titles, R.array.Audio203130_track_descriptions,
            R.array.Audio203130_track_types);

        builder2.origin = PlaylistOrigin.AUTOMATIC;
        // Modes come from preferences so a rebuilt list keeps the user's last choice.
        builder2.shuffleMode = getShuffleMode();
        builder2.repeatMode = getRepeatMode();
        builder2.ownerName = this.getClass().getName();
        playlist = builder2.build();
        refreshTrackList();
      }
    } else {
      // Only a fresh start recomputes the expandable flag here; a recreated activity keeps the
      // saved values.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio203130_track_types,
            R.array.Audio203130_track_files);
      }

      // Shows the spinner, or marks it pending until the menu exists, while the manager is
      // expanding.
      if (Audio203130_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.load(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take colors from the toolbar theme until a palette swatch
    // arrives.
    applyToolbarColor(-1);
  }


  /**
   * Dialog 2 shows track info and dialog 3 shows progress during a metadata lookup; other ids go
   * to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialogInterface, int i) {
                // Both ways of closing the info dialog clear showingTrackInfo, so it is not
                // restored after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            });

        dialog = builder.create();
        break;

      // Dialog 3 is indeterminate because the lookups report no progress.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup, drops the track and removes the dialog so the next
            // showDialog(3) builds a fresh one; with no task running, cancel does nothing more.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;

              pendingTrack = null;
              removeDialog(3);
            }
          }
        });

        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }


  /**
   * Inflates the audio menu and trims it: share and refresh stay only when their flags allow them.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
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

    // Keeping the refresh item lets a spinner requested earlier through progressPending be shown
    // now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingTrack = null;
    audioService = null;
  }


  /**
   * Returns true for handled items; the shuffle items and repeat items without a playlist report
   * false so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;

    switch (item.getItemId()) {
      case R.id.share:
        {
          String title;
          String text = "";

          // Share text comes from the service when it has a track: its title unless it is the
          // no_track placeholder, plus the uri for streams. Otherwise it comes from the local
          // current item, and last from the app name.
          if (audioService != null && audioService.hasTrack()) {
            title = audioService.getTitle();

            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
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
            text = describeTrack(playlist.getCurrentItem());
          }

          if (text.length() == 0) {
            text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              Audio203130.this, audioService.getClass());

          startService(intent);
        }
        break;

      // The list position and state are saved before expanding so refreshTrackList can scroll back
      // to the same row.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        break;

      // The shuffle items set the mode without a toast and report unhandled.
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        consumed = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        consumed = false;
        break;

      // Repeat items act only when a playlist exists; without one they report unhandled.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          consumed = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          consumed = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          consumed = false;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(Audio203130.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      default:
        consumed = false;
        break;
    }

    return consumed || super.onOptionsItemSelected(item);
  }


  /**
   * Saves list position and playback state on every pause so refreshTrackList can restore the
   * scroll after a reload.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistState();
    retainingInstance = false;
  }


  /**
   * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the metadata lookup for
   * pendingTrack.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled only while showingTrackInfo is set, which showTrackInfo sets just before
    // showing it.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;

        // A missing title shows the track_has_no_title string.
        titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        artistLine = trackInfoView.findViewById(R.id.artist_line);
        artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

        // Artist, album, year, stream details and description each hide their heading, line and
        // text when the value is null or empty, and show them otherwise.
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        albumHeading = trackInfoView.findViewById(R.id.album_heading);
        albumLine = trackInfoView.findViewById(R.id.album_line);
        albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        yearHeading = trackInfoView.findViewById(R.id.year_heading);
        yearLine = trackInfoView.findViewById(R.id.year_line);
        yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        descriptionLine = trackInfoView.findViewById(R.id.description_line);
        descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The saved scroll is reapplied only when the description section is shown.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Posting defers the scroll until the scroll view has run its current pass, so the
              // offset lands on laid-out content.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3) {
      // Reads pendingTrack; an earlier cancel or a finished lookup leaves it null and takes the
      // branch at the end.
      AudioItem track = pendingTrack;

      if (track != null) {
        boolean isLive = track.source.isLive();

        if (isLive) {
          // A live stream whose uri differs from lastErrorPage gets a stream metadata lookup; a
          // repeat of lastErrorPage goes straight to showTrackInfo with empty stream details.
          if (isNewErrorPage(track.uri)) {
            final AudioItem pendingItem = track;

            pendingTrack = track;

            // The helper records an unsupported stream so isNewErrorPage turns down the next
            // lookup for the same uri.
            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio203130PlaylistCallback(this, pendingItem));

            metadataTask = streamTask;
            streamTask.execute(new String[] { track.uri });
          } else {
            showTrackInfo(track, ShoutcastInfo.empty());
          }
        } else {
          // Non-live items use the asset lookup when packaged as assets and the file lookup
          // otherwise; both report to the same callback.
          final AudioItem pendingItem = track;

          pendingTrack = track;

          InfoCallback listener = new Audio203130InfoCallback(this, pendingItem);

          if (track.isAsset()) {
            String filePath;
            AssetInfoTask assetTask = new AssetInfoTask(listener);

            metadataTask = assetTask;

            try {
              filePath = track.uri;

              // Asset paths are relative to the playlist folder: folder "audio" and uri "a.mp3"
              // open "audio/a.mp3"; a null or empty folder leaves the uri as is.
              String folder = playlist != null ? playlist.folder : null;

              if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + filePath;
              }

              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
            } catch (IOException exception) {
              exception.printStackTrace();
              metadataTask = null;
              pendingTrack = null;

              if (handler != null) {
                handler.post(new Audio203130TrackInfoRunnable(this, pendingItem));
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(listener);

            metadataTask = fileTask;
            fileTask.execute(new String[] { track.uri });
          }
        }
      } else {
        if (handler != null) {
          // With no pending track there is nothing to fetch, so dialog 3 is removed on the next
          // pass of the message loop, with a toast.
          handler.post(new Audio203130ErrorRunnable(this));
        }
      }
    }
  }


  // Update the menu before it is displayed to ensure that the correct state is indicated

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes each time the menu opens, since the
    // modes can change through the buttons.
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id;

        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }

        MenuItem submenuItem = submenu.findItem(id);

        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }

    // Any repeat mode not listed checks the OFF entry.
    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;

        switch (mode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          default:
            id = R.id.repeat_mode_off;
            break;
        }

        MenuItem submenuItem = submenu.findItem(id);

        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Records the request, then makes sure storage permission is held before the ringtone service
   * runs; without it the request waits for onRequestPermissionsResult.
   */
  private void setWithStoragePermission(int requestCode, int indexToPlay) {
    pendingRequestCode = requestCode;
    pendingRequestArg = indexToPlay;

    // The ringtone kind doubles as the permission request code, so onRequestPermissionsResult can
    // tell which type to set.
    if (ContextCompat.checkSelfPermission(Audio203130.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When Android advises a rationale, a confirm dialog comes first; OK asks for the permission
      // and Cancel or dismissal clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio203130.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode equals requestCode here because it was set at the top of this
                // method.
                ActivityCompat.requestPermissions(Audio203130.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface arg0) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      } else {
        // No rationale needed, so the permission is requested at once.
        ActivityCompat.requestPermissions(Audio203130.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Already granted: the ringtone job starts now and the pending request is cleared.
      switch (requestCode) {
        case 1:
          startSetRingtone(indexToPlay, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          startSetRingtone(indexToPlay, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          startSetRingtone(indexToPlay, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }


  /**
   * Empty results, as when the request is interrupted, start nothing; the pending request is
   * cleared afterwards for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    switch (requestCode) {
      case 1:
        // The index comes from pendingRequestArg because the permission callback carries no track
        // position.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }


  // Ask the user to allow this app to modify device System Settings values

  private void requestWriteSettingsPermission(int requestCode, int indexToPlay) {
    // Stores the request so onActivityResult can resume it, then asks for confirmation before
    // opening the system write-settings screen.
    pendingRequestCode = requestCode;
    pendingRequestArg = indexToPlay;

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(message, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int choice) {
        switch (choice) {
          case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

              // The settings screen is opened for this package, and its result comes back under
              // request code 50.
              intent.setData(Uri.parse("package:com.VelvoRo.DiscoDangdutOffline"));
              startActivityForResult(intent, 50);
            }
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface arg0) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }


  /**
   * Both buttons share one listener, which tells them apart by the choice argument; back or
   * tap-outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
      DialogInterface.OnCancelListener cancelCallback) {
    Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create();

    dialog.show();
  }


  /**
   * Back from the background with an expandable list, the ads are reset and the manager's status
   * picks the next step: EXPANDED expands again, SAVED reloads with a one-day max age, and other
   * statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Audio203130_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist((long)(24 * 60 * 60 * 1000)); // milliseconds
      }
    }
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  @Override
  protected void onResume() {
    super.onResume();
  }


  /**
   * Marks that a configuration change is retaining the instance; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Writes every field onCreate restores, plus the pending track so a running lookup can start
   * again.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    View scrollView;

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    outState.putString("LastBad7Html", lastErrorPage);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view only while it is open; otherwise the
    // last stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }


  /**
   * Binds both services, registers the three receivers once, and refreshes the seek bar; onStop
   * undoes each step.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding is set before bindService so a second onStart, or playTrackAt, does not bind
    // twice before onServiceConnected runs.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent startIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.audio.action.START", null,
          Audio203130.this, AudioService.class);

      startIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // cacheBound takes bindService's result, so a failed bind is retried on the next start.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null, and onStop unregisters them and sets them to null, so
    // each is registered once per visible period.
    if (audioReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // If the service is not bound yet this just disables the seek bar; onServiceConnected calls it
    // again once bound.
    updateSeekBar();
  }


  /**
   * Saves the playlist, cancels the cache scan, unbinds the services, unregisters receivers and
   * drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // The save is skipped while the manager is saving or expanding, since that work produces its
    // own result.
    if (playlistExpandable && !Audio203130_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unbinding covers a bind still in progress as well as a completed one.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing the title view makes updateSeekBar set the service's title again on the next start,
    // because it sets the title only when this view is null.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();

    // The blink restarts from onServiceConnected after the next start.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }


  /**
   * A background of -1 means no swatch color, so the control bar keeps its color and only the icon
   * tints are recomputed.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int headingColor) {
    if (backgroundColor != -1) {
      LinearLayout controls;

      toolbarColor = backgroundColor;
      controls = (LinearLayout)findViewById(R.id.music_controls);

      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(headingColor);
  }


  /**
   * Sets activeColor from the given color, or from the toolbar theme when it is -1, sets
   * inactiveColor to a dimmed form of it, and tints every control.
   */
  private void applyToolbarColor(int color) {
    ImageView buttonIcon;
    TextView text;

    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.themeColor(ThemeUtils.themeContext(this, toolbarTheme));
      }
    } else {
      activeColor = color;
    }

    // inactiveColor equals activeColor unless a toolbar theme is found to dim it.
    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.dimmedColor(ThemeUtils.themeContext(this, toolbarTheme),
          activeColor);
    }

    buttonIcon = (ImageView)findViewById(R.id.play);

    if (buttonIcon != null) {
      buttonIcon.setColorFilter(activeColor, Mode.SRC_IN);
    }

    buttonIcon = (ImageView)findViewById(R.id.pause);

    if (buttonIcon != null) {
      buttonIcon.setColorFilter(activeColor, Mode.SRC_IN);
    }

    text = (TextView)findViewById(R.id.track_title);

    if (text != null) {
      text.setTextColor(activeColor);
    }

    text = (TextView)findViewById(R.id.time_current);

    if (text != null) {
      text.setTextColor(activeColor);
    }

    buttonIcon = (ImageView)findViewById(R.id.prev);

    if (buttonIcon != null) {
      buttonIcon.setColorFilter(activeColor, Mode.SRC_IN);
    }

    buttonIcon = (ImageView)findViewById(R.id.next);

    if (buttonIcon != null) {
      buttonIcon.setColorFilter(activeColor, Mode.SRC_IN);
    }

    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
    // apply the active tint when a mode is on.
    buttonIcon = (ImageView)findViewById(R.id.indicator_shuffle);

    if (buttonIcon != null) {
      buttonIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
    }

    buttonIcon = (ImageView)findViewById(R.id.indicator_repeat);

    if (buttonIcon != null) {
      buttonIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
    }

    text = (TextView)findViewById(R.id.time_total);

    if (text != null) {
      text.setTextColor(activeColor);
    }
  }


  @Override
  protected void onUserLeaveHint() {
  }


  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }


  /**
   * Without the menu item the spinner cannot be shown yet, so progressPending asks
   * onCreateOptionsMenu to show it later.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }


  /**
   * progressPending is cleared even when no menu item exists, so a finished job does not leave a
   * spinner queued.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    progressPending = false;
  }


  /**
   * Asks the manager service to read the saved JSON playlist if it is younger than maxAge; the
   * reply comes back as a LOADED or NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.LOAD",
        null, this, Audio203130_PlaylistManager.class);

    loadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME",
        "Audio203130_playlist.json");
    loadIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }


  /**
   * Hands the manager a playlist carrying id, origin, modes and owner through its static setter,
   * passes the resource arrays as extras, and asks it to save the result.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio203130_PlaylistManager.class);

    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.id = "Audio203130" + "/" + "playlist" + "_678409_495624_203130";
    builder.origin = PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = this.getClass().getName();
    // The static setter runs before startService so the service finds the playlist when it handles
    // the intent.
    Audio203130_PlaylistManager.setPlaylist(builder.build());

    expandIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio203130_track_files);
    expandIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio203130_track_titles);
    expandIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio203130_track_descriptions);
    expandIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio203130_track_types);
    expandIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME",
        "Audio203130_playlist.json");
    expandIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshProgress();
  }


  /**
   * Passes the current list to the manager through the static setter, then starts the save;
   * PLAYLIST_SAVED is received but not acted on.
   */
  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.action.SAVE",
        null, this, Audio203130_PlaylistManager.class);

    saveIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME",
        "Audio203130_playlist.json");
    Audio203130_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }


  /**
   * Stores the first fully visible row together with the playlist's playback state and current
   * index in the activity's private preferences.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      // No fully visible row, as with an empty list, stores 0.
      if (firstVisibleIndex == RecyclerView.NO_POSITION) {
        firstVisibleIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }


  // The finished lookup is cleared, its item dropped and the dialog's scroll reset; the labels are
  // filled when dialog 2 is prepared.

  void resetTrackInfo() {
    metadataTask = null;
  }


  void prepareTrackInfo() {
    pendingTrack = null;
  }


  void applyTrackInfoLabels() {
    trackInfoScrollY = 0;
  }


  // Starts the cache scan once both the playlist and the cache service are there.

  private void startCacheSync() {
    // Both the cache-service connection and refreshTrackList call this, so the scan starts once
    // both the playlist and the service exist. The field is not reset when the task finishes, so
    // later calls do nothing until onStop cancels it and sets it to null.
    if (cacheSyncTask == null && playlist != null && cacheService != null) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }


  /**
   * Clears the lookup state at once, then posts the work that closes the progress dialog, composes
   * the info text and shows dialog 2.
   */
  void showTrackInfo(AudioItem track, ShoutcastInfo metadata) {
    final AudioItem pendingItem = track;
    final ShoutcastInfo shoutcastInfo = metadata;

    metadataTask = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {

        public final void run() {
          // Removing dialog 3 rather than dismissing it means the next lookup builds a new
          // progress dialog.
          removeDialog(3);

          String eol = System.getProperty("line.separator");

          // ShoutcastInfo.empty() is compared by reference, so only that very instance counts as
          // having no stream details.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if (shoutcastInfo.getStreamName().length() > 0) {
              trackInfoTitle = pendingItem.title + eol + eol + shoutcastInfo.getStreamName();
            } else {
              trackInfoTitle = pendingItem.title;
            }

            // Joins the online or offline status, the current and unique listeners, the peak, the
            // maximum and the bitrate, one per line.
            trackInfoShoutcast = (shoutcastInfo.online != 0?
                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                eol +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                shoutcastInfo.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are cleared so details from an earlier track are not shown.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;
          trackInfoScrollY = 0;
          // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills the
          // labels only while it is set.
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorPage(pendingItem.uri);
        }
      });
    }
  }


  /**
   * Checks external storage, the track index, live status and phone support, then passes the item,
   * folder and type to SetRingtoneService; each failed check shows its own toast.
   */
  private void startSetRingtone(int index, int ringtoneType) {
    boolean haveExternalStorage;

    // Setting a sound needs external storage to be mounted.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      haveExternalStorage = true;
    } else {
      haveExternalStorage = false;
    }

    if (haveExternalStorage) {
      AudioItem playlistItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          playlistItem = playlist.getItem(index);
        }

        if (playlistItem != null) {
          // A live stream cannot become a ringtone, notification or alarm sound.
          if (playlistItem.source.isLive()) {
            Toast.makeText(Audio203130.this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio203130.this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // The playlist folder goes with the item so the service can find the audio file.
            Intent setRingtoneIntent = new Intent(Audio203130.this, SetRingtoneService.class);

            setRingtoneIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_ITEM",
                playlistItem);
            setRingtoneIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(Audio203130.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio203130.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio203130.this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Starts the cache scan, creates the adapter on the first call or gives the existing one the new
   * list, then scrolls back to the saved row.
   */
  private void refreshTrackList() {
    startCacheSync();

    if (trackList != null) {
      int position = 0;

      // Update the track list view

      if (trackList.getAdapter() == null) {
        trackList.setAdapter(new AudioListAdapter(Audio203130.this, this, Audio203130.this,
            playlist, R.layout.audio_list_row_audio203130));
      } else {
        AudioListAdapter audioListAdapter = (AudioListAdapter)trackList.getAdapter();

        if (audioListAdapter != null) {
          audioListAdapter.setPlaylist(playlist);
        }
      }

      // Restore the track list position

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        // The row comes from the "listIndex" value written by savePlaylistState, 0 if none.
        position = preferences.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(position);
        }
      }

      // Start track playback if we just refreshed the playlist

      if (refreshPending && playlist != null && audioService != null) {
        // After a refresh, track 0 plays only if the service is preparing or is paused on another
        // list.
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(0);
        }

        refreshPending = false;
      }
    }
  }


  /**
   * Makes a track current locally, hands the list to the service and sends a play intent for its
   * index; it binds first if the service is not bound yet.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // The adapter is used without a null check on trackList, which onCreate sets.
    RecyclerView.Adapter rvAdapter = trackList.getAdapter();
    AudioListAdapter audioListAdapter = (AudioListAdapter)rvAdapter;
    AudioItem playlistItem = null;

    if (audioListAdapter != null) {
      // The item is read through the adapter, so the adapter must hold the same list for the index
      // to point at the same track.
      playlistItem = (AudioItem)audioListAdapter.getItem(index);
    }

    if (playlistItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio203130.this,
          audioService.getClass());

      // The service is told the index, not the item, which is why setPlaylist runs just before.
      startIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", index);
      startService(startIntent);
      // Dropping the cached title view lets updateSeekBar set the new track's title.
      trackTitleView = null;

      // Binding with the start intent covers the case where the play intent arrives before onStart
      // has bound.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }


  /**
   * Looks up the seek bar again on each call, since onStop drops it; it enables the bar only while
   * the service holds this list.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // The bar's maximum is the service duration, so progress values are in the same unit as
          // getPosition.
          seekBar.setMax(audioService.getDuration());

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

          // Starts the one-second update loop only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener is set anew each time the bar is enabled.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // User drags seek only when the service plays this list; otherwise only the label
            // changes.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormat.format(progress));
            }
          }


          public final void onStartTrackingTouch(SeekBar seekBar) {}


          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Buttons follow the service state each time the bar is refreshed.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // A disabled bar keeps its last progress.
        seekBar.setEnabled(false);
      }
    }
  }


  // The BroadcastReceiver that receives broadcasts from the audio service

  public class AudioServiceReceiver
      extends BroadcastReceiver {

    /**
     * Updates the controls from audio service broadcasts, but only while the service holds this
     * activity's list.
     */
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();

      // Broadcasts about another screen's playlist are ignored here.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = data.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATE");
        data.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);

        // The state name from the extra must match a PlaybackState constant for valueOf to
        // succeed.
        switch (PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button, stops any blinking and resets the
          // time to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }

            updatePlayPauseButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;

          // Playing refreshes the whole bar, which also restarts the one-second updates.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused starts blinking the current time; Preparing, Playing and Stopped stop it and
          // leave the time visible.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          // Stopped resets the bar and time, shows play, and blanks the title unless it is the
          // no_track placeholder.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // The list redraws after every state change so row markers follow the service.
        RecyclerView.Adapter rvAdapter = trackList.getAdapter();

        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no_track placeholder; a non-empty text that arrives while stopped
        // is blanked unless the current title is that placeholder.
        String title = data.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.NOW_PLAYING_TEXT");

        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }

        setTrackTitle(title);
      } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0.
          int position = data.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR".equals(action)) {
        // Errors replace the title line.
        String errorMessage = data.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }


  // BroadcastReceiver that receives broadcasts from the audio cache service

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {

    public void onReceive(Context context, Intent data) {
    }
  }


  // The BroadcastReceiver that receives broadcasts from the PlaylistManager service

  public class PlaylistManagerReceiver
      extends BroadcastReceiver {

    /**
     * Applies manager results: a loaded or expanded list replaces the local one and goes to the
     * service, a missing saved list starts an expansion, and an expansion error ends the spinner.
     */
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();

      if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist loadedPlaylist;
        // startIfPaused is true when the service holds no list or the same list. For example, no
        // service gives false; a service holding a different list gives false; a service with a
        // null playlist gives true.
        boolean startIfPaused = true;

        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          startIfPaused = false;
        }

        // Modes are read from preferences before adoption so the loaded list takes the user's
        // choice over what the file carried.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        loadedPlaylist = Audio203130_PlaylistManager.getPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaying must run after the local field is replaced, so it compares the
          // service list against the new list and keeps the playing track.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is written back at once, which renews the saved file.
          savePlaylistFile();

          // When allowed, the service takes the new list so its indexes match the rows.
          if (startIfPaused) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // A service paused on this list gets the blinking time restored after the reload.
          if (audioService != null && isCurrentPlaylistPlaying() &&
              audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // With no usable saved list, the playlist is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same adoption as the loaded case, except that no save is started here, because
        // expandPlaylist already asks the manager to save after expanding.
        Playlist loadedPlaylist;
        boolean startIfPaused = true;

        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          startIfPaused = false;
        }

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        loadedPlaylist = Audio203130_PlaylistManager.getPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (startIfPaused) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner ends even when no list came back.
        hideRefreshProgress();
      } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.VelvoRo.DiscoDangdutOffline.Audio203130.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName;

        // Only ERROR_EXPANDING needs handling, since it is the one job that shows a spinner.
        statusName = data.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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


  // BroadcastReceiver that receives broadcasts from the set ringtone service

  public class SetRingtoneReceiver
      extends BroadcastReceiver {

    public void onReceive(Context context, Intent data) {
      String action = data.getAction();

      if ("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }


  // AsyncTask that makes sure the state of saved AudioItem objects is synchronized with
  // the files cached on the device.

  final class CacheSyncTask
      extends AsyncTask {

    /**
     * Must be set before execute; startCacheSync sets it.
     */
    Audio203130 activity;


    /**
     * Runs in the background over every playlist item, bringing the cache service's entries in
     * line with the files on disk and with what the audio service is playing; returns true if
     * anything changed.
     */
    protected final Object doInBackground(Object[] parameters) {
      boolean updateForPlayingTrack;
      boolean updateUi = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // Policy flags are read once, so changing them during a scan has no effect until the next
        // one.
        boolean autoDeleteEnabled = CachePolicy.isAutoDeleteEnabled();
        boolean requeueEnabled = CachePolicy.isRequeueEnabled();

        if (activity.audioService != null) {
          // Playing-state updates apply only when the service holds this list; otherwise
          // AudioItem.empty() is used as the playing item to compare against.
          updateForPlayingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          AudioItem playingItem;

          if (updateForPlayingTrack) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }

          int playlistSize = activity.playlist.size();

          updateUi = false;

          // Cancellation is checked on each item, so onStop's cancel ends the loop early.
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);

            if (playlistItem != null) {
              String uri = playlistItem.uri;
              boolean isPlayingItem = playlistItem.isSameTrack(playingItem);

              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                boolean deleteItem = false;

                // A complete entry keeps its complete flag only when auto-delete is enabled and
                // its cached file exists on disk; in every other case it is set incomplete and the
                // list is marked for redraw.
                if (cacheItem.complete && autoDeleteEnabled) {
                  if (activity.cacheService != null && uri != null && uri.length() > 0) {
                    deleteItem = (new File(activity.cacheService.getFilePath(uri))).exists();
                  }
                }

                if (cacheItem.complete && !deleteItem) {
                  activity.cacheService.setComplete(uri, false);
                  updateUi = true;
                }

                CacheState cacheState = cacheItem.state;

                // With requeue enabled, a QUEUED entry starts downloading again if it is
                // downloadable and not live.
                if (requeueEnabled && cacheState == CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                    activity.cacheService.download(playlistItem.uri, false, false);
                  }
                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark left on an item that is not the service's current
                  // one is reset to STOPPED.
                  if (!updateForPlayingTrack || !isPlayingItem) {
                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                    updateUi = true;
                  }
                }
              }

              // The current item's status is set from the service whether or not the cache already
              // holds it: STREAMING or PLAYING while playing, PAUSED while paused, and unchanged
              // otherwise.
              if (updateForPlayingTrack && isPlayingItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                    updateUi = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                    updateUi = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  updateUi = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the completeness pass runs; no status changes are
          // made.
          int playlistSize = activity.playlist.size();
          updateUi = false;

          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);

            if (playlistItem != null) {
              String uri = playlistItem.uri;

              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                boolean deleteItem = false;

                if (cacheItem.complete && autoDeleteEnabled) {
                  if (activity.cacheService != null && uri != null && uri.length() > 0) {
                    deleteItem = (new File(activity.cacheService.getFilePath(uri))).exists();
                  }
                }

                if (cacheItem.complete && !deleteItem) {
                  activity.cacheService.setComplete(uri, false);
                  updateUi = true;
                }
              }
            }
          }
        }
      }

      // The Boolean result tells onPostExecute whether a redraw is needed.
      return updateUi;
    }


    protected final void onCancelled() {
    }


    /**
     * Runs on the main thread after the scan and redraws the list when the scan changed something
     * and was not cancelled.
     */
    protected final void onPostExecute(Object result) {
      boolean updated = ((Boolean)result).booleanValue();

      if (!isCancelled() && updated && activity.trackList != null) {
        RecyclerView.Adapter rvAdapter = activity.trackList.getAdapter();

        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
