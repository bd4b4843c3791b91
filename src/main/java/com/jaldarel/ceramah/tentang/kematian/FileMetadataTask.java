/*
 * Opens the source with MediaMetadataRetriever in doInBackground, choosing the setDataSource
 * variant by URI prefix. It then hands the resulting TrackInfo, or null on failure, to the
 * listener in onPostExecute.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from a track given by a URL, a {@code file://} URI or a path.
 */
class FileMetadataTask extends TrackInfoLoader<String, TrackInfo> {
    private final InfoListener listener;

    FileMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote sources use the variant that takes a request-header map, here an empty
                // one.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(uri.substring("file://".length()));
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // An unreadable or unsupported source gives null, which listeners take as no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
