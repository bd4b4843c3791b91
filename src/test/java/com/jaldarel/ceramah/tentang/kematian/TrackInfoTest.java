/*
 * Tests the three track-info loaders. RemoteTrackInfoLoader reads a stream status page from a
 * local HTTP server whose body, status code and received User-Agent the test controls.
 * LocalTrackInfoTask reads tags from an asset file descriptor, and FileMetadataTask reads them
 * from a path, both against Robolectric's shadow metadata retriever. Each task is started with
 * execute and awaited with get. The main looper is then idled so the listener callbacks run, and
 * each callback appends to the shared calls list in order.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile int code = 200;
    private volatile String page;
    private volatile String agent;

    /** Calls of the listeners, in order. */
    private final List<Object> calls = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Tests pass stream URLs with other paths yet receive this page, so the status page is
        // fetched at /7.html on the stream's host.
        server.createContext("/7.html", exchange -> {
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get waits for the background work, and idle runs the callbacks posted to the main thread;
     * the returned list is calls itself, so later reads of calls see the same entries.
     */
    private List<Object> fetch(String streamUrl) throws Exception {
        calls.clear();
        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(new RemoteTrackInfoLoader.DownloadListener() {
            @Override
            public void onDownloaded(StreamMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String url, int error) {
                calls.add(url + " " + error);
            }
        });
        loader.execute(streamUrl);
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    /** The page's values, or the error code when the loader reports one. */
    private Object parse(String body) throws Exception {
        page = body;
        List<Object> result = fetch(base + "/s");
        return result.size() == 1 ? result.get(0) : result.get(0).toString().replace(base + "/s ", "");
    }

    @SafeVarargs
    private final <P> TrackInfo load(TrackInfoLoader<P, TrackInfo> task, P... arg) throws Exception {
        calls.clear();
        task.execute(arg);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each task must report exactly once, a null info included.
        assertEquals(1, calls.size());
        return (TrackInfo) calls.get(0);
    }

    private final InfoListener infoListener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    /**
     * The tags are keyed on this exact source, so a loader sees them only when it opens the same
     * path, or the same descriptor with the same offset and length.
     */
    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustadz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ceramah");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    }

    private static void assertTags(TrackInfo info) {
        assertEquals("Ustadz", info.artist);
        assertEquals("Ceramah", info.album);
        assertEquals("2016", info.year);
    }

    @Test
    public void liveStreamStatusPageGivesItsValues() throws Exception {
        // The fields in order are current listeners, status, peak, max, unique, bitrate and title.
        page = "<html><head></head><body>7,1,20,500,5,128,Kajian Subuh</body></html>";
        List<Object> result = fetch(base + "/stream");
        assertEquals(1, result.size());
        StreamMetadata m = (StreamMetadata) result.get(0);
        assertEquals(7, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(20, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Kajian Subuh", m.getSongTitle());
        assertEquals("Mozilla/5.0", agent.substring(0, 11));
    }

    @Test
    public void failuresReportTheStreamUrlThenAnEmptyResult() throws Exception {
        page = "not found";
        code = 404;
        // The error codes are a non-200 reply -3, an unparsable page -1, a refused connection -2
        // and a non-HTTP scheme -3; each is followed by the very same empty instance.
        assertEquals(base + "/s -3", fetch(base + "/s").get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
        code = 200;
        page = "<html><body>Shoutcast is down</body></html>";
        assertEquals(base + "/s -1", fetch(base + "/s").get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
        // Binding and then closing gives a port with nothing listening, so the connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        assertEquals(refused + " -2", fetch(refused).get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
        assertEquals("rtsp://127.0.0.1/live -3", fetch("rtsp://127.0.0.1/live").get(0));
        assertEquals(2, calls.size());
    }

    @Test
    public void statusPageParsingRules() throws Exception {
        // Tags are removed regardless of case and numbers are trimmed. The title is everything
        // after the sixth comma, commas included, with entities decoded and outer spaces trimmed.
        StreamMetadata m = (StreamMetadata) parse("<HTML><BODY> 1 , 0 ,2,3,4, 64 , A, B &amp; C &lt;live&gt; </BODY></HTML>");
        assertEquals(0, m.status);
        assertEquals(64, m.bitrate);
        assertEquals("A, B & C <live>", m.getSongTitle());
        // Without a body tag the whole text is parsed; a trailing comma after the sixth field
        // gives an empty title.
        m = (StreamMetadata) parse("1,1,2,3,4,32,");
        assertEquals(32, m.bitrate);
        assertEquals("", m.getSongTitle());
        // Fewer than seven fields, or a field that is not a whole number, gives -1.
        assertEquals("-1", parse("<body>1,1,2,3,4,32</body>"));
        assertEquals("-1", parse("<body>1,1,2,x,4,32,Title</body>"));
        assertEquals("-1", parse("<body>1,1,2,3,4,,Title</body>"));
        assertEquals("-1", parse("<body>1,1,2,3.5,4,32,Title</body>"));
    }

    @Test
    public void bundledClipGivesItsTags() throws Exception {
        File clip = File.createTempFile("clip", ".mp3");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        // The descriptor covers bytes 8 to 47 of the 64-byte file; the tags are registered for
        // that same range.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 8, 40);
        tags(DataSource.toDataSource(afd.getFileDescriptor(), 8, 40));
        assertTags(load(new LocalTrackInfoTask(infoListener), afd));
        // The task closes the descriptor after reading it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void fileGivesItsTagsAndAnUnreadableFileNone() throws Exception {
        tags(DataSource.toDataSource("/sdcard/kajian.mp3"));
        assertTags(load(new FileMetadataTask(infoListener), "/sdcard/kajian.mp3"));
        // A file: URI gives the same tags as the bare path, so the scheme is stripped before the
        // lookup.
        assertTags(load(new FileMetadataTask(infoListener), "file:///sdcard/kajian.mp3"));
        // The framework's retriever throws on a file it cannot read; the shadow is told to do the same.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        assertNull(load(new FileMetadataTask(infoListener), "/sdcard/broken.mp3"));
    }
}
