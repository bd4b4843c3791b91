/*
 * Runs the shared AudioScreenJobs tests on Audio160750, plus its own checks. These cover track
 * info for a tagged clip, and a live stream in a playlist the audio service already holds, whose
 * status page answers 404. They also cover sharing when nothing is current, and a ringtone set
 * after the user returns from the write-settings screen. The lookup's saved state is read through
 * saveInstanceState bundles, under the keys GettingTrackInfo and LastBad7Html.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio160750Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160750.class;
    }

    @Test
    public void localTrackInfoShowsTheFileTags() throws Exception {
        tagClip(0, "Ustadz", "Ceramah", "2016");
        Dialog info = trackInfo(0);
        assertEquals(array("titles")[0], shown(info, R.id.title_text));
        assertEquals("Ustadz", shown(info, R.id.artist_text));
        assertEquals("Ceramah", shown(info, R.id.album_text));
        assertEquals("2016", shown(info, R.id.year_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        // The lookup is over, so a rotation does not start it again.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(null, state.getParcelable("GettingTrackInfo"));
    }

    @Test
    public void aStreamWithoutStatusPageIsKeptAsBadAndNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // A response length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The service already plays this screen's list, holding a live stream: the screen
            // takes that list over when it opens.
            Playlist radio = new Playlist.PlaylistBuilder(Audio160750.class.getName(), Audio160750.class.getName())
                    .addTracks(new String[] {stream}, new String[] {"Radio"}, new String[] {"Siaran"},
                            new String[] {"LIVE_STREAM"}).build();
            // Destroying first and building only after setPlaylist makes the new screen read the
            // radio playlist when it is created.
            controller.pause().stop().destroy();
            host.audioService.setPlaylist(radio);
            controller = Robolectric.buildActivity(Audio160750.class).setup();
            screen = controller.get();
            host.run(0);
            assertEquals("Radio", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());

            // The first lookup asks the server once, gets the 404, shows no Shoutcast text and
            // saves the stream URL under LastBad7Html.
            Dialog info = trackInfo(0);
            assertEquals("Radio", shown(info, R.id.title_text));
            assertEquals(null, shown(info, R.id.shoutcast_text));
            assertEquals(1, asked.get());
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            assertEquals(stream, state.getString("LastBad7Html"));
            info.dismiss();

            // The second lookup still shows the item's description, but with the URL stored as bad
            // it sends no request, so the count stays 1.
            info = trackInfo(0);
            assertEquals("Siaran", shown(info, R.id.description_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shareWithNothingCurrentNamesTheAppAndNoAdShows() throws Exception {
        // No ad layout is shown, and with no current track the shared text fills listening_to with
        // the app name.
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundIsSetOnReturnFromTheWriteSettingsScreen() throws Exception {
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies WRITE_SETTINGS, so the context item asks first, and its positive
        // button opens a screen for result. The test keeps that intent to answer it later.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(1, 3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;

        // Allowing the op, granting storage and mounting it before the result arrives lets the
        // screen set the sound on RESULT_OK. It starts SetRingtoneService with type 4 and row 1's
        // file.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent set = shadowOf(host.app).getNextStartedService();
        assertNotNull(set);
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(array("files")[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }
}
