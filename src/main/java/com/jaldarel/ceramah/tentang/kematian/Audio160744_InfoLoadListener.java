/*
 * Fills the owner's track-info fields from fetched info, using empty artist, album and year when
 * the info is null. Title and description always come from the track itself. It then refreshes the
 * views, marks the info as showing and opens the track-info dialog, after removing the progress
 * dialog and resetting older values.
 */
package com.jaldarel.ceramah.tentang.kematian;

final class Audio160744_InfoLoadListener implements InfoListener{

	final Audio160744 owner;
	final AudioItem track;
	
	Audio160744_InfoLoadListener(Audio160744 owner, AudioItem audioItem) {
		this.owner = owner;
		this.track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		owner.removeDialog(Audio160744.DIALOG_GETTING_TRACK_INFO);
		Audio160744.resetTrackInfo(owner);
		owner.trackInfoTitle = track.title;
		if(trackInfo != null){
			owner.trackInfoArtist   = trackInfo.artist;
			owner.trackInfoAlbum    = trackInfo.album;
			owner.trackInfoYear     = trackInfo.year;
		}
		else{
			owner.trackInfoArtist   = "";
			owner.trackInfoAlbum    = "";
			owner.trackInfoYear     = "";
		}
		owner.trackInfoShoutcast     = "";
		owner.trackInfoDescription   = track.description;
		Audio160744.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio160744.dismissInfoState(owner);
		owner.showDialog(Audio160744.DIALOG_TRACK_INFO);
		
	}
}
