/*
 * Runnable that shows track info for an item without a lookup result. It removes dialog 3 and
 * calls access$5200 and access$5400. It sets the title and description from the item, blanks the
 * other trackInfo* fields, calls access$4900 and shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335404$18 implements Runnable {
    final Audio335404 owner;
    final AudioItem item;

    Audio335404$18(Audio335404 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio335404.access$5200(owner);
        Audio335404.access$5400(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio335404.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
