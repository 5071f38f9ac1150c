/*
 * Replaces dialog 3 with dialog 2 for one item when posted, using only the item's own title and
 * description.
 */
package com.garrotro.bonjovi;

/**
 * Opens dialog 2 with only the item's own title and description; every other field is blank.
 */
final class Audio248024_ItemInfoRunnable implements Runnable
{

    final Audio248024 owner;
    final AudioItem item;
    
    Audio248024_ItemInfoRunnable(Audio248024 audio, AudioItem audioitem)
    {
        owner = audio;
        // Both references are set once here; run dereferences item unchecked, so it must not be
        // null.
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        // Blanking replaces values kept from a previously shown track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        // Called last, after all fields and showingTrackInfo are assigned.
        owner.showDialog(2);
    }
}
