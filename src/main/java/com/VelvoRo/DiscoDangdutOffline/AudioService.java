/*
 * Owns one MediaPlayer at a time for the current playlist. Start intents carry the play, pause,
 * stop, previous and next actions. prepare releases the old player, moves the playlist's current
 * index, opens the track from the app's assets or from its URI and prepares it asynchronously, and
 * onPrepared starts playback. Each state change is stored both here and in the playlist and
 * broadcast with the current item, so bound screens stay in step.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time for every audio screen. The screens bind it, hand it
 * their playlist and drive it with start intents; it tells them of each change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.VelvoRo.DiscoDangdutOffline.";

    /** The track to start when a play request names none. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    public String getPlayAction() {
        return P + "audio.action.START";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play reads as resume or as startIndex.
            play(intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // prepare runs only when previous or advance returns true; otherwise the player is
            // left as it is.
            if (playlist != null && playlist.previous()) {
                prepare(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentIndex());
            }
        }
        // NOT_STICKY: if the process is killed, the service is not restarted to repeat the last
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Starts the list at startIndex when asked to and nothing plays yet. */
    public void setAutoPlay(boolean autoPlay) {
        // Only a stopped service starts, so coming back to a screen while a track plays or is
        // paused does not restart it.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            prepare(startIndex);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True from prepare until release, including while preparing, so it can be true when isPlaying
     * is false.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** The loaded track is played over the network. */
    public boolean isStreaming() {
        return hasTrack() && currentItem.isStreaming();
    }

    /** The loaded track's title, or the no-track text. */
    public String getTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    /** In ms: 0 when stopped, -1 while no position is known. */
    public int getPosition() {
        // Position and duration are asked of the player only once it has started; while preparing,
        // -1 is returned instead.
        if (isPlaying() || isPaused()) {
            return player.getCurrentPosition();
        }
        return isStopped() ? 0 : -1;
    }

    /** In ms, -1 when unknown (a live stream has none). */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    /** Plays track index (startIndex when -1), or resumes it when it is paused. */
    private void play(int index) {
        if (playlist == null) {
            send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.error_no_playlist)));
        } else if (isPaused() && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index == -1 ? startIndex : index);
        }
    }

    private void prepare(int index) {
        // The old player is released first, so the previous track stops before a new one is
        // loaded.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // When the playlist gives no item, the service ends Stopped with no player.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The Preparing state and the track change are broadcast before loading starts, so screens
        // can show the new title while it loads.
        setState(PlaybackState.Preparing);
        send(new Intent(P + "broadcast.TRACK_CHANGED"));
        send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", currentItem.title));
        try {
            if (currentItem.isAsset()) {
                // Asset URIs are relative to the playlist's folder, and an empty folder means the
                // asset root. Example: folder music and uri a.mp3 open music/a.mp3.
                String path = playlist.folder.isEmpty() ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // The descriptor is closed once setDataSource has it; the player keeps its own
                // reference to the data.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared later starts playback, or onError reports
            // the failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track is followed by the next one of the list, by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance returns false there is no next track, so playback stops.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // stop runs first, so the error broadcast follows the Stopped change; currentItem is kept,
        // so its title names the track that failed.
        stop();
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, currentItem.title)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so the list adapter can show the state against the
            // current row.
            playlist.playbackState = newState;
        }
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal())
                .putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    private void send(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
        // has to be matched.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
