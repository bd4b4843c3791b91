package com.jaldarel.ceramah.tentang.kematian;

/**
 * Download listener that opens the track info dialog once stream metadata arrives.
 */
final class Audio160744_MetadataDownloadListener implements RemoteTrackInfoLoader.DownloadListener{

	final Audio160744 owner;
	final AudioItem track;
	
	Audio160744_MetadataDownloadListener(Audio160744 owner, AudioItem audioItem) {
		this.owner = owner;
		this.track = audioItem;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata){
		// The track fixed at construction goes along with the metadata.
		owner.showTrackInfoDialog(track, metadata);
	}

	/**
	 * Errors never show anything to the user or open a dialog. At most a value is recorded for the
	 * listed codes.
	 */
	@Override
	public final void onError(String html, int responseCode){
		switch(responseCode){
		
			// Only response codes -1 and -3 keep the stream URL on the owner as one with no status
			// page; other errors are dropped.
			case -1:
			case -3:
				owner.lastTrackInfoHtml = html;
				break;
				
			default:
				break;
		}
	}	
}
