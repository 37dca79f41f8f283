package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Intent service for playlist management operations. The status of these operations are maintained
 * as a volatile variable (in memory only) and in the application's shared preferences.
 */
public class Audio335402_PlaylistManager extends IntentService {

    // Current playlist in memory, if available
    private static Playlist currentPlaylist;
    // Status of an action (e.g., loading, expanding, etc).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader for reading/writing a playlist file.
    private volatile Playlist.PlaylistLoader loader;
    // Expander for expanding a playlist file to include metadata.
    private volatile Playlist.PlaylistBuilder expander;
    // Whether the current operation was cancelled.
    private volatile boolean cancelled;

    public Audio335402_PlaylistManager() {
        // The name passed to super names the IntentService worker thread. Intents are handled one
        // at a time on that thread, not on the main thread.
        super("Audio335402_PlaylistManager");
    }

    // Get the current playlist in memory.
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives a destroyed service instance in the same
        // process and can be read without a service reference.
        return currentPlaylist;
    }

    // Load a playlist from the specified file name. Returns null if the file is stale, missing,
    // unreadable or loading was stopped.
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A cancelled load returns null without setting a status, so status stays LOADING and
        // onHandleIntent decides what to report. A failed load sets ERROR_LOADING.
        Playlist playlist = null;

        // Create a loader for reading the playlist file.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                // Load the playlist file.
                loader.load(this, fileName);

                // If loading was cancelled or failed, return.
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Check if the file is too old.
                long modified = loader.timestamp;
                // Age is measured from just before the load began. With the default 86,400,000 ms,
                // a file modified 25 hours earlier has age 90,000,000 and is STALE.
                long age = now - modified;
                // A maxAgeMillis of zero or less disables the check. A negative age, meaning a
                // modification time in the future, also counts as stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Create a playlist structure in memory.
                playlist = loader.readPlaylist(this);

                // FRESH is set only after readPlaylist returns. An IOException from it is reported
                // as ERROR_LOADING.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e1) {
                // FileNotFoundException extends IOException, so this catch must stay first or
                // NOT_FOUND is never reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Read the current playlist status from the application's shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name and the STATUS key must match setStatus, or readers only see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "lanlabex.psalms.app.Audio335402.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is no constant, so
                // renaming a PlaylistStatus constant breaks reading values stored earlier.
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    // Broadcast an error.
    private void broadcastError(String fileName, String pid) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.psalms.app.Audio335402.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status, so callers set the failing status first.
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
        if (pid != null) intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", pid);
        sendBroadcast(intent);
    }

    // Set the new current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save playlist to the specified file.
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and reports ERROR_SAVING.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set before this loader is stored, so onDestroy leaves a running save
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("lanlabex.psalms.app.Audio335402.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Set the playlist operation status in memory and in the application's shared preferences.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "lanlabex.psalms.app.Audio335402.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the static readers in other components see the
                // status once this returns.
                editor.commit();
            }
        }
    }

    // Return true if playlist expanding is in progress.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Return true if playlist loading or expanding is in progress.
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // These checks read the persisted status rather than the field, so no service reference is
        // needed. EXPANDING counts as both loading and saving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Return true if playlist saving or expanding is in progress.
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is not interrupted on destroy. A loader still starting or running a load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Process intent to perform a playlist operation, load, expand, save, or cancel.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist file.
            if ("lanlabex.psalms.app.Audio335402.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(
                        "lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(
                        "lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                // An absent or empty file name fails before any loader is created.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Load the playlist.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // If cancelled, exit.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation wins over a result, so a playlist loaded just before CANCEL is
                    // discarded and currentPlaylist is unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Broadcast result to any listening activities.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("lanlabex.psalms.app.Audio335402.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(newIntent);
                    }
                } else {
                    Intent newIntent = new Intent();
                    newIntent.setAction("lanlabex.psalms.app.Audio335402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    newIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
                    newIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(newIntent);
                }
            }

            // Expand a playlist.
            else if ("lanlabex.psalms.app.Audio335402.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current in memory playlist.
                Playlist playlist = null;
                // The playlist is read once, so a concurrent setCurrentPlaylist cannot change it
                // mid-expansion.
                Playlist curPlay = currentPlaylist;
                if (curPlay != null) {
                    String pid = curPlay.id;

                    // Get information to expand the current playlist.
                    int filesResId = intent.getIntExtra(
                            "lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String newFileName = intent.getStringExtra(
                            "lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveNewPlaylist = ((!"".equals(newFileName)) && (intent.getBooleanExtra(
                            "lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlay.id);
                        return;
                    } else  if (curPlay != null) {
                        // Expand the playlist.
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it from the main thread.
                            expander = new Playlist.PlaylistBuilder(curPlay.id, curPlay.title);
                            if (expander != null) {
                                // All four ids must name string arrays. The extras default to 0,
                                // which is no valid id, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                // Header fields come from the current playlist; only the tracks
                                // come from the resource arrays.
                                expander.author = curPlay.author;
                                expander.link = curPlay.link;
                                expander.description = curPlay.description;
                                expander.image = curPlay.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // If cancelled, exit.
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expansion discards the built playlist, and currentPlaylist
                        // keeps the unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                        return;
                    }

                    // Broadcast result to any listening activities.
                    if (playlist != null) {
                        // EXPANDED is set before the broadcast and the optional save. The save
                        // then moves the status to SAVING, then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("lanlabex.psalms.app.Audio335402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is replaced before the save, so a later SAVE action writes the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(newIntent);
                        }

                        // Should we save the expanded playlist?
                        if (saveNewPlaylist) {
                            savePlaylist(playlist, newFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }

                } else {
                    // Expanding needs a playlist already in memory, normally from an earlier LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save a playlist.
            else if ("lanlabex.psalms.app.Audio335402.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(
                        "lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // This saves whatever is current now. With nothing loaded, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }

            // Cancelling is handled in onStartCommand.
            else if ("lanlabex.psalms.app.Audio335402.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    // Cancel any active playlist operations.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335402.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread as soon as the intent arrives, even while
                // onHandleIntent is busy. The volatile fields carry the cancel to the worker
                // thread.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
