/*
 * Callback for one track's stream-info download: metadata goes to the activity's showTrackInfo,
 * and for error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package lanlabex.psalms.app;

final class Audio335391$16
  implements StreamInfoTask.DownloadCallback
{
  final Audio335391 this$0;
  final AudioItem val$track;

  Audio335391$16(Audio335391 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio335391.showTrackInfo(this.this$0, this.val$track, metadata);
  }
}
