package com.jaldarel.ceramah.tentang.kematian;

/**
 * The values of one Shoutcast v1 status page ({@code /7.html}):
 * current listeners, status (1 = source connected), peak, max and unique listeners, bitrate (kbps)
 * and the song title.
 */
final class StreamMetadata {
    /**
     * All zeros and title "", and a single instance, so the loader's empty result can be
     * recognised with ==.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Second field of the page; 1 when a source is connected.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * Sixth field of the page, in kbps.
     */
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** @return the song title, "" when the server gave none */
    String getSongTitle() {
        return songTitle;
    }

    /** The shared "no stream data" instance; callers compare it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }
}
