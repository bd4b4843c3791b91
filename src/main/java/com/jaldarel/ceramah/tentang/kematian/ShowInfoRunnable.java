package com.jaldarel.ceramah.tentang.kematian;

/** Implements Runnable for {@link Audio160741}. */
final class ShowInfoRunnable implements Runnable {

	final Audio160741 owner;
	final AudioItem item;

	ShowInfoRunnable(Audio160741 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/** Shows the track information dialog with only the item's title and description. */
	@Override
    public final void run() {
		// This is the same display as InfoLoadListener with no TrackInfo, except that the flag is
		// updated before showingTrackInfo is set.
		owner.removeDialog(3);
		Audio160741.resetTrackInfo(owner);
		Audio160741.dismissInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio160741.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
