package lanlabex.psalms.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play order. Built by PlaylistBuilder,
 * saved and read back by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The String fields a playlist and its builder share, and that a save writes. */
    private static final String[] TEXT_FIELDS = {
        "id", "title", "folder", "owner", "description", "author", "category", "image", "copyright",
        "version", "link", "date", "options", "totalSize", "trackType", "fileExtension",
        "autoNumberingPattern"
    };

    public String id;
    public String title;
    /** Asset items live under this folder; "" means none. */
    public String folder = "";
    public String owner;
    public String description;
    public String author;
    public String category;
    public String image;
    public String copyright;
    public String version;
    public String link;
    public String date;
    public String options;
    public String totalSize;
    public String trackType;
    public String fileExtension;
    public String autoNumberingPattern;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Kept by AudioService while it plays this list; the screens copy it between lists. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: item indexes, a permutation of 0..size-1. */
    private int[] order;
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** True when a track_types entry is an expandable "playlist" that EXPAND has to fetch. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare playlists; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track of the play order; ALL_TRACKS wraps from the first to the last. */
    public void previous() {
        move(-1);
    }

    /** Moves to the next track of the play order; ALL_TRACKS wraps from the last to the first. */
    public void advance(AdvanceReason reason) {
        move(1);
    }

    /**
     * Steps through the play order (the item order in SEQUENTIAL mode). Without a current track
     * the first (or, backwards, the last) of the order is taken. At either end the index stays
     * unless the repeat mode is ALL_TRACKS.
     */
    private void move(int step) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int position = -1;
        for (int i = 0; i < n && position == -1; i++) {
            if (orderAt(i) == currentIndex) {
                position = i;
            }
        }
        int next = position == -1 ? (step > 0 ? 0 : n - 1) : position + step;
        if (next < 0 || next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            next = (next + n) % n;
        }
        currentIndex = orderAt(next);
    }

    private int orderAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The same logical playlist: equal ids. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same object, or the same tracks in the same item and play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (orderAt(i) != other.orderAt(i) || !AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static void copyText(Object from, Object to) {
        try {
            for (String name : TEXT_FIELDS) {
                to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a playlist from parallel track arrays: on a screen from its resources
     * (withResources), in a PlaylistManager from the arrays it was sent (addTracks, which also
     * fetches and expands "playlist" entries). A cancel from another thread stops the adding.
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String folder = "";
        public String owner;
        public String description;
        public String author;
        public String category;
        public String image;
        public String copyright;
        public String version;
        public String link;
        public String date;
        public String options;
        public String totalSize;
        public String trackType;
        public String fileExtension;
        public String autoNumberingPattern;

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** A screen's builder; the owner defaults to the screen's class name. */
        public PlaylistBuilder(Context context) {
            owner = context.getClass().getName();
        }

        /** A PlaylistManager's builder for a playlist it expands. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        /**
         * One track per entry of the parallel arrays. A "playlist" entry is fetched over HTTP and
         * each track of its M3U is added as a remote track. A failed fetch makes build() return
         * null; after a cancel no more tracks are added.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.of(trackTypes[i], files[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addPlaylistTracks(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void addPlaylistTracks(String playlistUrl, String description) {
            try {
                URL base = new URL(playlistUrl);
                HttpURLConnection http = (HttpURLConnection) base.openConnection();
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                try {
                    if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + http.getResponseCode() + " for " + playlistUrl);
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                    String line = reader.readLine();
                    if (line == null || !line.trim().startsWith("#EXTM3U")) {
                        throw new IOException("Not an M3U playlist: " + playlistUrl);
                    }
                    String trackTitle = null;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            String uri = new URL(base, line).toString();
                            if (trackTitle == null || trackTitle.isEmpty()) {
                                trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                            }
                            items.add(new AudioItem(trackTitle, description, uri, AudioItem.Type.of(null, uri)));
                            trackTitle = null;
                        }
                    }
                } finally {
                    http.disconnect();
                }
            } catch (IOException e) {
                // After a cancel the outcome is the cancel, not a failure.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        /** The playlist, or null when a fetch failed. */
        public Playlist build() {
            started = true;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            copyText(this, playlist);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** May be called from another thread while addTracks runs, which then stops adding. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet used. */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's private storage. A
     * PlaylistManager cancels it by setting state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch; set by load and save. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens and parses the file. A cancel before or during the read leaves it unread.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist was loaded");
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
                            text(track, "uri"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                for (String name : TEXT_FIELDS) {
                    Playlist.class.getField(name).set(loaded, text(json, name));
                }
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException | ReflectiveOperationException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                for (String name : TEXT_FIELDS) {
                    out.put(name, Playlist.class.getField(name).get(playlist));
                }
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                out.put("tracks", tracks);
                long now = System.currentTimeMillis();
                out.put("timestamp", now);
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                end(LoaderState.FINISHED);
            } catch (JSONException | ReflectiveOperationException e) {
                end(LoaderState.FAILED);
                throw new IOException("Cannot save the playlist to " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        private static String text(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }

        /** A cancel set meanwhile from the main thread stays. */
        private void end(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
