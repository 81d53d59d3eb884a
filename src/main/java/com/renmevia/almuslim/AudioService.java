/*
 * Owns at most one MediaPlayer at a time. playItem releases the old player and builds and prepares
 * a new one, onPrepared starts it, onCompletion asks the playlist for the next track, and onError
 * tears the player down. Commands arrive through onStartCommand or as direct calls from a bound
 * client. Every change of state, track, text or seek position goes out as a broadcast with
 * CATEGORY_DEFAULT. setState mirrors the state into the playlist, and the repeat and playlist
 * modes are copied from the playlist so the getters still answer when none is set.
 */
package com.renmevia.almuslim;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets, files, URLs and live streams. Clients send
 * the actions below with startService and follow the broadcasts; a bound client gets the service
 * through LocalBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.renmevia.almuslim.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.renmevia.almuslim.audio.action.PAUSE";
    static final String ACTION_STOP = "com.renmevia.almuslim.audio.action.STOP";
    static final String ACTION_NEXT = "com.renmevia.almuslim.audio.action.NEXT";
    static final String ACTION_PREV = "com.renmevia.almuslim.audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = "com.renmevia.almuslim.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renmevia.almuslim.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.renmevia.almuslim.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.renmevia.almuslim.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.renmevia.almuslim.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.renmevia.almuslim.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.renmevia.almuslim.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.renmevia.almuslim.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.renmevia.almuslim.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.renmevia.almuslim.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.renmevia.almuslim.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.renmevia.almuslim.extra.ERROR_MESSAGE";

    /**
     * Where the next track starts, in milliseconds, when resume on start is set.
     */
    public int resumePosition;

    /**
     * Read only in onPrepared and set through setResumeOnStart.
     */
    private boolean resumeOnStart;
    /**
     * Taken from each command's extra when present, otherwise kept; it is sent with every state
     * broadcast.
     */
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Copies used when playlist is null; otherwise the playlist's own fields win.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.Mode playlistMode = Playlist.Mode.SEQUENTIAL;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A missing index gives -1, which play treats as the current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // A playlist with no next track gives null; playItem then does nothing and the
                // current track goes on as it is.
                playItem(playlist != null ? playlist.next(Playlist.Trigger.MANUAL) : null);
            } else if (ACTION_PREV.equals(action)) {
                playItem(playlist != null ? playlist.previous() : null);
            }
        }
        // The system does not restart the service with a null intent after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Setting null keeps the last copied modes for the getters.
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlistMode = playlist.mode;
        }
    }

    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Mode getPlaylistMode() {
        return playlist != null ? playlist.mode : playlistMode;
    }

    public PlaybackState getState() {
        return state;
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

    /**
     * Tracks that come over the network, as opposed to assets and files on the device.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.trackType == AudioItem.TrackType.URL || currentItem.trackType.isLiveStream());
    }

    public boolean hasTrack() {
        return currentItem != null && player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    private boolean isPrepared() {
        // Preparing does not count, so duration and position read -1 until playback starts.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /**
     * Plays the playlist's track at index; a paused track at that index resumes, and the track
     * already playing goes on. Index -1 plays the current track, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: play(-1) with current index 3 of a five-track list plays track 3; with no
            // valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The index is set before the same-track check, so even a call that changes nothing leaves
        // the playlist pointing at it.
        playlist.setCurrentIndex(index);
        // Matching uses isSameTrack, so an equal item at another index also counts as the track
        // already loaded.
        if (item.isSameTrack(currentItem) && isPrepared()) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one player.
        releasePlayer();
        // currentItem is set before the data source, so after a failure it still names the track
        // that failed.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : "";
                // Asset paths are relative to the playlist folder: folder audio and uri a.mp3 open
                // audio/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor's range, so the asset descriptor can be
                // closed at once.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs in the background, and onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            // fail sends ERROR, and the track and text broadcasts below are skipped.
            fail(e.toString());
            return;
        }
        // Receivers see TRACK_CHANGED, then NOW_PLAYING_TEXT_CHANGED, then STATE_CHANGED with
        // Preparing.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Pausing anything but a playing track is ignored, so the state stays as it was.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so playback begins at the saved position.
        if (resumeOnStart && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track is the playlist's pick for a finished track; with none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, playback stops as well.
        AudioItem next = playlist != null ? playlist.next(Playlist.Trigger.COMPLETION) : null;
        if (next == null) {
            stop();
        } else {
            playItem(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's state follows every change, including Stopped after an error.
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (newState == PlaybackState.Paused) {
            // Only Paused broadcasts carry the current item.
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of a
        // broadcast must match one there.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
