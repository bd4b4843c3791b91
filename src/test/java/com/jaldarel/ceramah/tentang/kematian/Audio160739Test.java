package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio160739Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160739.class;
    }

    /** Runs the playlist manager on the intent as the host does, until its worker and the screen are idle. */
    private void runManager(Intent intent) {
        // startCommand(flags 0, startId 1) queues the intent on the manager's own worker looper.
        ServiceController<Audio160739_PlaylistManager> c =
                Robolectric.buildService(Audio160739_PlaylistManager.class, intent).create().startCommand(0, 1);
        // The worker looper is read by field name; the main looper is idled after it to deliver
        // what the worker posted.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Slip (prefix): the screen hears the service's broadcasts and keeps its modes in the shared prefs file. */
    @Test
    public void followsAPauseFromOutsideAndSharesTheModePrefs() throws Exception {
        row(0).performClick();
        // 500 ms lets playback begin, so the pause button shows.
        host.run(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // An incoming call takes the audio focus: the service pauses and the screen offers play.
        host.audioService.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        menu(R.id.shuffle_mode_on);
        // Read from the file other parts of the app use, not from the screen's own preferences.
        assertEquals("SHUFFLE", host.app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    /** Slip (prefix): the manager's answers reach the screen, and its expand request names the screen's arrays. */
    @Test
    public void aMissingPlaylistFileIsRebuiltFromTheScreensArrays() {
        Intent load = new Intent(Audio160739_PlaylistManager.ACTION_LOAD, null, host.app, Audio160739_PlaylistManager.class);
        load.putExtra(Audio160739_PlaylistManager.EXTRA_FILENAME, "Audio160739_playlist.json");
        runManager(load);
        // A missing playlist file makes the manager start an expand request rather than finishing
        // the load.
        Intent expand = shadowOf(host.app).getNextStartedService();
        assertNotNull(expand);
        runManager(expand);
        Playlist expanded = Audio160739_PlaylistManager.getCurrent();
        // Index 1 checks an entry past the first, so files and titles must be paired in array
        // order.
        assertEquals(array("files")[1], expanded.getUri(1));
        assertEquals(array("titles")[1], expanded.getItem(1).title);
        // The service must hold the very playlist the manager built.
        assertSame(expanded, host.audioService.getPlaylist());
    }

    /** Slips (track info): the dialog shows the file's own tags, and the finished lookup is no longer saved as pending. */
    @Test
    public void infoDialogShowsTheFilesTagsAndEndsTheLookup() throws Exception {
        tagClip(0, "Ustadz", "Kajian", "2016");
        Dialog info = trackInfo(0);
        assertEquals("Ustadz", shown(info, R.id.artist_text));
        assertEquals("Kajian", shown(info, R.id.album_text));
        assertEquals("2016", shown(info, R.id.year_text));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A finished lookup leaves nothing pending that a recreated screen would start again.
        assertNull(saved.getParcelable("GettingTrackInfo"));
    }
}
