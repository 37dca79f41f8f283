package lanlabex.psalms.app;

/** Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread. */
public interface TrackInfoListener {
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
