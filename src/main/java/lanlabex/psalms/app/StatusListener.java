package lanlabex.psalms.app;

/** Told of every status set on an entry of the audio cache. */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
