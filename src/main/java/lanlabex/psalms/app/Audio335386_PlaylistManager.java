/*
 * Loads, expands and saves the shared playlist as queued LOAD, EXPAND and SAVE intents handled one
 * at a time on the IntentService worker thread, reporting each outcome by broadcast. Every step's
 * status is also written to private SharedPreferences, so the static readStatus helpers let other
 * components check progress without a service instance. A successful load or expansion replaces
 * the static currentPlaylist, which EXPAND and SAVE then work on, so an expansion or save needs a
 * playlist loaded or set first. CANCEL is acted on in onStartCommand, on the main thread, through
 * the volatile loader, expander and cancelled fields.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335386_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance; it changes only on a successful LOAD
     * or EXPAND or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND intents handled by
     * this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts and onDestroy read this field rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio335386_PlaylistManager() {
        super("Audio335386_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in error. Status
     * becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING, but stays unchanged when the loader
     * reports cancellation without throwing.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeInMillisecs) {
        // A fresh loader per call means a CANCEL reaches whichever load is currently running.
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // Time is taken before loading, so the load's own duration does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maximum age rejects playlists saved too long ago or dated in the future
                    long playlistAge = currentTime - loader.timestamp;
                    // Example: with the default 86,400,000 ms, a playlist stamped 90,000,000 ms
                    // ago is STALE; a max age of 0 or less skips the check.
                    if (maxAgeInMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("lanlabex.psalms.app.Audio335386.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return readStatus;
    }

    /**
     * Sends the current status field, so callers set the failure status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without touching the file; success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        boolean saveFailed = false;
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            saveFailed = true;
        }

        if (!saveFailed) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist; onDestroy leaves it alone while
            // status is SAVING, so a save in progress is not cancelled there.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", playlistFile);
                    this.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveFailed = true;
                }
            }
        }

        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }

    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("lanlabex.psalms.app.Audio335386.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * These checks read the persisted status, so they answer for whatever the service last
     * recorded, not for a live instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING so a save is not cut off; otherwise a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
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

    /**
     * LOAD, EXPAND and SAVE run here in queue order; CANCEL falls through with no effect because
     * onStartCommand already handled it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            long maxAge;
            String filename;
            Playlist newPlaylist;
            Intent broadcastIntent;
            String playlistId;
            if ("lanlabex.psalms.app.Audio335386.PlaylistManager.action.LOAD".equals(action)) {
                // Persisting LOADING first makes isLoadingOrExpanding report true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours, 86,400,000 ms.
                maxAge = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result, including an expander left cancelled by an
                // earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // The status extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastIntent = new Intent();
                broadcastIntent.setAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
                return;
            }

            if ("lanlabex.psalms.app.Audio335386.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = oldPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent, so all four arrays must
                // be supplied for getStringArray to find them.
                int filesRscId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRscId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRscId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesRscId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename also passes this test; the save then ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources rsc = this.getResources();
                    if (rsc != null) {
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = rsc.getStringArray(filesRscId);
                            String[] titles = rsc.getStringArray(titlesRscId);
                            String[] descs = rsc.getStringArray(descriptionsRscId);
                            String[] types = rsc.getStringArray(typesRscId);
                            expander.description = oldPlaylist.description;
                            expander.copyright = oldPlaylist.copyright;
                            expander.author = oldPlaylist.author;
                            expander.version = oldPlaylist.version;
                            newPlaylist = expander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }

                // Cancellation is checked first, so a playlist built just before CANCEL is dropped
                // and currentPlaylist is kept.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast and overwrites that status with
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if ("lanlabex.psalms.app.Audio335386.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist makes this end in ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("lanlabex.psalms.app.Audio335386.PlaylistManager.action.CANCEL".equals(action)) {
                ;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches a load or
        // expansion already in progress rather than waiting behind it.
        if (intent != null && "lanlabex.psalms.app.Audio335386.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop, and onDestroy then applies its own checks to the
            // loader and expander.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
