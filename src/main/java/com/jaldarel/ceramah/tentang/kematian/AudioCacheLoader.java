/*
 * Loads the audio cache index on a worker thread and answers with exactly one broadcast that
 * carries the requested file name. The action suffix gives the outcome: LOADED with the map as a
 * parcelable extra, CANCELLED when the service was destroyed during the read, and ERROR for a
 * missing name or any other I/O failure.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Reads a cache index file from the app's private files and broadcasts it to AudioCacheService.
 * A missing or unreadable index loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.jaldarel.ceramah.tentang.kematian.AudioCacheLoader.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        // ERROR is the default. It stays unless a name was given and the read ends with a map or
        // with the service destroyed.
        reply.setAction(BROADCAST_PREFIX + "ERROR");
        if ((name != null) && (name.length() > 0)) {
            AudioCacheMap map = null;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(name)))) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException | EOFException | UTFDataFormatException e) {
                // A file not written yet, a stream that ends early or bad modified-UTF-8 text all
                // load as an empty index, so a first launch still answers LOADED.
                map = new AudioCacheMap();
            } catch (IOException e) {
                map = null;
            }
            // Checked after the read because onDestroy sets the flag from the main thread while
            // this runs on the worker thread, which is why the field is volatile.
            if (destroyed) {
                reply.setAction(BROADCAST_PREFIX + "CANCELLED");
            } else if (map != null) {
                reply.setAction(BROADCAST_PREFIX + "LOADED");
                reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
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
