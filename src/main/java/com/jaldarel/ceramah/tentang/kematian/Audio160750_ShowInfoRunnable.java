package com.jaldarel.ceramah.tentang.kematian;

/**
 * Shows the info dialog for the given AudioItem without any remote track details.
 */
final class Audio160750_ShowInfoRunnable implements Runnable {
    final Audio160750 owner;

    final AudioItem item;

    Audio160750_ShowInfoRunnable(Audio160750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio160750.DIALOG_GETTING_TRACK_INFO);
        Audio160750.resetTrackInfo(this.owner);
        // Here dismissInfoState runs before the fields are filled, unlike Audio160750_InfoLoadListener, which
        // calls it after updateTrackInfoViews.
        Audio160750.dismissInfoState(this.owner);
        // Every field except title and description is blanked. The dialog looks the same as after
        // a null TrackInfo in the load listener.
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio160750.updateTrackInfoViews(this.owner);
        // The flag is set after the views are refreshed and before dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio160750.DIALOG_TRACK_INFO);
    }
}
