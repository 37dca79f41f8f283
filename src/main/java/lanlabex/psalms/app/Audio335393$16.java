/*
 * Callback for one track's stream-info download: results go to the activity's showTrackInfo, and
 * for error codes -3 or -1 the returned HTML is kept in lastErrorHtml.
 */
package lanlabex.psalms.app;

final class Audio335393$16
  implements StreamInfoTask.DownloadCallback
{
  final Audio335393 this$0;
  final AudioItem val$track;

  Audio335393$16(Audio335393 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastErrorHtml = html;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    Audio335393.showTrackInfo(this.this$0, this.val$track, metadata);
  }
}
