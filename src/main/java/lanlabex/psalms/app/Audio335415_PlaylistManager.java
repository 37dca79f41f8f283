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
 * {@link IntentService} subclass for handling asynchronous playlist load,
 * expand and save requests in a service on a separate handler thread.
 */
public class Audio335415_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because CANCEL sets them from onStartCommand on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * This is the last status this instance set. setStatus also copies it into shared preferences
	 * for readStatus.
	 */
	private volatile PlaylistStatus status;

	private volatile Playlist.PlaylistLoader store;

	public Audio335415_PlaylistManager() {
		super("Audio335415_PlaylistManager");
		status=PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the shared playlist last loaded or expanded by this service.
	 *
	 * @return the shared playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A private method that loads the playlist stored in the specified file.
	 *
	 * @param filename
	 *            the file to load.
	 * @param maxAgeMillis
	 *            the maximum age of the playlist in milliseconds. If positive,
	 *            the playlist will be loaded only if it is not older than this.
	 *
	 * @return the loaded {@link Playlist}, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store=new Playlist.PlaylistLoader();
		if(store!=null) {
			try {
				// Age is measured from the moment loading starts.
				long time=System.currentTimeMillis();
				store.load(this,filename);
				// A cancelled load returns null without changing the status; a failed one sets ERROR_LOADING.
				if(store.isCancelled()) return null;
				if(store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long storeAge=time-store.timestamp;
				// A non-positive maxAgeMillis skips the age check, and a timestamp in the future
				// counts as stale. With the 86,400,000 ms limit, an age of 90,000,000 gives STALE
				// and null.
				if(maxAgeMillis>0L&&(storeAge<0L||storeAge>maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist=store.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
			catch(FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A utility method that encapsulates the logic of getting the current status
	 * from the shared preferences object.
	 *
	 * @param base an object of any class which extends ContextWrapper
	 * @return the current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		// UNKNOWN is the default when nothing is stored. A stored name that is not a
		// PlaylistStatus makes valueOf throw IllegalArgumentException.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=base.getSharedPreferences("lanlabex.psalms.app.Audio335415.PlaylistManager",Context.MODE_PRIVATE);
		if((prefs!=null)&&prefs.contains(STATUS)) status=PlaylistStatus.valueOf(prefs.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		// This sends the current status field, so callers set the status first. A null filename or
		// id leaves that extra out.
		Intent result=new Intent();
		result.setAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS",status.name());
		if(filename!=null) result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",filename);
		if(playlistId!=null) result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		sendBroadcast(result);
	}

	/**
	 * A static method that sets the current shared {@link Playlist} object.
	 * This method is used to set the shared playlist to the one passed in.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * A private method that encapsulates the actual logic of saving the playlist.
	 *
	 * @param playlist the playlist to be saved.
	 * @param filename the new filename for the saved playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
		if((playlist!=null)&&(filename!=null)&&!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store=new Playlist.PlaylistLoader(playlist);
			if(store==null) return;
			try {
				store.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result=new Intent();
				result.setAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",filename);
				sendBroadcast(result);
				return;
			}
			catch(IOException exception) {
				// An IOException falls through to the error status and broadcast below.
				exception.printStackTrace();
			}
		}
		// If we reached this point, then we have an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * A utility method that encapsulates the logic of storing the current
	 * status in the shared preferences object.
	 *
	 * @param status the current status to be stored
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write, so onDestroy sees SAVING even if
		// preferences are unavailable. commit writes before returning.
		this.status=status;
		SharedPreferences prefs=getSharedPreferences("lanlabex.psalms.app.Audio335415.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString(STATUS,status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A utility method that encapsulates the logic of returning a boolean
	 * value that indicates whether the manager is currently expanding the
	 * playlist
	 *
	 * @param base an object of any class which extends ContextWrapper
	 * @return true if the manager is currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper base) {
		return readStatus(base)==PlaylistStatus.EXPANDING;
	}

	/**
	 * A utility method that encapsulates the logic of returning a boolean
	 * value that indicates whether the manager is currently loading or
	 * expanding the playlist
	 *
	 * @param base an object of any class which extends ContextWrapper
	 * @return true if the manager is currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper base) {
		PlaylistStatus st=readStatus(base);
		return (st==PlaylistStatus.LOADING)||(st==PlaylistStatus.EXPANDING);
	}

	/**
	 * A utility method that encapsulates the logic of returning a boolean
	 * value that indicates whether the manager is currently saving or
	 * expanding the playlist
	 *
	 * @param base an object of any class which extends ContextWrapper
	 * @return true if the manager is currently saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper base) {
		PlaylistStatus st=readStatus(base);
		return (st==PlaylistStatus.SAVING)||(st==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if(status!=PlaylistStatus.SAVING) { // Allow saving to complete
			if((store!=null)&&(store.isRunning()||store.isPending())){
				store.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Expansion is cancelled even while a save is running.
		if((expander!=null)&&(expander.isRunning()||expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Perform the appropriate playlist operation based on the supplied intent.
	 * @param intent An intent that specifies a playlist operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so a CANCEL here only arrives
		// after the work it meant to stop.
		if(intent!=null) {
			final String action=intent.getAction();
			if("lanlabex.psalms.app.Audio335415.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before validation, so isLoadingOrExpanding reports busy at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				long maxAgeMillis=intent.getLongExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				// On return from the load method, a playlist may or may not have
				// been loaded. The returned playlist is set to null on error.

				if((filename==null)||"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				Playlist playlist=loadPlaylist(filename,maxAgeMillis);
				// At this point, someone may have called us to cancel. So check
				// before continuing.
				if(cancelled||((store!=null)&&store.isCancelled())||((expander!=null)&&expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				// The status extra tells receivers why loading failed, for example STALE or
				// NOT_FOUND.
				if(playlist==null) {
					// User hasn't cancelled and load was not successful.
					// Inform the app of the error.
					Intent result=new Intent();
					result.setAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS",status.name());
					result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",filename);
					sendBroadcast(result);
					return;
				}
				if(playlist!=null) {
					if(playlist!=null) {
						// Inform the app of the load.
						Intent result=new Intent();
						// The playlist is stored before the broadcast so receivers can fetch it
						// with getCurrentPlaylist.
						result.setAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Set this in the shared storage for later retrieval
						// by the app.
						setCurrentPlaylist(playlist);
						result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",filename);
						sendBroadcast(result);
					}
					return;
				}
			}
			else if("lanlabex.psalms.app.Audio335415.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist already held in currentPlaylist.
				Playlist playlist=getCurrentPlaylist();
				if(playlist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				String playlistId=null;
				Playlist expandedPlaylist=null;
				if(playlist!=null) playlistId=playlist.id;
				// All four ids must name string-array resources, because a missing extra gives 0.
				int filesId=intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesId=intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptionsId=intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int trackTypesId=intent.getIntExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String filename=intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				// Saving happens only when requested and the filename is not empty. A null
				// filename still reaches savePlaylist, which reports ERROR_SAVING.
				boolean writeAfterExpanding=!"".equals(filename)&&intent.getBooleanExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,(playlist!=null)?playlist.id:null);
					return;
				}
				else if(playlist!=null) {
					// Now build the additional playlist tracks.
					Resources r=getResources();
					if(r!=null) {
						// The builder is kept in a field so onStartCommand and onDestroy can
						// cancel it mid-build.
						expander=new Playlist.PlaylistBuilder(playlist.id,playlist.title);
						if(expander!=null) {
							String[] files=r.getStringArray(filesId);
							String[] titles=r.getStringArray(titlesId);
							String[] descriptions=r.getStringArray(descriptionsId);
							String[] trackTypes=r.getStringArray(trackTypesId);
							expander.author=playlist.author;
							expander.description=playlist.description;
							expander.link=playlist.link;
							expander.image=playlist.image;
							expandedPlaylist=expander.addTracks(files,titles,descriptions,trackTypes)
									.build();
						}
					}
				}
				if((expander!=null)&&expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}
				else if(expandedPlaylist!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist!=null) {
						// Inform the caller that the expansion has completed.
						Intent result=new Intent();
						// The expanded playlist replaces currentPlaylist before the broadcast, and
						// the broadcast goes out before any save.
						result.setAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Set this in the shared storage for later retrieval.
						setCurrentPlaylist(expandedPlaylist);
						result.putExtra("lanlabex.psalms.app.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
						sendBroadcast(result);
					}
					// Saving now uses the expanded playlist.
					if(writeAfterExpanding) this.savePlaylist(expandedPlaylist,filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			}
			else if("lanlabex.psalms.app.Audio335415.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(),filename);
			}
			else if("lanlabex.psalms.app.Audio335415.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while a load or expansion is still running.
		if((intent!=null)&&"lanlabex.psalms.app.Audio335415.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled=true;
			if(store!=null) store.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander!=null) expander.cancel();
			// stopSelf leads to onDestroy, which cancels anything still pending.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * This key holds the status name in the preferences file.
	 */
	private static final String STATUS="STATUS";

	/**
	 * The playlist never travels in a broadcast; receivers read it here through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist=null;
}
