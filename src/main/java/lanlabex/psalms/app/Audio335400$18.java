/*
 * Opens the enclosing Audio335400's track-info dialog for one AudioItem with only its title and
 * description, leaving artist, album, year and shoutcast empty, in the same order of steps the
 * TrackInfo listener uses for a null result.
 */
package lanlabex.psalms.app;

final class Audio335400$18 implements Runnable {
    final Audio335400 this$0;
    final AudioItem item;
    
    Audio335400$18(Audio335400 audio335400, AudioItem audioItem) {
        this.this$0 = audio335400;
        this.item = audioItem;
    }
    
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoProgress();
        this.this$0.resetTrackInfoFields();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // refreshTrackInfoViews runs only after every field is assigned and before showDialog(2).
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
