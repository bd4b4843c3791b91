/*
 * Saves the cache index on a worker thread. The map from the intent is written to "<name>.tmp",
 * which is then renamed to "<name>", and one broadcast carrying the file name reports SAVED,
 * CANCELLED or ERROR. A missing map or name, an I/O failure or a failed rename all leave ERROR.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache index given by AudioCacheService to the app's private files, through a
 * temporary file renamed over the old index, and reports the result.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.jaldarel.ceramah.tentang.kematian.AudioCacheSaver.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        reply.setAction(BROADCAST_PREFIX + "ERROR");
        if ((map != null) && (name != null) && (name.length() > 0)) {
            // Writing to a separate file means an interrupted write leaves the previous index file
            // as it was. Only the rename replaces it.
            String tempName = name + ".tmp";
            File temp = getFileStreamPath(tempName);
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(tempName, Context.MODE_PRIVATE)))) {
                    map.write(out);
                }
                // Checked after the stream is closed. A destroyed service deletes the temp file
                // and leaves the old index in place.
                if (destroyed) {
                    temp.delete();
                    reply.setAction(BROADCAST_PREFIX + "CANCELLED");
                } else if (temp.renameTo(getFileStreamPath(name))) {
                    reply.setAction(BROADCAST_PREFIX + "SAVED");
                }
            } catch (IOException e) {
                // The partly written temp file is removed before ERROR is reported.
                temp.delete();
            }
        }
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
