package com.jaldarel.ceramah.tentang.kematian;

/** Implements {@link InfoListener} for {@link Audio160741}. */
final class InfoLoadListener implements InfoListener {

	final Audio160741 owner;
	final AudioItem item;

	InfoLoadListener(Audio160741 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Called when track info has been loaded for the item. Fills in the
	 * track information, using empty values if no TrackInfo is given, and
	 * shows the track information dialog.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is taken down before dialog 2 is shown with fresh values.
		owner.removeDialog(3);
		// Clearing first means fields not set below keep no values from a previous track.
		Audio160741.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio160741.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio160741.dismissInfoState(owner);
		owner.showDialog(2);
	}
}
