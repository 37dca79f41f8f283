package lanlabex.psalms.app;

/** The audio cache's entries, keyed by track uri: AudioCacheMap holds them, AudioCacheService forwards to it. */
public interface CacheLoadTask {

    void setStatusListener(StatusListener listener);

    String getCacheDirectory();

    CacheItem getItem(String key);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.CacheState status);

    void setPath(String key, String path);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    boolean contains(String key);

    boolean isDownloaded(String key);

    CacheItem.CacheState getStatus(String key);

    String getPath(String key);

    String getTempPath(String key);

    String generatePath(String key);
}
