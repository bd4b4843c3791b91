/*
 * Runs the shared AudioScreenJobs tests on Audio160741 and adds its own checks. These cover the
 * track-info dialog for a tagged clip, and for live streams whose status page is missing,
 * unreachable or not HTTP. They also cover a ringtone set only after the storage permission is
 * granted, and a screen rebuilt during playback. The stream checks set and read the screen's
 * pendingTrackItem, lastBadHtml and trackInfoTask directly, against a loopback HttpServer that
 * counts its requests.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio160741Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160741.class;
    }

    /** Waits for the running track-info lookup, then returns the dialog on screen. */
    private Dialog lookedUp() throws Exception {
        // A null task means there is nothing to wait for. get() blocks until the background work
        // ends, and host.run(0) then gives the result posted to the main thread a chance to run
        // before the latest dialog is read.
        TrackInfoLoader task = ((Audio160741) screen).trackInfoTask;
        if (task != null) {
            task.get();
        }
        host.run(0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void localTrackInfoShowsTheFileTags() throws Exception {
        tagClip(0, "Ustadz", "Kajian", "2016");
        Dialog info = trackInfo(0);
        assertEquals(array("titles")[0], shown(info, R.id.title_text));
        assertEquals("Ustadz", shown(info, R.id.artist_text));
        assertEquals("Kajian", shown(info, R.id.album_text));
        assertEquals("2016", shown(info, R.id.year_text));
        // The lookup is over, so a recreated screen does not start it again.
        assertNull(((Audio160741) screen).pendingTrackItem);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers 200 with a page that is not a status page, and counts each request.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio160741 s = (Audio160741) screen;
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Both rounds use the same URL. The first asks the server and stores the URL as bad;
            // the second finds it stored and sends nothing, so the count stays 1 both times.
            for (int i = 0; i < 2; i++) {
                s.pendingTrackItem = new AudioItem(url, "Radio", "Siaran", AudioItem.TrackType.LIVE_STREAM, "", "", "");
                s.showDialog(3);
                Dialog info = lookedUp();
                assertEquals("Radio", shown(info, R.id.title_text));
                assertNull(shown(info, R.id.shoutcast_text));
                // -1 (no 7.html): the URL is stored, and the second lookup asks no server.
                assertEquals(url, s.lastBadHtml);
                assertEquals(1, asked.get());
            }
        } finally {
            server.stop(0);
        }
        // -3 (not HTTP) is stored too; -2 (no connection) is transient and leaves it.
        s.pendingTrackItem = new AudioItem("rtsp://127.0.0.1/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM, "", "", "");
        s.showDialog(3);
        lookedUp();
        assertEquals("rtsp://127.0.0.1/live", s.lastBadHtml);
        int closedPort;
        // Binding port 0 and closing the socket leaves a free local port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        s.pendingTrackItem = new AudioItem("http://127.0.0.1:" + closedPort + "/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM, "", "", "");
        s.showDialog(3);
        lookedUp();
        // The refused connection leaves the rtsp URL stored from before.
        assertEquals("rtsp://127.0.0.1/live", s.lastBadHtml);
    }

    @Test
    public void aSoundWaitsForTheStoragePermission() throws Exception {
        // With WRITE_SETTINGS already allowed and storage mounted, the storage permission is all
        // that is missing. The screen asks for it with request code 2 and starts no service yet.
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(1, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting it and answering with the same request code 2 lets the waiting action go on,
        // which starts SetRingtoneService with type 2 and row 1's file.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(array("files")[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void reopenedWhilePlayingShowsItsTrack() throws Exception {
        // The screen is destroyed while row 1 plays and a new one is built. The track title,
        // activated row, enabled seek bar and visible pause button must all come from playback
        // that outlived the first screen.
        row(1).performClick();
        host.run(1000);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        host.run(0);
        assertEquals(array("titles")[1], text(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
