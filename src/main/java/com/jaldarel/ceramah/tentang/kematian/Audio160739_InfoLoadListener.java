package com.jaldarel.ceramah.tentang.kematian;

final class Audio160739_InfoLoadListener
	implements InfoListener
{

	final Audio160739 owner;
	final AudioItem item;

	Audio160739_InfoLoadListener(Audio160739 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is closed and dialog 2 opened only after the track info fields are filled, so
		// dialog 2 is built from the new values.
		owner.removeDialog(3);
		Audio160739.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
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
