/*
 * Keeps an in-memory map of audio cache entries, serves it to bound clients, and drives three
 * helper services: FileDownloader fetches audio files, AudioCacheSaver writes the map to a file
 * and AudioCacheLoader reads it back. Requests arrive through start intents or direct calls on the
 * bound instance, and each starts a helper service. Each helper replies with a broadcast, which an
 * inner receiver turns into updates to _cache and a matching AudioCache broadcast for the rest of
 * the app. The save and load bookkeeping fields are shared by the public methods and the
 * receivers. Switching cache files runs in order: the current file is saved first, and the load of
 * the new file starts only when the save succeeds, is cancelled or fails.
 */
package lanlabex.psalms.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/*
	AudioCacheService - Manages subsystem for downloading and caching audio files to storage.
 */
public class AudioCacheService
		extends Service
		implements CacheLoadTask
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind hands out a new binder built around this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		// START and SET_ITEM change nothing here, and any other action falls through to the
		// return.
		if (action.equals("lanlabex.psalms.app.AudioCache.action.START"))
		{
		}
		else if (action.equals("lanlabex.psalms.app.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// A missing or empty FILENAME extra falls back to this default file for both
				// saving and loading.
				filename = "lanlabex.psalms.app_cache.dat";
			}

			// If a save of this same filename is already pending, saveCache ignores the request.
			saveCache(filename);
		}
		else if (action.equals("lanlabex.psalms.app.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "lanlabex.psalms.app_cache.dat";
			}

			loadCache(filename);
		}
		else if (action.equals("lanlabex.psalms.app.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("lanlabex.psalms.app.AudioCache.action.DOWNLOAD"))
		{
			// FROM_URI is the cache key. download's boolean result is dropped, so a refused
			// download leaves no trace here.
			final String fromPath = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("lanlabex.psalms.app.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
			download(fromPath, overwrite, autoplay);
		}
		else if (action.equals("lanlabex.psalms.app.AudioCache.action.DELETE"))
		{
			// DELETE reads its key from the FROM_URI extra, like DOWNLOAD.
			final String fileName = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
			deleteCachedFile(fileName);
		}
		// If the process is killed, the service is not restarted to redeliver this command.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onCreate()
	{
		// The field initializer already builds a map, so this only replaces a null map or the
		// EMPTY sentinel.
		if (_cache == null || _cache == AudioCacheMap.EMPTY)
		{
			_cache = new AudioCacheMap();
		}

		// Every status change goes out as a STATUS_CHANGE broadcast and to the bound client's
		// listener. The listener must be attached again whenever a load swaps in a new map.
		_cache.setStatusListener(new StatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.CacheState status)
			{
				broadcastStatus(key, status);

				if (_statusListener != null)
				{
					_statusListener.onStatusChanged(key, status);
				}
			}
		});

		// The null checks keep each receiver from being registered twice on one instance.
		// onDestroy unregisters them and sets them back to null.
		if (_fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("lanlabex.psalms.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("lanlabex.psalms.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("lanlabex.psalms.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			_fileDownloaderReceiver = new FileDownloaderReceiver();
			if (_fileDownloaderReceiver != null)
			{
				registerAppReceiver(_fileDownloaderReceiver, filter);
			}
		}

		if (_audioCacheSaverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("lanlabex.psalms.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("lanlabex.psalms.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			_audioCacheSaverReceiver = new AudioCacheSaverReceiver();
			if (_audioCacheSaverReceiver != null)
			{
				registerAppReceiver(_audioCacheSaverReceiver, filter);
				// Save state starts cleared, so a null or stale pending name cannot block or match
				// the first save.
				_saving = false;
				_pendingSaveFileName = "";
			}
		}
		if (_audioCacheLoaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("lanlabex.psalms.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("lanlabex.psalms.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			_audioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
			if (_audioCacheLoaderReceiver != null)
			{
				registerAppReceiver(_audioCacheLoaderReceiver, filter);
				_loading = false;
				_loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (_fileDownloaderReceiver != null)
		{
			unregisterReceiver(_fileDownloaderReceiver);
			_fileDownloaderReceiver = null;
		}
		if (_audioCacheSaverReceiver != null)
		{
			unregisterReceiver(_audioCacheSaverReceiver);
			_audioCacheSaverReceiver = null;
			_saving = false;
			_pendingSaveFileName = "";
		}
		if (_audioCacheLoaderReceiver != null)
		{
			unregisterReceiver(_audioCacheLoaderReceiver);
			_audioCacheLoaderReceiver = null;
			_loading = false;
			_loadingFileName = "";
		}

		// Persists the loaded cache file. It does nothing when no load has succeeded, because
		// _loadedFileName is still "". The save state was cleared just above, so this save is
		// never skipped as a duplicate. The receivers are already gone, so its reply is not
		// handled here.
		saveCache(_loadedFileName);

		if (_cache != null)
		{
			// Detaches the map from this service so later status changes no longer call back into
			// it.
			_cache.setStatusListener(null);
		}
		_cache = null;
	}

	@Override
	public final void setStatusListener(StatusListener listener)
	{
		// Holds one listener, which each call replaces. Passing null stops the forwarding from the
		// cache's status listener.
		_statusListener = listener;
	}

	@Override
	public final String getCacheDirectory()
	{
		// Once onDestroy has cleared _cache, these accessors return empty defaults and the setters
		// below do nothing.
		return (_cache != null) ? _cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String key)
	{
		return (_cache != null) ? _cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final void setProgress(String key, int progress)
	{
		if (_cache != null)
		{
			_cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressStatus(String key, int progress, CacheItem.CacheState status)
	{
		if (_cache != null)
		{
			_cache.setProgressStatus(key, progress, status);
		}
	}

	@Override
	public final void setPath(String key, String path)
	{
		if (_cache != null)
		{
			_cache.setPath(key, path);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if (_cache != null)
		{
			_cache.setStatus(key, status);
		}
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded)
	{
		if (_cache != null)
		{
			_cache.setDownloaded(key, downloaded);
		}
	}

	@Override
	public final boolean contains(String key)
	{
		return (_cache != null) ? _cache.contains(key) : false;
	}

	@Override
	public final boolean isDownloaded(String key)
	{
		return (_cache != null) ? _cache.isDownloaded(key) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String key)
	{
		return (_cache != null) ? _cache.getStatus(key) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getPath(String key)
	{
		return (_cache != null) ? _cache.getPath(key) : "";
	}

	@Override
	public final String getTempPath(String key)
	{
		return (_cache != null) ? _cache.getTempPath(key) : "";
	}

	@Override
	public final String generatePath(String key)
	{
		return (_cache != null) ? _cache.generatePath(key) : "";
	}

	/**
	 * There are three cases. If nothing is loaded yet, the file loads at once. If another file is
	 * loaded, the new name is kept as pending and the current file is saved first. If the same
	 * file is loaded, the pending name is cleared. Example: with "a.dat" loaded,
	 * switchCache("b.dat") sets pending to "b.dat" and saves "a.dat". The SAVED reply for "a.dat"
	 * then calls loadCache("b.dat").
	 */
	public final void switchCache(final String filename)
	{
		if (filename.length() > 0)
		{
			if ((_loadedFileName == null || _loadedFileName.length() == 0))
			{
				loadCache(filename);
			}
			else if (!filename.equals(_loadedFileName))
			{
				_pendingLoadFileName = filename;
				// If a save of _loadedFileName is already pending, this call adds no new save. The
				// load then waits for that earlier save's reply.
				saveCache(_loadedFileName);
			}
			else
			{
				_pendingLoadFileName = "";
			}
		}
	}

	public final void cancelDownload(String key)
	{
		if (_cache != null && key != null && key.length() > 0)
		{
			final CacheItem.CacheState status = _cache.getStatus(key);
			// A cancel is sent only while the entry is DOWNLOADING. An entry still QUEUED is left
			// alone. The downloader's CANCELLED reply sets the status through
			// FileDownloaderReceiver.
			if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("lanlabex.psalms.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", key);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the file is already cached or a download has been queued. Returns false
	 * when there is no map, the key is empty, or storage is not mounted.
	 */
	public final boolean download(String key, boolean overwrite, boolean autolaunch)
	{
		if (_cache != null && key != null && key.length() > 0)
		{
			// Cache hit: if the entry is marked downloaded and its file still exists, it becomes
			// READY and ALREADY_IN_CACHE is broadcast. A missing file falls through and is
			// downloaded again.
			if (!overwrite && _cache.isDownloaded(key))
			{
				final String path = _cache.getPath(key);
				if (new File(path).exists())
				{
					_cache.setStatus(key, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("lanlabex.psalms.app.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", key);
					intent.putExtra("lanlabex.psalms.app.extra.TO_PATH", path);
					intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", autolaunch);
					sendBroadcast(intent);
					return true;
				}
			}

			// When storage is not mounted, the method returns false and leaves the entry's status
			// unchanged.
			if (ExternalStorage.isMounted())
			{
				_cache.setStatus(key, CacheItem.CacheState.QUEUED);

				// Make the target directory
				File targetDirectory = new File(_cache.getCacheDirectory());
				// mkdirs returns false when the directory already exists, so its result is not
				// checked.
				targetDirectory.mkdirs();

				// A fresh path is generated and stored before the downloader starts. The
				// downloader is then given the stored value.
				final String toPath = _cache.generatePath(key);
				_cache.setPath(key, toPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", key);
				intent.putExtra("lanlabex.psalms.app.extra.TO_PATH", _cache.getPath(key));
				intent.putExtra("lanlabex.psalms.app.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", autolaunch);
				// The downloader is always told not to overwrite. The caller's overwrite flag only
				// decides whether the cache-hit shortcut above is skipped.
				intent.putExtra("lanlabex.psalms.app.extra.OVERWRITE", false);
				ArrayList<String> errorMimeTypes = new ArrayList<>();
				errorMimeTypes.add("text/html");

				intent.putStringArrayListExtra("lanlabex.psalms.app.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for a missing map or key, unmounted storage, or an entry not marked
	 * downloaded. Otherwise it returns true, including when the stored path is empty and nothing
	 * is done.
	 */
	public final boolean deleteCachedFile(final String filename)
	{
		if (_cache == null || filename == null || filename.length() == 0)
		{
			return false;
		}

		if (!ExternalStorage.isMounted())
		{
			return false;
		}

		if (!_cache.isDownloaded(filename))
		{
			return false;
		}

		final String path = _cache.getPath(filename);
		if (path != null && path.length() > 0)
		{
			if (new File(path).exists())
			{
				// An existing file is deleted asynchronously. The outcome arrives later through
				// the callback as a DELETED or ERROR broadcast.
				FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onDeleteResult(boolean result)
					{
						if (result)
						{
							// The entry stays in the map, marked not downloaded with READY status.
							// The next download call will fetch it again.
							AudioCacheService.this.setDownloaded(filename, false);
							AudioCacheService.this.setStatus(filename, CacheItem.CacheState.READY);

							Intent intent = AudioCacheService.this.makeDeleteSuccessIntent(filename, path);
							AudioCacheService.this.sendBroadcast(intent);
						}
						else
						{
							final String error = getString(R.string.unable_to_delete_file, new Object[]{path});
							Intent intent = AudioCacheService.this.makeDeleteErrorIntent(filename, error);
							AudioCacheService.this.sendBroadcast(intent);
						}
					}
				});
				deleteTask.execute(path);
				// Will receive the broadcast later on
				return true;
			}
			else
			{
				// The file is already gone, so the entry is updated at once and no DELETED
				// broadcast is sent.
				_cache.setDownloaded(filename, false);
				_cache.setStatus(filename, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * Both the saver and loader receivers use this to report a cancelled save or load of the given
	 * file.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("lanlabex.psalms.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lanlabex.psalms.app.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Sends a generic error with an empty FILE and no ERROR_MESSAGE. It is used when no detail is
	 * available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("lanlabex.psalms.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lanlabex.psalms.app.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatus(String fileName, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("lanlabex.psalms.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string.
		intent.putExtra("lanlabex.psalms.app.extra.STATUS", status.name());
		intent.putExtra("lanlabex.psalms.app.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	/**
	 * A request for the file already being loaded is ignored. _loadingFileName is set before the
	 * loader starts, so the LOADED, CANCELLED or ERROR reply can be matched to this request.
	 */
	final void loadCache(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (_cache != null && !filename.equals(_loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("lanlabex.psalms.app.extra.FILENAME", filename);
				_loading = true;
				_loadingFileName = filename;
				startService(intent);
				// Loading the file switchCache was waiting for counts as satisfying that pending
				// request.
				if (filename.equals(_pendingLoadFileName))
				{
					_pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Only one pending save name is tracked. Starting a save of a different file replaces it, and
	 * replies for the earlier file are then ignored by AudioCacheSaverReceiver.
	 */
	private void saveCache(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (_cache != null && !filename.equals(_pendingSaveFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The whole map is put into the intent as a Parcelable extra, so _cache must
				// actually be an AudioCacheMap here.
				intent.putExtra("lanlabex.psalms.app.extra.AUDIO_CACHE", (AudioCacheMap) _cache);
				intent.putExtra("lanlabex.psalms.app.extra.FILENAME", filename);
				_saving = true;
				_pendingSaveFileName = filename;
				startService(intent);
			}
		}
	}

	/**
	 * On API 33 and later, the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it. Older versions use the overload that has no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	private Intent makeDeleteSuccessIntent(String fromPath, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("lanlabex.psalms.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FROM_URI carries the cache key and TO_PATH the path of the deleted file.
		intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", fromPath);
		intent.putExtra("lanlabex.psalms.app.extra.TO_PATH", toPath);
		return intent;
	}

	private Intent makeDeleteErrorIntent(String fileName, String error)
	{
		Intent intent = new Intent();
		// Uses the same ERROR action as broadcastError, but carries the message and the key.
		intent.setAction("lanlabex.psalms.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE", error);
		intent.putExtra("lanlabex.psalms.app.extra.FILE", fileName);
		return intent;
	}

	/**
	 * Turns FileDownloader broadcasts into state changes on the current map and AudioCache
	 * broadcasts. Keys the current map does not contain are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// This branch is a separate if while the others form a chain. The actions are
			// distinct, so at most one branch runs for an intent.
			if ("lanlabex.psalms.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (_cache.contains(filename))
					{
						final String toPath = intent.getStringExtra("lanlabex.psalms.app.extra.TO_PATH");
						// The DOWNLOADING status here replaces QUEUED, which download() set when
						// it started the downloader.
						_cache.setStatus(filename, CacheItem.CacheState.DOWNLOADING);

						Intent cacheIntent = new Intent();
						cacheIntent.setAction("lanlabex.psalms.app.AudioCache.broadcast.DOWNLOADING");
						cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cacheIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", filename);
						cacheIntent.putExtra("lanlabex.psalms.app.extra.TO_PATH", toPath);
						sendBroadcast(cacheIntent);
					}
				}
			}

			if ("lanlabex.psalms.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (_cache.contains(filename))
					{
						final String toPath = intent.getStringExtra("lanlabex.psalms.app.extra.TO_PATH");
						_cache.setDownloaded(filename, true);
						// A finished download ends in DOWNLOADED. READY is used only for cache
						// hits and after deletions.
						_cache.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
						final boolean autolaunch = intent.getBooleanExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);

						Intent cacheIntent = new Intent();
						cacheIntent.setAction("lanlabex.psalms.app.AudioCache.broadcast.DOWNLOADED");
						cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cacheIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", filename);
						cacheIntent.putExtra("lanlabex.psalms.app.extra.TO_PATH", toPath);
						cacheIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", autolaunch);
						sendBroadcast(cacheIntent);
					}
				}
			}
			else if ("lanlabex.psalms.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (_cache.contains(filename))
					{
						// Cancellation produces no AudioCache broadcast of its own; only the
						// status listener reports it.
						_cache.setStatus(filename, CacheItem.CacheState.CANCELLED);
					}
				}
			}
			else if ("lanlabex.psalms.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
				if (filename != null && filename.length() > 0)
				{
					if (_cache.contains(filename))
					{
						_cache.setStatus(filename, CacheItem.CacheState.ERROR);
						// The downloader's message is forwarded when present. Otherwise a generic
						// error without detail is sent.
						final String error = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("lanlabex.psalms.app.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE", error);
							errorIntent.putExtra("lanlabex.psalms.app.extra.FILE", filename);
							AudioCacheService.this.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only replies for the file currently pending a save. Saved, cancelled and error
	 * outcomes all clear the save state and then start any pending load. So a cache switch goes
	 * ahead even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("lanlabex.psalms.app.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
				if (filename != null && filename.equals(_pendingSaveFileName))
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("lanlabex.psalms.app.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("lanlabex.psalms.app.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcastIntent);
					_saving = false;
					_pendingSaveFileName = "";

					// The pending load starts only after _pendingSaveFileName is cleared. That way
					// the saved file's name no longer blocks a later save of the same file.
					if (_pendingLoadFileName != null && _pendingLoadFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(_pendingLoadFileName);
						_pendingLoadFileName = "";
					}
				}
			}
			else if ("lanlabex.psalms.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
				if (filename != null && filename.equals(_pendingSaveFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					_saving = false;
					_pendingSaveFileName = "";

					if (_pendingLoadFileName != null && _pendingLoadFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(_pendingLoadFileName);
						_pendingLoadFileName = "";
					}
				}
			}
			else if ("lanlabex.psalms.app.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
				if (filename != null && filename.equals(_pendingSaveFileName))
				{
					AudioCacheService.this.broadcastError();
					_saving = false;
					_pendingSaveFileName = "";

					if (_pendingLoadFileName != null && _pendingLoadFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(_pendingLoadFileName);
						_pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Accepts only replies for the file currently loading. A cancelled or failed load leaves
	 * _cache and _loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("lanlabex.psalms.app.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
				if (filename != null && filename.equals(_loadingFileName))
				{
					// Later saves, from switchCache and onDestroy, write back to this file.
					_loadedFileName = filename;
					// The loaded map replaces _cache entirely. The old map's listener does not
					// carry over, so a new one is attached below.
					_cache = (AudioCacheMap) intent.getParcelableExtra("lanlabex.psalms.app.extra.AUDIO_CACHE");
					if (filename.equals(_pendingLoadFileName))
					{
						_pendingLoadFileName = "";
					}
					_cache.setStatusListener(new StatusListener()
					{
						@Override
						public void onStatusChanged(String key, CacheItem.CacheState status)
						{
							broadcastStatus(key, status);

							if (_statusListener != null)
							{
								_statusListener.onStatusChanged(key, status);
							}
						}
					});

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("lanlabex.psalms.app.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("lanlabex.psalms.app.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcastIntent);
					_loading = false;
					_loadingFileName = "";
				}
			}
			else if ("lanlabex.psalms.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
				if (filename != null && filename.equals(_loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					_loading = false;
					_loadingFileName = "";
				}
			}
			else if ("lanlabex.psalms.app.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("lanlabex.psalms.app.extra.FILENAME");
				if (filename != null && filename.equals(_loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					_loading = false;
					_loadingFileName = "";
				}
			}
		}
	}

	/**
	 * All three receivers stay null until onCreate registers them, and onDestroy sets them back to
	 * null.
	 */
	private FileDownloaderReceiver _fileDownloaderReceiver;
	private AudioCacheSaverReceiver _audioCacheSaverReceiver;
	private AudioCacheLoaderReceiver _audioCacheLoaderReceiver;
	private StatusListener _statusListener;
	/**
	 * _cache is typed by the interface, but saving and loading cast it to AudioCacheMap.
	 */
	private CacheLoadTask _cache = new AudioCacheMap();
	private final android.os.Handler _handler = new Handler();
	private boolean _saving, _loading;
	/**
	 * Stays "" until a load succeeds. Until then, switchCache loads directly and onDestroy saves
	 * nothing.
	 */
	private String _loadedFileName = "";
	/**
	 * _pendingSaveFileName and _loadingFileName start as null, and onCreate sets them to "".
	 * _pendingLoadFileName holds the file switchCache will load once the current save finishes.
	 */
	private String _pendingSaveFileName, _pendingLoadFileName = "", _loadingFileName;
}
