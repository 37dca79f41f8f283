/*
 * Opens dialog 2 for one item with only its title and description, leaving artist, album, year and
 * the shoutcast field empty.
 */
package lanlabex.psalms.app;

final class Audio335420$18 implements Runnable {
    final /* synthetic */ Audio335420 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio335420$18(Audio335420 audio335420, AudioItem audioItem) {
        this.this$0 = audio335420;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoDialog();
        // Unlike Audio335420$17, prepareTrackInfo runs here before the fields are set, not after
        // updateTrackInfoViews.
        this.this$0.prepareTrackInfo();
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
