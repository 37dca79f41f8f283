/*
 * Listener that fills the owner's track-info fields for one item and shows them, using blank
 * artist, album and year when trackInfo is null.
 */
package lanlabex.psalms.app;

final class Audio335402$17 implements TrackInfoListener {
  final Audio335402 owner;
  final AudioItem item;

  Audio335402$17(Audio335402 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and any running update stopped before the fields are rewritten.
    owner.removeDialog(3);
    owner.stopUpdateTrackInfo();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, and title and description come from the item, not
    // from trackInfo.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showTrackInfoView();
    owner.showingTrackInfo = true;
    owner.startTrackInfoTimer();
    owner.showDialog(2);
  }
}
