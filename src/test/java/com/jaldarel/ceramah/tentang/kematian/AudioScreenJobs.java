/*
 * Holds JUnit tests shared by audio screens, driven as a user would drive them. A subclass names
 * the activity through screenClass, and open builds it with Robolectric, keeps the controller and
 * instance in shared fields and runs the host once. The helpers find the list, rows and views,
 * press buttons and menu items, and build row context menus by hand; click and menu run the host
 * afterwards so the checks see a settled screen. Resources and assets are looked up by the simple
 * class name, and clip tags faked through DataSource are reset after every test.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, tried as a user would: opened with its host, tapped, through its
 * options and context menus. Each screen's test runs them on its own code.
 */
public abstract class AudioScreenJobs {

    /**
     * Package prefix, used here to name the screen's PlaylistManager preferences file.
     */
    static final String P = "com.jaldarel.ceramah.tentang.kematian.";

    /**
     * Made anew for each test; its app context serves resource, asset and permission lookups, and
     * run(ms) follows every interaction before anything is checked.
     */
    Host host;
    /**
     * Kept so a test can pause, destroy or recreate the activity; the restart check replaces it
     * together with screen.
     */
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;

    /**
     * The concrete test supplies the activity here, and open, id and the restart check all build
     * or name the screen from it.
     */
    abstract Class<? extends AndromoActivity> screenClass();

    /** The screen's own string-array name prefix, e.g. "Audio160738". */
    String id() {
        // For a class named Audio160738, array("titles") therefore looks up
        // Audio160738_track_titles.
        return screenClass().getSimpleName();
    }

    @Before
    public void open() throws Exception {
        host = new Host();
        // setup drives the new activity through create, start and resume before any test touches
        // it.
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        host.run(0);
    }

    String[] array(String name) {
        Context c = host.app;
        // The array is resolved by name at run time; getIdentifier gives 0 for a missing one and
        // getStringArray then throws, so a subclass whose name has no matching arrays fails here.
        return c.getResources().getStringArray(c.getResources().getIdentifier(id() + "_track_" + name, "array", c.getPackageName()));
    }

    ListView list() {
        // The ListView is the first child of the recycler container, not the container itself, so
        // a layout that wraps it differently breaks every row lookup.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    View row(int position) {
        // Turns an adapter position into a child index, because a ListView holds children only for
        // visible rows: with first visible position 0, row(1) is child 1, and a row scrolled out
        // of view gives null.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        // performClick runs the listener at once; the host run after it lets the screen's reaction
        // finish.
        screen.findViewById(id).performClick();
        host.run(0);
    }

    void menu(int id) throws Exception {
        // Robolectric's activity shadow delivers the item as if it were chosen from the options
        // menu.
        shadowOf(screen).clickMenuItem(id);
        host.run(0);
    }

    /** Builds a row's context menu as the framework does on a long press, and picks the item of that group. */
    void contextItem(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        // Scans every item and keeps the last one in the group, so a group holding several items
        // yields its last.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        // A missing group fails the test here instead of passing null to the screen.
        assertNotNull("no item of group " + group, picked);
        // No host run follows, unlike click and menu; callers that need the outcome wait
        // themselves, as trackInfo does through infoDialog.
        screen.onContextItemSelected(picked);
    }

    @After
    public void forgetTags() {
        // Drops the transform and metadata set by tagClip so they cannot leak into the next test.
        DataSource.reset();
    }

