/*
 * Manages playlist work as an IntentService. LOAD, EXPAND and SAVE intents run one at a time on
 * the worker thread, while a CANCEL intent is handled in onStartCommand on the main thread so it
 * can flag a job already running. A loaded or expanded playlist is held in a static field that
 * other code reads through getCurrentPlaylist. Every step stores a PlaylistStatus in a private
 * SharedPreferences file, which the static getStatus and is... helpers read back from any
 * ContextWrapper. Outcomes are sent as default-category broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR with the status name.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335417_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance shares it and it lasts as long as the process. LOAD and EXPAND set
	 * it on success and setCurrentPlaylist sets it from outside. EXPAND rebuilds from it and SAVE
	 * writes it.
	 */
	private static Playlist      		currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread marks it cancelled while the worker
	 * thread is inside load. savePlaylist swaps in a loader wrapping the playlist being saved, so
	 * a later cancel or onDestroy targets that one.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	/**
	 * Assigned only by EXPAND and kept afterwards, so LOAD's cancellation check also consults it.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Last status written by setStatus, held in memory. broadcastError and PLAYLIST_NOT_LOADED
	 * send its name, and onDestroy checks it to leave a save running.
	 */
	private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL start command and not reset in this class, so any later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean                 cancelled;

    //===============================================================================================================
	public Audio335417_PlaylistManager()
	{
		// The name is given to the worker thread that IntentService creates.
		super("Audio335417_PlaylistManager");
	}

    //===============================================================================================================
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    //===============================================================================================================
	private Playlist loadPlaylist (String filename, long expiryMillisecs)
	{
		// Returns the stored playlist only if load succeeds and the age test passes; otherwise it
		// returns null. In that case status holds STALE, NOT_FOUND, or ERROR_LOADING, the last set
		// both for a loader that reports failure and for an IOException.
		Playlist playlist = null;

		// Assigned to the field, not a local, so onStartCommand and onDestroy can reach it during
		// load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load, so the age counts from the start of the request.
				long currTime = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled loader sets no status here; the caller reports the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long diffMillisecs = currTime - loader.timestamp; // age of the stored playlist

					// Expiry of zero or less accepts any age; otherwise the age must lie in
					// 0..expiry. Timestamp 1,000,000 with currTime 19,000,000 gives an age of
					// 18,000,000: FRESH under the default 86,400,000 (24 hours), STALE under an
					// expiry of 10,000,000. A timestamp after currTime gives a negative age and
					// also STALE.
					if (expiryMillisecs <= 0			  || 
						(diffMillisecs >= 0			      && 
						 diffMillisecs <= expiryMillisecs	 ))
					{
						// Reading happens only after the age check, so a stale file is not parsed.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must precede
				// the general one for NOT_FOUND to be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

	    return playlist;
	}

    //===============================================================================================================
	static PlaylistStatus getStatus (ContextWrapper ctx)
	{
		// Reads the file and key that setStatus writes, so callers see the service's last step
		// even after it has stopped. UNKNOWN is returned when no key is stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences
		(
			"lanlabex.psalms.app.Audio335417.PlaylistManager", 
			MODE_PRIVATE
		);
		String strStatus;

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				strStatus = prefs.getString
				(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()
				);
				// valueOf throws IllegalArgumentException for text that is not a constant name;
				// only setStatus writes this key here, using name().
				status = PlaylistStatus.valueOf(strStatus);
			}
		}

		return status;
	}

    //===============================================================================================================
	private void broadcastError (String filename, String playlistID)
	{
		// The STATUS extra is the current status field, so every caller sets the failing status
		// before calling. A null filename or playlistID omits that extra.
		Intent intent = new Intent();
		intent.setAction     ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.ERROR");
		intent.addCategory   (Intent.CATEGORY_DEFAULT);
		intent.putExtra      ("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra  ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);

		if (playlistID != null)
			intent.putExtra  ("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		sendBroadcast	     (intent);
	}

    //===============================================================================================================
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    //===============================================================================================================
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A successful save leads to SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null
		// or empty filename, or an IOException from save leads to ERROR_SAVING and an ERROR
		// broadcast carrying the filename.
		boolean ok = true;

		if (playlist != null			&& 
			filename != null			&&
			!"".equals(filename)         )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes this save the target of later cancels: onDestroy
			// skips it because status is SAVING, but a CANCEL command still marks it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// Stored before the broadcast so getStatus in a receiver returns SAVED.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction     ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory   (Intent.CATEGORY_DEFAULT);
					intent.putExtra      ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast	     (intent);
				}
				catch (IOException ioe)
				{
					ok = false;
					ioe.printStackTrace();
				}
			}
			else
				return;
		}
		else
			ok = false;

		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    //===============================================================================================================
	private void setStatus (PlaylistStatus status)
	{
		// commit is synchronous, so the status is persisted before any following broadcast and a
		// receiver's getStatus reads the new value.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences
		(
			"lanlabex.psalms.app.Audio335417.PlaylistManager", 
			MODE_PRIVATE
		);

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

    //===============================================================================================================
	static boolean isExpanding (ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

    //===============================================================================================================
	static boolean isLoadingOrExpanding (ContextWrapper ctx)
	{
		// These helpers read the persisted status, so LOADING or EXPANDING keeps counting as busy
		// until a later setStatus replaces it.
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.LOADING 	||
				status == PlaylistStatus.EXPANDING  ) ;
	}

    //===============================================================================================================
	static boolean isSavingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.SAVING     ||
				status == PlaylistStatus.EXPANDING  ) ;
	}

    //===============================================================================================================
	@Override public void onCreate()
	{
		super.onCreate();
	}

    //===============================================================================================================
	@Override public void onDestroy()
	{
		// On destruction, a pending or running loader is marked cancelled except while status is
		// SAVING, so an in-progress save finishes. The builder is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null					&& 
				(loader.isPending() || loader.isRunning()))
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

    //===============================================================================================================
	@Override protected void onHandleIntent (Intent intent)
	{
		// Called on the IntentService worker thread for one queued intent at a time, in arrival
		// order, so LOAD, EXPAND and SAVE never run concurrently within one instance.
		if (intent != null)
		{
			String action = intent.getAction();

			if ("lanlabex.psalms.app.Audio335417.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports the service busy for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86,400,000 ms (24 hours); a value of zero or less
				// disables the age check.
				long  expiryMillisecs = intent.getLongExtra
				(
					"lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L
				);

				if (filename != null					&& 
					!"".equals(filename)                 )
				{
					Playlist playlist = loadPlaylist (filename, expiryMillisecs);

					// Cancellation overrides the result: a set flag or a cancelled loader or
					// builder gives CANCELLED_LOADING even if a playlist was read, and the static
					// playlist is not replaced.
					if (cancelled 		||
						(loader  != null && loader.isCancelled())	||
						(builder != null && builder.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intt = new Intent();
							intt.setAction   	      ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intt.addCategory 	 	  (Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so a receiver calling getCurrentPlaylist
							// gets the newly loaded playlist.
							setCurrentPlaylist        (playlist);
							intt.putExtra		      ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast             (intt);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null and nothing was cancelled.
						Intent intt = new Intent();
						intt.setAction   	     ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intt.addCategory 	     (Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						intt.putExtra	 	     ("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
						intt.putExtra            ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast            (intt);
					}
				}
				else
				{
					// A null or empty filename ends the request before a loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND rebuilds the current playlist from four string-array resources named by
				// ID extras, keeping its id and title. With no current playlist it sets
				// ERROR_EXPANDING and broadcasts with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist current = Audio335417_PlaylistManager.getCurrentPlaylist();

				if (current != null)
				{
					String playlistID = null;
					int filesResID, titlesResID, descriptionsResID, trackTypesResID;
					String filename;

					playlistID 	   	   		  = current.id;
					// Each missing ID extra becomes 0, which is handed unchanged to
					// getStringArray.
					filesResID				  = intent.getIntExtra
					(
						"lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID",        
						0
					);
					titlesResID				  = intent.getIntExtra
					(
						"lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID",          
						0
					);
					descriptionsResID		  = intent.getIntExtra
					(
						"lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",    
						0
					);
					trackTypesResID			  = intent.getIntExtra
					(
						"lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
						0
					);
					filename	    	      = intent.getStringExtra		                      ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks the save here. A missing filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand   = !"".equals(filename)						      &&
										        intent.getBooleanExtra                        ("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel received before this point stops the intent before any resources
					// are read.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// Held in the field so a CANCEL or onDestroy can cancel it during
							// addTracks and build.
							builder = new Playlist.PlaylistBuilder(current.id, current.title);

							if (builder != null)
							{
								String[] files	  	     		  
									 = res.getStringArray(filesResID);
								String[] titles		     		  
									 = res.getStringArray(titlesResID);
								String[] descriptions		     
									 = res.getStringArray(descriptionsResID);
								String[] trackTypes		     
									 = res.getStringArray(trackTypesResID);

								// Description, category, author and version are copied from the
								// current playlist onto the builder, alongside the id and title
								// passed to its constructor.
								builder.description = current.description;
								builder.category    = current.category;
								builder.author      =      current.author;
								builder.version     =      current.version;

								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build gives CANCELLED_EXPANDING even if build produced a
					// playlist.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent intt = new Intent();
							intt.setAction   ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intt.addCategory (Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the static one before the broadcast,
							// which carries its id.
							current         = playlist;
							setCurrentPlaylist(current);
							intt.putExtra	("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast   (intt);
						}

						// The save starts after the EXPANDED broadcast, so receivers see the
						// expansion before any PLAYLIST_SAVED or ERROR from saving.
						if (saveAfterExpand)
							savePlaylist (playlist, filename);
					}
					else
					{
						// Reached when the build yielded no playlist; the ERROR broadcast carries
						// the playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes the static playlist, and with none set savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

    //===============================================================================================================
	@Override public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread when an intent is delivered, before it is queued for
		// onHandleIntent, so a CANCEL can reach a job already running on the worker thread. The
		// CANCEL intent is still queued by super, where onHandleIntent ignores it.
		if (intent != null)
		{
			if ("lanlabex.psalms.app.Audio335417.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (builder != null)
					builder.cancel();

				// stopSelf asks the system to stop the service, and the system then calls
				// onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
