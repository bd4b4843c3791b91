/*
 * Handles the track-info result for one AudioItem: it removes the progress dialog, refills the
 * owner's info fields and shows the track info dialog. Title and description always come from the
 * item; artist, album and year come from the TrackInfo, or are blanked when it is null.
 */
package com.jaldarel.ceramah.tentang.kematian;

final class Audio160750_InfoLoadListener implements InfoListener {
    final Audio160750 owner;

    final AudioItem item;

    Audio160750_InfoLoadListener(Audio160750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio160750.DIALOG_GETTING_TRACK_INFO);
        // Clearing first means no value from a previously shown track is left in a field.
        Audio160750.resetTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio160750.updateTrackInfoViews(this.owner);
        // The flag is set before dismissInfoState and showDialog, matching the order used in
        // Audio160750_ShowInfoRunnable.
        this.owner.showingTrackInfo = true;
        Audio160750.dismissInfoState(this.owner);
        this.owner.showDialog(Audio160750.DIALOG_TRACK_INFO);
    }
}
