package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio160744Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160744.class;
    }

    /** The elapsed-time visibilities seen over the given number of blink ticks (500 ms each). */
    private Set<Integer> timeVisibilities(int ticks) throws Exception {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < ticks; i++) {
            host.run(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void elapsedTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        row(0).performClick();
        host.run(500);
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(4));

        // Three ticks leave the time hidden; playing again shows it and keeps it shown.
        click(R.id.pause);
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities(3));
        click(R.id.play);
        host.run(200);
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(3));

        // A screen opened on a paused track blinks from the start.
        click(R.id.pause);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities(3));
    }

    @Test
    public void localTrackInfoShowsTheFileTags() throws Exception {
        // The screen opens the bundled clip itself; every descriptor is given one name here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled clip");
        try {
            DataSource clip = DataSource.toDataSource("bundled clip");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustadz");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
            contextItem(1, 6);
            Dialog info = null;
            for (int i = 0; i < 200 && info == null; i++) {
                Thread.sleep(10);
                host.run(0);
                Dialog latest = ShadowDialog.getLatestDialog();
                info = latest != null && latest.findViewById(R.id.title_text) != null ? latest : null;
            }
            assertNotNull(info);
            assertEquals(array("titles")[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Ustadz", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Kajian", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2016", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The lookup is over, so a rotation does not start it again.
            assertTrue(((Audio160744) screen).pendingTrackInfoItem == null && ((Audio160744) screen).trackInfoTask == null);
        } finally {
            DataSource.reset();
        }
    }
}
