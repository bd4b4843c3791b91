/*
 * Removes the owner's progress dialog for fetching track info and shows a long toast saying the
 * track info could not be obtained.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.widget.Toast;

final class Audio160744_InfoErrorRunnable implements Runnable{

	final Audio160744 owner;

	
	Audio160744_InfoErrorRunnable(Audio160744 owner) {
		this.owner = owner;
	}

	@Override
	public final void run(){
		owner.removeDialog(Audio160744.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
