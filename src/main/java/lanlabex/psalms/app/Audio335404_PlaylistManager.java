package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335404_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives this service instance and other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled
     * by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status;

    public Audio335404_PlaylistManager() {
        super("Audio335404_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and its timestamp passes the age check. For
     * example, with the default age of 86400000 ms (24 h), a file saved 2 h earlier is FRESH. A
     * file saved 25 h earlier is STALE and gives null. It also returns null, with no status
     * change, when the loader ends cancelled or failed.
     */
    private Playlist loadPlaylist(String file, long l) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long current = System.currentTimeMillis();
                this.loader.load(this, file);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long savedAt = this.loader.timestamp;
                    // With a positive maximum age, playlists older than it or dated in the future are stale
                    if (l <= 0 || (current - savedAt >= 0 && (current - savedAt) <= l)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key is absent. A stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("lanlabex.psalms.app.Audio335404.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The status extra lets receivers tell which failure happened; filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.psalms.app.Audio335404.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file skips the write and goes straight to ERROR_SAVING
     * plus an error broadcast. An IOException leaves saved false and gives the same result.
     */
    private void savePlaylist(Playlist playlist, String file) {
        boolean saved = false;
        if (!(playlist == null || file == null || "".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent intent = new Intent();
                    intent.setAction("lanlabex.psalms.app.Audio335404.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached after a skipped or failed write. A successful save has already sent
        // PLAYLIST_SAVED.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * Updates the field first, then the preferences, so broadcasts and polling callers see the
     * same status.
     */
    private void setStatus(PlaylistStatus playlistStatus){
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("lanlabex.psalms.app.Audio335404.PlaylistManager", 0);
        if (sharedPreferences != null){
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null){
                edit.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * These helpers read the persisted value, so they work when the service is not running. A
     * status left by an earlier run stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of SAVING is not touched. Otherwise a pending or running loader
        // is marked CANCELLED before the service goes away.
        if (!(this.status == PlaylistStatus.SAVING || loader == null || !this.loader.isPending() && !this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intent_action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335404.PlaylistManager.action.LOAD".equals(intent_action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, playlists older than 86400000 ms (one day) count as
                // stale.
                long maxAge = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("lanlabex.psalms.app.Audio335404.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                            return;
                        }
                        return;
                    } else {
                        // The status extra gives the reason, for example STALE, NOT_FOUND, or
                        // ERROR_LOADING. It stays LOADING when the loader reported failure without
                        // an exception.
                        Intent intent2 = new Intent();
                        intent2.setAction("lanlabex.psalms.app.Audio335404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
                        intent2.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                        return;
                    }
                } else {
                    // A missing or empty filename fails at once, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("lanlabex.psalms.app.Audio335404.PlaylistManager.action.EXPAND".equals(intent_action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND. With none, it
                // ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlist_id = playlist.id;
                    // The four extras name parallel string-array resources for files, titles,
                    // descriptions and track types. A missing extra defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int files_res_id = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int desc_res_id = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_res_id = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the flag off. A null filename keeps the flag,
                    // reaches savePlaylist and ends in ERROR_SAVING.
                    boolean save_when_expanded = !"".equals(filename) && intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before building, so a CANCEL delivered earlier skips the work.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(desc_res_id);
                                String[] trackTypes = resources.getStringArray(track_res_id);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // The builder gets only id and title in its constructor; the other
                                // playlist fields are copied here so the expanded playlist keeps
                                // them.
                                builder.description = playlist.description;
                                builder.link = playlist.link;
                                builder.author = playlist.author;
                                builder.version = playlist.version;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel() issued from onStartCommand while the build was running,
                    // and discards the result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction("lanlabex.psalms.app.Audio335404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and a later SAVE see it.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intent);
                        }
                        // The save runs only after PLAYLIST_EXPANDED has gone out, and it reports
                        // through its own SAVED or ERROR broadcasts.
                        if (save_when_expanded) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("lanlabex.psalms.app.Audio335404.PlaylistManager.action.SAVE".equals(intent_action)) {
                // Saves whatever currentPlaylist holds. A null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("lanlabex.psalms.app.Audio335404.PlaylistManager.action.CANCEL".equals(intent_action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy
        // on the worker thread. It sets the flag, marks the loader, cancels the builder and stops
        // the service.
        if (intent != null && "lanlabex.psalms.app.Audio335404.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, i, i2);
    }
}
