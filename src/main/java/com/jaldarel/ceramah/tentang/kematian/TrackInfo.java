package com.jaldarel.ceramah.tentang.kematian;

/**
 * Tags read from a local or remote audio file. Any field may be null when the file lacks it.
 */
final class TrackInfo {
    /**
     * Raw tag text; year is kept as a string and never parsed.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
