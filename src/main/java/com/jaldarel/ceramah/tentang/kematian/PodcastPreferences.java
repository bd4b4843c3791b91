package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;

/**
 * Playback preferences of the screens. No preference is stored, so the player type is always
 * STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The context is not read; every call returns STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
