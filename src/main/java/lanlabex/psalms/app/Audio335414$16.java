/*
 * Callback for one item's metadata download: for response codes -1 or -3 the response body is kept
 * in the owner's lastBadHtml, and metadata that arrives is shown for that item.
 */
package lanlabex.psalms.app;

final class Audio335414$16 implements MetadataDownloader.DownloadCallback {

    private final Audio335414 owner;
    private final AudioItem item;

    Audio335414$16(Audio335414 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onResult(String response_body, int responseCode) {
		if ( (responseCode == -1)||(responseCode == -3) ) {
			owner.lastBadHtml = response_body;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		owner.showTrackInfo(item, md);
	}

}
