package com.jaldarel.ceramah.tentang.kematian;

import android.os.Environment;

/**
 * Storage checks for the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** True when the external storage holding the cache is writable. */
    public static boolean isCacheAvailable() {
        // Only a writable mount counts; a read-only one does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when cached files can be read, so a downloaded mark is kept while its file exists. */
    public static boolean isAutoDeleteEnabled() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts, since reading is enough to keep a file.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
