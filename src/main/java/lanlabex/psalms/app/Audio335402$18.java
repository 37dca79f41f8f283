/*
 * Runnable that shows the owner's track info for one item from its title and description alone,
 * with every other field blank.
 */
package lanlabex.psalms.app;

final class Audio335402$18 implements Runnable {
  final Audio335402 owner;
  final AudioItem item;

  Audio335402$18(Audio335402 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopUpdateTrackInfo();
    // The timer restarts here before the fields are set, unlike the listener path.
    owner.startTrackInfoTimer();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showTrackInfoView();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
