/*
 * Fills the owner's track-info fields from loaded track info for one item, refreshes its views and
 * opens dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335420$17 implements TrackInfoListener {
    final /* synthetic */ Audio335420 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio335420$17(Audio335420 audio335420, AudioItem audioItem) {
        this.this$0 = audio335420;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // The fields and views are set before showDialog(2), so the dialog opens with this item's
        // title and description in place.
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
