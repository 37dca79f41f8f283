package lanlabex.psalms.app;

/**
 * Opens dialog 2 with only title and description, clearing every other field that a previous track
 * may have left set.
 */
final class Audio335406$18 implements Runnable {
    final Audio335406 owner;
    final AudioItem item;

    Audio335406$18(Audio335406 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio335406.access$5200(this.owner);
        Audio335406.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio335406.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
