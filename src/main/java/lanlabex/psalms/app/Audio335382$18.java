/*
 * Opens track-info dialog 2 with only the item's title and description, leaving artist, album,
 * year and Shoutcast empty.
 */
package lanlabex.psalms.app;

final class Audio335382$18
  implements Runnable
{
  final Audio335382 audio;
  final AudioItem item;

  Audio335382$18(Audio335382 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio335382.access$5200(this.audio);
    // access$5400 runs here before the fields are filled, whereas the TrackInfoListener path calls
    // it after access$4900.
    Audio335382.access$5400(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio335382.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
