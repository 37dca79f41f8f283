/*
 * Handles playlist load, expand and save requests on an IntentService worker thread, one at a
 * time, and announces each result with a broadcast in the default category. setStatus keeps the
 * current PlaylistStatus in a field and commits it to private SharedPreferences, so the static
 * checks such as isSavingOrExpanding work from any ContextWrapper. The static currentPlaylist
 * holds the last loaded or expanded playlist, which expand builds on and save writes. A cancel
 * request is handled in onStartCommand on the main thread, where it flags cancellation, cancels
 * the active loader and expander and stops the service.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio335384_PlaylistManager extends IntentService
{
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send it, so the
	 * status must be set before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and with getCurrentPlaylist and
	 * setCurrentPlaylist; replaced only on a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a cancel request in onStartCommand and never cleared here.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile since the main thread marks it cancelled in onStartCommand and onDestroy while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Preferences file holding the "STATUS" key written by setStatus and read by loadStatus.
	 */
	static final String PREFS_NAME = "lanlabex.psalms.app.Audio335384.PlaylistManager";
	
	static final String ACTION_LOAD_PLAYLIST = "lanlabex.psalms.app.Audio335384.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "lanlabex.psalms.app.Audio335384.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "lanlabex.psalms.app.Audio335384.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL_ALL = "lanlabex.psalms.app.Audio335384.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_ERROR = "lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Intent parameters
	static final String EXTRA_FILES_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "lanlabex.psalms.app.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "lanlabex.psalms.app.PlaylistManager.extra.STATUS";

	public Audio335384_PlaylistManager()
	{
		super("Audio335384_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		 return currentPlaylist;
	}
	
	/**
	 * Returns null for a missing file (NOT_FOUND), an unreadable one (ERROR_LOADING), a stored
	 * copy that is too old (STALE), or a loader that is cancelled or has failed, where the status
	 * is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if ((loader != null))
		{
			try
			{
				// Current time, used to compute the age of the stored playlist.
				final long minTs = System.currentTimeMillis();
				// minTs is read before load, so loading time does not count toward the age.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					return result;
				}
				
				// With the one-day default of 86,400,000 ms, a playlist stored 90,000,000 ms
				// before minTs exceeds it and is STALE; a timestamp after minTs gives a negative
				// age, also STALE, and maxAgeMillis of 0 or less disables the check.
				final long elapsedMillis = minTs - loader.timestamp;
				if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				// FRESH follows a successful readPlaylist; an IOException from it ends in
				// ERROR_LOADING.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (final FileNotFoundException e)
			{
				// This catch precedes the IOException one because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the committed status, or UNKNOWN if nothing was stored; a stored string that names no
	 * PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the error status first; the
	 * filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save leaves error true,
	 * ending in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		boolean error = true;
		
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy does not cancel it while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if ((loader != null))
			{
				try
				{
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the field, then commits it; commit stores the change before returning, so loadStatus
	 * called afterwards sees it.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", value.name());
				edit.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (loadStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = loadStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = loadStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left alone; otherwise a running or pending loader is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent; the load, expand and save branches commit
	 * a status first and report the outcome by broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Consider playlist as stale after this age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60  * 1000);
				// An empty or missing filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// A cancel from the flag, the loader or a builder left from an earlier expand
					// outranks the result, so even a loaded playlist is dropped with
					// CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (p != null)
						{
							if (p != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Null here means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING,
							// or, after a failed load, still LOADING; that status is sent as
							// EXTRA_STATUS.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs currentPlaylist; without one, ERROR_EXPANDING goes out with a
				// null id.
				Playlist p = currentPlaylist;
				String id = null;
				if (p != null)
				{
					id = p.id;
					// Each id is 0 when its extra is absent; getStringArray throws
					// Resources.NotFoundException for an id with no string array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still sets saveAfter when
					// the flag is true, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
						return;
					}
					else if (p != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder keeps the id and title and copies description, author
							// and category; only the tracks come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(p.id, p.title);
							if ((expander != null))
							{
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								
								expander.description = p.description;
								expander.description = p.description;
								expander.author = p.author;
								expander.category = p.category;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								p = null;
							}
						}
						else
						{
							p = null;
						}
					}
					
					// A cancel during the build wins over its result; the error uses the id
					// captured before p was replaced.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast and the optional save, so both see the
							// expanded playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfter)
						{
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again and reports ERROR_SAVING for a null
				// currentPlaylist or a null or empty filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_ALL.equals(action))
			{
				// State has already been set in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL_ALL.equals(intent.getAction()))
		{
			// Handled here on the main thread as the intent arrives, so the cancel reaches a
			// request already running on the worker thread; super still queues the intent, which
			// onHandleIntent ignores.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
