/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * by filename unless it is too old, EXPAND rebuilds the current playlist's tracks from four
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Jobs
 * record a PlaylistStatus in a field and in private SharedPreferences, which the static queries
 * read. Results go out as broadcasts. The last loaded or expanded playlist sits in a static field
 * that EXPAND and SAVE use. CANCEL is handled in onStartCommand on the main thread by flagging the
 * instance and cancelling the active loader or builder.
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
 * One instance handles queued intents in order; its instance fields track only the job now running
 * and the cancel flag.
 */
public class Audio335390_PlaylistManager extends IntentService {
		
	/**
	 * Written in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * It is never cleared, so once set, every later LOAD or EXPAND handled by this instance ends
	 * as cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Builder of the EXPAND job in progress or last run, kept in a field so onStartCommand and
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Loader of the current LOAD or SAVE job; savePlaylist replaces it with one wrapping the
	 * playlist to write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Copy of the last status set by this instance; broadcastError and the not-loaded broadcast
	 * send its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist; 
	
	public Audio335390_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio335390_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when loading succeeds and the playlist is young enough.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's status left unchanged when the loader reports cancellation or failure without
	 * throwing.
	 */
	private Playlist loadPlaylist(String asset, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Stored in the field before loading so a CANCEL arriving meanwhile can mark this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent opening does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, asset);
				
