/*
 * Removes the progress dialog and shows the track-info dialog using only the track's title and
 * description. The artist, album, year and shoutcast fields are left empty.
 */
package com.jaldarel.ceramah.tentang.kematian;

final class Audio160744_ShowInfoRunnable implements Runnable{

	final Audio160744 owner;
	final AudioItem track;
	
	Audio160744_ShowInfoRunnable(Audio160744 owner, AudioItem audioItem) {
		this.owner = owner;
		this.track = audioItem;
	}

	@Override
	public final void run(){
		owner.removeDialog(Audio160744.DIALOG_GETTING_TRACK_INFO);
		Audio160744.resetTrackInfo(owner);
		Audio160744.dismissInfoState(owner);
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Audio160744.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio160744.DIALOG_TRACK_INFO);
	}
}
