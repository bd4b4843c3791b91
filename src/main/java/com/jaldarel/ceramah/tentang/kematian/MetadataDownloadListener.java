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
	public final void onMetadata(StreamMetadata meta) {
		// Display is left to Audio160741; this listener only passes along its owner and item.
		Audio160741.showTrackInfo(owner, item, meta);
	}

	@Override
	public final void onError(String html, int errorType) {
		// keep the returned text for error types -3 and -1
		switch (errorType) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
