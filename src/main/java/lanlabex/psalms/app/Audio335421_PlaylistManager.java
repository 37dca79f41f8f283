/*
 * Background IntentService that loads, expands and saves a Playlist for the LOAD, EXPAND, SAVE and
 * CANCEL actions, and reports the outcome of LOAD, EXPAND and SAVE by broadcast. onHandleIntent
 * handles queued intents one at a time on the worker thread. onStartCommand catches CANCEL on the
 * main thread and flags the running loader or builder at once. The working playlist sits in the
 * static currentPlaylist: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out, so
 * EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Every status change goes through
 * setStatus, which also stores the status in shared preferences so other components can read it
 * through readStatus and the is* helpers.
 */
package lanlabex.psalms.app;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335421_PlaylistManager extends android.app.IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why these fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; onDestroy and the broadcast extras read this copy, not
     * the stored preference.
     */
    private volatile PlaylistStatus status;
    
    public Audio335421_PlaylistManager() {
        super("Audio335421_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist stored under file name s only if it is at most l milliseconds old; l of
     * zero or less turns the age check off. Returns null when the file is stale, missing,
     * unreadable, cancelled or failed. A cancelled or failed load sets no new status, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if(currentLoader != null) {
            PlaylistStatus playliststatus;
            try {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // age of the stored playlist compared with the allowed maximum
                    long l2 = l1 - loader.timestamp;
                    // With l = 86,400,000 (the default), a file stored 25 hours earlier gives l2 =
                    // 90,000,000 > l, which counts as STALE; a negative l2 (timestamp in the
                    // future) is also stale.
                    if(l > 0L && (l2 < 0L || l2 > l)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception) {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception) {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }
    
    /**
     * Reads the status that setStatus last stored in the same preference file, and gives UNKNOWN
     * when the key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("lanlabex.psalms.app.Audio335421.PlaylistManager", 0);
        return sharedpreferences != null && sharedpreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playliststatus;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone; otherwise a
        // running or pending load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            boolean flag;
            if(loader == null) {
                flag = true;
            } else {
                flag = false;
            }
            if(!flag && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running builder is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String s = intent.getAction();
            if("lanlabex.psalms.app.Audio335421.PlaylistManager.action.LOAD".equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // The default 0x5265c00 equals 86,400,000 ms, which is 24 hours; an explicit 0
                // turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00);
                boolean flag;
                Intent intent1;
                // A missing or empty file name fails at once; when the name is null, the error
                // broadcast carries no FILENAME extra.
                if(s1 == null || "".equals(s1)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                    return;
                }
                Playlist playlist = loadPlaylist(s1, maxAge);
                // Checked after loading, so a CANCEL that arrives during load throws away whatever
                // load returned.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                    return;
                }
                if(playlist != null) {
                    flag = true;
                } else {
                    flag = false;
                }
                if(flag) {
                    intent1 = new Intent();
                    intent1.setAction("lanlabex.psalms.app.Audio335421.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so receivers can fetch the playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intent1.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", s1);
                    sendBroadcast(intent1);
                    return;
                }
                intent1 = new Intent();
                intent1.setAction("lanlabex.psalms.app.Audio335421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader reported failure without throwing.
                intent1.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", s1);
                sendBroadcast(intent1);
                return;
            }
            if("lanlabex.psalms.app.Audio335421.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a playlist from LOAD or setCurrentPlaylist, EXPAND fails with
                // ERROR_EXPANDING and an error broadcast that has neither a file name nor an id.
                Playlist playlist1 = currentPlaylist;
                if(playlist1 != null) {
                    String s2 = playlist1.id;
                    // Resource ids of four string arrays, passed in this order to addTracks as
                    // files, titles, descriptions and track types.
                    int i = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s3 = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    boolean flag;
                    boolean flag1;
                    boolean flag2;
                    Playlist playlist2;
                    // An empty file name turns off saving after expansion. A null name still reads
                    // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if("".equals(s3)) {
                        flag2 = false;
                    } else {
                        flag2 = intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // The cancelled flag is never reset, so once CANCEL arrives, any EXPAND still
                    // in the queue ends here.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        playlist2 = null;
                        return;
                    } else {
                        if(playlist1 != null) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        playlist2 = null;
                        if(flag) {
                            Resources resources = getResources();
                            playlist2 = null;
                            if(resources != null) {
                                // Stored in the field before addTracks runs, so onStartCommand and
                                // onDestroy can cancel it during the build.
                                expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
                                playlist2 = null;
                                if(expander != null) {
                                    String as[] = resources.getStringArray(i);
                                    String as1[] = resources.getStringArray(j);
                                    String as2[] = resources.getStringArray(k);
                                    String as3[] = resources.getStringArray(l);
                                    // Metadata is copied from the loaded playlist; only the track
                                    // list comes from the resource arrays.
                                    expander.author = playlist1.author;
                                    expander.category = playlist1.category;
                                    expander.title = playlist1.title;
                                    expander.image = playlist1.image;
                                    playlist2 = expander.addTracks(as, as1, as2, as3).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist it produced, and that playlist is
                    // dropped.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                        return;
                    }
                    if(playlist2 != null) {
                        flag1 = true;
                    } else {
                        flag1 = false;
                    }
                    if(!flag1) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    if(playlist2 != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("lanlabex.psalms.app.Audio335421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, so a later SAVE writes the expanded
                        // version.
                        currentPlaylist = playlist2;
                        intent2.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        sendBroadcast(intent2);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or ERROR.
                    if(flag2) {
                        savePlaylist(playlist2, s3);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if("lanlabex.psalms.app.Audio335421.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds right now; a null playlist or a missing
                // file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));
                return;
            }
            "lanlabex.psalms.app.Audio335421.PlaylistManager.action.CANCEL".equals(s);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Handled here because onHandleIntent runs queued intents one by one and would reach
        // CANCEL only after the current job ends.
        if(intent != null && "lanlabex.psalms.app.Audio335421.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Stays true for the life of this instance, so LOAD or EXPAND intents still queued end
            // as cancelled.
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued like any other.
        return super.onStartCommand(intent, i, j);
    }
    
    /**
     * Saves playlist to file s through a PlaylistLoader that wraps it, then broadcasts
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s) {
        boolean flag;
        if(playlist != null) {
            flag = true;
        } else {
            flag = false;
        }
        if(flag && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field while saving; onDestroy skips cancelling it because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("lanlabex.psalms.app.Audio335421.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }
    
    /**
     * Updates the in-memory status and stores its name under STATUS with commit, which writes
     * synchronously, so a readStatus straight after sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("lanlabex.psalms.app.Audio335421.PlaylistManager", 0);
        if(sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name in the ERROR broadcast, so callers must set the status first.
     * The FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.psalms.app.Audio335421.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
        if(s != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", s);
        }
        if(s1 != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        sendBroadcast(intent);
    }
    
    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING also counts as loading.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING also counts as saving, since an expansion can end by saving when
        // SAVE_AFTER_EXPANDING is set.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }
}
