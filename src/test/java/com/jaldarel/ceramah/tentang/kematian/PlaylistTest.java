/*
 * Checks Playlist and AudioItem directly, without the services. The tests cover stepping through
 * tracks under each repeat and shuffle setting, comparing playlists and items, parceling an item,
 * and deciding whether track arrays contain a list to expand. They also expand remote M3U lists
 * served by a local HTTP server. PlaylistBuilder.addTracks is the shared entry point: it takes
 * parallel arrays of files, titles, descriptions and types, and gives an empty list when their
 * lengths differ. The cancel test holds the server's response with latches to catch the builder
 * mid-fetch.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules the playlist jobs rest on: play order, expansion, item identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n LOCAL tracks named "t0.wav" up to "t<n-1>.wav", each with title and description
     * "T<i>". For n = 3 these are t0, t1 and t2.
     */
    private static Playlist local(int n) {
        String[] files = new String[n];
        String[] texts = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            texts[i] = "T" + i;
            types[i] = "LOCAL";
        }
        return new Playlist.PlaylistBuilder("id", "cls").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void sequentialOrderAndRepeatModes() {
        Playlist p = local(3);
        // A new playlist has no current track. The first MANUAL next moves from -1 to 0.
        assertEquals(-1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("t2.wav", p.getCurrentItem().uri);
        // With repeatMode untouched, a MANUAL next from the last track wraps to 0, and previous
        // from 0 wraps back to 2.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        // An out-of-range index resets to -1, and previous from -1 goes to the last track.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Trace from index 2: ALL_TRACKS makes an automatic next wrap to 0. ONE_TRACK keeps an
        // automatic next on 0, while a manual next still moves to 1. OFF lets automatic nexts go
        // from 1 to 2 and then off the end to -1.
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertTrue(p.isCurrentIndex(2));
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // getUri(-1) gives an empty string, not null.
        assertEquals("", p.getUri(-1));

        // Three files but only one title means the lengths differ, so the list is empty and
        // stepping leaves the index at -1.
        Playlist empty = new Playlist.PlaylistBuilder("id", "cls")
                .addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"A", "B"}, new String[] {"LOCAL", "LOCAL"}).build();
        assertEquals(0, empty.size());
        empty.next(Playlist.AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleWalksOneOrderSharedByBothLists() {
        Playlist p = local(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> walk = new ArrayList<Integer>();
        // Advances automatically from -1 until the index falls back to -1. A set size of 5 shows
        // each track came up exactly once.
        for (p.next(Playlist.AdvanceReason.AUTOMATIC); p.getCurrentIndex() != -1; p.next(Playlist.AdvanceReason.AUTOMATIC)) {
            walk.add(p.getCurrentIndex());
        }
        assertEquals(5, new HashSet<Integer>(walk).size());
        // setCurrentIndex takes a track index, while previous steps back along the shuffled order,
        // from walk[2] to walk[1].
        p.setCurrentIndex(walk.get(2));
        assertEquals((int) walk.get(2), p.getCurrentIndex());
        p.previous();
        assertEquals((int) walk.get(1), p.getCurrentIndex());

        // This second list is built the same way but never shuffled. It still reports the same
        // order as p and follows p's walk, going from walk[3] to walk[4] and then wrapping to
        // walk[0].
        Playlist service = local(5);
        service.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(service.hasSameOrder(p));
        service.setCurrentIndex(walk.get(3));
        service.next(Playlist.AdvanceReason.MANUAL);
        assertEquals((int) walk.get(4), service.getCurrentIndex());
        service.next(Playlist.AdvanceReason.MANUAL);
        assertEquals((int) walk.get(0), service.getCurrentIndex());
        // A list of a different size, or two lists that were never shuffled, do not share an
        // order.
        assertFalse(local(4).hasSameOrder(p));
        assertFalse(local(5).hasSameOrder(local(5)));
    }

    @Test
    public void samePlaylistAndSameItemRules() {
        Playlist a = local(2);
        Playlist b = local(2);
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        // Once timestamps are aligned, a different player state does not break matches(), but a
        // different current index does.
        b.timestamp = a.timestamp;
        b.playerState = AudioService.PlaybackState.Playing;
        assertTrue(a.matches(b));
        b.setCurrentIndex(1);
        assertFalse(a.matches(b));
        assertEquals(1, a.indexOf(b.getCurrentItem()));
        // indexOfUri ignores case, so "T1.WAV" finds the track "t1.wav" at index 1.
        assertEquals(1, a.indexOfUri("T1.WAV"));
        assertEquals(-1, a.indexOfUri("t9.wav"));

        // The two items differ in scheme case, a trailing slash, title, description and type, yet
        // isSame treats them as one.
        AudioItem web = new AudioItem("HTTP://host/x.mp3/", "t", "d", AudioItem.TrackType.REMOTE, "", "", "");
        AudioItem same = new AudioItem("http://host/x.mp3", "other", "", AudioItem.TrackType.LIVE_STREAM, "", "", "");
        assertTrue(AudioItem.isSame(web, same));
        assertFalse(AudioItem.isSame(null, same));
        assertFalse(AudioItem.isSame(AudioItem.empty(), same));
        // REMOTE is cacheable. LIVE_STREAM is not cacheable but is streamable. The LOCAL track at
        // index 0 is not cacheable.
        assertTrue(web.isCacheable());
        assertFalse(same.isCacheable());
        assertTrue(same.isStreamable());
        assertFalse(a.getItem(0).isCacheable());

        Parcel parcel = Parcel.obtain();
        web.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading, otherwise the read would start after
        // the written data.
        parcel.setDataPosition(0);
        assertEquals(web, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void expandableWhenAnEntryIsAList() {
        Context app = RuntimeEnvironment.getApplication();
        // The bundled arrays hold no list entry, and ids of 0 give no arrays, so neither is
        // expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio160738_track_types, R.array.Audio160738_track_files));
        assertFalse(Playlist.isExpandable(app, 0, 0));
        String[][] cases = {{"REMOTE_PLAYLIST", "http://h/l"}, {"REMOTE", "http://h/list.M3U"}};
        for (String[] c : cases) {
            Resources base = app.getResources();
            // These Resources return a three-entry array for any id, read with the types id first
            // and the files id second. Id 1, the types array, is {"LOCAL", c[0], "LOCAL"}; any
            // other id, the files array, is {"LOCAL", "a.wav", c[1]}. Case one is expandable
            // through its REMOTE_PLAYLIST type. Case two has a file ending in ".M3U" whose type is
            // LOCAL.
            Context ctx = new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                        @Override
                        public String[] getStringArray(int id) {
                            return new String[] {"LOCAL", id == 1 ? c[0] : "a.wav", id == 1 ? "LOCAL" : c[1]};
                        }
                    };
                }
            };
            assertTrue(c[0], Playlist.isExpandable(ctx, 1, 2));
        }
    }

    private static void respond(HttpExchange ex, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Sending the exact byte count as the length makes the response fixed-length, with no
        // chunking.
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    @Test
    public void remotePlaylistEntriesExpandToTheirTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The body holds a blank line, a relative name padded with spaces, a "#" line and an
        // absolute URL. The expected result trims the name, skips the other lines and resolves
        // "a.mp3" against the list's URL.
        server.createContext("/list.m3u", ex -> respond(ex, "#EXTM3U\n\n  a.mp3  \n#EXTINF:1,B\n" + base + "/abs/b.mp3\n"));
        // A body with only whitespace after the header yields no tracks.
        server.createContext("/empty.m3u", ex -> respond(ex, "#EXTM3U\n   \n"));
        server.start();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "cls");
            Playlist p = builder.addTracks(
                    new String[] {base + "/list.m3u", base + "/empty.m3u", base + "/missing.m3u", "x.wav"},
                    new String[] {"T1", "T2", "T3", "T4"}, new String[] {"D1", "D2", "D3", "D4"},
                    new String[] {"REMOTE_PLAYLIST", "REMOTE_PLAYLIST", "REMOTE_PLAYLIST", "LOCAL"}).build();
            // addTracks returns only after fetching, so the builder is already idle.
            assertFalse(builder.isRunning() || builder.isPending() || builder.isCancelled());
            // The five tracks are the two from list.m3u, then empty.m3u and missing.m3u kept as
            // they were, then x.wav. Expanded tracks take the list entry's title and description
            // with type REMOTE.
            assertEquals(5, p.size());
            assertEquals(base + "/a.mp3", p.getUri(0));
            assertEquals(base + "/abs/b.mp3", p.getUri(1));
            assertEquals("T1", p.getItem(1).title);
            assertEquals("D1", p.getItem(1).description);
            assertEquals(AudioItem.TrackType.REMOTE, p.getItem(1).trackType);
            assertEquals(base + "/empty.m3u", p.getUri(2));
            assertEquals(AudioItem.TrackType.REMOTE_PLAYLIST, p.getItem(3).trackType);
            assertEquals("x.wav", p.getUri(4));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // "asked" signals that the request reached the server, and "release" holds the response
        // back until the finally block.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", ex -> {
            asked.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(ex, "late.mp3\n");
        });
        server.start();
        String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "cls");
        // addTracks runs on its own thread because it blocks while waiting for the held response.
        Thread worker = new Thread(() -> builder.addTracks(new String[] {list, "x.wav"}, new String[] {"T", "U"},
                new String[] {"D", "E"}, new String[] {"REMOTE_PLAYLIST", "LOCAL"}));
        try {
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertTrue(builder.isRunning());
            builder.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(builder.isCancelled());
            // After cancel, neither the untouched local track nor the late remote one made it into
            // the list.
            Playlist p = builder.build();
            assertEquals(-1, p.indexOfUri("x.wav"));
            assertEquals(-1, p.indexOfUri(list.replace("slow.m3u", "late.mp3")));
        } finally {
            // Releasing the latch lets the held handler finish instead of waiting out its
            // 20-second await.
            release.countDown();
            server.stop(0);
        }
    }
}
