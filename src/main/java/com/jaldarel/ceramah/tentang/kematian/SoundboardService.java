/*
 * A started and bound audio service for short clips, driven by intents whose action strings name
 * each command. onStartCommand maps each action to a playback method inherited from AudioService,
 * and the action-name getters hand the same strings back to that base class. The track, position,
 * seek, queue, completion and error callbacks are left empty. onPrepared marks playback as
 * playing, updates the notification and starts the player. Audio focus is requested as a transient
 * gain that lets other audio duck.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    static final String ACTION_PLAY =
            "com.jaldarel.ceramah.tentang.kematian.soundboard.action.PLAY";

    static final String ACTION_PAUSE =
            "com.jaldarel.ceramah.tentang.kematian.soundboard.action.PAUSE";

    static final String ACTION_STOP =
            "com.jaldarel.ceramah.tentang.kematian.soundboard.action.STOP";

    static final String ACTION_SKIP =
            "com.jaldarel.ceramah.tentang.kematian.soundboard.action.SKIP";

    static final String ACTION_REWIND =
            "com.jaldarel.ceramah.tentang.kematian.soundboard.action.REWIND";

    static final String ACTION_URL =
            "com.jaldarel.ceramah.tentang.kematian.soundboard.action.URL";
	
	static final String ACTION_PAUSE_IF_PLAYING =
			"com.jaldarel.ceramah.tentang.kematian.soundboard.action.PAUSE_IF_PLAYING";
	
	static final String ACTION_PLAY_IF_PAUSED =
			"com.jaldarel.ceramah.tentang.kematian.soundboard.action.PLAY_IF_PAUSED";

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no command. An unknown action also falls through every branch without
        // effect.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action))
				pauseIfPlaying();
			else if(ACTION_PLAY_IF_PAUSED.equals(action))
				playIfPaused(intent);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing the
        // process until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayActionName() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseActionName() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopActionName() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipActionName() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindActionName() {
        return ACTION_REWIND;
    }

    @Override
    protected final void onTrackChanged(String newTrack) {

    }

    @Override
    protected final void onPositionChanged(String track, long newPosition) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the player starts, so code reading playbackState
        // during start already sees it as playing.
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the current title followed by the localized playing label in
        // parentheses, for example "Clip (Playing)" when the string resource reads that way.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configAndStartPlayer();
    }

    @Override
    protected final void onSeekComplete() {

    }

    @Override
    protected final void onQueueEmpty() {

    }

    @Override
    protected final void onPlaybackComplete() {

    }

    @Override
    protected final void onPlaybackError() {

    }

    @Override
    final int getPlayerType() {
        return 2;
    }

    @Override
    final void tryToGetAudioFocus() {

        // Focus is requested only when it is not already held and a helper exists; if either check
        // fails, nothing happens. Transient gain with ducking lets other audio keep playing at a
        // lower volume.
        if(!(focusState == AudioFocus.Focused || focusHelper == null)) {
            if(focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                focusState = AudioFocus.Focused;
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // restart from the beginning if already playing
        if (playbackState == PlaybackState.Playing && controller != null && controller.supports(AudioPlayer.Action.SEEK_TO))
        {
            controller.seekTo(0);
        }

        // The base startPlayback runs in every case, after any rewind to position 0.
        super.startPlayback(intent);
    }
}
