package com.jaldarel.ceramah.tentang.kematian;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups (stream status page, asset tags, file tags), so a screen
 * can keep and cancel whichever one is running.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
