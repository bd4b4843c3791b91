package com.jaldarel.ceramah.tentang.kematian;

/** Implements {@link RemoteTrackInfoLoader.DownloadListener} for {@link Audio160741}. */
final class MetadataDownloadListener implements RemoteTrackInfoLoader.DownloadListener {

	final Audio160741 owner;
	final AudioItem item;

	MetadataDownloadListener(Audio160741 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamMetadata meta) {
		// Display is left to Audio160741; this listener only passes along its owner and item.
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String url, int errorType) {
		// error types -3 and -1: the stream URL has no status page, so it is not asked again
		switch (errorType) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

}
