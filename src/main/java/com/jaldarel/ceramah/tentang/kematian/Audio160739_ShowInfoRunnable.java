package com.jaldarel.ceramah.tentang.kematian;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast
 * stay empty.
 */
final class Audio160739_ShowInfoRunnable
	implements Runnable
{

	final Audio160739 owner;
	final AudioItem item;

	Audio160739_ShowInfoRunnable(Audio160739 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	/**
	 * Same outcome as a null TrackInfo in the info callback, but dismissInfoState is called before
	 * the fields are set here rather than after.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio160739.resetTrackInfo(owner);
		Audio160739.dismissInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio160739.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
