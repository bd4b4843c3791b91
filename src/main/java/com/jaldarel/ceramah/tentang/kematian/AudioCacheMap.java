/*
 * Keeps the download state of cached audio per remote URI: progress, state, a downloaded flag and
 * a file path. It implements CacheLoader over that map. Readers get CacheItem.empty() for an
 * unknown or null key instead of null. Each setter replaces the entry with a new CacheItem built
 * from the old one with one field changed. Only setStatus and updateItem can notify the listener.
 * The map is written to a versioned binary stream for the index file, and to a Parcel for the
 * intents exchanged with the loader and saver services.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per remote URI. Receivers write it on the main thread
 * while sync tasks use it from background threads, so every method is synchronized.
 */
public final class AudioCacheMap implements CacheLoader, Parcelable {

    /**
     * A shared mutable instance. Its setters change it for every holder, like any other map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first by write(). read() returns an empty map for any other value, so a change to
     * the field layout needs a new number.
     */
    private static final int VERSION = 1;

    /**
     * LinkedHashMap keeps first-insertion order, so write() and writeToParcel emit entries in that
     * order, and putting an existing key again keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized boolean contains(String key) {
        return (key != null) && items.containsKey(key);
    }

    @Override
    public synchronized boolean hasFile(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public synchronized String getFileName(String key) {
        String path = getFilePath(key);
        // Keeps only the last path segment: "/x/cache/audio/talk_0001.mp3" gives "talk_0001.mp3".
        // An empty path gives an empty name.
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    @Override
    public String cacheDirectory() {
        // Not synchronized, because it reads no map state. The folder is a fixed path under
        // external storage, not one taken from a Context.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.jaldarel.ceramah.tentang.kematian/cache/audio/";
    }

    /** A path in the cache folder, named after the URI, that no file and no other entry uses. */
    @Override
    public synchronized String generatePath(String key) {
        // URLUtil derives a file name from the URL. If nothing comes back, "download" is used as
        // the base name.
        String name = URLUtil.guessFileName(key, null, null);
        if ((name == null) || (name.length() == 0)) {
            name = "download";
        }
        int dot = name.lastIndexOf('.');
        // Splits at the last dot only when the dot is not the first character. "talk.mp3" gives
        // base "talk" and extension ".mp3", while ".hidden" stays whole with no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(cacheDirectory(), name).getAbsolutePath();
        // Tries the plain name first, then talk_0001.mp3, talk_0002.mp3 and so on, until the path
        // is neither on disk nor recorded for a different key. The key's own recorded path does
        // not count against it. %04d only pads, so suffixes past 9999 simply grow longer.
        for (int i = 1; new File(path).exists() || isRecordedByOther(key, path); i++) {
            path = new File(cacheDirectory(), String.format("%s_%04d%s", base, i, extension)).getAbsolutePath();
        }
        return path;
    }

    /**
     * The caller already holds the lock. Each candidate path costs one scan over all entries.
     */
    private boolean isRecordedByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        change(key, null, status);
    }

    @Override
    public void updateItem(String key, int millis, CacheItem.CacheState status) {
        change(key, millis, status);
    }

    /** Sets the state (and the progress, if given), adding the entry if absent. */
    private void change(String key, Integer millis, CacheItem.CacheState status) {
        // Captured inside the lock, so the callback goes to the listener that was set when the
        // change was made.
        Listener notify;
        synchronized (this) {
            if (key == null) {
                return;
            }
            // Read directly rather than through getItem, so a key that is absent can be told apart
            // from one whose item looks empty.
            CacheItem old = items.get(key);
            CacheItem item = getItem(key);
            // Keeps downloaded and filePath. setStatus passes a null progress, which keeps the old
            // value; only updateItem overwrites it.
            items.put(key, new CacheItem((millis != null) ? millis : item.progress, status,
                    item.downloaded, item.filePath));
            // Notifies for a new key or a changed state, never for progress alone. Two calls of
            // updateItem(k, 500, DOWNLOADING) notify at most once.
            notify = ((old == null) || (old.state != status)) ? listener : null;
        }
        // the listener is called outside the lock
        if (notify != null) {
            // Running the callback after leaving the monitor means a listener that calls back into
            // the map or blocks does not hold this map's lock.
            notify.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            CacheItem item = getItem(key);
            items.put(key, new CacheItem(item.progress, item.state, downloaded, item.filePath));
        }
    }

    @Override
    public synchronized void setProgress(String key, int millis) {
        if (key != null) {
            CacheItem item = getItem(key);
            items.put(key, new CacheItem(millis, item.state, item.downloaded, item.filePath));
        }
    }

    @Override
    public synchronized void setFilePath(String key, String file) {
        if (key != null) {
            CacheItem item = getItem(key);
            // A null path is stored as an empty string, because writeUTF and the string
            // comparisons elsewhere need a non-null value.
            items.put(key, new CacheItem(item.progress, item.state, item.downloaded, (file != null) ? file : ""));
        }
    }

    /** Writes the index file format: version, count, then key, progress, state, downloaded, path. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The field order here must match read() exactly, since the stream has no field tags.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeInt(item.progress);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
        }
    }

    /**
     * Reads an index written by write(). An unknown version gives an empty map; a transfer that
     * was running when the index was written is read as queued, so it can be started again.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // On a version mismatch the method returns before reading further and leaves the rest of
        // the stream unread.
        if (in.readInt() != VERSION) {
            return map;
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int progress = in.readInt();
            CacheItem.CacheState state = stateOf(in.readUTF());
            if (state == CacheItem.CacheState.DOWNLOADING) {
                state = CacheItem.CacheState.QUEUED;
            }
            boolean downloaded = in.readBoolean();
            // The path is read last, matching write(). If a key appears twice, the later entry
            // overwrites the earlier one.
            map.items.put(key, new CacheItem(progress, state, downloaded, in.readUTF()));
        }
        return map;
    }

    private static CacheItem.CacheState stateOf(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            // An unknown state name falls back to NONE instead of failing the whole read.
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as createFromParcel. Unlike read(), there is no version
        // number, and DOWNLOADING is carried over unchanged.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.progress);
            dest.writeString(item.state.name());
            // Booleans travel as the ints 1 and 0, and createFromParcel treats any non-zero value
            // as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String key = source.readString();
                int progress = source.readInt();
                CacheItem.CacheState state = stateOf(source.readString());
                boolean downloaded = source.readInt() != 0;
                map.items.put(key, new CacheItem(progress, state, downloaded, source.readString()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
