/*
 * Listener that finishes a track-info lookup for one item. It removes dialog 3 and clears infoTask
 * and pendingItem, so no lookup is recorded as in progress. It fills the trackInfo* fields from
 * the item and the result, resets the scroll position and shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335406$17 implements TrackInfoListener {
    final Audio335406 owner;
    final AudioItem item;

    Audio335406$17(Audio335406 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets the scroll so the new info is shown from the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
