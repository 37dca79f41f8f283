/*
 * When track info arrives for the captured AudioItem, this listener closes dialog 3, clears the
 * pending request and fills the outer info fields with title, description and, if present, artist,
 * album and year, then shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335408$17 implements TrackInfoListener {
    final Audio335408 this$0;

    final AudioItem val$audioItem;

    Audio335408$17(Audio335408 audio335408, AudioItem audioItem) {
        this.this$0 = audio335408;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$audioItem.title;
        if (trackMetadata != null) {
            this.this$0.infoArtist = trackMetadata.artist;
            this.this$0.infoAlbum = trackMetadata.album;
            this.this$0.infoYear = trackMetadata.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Shoutcast is cleared in both cases, and the scroll position is reset so the dialog opens
        // at the top.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
