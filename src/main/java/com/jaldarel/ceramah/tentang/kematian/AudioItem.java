/*
 * Holds one playlist track as an immutable value that is passed between the service and the
 * screens as a Parcelable. There are two kinds of sameness: equals compares every field, while
 * matches and isSame compare only the uri, loosely. AudioService uses the loose test to decide
 * whether the track changed. The track type decides how the item is played: LOCAL opens from
 * assets, REMOTE http(s) can be cached, and LIVE_STREAM is streamable.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset file name or a URL, with its display texts.
 */
public final class AudioItem implements Parcelable {

    /** The track-type tokens of the *_track_types arrays, read with valueOf. */
    public enum TrackType {
        LOCAL, REMOTE, LIVE_STREAM, REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for an entry that stands for a list of tracks fetched when the playlist is expanded. */
        public boolean needsExpansion() {
            return this == REMOTE_PLAYLIST;
        }
    }

    /**
     * Every text field is an empty string rather than null, so code that reads this item needs no
     * null checks.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE, "", "", "");

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // valueOf throws for a name that is not in TrackType, so the writer and the reader
            // must share the same enum.
            TrackType trackType = TrackType.valueOf(in.readString());
            // The last three reads are artist, album and year, in the order writeToParcel writes
            // them.
            return new AudioItem(uri, title, description, trackType, in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-tolerant: a null on either side gives false, so two nulls are not the same.
        return a != null && a.matches(b);
    }

    /** Bundled under assets/<folder>/. */
    public boolean isAsset() {
        return trackType == TrackType.LOCAL;
    }

    public boolean isCacheable() {
        return trackType == TrackType.REMOTE
                && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isStreamable() {
        return trackType.isLiveStream();
    }

    /** Same track: the uris are equal ignoring case and one trailing slash. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && other.uri != null
                && trimSlash(uri).equalsIgnoreCase(trimSlash(other.uri));
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Strict field equality, unlike matches(): the same uri with a different title is not
        // equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && trackType == other.trackType
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, trackType, artist, album, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is written by name and read back with valueOf.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
