/*
 * Handles a track-info lookup result for one track. It closes dialog 3 and shuts down the
 * retriever. It then fills the activity's trackInfo fields from the track and the result, sets
 * showingTrackInfo and opens dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335391$17
  implements TrackInfoListener
{
  final Audio335391 this$0;
  final AudioItem val$track;

  Audio335391$17(Audio335391 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Audio335391.shutdownTrackInfoRetriever(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      // With no result, artist, album and year become empty strings rather than null.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
