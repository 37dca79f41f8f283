/*
 * Sets the same fields as Audio335380$17 does for a null result: the title and description come
 * from the captured item, and artist, album, year and shoutcast text are emptied.
 */
package lanlabex.psalms.app;

final class Audio335380$18 implements Runnable
{
    final Audio335380 this$0;
    final AudioItem   val$item;

    Audio335380$18(Audio335380 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoLoadTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Runs after the loading dialog is removed and the flag is set.
        this$0.showDialog(2);
    }
}
