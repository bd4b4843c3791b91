/*
 * Run when track info could not be got: it removes dialog 3 and shows a long toast on the owner.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.widget.Toast;

final class Audio160739_InfoErrorRunnable
	implements Runnable
{

	final Audio160739 owner;

	Audio160739_InfoErrorRunnable(Audio160739 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
