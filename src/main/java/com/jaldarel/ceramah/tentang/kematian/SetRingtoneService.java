/*
 * Handles one job per intent. It reads the track, folder and sound-type extras and checks the
 * type. It copies the track's bytes from an asset, URL or file into the matching public folder,
 * adds the copy to the media store and makes it the default sound of that type. open picks the
 * source, copy writes it out, and toast and broadcast report the outcome. Any IOException or
 * RuntimeException along the way ends in the failure toast and an ERROR broadcast with no extras.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. The outcome is told by a toast and a
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extra keys and broadcast actions, so each of them carries this class's
     * name.
     */
    static final String PREFIX = "com.jaldarel.ceramah.tentang.kematian.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which matches none of the three types: the label falls to the
        // alarm one, and the check below sends the job to the error path.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        try {
            if (item == null || (type != RingtoneManager.TYPE_RINGTONE && type != RingtoneManager.TYPE_NOTIFICATION
                    && type != RingtoneManager.TYPE_ALARM)) {
                throw new IOException("no track or no sound type");
            }
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            // The file name is the uri's last path segment, so talks/one.mp3 gives one.mp3; an
            // existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            // The DATA path lets getContentUriForPath choose the media table for the file, and of
            // the three IS_ flags only the chosen type's is true.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // The file is already copied at this point, so a failure here still ends in the error
            // path but leaves the copy in the folder.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            toast(getString(R.string.sound_set_as, item.title, typeName));
            broadcast(new Intent(RINGTONE_SET).putExtra(EXTRA_AUDIO_ITEM, item).putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            toast(getString(R.string.unable_to_set_sound, typeName));
            broadcast(new Intent(ERROR));
        }
    }

    /** The track's bytes: an asset under the playlist folder, a URL, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder and uri are joined: folder talks with one.mp3 opens talks/one.mp3, and a null
            // or empty folder opens the uri as it stands.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (AudioService.isNetworkUri(item.uri)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, File to) throws IOException {
        // The input stream is closed whether or not the copy succeeds, even when the output file
        // cannot be created.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void toast(final String text) {
        // The toast is posted to the main looper because onHandleIntent runs on the service's
        // worker thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private void broadcast(Intent intent) {
        // Each category of a broadcast must appear in a receiver's filter, so receivers of these
        // actions must list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
