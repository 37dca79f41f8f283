/*
 * Background IntentService that loads, expands and saves the playlist held in the static
 * currentPlaylist, reporting each outcome by broadcast. IntentService runs intents one at a time
 * on a worker thread through onHandleIntent, which dispatches on the action. LOAD reads a file via
 * PlaylistLoader, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and may then save it, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in the instance and in shared preferences, so static helpers such as
 * getStatus can query it from other components. A CANCEL intent is acted on in onStartCommand as
 * it arrives, not in queue order.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335391_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances and the static accessors; replaced only on a successful load or
   * expand, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Last status passed to setStatus; its name travels in ERROR and PLAYLIST_NOT_LOADED broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio335391_PlaylistManager()
  {
    super("Audio335391_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the read is cancelled, fails, is stale or the file is missing. A cancelled
   * read leaves the status as the caller set it; a failed read sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with the default maximum of 86400000 ms, a file stamped 90000000 ms before
          // now gives an age of 90000000, which is more than the maximum, so the result is STALE;
          // a maximum of 0 or less skips the check.
          long age = now - this.loader.timestamp;
          // with a positive maximum age, a playlist that is too old or dated in the future is stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the same preferences file that setStatus writes, so the result is the last status stored
   * by any instance, or UNKNOWN when none was stored; valueOf throws IllegalArgumentException if
   * the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("lanlabex.psalms.app.Audio335391.PlaylistManager", 0);
    PlaylistStatus savedStatus = defaultStatus;
    if (preferences != null)
    {
      savedStatus = defaultStatus;
      if (preferences.contains("STATUS"))
        savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }

  /**
   * Sends an ERROR broadcast carrying the current status name; the file name and playlist id
   * extras are added only when non-null, so receivers must treat them as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a PlaylistLoader that wraps the playlist and then broadcasts PLAYLIST_SAVED. A
   * null playlist, a null or empty file name, or an IOException each end in ERROR_SAVING and an
   * ERROR broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        if (false)
          throw (IOException) null;
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  // the status is also persisted so that other components can query it through getStatus
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("lanlabex.psalms.app.Audio335391.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the broadcasts that follow setStatus calls go out after
        // the new status is readable through getStatus.
        editor.commit();
      }
    }
  }

  /**
   * These helpers read only the persisted status, so they work from any context without holding
   * the service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so a save in progress is not cut short;
    // any other pending or running load or expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("lanlabex.psalms.app.Audio335391.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so an invalid request still passes
      // through LOADING before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
      // Defaults to one day (86400000 ms) when the intent gives no maximum age.
      long maxAgeMillis = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after the read. The service flag, a cancelled loader, or a
      // cancelled expander left from an earlier EXPAND on this instance all report
      // CANCELLED_LOADING, even when the read itself completed.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loaded != null)
      {
        if (loaded != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, so receivers of PLAYLIST_LOADED can fetch it through
          // getCurrentPlaylist.
          currentPlaylist = loaded;
          loadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(loadedIntent);
        }
        return;
      }
      // A null result here comes from a STALE, NOT_FOUND or ERROR_LOADING read, and the status
      // extra lets receivers tell these cases apart.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
      sendBroadcast(notLoadedIntent);
      return;
    }
    if ("lanlabex.psalms.app.Audio335391.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist currently held; when none is held it ends in
      // ERROR_EXPANDING with neither a file name nor an id.
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        // A resource id left at its default of 0 makes getStringArray throw
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name still reads the flag, and savePlaylist then rejects that name with
        // ERROR_SAVING; only the empty string skips the flag.
        if (!"".equals(fileName))
          saveAfterExpanding = intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder keeps the source id and title, takes over its description, author and
            // link, and then adds the tracks built from the four arrays.
            this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = source.description;
              this.expander.description = source.description;
              this.expander.author = source.author;
              this.expander.link = source.link;
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel during the build reports CANCELLED_EXPANDING, even if build returned a
        // playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED read the expanded
            // playlist.
            currentPlaylist = expanded;
            expandedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            sendBroadcast(expandedIntent);
          }
          // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // ends in SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("lanlabex.psalms.app.Audio335391.PlaylistManager.action.SAVE".equals(action))
    {
      // Writes whatever playlist is currently held; with none held, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));
      return;
    }
    "lanlabex.psalms.app.Audio335391.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread as it arrives, because onHandleIntent would see it
    // only after the current job; super still queues it, and stopSelf leads to onDestroy.
    if ((intent != null) && ("lanlabex.psalms.app.Audio335391.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
