package com.jaldarel.ceramah.tentang.kematian;

/**
 * Receives the track info download result for the given AudioItem.
 */
final class Audio160750_MetadataDownloadListener implements RemoteTrackInfoLoader.DownloadListener {
    final Audio160750 owner;
    final AudioItem item;

    Audio160750_MetadataDownloadListener(Audio160750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamMetadata meta) {
        // On success, the metadata and this listener's item are handed to the owner's
        // showTrackInfo.
        this.owner.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 (the server has no 7.html) keep the stream URL passed in
        // html on the owner as known bad; all other codes are ignored.
        switch (code) {
            case -3:
            // There is no default branch, so any other code, success values included, leaves
            // lastHtml unchanged.
            case -1: {
                this.owner.lastHtml = html;
                break;
            }
        }
    }
}
