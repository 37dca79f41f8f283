/*
 * Fills the track-info fields of Audio335384 for the captured item when track info arrives, then
 * replaces dialog id 3 with dialog id 2. Title and description always come from the item; artist,
 * album and year come from info, or are empty when info is null, and the shoutcast field is always
 * cleared.
 */
package lanlabex.psalms.app;

final class Audio335384$17 implements TrackInfoListener {
    final Audio335384 audio;
    final AudioItem item;
    
    Audio335384$17(Audio335384 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
	public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoFields();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
    }
}
