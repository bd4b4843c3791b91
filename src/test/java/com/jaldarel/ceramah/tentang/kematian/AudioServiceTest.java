/*
 * Drives AudioService and SoundboardService directly on Robolectric's main looper. Each test
 * builds a service from a START intent, takes the instance through its binder, gives it a playlist
 * made from the bundled Audio160738 arrays and sends actions through onStartCommand. Simulated
 * time moves with idleFor on the main looper, and every MediaPlayer source reports 5000 ms, so
 * track ends and positions follow from that length. A receiver registered in setUp records the
 * state, text, position, track and error broadcasts in one list; values filters it by action and
 * extra, and tests clear it between steps.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService and SoundboardService bound and commanded by intents as the screens and the host
 * do, playing the bundled clips of screen 38 (5 s each to the simulated MediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix for every action, extra and broadcast name.
     */
    static final String P = "com.jaldarel.ceramah.tentang.kematian.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order; tests clear it to check only what follows.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Raised for each command so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every source prepares as 5000 ms long, and 100 ms is the shadow's preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Binds the service with the screens' START intent, as the host does for bindService. */
    private <T extends AudioService> T bind(Class<T> cls) {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // Created with the START intent and player type 0; onBind gets the same intent.
        T created = Robolectric.buildService(cls, start).create().get();
        @SuppressWarnings("unchecked")
        T service = ((ServiceBinder<T>) created.onBind(start)).serviceReference.get();
        return service;
    }

    private static Playlist playlist(String folder) {
        // Built as the Audio160738 screen builds it, from its files, titles, descriptions and
        // types arrays; errorsAreBroadcast passes a folder with no clips.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio160738", P + "Audio160738");
        builder.folder = folder;
        return builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio160738_track_files, R.array.Audio160738_track_titles,
                R.array.Audio160738_track_descriptions, R.array.Audio160738_track_types).build();
    }

    private static Playlist playlist() {
        return playlist("Audio160738/playlist_631534_622955_160738");
    }

    private void command(AudioService service, Intent intent) {
        // Called directly instead of through startService, then the looper runs so queued work and
        // broadcasts are done before any assertion.
        service.onStartCommand(intent, 0, ++startId);
        idle(0);
    }

    private void command(AudioService service, String action, int index) {
        // This overload always sets TRACK_INDEX; tests pass -1 where the action uses no index.
        command(service, new Intent(action, null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock as well as running due tasks, so idle(5500) lets a 5 s
        // clip end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The given extra of each broadcast received so far under that name. */
    private List<String> values(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                // String.valueOf turns numbers into decimal text and a missing extra into "null",
                // so int extras compare as strings such as "0".
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playPauseResumeStop() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist();
        service.setPlaylist(list);
        command(service, service.getPlayActionName(), 1);
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals("Audio160738_2.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        // AudioService's foreground notification id is 1, against 2 for SoundboardService in
        // soundboardActions.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(5000, service.getDuration());
        idle(1000);
        command(service, service.getPauseActionName(), 1);
        int position = service.getPosition();
        // After 1 s of playing the paused position is at least 1000 ms; a further second of pause
        // must not move it, and play resumes from there.
        assertTrue(position >= 1000);
        idle(1000);
        command(service, service.getPlayActionName(), 1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());
        received.clear();
        command(service, service.getPauseActionName(), 1);
        // After the clear, the pause's STATE_CHANGED is the first broadcast, and it carries the
        // list's item 1.
        Intent paused = received.get(0);
        assertEquals(list.getItem(1), paused.getParcelableExtra(P + "extra.CURRENT_ITEM"));
        assertEquals("Paused", paused.getStringExtra(P + "extra.STATE"));
        command(service, service.getStopActionName(), 1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Since the clear, only the pause and the stop changed state.
        assertEquals(List.of("Paused", "Stopped"), values("STATE_CHANGED", "STATE"));
    }

    @Test
    public void playBroadcastsStatesAndTitle() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist());
        command(service, service.getPlayActionName(), 0);
        idle(200);
        // Play from stop goes through Preparing to Playing, with one TRACK_CHANGED for index 0 and
        // the title sent twice.
        assertEquals(List.of("Preparing", "Playing"), values("STATE_CHANGED", "STATE"));
        assertEquals(List.of("0"), values("TRACK_CHANGED", "TRACK_INDEX"));
        String title = app.getResources().getStringArray(R.array.Audio160738_track_titles)[0];
        assertEquals(List.of(title, title), values("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        received.clear();
        command(service, service.getStopActionName(), 0);
        // Once stopped, the now-playing text becomes the no_track string.
        assertEquals(List.of(app.getString(R.string.no_track)), values("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextPreviousSeek() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist();
        service.setPlaylist(list);
        command(service, service.getPlayActionName(), 0);
        idle(200);
        // Skip with index -1 moves from track 0 to track 1 and plays it.
        command(service, service.getSkipActionName(), -1);
        idle(200);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Audio160738_2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        service.seekTo(4000);
        idle(0);
        assertTrue(service.getPosition() >= 4000);
        command(service, service.getRewindActionName(), -1);
        // The rewind at 4 s seeks back to 0 in the same track, so the seeks broadcast are 4000 and
        // then 0.
        assertEquals(List.of("4000", "0"), values("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.getPosition() < 3000);
        // This second rewind, with the position under 3000 ms, moves back to track 0 and plays it.
        command(service, service.getRewindActionName(), -1);
        idle(200);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Audio160738_1.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfListFollowsRepeatAndShuffle() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist();
        service.setPlaylist(list);
        command(service, service.getPlayActionName(), 1);
        // With repeat OFF, the 5 s of the second and last track run out, the service stops and the
        // index becomes -1.
        idle(5500);
        assertTrue(service.isStopped());
        assertEquals(-1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, service.getPlayActionName(), 1);
        idle(5500);
        // ALL_TRACKS wraps from index 1 to index 0 and keeps playing.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(5500);
        // ONE_TRACK plays index 0 again when it ends.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // shuffle: each track once in the shuffled order, then stop (OFF) or start over (ALL_TRACKS)
        command(service, service.getStopActionName(), -1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index -1 makes the next skip begin the shuffled order from its start.
        list.setCurrentIndex(-1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        received.clear();
        command(service, service.getSkipActionName(), -1);
        // 11 s covers both 5 s clips and their preparation delays.
        idle(11000);
        List<String> order = values("TRACK_CHANGED", "TRACK_INDEX");
        assertEquals(2, order.size());
        // Two different indexes, then a stop, since repeat is OFF.
        assertFalse(order.get(0).equals(order.get(1)));
        assertTrue(service.isStopped());
        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, service.getSkipActionName(), -1);
        idle(11000);
        // With ALL_TRACKS the same shuffled order plays, and its first index comes back third.
        assertEquals(List.of(order.get(0), order.get(1), order.get(0)), values("TRACK_CHANGED", "TRACK_INDEX"));
    }

    @Test
    public void pauseRulesUnknownActionAndFocus() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist();
        service.setPlaylist(list);
        list.setCurrentIndex(1);
        command(service, new Intent(P + "audio.action.PAUSE_IF_PLAYING"));
        command(service, new Intent(P + "audio.action.UNKNOWN"));
        service.onStartCommand(null, 0, ++startId);
        assertTrue(service.isStopped());
        // PAUSE_IF_PLAYING while stopped, an unknown action and a null intent all leave the
        // service stopped and send no broadcast.
        assertTrue(received.isEmpty());

        // PAUSE from Stopped holds the list's current track paused; PLAY_IF_PAUSED for another item does nothing
        command(service, service.getPauseActionName(), -1);
        assertTrue(service.isPaused());
        assertEquals(list.getItem(1), service.getCurrentItem());
        command(service, new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.CURRENT_ITEM", list.getItem(0)));
        assertTrue(service.isPaused());
        command(service, new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.CURRENT_ITEM", list.getItem(1)));
        // Only the matching item resumes, and after preparation the service is playing.
        idle(200);
        assertTrue(service.isPlaying());

        // an incoming call takes the focus for a while: pause, then go on
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus resumes playback with no looper run before the check.
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsAreBroadcast() {
        AudioService service = bind(AudioService.class);
        command(service, service.getPlayActionName(), 0);
        // Without a playlist, play only broadcasts error_no_playlist.
        assertEquals(List.of(app.getString(R.string.error_no_playlist)), values("ERROR", "ERROR_MESSAGE"));
        received.clear();
        service.setPlaylist(playlist("no/such/folder"));
        command(service, service.getPlayActionName(), 0);
        assertTrue(service.isStopped());
        String title = app.getResources().getStringArray(R.array.Audio160738_track_titles)[0];
        // Track 0 cannot be opened from the empty folder, so the service stops and the error has
        // that track's title formatted into audio_error_playing.
        assertEquals(List.of(app.getString(R.string.audio_error_playing, title)), values("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void soundboardActions() {
        SoundboardService service = bind(SoundboardService.class);
        Playlist list = playlist();
        service.setPlaylist(list);
        String sb = P + "soundboard.action.";
        command(service, sb + "PAUSE", -1);
        // PAUSE on a stopped soundboard leaves it stopped.
        assertTrue(service.isStopped());
        command(service, sb + "PLAY", 0);
        idle(1200);
        assertTrue(service.getPosition() >= 1000);
        command(service, sb + "PLAY", 0);
        // PLAY on the index already playing starts it over at 0.
        assertEquals(0, service.getPosition());
        command(service, sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        command(service, sb + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        command(service, sb + "PAUSE", -1);
        assertTrue(service.isPaused());
        command(service, sb + "SKIP", -1);
        idle(200);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        command(service, sb + "REWIND", -1);
        idle(200);
        assertEquals(0, list.getCurrentIndex());
        // The soundboard's foreground notification id is 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        command(service, sb + "STOP", -1);
        assertTrue(service.isStopped());
        command(service, new Intent(sb + "URL", Uri.parse("http://media.invalid/clip.mp3")));
        idle(200);
        assertTrue(service.isStreaming());
        assertTrue(service.isPlaying());
        // A URL action streams the given uri, and its first STATE_CHANGED reports player type 2.
        assertEquals("2", values("STATE_CHANGED", "PLAYER_TYPE").get(0));
    }

    @Test
    public void interstitialHelperKeepsFirstPausedItemAndRunsAction() {
        InterstitialHelperBase.registerStateReceiver(app);
        // awaitingItem arms the static receiver; after the pause on item 0 it is cleared, so the
        // later pause on item 1 leaves currentItem alone.
        InterstitialHelperBase.awaitingItem = true;
        AudioService service = bind(AudioService.class);
        Playlist list = playlist();
        service.setPlaylist(list);
        command(service, service.getPlayActionName(), 0);
        idle(200);
        command(service, service.getPauseActionName(), -1);
        command(service, service.getSkipActionName(), -1);
        idle(200);
        command(service, service.getPauseActionName(), -1);
        assertEquals(list.getItem(0), InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
        // The receiver is static state, so it is unregistered before the test goes on.
        InterstitialHelperBase.unregisterStateReceiver(app);

        InterstitialHelperBase helper = new InterstitialHelperBase() {
            protected boolean isEligible(Activity activity) {
                return true;
            }

            protected int getAdState() {
                return AdState.LOADING;
            }

            protected boolean isAdReady() {
                return false;
            }

            protected boolean canShowAd(Activity activity) {
                return isAdReady();
            }
        };
        List<String> ran = new ArrayList<>();
        // With the ad still loading and never ready, showAd returns false and runs the action at
        // once; the null activity is never used, because isEligible is overridden.
        assertFalse(helper.showAd(null, () -> ran.add("action")));
        assertEquals(List.of("action"), ran);
    }
}
