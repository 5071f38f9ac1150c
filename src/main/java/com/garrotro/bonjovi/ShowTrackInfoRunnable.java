/*
 * Shows track info built from the AudioItem alone: after closing dialog 3, stopping the refresh
 * animation and expanding the playlist, it sets title and description from the item, blanks the
 * other fields, refreshes the view and shows dialog 2.
 */
package com.garrotro.bonjovi;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio248040 activity;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio248040 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();

        activity.expandPlaylist();
        activity.trackInfoTitle = item.title;
        // Reset so values from an earlier track don't carry over into this dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Update the track info and show the dialog.
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        // All fields are set before this call, so they are in place when the dialog is shown.
        activity.showDialog(2);
    }
}
