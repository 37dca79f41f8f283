package lanlabex.psalms.app;

/** One entry of the audio cache, keyed by the track's uri in AudioCacheMap. */
public class CacheItem {

    /** Download states set by AudioCacheService, and play states the screens mirror per row. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The cached file's path; "" until one is set. */
    String path = "";
    /** The stored playback progress used to resume the track. */
    int progress;

    /** A new item for a key the cache does not hold: not downloaded, NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
