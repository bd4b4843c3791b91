package com.jaldarel.ceramah.tentang.kematian;

/**
 * How a screen plays its tracks; streaming is the only kind.
 */
public enum PlayerType {
    /**
     * This is the sole constant, so any PlayerType value is STREAM or null.
     */
    STREAM
}
