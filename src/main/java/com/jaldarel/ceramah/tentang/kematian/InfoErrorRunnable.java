package com.jaldarel.ceramah.tentang.kematian;

import android.widget.Toast;

/** Implements Runnable for {@link Audio160741}. */
final class InfoErrorRunnable implements Runnable {

	final Audio160741 owner;

	InfoErrorRunnable(Audio160741 owner) {
		this.owner = owner;
	}

	/** Removes the dialog and shows a message that the track info is unavailable. */
	@Override
    public final void run() {
		// Dialog 3 is taken down first so it does not stay on screen behind the message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
