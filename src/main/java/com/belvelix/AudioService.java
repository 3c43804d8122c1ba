/*
 * A started and bound service that holds one MediaPlayer at a time for the current Playlist item.
 * onStartCommand maps the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions onto resume, play, pause,
 * stop and playlist moves. play() releases the old player, builds a new one and prepares it
 * asynchronously, and onPrepared starts it. Each state change goes through setState, which mirrors
 * it into the playlist and broadcasts STATE_CHANGED. onPrepared and onCompletion ignore callbacks
 * from a player that has already been replaced.
 */
package com.belvelix;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist that the screens hand it with the platform's MediaPlayer, and
 * tells the screens about each change by broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; its name() travels in the STATE extra. */
    public enum State {
        /**
         * The names go out as strings in broadcasts, so renaming a constant changes what receivers
         * see.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.belvelix.audio.action.";
    private static final String BROADCAST = "com.belvelix.broadcast.";
    private static final String EXTRA = "com.belvelix.extra.";

    /** The kind of player the screens ask for. */
    public int playerType;

    /**
     * Set by a screen through setPlaylist; while it is null, PLAY, NEXT and PREVIOUS do nothing.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * The item the current player was built for. It is kept apart from the playlist so a resume
     * can check that the list still holds the same track.
     */
    private AudioItem playerItem;
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null; action then stays null and no branch matches.
        String action = intent == null ? null : intent.getAction();
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action) && playlist != null) {
            // Without TRACK_INDEX the playlist's current index is used.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            // Resumes only when paused on that same index with the same item there; a new list set
            // while paused makes PLAY start the track again from the start.
            if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(playerItem, playlist.getItem(index))) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause during Preparing or Stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                sendPosition();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // Plays whatever index the playlist moved to.
            playlist.next(Playlist.MoveReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        // Releasing first keeps two players from ever playing together and makes the old player's
        // callbacks fail the mp == player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // When the playlist yields no item, playback stops instead of building a player.
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        playerItem = item;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // State is Preparing before prepareAsync, which onPrepared needs in order to start the
        // player.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // The path is the playlist folder, a slash, then the uri: folder "tracks" and uri
                // "a.mp3" give "tracks/a.mp3". The descriptor may be closed once setDataSource has
                // returned.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad uri ends the same way as a player error: Stopped and an
            // ERROR broadcast.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a replaced player, and a track stopped before preparation finished.
        if (mp == player && state == State.Preparing) {
            player.start();
            setState(State.Playing);
            sendPosition();
        }
    }

    /** The end of a track moves on as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        playlist.next(Playlist.MoveReason.AUTOMATIC);
        // -1 after moving means there is no next track, so playback stops.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Player error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        // When already stopped, no broadcasts go out.
        if (state != State.Stopped) {
            setState(State.Stopped);
            // The player is already released, so getPosition gives -1 and the broadcast carries 0.
            sendPosition();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Keeps the playlist's own copy of the state in step with the service.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void sendPosition() {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", Math.max(0, getPosition())));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's list; the track playing goes on until the next command. With auto-play
     * on, the list's current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list gets the current state at once, since setState only updates the list the
        // service holds.
        if (playlist != null) playlist.playerState = state;
        // With auto-play on, the current track restarts even if it is the one already playing.
        if (autoPlay && playlist != null && playlist.getCurrentIndex() != -1) play(playlist.getCurrentIndex());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** The position in ms, -1 when no track is loaded. */
    public int getPosition() {
        // While Preparing or Stopped there is no position to report.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return state != State.Stopped && item != null && !item.isAsset();
    }

    public boolean hasCurrentTrack() {
        return state != State.Stopped && getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        // When stopped this gives the no_track text even if the playlist has a current item.
        return hasCurrentTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** Drops the current track's player, so it is fetched again when it next plays. */
    public void resetPlayback() {
        // Releases the player, so the next PLAY prepares the track from its source again.
        stop();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL stands in when there is no playlist.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }
}
