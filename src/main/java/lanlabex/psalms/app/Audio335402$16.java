/*
 * Callback for one item's stream-info lookup that reports back to its owner: metadata opens the
 * owner's track info dialog, and selected errors record their URI.
 */
package lanlabex.psalms.app;

final class Audio335402$16 implements StreamInfoTask.DownloadCallback {
  final Audio335402 owner;
  final AudioItem item;

  Audio335402$16(Audio335402 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // Remember the URI for error codes -3 and -1.
  @Override
  public final void onError(String uri, int errorCode) {
    // Any other error code is ignored, leaving lastFailedUrl unchanged.
    switch (errorCode) {
      case -3 :
      case -1 :
              owner.lastFailedUrl = uri;
              break;
    }
  }

  @Override
  public final void onMetadata(TrackMetadata result) {
    owner.showTrackInfoDialog(item, result);
  }
}
