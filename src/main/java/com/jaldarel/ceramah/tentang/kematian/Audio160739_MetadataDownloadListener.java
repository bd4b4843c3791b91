/*
 * Passes the result of a remote metadata download for one AudioItem back to its owner: a download
 * opens the track-info dialog, and an error may record the failing URL.
 */
package com.jaldarel.ceramah.tentang.kematian;

final class Audio160739_MetadataDownloadListener
	implements RemoteTrackInfoLoader.DownloadListener
{

	final Audio160739 owner;
	final AudioItem item;

	Audio160739_MetadataDownloadListener(Audio160739 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata)
	{
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// keep the URL only for the result codes -3 and -1
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		// Any other code is dropped: no dialog is shown and lastBadHtml keeps its earlier value.
		default:
			break;
		}
	}
}
