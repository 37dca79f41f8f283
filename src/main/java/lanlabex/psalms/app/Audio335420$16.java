/*
 * Callback for a metadata download on one item: success hands the metadata to the owner to show,
 * and some failures record the stream URL there.
 */
package lanlabex.psalms.app;

final class Audio335420$16 implements TrackMetadataDownloader.DownloadCallback {
    final /* synthetic */ Audio335420 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio335420$16(Audio335420 audio335420, AudioItem audioItem) {
        this.this$0 = audio335420;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloadFailed(String streamUrl, int response) {
        // Only codes -3 and -1 store the URL; any other failure code is ignored.
        if (response == -3 || response == -1) {
            this.this$0.lastBadHtml = streamUrl;
        }
    }

    @Override
    public final void onDownloadComplete(final TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
}
