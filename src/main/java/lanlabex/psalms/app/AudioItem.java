package lanlabex.psalms.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are made by Playlist.PlaylistBuilder and by the loader that
 * reads a saved playlist back.
 */
public class AudioItem implements Parcelable {

    /** What a track_types token says an entry is. */
    public enum Type {
        /** A file of the app's assets, opened as folder + "/" + uri. */
        ASSET,
        /** A file on the network that can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** An M3U on the network that the PlaylistManager's EXPAND turns into its tracks. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** An unknown or missing token gives REMOTE for an http(s) uri and ASSET otherwise. */
        public static Type of(String token, String uri) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(token)) {
                    return type;
                }
            }
            return isNetworkUri(uri) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The stand-in that is the same item as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isNetworkUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The address is a network URL (a remote file or a stream). */
    public boolean isRemote() {
        return type != Type.ASSET && isNetworkUri(uri);
    }

    /** A remote file that may be cached or queued for download. */
    public boolean isDownloadable() {
        return type == Type.REMOTE && isNetworkUri(uri);
    }

    /** Same object or same uri; false for null and for empty(). */
    public boolean isSameAs(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        return this == other || (uri != null && uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
