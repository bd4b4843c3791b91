/*
 * Passes AudioManager focus callbacks on to the AudioService by writing its focusState field and
 * the volume of its controller directly. resumeOnGain remembers, across a loss, whether playback
 * should start again when focus returns.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for the AudioService and follows focus changes: a transient
 * loss (an incoming call) pauses playback and the regained focus resumes it; a duckable loss
 * lowers the volume.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Volume used while ducking, applied to both channels. configAndStartPlayer also uses it when
     * a track starts under CanDuck.
     */
    static final float DUCK_VOLUME = 0.1f;

    private final AudioService service;
    private final AudioManager audioManager;
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers this object as the focus listener for the music stream. It returns true only when
     * the request is granted at once.
     */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.AudioFocus.Focused;
            // The controller can be null, for example after release(), so the volume is only set
            // when a player exists.
            if (service.controller != null) {
                service.controller.setVolume(1.0f);
            }
            if (resumeOnGain) {
                resumeOnGain = false;
                // An empty intent has no CURRENT_ITEM extra, so playIfPaused resumes whatever
                // track is paused.
                service.playIfPaused(new Intent());
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.focusState = AudioService.AudioFocus.CanDuck;
            if (service.controller != null) {
                service.controller.setVolume(DUCK_VOLUME);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.focusState = AudioService.AudioFocus.NoFocus;
            // Set only for a transient loss while the track was playing or preparing. A permanent
            // loss, or a track that was already paused, clears it, so a later gain does not start
            // a track the user had paused.
            resumeOnGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    && !service.isPaused() && !service.isStopped();
            service.pauseIfPlaying();
        }
    }
}
