/*
 * Callback for a stream-info request about one AudioItem: it keeps the HTML of some statuses on
 * the activity and passes received metadata, with the item, to Audio335383.access$3100.
 */
package lanlabex.psalms.app;

final class Audio335383$16
  implements StreamInfoTask.DownloadCallback
{
  final Audio335383 audio;
  final AudioItem item;

  Audio335383$16(Audio335383 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatus(String html, int code)
  {
    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml as it was.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio335383.access$3100(this.audio, this.item, metadata);
  }
}
