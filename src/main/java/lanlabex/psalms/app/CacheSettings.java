package lanlabex.psalms.app;

import android.os.Environment;

/** The two checks a screen's cache sync makes before it trusts or resumes its cache entries. */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True when the cached files can be checked, i.e. external storage is readable. While false,
     * the sync resets every downloaded entry, as after the storage is unmounted.
     */
    static boolean isStorageReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when queued downloads can be resumed, i.e. external storage is writable. */
    static boolean isStorageWritable() {
        return ExternalStorage.isMounted();
    }
}
