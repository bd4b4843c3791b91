package com.jaldarel.ceramah.tentang.kematian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer and the state it is in, so that each call is handed on only in a state where
 * MediaPlayer allows it. Its events go to the AudioService.
 */
class AudioPlayer {

    enum Action { START, PAUSE, SEEK_TO }

    /** PREPARED also stands for MediaPlayer's Paused and PlaybackCompleted states. */
    private enum State { IDLE, PREPARED, STARTED, ERROR }

    private final MediaPlayer player = new MediaPlayer();
    private State state = State.IDLE;

    AudioPlayer(final AudioService service) {
        // The state is set before the service is told, because onPrepared goes on to start(),
        // which only passes supports() once the state is PREPARED.
        player.setOnPreparedListener(mp -> {
            state = State.PREPARED;
            service.onPrepared(mp);
        });
        player.setOnCompletionListener(mp -> {
            // MediaPlayer allows start and seek after completion, so PlaybackCompleted counts as
            // PREPARED.
            state = State.PREPARED;
            service.onCompletion(mp);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // From ERROR every call but release is skipped. The service releases this player and
            // makes a new one per track.
            state = State.ERROR;
            return service.onError(mp, what, extra);
        });
        player.setOnSeekCompleteListener(service);
    }

    /** Start, seek, position and duration need a prepared player; pause a started one. */
    boolean supports(Action action) {
        // Pause is allowed only from STARTED. Start, seek, position and duration are allowed from
        // PREPARED or STARTED.
        return action == Action.PAUSE ? state == State.STARTED : state == State.PREPARED || state == State.STARTED;
    }

    void setDataSource(AssetFileDescriptor fd) throws IOException {
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // MediaPlayer keeps its own reference to the descriptor, so it can be closed once the call
        // returns.
        fd.close();
    }

    void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    void prepareAsync() {
        player.prepareAsync();
    }

    void start() {
        if (supports(Action.START)) {
            player.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (supports(Action.PAUSE)) {
            player.pause();
            // Paused maps back to PREPARED, from which start() is allowed again.
            state = State.PREPARED;
        }
    }

    void seekTo(int ms) {
        if (supports(Action.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    int getPosition() {
        // 0 while idle or failed, so the player is never queried in a state it rejects.
        return supports(Action.SEEK_TO) ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return supports(Action.SEEK_TO) ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        // The state check keeps MediaPlayer from being asked in IDLE or ERROR.
        return state == State.STARTED && player.isPlaying();
    }

    void setLooping(boolean looping) {
        if (state != State.ERROR) {
            player.setLooping(looping);
        }
    }

    void setVolume(float volume) {
        if (state != State.ERROR) {
            player.setVolume(volume, volume);
        }
    }

    void release() {
        // The player cannot be used after this; the service drops its reference.
        player.release();
    }
}
