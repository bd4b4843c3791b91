package com.jaldarel.ceramah.tentang.kematian;

import android.widget.Toast;

/**
 * Alerts the user that the track info could not be loaded.
 */
final class Audio160750_InfoErrorRunnable implements Runnable {
    final Audio160750 owner;

    Audio160750_InfoErrorRunnable(Audio160750 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This is the same dialog id the load listener removes, so either outcome closes the
        // getting-track-info dialog.
        this.owner.removeDialog(Audio160750.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
