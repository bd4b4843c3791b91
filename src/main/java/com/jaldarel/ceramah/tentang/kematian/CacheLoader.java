/*
 * Index of cache entries keyed by a track's remote URI. Each key maps to a CacheItem holding a
 * state, a progress value, a downloaded flag and a file path, and an installed Listener hears of
 * state changes.
 */
package com.jaldarel.ceramah.tentang.kematian;

/**
 * Access to the audio cache index, keyed by the remote URI of a track.
 */
public interface CacheLoader {

    /**
     * setListener installs this callback, which receives the key and its new state.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    CacheItem.CacheState getStatus(String key);

    void updateItem(String key, int millis, CacheItem.CacheState status);

    String generatePath(String key);

    String getFilePath(String key);

    boolean contains(String key);

    boolean hasFile(String key);

    String cacheDirectory();

    String getFileName(String key);

    void setListener(Listener listener);

    void setDownloaded(String key, boolean downloaded);

    void setFilePath(String key, String file);

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int millis);
}
