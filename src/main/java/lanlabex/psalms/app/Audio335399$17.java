/*
 * Fills the enclosing Audio335399's track-info fields for one AudioItem when a TrackInfo arrives,
 * then opens dialog 2. Title and description come from the item; artist, album and year come from
 * the TrackInfo.
 */
package lanlabex.psalms.app;

final class Audio335399$17 implements TrackInfoListener {
    final Audio335399 this$0;
    final AudioItem item;
    
    Audio335399$17(Audio335399 audio335399, AudioItem audioItem) {
        this.this$0 = audio335399;
        this.item = audioItem;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        // Dialog 3 and the progress indicator are cleared, and the fields reset, before any new
        // value is written.
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoProgress();
        this.this$0.resetTrackInfoFields();
        this.this$0.trackInfoTitle = this.item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
