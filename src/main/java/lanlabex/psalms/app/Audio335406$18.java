/*
 * Runnable that shows track info for an item without lookup data. It removes dialog 3 and clears
 * infoTask and pendingItem. It fills title and description from the item, blanks the other fields,
 * resets the scroll to 0 and shows dialog 2.
 */
package lanlabex.psalms.app;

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
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
