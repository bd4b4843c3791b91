/*
 * Plays tracks for the bound screens. Commands arrive as start intents through onStartCommand or
 * as direct calls through the binder. Each state change is stored in playbackState, copied into
 * the shared Playlist's playerState and broadcast as STATE_CHANGED. A track goes from play()
 * through prepareAsync to onPrepared and startPrepared, which starts the player as far as audio
 * focus allows; on completion the service advances the playlist or stops. release() resets
 * controller, currentItem, pendingSeek and focus together, and stop(), error() and onDestroy all
 * go through it.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the shared Playlist through MediaPlayer. The screens bind it and send it the actions
 * below; every change goes out as a broadcast. Its notification is the foreground notification
 * while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Copied into Playlist.playerState and broadcast by name in EXTRA_STATE.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NoFocus, CanDuck, Focused }

    static final String PREFIX = "com.jaldarel.ceramah.tentang.kematian.";

    /**
     * Matched exactly in onStartCommand. Five of them are also returned by the get*ActionName
     * methods.
     */
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String ACTION_URL = PREFIX + "audio.action.URL";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    /**
     * Broadcast actions. Each one is sent with CATEGORY_DEFAULT.
     */
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Created in onCreate on API 26 and later, where the notification builder must name it.
     */
    private static final String CHANNEL_ID = "playback";
    /** Past this position REWIND restarts the track instead of going to the previous one. */
    private static final int RESTART_AFTER_MS = 3000;

    /**
     * Package-visible, like focusState and controller, so that AudioFocusHelper can read and write
     * it directly.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus focusState = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper;
    AudioPlayer controller;
    /**
     * Set from EXTRA_PLAYER_TYPE by bind, START and PLAY intents. A missing or negative extra
     * keeps the last value, and the value is echoed in every STATE_CHANGED.
     */
    int playerType;

    private Playlist playlist;
    /** The item being played or paused; null when stopped. */
    private AudioItem currentItem;
    /** Seek target not yet reached, -1 for none. */
    private int pendingSeek = -1;
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26. One must be created before startForeground can post
            // on it there.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // release() runs first, so the player and focus are freed even when the state was already
        // Stopped. The final broadcast then tells the screens that playback has ended.
        release();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(false);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_START.equals(action)) {
                readPlayerType(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The service is not recreated by the system after its process is killed. Playback starts
        // again only with a new command.
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
        if (type >= 0) {
            playerType = type;
        }
    }

    int getServiceType() {
        // Added to 1 to form the notification id given to startForeground, which is 1 here.
        return 0;
    }

    int getPlayerType() {
        return playerType;
    }

    public String getPlayActionName() {
        return ACTION_PLAY;
    }

    public String getPauseActionName() {
        return ACTION_PAUSE;
    }

    public String getStopActionName() {
        return ACTION_STOP;
    }

    public String getSkipActionName() {
        return ACTION_SKIP;
    }

    public String getRewindActionName() {
        return ACTION_REWIND;
    }

    // Hooks for subclasses; every required effect happens outside them.
    protected void onTrackChanged(String uri) {
    }

    protected void onPositionChanged(String uri, long ms) {
    }

    protected void onSeekComplete() {
    }

    protected void onQueueEmpty() {
    }

    protected void onPlaybackComplete() {
    }

    protected void onPlaybackError() {
    }

    /**
     * PLAY: makes the given track current and plays it. The track already current resumes when
     * paused and goes on when playing or preparing.
     */
    void startPlayback(Intent intent) {
        // -1 means no explicit track was asked for. The current track is kept, or index 0 is
        // chosen when nothing is current.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        readPlayerType(intent);
        if (playlist != null && index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist != null && playlist.getCurrentItem() == null) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist == null ? null : playlist.getCurrentItem();
        // isSame compares by uri. A stopped service has a null currentItem, so any track counts as
        // changed and is played. With no playlist both values are null, and play(null) ends in
        // error().
        if (!AudioItem.isSame(currentItem, item)) {
            play(item);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    private void play(AudioItem item) {
        // Computed before currentItem is overwritten. resume() calls play(currentItem) with
        // changed false, so a pending seek survives and no TRACK_CHANGED is sent.
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        if (item == null) {
            error();
            return;
        }
        // Focus is asked for before the player exists. If the request is refused,
        // configAndStartPlayer later leaves the player unstarted while the state is NoFocus.
        tryToGetAudioFocus();
        if (controller != null) {
            // Each play gets a new AudioPlayer, and the previous one is released first.
            controller.release();
        }
        if (changed) {
            pendingSeek = -1;
        }
        controller = new AudioPlayer(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "audio" and uri "talk.mp3" this opens "audio/talk.mp3". A null or
                // empty folder opens the uri at the assets root. A failure to open goes to
                // error().
                controller.setDataSource(getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri));
            } else {
                controller.setDataSource(item.uri);
            }
            controller.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error();
            return;
        }
        // Preparing is set only after prepareAsync has been issued. onPrepared moves the state on
        // from here.
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getCurrentTitle());
        if (changed) {
            onTrackChanged(item.uri);
            // Carries the playlist's current index, or -1 without a playlist. For a one-off URL
            // item this is still the index of the playlist's current track.
            broadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist == null ? -1 : playlist.getCurrentIndex()));
        }
        broadcastNowPlayingText();
    }

    /** Goes on from Paused; a track paused before it was ever prepared is prepared now. */
    private void resume() {
        if (controller == null) {
            play(currentItem);
            return;
        }
        tryToGetAudioFocus();
        // A prepared or started player starts at once. Otherwise it is still preparing, and
        // onPrepared will start it because the state is no longer Paused.
        if (controller.supports(AudioPlayer.Action.START)) {
            startPrepared();
        } else {
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    private void startPrepared() {
        setPlaybackState(PlaybackState.Playing);
        // The text is the title followed by the playing label in parentheses.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configAndStartPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // paused while preparing: stays paused until resumed
        if (playbackState != PlaybackState.Paused) {
            startPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        // a one-off URL item is not the playlist's current track: nothing follows it
        if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            // An index of -1 after the advance means there is no next track, so the code falls
            // through to onQueueEmpty and stop().
            if (playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentItem());
                return;
            }
        }
        onQueueEmpty();
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Cleared only when MediaPlayer reports the seek as done, so getPosition reports the
        // target until then.
        pendingSeek = -1;
        onSeekComplete();
    }

    private void error() {
        onPlaybackError();
        // The message is chosen before release() clears currentItem. The no-playlist text is used
        // only when both currentItem and playlist are null.
        String message = currentItem == null && playlist == null ? getString(R.string.error_no_playlist)
                : getString(R.string.audio_error_playing, getCurrentTitle());
        release();
        setPlaybackState(PlaybackState.Stopped);
        // after the Stopped broadcast, so that the screens keep showing the message
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Releases the player and the focus and takes down the notification. */
    private void release() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
        // A null currentItem marks the stopped state. The next startPlayback then treats any track
        // as changed.
        currentItem = null;
        pendingSeek = -1;
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        focusState = AudioFocus.NoFocus;
        // true also removes the notification.
        stopForeground(true);
    }

    void tryToGetAudioFocus() {
        // Skipped when focus is already held. From CanDuck or NoFocus it asks again, and a refused
        // request leaves focusState unchanged.
        if (focusState != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocus.Focused;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist is the screen's own object, so the list adapter reads this state on its
        // next bind.
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem).putExtra(EXTRA_PLAYER_TYPE, getPlayerType()));
    }

    /** Posts the notification as the foreground one while there is a track; removes it when stopped. */
    void updateNotification(String text) {
        // In the Stopped state no notification is posted; the service leaves the foreground
        // instead.
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            // SINGLE_TOP together with CLEAR_TOP brings an existing instance of the screen forward
            // instead of stacking a new one.
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // API 31 and later require a mutability flag. UPDATE_CURRENT replaces the extras of an
            // earlier PendingIntent that has the same request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Every update uses the same id, so the notification is replaced in place.
        startForeground(1 + getServiceType(), builder.build());
    }

    /** Starts the prepared player, as far as the audio focus allows. */
    void configAndStartPlayer() {
        // With NoFocus the player is not started. Under CanDuck it starts at DUCK_VOLUME.
        if (controller != null && focusState != AudioFocus.NoFocus) {
            controller.setVolume(focusState == AudioFocus.Focused ? 1.0f : AudioFocusHelper.DUCK_VOLUME);
            controller.setLooping(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
            // A seek asked for before preparation is applied here, just before start.
            if (pendingSeek >= 0) {
                controller.seekTo(pendingSeek);
            }
            controller.start();
        }
        broadcastNowPlayingText();
    }

    String getCurrentTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri, so a URL item shows its URL.
        return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
    }

    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Paused) {
            return;
        }
        // From Stopped, the playlist's current track becomes the paused item with no controller,
        // so a later resume() prepares it through play(). Without a current track nothing happens.
        if (playbackState == PlaybackState.Stopped) {
            if (ignoreIfStopped || playlist == null || playlist.getCurrentItem() == null) {
                return;
            }
            currentItem = playlist.getCurrentItem();
        }
        if (controller != null) {
            // AudioPlayer.pause does nothing unless the player has started. A player that is still
            // preparing stays paused because onPrepared checks the state.
            controller.pause();
        }
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getCurrentTitle());
    }

    void skip() {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // With no playlist, play(null) reports an error.
        play(playlist == null ? null : playlist.getCurrentItem());
    }

    void rewind() {
        // At 5000 ms REWIND seeks to 0. At 2000 ms, or while preparing, it goes to the previous
        // track.
        if (isPrepared() && getPosition() > RESTART_AFTER_MS) {
            seekTo(0);
            return;
        }
        if (playlist != null) {
            playlist.previous();
        }
        play(playlist == null ? null : playlist.getCurrentItem());
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            // The state is broadcast while currentItem is still set, so STATE_CHANGED carries the
            // item that stopped. release() clears it afterwards.
            setPlaybackState(PlaybackState.Stopped);
            release();
            broadcastNowPlayingText();
            // stopSelf ends the started service. Bound screens keep it alive until they unbind.
            stopSelf();
        }
    }

    void playUrl(Intent intent) {
        Uri data = intent.getData();
        // Builds a one-off REMOTE item whose title is its URL. The playlist index is left
        // untouched, so onCompletion does not advance the playlist after it.
        play(data == null ? null : new AudioItem(data.toString(), data.toString(), "", AudioItem.TrackType.REMOTE, "", "", ""));
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            pause(true);
        }
    }

    /** Resumes a paused track; with an extra CURRENT_ITEM, only when that item is the current one. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
        // A null item means any paused track. Otherwise the item must match the current one by
        // uri.
        if (playbackState == PlaybackState.Paused && (item == null || AudioItem.isSame(item, currentItem))) {
            resume();
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's own object, so both share the current index; another list stops playback. */
    void setPlaylist(Playlist p) {
        // isSamePlaylist decides. A different list stops whatever was playing; stop() does nothing
        // when playback is already stopped.
        if (playlist == null || !playlist.isSamePlaylist(p)) {
            stop();
        }
        playlist = p;
        if (p != null) {
            // The new object takes the current state at once, so its rows can mark the track
            // before any broadcast arrives.
            p.playerState = playbackState;
        }
    }

    /** Only false is ever passed: binding or handing over a playlist never starts playback. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return controller != null && controller.isPlaying();
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing or paused: duration and position mean something. */
    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return currentItem != null && isNetworkUri(currentItem.uri);
    }

    /**
     * The scheme check ignores case, and uri must not be null.
     */
    static boolean isNetworkUri(String uri) {
        return uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8);
    }

    int getPosition() {
        if (controller == null) {
            return -1;
        }
        // While a seek is pending the target is reported, so a seek bar does not jump back before
        // onSeekComplete. Without a controller the result is -1.
        return pendingSeek >= 0 ? pendingSeek : controller.getPosition();
    }

    int getDuration() {
        // -1 until the state is Playing or Paused, because MediaPlayer knows the duration only
        // after preparation.
        return isPrepared() && controller != null ? controller.getDuration() : -1;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return getCurrentTitle();
    }

    void seekTo(int ms) {
        // Stored first. Before preparation, configAndStartPlayer applies it. When applied now,
        // onSeekComplete clears it.
        pendingSeek = ms;
        if (isPrepared() && controller != null && controller.supports(AudioPlayer.Action.SEEK_TO)) {
            controller.seekTo(ms);
            onPositionChanged(currentItem.uri, ms);
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (controller != null) {
            // Looping takes effect on the live player at once. Other modes only affect how the
            // playlist advances.
            controller.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF and SEQUENTIAL.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so receivers of these
        // broadcasts must list DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