    /**
     * Gives a row's bundled clip the tags MediaMetadataRetriever reads. The screen opens the clip
     * itself; the clips lie in one package file, each at its own offset, which keys the tags.
     */
    void tagClip(int position, String artist, String album, String year) throws Exception {
        // Every file descriptor is keyed by its offset alone, so the tags registered below match
        // whichever descriptor the screen opens on the same package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The folder is the id followed by a subfolder whose name ends with the id minus its
        // leading "Audio".
        String folder = id() + "/playlist_631534_622955_" + id().substring("Audio".length());
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(folder + "/" + array("files")[position])) {
            // Built with the transform above, this source has the offset key that the screen's own
            // descriptor will also produce.
            DataSource clip = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Long-presses a row for its track info and waits for the info dialog. */
    Dialog trackInfo(int position) throws Exception {
        // Cleared first, so infoDialog cannot return a dialog left over from an earlier step.
        ShadowDialog.reset();
        contextItem(position, 6);
        return infoDialog();
    }

    /** Waits for the info dialog. */
    Dialog infoDialog() throws Exception {
        // Polls up to 300 times with a real 10 ms sleep, about 3 s in all, running the host each
        // round.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            host.run(0);
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a showing dialog that has a title_text view counts, so any other latest dialog,
            // such as a progress one, is passed over.
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                return latest;
            }
        }
        throw new AssertionError("no track info dialog");
    }

    /** The text of a view of the dialog, or null when the view is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // INVISIBLE and GONE both give null; an id that is not in the dialog makes findViewById
        // return null and the call throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void openListsTheTracks() {
        String[] titles = array("titles");
        // One list entry per title, and each row must show the title and description at the same
        // index.
        assertEquals(titles.length, list().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.audio_row_title)).getText().toString());
            assertEquals(array("descriptions")[i], ((TextView) row(i).findViewById(R.id.audio_row_description)).getText().toString());
        }
    }

    @Test
    public void tapPlaysAndTheControlsFollowThePlayer() throws Exception {
        String[] titles = array("titles");
        row(1).performClick();
        // The checks below expect a 5 s clip and whole-second labels, so after 2.5 s of host time
        // the current time reads 0:02.
        host.run(2500);
        AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        // Only the playing row is activated and shows its indicator; the other keeps it INVISIBLE,
        // not GONE.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.run(200);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // From the second row, next is expected to show the first title and prev the second again.
        click(R.id.next);
        host.run(200);
        assertEquals(titles[0], text(R.id.track_title));
        click(R.id.prev);
        host.run(200);
        assertEquals(titles[1], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 3000 ms
        // moves the service and the label shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run(0);
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void optionsMenuModesStopAndShare() throws Exception {
        // The modes are chosen before anything plays and only checked after a tap, so the screen
        // must hold them until the service gets the playlist.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        row(0).performClick();
        host.run(200);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the title of the track that is playing.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        // Stop from the options menu must leave the service stopped.
        assertTrue(host.audioService.isStopped());

        // The modes are kept across a restart of the screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        host.run(0);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The repeat icon is compared by the resource id it was created from, which shows that
        // ONE_TRACK came back after the restart.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        row(0).performClick();
        host.run(200);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void longPressGivesTrackInfoSoundsAndShare() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals(array("titles")[0], shown(info, R.id.title_text));
        assertEquals(array("descriptions")[0], shown(info, R.id.description_text));
        // No tags were added for row 0, so the artist view is hidden.
        assertEquals(null, shown(info, R.id.artist_text));
        info.dismiss();

        // Without the write-settings grant the user is asked to open the settings.
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // With the op errored the write-settings check fails, so group 2 on row 1 shows the
        // request dialog instead of starting a service.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(1, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        // The positive button must open the system screen for managing write settings and wait for
        // its result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // With the op allowed, storage permission granted and storage mounted, the ringtone items
        // start the service directly.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] groups = {1, 2, 3};
        int[] types = {1, 2, 4};
        // Groups 1 to 3 are paired in order with types 1, 2 and 4, and each intent carries row 1's
        // file name as the item uri.
        for (int i = 0; i < groups.length; i++) {
            contextItem(1, groups[i]);
            // getNextStartedService consumes the intent, so each round reads the one its own item
            // started.
            Intent set = shadowOf(host.app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(array("files")[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        }

        contextItem(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[1]));
    }

    /** A rotation while a clip's info is read, when the manager's stored status still says LOADING: the list is not there yet. */
    @Test
    public void rotationDuringTrackInfoWhileTheListIsLoading() throws Exception {
        ShadowDialog.reset();
        contextItem(0, 6);
        // commit writes the LOADING status synchronously, so it is stored before the activity is
        // recreated.
        host.app.getSharedPreferences(P + id() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        // The framework shows the saved progress dialog (3) again; Robolectric keeps no managed dialogs.
        screen.showDialog(3);
        // The info dialog opened before the rotation must still come up with row 0's title.
        assertEquals(array("titles")[0], shown(infoDialog(), R.id.title_text));
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        // The action bar must show the up affordance.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        menu(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPositionPastTheListGivesItsMessage() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The screen gets a new item with id 99 in the share group; the test treats 99 as a
        // position past the list, which must give a toast instead of a share.
        screen.onContextItemSelected(menu.add(4, 99, 0, "share"));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
