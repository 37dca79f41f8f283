/*
 * Fills the owning Audio335410's track-info fields for one AudioItem from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335410$17 implements TrackInfoListener {
    final Audio335410 this$0;
    final AudioItem val$item;

    Audio335410$17(Audio335410 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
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
        // updateTrackInfoViews runs only after every field is set, so it reads the new values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
