/*
 * Background service that loads, expands and saves a Playlist in response to LOAD, EXPAND, SAVE
 * and CANCEL intents, reporting each outcome as a broadcast. The static currentPlaylist is the
 * shared hand-off point: LOAD fills it, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it to a file. Every state change goes through setStatus, which also persists the
 * status to SharedPreferences so other components can poll it through readStatus and the is*
 * helpers. IntentService runs onHandleIntent for one intent at a time on a worker thread, so
 * CANCEL is caught earlier, in onStartCommand, by flagging the running loader or expander.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335399_PlaylistManager extends IntentService {
	public static final String ACTION_EXPAND = "lanlabex.psalms.app.Audio335399.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "lanlabex.psalms.app.Audio335399.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "lanlabex.psalms.app.Audio335399.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "lanlabex.psalms.app.Audio335399.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "lanlabex.psalms.app.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_PLAYLIST_SAVED = "lanlabex.psalms.app.Audio335399.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = "lanlabex.psalms.app.Audio335399.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "lanlabex.psalms.app.Audio335399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "lanlabex.psalms.app.Audio335399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_ERROR = "lanlabex.psalms.app.Audio335399.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "lanlabex.psalms.app.PlaylistManager.extra.STATUS";
	public static final String PREFERENCES_NAME = "lanlabex.psalms.app.Audio335399.PlaylistManager";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; it is neither volatile nor synchronized.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel whichever job is in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
    
	public Audio335399_PlaylistManager() {
		super("Audio335399_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when loading is cancelled or fails, the file is missing, or it is too old.
	 * Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, elapsed is 90,000,000,
	 * so the status becomes STALE. A timestamp in the future also counts as stale. A maxAgeMillis
	 * of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus statusToSet = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// statusToSet stays null here, so the status remains LOADING from onHandleIntent
    			// and null is returned.
    			if (loader.isCancelled() || loader.hasFailed()) {
    				
    			} else {
	    			long elapsed = now - loader.timestamp;
	    			if (maxAgeMillis > 0l) {
	    				if (elapsed < 0 || elapsed > maxAgeMillis) {
	    					setStatus(PlaylistStatus.STALE);
	    					// Returns before readPlaylist, so a stale file is never parsed.
	    					return null;
	    				}
	    			}
	    			playlist = loader.readPlaylist(this);
	    			statusToSet = PlaylistStatus.FRESH;
    			}
			} catch (FileNotFoundException ex) {
				statusToSet = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
    			e.printStackTrace();
    			statusToSet = PlaylistStatus.ERROR_LOADING;
			}
    		if (statusToSet != null) {
    			setStatus(statusToSet);
    		}
    	}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// A missing key yields UNKNOWN; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			readStatus = PlaylistStatus.valueOf(statusName);
    		}
    	}
		return readStatus;
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened;
	 * filename and playlistId are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Send broadcast to interested receivers.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean savingSuccess = false;
		
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
					savingSuccess = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED); 
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
		if (!savingSuccess) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field is updated first, and commit writes the preferences synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
    public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // Don't cancel loader if we're saving!!
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
		}
    	// The expander is cancelled whatever the status, unlike the loader.
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets a starting status before its work, so pollers see LOADING, EXPANDING or
		// SAVING while the intent runs.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					// Okay, now check to see if it's been too long.
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load turns the result
					// into CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Send broadcast to interested receivers.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before sendBroadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Send broadcast to interested receivers.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED); 
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a loader failure.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// A local snapshot, so a later change to currentPlaylist does not affect this
				// expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist then turns the null name into ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
					    			String[] files = res.getStringArray(filesResId);
					    			String[] titles = res.getStringArray(titlesResId);
					    			String[] descriptions = res.getStringArray(descriptionsResId);
					    			String[] trackTypes = res.getStringArray(trackTypesResId);
					    			expander.folder = sourcePlaylist.folder;
					    			expander.autoNumberingPattern = sourcePlaylist.autoNumberingPattern;
					    			expander.folder = sourcePlaylist.folder;
					    			expander.fileExtension = sourcePlaylist.fileExtension;
					    			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander gives CANCELLED_EXPANDING even when build returned a
					// playlist.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Send broadcast to interested receivers.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Now point "currentPlaylist" to newly expanded Playlist
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving happens only after the EXPANDED broadcast, so the status then
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
					    	sendErrorBroadcast(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but only for valid arguments.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand.
			}
		}
	}

	// Cancel requests are handled here right away instead of being queued for onHandleIntent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// if they are still running or pending.
			stopSelf();
		}
		// The CANCEL intent is still passed on, so it is queued and later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
