/*
 * Shows an audio playlist in a RecyclerView above a control bar, and drives playback by sending
 * intents to a bound AudioService while its broadcasts update the seek bar, title and play/pause
 * buttons. The playlist is either built at once from the Audio203134 resource arrays or, when
 * those arrays are expandable, loaded, expanded and saved through Audio203134_PlaylistManager,
 * whose broadcasts replace the playlist field and re-sync the service. A second bound
 * AudioCacheService handles downloads and per-track cache state, which CacheCheckTask reconciles
 * on a background thread. Track context menus lead to setting a ringtone, notification or alarm
 * sound after a write-settings and storage permission chain, to sharing, and to a track info
 * dialog filled by metadata tasks. Services and receivers are bound and registered in onStart and
 * released in onStop, so service-dependent paths check for null first.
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
import android.content.SharedPreferences.Editor;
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

import java.io.File;
import java.io.IOException;

// TODO: Do we need to do anything more about blinkTimer when we're restored?
public class Audio203134 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; it is only consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * The adapter is attached lazily by refreshPlaylistView, so getAdapter() can return null until
	 * a playlist exists, and callers check for that.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Cleared in onCreate; when true, the next service connection or playlist refresh starts the
	 * first track and clears the flag again.
	 */
	private boolean needsPlaybackSync;
	
	/**
	 * Null until the playlist is built or arrives by broadcast from the playlist manager.
	 * onServiceConnected may swap it for the service's own instance when both hold the same
	 * tracks, so their current index and state stay shared.
	 */
	private Playlist playlist;
	
	/**
	 * -1 means the name has not been resolved; onCreate looks it up once through AppNames.
	 */
	int appNameId = -1;
	
	// Permission request code (1 = ringtone, 2 = notification, 3 = alarm) and the track it applies to
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Only a default: onStart overwrites it from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Last text put in the track title. It is saved with the instance state and restored in
	 * onCreate, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * textColor tints the controls and the shuffle and repeat icons when their mode is on;
	 * indicatorColor tints those two icons when off.
	 */
	private int textColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	/**
	 * Null until playerConnection connects, and cleared again in onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True between bindService and the connection callback, so a second onStart does not bind
	 * twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioCacheService cacheService;
	private CacheConnection cacheHandle;
	/**
	 * Holds bindService's return value, so a failed bind stays false and the next onStart tries
	 * again; the connection callback then sets it true.
	 */
	private boolean cacheServiceBound;
	/**
	 * At most one check runs at a time; onStop cancels and clears it so startCacheCheck can start
	 * a fresh one.
	 */
	private CacheCheckTask cacheCheckTask;
	
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * View inflated for dialog 2; kept so onPrepareDialog can fill its labels and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, restored after recreation and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These label texts are saved and restored so dialog 2 can be rebuilt after recreation; a null
	 * or empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is up; its OK button and its cancel listener both clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Metadata lookup running behind progress dialog 3; cancelled when that dialog is cancelled
	 * and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Item whose info is being fetched; parcelled into the saved state so a lookup in progress can
	 * be resumed after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Compared by shouldRefreshMetadata; volatile, so a write made on one thread is seen by reads
	 * on another.
	 */
	volatile String lastBadHtml;

	/**
	 * When true the playlist goes through the playlist manager: onStop saves it and onRestart
	 * reloads or expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set true when the activity hands out a non-configuration instance, and back to false on
	 * every pause.
	 */
	private boolean retainingInstance;

	/**
	 * Each flag gates both adding the matching context menu item and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareInActionBar = true;

	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Null when the refresh item was removed or the menu is not yet created.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Flipped by each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkState = false;
	
	/**
	 * Created with the activity, so it posts to the thread that created it; used to run dialog
	 * work there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// onUserLeaveHint is not called if something other than the Home or Recent
	// buttons is pressed, so if you go to Settings, onUserLeaveHint is NOT called
	// (as opposed to hitting the Power button or HOME or the Recents button)
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		// Determine enable/disable for Action Bar Up button
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int wordColor) {
		// -1 means no swatch color was found, so the control bar keeps its layout background and
		// only the text colors are applied.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			
			LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(wordColor);
	}
	
	/**
	 * Computes textColor and indicatorColor, then tints each control present in the layout. With
	 * wordColor -1, as onCreate passes, the text color comes from the toolbar theme;
	 * onToolbarSwatchReady may later pass an explicit color and repaint everything.
	 */
	private void applyThemeColors(int wordColor) {
		// -1 means: take the text color from the toolbar theme
		if (wordColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.textColor = ThemeUtils.themeColor(ThemeUtils.themeContext(this, toolbarThemeId));
			}
		} else {
			this.textColor = wordColor;
		}

		// Starts equal to textColor, so without a toolbar theme the off indicators look the same
		// as the on ones.
		this.indicatorColor = this.textColor;

		// The toolbar theme is resolved again here, independent of which branch set textColor, so
		// the dimmed indicator color follows any explicit wordColor.
		int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.indicatorColor = ThemeUtils.dimmedColor(ThemeUtils.themeContext(this, toolbarThemeId), this.textColor);
		}

		// Every view is looked up by id and skipped when missing, so layouts without some controls
		// still work.
		ImageView button;
		button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.textColor, Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.textColor, Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.textColor, Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.textColor, Mode.SRC_IN);
		}
		// Shuffle and repeat start dimmed here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to textColor when a mode is on.
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.indicatorColor, Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.indicatorColor, Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio203134_activity_title);
		
		// The control bar is a ViewStub replaced by the music_controls layout; setInflatedId(-1)
		// (View.NO_ID) leaves the inflated root with its own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are fetched only when their field is null, then routed to onClick.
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
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip
		// relayouts of itself.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNames.nameIdFor(this);
		}
		
		// These flags pick the max age passed to loadPlaylist: 0 when dialog 2 was showing or a
		// lookup was pending before recreation, otherwise 86400000 ms (24 hours).
		boolean showedTrackInfoBefore = false;
		boolean isGettingMetadata = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (this.showingTrackInfo) {
				showedTrackInfoBefore = true;
			}
			// Each key here must match the one written in onSaveInstanceState, including
			// "LastBad7Html".
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				isGettingMetadata = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Puts the saved title back before the service connects, so it does not go blank after
			// a rotation.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}
			
			this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		this.needsPlaybackSync = false;
		// When the playlist manager is idle, an expandable playlist is requested by LOAD and
		// arrives through PlaylistManagerReceiver, while a plain one is built right here. When the
		// manager is busy, its pending broadcast delivers the playlist instead.
		if (!Audio203134_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203134_track_types, R.array.Audio203134_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				loadPlaylist(showedTrackInfoBefore || isGettingMetadata ? 0L : 86400000L);
			} else {
				// Built with the same id, modes and owner name that expandPlaylist uses;
				// refreshPlaylistView then attaches the adapter and starts the cache check.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio203134/playlist_678409_495624_203134";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withResources(this, R.array.Audio203134_track_files, R.array.Audio203134_track_titles,
						R.array.Audio203134_track_descriptions, R.array.Audio203134_track_types);
				tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerName = getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// With saved state, playlistExpandable and refreshNeeded were already restored above,
			// so they are only computed on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203134_track_types, R.array.Audio203134_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio203134_PlaylistManager.isExpanding(this)) {
				// Shown now or, before the menu exists, deferred through refreshProgressPending.
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, ll);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Initial colors come from the toolbar theme; onToolbarSwatchReady may override them
		// later.
		applyThemeColors(-1);
	}
	
	/**
	 * True only for a non-null value that differs from lastBadHtml. Example: onPrepareDialog
	 * passes a stream's uri; if that uri equals lastBadHtml, no StreamMetadataTask starts and an
	 * empty ShoutcastInfo is shown.
	 */
	private boolean shouldRefreshMetadata(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {  // binding can take a little time, and we don't want to get called twice
			serviceBinding = true;
			// The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent audioIntent = new Intent("com.VelvoRo.DiscoDangdutOffline.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so it is registered once per start and stop cycle.
		if (audioServiceReceiver == null) {
			// The five audio service broadcasts that AudioServiceReceiver handles.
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
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// The playlist manager's outcomes for load, save and expand, plus its error broadcast.
			IntentFilter filter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The service is usually not connected yet, so this disables the seek bar;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. If the permission was granted, the chain continues to the storage step with the
		// saved sound type and track; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of the set-as-sound chain. The sound type and track are stored first so the
	 * asynchronous permission result can find them. The request code (1 ringtone, 2 notification,
	 * 3 alarm) doubles as the permission request code, so onRequestPermissionsResult knows which
	 * sound to set.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {  // if the user has denied the permission in the past
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission again
								ActivityCompat.requestPermissions(Audio203134.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				// Yes/No dialog
				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);

			} else {  // No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {  // Permission has already been granted
			// Already granted: the sound is set at once; codes other than 1 to 3 do nothing, and
			// the pending request is cleared either way.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * touching outside reaches only the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder easyAlertDialogBuilder = new AlertDialog.Builder(this);

		// Yes/No dialog
		easyAlertDialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// For codes 1 to 3 the sound is set for the stored track only if the first result is a
		// grant; an empty array means the request was cancelled. The pending fields are cleared
		// after every code, including those passed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Localized name used in error toasts; throws IllegalArgumentException for any type other than
	 * the three RingtoneManager types setAsSound receives.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundTypeName;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from onCreateTrackMenu carry the track index as item id and the action as group
		// id; an id of -1 goes to super.
		int track = item.getItemId();
		boolean handled = true;

		if (track != -1) {
			switch (item.getGroupId()) {
				// With write-settings access the chain goes straight to the storage permission;
				// without it, the user is first sent to the settings screen and the chain resumes
				// in onActivityResult.
				case 1:  // Set as Ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, track);
						} else {
							requestWriteSettingsPermission(1, track);
						}
					}
					break;
				case 2:  // Set as Notification
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, track);
						} else {
							requestWriteSettingsPermission(2, track);
						}
					}
					break;
				case 3:  // Set as Alarm
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, track);
						} else {
							requestWriteSettingsPermission(3, track);
						}
					}
					break;
				// Uses buildListeningText; when it yields nothing, the listening_to string with
				// the app name is shared instead.
				case 4:  // Share
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(track);
							if (audioItem != null) {
								String listeningToText = buildListeningText(audioItem);
								if (listeningToText.length() == 0) {
									listeningToText = getString(R.string.listening_to, AppNames.getName(this, this.appNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:  // Track Info
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(track);
						if (audioItem != null) {
							audioItem.source.isLive();
							// Only the item is stored here; showing progress dialog 3 makes
							// onPrepareDialog start the lookup.
							this.pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Only downloadable, non-live items. The bound cache service is called directly
				// when present; otherwise a DOWNLOAD intent carrying the uri and AUTOPLAY true
				// starts AudioCacheService.
				case 11:  // Download and play
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:  // Download only
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:  // Cancel download
					// Cancelling needs the bound cache service; without it this does nothing.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(track);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the chosen track through playTrackAt.
				case 14:  // Start Playlist at this Track
					playTrackAt(track);
					break;
				case 15:  // Play Track
					playTrackAt(track);
					break;
				case 16:  // Pause Track
					// Acts only when the service is playing this playlist and the chosen track is
					// its current one; any other track is ignored.
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(track)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:  // Stop Track
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(track)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:  // Start Track Over
					// The service seeks to 0 only for the current track of this playlist, while
					// the cache entry for the track's uri is set to 0 through setItemIndex
					// regardless; the rows are refreshed if either happened.
					if (this.audioService != null && this.playlist != null) {
						boolean seek = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(track)) {  // is this the current track?
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							seek = true;
						}
						if (this.cacheService != null) {
							this.cacheService.setItemIndex(this.playlist.getUri(track), 0);
							seek = true;
						}
						if (seek) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Uses the bound cache service when present, otherwise a DELETE intent with the
				// track's uri.
				case 19:  // Delete downloaded file
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(track);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.VelvoRo.DiscoDangdutOffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * With the menu item present, its action view becomes an indeterminate spinner; without it the
	 * request is remembered so onCreateOptionsMenu can show it once the item exists.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.refreshProgressPending = false;
		} else {
			this.refreshProgressPending = true;
		}
	}

	/**
	 * Clearing the action view restores the refresh icon; the pending flag is cleared either way
	 * so a later menu creation shows no spinner.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshProgressPending = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			// Skipped while the manager is saving or expanding; expandPlaylist already asks for a
			// save after expanding.
			if (!Audio203134_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (this.cacheCheckTask != null) {
			this.cacheCheckTask.cancel(true);
			this.cacheCheckTask = null;
		}
		if (this.cacheServiceBound) {
			unbindService(cacheConnection);
			this.cacheServiceBound = false;
		}
		// Unbinds even when only a bind is in progress, since bindService was already called for
		// that connection.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are dropped so updateSeekBar and setTrackTitleText fetch them again;
		// currentTimeView is kept so stopTimeBlink below can make it visible.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
		// The blink restarts from onServiceConnected after the next start.
		stopTimeBlink();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lookup is cancelled and its item cleared so neither outlives the activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// List position and playback state are written on every pause, so refreshPlaylistView can
		// scroll back later.
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Put only when non-null, so a later restore reads null and starts no lookup.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo) {
	        if (this.trackInfoView != null) {
	            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
		        	this.trackInfoScrollY = scrollView.getScrollY();
		        	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	    		}
	        }
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so the answer is true; from
	 * M on it is Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * True unless the TelephonyManager reports PHONE_TYPE_NONE, and also true when no manager is
	 * returned. It hides the ringtone menu item and blocks ringtones on devices without a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * First step of the set-as-sound chain when write-settings access is missing. OK opens
	 * ACTION_MANAGE_WRITE_SETTINGS with request code 50; any other button, back or cancel drops
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// The permission is toggled by the user on the system settings screen
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" uri makes the settings screen open on this app's own
						// toggle.
						i.setData(Uri.parse("package:com.VelvoRo.DiscoDangdutOffline"));
						startActivityForResult(i, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		// Yes/No dialog
		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the service this playlist and starts it at the playlist's current
				// index, or 0 without a playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to it; otherwise
				// only the local current index moves and the rows are refreshed, so the next Play
				// starts from there.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, not the
				// playlist field.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each.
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
			}
		}
	}

	private void savePlaybackState(){
		if (this.layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible (-1); with a
			// playlist, its playback state name and current index are saved too. commit writes
			// synchronously, and refreshPlaylistView reads listIndex back.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to read the JSON file, passing the maximum age in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent ready = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.LOAD", null, this, Audio203134_PlaylistManager.class);
		ready.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203134_playlist.json");
		ready.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(ready);
	}

	private void savePlaylist() {
		Intent ready = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.SAVE", null, this, Audio203134_PlaylistManager.class);
		ready.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203134_playlist.json");
		// The intent carries only the file name, so the playlist is handed over through the
		// manager's static setter before the service starts.
		Audio203134_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(ready);
	}

	/**
	 * Hands the manager an empty playlist with the same id, modes and owner as onCreate, plus the
	 * four resource array ids, and asks it to save once it has expanded. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which hide the spinner shown
	 * here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203134_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio203134/playlist_678409_495624_203134";
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerName = getClass().getName();
		Audio203134_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expand.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203134_track_files);
		expand.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203134_track_titles);
		expand.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203134_track_descriptions);
		expand.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203134_track_types);
		expand.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.FILENAME", "Audio203134_playlist.json");
		expand.putExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		showRefreshProgress();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog; OK and cancel
			// both clear showingTrackInfo.
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(this.trackInfoView)
     		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
     		            @Override
     		            public void onClick(DialogInterface dialog, int btn) {
     		       			Audio203134.this.showingTrackInfo = false;
     		            }
     		        })
     		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
     		           	@Override
     					public void onCancel(DialogInterface dialog) {
     		       			Audio203134.this.showingTrackInfo = false;
     		           	}
                    })
					.create();
				break;
			// The cancel listener acts only while a lookup task exists; it stops that task and
			// removes the dialog so the next showDialog(3) builds a fresh one.
			case 3:  // Get Track Info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio203134.this.trackInfoTask != null) {
							Audio203134.this.trackInfoTask.cancel(true);
							Audio203134.this.trackInfoTask = null;
							Audio203134.this.pendingTrackInfoItem = null;
							Audio203134.this.removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is true. The title falls back to
		// track_has_no_title, and each optional row (heading, divider, text) is visible only when
		// its value is non-empty.
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							textView.setText(this.trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// Artist
					View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Album
					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Year
					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// SHOUTcast
					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Description
					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

				            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
				    		if (scrollView != null) {
				                // Posted so the scroll runs after layout, when the content height
				                // is known and the saved offset can be reached.
				                scrollView.post(new Runnable() { 
				                    @Override
									public void run() { 
				                        scrollView.scrollTo(0, Audio203134.this.trackInfoScrollY);
				                    } 
				                });
				    		}
							
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 picks the lookup from the item: a live stream uses StreamMetadataTask
			// unless its uri equals lastBadHtml, an asset uses AssetInfoTask on a file descriptor,
			// and anything else uses FileMetadataTask.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (shouldRefreshMetadata(item.uri)) {
						this.pendingTrackInfoItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new Audio203134PlaylistCallback(this, item));
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else {
						// Empty info makes fillStreamTrackInfo fall back to the title alone.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					InfoCallback callback = new Audio203134InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								// The file could not be read, so show what the playlist knows about the track
								this.handler.post(new Audio203134TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item, for example after recreation, there is nothing to fetch,
				// so the progress dialog is removed with a toast.
				if (this.handler != null) {
					this.handler.post(new Audio203134ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * The seek bar is re-found each call and enabled only when the service plays this playlist.
	 * With a track, max is the duration and progress is the service position, where -1 shows 0 and
	 * "0:00". Calls come from onStart, service connection, playback and playlist changes.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is refreshed only after its view was dropped, which happens in
					// onStop and playTrackAt.
					if (this.trackTitleView == null) {
						setTrackTitleText(this.audioService.getTitle());
					}
					int milliseconds = this.audioService.getPosition();
					if (milliseconds != -1) {
						this.seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormat.format(milliseconds));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					milliseconds = this.audioService.getDuration();
					if (milliseconds != -1) {
						setTotalTimeText(TimeFormat.format(milliseconds));
					} else {
						setTotalTimeText("0:00");
					}
				
					if (this.audioService.isPlaying()) {
						// progressUpdater then reposts itself every 1000 ms while the service
						// keeps playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
	
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the programmatic setProgress calls from
						// progressUpdater and broadcasts, so those do not seek back.
						if (fromUser) {
							if (Audio203134.this.audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									Audio203134.this.audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitleText(String trackTitle) {
		// Recorded even when the view is missing, so the text is still saved and shown later.
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Pause shows only when playback is running and the service holds this playlist. Example: if
	 * another screen's playlist is playing, isPlaying is true but Play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean canSwap = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) {
				canSwap = true;
			}
		}
		if (canSwap) {
			if (this.playButton == null) {
				this.playButton = (ImageButton)findViewById(R.id.play);
			}
			if (this.playButton != null) {
				this.playButton.setVisibility(View.GONE);
			}
			if (this.pauseButton == null) {
				this.pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (this.pauseButton != null) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.playButton == null) {
				this.playButton = (ImageButton)findViewById(R.id.play);
			}
			if (this.playButton != null) {
				this.playButton.setVisibility(View.VISIBLE);
			}
			if (this.pauseButton == null) {
				this.pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (this.pauseButton != null) {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * "Playing" means only that the service holds a playlist with the same tracks, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist !=null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Builds the share text, for example title "Song", album "A", artist "B" and year "1999" give
	 * "Song (A, B, 1999)". Without an album the result is "Song (B, 1999)". A sharable link adds "
	 * " plus the uri. With no title, the uri is used with no metadata. The result is wrapped in
	 * the listening_to string, unless it is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningToText = "";
		if (item != null) {
			listeningToText = item.title;
			if (listeningToText == null || listeningToText.length() <= 0) {
				String uri = item.uri;
				if (uri == null || uri.length() <= 0) {
					listeningToText = "";
				} else {
					listeningToText = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Example: artist "B" alone gives "Song (B)", year "1999" alone gives "Song
				// (1999)", and no album, artist or year leaves "Song".
				boolean shouldShowMetadataItems = album != null && album.length() > 0;
				boolean haveMetadataArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (shouldShowMetadataItems || haveMetadataArtist || haveYear) {
					listeningToText += " (";
					if (shouldShowMetadataItems) {
						listeningToText += album;
						if (haveMetadataArtist) {
							listeningToText += ", " + artist;
						}
						if (haveYear) {
							listeningToText += ", " + year;
						}
					} else {
						if (haveMetadataArtist) {
							listeningToText += artist;
							if (haveYear) {
								listeningToText += ", " + year;
							}
						} else if (haveYear) {
							listeningToText += year;
						}
					}
					listeningToText += ")";
				}
				if (item.isStreaming()) {
					if (listeningToText.length() > 0) {
						listeningToText += " ";
					}
					listeningToText += item.uri;
				}
			}
		}
		// An empty result stays empty, so callers can fall back to the app name string.
		return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Blinks the current time while playback is paused
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			// Does nothing until setCurrentTimeText has fetched the time view.
			if (Audio203134.this.currentTimeView != null) {
				if (Audio203134.this.blinkState) {
					Audio203134.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio203134.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio203134.this.blinkState = !Audio203134.this.blinkState;
			}
		}
	});

	private void startTimeBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Stops only once the time view exists, and forces it visible so it is not left hidden
	 * mid-blink.
	 */
	private void stopTimeBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Status checks that are constant in this build
	private static boolean canUpdateSeekBar() {
		return true;
	}

	private static boolean checkPlaybackState() {
		return false;
	}

	private static boolean canUpdateNowPlaying() {
		return true;
	}

	private static boolean checkCacheState() {
		return false;
	}

	/**
	 * Reads the service position each tick and reposts itself 1000 ms later only while the service
	 * is playing, so pausing ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio203134.this.audioService != null) {
				if (Audio203134.this.seekBar != null) {
					int milliseconds = Audio203134.this.audioService.getPosition();
					if (milliseconds != -1) {
						Audio203134.this.seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormat.format(milliseconds));
					} else {
						Audio203134.this.seekBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}
					if (Audio203134.this.audioService.isPlaying()) {
						Audio203134.this.seekBar.postDelayed(this, 1000);
					}
				} else {
					checkPlaybackState();
				}
			}
		}
    };
    
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        // The binder holds a reference to the service, read through service.get().
	        Audio203134.this.audioService = (AudioService)((ServiceBinder)service).service.get();
	        Audio203134.this.serviceBound = true;
	        updateSeekBar();
	        checkPlaybackState();
	        // A paused service restarts the time blink that onStop stopped.
	        if (Audio203134.this.audioService.getState() == AudioService.PlaybackState.Paused) {
	        	startTimeBlink();
	        }
			if (Audio203134.this.playlist != null && Audio203134.this.audioService != null) {
				Playlist curPlaylist = Audio203134.this.audioService.getPlaylist();
				// A service with no playlist or an empty one is handed this playlist; one holding
				// the same tracks becomes this screen's playlist instead, and the adapter is
				// pointed at it.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					Audio203134.this.audioService.setPlaylist(Audio203134.this.playlist);
					Audio203134.this.audioService.startIndex = 0;
					Audio203134.this.audioService.setAutoPlay(checkCacheState());
				} else {
					if (Audio203134.this.playlist.isSameAs(curPlaylist)) {  // if the two Playlists have the same tracks
						Audio203134.this.playlist = curPlaylist;
						Audio203134.this.audioService.startIndex = 0;
						Audio203134.this.audioService.setAutoPlay(checkCacheState());
						checkCacheState();
						AudioListAdapter adapter = (AudioListAdapter)Audio203134.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(curPlaylist);
						}
					}
				}
				checkCacheState();
				// A pending sync set before the connection starts the first track now that the
				// service exists.
				if (Audio203134.this.needsPlaybackSync) {
					playTrackAt(0);
				    Audio203134.this.needsPlaybackSync = false;
				}
			}

			Audio203134.this.updateModeIndicators();
		}

	    @Override
		public void onServiceDisconnected(ComponentName arg0) {
	        Audio203134.this.serviceBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        Audio203134.this.cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
	        Audio203134.this.cacheServiceBound = true;
	        
	        // The cache is switched to this screen's file before the check starts, so the check
	        // reads this playlist's entries.
	        cacheService.switchCache("Audio203134_cache.dat");
	        checkCacheState();
	        startCacheCheck();
	    }

	    @Override
		public void onServiceDisconnected(ComponentName arg0) {
	        Audio203134.this.cacheServiceBound = false;
	        Audio203134.this.cacheHandle = null;
	        checkCacheState();
	    }
	};

	// The finished lookup is cleared, its item dropped and the dialog's scroll reset; the labels are
	// filled when dialog 2 is prepared.
	void resetTrackInfo() {
		this.trackInfoTask = null;
	}

	void prepareTrackInfo() {
		this.pendingTrackInfoItem = null;
	}

	void applyTrackInfoLabels() {
		this.trackInfoScrollY = 0;
	}

	// Starts the cache check once both the playlist and the cache service are there.
	private void startCacheCheck() {
		// The check needs both the playlist and the cache service, so it is tried from
		// refreshPlaylistView and from the cache connection, and whichever comes last starts it.
		if (this.cacheCheckTask == null && this.playlist != null && this.cacheService != null) {
			this.cacheCheckTask = new CacheCheckTask();
			this.cacheCheckTask.activity = this;
			this.cacheCheckTask.execute();
		}
	}

	/**
	 * The task and item are cleared at once; the dialog work is posted to the handler, so it runs
	 * on the thread that created the activity. There the progress dialog is removed, the fields
	 * are filled, the scroll is reset and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					Audio203134.this.trackInfoScrollY = 0;
					Audio203134.this.showingTrackInfo = true;
					showDialog(2);
					shouldRefreshMetadata(item.uri);
				}
			});
		}
	}

	private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Compared by reference with ShoutcastInfo.empty(). Example: stream name "Radio X" and
		// title "Song" give "Song", two line separators, then "Radio X"; the status block lists
		// online state, listeners, peak, max and bitrate, each on its own line.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getStreamName().length() > 0) {
				this.trackInfoTitle = item.title + newline + newline + info.getStreamName();
			} else {
				this.trackInfoTitle = item.title;
			}

			StringBuilder sb = new StringBuilder();
			// Any non-zero online value counts as online.
			String shoutcastStatus = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			sb.append(shoutcastStatus);
			sb.append(newline);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			
			this.trackInfoShoutcast = sb.toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked, so dialog 2 hides those rows for this kind of info.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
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
	 
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback leaves these controls alone.
			if (isPlayingCurrentPlaylist()) {
				if ("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = arg1.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATE");
					arg1.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.PLAYER_TYPE", 0);
					// The extra must name a PlaybackState constant, since valueOf throws for any
					// other string or null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing: the title is taken from the service, Pause is shown, the
						// blink stops and the time resets to "0:00".
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							// Clears the title unless it already shows the no_track text, so that
							// message stays.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitleText("");
								}
							}
							break;
						case Playing:
							canUpdateSeekBar();
							// updateSeekBar restarts the one-second progress ticks.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						default:
							break;
					}
					// The rows are refreshed after every state change so each row can show the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position comes from SEEK_POSITION in milliseconds, 0 if absent.
						int milliseconds = arg1.getIntExtra("com.VelvoRo.DiscoDangdutOffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormat.format(milliseconds));
					} else {
						checkPlaybackState();
					}
				} else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					canUpdateNowPlaying();
					String text = arg1.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. When the service is stopped, new text is blanked
					// unless the title shows no_track. Example: stopped with "Song" showing,
					// incoming "Song" becomes "".
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitleText(text);
				} else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.VelvoRo.DiscoDangdutOffline.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the title.
					String text = arg1.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitleText(text);
					}
				}
			}
		}
	}
    
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			// Registered for the ringtone service's success and error broadcasts; neither action
			// changes the screen.
			if ("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist, before it is replaced: the service is
				// re-pointed only if it has no playlist or holds the same tracks.
				boolean fixPlaylist = false;
				if (Audio203134.this.audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio203134.this.playlist)) fixPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio203134_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio203134.this.playlist = loadedPlaylist;
					// The stored preferences override the modes read from the file.
					Audio203134.this.playlist.repeatMode = repeatMode;
					Audio203134.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio203134.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Saved straight away so the file reflects the playlist that was just loaded.
					savePlaylist();

					if (fixPlaylist) {
						Audio203134.this.audioService.setPlaylist(Audio203134.this.playlist);
						Audio203134.this.audioService.startIndex = 0;
					}

					canUpdateSeekBar();
					updateSeekBar();
					checkPlaybackState();
					if (Audio203134.this.audioService != null && isPlayingCurrentPlaylist()) {
						if (Audio203134.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
					checkCacheState();
				}
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean fixPlaylist = false;
				if (Audio203134.this.audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio203134.this.playlist)) fixPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio203134_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio203134.this.playlist = loadedPlaylist;
					Audio203134.this.playlist.repeatMode = repeatMode;
					Audio203134.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio203134.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (fixPlaylist) {
						Audio203134.this.audioService.setPlaylist(Audio203134.this.playlist);
						Audio203134.this.audioService.startIndex = 0;
					}
					checkCacheState();
				}
				// Hidden even if no playlist came back.
				Audio203134.this.hideRefreshProgress();
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.VelvoRo.DiscoDangdutOffline.Audio203134.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = arg1.getStringExtra("com.VelvoRo.DiscoDangdutOffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs a reaction, hiding the spinner.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			checkCacheState();
		}
	}

	// Hands the new playlist to the service, keeping the track that is currently playing selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no playlist in the service, the new one is simply set. If the service's playlist
		// neither matches this.playlist nor has the same tracks as the new one, the method returns
		// without touching the service. Otherwise the playing track's index is found in the new
		// playlist, and the service's playback state is copied.
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// Both callers assign this.playlist before calling, so this compares against the
				// new playlist too.
				if (!currentPlaylist.matches(this.playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item is the track being
					// played; otherwise the item is searched by equality, then by uri.
					if (index == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem nowPlaying = this.audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share appears as an action with an icon; refresh is kept only when refreshNeeded, and a
		// deferred spinner is applied now that the item exists.
		if (this.shareInActionBar) {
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
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh); 
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the stored modes; an unknown repeat mode falls back
		// to off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.shuffle_mode_on) {
			// Shuffle items report unhandled, so super also sees them through the final return.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.repeat_mode_off) {
			// Without a playlist the repeat mode is not changed and super gets the item.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.refresh) {
			// The list position is saved before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();
		} else if (id == R.id.share) {
			String listeningToText = "";
			// The service's title is preferred, skipped when it is the no_track text, and a
			// streaming item adds its uri. Without a track in the service, the playlist's current
			// item is used; failing both, the app name is shared.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String stationName = this.audioService.getTitle();
				if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, stationName);
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isStreaming()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += audioItem.uri;
					}
				}
			} else {
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					listeningToText = buildListeningText(audioItem);
				}
			}
			if (listeningToText.length() == 0) {
				listeningToText = getString(R.string.listening_to, AppNames.getName(this, this.appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
			startActivity(shareIntent);
		} else {
			handled = false;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it under
	 * REPEAT_MODE for getRepeatMode. Menu calls pass null text, so no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newOption, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newOption);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newOption;
		}
		updateRepeatIndicator(newOption);
		SharedPreferences settings = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newOption.name());
				editor.commit();
			}
		}
		 if (toastText != null && toastText.length() > 0) {
			 showToast(toastText);
		 }
	}
	
	/**
	 * Shuffles this playlist, then the service's only if its order differs; when both fields hold
	 * the same instance, it is not shuffled twice. The mode is stored under PLAYLIST_MODE for
	 * getPlaylistMode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newOption, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newOption;
			if (newOption == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (this.audioService != null) {
			currentPlaylist = this.audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newOption;
			if (newOption == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newOption);
		SharedPreferences settings = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newOption.name());
				editor.commit();
			}
		}
		 if (toastText != null && toastText.length() > 0) {
			 showToast(toastText);
		 }
	}
	
	/**
	 * Raw AsyncTask that runs over the playlist on a background thread and returns whether any
	 * cache entry changed; onPostExecute then refreshes the rows. Cancellation is checked before
	 * each track.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio203134 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean cacheAutomatically = CachePolicy.isAutoDeleteEnabled();
				boolean checkWifi = CachePolicy.isRequeueEnabled();
				if (this.activity.audioService != null) {
					boolean isPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands for the current
					// track, so isCurrentTrack is false for every row.
					AudioItem currentItem = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (this.activity.cacheService.contains(audioUri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(audioUri);
								if (cacheItem.complete) {
									// When CachePolicy.isAutoDeleteEnabled() is false, every
									// complete entry is marked incomplete; when true, only entries
									// whose file is missing.
									boolean useCachedItem = cacheAutomatically && this.activity.cacheService != null && audioUri != null && audioUri.length() > 0 && new File(this.activity.cacheService.getFilePath(audioUri)).exists();
									if (!useCachedItem) {
										this.activity.cacheService.setComplete(audioUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded again only when
								// CachePolicy.isRequeueEnabled() is true and the item is
								// downloadable and not live.
								if (checkWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											this.activity.cacheService.download(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track that is not the
									// current one of this playlist is reset to STOPPED.
									if (!isPlaylistPlaying || !isCurrentTrack) {
										this.activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										changed = true;										
									}
								}
							}
							// The current track is then marked STREAMING, PLAYING or PAUSED from
							// the service state.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}									
							}
						}
					}
				} else {
					// Without the audio service only the completion check runs.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (this.activity.cacheService.contains(audioUri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(audioUri);
								if (cacheItem.complete) {
									boolean useCachedItem = cacheAutomatically && this.activity.cacheService != null && audioUri != null && audioUri.length() > 0 && new File(this.activity.cacheService.getFilePath(audioUri)).exists();
									if (!useCachedItem) {
										this.activity.cacheService.setComplete(audioUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
			}
			
			return changed;
		}
		
		@Override
		protected final void onPostExecute(Object value) {
			// onPostExecute runs on the UI thread; changed comes from doInBackground as a Boolean.
			boolean changed = ((Boolean)value).booleanValue();
			if (!this.isCancelled() && changed) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int track) {
		// Group id is the action and item id is the track, matching onContextItemSelected; Track
		// Info is added only when the item exists, and the ringtone item only on devices with
		// telephony.
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(track)) {
				AudioItem audioItem = this.playlist.getItem(track);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, track, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
                
				if (this.ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationMenuEnabled) {
                    menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
                    menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
                    menu.add(4, track, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void playTrackAt(int track) {
		if (this.playlist != null) {
			// The current index is set first so the service starts from the chosen track.
			this.playlist.setCurrentIndex(track);
		}

		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			// The item comes from the adapter, so without an adapter nothing is sent to the
			// service.
			audioItem = (AudioItem)adapter.getItem(track);
		}
		
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.extra.TRACK_INDEX", track);
			startService(intent);
			
			// Dropped so updateSeekBar reads the new track's title.
			this.trackTitleView = null;

			// When the service is not bound yet, it is bound with the same play intent and the
			// seek bar waits for the connection; otherwise the seek bar updates now.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone is
	 * refused without telephony. SetRingtoneService receives the item, the playlist folder and the
	 * sound type, and answers with RINGTONE_SET or ERROR.
	 */
	private void setAsSound(int track, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (this.playlist != null) {
        		AudioItem audioItem = null;
        		if (this.playlist.isValidIndex(track)) {
        			audioItem = this.playlist.getItem(track);
        		}
        		if (audioItem != null) {
        			if (!audioItem.source.isLive()) {
        				boolean supportsTelephony = hasTelephony();
        				if (!supportsTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        				} else {
		        			Intent intent = new Intent(this, SetRingtoneService.class);
		        			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
		        			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		        			intent.putExtra("com.VelvoRo.DiscoDangdutOffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		        			startService(intent);
        				}
        			} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	private void refreshPlaylistView() {
		// The cache check starts first, since it needs the playlist that has just arrived.
		startCacheCheck();
		if (this.recyclerView != null) {
			// The adapter is created once; later playlists are swapped into it.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203134));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls back to the row saved by savePlaybackState, or row 0.
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.needsPlaybackSync && this.playlist != null && this.audioService != null) {
				boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// A pending sync starts the first track only when the service is stopped, or
				// paused on another playlist.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				this.needsPlaybackSync = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// The stored name defaults to OFF; valueOf throws for a name that is not a RepeatMode
			// constant. The fallbacks apply only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.VelvoRo.DiscoDangdutOffline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it with textColor; other modes reset
			// the drawable and dim it.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.indicatorColor, Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.textColor, Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.indicatorColor, Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK uses the repeat-one drawable. In ALL_TRACKS the later setColorFilter
			// replaces the earlier one, so the icon ends tinted with textColor.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.indicatorColor, Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.textColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.textColor, Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.indicatorColor, Mode.SRC_IN);
					break;
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart: EXPANDED status expands again, SAVED
		// reloads with a 24-hour maximum age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdHelper.reset();
			
			PlaylistStatus status = Audio203134_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
}