				if (!this.loader.isCancelled()) {
					if (!this.loader.hasFailed()) {
						
						// With now 10,000,000 and timestamp 9,000,000 the age is 1,000,000 ms,
						// under the 86,400,000 ms default, so the playlist is read.
						long ageMilliseconds = now - this.loader.timestamp;
						// A maximum of zero or less turns the age check off; a negative age, a
						// timestamp later than now, counts as stale.
						if (maxAgeMilliseconds > 0) {
							if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
								setStatus(PlaylistStatus.STALE);
								// playlist is still null here, so a stale playlist is never
								// parsed.
								return playlist;
							}
						}
						
	    				playlist = this.loader.readPlaylist(this);
	    				
	    				setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException f) {
				// This catch has to precede the IOException one, since FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} 
			catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 			
		}
		
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component can query it without the service;
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
	 * names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("lanlabex.psalms.app.Audio335390.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
		}
        if (playlistId != null) {
            intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);		
	}	

	/**
	 * Replaces the playlist that later EXPAND and SAVE jobs work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
	 * with an error broadcast if save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {			
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// With this loader in the field and status SAVING, onDestroy leaves it alone; a CANCEL in
		// onStartCommand still marks it.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, filename);
		} 
		catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		
		Intent intent = new Intent();
		intent.setAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
	    sendBroadcast(intent);
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so the stored
	 * value is in place before this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		SharedPreferences prefs = this.getSharedPreferences("lanlabex.psalms.app.Audio335390.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These read the persisted status, so they report the last status written, which can remain
	 * after the job that wrote it has ended.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio335390_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio335390_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio335390_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is cancelled by setting its state directly, but not while
		// status is SAVING, so a write in progress is not cut off.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		// The builder is cancelled through its own cancel method.
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent in arrival order and dispatches on the
	 * action string; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.action.LOAD".equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole job, including
				// the filename check.
				setStatus(PlaylistStatus.LOADING);

	            // Extract the filename of the playlist asset from the intent.
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");				
	            /*
	             * Extract the maximum allowable age of cached playlists
	             * from the intent. Staler playlists are not loaded.
	             */
	            long ageMilliseconds = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000);  // 24 hours 

				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Try to load the playlist.
				Playlist playlist = loadPlaylist(filename, ageMilliseconds);
				// Cancellation beats any result: the CANCEL flag, a cancelled loader or a
				// cancelled builder left from an EXPAND on this instance all give
				// CANCELLED_LOADING, even when a playlist was read.
				if (cancelRequested || (loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// On success the status stays FRESH, as loadPlaylist set it.
				if (playlist != null) {
	    			if (playlist != null) {
	    				/* 
	    				 * Now that we were able to load the playlist, 
	    				 * we can broadcast a message that the playlist 
	    				 * identified by the given filename was loaded.
	    				 */
			            Intent playlistLoadedIntent = new Intent();
			            playlistLoadedIntent.setAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			            // Assigned before the broadcast so receivers that call getCurrentPlaylist
			            // get the new playlist.
			            currentPlaylist = playlist;
			            playlistLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
		    			sendBroadcast(playlistLoadedIntent);
	    			}
	    			return;
				}

				/*
				 * We couldn't load the playlist, so broadcast a 
				 * message that the playlist identified by the 
				 * given filename was NOT loaded.
				 */
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader failed without throwing.
				playlistNotLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", this.status.name());
				playlistNotLoadedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistNotLoadedIntent);
    			return;
			} 
			
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.action.EXPAND".equals(action)) {
				// Set before the input checks; every failure below overwrites it with
				// ERROR_EXPANDING or CANCELLED_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// The playlist to be expanded is the current one.
				String playlistId = null;
				if (Audio335390_PlaylistManager.currentPlaylist != null) {
					playlist = Audio335390_PlaylistManager.currentPlaylist;
					playlistId = playlist.id;
				}
				
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// A missing id defaults to 0, which names no resource, so getStringArray below
				// would throw Resources.NotFoundException; all four ids must be supplied.
				int filesResourceId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// The flag is read unless the filename is the empty string. A null filename still
				// reads it, and savePlaylist then rejects the null with ERROR_SAVING after the
				// EXPANDED broadcast.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				// A CANCEL that came in before this point stops the job before any resource is
				// read.
				if (cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else if (playlist != null) {
					
					Resources resources = this.getResources();
					if (resources != null) {
						
	        			/*
	        			 * Instantiate a playlist expander, populate it using 
	        			 * the string resource arrays, expand the playlist 
	        			 * and return the expanded Playlist object.
	        			 */
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] assets = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							Playlist.PlaylistBuilder builder = expander;
							// The result keeps the current playlist's id, title, description,
							// version, link and options. Only the tracks come from the arrays.
							builder.description = playlist.description;
							builder.version = playlist.version;
							builder.link = playlist.link;
							builder.options = playlist.options;
							// Only the local reference changes here; the static current playlist
							// is replaced after the cancellation check below.
							playlist = builder.addTracks(assets, titles, descriptions, trackTypes)
									.build();							
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				
				// A cancel() from onStartCommand during the build makes this true, and the built
				// playlist is dropped without becoming current.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;					
				}
				
    			if (playlist != null) {
    				// When a save follows, savePlaylist overwrites EXPANDED with SAVED or
    				// ERROR_SAVING.
    				setStatus(PlaylistStatus.EXPANDED);
    				
    	            // Broadcast a PLAYLIST_EXPANDED message.
    	            if (playlist != null) {
		                Intent expandedIntent = new Intent();                                       		
		                expandedIntent.setAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                
		                // Stored before the broadcast so receivers read the expanded playlist.
		                currentPlaylist = playlist;
			            expandedIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                sendBroadcast(expandedIntent);
    	            }
		            
    	            // Save the playlist if the caller asked for it.
		            if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);	            	
		            }
		            return;
    			}
    			
    			// Reached when no expanded playlist was produced, for example when getResources
    			// returned null.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}

			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.action.SAVE".equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist, savePlaylist ends the job with ERROR_SAVING.
				Playlist playlist = Audio335390_PlaylistManager.currentPlaylist;
				
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				
				this.savePlaylist(playlist, filename);
				return;
			}

			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancellation is handled in onStartCommand
				return;
			}
		} // if (intent != null)
	}
    
	/**
	 * Runs on the main thread when the intent is delivered, before it is queued, so CANCEL reaches
	 * a job still running on the worker thread rather than waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.action.CANCEL".equals(action)) {
				// If the service is being cancelled, stop it.
				cancelRequested = true; 
				
				// The loader is cancelled through its state field, the builder through cancel().
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					this.expander.cancel();
				}
				
				// When the service stops, onDestroy also cancels any loader or builder still
				// running or pending.
				stopSelf();
			}		
		}
		
		// Every intent, CANCEL included, is passed on for queueing; onHandleIntent does nothing
		// with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
