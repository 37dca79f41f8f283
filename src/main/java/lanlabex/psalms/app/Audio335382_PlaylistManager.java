/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Each of these records a PlaylistStatus both in
 * the status field and in shared preferences, so other components can poll it through the static
 * helpers, and reports its outcome with a broadcast whose extras carry the file name, playlist id
 * or status. The result is kept in the static currentPlaylist, which EXPAND and SAVE read, so a
 * LOAD or setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the
 * main thread and reaches the worker through the volatile fields.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335382_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers through the static accessors; replaced only by a
   * successful LOAD or EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set on the main thread by CANCEL and read on the worker thread; nothing resets it, so once
   * set, every later LOAD with a file name and every EXPAND with a current playlist in this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * Builder of the expansion in progress, kept so onStartCommand and onDestroy can cancel it.
   */
  private volatile Playlist.PlaylistBuilder expander = null;
  /**
   * Loader of the current load, or of the current save once savePlaylist has replaced it.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Copy of the last status written to preferences; broadcasts read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio335382_PlaylistManager()
  {
    super("Audio335382_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist, or null when the file is missing, unreadable, stale, or the loader ends
   * cancelled or failed. The first three set NOT_FOUND, ERROR_LOADING or STALE; a cancelled or
   * failed load sets nothing, leaving the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before the load, so age is measured from when the request began.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // With the default limit of 86400000 ms (24 hours) and a timestamp 25 hours old, age is
          // 90000000, over the limit, so STALE is set and null returned; a maxAgeMillis of 0 or
          // less skips the check.
          long age = now - this.loader.timestamp;
          // A saved playlist older than the allowed age (or dated in the future) is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // Called only after the age check, so a stale file is never turned into a Playlist.
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file is reported without a stack trace; other I/O errors are printed.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Reads the status last committed by setStatus from any instance, or UNKNOWN if none is stored;
   * a stored string naming no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("lanlabex.psalms.app.Audio335382.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  /**
   * The failure kind travels in the STATUS extra, read from the status field at send time, so
   * every caller sets the status first; file name and playlist id are attached only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException each end in ERROR_SAVING plus an
   * ERROR broadcast carrying the file name; success ends in SAVED and PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // From here a CANCEL targets the save loader, while onDestroy leaves it alone as long as
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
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

  /**
   * commit writes synchronously, so readStatus called right after this returns already sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("lanlabex.psalms.app.Audio335382.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * These static checks read preferences, not the field, so callers need no reference to the
   * running service.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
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
    // A loader is left untouched while status is SAVING; otherwise a pending or running loader is
    // marked CANCELLED, and an active builder is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; a null intent or an unmatched action does
   * nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("lanlabex.psalms.app.Audio335382.PlaylistManager.action.LOAD".equals(action))
      {
        // Committed before the file name is checked, so a missing name goes straight from LOADING
        // to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
        // Default age limit is 86400000 ms, 24 hours.
        long maxAgeMillis = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Checked after the load returns, even a successful one, so a CANCEL arriving mid-load
          // discards the result and reports CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast so receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader failed without an exception.
            notLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached only when the file name is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("lanlabex.psalms.app.Audio335382.PlaylistManager.action.EXPAND".equals(action))
      {
        // Without a current playlist this ends in ERROR_EXPANDING with neither file name nor id in
        // the broadcast.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Absent id extras read as 0; each id must name a string-array resource, as
          // getStringArray throws Resources.NotFoundException for one that does not resolve.
          int filesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
          // A null file name passes because only the empty string is excluded; with
          // SAVE_AFTER_EXPANDING set, savePlaylist then rejects it and status goes EXPANDED,
          // SAVING, ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // A CANCEL received before this point ends the request before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder copies id, title, description, image, author and category from the
              // current playlist; only the tracks come from the resource arrays.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.description = playlist.description;
                builder.image = playlist.image;
                builder.author = playlist.author;
                builder.category = playlist.category;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked again after building, so a cancel during addTracks or build discards even a
          // finished result.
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
              expandedIntent.setAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before PLAYLIST_EXPANDED is sent, so receivers reading getCurrentPlaylist
              // get the expanded version.
              currentPlaylist = expanded;
              expandedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // With saving requested, status moves on from EXPANDED to SAVING and then SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            // Also reached when getResources returns null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("lanlabex.psalms.app.Audio335382.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "lanlabex.psalms.app.Audio335382.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * while another intent is still being handled: it sets the flag, cancels the current loader and
   * builder, and stops the service. The CANCEL intent is still passed to super and later reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("lanlabex.psalms.app.Audio335382.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
