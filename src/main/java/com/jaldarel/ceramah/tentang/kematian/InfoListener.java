package com.jaldarel.ceramah.tentang.kematian;

/**
 * Receives the result of {@link LocalTrackInfoTask} or {@link FileMetadataTask} on the main thread.
 */
interface InfoListener {
    /** @param info the tags read, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
