/*
 * Passes stream-info download results for one item to the Audio335415 activity. Metadata goes to
 * showTrackInfo, and the response text is kept in lastErrorHtml.
 */
package lanlabex.psalms.app;

final class Audio335415DownloadCallback implements StreamInfoTask.DownloadCallback {
	final Audio335415 audio;
	final AudioItem item;
	Audio335415DownloadCallback(Audio335415 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onError(String response, int statusCode) {
		// Only codes -3 and -1 pass these nested checks and store the response. Any other code
		// returns without touching the activity.
		if(statusCode!=-3) if(statusCode!=-1) return;
		audio.lastErrorHtml=response;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item,metadata);
	}
}
