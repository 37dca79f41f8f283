/*
 * Receives track info for one AudioItem, fills the activity's track-info fields and then shows
 * dialog 2: title and description come from the item, artist, album and year from the info.
 */
package lanlabex.psalms.app;

final class Audio335383$17
  implements TrackInfoListener
{
  final Audio335383 audio;
  final AudioItem item;

  Audio335383$17(Audio335383 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio335383.access$5200(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is cleared whether or not info arrived.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio335383.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    Audio335383.access$5400(this.audio);
    this.audio.showDialog(2);
  }
}
