/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package lanlabex.psalms.app;

final class Audio335413$18 implements Runnable {
    final Audio335413 this$0;
    final AudioItem val$item;

    Audio335413$18(Audio335413 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here resetTrackInfoDialog runs before the fields are filled, whereas Audio335413$17
        // calls it after updateTrackInfoViews.
        this.this$0.resetTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
