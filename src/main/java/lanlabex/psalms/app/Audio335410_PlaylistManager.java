/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and keeps it
 * only when it is fresh enough. EXPAND rebuilds the shared current playlist with tracks from
 * string-array resources and may then save it, and SAVE writes the current playlist to a file.
 * Results go out as broadcasts in the DEFAULT category, and every status change is persisted to
 * SharedPreferences so other components can poll it through the static is* helpers. A CANCEL
 * intent is acted on in onStartCommand, which sets flags that the worker checks after its steps.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335410_PlaylistManager extends IntentService {
    /**
     * Shared across the process through the static accessors; a successful LOAD or EXPAND replaces
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the value that setStatus last wrote to SharedPreferences; broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeded and was fresh enough, otherwise null with
     * status STALE, ERROR_LOADING or NOT_FOUND; a cancelled load returns null without changing
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before load, so ago runs from the start of loading back to the
                // loader's timestamp.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and ago 90,000,000 the playlist is STALE and
                    // never read; a timestamp later than now gives a negative ago, which is also
                    // STALE.
                    long ago = now - this.playlistLoader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (ago >= 0 && ago <= maxAgeMillis)) {
                        playlist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent; the stored string must be
     * a PlaylistStatus name, as valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("lanlabex.psalms.app.Audio335410.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Puts the current status name into the ERROR broadcast, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments fail at once with ERROR_SAVING. On success the status becomes SAVED
     * and PLAYLIST_SAVED carries the filename; an IOException gives ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String targetFilename) {
        if (playlist == null || targetFilename == null || "".equals(targetFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, targetFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", targetFilename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(targetFilename, null);
            }
        }
    }

    /**
     * The name given to the superclass names the worker thread.
     */
    public Audio335410_PlaylistManager() {
        super("Audio335410_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked CANCELLED unless the status is SAVING, so
        // a save in progress is not flagged; the expander is cancelled whenever it is pending or
        // running.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isRunning() && !this.playlistLoader.isPending()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filenamePlaylist;
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335410.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filenamePlaylist = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // The default max age is 86,400,000 ms, one day; zero or less accepts a playlist
                // of any age.
                long maxAge = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filenamePlaylist == null || "".equals(filenamePlaylist)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenamePlaylist, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filenamePlaylist, maxAge);
                // Cancellation outranks the load result: a CANCEL that arrived during loading
                // reports CANCELLED_LOADING even if a playlist was read.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenamePlaylist, null);
                } else if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    playlistNotLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filenamePlaylist);
                    sendBroadcast(playlistNotLoadedIntent);
                } else {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filenamePlaylist);
                        sendBroadcast(playlistLoadedIntent);
                        return;
                    }
                    return;
                }
                return;
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from a LOAD or setCurrentPlaylist; without one
                // it ends with ERROR_EXPANDING and no ids.
                Playlist playlist2 = getCurrentPlaylist();
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // are passed to addTracks together.
                    int filesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filenamePlaylist2 = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and the save after expanding then fails in
                    // savePlaylist with ERROR_SAVING.
                    if (!"".equals(filenamePlaylist2) && intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // A CANCEL received before expansion starts stops it here, before any resource
                    // is read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current id, title, author, category,
                            // description and image, and its tracks are added from the four
                            // resource arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist2.id, playlist2.title);
                            if (this.playlistExpander != null) {
                                this.playlistExpander.author = playlist2.author;
                                this.playlistExpander.category = playlist2.category;
                                this.playlistExpander.description = playlist2.description;
                                this.playlistExpander.image = playlist2.image;
                                expandedPlaylist = this.playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancel during building gives CANCELLED_EXPANDING; otherwise a null result
                    // gives ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                                // Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED
                                // see it through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving runs within the same intent, moving the status from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filenamePlaylist2);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist's null check
                // gives ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Stores the status in the field and commits its name under STATUS synchronously, so the
     * static readers in other components see each step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences("lanlabex.psalms.app.Audio335410.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null) {
                spEdit.putString("STATUS", newStatus.name());
                spEdit.commit();
            }
        }
    }

    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING both count as saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !"lanlabex.psalms.app.Audio335410.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
