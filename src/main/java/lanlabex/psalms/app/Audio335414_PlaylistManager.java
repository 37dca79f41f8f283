/*
 * Handles playlist intents one at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and rejects it when it is too old, and EXPAND builds a new playlist from the current
 * one plus tracks listed in string-array resources. SAVE writes the current playlist to a named
 * file. Every stage goes through setStatus, which keeps the status in a field and in a private
 * preferences file so static helpers can read it with only a ContextWrapper. Outcomes are
 * broadcast with the default category, and results live in the static currentPlaylist. CANCEL is
 * handled in onStartCommand on arrival, where it flags and cancels in-flight work.
 */
package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335414_PlaylistManager extends IntentService {

	/**
	 * Replaced by each LOAD or SAVE on the worker thread and read by onStartCommand and onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Replaced by each EXPAND; the main thread reads it to cancel.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Once a CANCEL sets this, nothing resets it, so every later LOAD or EXPAND in this instance
	 * is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; other components see only the
	 * persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * One playlist for the whole process: successful LOAD and EXPAND overwrite it, EXPAND and SAVE
	 * consume it, and setCurrentPlaylist allows seeding it from outside.
	 */
	private static Playlist currentPlaylist;

	public Audio335414_PlaylistManager() {
		// Passed to super as the name of the worker thread.
		super("Audio335414_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Yields the parsed playlist only if loading succeeds and the file is within maxAgeMillis.
	 * Otherwise it yields null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the status
	 * alone when the loader ends cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before loading, so age counts from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a limit of 3600000 and a timestamp 5000000 ms old, the age
					// exceeds the limit and the result is STALE. A timestamp ahead of now gives a
					// negative age, which is also stale, and a limit of zero or less skips the
					// test.
					long playlistAgeMillis = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parsing happens only for a playlist that passed the age test.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status persisted by setStatus in this class's preferences file, or UNKNOWN
	 * before any write. A stored name unknown to PlaylistStatus makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw
				.getSharedPreferences(
						"lanlabex.psalms.app.Audio335414.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String name = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				s = Enum.valueOf(PlaylistStatus.class, name);
			}
		}
		return s;
	}

	/**
	 * Broadcasts ERROR with the current status name, adding filename and playlist id only when
	 * non-null. The caller must set the failure status beforehand for the extra to be right.
	 */
	private void broadcastError(String filename, String playlistId) {
		String action = "lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"lanlabex.psalms.app.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader built around playlist. A missing playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING plus an ERROR broadcast with the filename; success
	 * gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				// Marking SAVING here shields this loader from cancellation in onDestroy.
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						String action = "lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_SAVED";
						Intent intent = new Intent();
						intent.setAction(action);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(
								"lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores s in the field and under the STATUS key. commit is synchronous, so the stored value
	 * is current before any following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(
				"lanlabex.psalms.app.Audio335414.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Like the two helpers after it, this consults only the persisted status and needs no
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * On teardown, marks a running or pending loader cancelled unless the status is SAVING, and
	 * cancels a running or pending builder.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Executed on the worker thread for each queued intent in turn, branching on the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("lanlabex.psalms.app.Audio335414.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Written first, so observers see LOADING for the full duration of the load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent
						.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, or 24 hours, when the intent carries no limit.
				final long maxAgeMillis = intent
						.getLongExtra(
								"lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation flag overrides success, and a loaded playlist is then
					// discarded as CANCELLED_LOADING.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							String intentAction = "lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_LOADED";
							Intent broadcast = new Intent();
							broadcast.setAction(intentAction);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver calling getCurrentPlaylist
							// already gets the new playlist.
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											"lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Sent when loadPlaylist returned null; receivers read the cause from the
						// STATUS extra, such as NOT_FOUND or STALE.
						String intentAction = "lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
						Intent broadcast = new Intent();
						broadcast.setAction(intentAction);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra(
										"lanlabex.psalms.app.PlaylistManager.extra.STATUS",
										status.name());
						broadcast
								.putExtra(
										"lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename skips loading and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.action.EXPAND"
					.equals(action)) {
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean savePlaylist = false;
				String playlistId = null;
				// Recorded before the playlist check, so a failed expansion is still briefly seen
				// as EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy, so this run is unaffected if currentPlaylist changes meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					savePlaylist = false;
					filesResId = intent
							.getIntExtra(
									"lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResId = intent
							.getIntExtra(
									"lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descriptionsResId = intent
							.getIntExtra(
									"lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
					// Saving after expansion stays off for an empty filename, even if
					// SAVE_AFTER_EXPANDING is true.
					if (!"".equals(filename)) {
						savePlaylist = intent
								.getBooleanExtra(
										"lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// Exits early when a cancel came in earlier, before resources are touched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Seeded with the original id and title; description, author and
							// category are copied next, and the four resource arrays are passed to
							// addTracks.
							playlistExpander = new Playlist.PlaylistBuilder(
									originalPlaylist.id,
									originalPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.category = originalPlaylist.category;
								playlistExpander.image = originalPlaylist.image;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Tested after build, so cancelling during the build throws away the new playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						String intentAction = "lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
						Intent broadcast = new Intent();
						broadcast.setAction(intentAction);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes the current playlist before PLAYLIST_EXPANDED is broadcast with
						// its id.
						currentPlaylist = playlist;
						broadcast
								.putExtra(
										"lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(broadcast);
					}
					// Done after the EXPANDED broadcast, so the save's own SAVED or ERROR
					// broadcast comes second.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared current playlist is when this intent is handled.
				savePlaylist(currentPlaylist, intent
						.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME"));
			} else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("lanlabex.psalms.app.Audio335414.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The flags are set first, so the worker notices the cancellation at its next
				// check while the service is asked to stop.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
