/*
 * Sends one item's download results to the Audio335380 instance: metadata goes to showTrackInfo
 * with that captured item, and some errors keep their text in lastBadHtml.
 */
package lanlabex.psalms.app;

final class Audio335380$16 implements StreamInfoTask.DownloadCallback
{
    final Audio335380 this$0;
    final AudioItem   val$item;

    Audio335380$16(Audio335380 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the result codes -3 and -1 keep the returned text
        if (i != -3 && i != -1)
        {
            return;
        } 
        else
        {
            // Each kept text overwrites the one stored before it.
            this$0.lastBadHtml = s;
            return;
        }
    }
}
