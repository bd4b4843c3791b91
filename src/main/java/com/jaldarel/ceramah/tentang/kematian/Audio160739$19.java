package com.jaldarel.ceramah.tentang.kematian;

import android.widget.Toast;

final class Audio160739$19
	implements Runnable
{

	final Audio160739 owner;

	Audio160739$19(Audio160739 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
