package lanlabex.psalms.app;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by track uri. A setter on an unknown key creates its entry; a getter
 * on one answers the defaults ("", false, NONE or an empty item). The status listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * The app's own folder on external storage. The map has no Context, so the folder is spelled
     * out from the package name.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/lanlabex.psalms.app/files/audio_cache").getPath();
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = status;
        notifyStatus(key, status);
    }

    @Override
    public void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        notifyStatus(key, status);
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    /** Where FileDownloader writes the file before it is complete: its path plus ".part". */
    @Override
    public String getTempPath(String key) {
        final String path = getPath(key);
        return (path.length() > 0) ? path + ".part" : "";
    }

    /**
     * A file in the cache folder named after the uri's last segment, prefixed with the uri's hash
     * so that files of the same name from different places do not meet.
     */
    @Override
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Writes the entries in the form that readFrom reads. */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** Adds the entries that writeTo wrote. */
    void readFrom(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = entry(in.readUTF());
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }
}
