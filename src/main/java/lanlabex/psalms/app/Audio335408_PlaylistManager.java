/*
 * Handles playlist jobs queued to an IntentService. LOAD opens a saved playlist and keeps it only
 * if it is younger than a maximum age. EXPAND rebuilds the current playlist with tracks taken from
 * four string-array resources and can save the result. SAVE writes the current playlist to a named
 * file. Results live in the static currentPlaylist, which LOAD and EXPAND replace only on success.
 * Each step stores its PlaylistStatus in a field and in this manager's private preferences, where
 * the static helpers read it, then broadcasts the outcome. A CANCEL is handled on arrival in
 * onStartCommand by raising flags that the running job checks.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335408_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and can be read by getCurrentPlaylist; it is
     * replaced only when a LOAD or EXPAND succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Current LOAD or SAVE loader. It is volatile because the main thread marks it cancelled in
     * onStartCommand and onDestroy while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder from the latest EXPAND, kept so that cancel() can reach it during the build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Raised by CANCEL and never cleared, so any later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Most recent status. Its name goes into ERROR and PLAYLIST_NOT_LOADED broadcasts, and
     * onDestroy checks it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio335408_PlaylistManager() {
        // IntentService gives its worker thread this name.
        super("Audio335408_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opened, was not cancelled or failed, and is not stale. After a
     * cancel the caller's LOADING status stays.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        // A new loader is made for each load and stored in the field, so a CANCEL during load()
        // can mark it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load(), so time spent opening does not add to the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = currentTime - playlistStore.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
                    // old gives STALE and no playlist. A maxAge of 0 or less disables the test,
                    // and a negative age (timestamp in the future) is treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read only after the age test passes.
                        pl = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the STATUS key that setStatus wrote to this manager's own preferences file, so callers
     * outside the service see the job's state; returns UNKNOWN when none has been stored. Only
     * enum names are ever written, so valueOf restores them.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("lanlabex.psalms.app.Audio335408.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * One ERROR action serves every failure, and the STATUS extra says which, for example
     * CANCELLED_EXPANDING or ERROR_SAVING. The FILENAME and PLAYLIST_ID extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String extraIdentifier) {
        { Intent intent = new Intent();
            intent.setAction("lanlabex.psalms.app.Audio335408.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) { intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename); }
            if (extraIdentifier != null) { intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", extraIdentifier); }
            sendBroadcast(intent); }
    }

    /**
     * Installs the playlist that a following EXPAND or SAVE starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED, sends PLAYLIST_SAVED with the filename, and returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here so that onDestroy, which skips cancelling while SAVING, lets this
            // save finish.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader and stores it in the field, where a CANCEL can reach
            // it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                // keeps the IOException handler valid whatever save() declares
                if (false) {
                    throw (IOException) null;
                }
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                { Intent intent = new Intent();
                    intent.setAction("lanlabex.psalms.app.Audio335408.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent); }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with commit(), which writes synchronously, so a
     * readStatus right afterwards in another component returns this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("lanlabex.psalms.app.Audio335408.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * These three helpers read only the persisted status, so any ContextWrapper can query the
     * service's state without holding the service.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True from the start of a LOAD or EXPAND until the job stores a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only when it is still pending or running and the status
        // is not SAVING, so a save in progress completes.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running build is cancelled in every status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one queued intent at a time, so jobs
     * within one instance run strictly in order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335408.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before validation, so isLoadingOrExpanding is true for the whole job,
                // including one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the extra is absent.
                long maxAge = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A missing or empty filename fails with ERROR_LOADING, and the ERROR broadcast
                // omits FILENAME when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel can arrive on the main thread while load() runs, so all three
                    // cancel signals are checked afterwards. Any one of them makes the job
                    // CANCELLED_LOADING and discards even a loaded playlist.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                { Intent i = new Intent();
                                    i.setAction("lanlabex.psalms.app.Audio335408.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Set before sending, so receivers of PLAYLIST_LOADED can
                                    // fetch the playlist through getCurrentPlaylist.
                                    currentPlaylist = pl;
                                    i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(i); }
                            }
                        } else {
                            { Intent i = new Intent();
                                i.setAction("lanlabex.psalms.app.Audio335408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // STATUS tells why no playlist came back, for example STALE,
                                // NOT_FOUND or ERROR_LOADING.
                                i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
                                i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i); }
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335408.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Requires a playlist from LOAD or setCurrentPlaylist; with none, the job ends
                // with ERROR_EXPANDING and an ERROR broadcast without identifiers.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    Playlist expandedPl = null;
                    // Saved so that later error broadcasts can identify the playlist.
                    String plId = pl.id;
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id with no resource, and the default is
                    // 0.
                    int filesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlFilename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. When SAVE_AFTER_EXPANDING is
                    // true, savePlaylist then rejects the name with ERROR_SAVING.
                    boolean saveExpandedPl = !"".equals(expandedPlFilename) && intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before the job started ends it here without building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the current playlist's id and title, and below
                                // it copies the folder, track type, file extension and
                                // auto-numbering pattern; only the tracks come from the resources.
                                expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.folder = pl.folder;
                                    expander.trackType = pl.trackType;
                                    expander.fileExtension = pl.fileExtension;
                                    expander.autoNumberingPattern = pl.autoNumberingPattern;
                                    // Runs on this worker thread; a cancel() during it from the
                                    // main thread is caught by the check below.
                                    expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked ahead of the result, so a build cancelled midway reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPl != null) {
                            { Intent i = new Intent();
                                i.setAction("lanlabex.psalms.app.Audio335408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Installed before the broadcast so receivers see the expanded
                                // playlist.
                                currentPlaylist = expandedPl;
                                i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                                sendBroadcast(i); }
                        }
                        // The optional save follows the PLAYLIST_EXPANDED broadcast, so receivers
                        // see that first and then PLAYLIST_SAVED or ERROR.
                        if (saveExpandedPl) {
                            savePlaylist(expandedPl, expandedPlFilename);
                        }
                    } else {
                        // Reached when getResources gave null or build() returned null without a
                        // cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("lanlabex.psalms.app.Audio335408.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist; when it is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("lanlabex.psalms.app.Audio335408.PlaylistManager.action.CANCEL".equals(action)) {
                // no-op
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
        // flags the running job immediately instead of waiting behind it.
        if (intent != null && "lanlabex.psalms.app.Audio335408.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Raised before touching the loader and builder, so a job that has not yet created
            // them still sees the cancel.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is passed on as well and reaches onHandleIntent, where it has no
        // effect.
        return super.onStartCommand(intent, flags, startId);
    }


}
