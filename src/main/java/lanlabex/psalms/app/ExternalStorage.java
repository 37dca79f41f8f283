package lanlabex.psalms.app;

import android.os.Environment;

/** State of the shared external storage that the audio cache downloads into. */
final class ExternalStorage {

    private ExternalStorage() {
    }

    /** True when the storage is mounted with read and write access. */
    static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
