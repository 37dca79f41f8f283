/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives
 * playback through a bound AudioService using music controls, a seek bar and shuffle and repeat
 * indicators. The playlist comes from one of two places: it is built directly from resource
 * arrays, or it is loaded, expanded and saved by Audio335382_PlaylistManager, which reports back
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds the playback and cache
 * services and registers three receivers, and onStop undoes all of it, so every other method must
 * cope with a null audioService or audioCacheService. The playlist field is the state shared by
 * the adapter, the service hand-offs, the context-menu actions and CacheSyncTask, while shuffle
 * and repeat modes live in shared preferences and are read back on every query. Per-track menu
 * actions can set ringtones after a chain of permission checks, share text, show a track-info
 * dialog filled by background tasks, and manage cache downloads.
 */
package lanlabex.psalms.app;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the music controls and as the track click and context-menu
 * listener for PlaylistAdapter; setupAdapter passes this instance in for all three roles.
 */
public class Audio335382 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Id given to every playlist built in onCreate and expandPlaylist, so a playlist from
	 * resources and one from the manager carry the same id.
	 */
	private static final String PLAYLIST_ID = "Audio335382/playlist_813698_725917_335382";
	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
	/**
	 * One file name is used for load, save and expand requests, so all three manager actions work
	 * on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio335382_playlist.json";
	/**
	 * Passed to switchCache each time the cache service connects, which selects this screen's
	 * cache file.
	 */
	private static final String CACHE_FILENAME = "Audio335382_cache.dat";

	private static boolean sFirstRun = true;
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable is its only user
	 * here.
	 */
	private static AndromoActivity.NavigationHelper sParentHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and the share
	 * paths later pass it to AppUtils.getAppName.
	 */
	int 					themeStyle = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * This and pendingTrackIndex carry a ringtone request across the permission dialogs and the
	 * system settings screen. -1 means nothing is pending, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB white at alpha 0xDF. This and the inactive color are only defaults; applyThemeColors
     * replaces both with theme-derived colors.
     */
    private int activeIndicatorColor = 0xDFFFFFFF;
    private int inactiveIndicatorColor = 0xDFFFFFFF;

	/**
	 * cacheServiceBound is set on connection and cacheServiceBinding when the bind is requested.
	 * onStop unbinds if either is true, so a bind still in flight is released too.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before the connection arrives. onStart checks it to avoid
	 * a second bind, and onStop checks it to unbind a pending connection.
	 */
	private boolean serviceBindPending = false;
	private AudioService audioService;
	private SeekBar seekBar;
	private Playlist playlist;
	/**
	 * When true, the next service connection or setupAdapter call starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean awaitingRefresh;
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
	 * under "NeedRefreshAction".
	 */
	private boolean needRefresh;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle so onCreate can put the title
	 * back on the controls.
	 */
	private String statusText;
	private View trackInfoView;
	private CacheLoadTask metadataTask;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before refreshMenuItem existed.
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean showProgress;
	/**
	 * Flipped on each blinker tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Created with the activity, so its posts run on the main thread. Track-info task callbacks
	 * use it to show dialogs.
	 */
	private final Handler	handler = new Handler();
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * true from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * The track-info fields below hold what the info dialog displays. onSaveInstanceState writes
	 * them and onCreate reads them, so the dialog can be redrawn after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched, read by onPrepareDialog for DIALOG_LOADING. It is
	 * parcelled into the bundle while a fetch is in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, cancelled when the loading dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of a live stream whose info fetch reported code -1 or -3; shouldFetchStreamInfo skips
	 * that uri afterwards. volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastErrorHtml;

	// Service connection for playing audio.
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// The cast assumes the binder is a ServiceBinder whose serviceRef holds an AudioService;
		// any other binder type throws ClassCastException here.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// On reconnecting to a paused service, the current time resumes blinking.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// When the service already plays a matching playlist, the activity adopts the
					// service's instance so both share one current index and playback state. A
					// non-matching service playlist is left untouched.
					if (playlist.matches(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else
				{
					// The service has no tracks yet, so it takes the activity's playlist without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (awaitingRefresh)
				{
					// A refresh was waiting for the service, so playback starts at the first
					// track.
					playTrack(0);
					awaitingRefresh = false;
				}
			}
			// Indicators are redrawn from the stored modes whether or not a playlist was handed
			// over.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			serviceBound = false;
		}
	};

	// Service connection for the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// Selects this screen's cache file before any cache query, and CacheSyncTask relies on
			// that selection.
			audioCacheService.switchCache(CACHE_FILENAME);
			// The rows' cache states are reconciled once the cache is there. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			// activity must be set before execute, because doInBackground reads every field
			// through it.
			cacheSyncTask.activity = Audio335382.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Dropping metadataTask leaves no cache-backed lookup pointing at the lost service.
			metadataTask = null;
		}
	};

	// Blinks the current time text while playback is paused.
	private ProgressBlinker blinker = new ProgressBlinker(new Runnable()
	{
		// Runs on each ProgressBlinker tick. It does nothing until setCurrentTimeText has looked
		// up currentTimeView.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen can be reached is decided by the shared NavigationHelper for
		// the "material" style.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets a human-readable name for the type of ringtone sound specified.
	 *
	 * @param type The type; one of RingtoneManager#TYPE_RINGTONE, RingtoneManager#TYPE_NOTIFICATION, or RingtoneManager#TYPE_ALARM
	 * @return A human-readable name.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		// Any value other than the three RingtoneManager types throws IllegalArgumentException;
		// every caller in this class passes one of the three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

    /**
     * Storage permission step of the ringtone flow; onContextItemSelected and onActivityResult
     * call it once WRITE_SETTINGS is allowed. Without WRITE_EXTERNAL_STORAGE it either shows a
     * rationale dialog or asks the system directly, using the request code as the permission
     * request code, and the answer arrives in onRequestPermissionsResult. With the permission it
     * maps the code to a ringtone type and calls setRingtone at once.
     */
    private void requestSetRingtone(final int requestCode, final int index)
    {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
			    showConfirmDialog(getString(R.string.file_save_permission_request),
					    new DialogInterface.OnClickListener()
					    {
						    @Override
						    public void onClick(DialogInterface dialog, int which)
						    {
						        switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the pendingRequestCode field, which holds the same
										// value as requestCode unless another request replaced it
										// while the dialog was open.
										ActivityCompat
												.requestPermissions(Audio335382.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
						    }
					    },
					    new DialogInterface.OnCancelListener()
					    {
						    @Override
						    public void onCancel(DialogInterface dialog)
						    {
							    pendingRequestCode = -1;
							    pendingTrackIndex = -1;
						    }
					    });
		    } else
		    {
			    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		    }
		    // Pending values stay set here because onRequestPermissionsResult still needs
		    // pendingTrackIndex.
		    return;
	    } else
	    {
		    // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound.
		    switch (requestCode)
		    {
			    case 1:
				    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				    break;
			    case 2:
				    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				    break;
			    case 3:
				    setRingtone(index, RingtoneManager.TYPE_ALARM);
				    break;
		    }
		    // Cleared after any code; a code outside 1 to 3 simply sets nothing.
		    pendingRequestCode = -1;
		    pendingTrackIndex = -1;
	    }
    }

	/**
	 * Sets the specified track as the ringtone, notification sound, or alarm sound.
	 *
	 * @param index The track index.
	 * @param type  The type; one of RingtoneManager#TYPE_RINGTONE, RingtoneManager#TYPE_NOTIFICATION, or RingtoneManager#TYPE_ALARM
	 */
	private void setRingtone(int index, int type)
	{
		// If the external storage is not mounted, display a Toast message indicating we can't set the ringtone.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			                               getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			// isValidIndex guards getItem. An out-of-range index becomes null and leads to the
			// "could not get selected item" toast.
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				// If the item is a live stream, display a Toast message indicating we can't set the ringtone.
				if (item.type.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					                               getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// If the device does not have a phone service and the sound type to be set is a ringtone, display a Toast message indicating it can't be done.
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The folder travels with the item, presumably so the service can resolve the
				// item's file relative to it.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * index is an adapter position; the item is read from the adapter, while the playlist's
     * current index is set first so the row highlight follows. When audioService is null only that
     * index changes and nothing plays.
     */
    private void playTrack(int index)
    {
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
	    if (item != null && audioService != null)
	    {
		    // The service gets the activity's playlist before the play intent, so TRACK_INDEX
		    // refers to this list.
		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final String playAction = audioService.getPlayAction();
			final Intent intent = new Intent(playAction, null, this, audioService.getClass());
		    intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
		    startService(intent);
		    // Clearing the cached view makes the next updateSeekBar call setTrackTitle with the
		    // service's now-playing text.
		    trackTitleView = null;
		    if (!serviceBound)
		    {
			    serviceBindPending = true;
			    // Binds with the same play intent; serviceBindPending blocks a second bind from
			    // onStart until the connection arrives.
			    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		    } else
		    {
			    updateSeekBar();
		    }
	    }
    }

    private static String getEventName()
    {
	    // Evaluates to "audio_event".
	    return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds the sharing text as the title followed by any album, artist and year in parentheses,
     * separated by commas. For example, title "Psalm 23" with artist "X" and year "1999" but no
     * album gives "Psalm 23 (X, 1999)". The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					} else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", " + year;
						}
					} else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				// Remote items get their uri appended after a space. title is non-empty at this
				// point, so the space is always added.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				s = title;
			} else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns from the system write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed, the saved request resumes at the storage-permission step;
		// otherwise the request is dropped. super still sees every result.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		// Handle taps of the music controls.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The activity's playlist replaces whatever the service holds. Play then
					// starts at the playlist's current index, or at 0 when there is no playlist,
					// with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName(); getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev)
			{
				// Could be the current playing playlist, or the list in the adapter.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else
				{
					// When the service is not playing this playlist, previous and next only move
					// the playlist's current index and redraw the rows; no audio starts.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					// Could be the current playing playlist, or the list in the adapter.
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle)
			{
			    // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
			    Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap moves one step round the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with
				// a toast for the new mode.
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row index and the group id carries the action, matching the
		// menu.add(group, index, ...) calls in onCreateTrackContextMenu.
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 first need the right to write system settings. Without it the request
			// is stored and the system settings screen opens, and onActivityResult resumes the
			// flow afterwards.
			case  1:    // Set as Ringtone.
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(1, index);
					} else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case  2:    // Set as Notification Sound.
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(2, index);
					} else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case  3:    // Set as Alarm Sound.
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(3, index);
					} else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			// Builds plain-text share content for the chosen row. If the text comes out empty, it
			// falls back to "listening to" followed by the app name.
			case  4:    // Share Now Playing.
			{
				String text;
				Intent intent = null;
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							     .show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Only records the item and shows the loading dialog; onPrepareDialog for
			// DIALOG_LOADING starts the actual fetch.
			case  6:    // Track Info.
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_LOADING);
					}
				}
				break;
			}
			// Download and Add (group 12) differ only in the last download argument and the
			// AUTOPLAY extra, which are true here and false there. Without a bound cache service,
			// the same request is sent as a DOWNLOAD intent.
			case 11:    // Download Track to Cache.
			{
				// Start task in service to download remote track from stream.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							} else
							{
								Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								                           AudioCacheService.class);
								intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName(); getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case 12:    // Add Track to Cache.
			{
				// Start task in service to download remote track from stream.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							} else
							{
								Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								                           AudioCacheService.class);
								intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			// Cancel needs a bound cache service; unlike download and delete, it has no intent
			// fallback.
			case 13:    // Cancel Download/Add to Cache.
			{
				// Start task in service to cancel downloading remote track from stream.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups restart the row through playTrack, which hands the playlist to the
			// service and plays the index from the start.
			case 14:    // Start From Beginning.
			case 15:    // Start From Beginning/Play from Playlist.
			{
				playTrack(index);
				getEventName(); getActivityTitleForAnalytics();
				break;
			}
			// Pause, stop (17) and play-from-beginning (18) act on playback only when this row is
			// the current track of the playlist the service is playing.
			case 16:    // Pause/Start From Current Position/Play from Playlist.
			{
				// Start service to pause playback.
				if (audioService != null && playlist != null)
				{
					boolean canPause = playlist.matches(audioService.getPlaylist())
							                   && playlist.isCurrentIndex(index);
					if (canPause)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:    // Stop/Play from Playlist.
			{
				// Start service to stop playback.
				if (audioService != null && playlist != null)
				{
					boolean canStop = playlist.matches(audioService.getPlaylist())
							                  && playlist.isCurrentIndex(index);
					if (canStop)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// For the row that is playing, the service seeks to 0 and the stored cache progress is
			// reset to 0. For any other row only the cache progress is reset, which needs the
			// cache service. Rows are redrawn whenever something changed.
			case 18:    // Play from Beginning/Play from Playlist.
			{
				if (audioService != null && playlist != null)
				{
					boolean canPlayFromBeginning;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						canPlayFromBeginning = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					} else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							canPlayFromBeginning = true;
						} else
						{
							canPlayFromBeginning = false;
						}
					}
					if (canPlayFromBeginning)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19:    // Delete Cached Copy.
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else
						{
							Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(),
							                           AudioCacheService.class);
							intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// true is returned for every group handled above, even when a flag or a missing playlist
		// meant nothing was done.
		return true;
	}

	/**
	 * Called when the activity is first created and just before the activity becomes visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio335382_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Setup click listeners for the music controls.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Setup the layout manager for the list.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so it can skip re-measuring itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeStyle == -1)
		{
			themeStyle = AppUtils.getAppNameResId(this);
		}

		boolean restoredTrackInfo;
		if (savedInstanceState != null)
		{
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a fetch was interrupted. It counts as showing track info,
			// so the playlist load below skips the cache age limit.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoredTrackInfo = false;
		}

		awaitingRefresh = false;
		// The playlist comes from the manager only when the manager is idle. In that case an
		// expandable playlist is loaded asynchronously and reaches the screen through
		// PlaylistManagerReceiver, while a fixed one is built from the resource arrays and shown
		// at once.
		if (!Audio335382_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
			                                           R.array.Audio335382_track_types,
			                                           R.array.Audio335382_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Reload without the cache age limit when track info is being shown.
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? CACHE_MAX_AGE_MILLISECS : 0L);
			} else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder =
						builder.withResources(this, R.array.Audio335382_track_files,
						                      R.array.Audio335382_track_titles,
						                      R.array.Audio335382_track_descriptions,
						                      R.array.Audio335382_track_types);
				// The modes come from preferences, so a freshly built playlist starts with the
				// user's last shuffle and repeat choices.
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else
		{
			// While the manager is busy, a first launch works out the refresh flags itself,
			// whereas a recreation keeps the ones read from the bundle. The manager's broadcast
			// will deliver the playlist either way.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
				                                           R.array.Audio335382_track_types,
				                                           R.array.Audio335382_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio335382_PlaylistManager.isExpanding(this))
			{
				// If the menu item does not exist yet, showRefreshProgress only records the
				// request in showProgress.
				showRefreshProgress();
			}
		}

		// Set the volume controls to control the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means the active color is taken from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (pendingTask != null)
		{
			// cancel(true) may interrupt the task's thread; the item reference is dropped with it.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// List position and playback state are written on every pause, so setupAdapter can restore
		// the scroll position later.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Called to restore the state of a previously created activity.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called after the activity is fully created and just before it becomes active.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored.
	 * The data bundle is passed to both onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys here must match those read in onCreate. The info dialog's scroll position is
		// captured only while the dialog is showing; otherwise no value is stored and onCreate
		// falls back to 0.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed entirely when
		// sharing is hidden.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept, and remembered for the spinner, only when a refresh is
		// possible. A spinner requested before the menu existed is attached now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress)
			{
				showRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items and unknown ids leave handled false, so they also reach the superclass
		// handler. Every other branch returns true.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				// The repeat items act only when a playlist exists, and they pass no toast text.
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the manager rebuilds the playlist, and
				// expandPlaylist shows the spinner.
				savePlaybackState();
				expandPlaylist();
				getEventName(); getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share text is chosen in priority order: the service's now-playing text, unless
				// it is the no_track placeholder, plus the uri for remote items; then the
				// playlist's current item; then "listening to" with the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					    !nowPlayingText.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return true;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each of the five sections (artist, album, year, stream status,
		// description) has its heading, divider and text shown only when its text is non-empty.
		// The title falls back to track_has_no_title. Nothing is drawn unless the dialog is marked
		// showing and its view exists.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView ==  null)
			{
				return;
			}
			TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tvTitle != null)
			{
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					title = trackInfoTitle;
				} else
				{
					title = getString(R.string.track_has_no_title);
				}
				tvTitle.setText(title);
			}
			{
				View tvHeader = trackInfoView.findViewById(R.id.artist_heading);
				View tvLine = trackInfoView.findViewById(R.id.artist_line);
				TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.VISIBLE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.VISIBLE);
					}
					if (tvArtist != null)
					{
						tvArtist.setText(trackInfoArtist);
						tvArtist.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.GONE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.GONE);
					}
					if (tvArtist != null)
					{
						tvArtist.setVisibility(View.GONE);
					}
				}
			}
			{
				View tvHeader = trackInfoView.findViewById(R.id.album_heading);
				View tvLine = trackInfoView.findViewById(R.id.album_line);
				TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.VISIBLE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.VISIBLE);
					}
					if (tvAlbum != null)
					{
						tvAlbum.setText(trackInfoAlbum);
						tvAlbum.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.GONE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.GONE);
					}
					if (tvAlbum != null)
					{
						tvAlbum.setVisibility(View.GONE);
					}
				}
			}
			{
				View tvHeader = trackInfoView.findViewById(R.id.year_heading);
				View tvLine = trackInfoView.findViewById(R.id.year_line);
				TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.VISIBLE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.VISIBLE);
					}
					if (tvYear != null)
					{
						tvYear.setText(trackInfoYear);
						tvYear.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.GONE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.GONE);
					}
					if (tvYear != null)
					{
						tvYear.setVisibility(View.GONE);
					}
				}
			}
			{
				View tvHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView tvShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.VISIBLE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.VISIBLE);
					}
					if (tvShoutcast != null)
					{
						tvShoutcast.setText(trackInfoShoutcast);
						tvShoutcast.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.GONE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.GONE);
					}
					if (tvShoutcast != null)
					{
						tvShoutcast.setVisibility(View.GONE);
					}
				}
			}
			{
				View tvHeader = trackInfoView.findViewById(R.id.description_heading);
				View tvLine = trackInfoView.findViewById(R.id.description_line);
				TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.VISIBLE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.VISIBLE);
					}
					if (tvDescription != null)
					{
						tvDescription.setText(trackInfoDescription);
						tvDescription.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the restored
							// offset can actually be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (tvHeader != null)
					{
						tvHeader.setVisibility(View.GONE);
					}
					if (tvLine != null)
					{
						tvLine.setVisibility(View.GONE);
					}
					if (tvDescription != null)
					{
						tvDescription.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING)
		{
			// Starts the fetch behind the loading dialog. Live streams use StreamInfoTask, unless
			// the uri failed before. Other tracks use AssetInfoTask for bundled assets or
			// RemoteInfoTask for remote ones, and both report to the same TrackInfoListener.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					String uri = item.uri;
					StreamInfoTask.DownloadCallback streamInfoCallback = null;
					if (shouldFetchStreamInfo(uri))
					{
						pendingTrackItem = item;
						streamInfoCallback = new StreamInfoTask.DownloadCallback()
						{
							@Override
							public void onMetadata(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code)
							{
								// A uri without a usable status page is kept in lastErrorHtml.
								if (code == -1 || code == -3)
								{
									lastErrorHtml = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(streamInfoCallback);
						pendingTask = task;
						task.execute(new String[] { uri });
					} else
					{
						// Empty metadata gives the plain title and no stream-status section.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else
				{
					TrackInfoListener cacheInfoCallback = null;
					pendingTrackItem = item;
					cacheInfoCallback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING);
							// The item fills the dialog and the file's tags, when read, its artist,
							// album and year.
							setTrackInfo(item, null);
							if (info != null)
							{
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(cacheInfoCallback);
						pendingTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed to the asset name; for example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException exIO)
						{
							// openFd throws IOException for a missing asset or one stored
							// compressed. Pending state is then cleared and an error dialog is
							// posted to the main thread.
							exIO.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										new android.support.v7.app.AlertDialog.Builder(Audio335382.this).setTitle(R.string.error_getting_remote_track_info).setMessage(item.title).show();
									}
								});
							}
						}
					} else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(cacheInfoCallback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else
			{
				// No item was pending, for example after a recreation that saved none, so an error
				// dialog is posted with the activity type as its message.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							new android.support.v7.app.AlertDialog.Builder(Audio335382.this).setTitle(R.string.error_getting_track_info).setMessage(ACTIVITY_TYPE_FOR_ANALYTICS).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Managed-dialog ids for showDialog; both dispatch methods switch on them.
	 */
	static final int DIALOG_LOADING = 3;
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int.
	 */
	static final int CACHE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Kept apart from the permission request codes 1 to 3, so onActivityResult can recognise the
	 * settings-screen return.
	 */
	static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id and then reused until removeDialog. The info
		// layout is kept in trackInfoView so onPrepareDialog can fill it on every showing.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(Audio335382.this).setTitle(R.string.audio_context_menu_track_info)
				                                   .setView(trackInfoView)
				                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				                                   {
					                                   @Override
					                                   public void onClick(DialogInterface dialog, int which)
					                                   {
						                                   // Both OK and cancel clear the flag, so a later
						                                   // recreation does not reopen the dialog.
						                                   showingTrackInfo = false;
					                                   }
				                                   })
				                                   .setOnCancelListener(new DialogInterface.OnCancelListener()
				                                   {
					                                   @Override
					                                   public void onCancel(DialogInterface arg0)
					                                   {
						                                   showingTrackInfo = false;
					                                   }
				                                   });
				return bld.create();
			}
			case DIALOG_LOADING:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog builds a fresh one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the modes stored in preferences, so the menu
		// agrees with the indicators.
		MenuItem miSM = menu.findItem(R.id.shuffle_mode);
		if (miSM != null)
		{
			SubMenu subMenu = miSM.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
				         R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem miRM = menu.findItem(R.id.repeat_mode);
		if (miRM != null)
		{
			SubMenu subMenu = miRM.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestSetRingtone. An empty grantResults, as from an interrupted
		// request, or a denial sets nothing. Pending state is cleared for every code, including
		// those passed to super.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// Applies only to expandable playlists. EXPANDED status triggers a fresh expansion, SAVED
		// reloads the file within the one-day age limit, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio335382_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(CACHE_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together, gated only on the playback flags. The cache bind is
		// marked in cacheServiceBinding, so onStop can release it before it connects.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent startIntent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
			// The START action with player type 0 creates the service if needed without naming a
			// track.
			startIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBinding = true;
			bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Setup a receiver for updates from the service.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Setup a receiver for updates from the SetRingtoneService.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Setup a receiver for updates from the playlist manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio335382_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Remove the music service binder.
		if (serviceBound || serviceBindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		// Remove the audio service receiver.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove the set ringtone receiver.
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Remove the playlist manager receiver.
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{
		// -1 means no toolbar color was found, so the controls keep their background.
		// statusBarColor goes to applyThemeColors, where -1 means use the theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
	    return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName(); getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Every entry uses the row index as its item id, and its group id must match a case in
		// onContextItemSelected. The ringtone entry appears only on devices with a phone radio,
		// and the info entry only when the item exists.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed)
		{
			if (hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio335382_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE_FOR_ANALYTICS;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Applies the active and inactive colors to the icons and text of the music controls.
	 *
	 * @param statusBarColor The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int statusBarColor)
	{
		if (statusBarColor == -1)
		{
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
				activeIndicatorColor = themeColor;
			}
		} else
		{
			activeIndicatorColor = statusBarColor;
		}

		inactiveIndicatorColor = activeIndicatorColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRes), activeIndicatorColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeIndicatorColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeIndicatorColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeIndicatorColor);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
        // The activity's playlist takes the mode, and is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
	        if (mode == Playlist.ShuffleMode.SHUFFLE)
	        {
		        playlist.shuffle();
	        }
        }
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
	    if (currentPlaylist != null)
	    {
		    // The service's playlist gets the same mode even when it is a different playlist.
		    currentPlaylist.shuffleMode = mode;
		    if (mode == Playlist.ShuffleMode.SHUFFLE)
		    {
			    // Don't re-shuffle if the playlist contains the same tracks.
			    boolean episodeListsSame = playlist != null && currentPlaylist.hasSameOrder(playlist);
			    if (!episodeListsSame)
			    {
				    currentPlaylist.shuffle();
			    }
		    }
	    }
	    updateShuffleIndicator(mode);
        // Stored under "PLAYLIST_MODE" for getShuffleMode; commit writes synchronously before the
        // toast.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			// SHUFFLE keeps the current drawable and only switches to the active tint.
			switch (mode)
			{
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service, the activity's playlist and preferences all receive the mode, so
		// getRepeatMode and the indicator agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			// ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the plain icon with the active
			// tint; the second setColorFilter replaces the first.
			switch (mode)
			{
				case OFF:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file, separate from the activity-private file that savePlaybackState
		// and setupAdapter use.
		return getSharedPreferences("lanlabex.psalms.app.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// valueOf never returns null, so the fallbacks below run only when prefs is null. A stored
		// name that is not a RepeatMode constant throws IllegalArgumentException.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			} else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same scheme as getRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and the playlist state in the activity preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// When no row is completely visible, NO_POSITION (-1) is stored as 0, so setupAdapter
			// scrolls to the top.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION)
			{
				itemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", itemIndex);
					if (playlist != null)
					{
						// Playback state and current track are written only when a playlist
						// exists, and the list index is written regardless.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// Compares with matches, so a separately loaded copy of the same playlist also counts as
		// playing.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the refresh indicator, or remembers to show it once the refresh menu item exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// The menu item's action view becomes the refresh_progress layout, and the pending
			// flag is cleared.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showProgress = false;
		} else
		{
			showProgress = true;
		}
	}

	/**
	 * Removes the refresh indicator.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		showProgress = false;
	}

	/**
	 * Sets the track title on the music controls and keeps it as the status text.
	 *
	 * @param title The track title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the text of the current track time on the music controls.
	 *
	 * @param text The text.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the text of the total track time on the music controls.
	 *
	 * @param text The text.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Updates the seek bar on the music controls based on the values in the service.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call. It stays disabled unless the service is
		// playing this playlist, and its maximum is the service's duration.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			} else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// Only a null cached title view triggers the update, which is why playTrack
					// clears it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String currentTimeText;
					// A position of -1 shows as progress 0 and "0:00"; a duration of -1 likewise
					// shows "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTimeText = TimeFormatter.format(seekPosition);
					} else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText;
					if (duration != -1)
					{
						totalTimeText = TimeFormatter.format(duration);
					} else
					{
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying())
					{
						// While playing, progressUpdater takes over the updates once a second.
						seekBar.postDelayed(progressUpdater, 1000L); /* 1 second */
					}

				} else
				{
					seekBar.setProgress(0);
				}
				// Each call installs a fresh listener. User drags update the time text, but seek
				// only while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Resets the seek bar progress and the current time text on the music controls.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the play and pause buttons on the music controls based on the playback status.
	 *
	 * @param visible True while playing; shows the pause button instead of the play button.
	 */
	private void updatePlayPauseButtons(boolean visible)
	{
		// The pause button shows only while playing and while the service is on this playlist;
		// otherwise the play button shows.
		visible = visible && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (!visible)
			{
				playButton.setVisibility(View.VISIBLE);
			} else
			{
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// Forced visible, since the blinker may have stopped during an invisible phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager loads asynchronously and answers with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast; the age limit comes from the caller.
		Intent intentLoad = new Intent("lanlabex.psalms.app.Audio335382.PlaylistManager.action.LOAD", null,
				this, Audio335382_PlaylistManager.class);
		intentLoad.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intentLoad.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intentLoad);
	}

	private void savePlaylist()
	{
		Intent intentSave = new Intent("lanlabex.psalms.app.Audio335382.PlaylistManager.action.SAVE", null,
				this, Audio335382_PlaylistManager.class);
		intentSave.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static slot before the SAVE intent, so
		// the service finds it when the intent arrives.
		Audio335382_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentSave);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("lanlabex.psalms.app.Audio335382.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio335382_PlaylistManager.class);

		// The manager receives a playlist shell carrying the id and stored modes, together with
		// the resource array ids to fill it. It saves after expanding and answers with
		// PLAYLIST_EXPANDED, which hides the spinner.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio335382_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID",
		                                    R.array.Audio335382_track_files);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID",
		                                    R.array.Audio335382_track_titles);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                                    R.array.Audio335382_track_descriptions);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                                    R.array.Audio335382_track_types);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
		                                    PLAYLIST_FILENAME);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		                                    true);

		startService(intent);
		showRefreshProgress();
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later playlists only replace its data, so the list view is
		// not rebuilt.
		if (recyclerView.getAdapter() == null)
		{
			final int declaredRowViewId = R.layout.audio_list_row_audio335382;
			int rowViewResId = declaredRowViewId;
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist, rowViewResId);
			recyclerView.setAdapter(adapter);
		} else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Set the current position of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the scroll position written by savePlaybackState, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the first track if a refresh is awaited and the service is not playing this playlist.
		if (awaitingRefresh && playlist != null && audioService != null)
		{
			// With a refresh waiting, playback starts at track 0 when the service is stopped, or
			// when it is paused on a different playlist. A refresh that found nothing to start
			// still clears the flag.
			boolean isSame = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped())
			{
				playTrack(0);
			} else if (audioService.isPaused() && !isSame)
			{
				playTrack(0);
			}
			awaitingRefresh = false;
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the current track when it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist loaded)
	{
		// When the service holds a different instance that matches the loaded playlist, the
		// service's current item is located in the loaded list, first as an item and then by uri,
		// and made current there. For example, if the service plays the item that is index 6 in
		// the loaded list, index becomes 6. A non-matching service playlist returns early and is
		// not replaced.
		if (audioService != null && loaded != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				if (!currentPlaylist.isEqualTo((Object)playlist))
				{
					if (!currentPlaylist.matches(loaded))
					{
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loaded.indexOf(currentItem);
							if (index == -1)
							{
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes over the service's playback state, so rows show the
				// right state after the swap.
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	private boolean shouldFetchStreamInfo(String uri)
	{
		// A null uri, or the uri that last failed, skips the network fetch.
		return uri != null && !uri.equals(lastErrorHtml);
	}

	private boolean isCached(String uri)
	{
		// Confirms the cached file exists on disk, not just that the cache has an entry.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		// With metadata, the title becomes the item title, two line separators and the song title,
		// and the stream section gets five lines: status, current and unique listeners, peak,
		// maximum and bitrate. Artist, album and year are always reset, and the non-live callback
		// fills them afterwards.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					                                              : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					                  Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					                  Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					                  Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					                  Integer.valueOf(metadata.bitrate))).toString();
		} else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Pending state is cleared at once, while the dialog swap is posted to the main thread
		// because the callback may come from elsewhere.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_LOADING);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					shouldFetchStreamInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED install the new playlist with the stored
	 * modes, sync the service, rebuild the adapter and redraw the indicators. NOT_LOADED falls
	 * back to expanding from resources. ERROR only hides the spinner for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context aContext, Intent intent)
		{
			String action = intent.getAction();
			// Update the playlist and media controls if the playlist has been loaded.
			if ("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean replacePlaylist;
				if (audioService != null)
				{
					Playlist playlist1 = audioService.getPlaylist();
					// Decided against the old playlist, before the field is replaced: true when
					// the service has none or plays a matching one.
					replacePlaylist = (playlist1 == null) || playlist1.matches(playlist);
				} else
				{
					replacePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio335382_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateModeIndicators();

					// Save any new tracks in the playlist.
					savePlaylist();
					if (replacePlaylist)
					{
						// replacePlaylist is false whenever audioService was null, so the service
						// is non-null here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} else if ("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else if ("lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replacePlaylist;
				if (audioService != null)
				{
					Playlist playlist1 = audioService.getPlaylist();
					replacePlaylist = (playlist1 == null || playlist1.matches(playlist));
				} else
				{
					replacePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio335382_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateModeIndicators();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "lanlabex.psalms.app.Audio335382.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts. onStart registers it and
	 * onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context aContext, Intent intent)
		{
			String action = intent.getAction();
			if (!"lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the activity UI based on service status broadcasts.
		 */
		@Override
		public void onReceive(Context aContext, Intent intent)
		{
			String action = intent.getAction();
			// Ignore broadcasts from the service if it is not playing this playlist.
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
				intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				String currentTimeText;
				switch (playbackState)
				{
					// Preparing shows the new title and the pause button, with zero progress.
					// Stopped resets the bar and title. Playing restarts the per-second updates.
					// Paused shows play and starts the blink.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						currentTimeText = "0:00";
						setCurrentTimeText(currentTimeText);
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it already shows the no_track placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				// Rows are redrawn after every state change so each row's state marker follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTimeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTimeText);
				}
			} else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. When the service is stopped and a
				// real title is still shown, the title is cleared instead.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if (!"lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)
					&& "lanlabex.psalms.app.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context aContext, Intent intent)
		{
		}
	}

	/**
	 * Runs in the background after the cache service connects, reading the activity's fields
	 * through activity. With an audio service, each playlist item is reconciled with the cache:
	 * stale downloaded flags are cleared, queued downloads are started, stray PLAYING or STREAMING
	 * states are reset to STOPPED, and the current item gets its live state. Without one, only
	 * downloaded flags are checked. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio335382 activity;

		@Override
		protected final Object doInBackground(final Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageReadable = CacheSettings.isStorageReadable();
				boolean autoDownload = CacheSettings.isStorageWritable();
				if (activity.audioService != null)
				{
					boolean playingPlaylist = playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// item, so no row counts as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistLength = playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.contains(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// Clear the downloaded flag unless the cached file can be confirmed.
							if (cacheItem.downloaded && !(storageReadable && activity.isCached(uri)))
							{
								activity.audioCacheService.setDownloaded(uri, false);
								modified = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when storage is writable, and
							// never for live or non-downloadable items.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.download(item.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The current item's cache state mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playingPlaylist && isCurrent)
						{
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									status = CacheItem.CacheState.STREAMING;
								} else
								{
									status = CacheItem.CacheState.PLAYING;
								}
							} else
							{
								if (!activity.audioService.isPaused())
								{
									// Neither playing nor paused, so the current item's state is
									// left as it is.
									continue;
								}
								status = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(uri, status);
							modified = true;
						}
					}
				} else
				{
					int playlistLength = playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(storageReadable && activity.isCached(uri)))
							{
								activity.audioCacheService.setDownloaded(uri, false);
								modified = true;
							}
						}
					}
				}
			} else if (playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled in
			// onStop.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Runnable for updating the seek bar while a track is playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					} else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L); /* 1 second */
					}
				}
			}
		}
	};

	/**
	 * A single Toast is reused, so quick mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	private void showConfirmDialog(String title, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The negative button shares the OK listener, so that listener's switch handles both
		// buttons, while back or an outside tap goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
		                                .setPositiveButton(android.R.string.ok, okListener)
		                                .setNegativeButton(android.R.string.cancel, okListener)
		                                .setOnCancelListener(cancelListener)
		                                .create().show();
	}

	/**
	 * Records the request and asks the user first. OK opens the system write-settings screen for
	 * this package under REQUEST_CODE_MANAGE_WRITE_SETTINGS, and onActivityResult picks the
	 * request up again. Cancel or dismissal clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:lanlabex.psalms.app"));
						startActivityForResult(settingsIntent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(title, okListener, cancelListener);
	}
}
