/*
 * Checks the audio cache as it runs in the app. AudioCacheService gets intents through
 * startCommand. Each helper service it starts is taken from the application's started-service
 * queue, and its onHandleIntent is called by reflection on the test thread, or on a worker thread
 * for long transfers. The main looper is idled so broadcasts reach one receiver that records them
 * in received. A loopback HttpServer serves a good file, a 404, an HTML page, a redirect, a
 * redirect loop, and a body that stalls between two chunks until the release latch opens. The
 * later tests call AudioCacheMap, the index loader and saver, and FileDownloader directly.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService driven by intents as the host drives it, with the services it starts run as
 * the host would run them, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body of track.mp3 and of both halves of slow.mp3; tests compare files with it byte for
     * byte, so its content only has to be known.
     */
    static final byte[] AUDIO = "ID3 not really audio, but the server's bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Action prefixes of the loader's and saver's own broadcasts; LOADED, ERROR and SAVED are
     * appended both in the filter and when results are looked up.
     */
    static final String LOADER = "com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.";
    static final String SAVER = "com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in order of delivery, which happens only when the main looper is
     * idled; tests read the last one of an action or scan for a status.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds back the second chunk of slow.mp3; tearDown opens it so a handler thread still waiting
     * can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opened by the slow handler once its first chunk is flushed, so a test knows a transfer is
     * under way before cancelling it.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Counts requests to /loop, showing where the redirect limit stops.
     */
    private final AtomicInteger loopRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server handles requests one at a time, and a slow.mp3 handler
        // blocked on release would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", e -> answer(e, 200, "audio/mpeg", AUDIO));
        server.createContext("/gone.mp3", e -> answer(e, 404, "text/plain", "no".getBytes()));
        server.createContext("/page.mp3", e -> answer(e, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/moved", e -> {
            e.getResponseHeaders().set("Location", "/track.mp3");
            answer(e, 302, "text/plain", new byte[0]);
        });
        // Redirects to itself, so a client only stops by its own limit.
        server.createContext("/loop", e -> {
            loopRequests.incrementAndGet();
            e.getResponseHeaders().set("Location", "/loop");
            answer(e, 302, "text/plain", new byte[0]);
        });
        server.createContext("/slow.mp3", e -> {
            e.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked with no set length, so the client can read the
            // first chunk while the handler waits.
            e.sendResponseHeaders(200, 0);
            try (OutputStream out = e.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                firstChunkSent.countDown();
                release.await();
                out.write(AUDIO);
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // The filter covers the actions of the service, the downloader, the loader and the saver.
        // A test can therefore check both what AudioCacheService relays and what the helpers send
        // on their own.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_LOADED, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR,
                LOADER + "LOADED", LOADER + "ERROR", SAVER + "SAVED"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened before stopping the server so a handler still blocked in release.await returns.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends the whole body with its exact length; for an empty body the length 0 means a chunked
     * response that ends at once.
     */
    static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Creates a fresh service and sends ACTION_START with the next start id, so each start gets
     * its own id.
     */
    private ServiceController<AudioCacheService> startCache() {
        return Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, ++startId);
    }

    /**
     * withIntent swaps the intent the controller delivers, so one service instance gets a series
     * of commands; idling afterwards delivers any broadcast it sent.
     */
    private void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
        cache.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the next service AudioCacheService started, checks its class, and runs its intent. */
    private <T extends IntentService> T runStarted(Class<T> type) {
        // Takes the oldest start not yet taken, so calls must follow the order in which the
        // service started its helpers; the class check fails fast when they differ.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildService(type, intent).create().get();
        // The intent runs on the test thread rather than the service's worker, so its effects are
        // complete when handle returns.
        handle(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * onHandleIntent is protected and looked up on the given class itself, so that class must
     * declare it. Any reflective failure, including an exception thrown inside it and wrapped as
     * InvocationTargetException, becomes an AssertionError.
     */
    static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds. It idles the main looper each
     * round so broadcasts from other threads are delivered, and fails if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True when any recorded status change, not only the latest, carries this URI and the state's
     * name.
     */
    private boolean receivedStatus(String uri, CacheItem.CacheState state) {
        for (Intent intent : received) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && state.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last broadcast of the action, or null when none was received.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Asks the service for base plus path, then runs the FileDownloader it started to the end.
     */
    private String download(ServiceController<AudioCacheService> cache, String path) {
        String uri = base + path;
        send(cache, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        runStarted(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadPutsTheServersBytesInTheCacheOnce() throws IOException {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = download(controller, "/track.mp3");

        // The cache file is named after the URL's last segment, here cacheDirectory()/track.mp3,
        // and holds exactly the server's bytes.
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.cacheDirectory(), "track.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A second download of the same URI is answered from the cache: an ALREADY_IN_CACHE
        // broadcast with the same path, and no new service.
        send(controller, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serverErrorOrHtmlAnswerGivesErrorAndNoFile() {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        for (String path : new String[] {"/gone.mp3", "/page.mp3"}) {
            // Cleared on each pass so last() finds only this path's error.
            received.clear();
            String uri = download(controller, path);
            String message = last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            // A 404, and a 200 with a text/html type, both end in ERROR with a message naming the
            // status or the type. Neither leaves the file nor its .part behind.
            assertTrue(message, message.startsWith(path.equals("/gone.mp3") ? "HTTP 404" : "Unacceptable content type text/html"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = base + "/slow.mp3";
        send(controller, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start).create();
        // handle blocks until the body ends, which slow.mp3 holds back, so the download runs on
        // its own thread while this one cancels.
        Thread worker = new Thread(() -> handle(downloader.get(), start));
        worker.start();
        File part = new File(cache.getFilePath(uri) + ".part");
        firstChunkSent.await();
        // Waiting for bytes in the .part file and for the DOWNLOADING status makes the cancel land
        // mid-transfer.
        await(() -> part.length() > 0 && cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        // cancelDownload starts a cancel intent, which is handed to the same FileDownloader
        // instance the worker thread is running.
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        // Only then is the second chunk released, so the server can finish and the worker's
        // transfer returns.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertTrue(receivedStatus(uri, CacheItem.CacheState.CANCELLED));
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.getItem(uri).downloaded);
    }

    @Test
    public void deleteRemovesTheFile() throws InterruptedException {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = download(controller, "/track.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // Deleting keeps the entry but resets it to READY and not downloaded, after a DELETED
        // broadcast that names the removed path.
        send(controller, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        await(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void indexSurvivesARestart() {
        String index = "Audio160738_cache.dat";
        ServiceController<AudioCacheService> first = startCache();
        send(first, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, index);
        runStarted(AudioCacheLoader.class);
        assertEquals(index, last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        String uri = download(first, "/track.mp3");
        String path = first.get().getFilePath(uri);

        // Destroying the service starts AudioCacheSaver, and running it writes the index under the
        // name loaded earlier.
        first.destroy();
        runStarted(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(index).exists());

        received.clear();
        ServiceController<AudioCacheService> second = startCache();
        // A new service starts without the entry; only loading the saved index brings back its
        // path, downloaded flag and DOWNLOADED status.
        assertFalse(second.get().contains(uri));
        send(second, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, index);
        runStarted(AudioCacheLoader.class);
        AudioCacheService cache = second.get();
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        // the loaded map relays its status changes
        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receivedStatus(uri, CacheItem.CacheState.PLAYING));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void generatedPathsAreUnique() throws IOException {
        // a.example's talk.mp3 gets talk.mp3, and asking again for that URL returns the same path,
        // since its own entry holds it. b.example's gets talk_0001.mp3, because talk.mp3 is held
        // by an entry though no file exists. Once talk_0001.mp3 exists on disk, c.example's gets
        // talk_0002.mp3, so both entries and files count as taken.
        AudioCacheMap map = new AudioCacheMap();
        String first = map.generatePath("http://a.example/x/talk.mp3");
        assertEquals(new File(map.cacheDirectory(), "talk.mp3").getPath(), first);
        map.setFilePath("http://a.example/x/talk.mp3", first);
        // a queued download has no file yet, but its path is taken; its own entry may keep it
        assertEquals(first, map.generatePath("http://a.example/x/talk.mp3"));
        File second = new File(map.generatePath("http://b.example/talk.mp3"));
        assertEquals("talk_0001.mp3", second.getName());
        second.getParentFile().mkdirs();
        assertTrue(second.createNewFile());
        assertEquals("talk_0002.mp3", new File(map.generatePath("http://c.example/talk.mp3")).getName());
    }

    /**
     * Runs AudioCacheLoader directly for a file name and returns the map it broadcast with LOADED,
     * after checking the name is echoed back.
     */
    private AudioCacheMap load(String name) {
        Intent intent = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, name);
        handle(Robolectric.buildService(AudioCacheLoader.class, intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent loaded = last(LOADER + "LOADED");
        assertEquals(name, loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        return loaded.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
    }

    /**
     * Writes a small index by hand: the version first, then fixed values naming the key u and the
     * given state. The test expects that neither version 2 nor version 1 as written here keeps u
     * when loaded.
     */
    private void writeIndex(String name, int version, String state) throws IOException {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeInt(version);
            out.writeInt(1);
            out.writeUTF("u");
            out.writeInt(0);
            out.writeUTF(state);
        }
    }

    @Test
    public void indexRoundTripsAndAMissingOrBadIndexLoadsEmpty() throws IOException {
        // u1 is caught mid-download with a path set; u2 is complete with progress 1234.
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("u1", CacheItem.CacheState.DOWNLOADING);
        map.setFilePath("u1", "/x/a.mp3");
        map.updateItem("u2", 1234, CacheItem.CacheState.DOWNLOADED);
        map.setDownloaded("u2", true);
        // the host hands the saver a parcelled copy
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "rules.dat")
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        // The saver writes rules.dat and sends SAVED, leaving no rules.dat.tmp behind.
        handle(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rules.dat", last(SAVER + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(app.getFileStreamPath("rules.dat.tmp").exists());

        AudioCacheMap loaded = load("rules.dat");
        // a transfer cut off by the end of the process is queued again
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("u1"));
        assertEquals("/x/a.mp3", loaded.getFilePath("u1"));
        assertEquals(1234, loaded.getItem("u2").progress);
        assertTrue(loaded.hasFile("u2"));

        // A missing file, an index with version 2 and a version-1 index cut short all load as a
        // map without the entry rather than failing.
        assertFalse(load("missing.dat").contains("u1"));
        writeIndex("bad.dat", 2, "READY");
        assertFalse(load("bad.dat").contains("u"));
        writeIndex("cut.dat", 1, "READY");
        assertFalse(load("cut.dat").contains("u"));

        // A loader intent with no file name gets ERROR instead of LOADED.
        Intent noName = new Intent(app, AudioCacheLoader.class);
        handle(Robolectric.buildService(AudioCacheLoader.class, noName).create().get(), noName);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last(LOADER + "ERROR"));
    }

    @Test
    public void transferFollowsAtMostFiveRedirects() throws IOException {
        File target = new File(app.getCacheDir(), "moved.mp3");
        // One hop through /moved ends at track.mp3, and transfer returns true with the file
        // holding its bytes.
        assertTrue(FileDownloader.transfer(new URL(base + "/moved"), target, "audio/*", null, new AtomicBoolean()));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        try {
            FileDownloader.transfer(new URL(base + "/loop"), new File(app.getCacheDir(), "loop.mp3"), null, null,
                    new AtomicBoolean());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 302 "));
        }
        // The first request and five followed redirects make 6 requests. The sixth 302 is not
        // followed but thrown as an IOException starting with HTTP 302.
        assertEquals(6, loopRequests.get());
    }

    @Test
    public void cancelOnlyStopsItsOwnTransferAndIsNoDownload() throws Exception {
        File target = new File(app.getCacheDir(), "slow.mp3");
        Intent start = new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/slow.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath());
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start).create();
        // Runs on its own thread because slow.mp3 stalls until release opens.
        Thread worker = new Thread(() -> handle(downloader.get(), start));
        worker.start();
        firstChunkSent.await();
        // A cancel naming another URL reaches the running downloader through both startCommand and
        // onHandleIntent, and neither stops it. Both chunks land, 2 × AUDIO.length bytes, and the
        // only broadcasts are DOWNLOADING then DOWNLOADED, so the cancel itself downloads nothing.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/other.mp3");
        downloader.withIntent(cancel).startCommand(0, 2);
        handle(downloader.get(), cancel);
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2 * AUDIO.length, target.length());
        assertEquals(2, received.size());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, received.get(0).getAction());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, received.get(1).getAction());
    }
}
