/*
 * Runnable that shows dialog 2 for one track with only its title and description. It first closes
 * dialog 3, shuts down the retriever and blanks artist, album, year and shoutcast, the same as a
 * null lookup result.
 */
package lanlabex.psalms.app;

final class Audio335391$18
  implements Runnable
{
  final Audio335391 this$0;
  final AudioItem val$track;

  Audio335391$18(Audio335391 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio335391.shutdownTrackInfoRetriever(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
