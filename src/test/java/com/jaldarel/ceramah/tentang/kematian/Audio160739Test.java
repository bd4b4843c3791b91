package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio160739Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160739.class;
    }

    /** Runs the playlist manager on the intent as the host does, until its worker and the screen are idle. */
    private void runManager(Intent intent) {
        ServiceController<Audio160739_PlaylistManager> c =
                Robolectric.buildService(Audio160739_PlaylistManager.class, intent).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Slip (prefix): the screen hears the service's broadcasts and keeps its modes in the shared prefs file. */
    @Test
    public void followsAPauseFromOutsideAndSharesTheModePrefs() throws Exception {
        row(0).performClick();
        host.run(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // An incoming call takes the audio focus: the service pauses and the screen offers play.
        host.audioService.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", host.app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    /** Slip (prefix): the manager's answers reach the screen, and its expand request names the screen's arrays. */
    @Test
    public void aMissingPlaylistFileIsRebuiltFromTheScreensArrays() {
        Intent load = new Intent(Audio160739_PlaylistManager.ACTION_LOAD, null, host.app, Audio160739_PlaylistManager.class);
        load.putExtra(Audio160739_PlaylistManager.EXTRA_FILENAME, "Audio160739_playlist.json");
        runManager(load);
        Intent expand = shadowOf(host.app).getNextStartedService();
        assertNotNull(expand);
        runManager(expand);
        Playlist expanded = Audio160739_PlaylistManager.getCurrent();
        assertEquals(array("files")[1], expanded.getUri(1));
        assertEquals(array("titles")[1], expanded.getItem(1).title);
        assertSame(expanded, host.audioService.getPlaylist());
    }

    /** Keys a descriptor by the bytes it holds from the offset on, so tags follow the asset, not the descriptor object. */
    private static String contentKey(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
            channel.read(bytes, offset);
            return Arrays.toString(MessageDigest.getInstance("SHA-256").digest(bytes.array()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Slips (track info): the dialog shows the file's own tags, and the finished lookup is no longer saved as pending. */
    @Test
    public void infoDialogShowsTheFilesTagsAndEndsTheLookup() throws Exception {
        DataSource.setFileDescriptorTransform(Audio160739Test::contentKey);
        try {
            AssetFileDescriptor afd = host.app.getAssets().openFd(
                    "Audio160739/playlist_631534_622955_160739/" + array("files")[0]);
            DataSource clip = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustadz");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
            afd.close();

            contextItem(0, 6);
            Dialog info = null;
            for (int i = 0; i < 200 && info == null; i++) {
                Thread.sleep(10);
                host.run(0);
                Dialog latest = ShadowDialog.getLatestDialog();
                info = latest != null && latest.findViewById(R.id.title_text) != null ? latest : null;
            }
            assertNotNull(info);
            assertEquals("Ustadz", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("2016", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            assertNull(saved.getParcelable("GettingTrackInfo"));
        } finally {
            DataSource.reset();
        }
    }
}
