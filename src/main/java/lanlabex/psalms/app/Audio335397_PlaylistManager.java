/*
 * Handles playlist requests one at a time on the IntentService worker thread: LOAD reads a
 * playlist file and accepts it only within a maximum age, EXPAND rebuilds the current playlist
 * with tracks from resource string arrays, and SAVE writes the current playlist to a file. Results
 * are shared through the static currentPlaylist, which is replaced before each success broadcast
 * so receivers can call getCurrentPlaylist. Each stage writes a PlaylistStatus to the status field
 * and to private shared preferences, which the static readStatus and is… helpers read back for
 * other components. CANCEL is intercepted in onStartCommand on the calling thread and flags the
 * cancelled field, loader and builder that the worker checks after its steps.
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

public class Audio335397_PlaylistManager extends IntentService {

	/**
	 * Most recent status from writeStatus; volatile since onDestroy and broadcastError read it
	 * while the worker thread may write it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader for the load or save in progress, replaced each time; onStartCommand and onDestroy
	 * can mark it CANCELLED from outside the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder for the expansion in progress, kept in a field so cancel handling on another thread
	 * can reach it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Raised by a CANCEL intent and checked by the worker after loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Playlist shared by every caller in the process; being static, it stays set between intents
	 * and service instances.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This constructor will be used by the runtime.
	 */
	public Audio335397_PlaylistManager() {
		super("Audio335397_PlaylistManager");
	}

	/**
	 * Gives back the file's playlist, or null when it is missing, unreadable, stale, cancelled or
	 * reported as failed; the outcome is stored as FRESH, NOT_FOUND, ERROR_LOADING or STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {

		// try to load from file:
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != this.playlistLoader) {
			try {
				// Read before loading so the load's own duration is not counted in the age.
				long now = System.currentTimeMillis();

				this.playlistLoader.load(this, playlistFilename);

				if (!this.playlistLoader.isCancelled()
						&& !this.playlistLoader.hasFailed()) {

					// Example: with a maximum of 86,400,000 ms, a timestamp 100,000,000 ms old is
					// STALE, a timestamp 1 ms ahead of now gives age -1 and is also STALE, and a
					// maximum of 0 or less turns the check off.
					long ageMilliseconds = now
							- this.playlistLoader.timestamp;
					if ((maxAgeMilliseconds > 0)
							&& ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
						this.writeStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = this.playlistLoader.readPlaylist(this);

					this.writeStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fileNotFound) {
				this.writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status stored by writeStatus for any component with a context; returns UNKNOWN
	 * when no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// try to read status from prefs:
		SharedPreferences prefs = context
				.getSharedPreferences(
						"lanlabex.psalms.app.Audio335397" +
								".PlaylistManager",
						Context.MODE_PRIVATE);
		if (null != prefs) {

			if (!prefs.contains("STATUS")) {
				return status;
			}

			// Stored as the constant's name, so valueOf turns it back into the same enum value.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		}

		return status;
	}

	/**
	 * Sends the ERROR broadcast with the current status name, plus the filename and playlist id
	 * when they are non-null; callers write the failure status first so the STATUS extra names the
	 * cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("lanlabex.psalms.app.Audio335397" +
						".PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"lanlabex.psalms.app.PlaylistManager.extra" +
						".STATUS",
				status.name());
		if (null != filename) {
			broadcastIntent
					.putExtra(
							"lanlabex.psalms.app.PlaylistManager" +
									".extra.FILENAME",
							filename);
		}

		if (null != playlistId) {
			broadcastIntent
					.putExtra(
							"lanlabex.psalms.app.PlaylistManager" +
									".extra.PLAYLIST_ID",
							playlistId);
		}

		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Whatever is set here, or left by the last successful LOAD or EXPAND, is the playlist that
	 * EXPAND and SAVE start from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	}

	/**
	 * Saves through a new loader, then stores SAVED and sends PLAYLIST_SAVED; a null playlist, a
	 * null or empty filename, or an IOException lead instead to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((null != playlist) && (null != playlistFilename)
				&& !("".equals(playlistFilename))) {

			this.writeStatus(PlaylistStatus.SAVING);
			// Held in the field so cancel handling can reach the saver; onDestroy skips it while
			// the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != this.playlistLoader) {
				try {

					this.playlistLoader.save(this, playlistFilename);

					this.writeStatus(PlaylistStatus.SAVED);

					// post saved playlist on broadcast:
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("lanlabex.psalms.app" +
									".Audio335397.PlaylistManager" +
									".broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".FILENAME",
									playlistFilename);
					this.sendBroadcast(broadcastIntent);

					// The early return keeps a successful save away from the error handling below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// error saving:
		this.writeStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so the new value is visible to readStatus immediately; all
	 * calls come from onHandleIntent, keeping the disk write on the worker thread.
	 */
	private void writeStatus(PlaylistStatus status) {

		this.status = status;

		// try to write status to prefs:
		SharedPreferences prefs = this
				.getSharedPreferences(
						"lanlabex.psalms.app.Audio335397" +
								".PlaylistManager",
						Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {

				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Because these read the stored status, they work even when no instance of the service is
	 * alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * only allow cancellation if not saving (IOW, it is loading or it is
	 * expanding)
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop loading unless saving:
		if ((this.status != PlaylistStatus.SAVING)
				&& (null != this.playlistLoader)) {
			// Only a loader still pending or running is marked cancelled; a finished one keeps its
			// state.
			if ((this.playlistLoader.isPending())
					|| (this.playlistLoader.isRunning())) {

				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The builder is cancelled whatever the status, unlike the loader.
		if ((null != this.playlistExpander)) {
			if ((this.playlistExpander.isPending())
					|| (this.playlistExpander.isRunning())) {

				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here sequentially on one worker thread, so LOAD, EXPAND
		// and SAVE never run at the same time within this service.
		if (null != intent) {
			final String action = intent.getAction();
			if (("lanlabex.psalms.app.Audio335397" +
					".PlaylistManager.action.LOAD")
					.equals(action)) {

				// Stored first so isLoadingOrExpanding is true for the whole load.
				this.writeStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent
						.getStringExtra(
								"lanlabex.psalms.app" +
										".PlaylistManager.extra" +
										".FILENAME");

				// Falls back to 86,400,000 ms, or 24 hours, when no maximum age is supplied.
				final long maxAgeMilliseconds = intent
						.getLongExtra(
								"lanlabex.psalms.app" +
										".PlaylistManager.extra" +
										".MAX_AGE_MILLISECS",
								86400000L);

				if ((null != playlistFilename)
						&& !("".equals(playlistFilename))) {

					Playlist playlist = this.loadPlaylist(playlistFilename,
							maxAgeMilliseconds);

					// A CANCEL can arrive during the read; testing here lets it override a
					// playlist that did load.
					if (this.cancelled) {
						// did not load
						this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilename, null);
						return;
					}

					// Catches a loader or builder marked cancelled without the cancelled flag, as
					// in onDestroy; && binds tighter than ||, so each null check guards only its
					// own isCancelled call.
					if ((null != this.playlistLoader)
							&& this.playlistLoader.isCancelled()
							|| (null != this.playlistExpander)
							&& this.playlistExpander.isCancelled()) {
						// did not load
						this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilename, null);
						return;
					}

					if (null != playlist) {
						if (null != playlist) {

							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("lanlabex" +
											".psalms.app.Audio335397" +
											".PlaylistManager" +
											".broadcast" +
											".PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before broadcasting so a receiver calling
							// getCurrentPlaylist sees this playlist.
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"lanlabex.psalms.app" +
													".PlaylistManager" +
													".extra.FILENAME",
											playlistFilename);
							this.sendBroadcast(broadcastIntent);

						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("lanlabex.psalms.app" +
										".Audio335397.PlaylistManager" +
										".broadcast" +
										".PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why nothing loaded from this extra: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, FRESH if reading produced null, or
						// LOADING when the loader failed without an exception.
						broadcastIntent
								.putExtra(
										"lanlabex.psalms.app" +
												".PlaylistManager" +
												".extra.STATUS",
										this.status.name());
						broadcastIntent
								.putExtra(
										"lanlabex.psalms.app" +
												".PlaylistManager" +
												".extra.FILENAME",
										playlistFilename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename becomes a load error before any file access.
					this.writeStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
				}
			} else if (("lanlabex.psalms.app.Audio335397" +
					".PlaylistManager.action.EXPAND")
					.equals(action)) {

				this.writeStatus(PlaylistStatus.EXPANDING);

				// expand the current playlist:
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				String playlistId = null;

				// Without a current playlist nothing can be expanded, and the else branch reports
				// ERROR_EXPANDING with no filename or id.
				if (null != playlist) {
					playlistId = playlist.id;

					// Each resource id becomes 0 when its extra is absent.
					final int filesResId = intent
							.getIntExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".TRACK_TYPES_RES_ID",
									0);
					final String playlistFilename = intent
							.getStringExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".FILENAME");
					// When the filename is null the empty-string comparison is false, so this test
					// passes; savePlaylist then refuses the null name and stores ERROR_SAVING.
					final boolean saveAfterExpanding = ((!("".equals(playlistFilename)) &&
					intent
							.getBooleanExtra(
									"lanlabex.psalms.app" +
											".PlaylistManager.extra" +
											".SAVE_AFTER_EXPANDING",
									false)));

					// try to expand the current playlist:

					if (cancelled) {
						// did not expand
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {

						Resources resources = this.getResources();

						if (null != resources) {

							// The builder starts from the current playlist's id and title and
							// copies its folder, owner and total size before the resource tracks
							// are added and built.
							this.playlistExpander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (null != this.playlistExpander) {

								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = this.playlistExpander;
								builder.folder = playlist.folder;
								builder.owner = playlist.owner;
								builder.owner = playlist.owner;
								builder.totalSize = playlist.totalSize;
								expanded = builder
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// If the builder was cancelled while adding tracks or building, the result is
					// dropped even when build returned a playlist.
					if ((null != this.playlistExpander)
							&& this.playlistExpander.isCancelled()) {
						// did not expand

						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					if (null != expanded) {
						this.writeStatus(PlaylistStatus.EXPANDED);

						if (null != expanded) {

							// post new expanded playlist on broadcast:
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("lanlabex" +
											".psalms.app.Audio335397" +
											".PlaylistManager" +
											".broadcast" +
											".PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast so PLAYLIST_EXPANDED receivers read the
							// expanded playlist.
							currentPlaylist = expanded;

							broadcastIntent
									.putExtra(
											"lanlabex.psalms.app" +
													".PlaylistManager" +
													".extra" +
													".PLAYLIST_ID",
											expanded.id);
							this.sendBroadcast(broadcastIntent);
						}

						// The save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING in
						// the stored status.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, playlistFilename);
						}
					} else {
						this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (("lanlabex.psalms.app.Audio335397" +
					".PlaylistManager.action.SAVE")
					.equals(action)) {

				// Stored before saving so isSavingOrExpanding is true meanwhile and onDestroy does
				// not cancel the loader.
				this.writeStatus(PlaylistStatus.SAVING);

				// save the current playlist:
				Playlist playlist = getCurrentPlaylist();
				final String playlistFilename = intent
						.getStringExtra(
								"lanlabex.psalms.app" +
										".PlaylistManager.extra" +
										".FILENAME");

				this.savePlaylist(playlist, playlistFilename);
			} else if (("lanlabex.psalms.app.Audio335397" +
					".PlaylistManager.action.CANCEL")
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL reaches a busy
			// worker at once; the intent is still passed on and later arrives at onHandleIntent,
			// which ignores it.
			if (("lanlabex.psalms.app.Audio335397" +
					".PlaylistManager.action.CANCEL")
					.equals(action)) {
				this.cancelled = true;
				if (null != this.playlistLoader) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.playlistExpander) {
					this.playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which makes its own cancellation checks
				// on the loader and builder.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
