package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio335377_PlaylistManager extends IntentService {
    /** Contains helper functions for storing and retrieving Playlists. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Builds expanded Playlists. */
    private volatile Playlist.PlaylistBuilder expander;

    /** Indicates the current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The currently loaded Playlist */
    private static Playlist currentPlaylist;

    /** Indicates that the current operation has been cancelled by the user. */
    private volatile boolean cancelled = false;

    /**
     * The playlist sits in a static field. It outlives this service instance and is shared by
     * every caller in the process. The worker replaces it only after a successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so other components can query it without
     * starting the service. A missing preferences entry yields UNKNOWN.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
        String statusStr;
        // Must use the same file name and mode 0 (MODE_PRIVATE) as setStatus, or reader and writer
        // split. Extra keys, unlike this name, are shared with Audio335380_PlaylistManager.
        SharedPreferences settings = context.getSharedPreferences("lanlabex.psalms.app.Audio335377.PlaylistManager", 0);
        if(settings != null && settings.contains("STATUS")) {
            statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Sets the name used for the worker thread.
     */
    public Audio335377_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audio335377_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Cancel is handled here, on the main thread, because onHandleIntent takes intents one at
        // a time. A queued CANCEL would only run after the load or expand it is meant to stop. The
        // fields touched here are volatile, so the worker sees the change.
        if(intent != null) {
            String action = intent.getAction();
            if("lanlabex.psalms.app.Audio335377.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a save in progress is left to finish, so stopping does not
        // interrupt writing the file. Loads are cancelled. Expansion is cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            if(playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles requests for loading, expanding, and saving playlists.
     * <p>
     *   {@link IntentService} performs the work on a separate thread from the thread that instantiates it,
     *   rather than running either on the same thread or on the UI thread.
     *   It works in the following way:
     *   <ul>
     *      <li>{@link IntentService} creates a default worker thread that executes the intent provided to
     *      {@link IntentService#onHandleIntent} on a separate "work handler" thread that is
     *      separate from the UI thread that instantiates the IntentService.</li>
     *      <li>onHandleIntent(Intent) is called on the worker thread.</li>
     *      <li>{@link IntentService} stops itself {@link IntentService#stopSelf} after it handles all start
     *      requests.</li>
     *   </ul>
     *   To use a maximum age for loading other than the default of one day,
     *   pass it in as a long extra with the key MAX_AGE_MILLISECS. It should be in milliseconds.
     *
     * </p>
     *
     * @param intent The value passed to {@link IntentService#onHandleIntent} by Android.
     *               This method differentiates which action is being requested using
     *               {@link Intent#getAction}, and processes the request
     *               on a sequential basis (one at a time).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335377.PlaylistManager.action.LOAD".equals(action)) {
                // Status is persisted before any work, so isLoadingOrExpanding reports the load
                // while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms = 24 × 60 × 60 × 1000, one day. Zero or a negative
                // value turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename ends as ERROR_LOADING. The error broadcast then
                // omits FILENAME when it is null.
                if(filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, from the service flag, the
                    // store and any builder left from an earlier expand. Any one of them turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if(!cancelled &&
                            (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if(loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("lanlabex.psalms.app.Audio335377.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers that call getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("lanlabex.psalms.app.Audio335377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries the reason loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is still LOADING when the store ended finished
                            // without a playlist.
                            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("lanlabex.psalms.app.Audio335377.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist. EXPAND needs a prior LOAD or
                // setCurrentPlaylist; otherwise it ends as ERROR_EXPANDING with no ids.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four resource ids default to 0 and go to getStringArray unchecked, so
                    // callers must supply each of them.
                    int filesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // SAVE_AFTER_EXPANDING is ignored for an empty filename. A null filename still
                    // passes here and is rejected in savePlaylist, giving ERROR_SAVING after the
                    // EXPANDED broadcast.
                    if(!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // cancelled is only ever set, never cleared. Every later LOAD or EXPAND in
                    // this service instance therefore ends as cancelled.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel the build
                            // from another thread.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] playlistFiles = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                                // Playback settings come from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.link = sourcePlaylist.link;
                                expandedPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built playlist. A cancelled build is reported as
                    // CANCELLED_EXPANDING and is not made current.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("lanlabex.psalms.app.Audio335377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before broadcasting, as in LOAD.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("lanlabex.psalms.app.Audio335377.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist, so onDestroy leaves the store running. A null
                // current playlist or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("lanlabex.psalms.app.Audio335377.PlaylistManager.action.CANCEL".equals(action)) {
                // Extra steps required for cancelling are taken in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist that is no older than maxAgeMillis (when it is positive).
     * Sets the status upon failure.
     *
     * @param filename The file to load the playlist from.
     * @param maxAgeMillis The maximum age of the saved playlist in milliseconds.
     * @return The saved Playlist that was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        long nowMillis = System.currentTimeMillis();
        long ageMillis = 0;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                playlistStore.load(this, filename);
                // A store that ends cancelled yields null without changing the status. A failed
                // store yields null with ERROR_LOADING.
                if(playlistStore.isCancelled())
                    return null;
                if(playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: a playlist saved 30 minutes ago gives 1,800,000 ms, within the one-day
                // default. A negative age, from a timestamp later than the clock, counts as stale
                // whenever the check is on.
                ageMillis = nowMillis - playlistStore.timestamp;
                if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    loadedPlaylist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return loadedPlaylist;
                }
            }
            catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves a playlist. Broadcasts the status upon failure with the ERROR broadcast action.
     *
     * @param playlist The Playlist to save.
     * @param filename The file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel reaches this save's store rather than an earlier
            // load's.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("lanlabex.psalms.app.Audio335377.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts information about the error using an Intent with the ERROR broadcast action.
     *
     * @param filename Value for the FILENAME extra. (Optional)
     * @param playlistId Value for the PLAYLIST_ID extra. (Optional)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("lanlabex.psalms.app.Audio335377.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is whatever the caller set just before; every caller sets the status first.
        broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the status in shared preferences and in the private status variable.
     *
     * @param newStatus The value to set for the status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first for broadcasts from this instance. commit writes synchronously,
        // so static readers see the new status once this returns. It runs on the worker thread.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("lanlabex.psalms.app.Audio335377.PlaylistManager", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Compares the stored status with {@link PlaylistStatus#EXPANDING}.
     *
     * @return Whether the operation is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from any component
        // without a service instance.
        PlaylistStatus status = readStoredStatus(context);
        if(status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /**
     * Compares the stored status with {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}.
     *
     * @return Whether the operation is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /**
     * Compares the stored status with {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}.
     *
     * @return Whether the operation is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }
}
