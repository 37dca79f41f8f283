/*
 * Listener that gets a track-info lookup result for one AudioItem. It removes dialog 3 and calls
 * access$5200. It then fills Audio335404's trackInfo* fields from the item and the result, calls
 * access$4900 and access$5400, and shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335404$17 implements TrackInfoListener {
    final Audio335404 owner;
    final AudioItem item;

    Audio335404$17(Audio335404 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio335404.access$5200(owner);
        owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio335404.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio335404.access$5400(owner);
        owner.showDialog(2);
    }
}
