/*
 * Shows the track info dialog for the captured AudioItem with only its title and description. It
 * first closes dialog 3 and clears the pending request, and leaves every other info field blank.
 */
package lanlabex.psalms.app;

final class Audio335408$18 implements Runnable {
    final Audio335408 this$0;

    final AudioItem val$audioItem;

    Audio335408$18(Audio335408 audio335408, AudioItem audioItem) {
        this.this$0 = audio335408;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$audioItem.title;
        // Blanked so that values from an earlier track do not show.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
