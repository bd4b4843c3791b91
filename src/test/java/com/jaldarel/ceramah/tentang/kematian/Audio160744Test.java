package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio160744Test extends AudioScreenJobs {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio160744.class;
    }

    /** The elapsed-time visibilities seen over the given number of blink ticks (500 ms each). */
    private Set<Integer> timeVisibilities(int ticks) throws Exception {
        // A set drops the order of ticks: a blinking view yields both VISIBLE and INVISIBLE, a
        // steady one only VISIBLE.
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
        // One tick lets the tapped track start before the elapsed time is sampled.
        host.run(500);
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(4));

        // Three ticks leave the time hidden; playing again shows it and keeps it shown.
        click(R.id.pause);
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities(3));
        click(R.id.play);
        // A short run lets the play click take effect before sampling, so a leftover hidden tick
        // is not counted.
        host.run(200);
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(3));

        // A screen opened on a paused track blinks from the start.
        click(R.id.pause);
        // The screen is torn down and built again while the service stays paused, so the new
        // screen starts on a paused track.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities(3));
    }

    @Test
    public void localTrackInfoShowsTheFileTags() throws Exception {
        tagClip(1, "Ustadz", "Kajian", "2016");
        Dialog info = trackInfo(1);
        assertEquals(array("titles")[1], shown(info, R.id.title_text));
        assertEquals("Ustadz", shown(info, R.id.artist_text));
        assertEquals("Kajian", shown(info, R.id.album_text));
        assertEquals("2016", shown(info, R.id.year_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        // The lookup is over, so a rotation does not start it again.
        assertTrue(((Audio160744) screen).pendingTrackInfoItem == null && ((Audio160744) screen).trackInfoTask == null);
    }
}
