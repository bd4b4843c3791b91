/*
 * Starts each of the five playlist manager services with an action intent, runs its worker looper,
 * and then checks three things: the broadcasts sent, the STATUS written to the service's shared
 * preferences, and the playlist left in its static current slot. Screen ties each service class to
 * its own getter and setter pair, whose names differ between services. Action, broadcast,
 * preference and file names are all derived from the screen's numeric id. run() clears recorded
 * broadcasts before each start, so sent() sees one run only. clearCurrent empties every slot
 * before each test so no playlist carries over.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, each started by an intent as the Android host does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Serves both as the package name for resource lookups and as the prefix of every action,
     * broadcast and preference name.
     */
    private static final String P = "com.jaldarel.ceramah.tentang.kematian";
    /**
     * Extra keys share this one prefix across all five services, while actions and broadcasts
     * carry the screen id.
     */
    private static final String EXTRA = P + ".PlaylistManager.extra.";
    /**
     * One day is 86,400,000 ms. The age cases use it to place timestamps just either side of a
     * day.
     */
    private static final long DAY = 86400000L;

    private static final class Screen {
        final String id;
        final Class<? extends IntentService> cls;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Screen(String id, Class<? extends IntentService> cls, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.id = id;
            this.cls = cls;
            this.current = current;
            this.setCurrent = setCurrent;
        }

        /**
         * For id 160738 this gives "Audio160738_playlist.json", the name that is saved and loaded
         * within the app's files directory.
         */
        String file() {
            return "Audio" + id + "_playlist.json";
        }
    }

    private static final Screen S38 = new Screen("160738", Audio160738_PlaylistManager.class,
            Audio160738_PlaylistManager::getCurrentPlaylist, Audio160738_PlaylistManager::setCurrentPlaylist);
    private static final Screen S39 = new Screen("160739", Audio160739_PlaylistManager.class,
            Audio160739_PlaylistManager::getCurrent, Audio160739_PlaylistManager::setCurrent);
    private static final Screen S41 = new Screen("160741", Audio160741_PlaylistManager.class,
            Audio160741_PlaylistManager::getCurrentPlaylist, Audio160741_PlaylistManager::setCurrentPlaylist);
    private static final Screen S44 = new Screen("160744", Audio160744_PlaylistManager.class,
            Audio160744_PlaylistManager::getCurrentPlaylist, Audio160744_PlaylistManager::setCurrentPlaylist);
    private static final Screen S50 = new Screen("160750", Audio160750_PlaylistManager.class,
            Audio160750_PlaylistManager::getLoadedPlaylist, Audio160750_PlaylistManager::setLoadedPlaylist);
    private static final Screen[] SCREENS = {S38, S39, S41, S44, S50};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The current playlists are static on the service classes and would otherwise survive from one
     * test into the next.
     */
    @Before
    public void clearCurrent() {
        for (Screen s : SCREENS) {
            s.setCurrent.accept(null);
        }
    }

    private Intent intent(Screen s, String verb, String filename) {
        // The intent carries both the action and an explicit component. For example, S39 with SAVE
        // gives the action P + ".Audio160739.PlaylistManager.action.SAVE".
        Intent intent = new Intent(P + ".Audio" + s.id + ".PlaylistManager.action." + verb, null, app, s.cls);
        // A null filename leaves the extra out entirely, as the CANCEL intent does.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private Intent expand(Screen s, String titlesArray) {
        // EXPAND receives the resource ids of the screen's four track arrays. A non-null
        // titlesArray swaps in another array by name.
        Intent intent = intent(s, "EXPAND", s.file());
        intent.putExtra(EXTRA + "FILES_RES_ID", array(s, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesArray == null ? array(s, "titles")
                : app.getResources().getIdentifier(titlesArray, "array", P));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(s, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(s, "types"));
        // With this flag, a successful run is expected to broadcast PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private int array(Screen s, String part) {
        // For S41 and "files", the name is "Audio160741_track_files". getIdentifier returns 0 when
        // no such array exists.
        return app.getResources().getIdentifier("Audio" + s.id + "_track_" + part, "array", P);
    }

    /** Starts the service with the intent and waits until its worker thread has handled it. */
    private ServiceController<? extends IntentService> run(Screen s, Intent intent) {
        // Clearing first makes sent() and lastBroadcast() reflect only this run.
        shadowOf(app).clearBroadcastIntents();
        // Start id 1 hands the intent to IntentService.onStartCommand, which queues it for the
        // worker thread rather than handling it here.
        ServiceController<? extends IntentService> c = Robolectric.buildService(s.cls, intent).create().startCommand(0, 1);
        idleWorker(c);
        return c;
    }

    private static void idleWorker(ServiceController<? extends IntentService> c) {
        // IntentService handles intents on the looper held in its private mServiceLooper field.
        // Idling that looper's shadow runs the queued work before the test's asserts.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
    }

    /** The broadcast actions sent since the last run, without the common prefix. */
    private List<String> sent(Screen s) {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // For example, P + ".Audio160739.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED". A broadcast from another screen keeps its full name and fails the
            // list comparison.
            actions.add(i.getAction().replace(P + ".Audio" + s.id + ".PlaylistManager.broadcast.", ""));
        }
        return actions;
    }

    private Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Throws on an empty list, so callers check sent() first.
        return all.get(all.size() - 1);
    }

    private String status(Screen s) {
        // Mode 0 is MODE_PRIVATE. A STATUS that was never written reads as null.
        return app.getSharedPreferences(P + ".Audio" + s.id + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The list the activity hands over before EXPAND: no tracks yet, its folder and modes. */
    private Playlist template(Screen s) {
        // The same string serves as id and activity class name. The expand test checks that these,
        // the folder and both modes survive expansion.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(P + ".Audio" + s.id, P + ".Audio" + s.id);
        b.folder = "Audio" + s.id + "/playlist_631534_622955_" + s.id;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return b.build();
    }

    /** A screen's bundled list as the activity builds it. */
    private Playlist bundled(Screen s) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(P + ".Audio" + s.id, P + ".Audio" + s.id);
        b.folder = "Audio" + s.id + "/playlist_631534_622955_" + s.id;
        // This addTracks overload takes a context and the four array ids and reads the arrays
        // itself.
        return b.addTracks(app, array(s, "files"), array(s, "titles"), array(s, "descriptions"), array(s, "types")).build();
    }

    @Test
    public void expandBuildsKeepsAndSavesThePlaylist() {
        for (Screen s : SCREENS) {
            s.setCurrent.accept(template(s));
            // The template supplies the folder and modes, while the arrays in the EXPAND intent
            // supply the tracks.
            run(s, expand(s, null));

            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent(s));
            // The first broadcast, PLAYLIST_EXPANDED, carries the playlist id.
            assertEquals(P + ".Audio" + s.id, shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("SAVED", status(s));
            Playlist p = s.current.get();
            assertEquals(P + ".Audio" + s.id, p.id);
            assertEquals(P + ".Audio" + s.id, p.activityClassName);
            assertEquals("Audio" + s.id + "/playlist_631534_622955_" + s.id, p.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
            // Each screen's bundled arrays hold two tracks. Index 1 is the second file,
            // "Audio<id>_2.wav", titled "Bagian 2".
            assertEquals(2, p.size());
            assertEquals("Audio" + s.id + "_2.wav", p.getUri(1));
            assertEquals("Bagian 2", p.getItem(1).title);
            assertTrue(p.getItem(0).isAsset());
            assertTrue(new File(app.getFilesDir(), s.file()).isFile());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        for (Screen s : new Screen[] {S39, S44}) {
            // clearCurrent left no playlist, so SAVE has nothing to write and reports ERROR with
            // status ERROR_SAVING.
            run(s, intent(s, "SAVE", s.file()));
            assertEquals(List.of("ERROR"), sent(s));
            assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

            s.setCurrent.accept(bundled(s));
            run(s, intent(s, "SAVE", s.file()));
            assertEquals(List.of("PLAYLIST_SAVED"), sent(s));
            assertEquals(s.file(), lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
            assertEquals("SAVED", status(s));
            assertTrue(new File(app.getFilesDir(), s.file()).length() > 0);
        }
    }

    @Test
    public void loadReadsTheSavedFileBack() {
        for (Screen s : new Screen[] {S38, S41, S50}) {
            // No file exists yet, so LOAD reports NOT_FOUND both in the broadcast extra and in
            // preferences.
            run(s, intent(s, "LOAD", s.file()));
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), sent(s));
            assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals("NOT_FOUND", status(s));

            Playlist saved = bundled(s);
            // Shuffling and moving to index 1 give the saved list a non-default order and
            // position, which matches() must then find in what LOAD reads back.
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.shuffle();
            saved.setCurrentIndex(1);
            s.setCurrent.accept(saved);
            run(s, intent(s, "SAVE", s.file()));
            // Emptying the slot means only the following LOAD can fill it.
            s.setCurrent.accept(null);

            run(s, intent(s, "LOAD", s.file()));
            assertEquals(List.of("PLAYLIST_LOADED"), sent(s));
            assertEquals(s.file(), lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
            assertEquals("FRESH", status(s));
            assertTrue(saved.matches(s.current.get()));
        }
    }

    @Test
    public void ageLimitDecidesBetweenFreshAndStale() {
        // Each row is a playlist age, a max age and the expected result. Saved a day plus a minute
        // ago with no extra, a list loads STALE, but a minute short of a day it is FRESH, so the
        // default limit lies between those. A max age of 0 accepts a ten-day-old list. A timestamp
        // one hour in the future is STALE. Two hours old against a one-hour limit is STALE.
        long[][] cases = { // age of the playlist, max age given (-1: none), expected 1 = fresh
            {DAY + 60000L, -1, 0}, {DAY - 60000L, -1, 1}, {10 * DAY, 0, 1}, {-3600000L, -1, 0}, {7200000L, 3600000L, 0},
        };
        for (Screen s : new Screen[] {S39, S44}) {
            for (long[] c : cases) {
                Playlist p = bundled(s);
                // The timestamp is pushed back by the case's age. The negative age in one row puts
                // it in the future.
                p.timestamp = System.currentTimeMillis() - c[0];
                s.setCurrent.accept(p);
                run(s, intent(s, "SAVE", s.file()));
                s.setCurrent.accept(null);
                Intent load = intent(s, "LOAD", s.file());
                // A max age of -1 marks rows where the extra is left out, so the service applies
                // its own default.
                if (c[1] >= 0) {
                    load.putExtra(EXTRA + "MAX_AGE_MILLISECS", c[1]);
                }
                run(s, load);
                String label = s.id + " age " + c[0] + " max " + c[1];
                assertEquals(label, c[2] == 1 ? "FRESH" : "STALE", status(s));
                assertEquals(label, List.of(c[2] == 1 ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED"), sent(s));
                if (c[2] == 1) {
                    // A fresh load keeps the saved timestamp rather than the time of loading.
                    assertEquals(label, p.timestamp, s.current.get().timestamp);
                }
            }
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        for (Screen s : new Screen[] {S41, S50}) {
            // CANCEL on its own broadcasts nothing.
            ServiceController<? extends IntentService> c = run(s, intent(s, "CANCEL", null));
            assertEquals(List.of(), sent(s));

            // Later commands go to the same service instance with rising start ids, so whatever
            // CANCEL set is still in effect for LOAD and EXPAND.
            c.get().onStartCommand(intent(s, "LOAD", s.file()), 0, 2);
            idleWorker(c);
            assertEquals(List.of("ERROR"), sent(s));
            assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

            Playlist template = template(s);
            s.setCurrent.accept(template);
            // Needed here because these commands bypass run(), which normally does the clearing.
            shadowOf(app).clearBroadcastIntents();
            c.get().onStartCommand(expand(s, null), 0, 3);
            idleWorker(c);
            assertEquals(List.of("ERROR"), sent(s));
            assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", status(s));
            // A cancelled EXPAND leaves the very template object in the slot, neither replaced nor
            // copied.
            assertSame(template, s.current.get());
        }
    }

    @Test
    public void badInputEndsInAnErrorStatus() throws Exception {
        for (Screen s : new Screen[] {S38, S44}) {
            // The written JSON opens an object and an array and closes neither, so the file exists
            // but cannot be parsed. This gives ERROR_LOADING rather than NOT_FOUND.
            try (FileOutputStream out = app.openFileOutput(s.file(), 0)) {
                out.write("{\"version\":1,\"items\":[".getBytes("UTF-8"));
            }
            run(s, intent(s, "LOAD", s.file()));
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), sent(s));
            assertEquals("ERROR_LOADING", status(s));

            // An empty filename yields a generic ERROR broadcast instead of PLAYLIST_NOT_LOADED,
            // with the same stored status.
            run(s, intent(s, "LOAD", ""));
            assertEquals(List.of("ERROR"), sent(s));
            assertEquals("ERROR_LOADING", status(s));

            // No template is current, since both loads failed. EXPAND therefore ends in
            // ERROR_EXPANDING and the slot stays null.
            run(s, expand(s, null));
            assertEquals(List.of("ERROR"), sent(s));
            assertEquals("ERROR_EXPANDING", status(s));
            assertNull(s.current.get());

            // titles from another array: lengths differ, so the expanded list is empty
            s.setCurrent.accept(template(s));
            run(s, expand(s, "activity_000_classes"));
            assertEquals("PLAYLIST_EXPANDED", sent(s).get(0));
            assertEquals(0, s.current.get().size());
        }
    }
}
