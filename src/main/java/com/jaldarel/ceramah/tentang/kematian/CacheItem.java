package com.jaldarel.ceramah.tentang.kematian;

/**
 * One entry of the audio cache: an immutable snapshot, so background tasks can read it safely.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for every caller of empty(); its fields are final, so it never changes.
     */
    private static final CacheItem EMPTY = new CacheItem(0, CacheState.NONE, false, "");

    public final boolean downloaded;
    public final CacheState state;
    final int progress;
    final String filePath;

    CacheItem(int progress, CacheState state, boolean downloaded, String filePath) {
        this.progress = progress;
        this.state = state;
        this.downloaded = downloaded;
        this.filePath = filePath;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
