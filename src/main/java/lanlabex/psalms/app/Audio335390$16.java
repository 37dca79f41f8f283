package lanlabex.psalms.app;

/**
 * Callback that receives the downloaded metadata of a track,
 * or the response of a failed download.
 */
final class Audio335390$16 implements TrackInfoDownloader.DownloadCallback 
{
    Audio335390$16(Audio335390 audio, AudioItem audioitem)
    {
    	item = audioitem;
        this.audio = audio;
    }

    /**
     * Codes -3 and -1 keep the response text in lastBadHtml. Codes -2, -4 and any other code are
     * dropped without effect.
     */
    @Override
    public final void onError(String s, int i)
    {
    	
        switch (i)
        {
        case -3: 
        	audio.lastBadHtml = s;        
        	break;
        case -4:
        case -2:
        default:
        	return;
        case -1:
        	audio.lastBadHtml = s;
        	return;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        // Uses the item captured at construction.
        audio.showTrackInfoDialog(item, trackmetadata);
    }

    final AudioItem item;
    final Audio335390 audio;
}
