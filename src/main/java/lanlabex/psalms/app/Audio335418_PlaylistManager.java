/*
 * Runs playlist LOAD, SAVE and EXPAND requests on a worker thread, one intent at a time, and
 * reports each outcome through a broadcast. The working playlist sits in a static field that
 * outlives service instances and is shared with callers through getPlaylist and setPlaylist, so an
 * EXPAND or SAVE needs a playlist that an earlier LOAD or setPlaylist put there. Every step writes
 * its status to private shared preferences, where the static getStatus and the isLoading, isSaving
 * and isExpanding checks read it without a running service. CANCEL is acted on in onStartCommand
 * on the main thread, where it sets a flag and cancels the current loader or expander.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio335418_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the value setStatus last wrote; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile	PlaylistStatus						status =
						PlaylistStatus.UNKNOWN;
	/**
	 * The running job's loader and builder, kept so onStartCommand and onDestroy can cancel them
	 * from the main thread; each job replaces them and nothing here sets them back to null.
	 */
	private volatile	Playlist.PlaylistLoader				loader;
	private volatile	Playlist.PlaylistBuilder			expander;
	/**
	 * Set by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile	boolean								cancelled;
	
	/**
	 * Static so the playlist survives after the service stops; LOAD and EXPAND replace it and SAVE
	 * writes it out.
	 */
	private static		Playlist							currentPlaylist;

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's background thread.
	 */
	public Audio335418_PlaylistManager() {
		super("Audio335418_PlaylistManager");
	}

	/**
	 * The broadcast carries the current status name so receivers can tell which step failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcast);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left as
	 * the caller set it after a failed or cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		try {
			loader = new Playlist.PlaylistLoader();
			
			if (loader != null) {
				// Taken before load runs, so time spent loading is not counted in the file's age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Maybe the file was saved too long ago
					long fileAge = currentTime - loader.timestamp;
					// A maxAge of zero or less turns the check off, and a negative age (timestamp
					// later than now) counts as stale. With the default 86,400,000 ms, a file
					// written 25 hours ago has age 90,000,000 and is STALE.
					if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL reach this save; onDestroy leaves it
			// running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				
				broadcast.setAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
	
		broadcastError(filename, null);
	}
	
	/**
	 * Writes the status to the field and to private shared preferences under STATUS; commit writes
	 * synchronously, so readers see the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences.Editor	editor;
		SharedPreferences			settings;
		
		status = newStatus;
		
		settings = getSharedPreferences("lanlabex.psalms.app.Audio335418.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	// Determine if we are in the process of loading a playlist
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// EXPANDING also counts as loading.
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Determine if we saving a playlist
	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as saving here as well as loading.
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Determine if we are in the process of expanding a playlist
	static boolean isExpanding(android.content.ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// Get the current status the playlist
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		// Reads shared preferences instead of a service field, so it works from any context with
		// no service running; UNKNOWN when nothing has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("lanlabex.psalms.app.Audio335418.PlaylistManager", Context.MODE_PRIVATE);
 		
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
															   PlaylistStatus.UNKNOWN.name()));
		return(status);
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running or pending load is cancelled unless status is SAVING, so a save using the same
	 * loader field is not cut off; a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Clean up the loader and expander
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Each action sets a starting status, does its work and reports through a broadcast; the
	 * CANCEL branch does nothing here since onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist	playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if ("lanlabex.psalms.app.Audio335418.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, through the service flag and the loader's
					// and expander's own states; cancellation gives CANCELLED_LOADING and an ERROR
					// broadcast even if a playlist came back.
					if (!cancelled &&
						((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								
								broadcast.setAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers of
								// PLAYLIST_LOADED can fetch it with getPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							
							broadcast.setAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed or was cancelled.
							broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails at once, before any loader is made.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("lanlabex.psalms.app.Audio335418.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; with no playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("lanlabex.psalms.app.Audio335418.PlaylistManager.action.CANCEL".equals(action)) {
			} else if ("lanlabex.psalms.app.Audio335418.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// We need a playlist to expand
				Playlist source = currentPlaylist;
				// With no current playlist the expand fails as ERROR_EXPANDING, with no playlist
				// id in the broadcast.
				if (source != null) {
					String filename;
					String oldPlaylistId = source.id;
					// Each extra is the id of a string-array resource, 0 when absent; the four
					// arrays are handed to addTracks together.
					int filesId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					
					filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a filename other than empty; a null filename passes
					// this test and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
										 intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
																false);
					// A CANCEL that arrived earlier stops the expand before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the expander field before work starts, so a CANCEL
								// from onStartCommand can reach this builder.
								expander = new Playlist.PlaylistBuilder(source.id,
																		source.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// Copies the source playlist's title, track type, description
									// and options onto the builder before tracks are added.
									expander.title = source.title;
									expander.trackType = source.trackType;
									expander.description = source.description;
									expander.options = source.options;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes)
													   .build();
								}
							}
						}
					}
					// After building, only the expander's own state is checked, not the cancelled
					// flag.
					if ((expander == null) || !expander.isCancelled() )  {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								
								broadcast.setAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source as current before the
								// broadcast, and only then is it saved if asked, ending in SAVED
								// or ERROR_SAVING.
								currentPlaylist = playlist;
								broadcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								sendBroadcast(broadcast);
							}
							
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// The error names the source playlist's id, read before expansion
							// began.
							broadcastError(null, oldPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent only reaches queued
		// intents after earlier jobs end; stopSelf then stops the service, and onDestroy runs its
		// own cancel checks.
		if ((intent != null) && "lanlabex.psalms.app.Audio335418.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on to the queue, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
