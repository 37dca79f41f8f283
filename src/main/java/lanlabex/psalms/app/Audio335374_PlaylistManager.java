/*
 * Processes playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD
 * reads a playlist file and checks its age, EXPAND builds a new playlist from the current one and
 * string-array resources, and SAVE writes the current playlist to a file. Loaded and expanded
 * playlists are stored in the static currentPlaylist, read through getCurrentPlaylist. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences so readStatus can report
 * progress to any context, and every outcome is sent as a broadcast. CANCEL is intercepted in
 * onStartCommand on the main thread and sets flags that the worker checks between steps.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335374_PlaylistManager extends IntentService 
{
    /**
     * Its name fills the STATUS extra of broadcastError and of the PLAYLIST_NOT_LOADED broadcast,
     * so the outcome has to be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile because the main thread cancels these in onStartCommand and onDestroy while the
     * worker thread uses them in onHandleIntent; each load, save or expansion replaces the
     * matching one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never cleared once CANCEL sets it, so on this instance every later LOAD ends as
     * CANCELLED_LOADING and every later EXPAND that finds a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist survives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    
    public Audio335374_PlaylistManager() 
    {
        super("Audio335374_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Mode 0 is MODE_PRIVATE; this file name and the STATUS key must match setStatus, or only
        // UNKNOWN is ever returned.
        SharedPreferences prefs = context.getSharedPreferences(
                "lanlabex.psalms.app.Audio335374.PlaylistManager", 0);
        
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = 
                PlaylistStatus.valueOf(prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The status is persisted, so one left by an instance killed mid-job, such as EXPANDING, is
     * still reported until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * commit() writes synchronously, so any readStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                "lanlabex.psalms.app.Audio335374.PlaylistManager", 0);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Gives readPlaylist's result only when the file loads and is within the age limit; otherwise
     * null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the LOADING from onHandleIntent
     * unchanged when the loader ends cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        
        // Put in the field before load() so onStartCommand and onDestroy can reach the loader
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try 
            {
                // Taken before load() so the time spent opening does not count toward the file's
                // age.
                long timeNow = System.currentTimeMillis();
                
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with the default limit of 86400000 ms and a file stamped 30 hours
                    // ago, age is 108000000 ms, above the limit, so the status becomes STALE and
                    // readPlaylist is not called.
                    long ageMilliseconds = timeNow - loader.timestamp;
                    
                    // A limit of zero or less disables the check; a negative age, from a timestamp
                    // later than now, is treated as stale.
                    if (maxAgeMilliseconds > 0 && 
                        (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } 
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException is a subclass of IOException, so it is caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * A null playlist or a null or empty name fails immediately with ERROR_SAVING; otherwise the
     * status moves SAVING then SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an
     * ERROR broadcast if save() throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || 
            (filename == null) || 
            ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
        
            // "hand off" the playlist to a new loader, which is responsible 
            // for saving it:
        
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try 
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                
                    Intent i = new Intent();
                    i.setAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                    
                    sendBroadcast(i);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }        
    }
    
    /**
     * Each caller sets the failing status right before this, because the STATUS extra comes from
     * the field; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {        
        Intent i = new Intent();
        
        i.setAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)
        {
            i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(i);
    }
    
    @Override 
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Also reached after stopSelf in onStartCommand; a loader is not touched while status is
     * SAVING, but a running or pending builder is always cancelled.
     */
    @Override 
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
            loader != null && 
            (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && 
            (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * IntentService calls this for each queued intent in order, so LOAD, EXPAND and SAVE never run
     * at once within an instance; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Playlist playlist = null;
        
        if (intent != null)
        {
            String action = intent.getAction();
            
            if ("lanlabex.psalms.app.Audio335374.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours.
                long maxAgeMilliseconds = intent.getLongExtra(
                        "lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    
                    // Cancellation overrides the result: a playlist that did load is discarded and
                    // currentPlaylist keeps its old value; the expander may remain from an earlier
                    // EXPAND.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            
                            i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                            
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Without cancellation or a playlist, the STATUS extra carries what
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
                        
                        sendBroadcast(i);
                    }
                }
            }            
            else if ("lanlabex.psalms.app.Audio335374.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion builds on currentPlaylist, so a LOAD, an earlier EXPAND or
                // setCurrentPlaylist must have stored one; otherwise the ERROR broadcast carries
                // only STATUS.
                Playlist oldPlaylist = getCurrentPlaylist();    

                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else 
                {
                    String oldPlaylistId = oldPlaylist.id;
                    
                    // A missing ID extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find.
                    int filesArrayResId = 
                        intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = 
                        intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = 
                        intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    
                    int descriptionsTypesArrayResId = 
                        intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                    
                    boolean saveAfterExpanding = false;
                    
                    // A null name passes this test, so with SAVE_AFTER_EXPANDING set, savePlaylist
                    // later reports ERROR_SAVING after a successful expansion.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = 
                            intent.getBooleanExtra(
                                    "lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                    false);
                    }
                    
                    Playlist newPlaylist = null;
                    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // create a PlaylistBuilder from the old Playlist:
                            
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            
                            if (expander != null)
                            {
                                // get the track info arrays:
                                
                                String[] filenames = 
                                    resources.getStringArray(filesArrayResId);
                                String[] titles = 
                                    resources.getStringArray(titlesArrayResId);
                                String[] descriptions = 
                                    resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypesStrings = 
                                    resources.getStringArray(descriptionsTypesArrayResId);
                                
                                // attach them to the builder and ask it to do the 
                                // expansion:
                                
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.copyright = oldPlaylist.copyright;
                                expander.image = oldPlaylist.image;
                                
                                newPlaylist = 
                                    expander.addTracks(filenames, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }
                    
                    // After build() only the builder's own state is tested; the cancelled flag was
                    // last read before the builder was created, and a playlist from a cancelled
                    // builder is dropped.
                    if (expander != null && expander.isCancelled()) 
                    { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // When saving is requested the statuses run EXPANDED, then SAVING and
                        // SAVED or ERROR_SAVING, each outcome with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // update variables and send a Broadcast:
                        
                        if (newPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The broadcast carries only the id, so the playlist itself is reached
                            // through getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            
                            i.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", 
                                    newPlaylist.id);

                            sendBroadcast(i);
                        }
                        
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            }
            else if ("lanlabex.psalms.app.Audio335374.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, or changes it to ERROR_SAVING when there is no
                // current playlist.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("lanlabex.psalms.app.Audio335374.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running job
     * immediately instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null && 
             "lanlabex.psalms.app.Audio335374.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
        {
            cancelled = true;
            
            if (loader != null)
            {
                // Unlike onDestroy, this marks the loader cancelled even during a save.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            
            // stopSelf leads to onDestroy; super.onStartCommand still queues the CANCEL intent,
            // and its branch in onHandleIntent does nothing.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
