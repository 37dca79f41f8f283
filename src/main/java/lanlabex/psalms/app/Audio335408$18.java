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
        Audio335408.access$5200(this.this$0);
        Audio335408.access$5400(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audio335408.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
