/*
 * Fills the Audio335380 info fields for one captured item when its track info arrives, clears
 * infoLoadTask and pendingItem, then removes dialog 3 and shows dialog 2.
 */
package lanlabex.psalms.app;

final class Audio335380$17 implements TrackInfoListener
{
    final Audio335380 this$0;
    final AudioItem   val$item;

    Audio335380$17(Audio335380 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoLoadTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier item do not remain.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        // Resets the scroll position so each item's info opens at the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
