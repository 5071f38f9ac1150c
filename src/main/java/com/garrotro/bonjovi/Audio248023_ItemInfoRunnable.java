/*
 * Fills the owner's track-info fields from one item alone, with no lookup, and swaps dialog 3 for
 * dialog 2 when run.
 */
package com.garrotro.bonjovi;

/**
 * Opens dialog 2 with only the item's own title and description; every other field is blank.
 */
final class Audio248023_ItemInfoRunnable implements Runnable
{

    final Audio248023 owner;
    /**
     * The item must be non-null, because run reads its title and description without a check.
     */
    final AudioItem item;
    
    Audio248023_ItemInfoRunnable(Audio248023 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        // Empty strings, not null, overwrite any values an earlier item left here.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        // Every field and showingTrackInfo are assigned before this call.
        owner.showDialog(2);
    }
}
