/*
 * Follows the same flow as the URI-based metadata task but reads from an AssetFileDescriptor. It
 * closes the descriptor whether or not the read succeeds, so callers must not use it after
 * execute.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from a bundled (asset) track. The task closes the descriptor.
 */
class LocalTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final InfoListener listener;

    LocalTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can point into a larger file, so the start offset and length
            // limit reading to this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // A failed read gives null to the listener, and the finally block still frees the
            // retriever and closes the descriptor.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
