/*
 * Takes the track info found for one AudioItem, fills the owner's track-info fields and views from
 * it, then replaces dialog 3 with dialog 2 and marks the info as showing.
 */
package com.jaldarel.ceramah.tentang.kematian;

final class Audio160739_InfoLoadListener
	implements InfoListener
{

	final Audio160739 owner;
	final AudioItem item;

	Audio160739_InfoLoadListener(Audio160739 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio160739.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			// A null result still shows dialog 2, with the item's title and description and blank
			// artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio160739.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio160739.dismissInfoState(owner);
		owner.showDialog(2);
	}
}
