package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists in the background.
 *  Intent actions:
 *		LOAD - loads a playlist from file storage
 *		EXPAND - expands a playlist by loading the individual tracks and metadata
 *		SAVE - saves a playlist to file storage
 *		CANCEL - cancels a pending load or expand operation
 *  Broadcasts:
 *		PLAYLIST_LOADED - a playlist was loaded successfully
 *		PLAYLIST_NOT_LOADED - a playlist was not loaded
 *		PLAYLIST_EXPANDED - a playlist was expanded successfully
 *		PLAYLIST_SAVED - a playlist was saved successfully
 *		ERROR - an error occurred
 */
public class Audio335420_PlaylistManager extends IntentService {

	/**
	 * Mirrored into shared preferences by setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// reads and writes playlist files
	private volatile Playlist.PlaylistLoader loadTask;
	// builds the expanded playlist
	private volatile Playlist.PlaylistBuilder expandTask;
	// set when a CANCEL intent is received
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	public Audio335420_PlaylistManager() {
		super("Audio335420_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads the named playlist file.
	// Returns null if the file could not be loaded,
	// or if maxAgeMillis > 0 and the playlist's age is negative or greater than maxAgeMillis
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			PlaylistStatus status;
			try {
				// The clock is read before load, so time spent opening the file does not count
				// toward the age.
				long t = System.currentTimeMillis(); // UTC time
				loadTask.load(this, filename);
				// A cancelled load returns without setting a status, so the status stays LOADING as
				// the caller set it. A failed load sets ERROR_LOADING.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (!loadTask.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null; // cancelled or failed
				}
				// With the default limit of 86,400,000 ms, a file stamped 25 hours earlier has age
				// 90,000,000 and is STALE. A timestamp later than now gives a negative age and is
				// also STALE. A maxAgeMillis of 0 or less skips the check.
				long age = t - loadTask.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loadTask.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (FileNotFoundException e) {
				// file not found - fall through to set status
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				// I/O error - fall through to set status
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because the fresh and stale paths set their
			// status before returning.
			setStatus(status);
		}
		return null;
	}

	/**
	 * Reads the persisted status so other components can query it without a service instance.
	 * Returns UNKNOWN if none was ever written. The stored string must be a PlaylistStatus name,
	 * or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"lanlabex.psalms.app.Audio335420.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent bcast = new Intent();
		bcast.setAction("lanlabex.psalms.app.Audio335420.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status as the reason, so callers must call setStatus before this.
		bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(bcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING without writing
	 * anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loadTask, so a CANCEL arriving now marks this saver. onDestroy leaves it
			// alone while status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) return;
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction("lanlabex.psalms.app.Audio335420.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then the preference is committed synchronously so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"lanlabex.psalms.app.Audio335420.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only loads and expansions are.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if ("lanlabex.psalms.app.Audio335420.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
			// Pass 0 or less to accept a file of any age.
			long maxAgeMillis = intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); // 24 hours
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, because a CANCEL handled in onStartCommand sets these from
			// the main thread while the load runs.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction("lanlabex.psalms.app.Audio335420.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only when a load succeeds.
					currentPlaylist = playlist;
					bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
			} else {
				Intent bcast = new Intent();
				bcast.setAction("lanlabex.psalms.app.Audio335420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The STATUS extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING. It is
				// still LOADING when the loader was cancelled.
				bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS", status.name());
				bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcast);
			}

		} else if ("lanlabex.psalms.app.Audio335420.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// expand the current playlist
			Playlist playlist = null;
			// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
			// through.
			Playlist currentPl = currentPlaylist;
			if (currentPl != null) {
				String oldId = currentPl.id;
				// Each ID must name a string-array resource; an absent extra gives 0.
				int filesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descntsResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int ttypesResId = intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// An empty filename disables auto-save. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false:
					intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A CANCEL received before this intent ran skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);
					return;
				} else if (currentPl != null) {
					Resources res = getResources();
					if (res != null) {
						expandTask = new Playlist.PlaylistBuilder(currentPl.id, currentPl.title);
						if (expandTask != null) {
							expandTask.description = currentPl.description;
							expandTask.link = currentPl.link;
							expandTask.author = currentPl.author;
							expandTask.image = currentPl.image;
							playlist = expandTask.addTracks(
									res.getStringArray(filesResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descntsResId),
									res.getStringArray(ttypesResId))
										.build();
						}
					}
				}
				if (expandTask == null || !expandTask.isCancelled()) { // not canceled
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("lanlabex.psalms.app.Audio335420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent.
							currentPlaylist = playlist;
							bcast.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bcast);
						}
						// auto-save the expanded playlist
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ("lanlabex.psalms.app.Audio335420.PlaylistManager.action.SAVE".equals(action)) {

			// Set here as well, so onDestroy will not cancel the saver.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));

		} else if ("lanlabex.psalms.app.Audio335420.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so CANCEL acts at once instead of waiting
			// behind the intent being handled. The queued CANCEL intent itself does nothing in
			// onHandleIntent.
			if ("lanlabex.psalms.app.Audio335420.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// After this, onDestroy cancels any loader or builder that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
