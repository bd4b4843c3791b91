/*
 * Runs SetRingtoneService under Robolectric for each sound type and checks everything it leaves
 * behind: the copied file, the media row, the system setting, the toast and the broadcast. Each
 * run builds an intent carrying the item, folder and type extras, then calls onHandleIntent on a
 * created service. A fake media store records the inserted rows and numbers them 1, 2, 3 by count.
 * A receiver collects the result broadcasts in order, so both tests read the rows and broadcasts
 * by the index of the run.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService started as the screens start it, with a media store standing in for the system's. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action name is this prefix plus a suffix; the trailing dot is part of the
     * prefix.
     */
    static final String R_S = "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.";
    /**
     * The test reads the clip from this asset folder and also sends the folder to the service.
     */
    static final String FOLDER = "Audio160738/playlist_631534_622955_160738";

    /** The host's media store: keeps the inserted rows and knows them as audio. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add: the first insert yields .../1 and the third
            // .../3, which setsEachSoundType checks against the stored setting.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Puts the shadow environment in the state of a device with mounted shared storage and
        // both write permissions granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // A fresh provider is registered under the media authority for each test, so row indexes
        // start at 0 in every test.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(R_S + "RINGTONE_SET");
        filter.addAction(R_S + "ERROR");
        // An intent matches only if all of its categories are in the filter, so this lets
        // broadcasts that carry the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(R_S + "AUDIO_ITEM", item);
        intent.putExtra(R_S + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(R_S + "RINGTONE_TYPE", type);
        // Only onCreate runs through the controller; calling onHandleIntent directly does the work
        // on the test thread before run returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Delivers broadcasts and toasts queued on the main looper before the assertions read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundType() throws IOException {
        AudioItem item = new AudioItem("Audio160738_1.wav", "Tone", "", AudioItem.TrackType.LOCAL, "", "", "");
        byte[] clip;
        try (InputStream in = app.getAssets().open(FOLDER + "/Audio160738_1.wav")) {
            clip = in.readAllBytes();
        }
        // These arrays run in parallel: index i selects the type, its setting key, its public
        // folder and its display name.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] names = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        for (int i = 0; i < 3; i++) {
            run(item, types[i]);
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "Audio160738_1.wav");
            assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            String uri = Settings.System.getString(app.getContentResolver(), settings[i]);
            // On the third pass (i = 2, alarm) the setting must end in "3", the id of the third
            // inserted row.
            assertEquals(String.valueOf(i + 1), Uri.parse(uri).getLastPathSegment());
            assertEquals(app.getString(R.string.sound_set_as, "Tone", app.getString(names[i])), ShadowToast.getTextOfLatestToast());
            assertEquals(R_S + "RINGTONE_SET", received.get(i).getAction());
            assertEquals(types[i], received.get(i).getIntExtra(R_S + "RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void missingTrackGivesError() {
        // A null item and an item whose asset does not exist must both end in ERROR; only the
        // toast of the last (alarm) run is checked.
        run(null, RingtoneManager.TYPE_RINGTONE);
        run(new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.LOCAL, "", "", ""), RingtoneManager.TYPE_ALARM);
        assertEquals(R_S + "ERROR", received.get(0).getAction());
        assertEquals(R_S + "ERROR", received.get(1).getAction());
        assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // A failed run leaves the alarm setting unwritten, so reading it gives null.
        assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
