/*
 * Shows one playlist as a scrolling list with transport controls and drives a bound AudioService,
 * mostly by sending it action intents through startService. onStart binds the audio and cache
 * services and registers three broadcast receivers; onStop saves, cancels the cache sync, unbinds
 * and unregisters. The playlist is either built from resource arrays in onCreate or delivered by
 * Audio335388_PlaylistManager broadcasts after a load or expand, and then syncServicePlaylist and
 * setupRecyclerView line up the service and the list. Shuffle and repeat modes persist in shared
 * preferences and are read back on each use. Per-track context actions set ringtones through a
 * permission chain, share text, fetch track info into dialogs 2 and 3, and manage cached
 * downloads.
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
import android.media.AudioManager;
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

public class Audio335388 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a ringtone request held in pendingRequestCode and pendingTrackIndex.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. The menu item id carries the track position and
	 * onContextItemSelected switches on the group. Groups 1 to 3 double as runtime permission
	 * request codes, which onRequestPermissionsResult maps to ringtone types 1, 2 and 4.
	 */
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_RINGTONE                 = 1;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_NOTIFICATION_SOUND       = 2;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_ALARM_SOUND              = 3;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_SHARE                    = 4;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_INFO               = 6;

	/**
	 * onContextItemSelected handles groups 11 to 19, but onCreateTrackContextMenu adds entries
	 * only for track info, ringtone, notification, alarm and share.
	 */
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_DOWNLOAD                 = 11;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_DOWNLOAD_NO_AUTOPLAY     = 12;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_CANCEL_DOWNLOAD          = 13;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_PLAY_DOWNLOADED          = 14;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_PLAY_FROM_INTERNET       = 15;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_PAUSE              = 16;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_STOP               = 17;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_SET_TO_BEGINNING         = 18;
	private static final int TRACK_CONTEXT_MENU_RESULT_GROUPID_DELETE_DOWNLOADED        = 19;

	/**
	 * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means unresolved; onCreate fills it from AppUtils.getAppNameResId and the share fallbacks
	 * pass it to AppUtils.getAppName.
	 */
	int accentIndex = -1;

	/**
	 * Last text given to setTrackTitle. It survives recreation through instance state and is
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Bind flags for the cache connection, kept like serviceBound and serviceBinding; onStop
	 * unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 in either field means no ringtone request is pending. They carry the chosen action and
	 * track across the rationale dialog, the permission prompt and the write-settings screen, and
	 * every end of that chain resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Started when the cache service connects and cancelled in onStop, so it never outlives a
	 * start/stop cycle.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read for its scroll
	 * offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored after layout in onPrepareDialog and reset to
	 * 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info strings filled by showTrackInfo and the fetch callbacks, and saved in instance
	 * state so dialog 2 can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; non-null means a fetch is running. It is saved as a
	 * parcelable, and onCreate treats its presence like an open info dialog.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Response body from the last failed stream-info fetch. It is written in the StreamInfoTask
	 * error callback before a handler post, so volatile keeps that write visible to main-thread
	 * reads in hasNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list must be expanded by the PlaylistManager service; the
	 * playlist then arrives by broadcast, onStop saves it to file and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once the service connects or the adapter is set up; onCreate
	 * resets it to false.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu exists. refreshSpinning remembers a spinner request made before
	 * then, and needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may swap it for the service's own instance when
	 * the two match, so both sides then share one object.
	 */
	private Playlist playlist;
	private CacheLoadTask cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a fast run of toggles replaces the text in one toast instead of
	 * stacking toasts.
	 */
	private Toast toast = null;

	/**
	 * Start values only; applyToolbarColors overwrites both from the theme or the swatch accent.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * serviceBinding is set when a bind is issued and serviceBound when the connection arrives;
	 * onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gates for the ringtone, notification, alarm and share context actions, checked when the menu
	 * is built and again when an entry is picked.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped by the blinker's runnable to alternate the visibility of the current-time text.
	 */
	private boolean blinkShown = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ProgressBlinker blinkAnimator;

	/**
	 * The blinker's runnable first applies blinkShown to the current-time view and then flips it:
	 * with blinkShown false the first run hides the view and the next shows it. Nothing happens
	 * while the view has not been looked up.
	 */
	public Audio335388()
	{
		super();
		blinkAnimator = new ProgressBlinker(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkShown ? View.VISIBLE : View.INVISIBLE);
					blinkShown = !blinkShown;
				}
			}
		});
	}

	/**
	 * Builds the share text. With a title the text is the title plus an optional bracket of
	 * artist, album and year joined by ", "; without a title it is the URI. Example: title "Hymn",
	 * artist "Choir", album empty, year "1999" gives "Hymn (Choir, 1999)". The result is always
	 * passed through the listening_to template, so a null item or an item with neither title nor
	 * URI yields the template with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// The bracket appears only when at least one of artist, album or year is
				// non-empty; otherwise the bare title is used.
				if (haveArtist || haveAlbum || haveYear)
				{
					s = title + " (";

					if (haveArtist)
					{
						s += artist;
						if (haveAlbum)
						{
							s += ", " + album;
						}
						if (haveYear)
						{
							s += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							s += album;
							if (haveYear)
							{
								s += ", " + year;
							}
						}
						else
						{
							if (haveYear)
							{
								s += year;
							}
						}
					}

					s += ")";
				}
				else
				{
					s = title;
				}

				if (item.isRemote())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					s = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Second step of the ringtone chain, after write-settings access. It stores the request in the
	 * pending fields, then checks the storage permission: if granted it calls setRingtone at once,
	 * else it requests the permission with requestCode, showing a rationale dialog first when the
	 * platform asks for one. Because the request code equals the menu group id,
	 * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		if (!granted)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode because this listener runs later, after
								// the dialog; it still holds requestCode unless a cancel path has
								// cleared it.
								ActivityCompat.requestPermissions(Audio335388.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// ringtone type codes: 1 = ringtone, 2 = notification, 4 = alarm
			switch (requestCode)
			{
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_RINGTONE:
					setRingtone(trackIndex, 1);
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_NOTIFICATION_SOUND:
					setRingtone(trackIndex, 2);
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_ALARM_SOUND:
					setRingtone(trackIndex, 4);
					break;
				default:
					break;
			}
			// The request is finished on this path, so the pending values are cleared and a later
			// onActivityResult cannot replay it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist. Callers pass 86400000 ms
	 * (24 × 60 × 60 × 1000, one day) or 0 as the age limit. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillisecs)
	{
		Intent intent = new Intent("lanlabex.psalms.app.Audio335388.PlaylistManager.action.LOAD", null, this, Audio335388_PlaylistManager.class);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335388_playlist.json");
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

		startService(intent);
	}

	/**
	 * The same click listener serves both buttons, so callers branch on the button id; a dismissal
	 * without a button goes to cancelListener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Fills the track-info fields from the item and, for live streams, from metadata. Metadata
	 * counts as present only when it is non-null and not the TrackMetadata.empty() instance (a
	 * reference comparison). With a song title the shown title is the item title, a blank line,
	 * then the song title. Artist, album and year are cleared here, so callers that have file tags
	 * must assign them afterwards.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String trackDescription;
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + newLine + newLine + metadata.getSongTitle()) : item.title;
			// A non-zero status selects the online string, zero the offline one; each stat line
			// ends with the platform line separator.
			trackDescription = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
			trackDescription += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
			trackDescription += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
			trackDescription += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
			trackDescription += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackDescription = "";
		}

		trackInfoShoutcast = trackDescription;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a fetch: clears the fetch state, then on the main thread replaces progress dialog 3
	 * with dialog 2 scrolled to the top.
	 */
	private void setTrackInfoAndShow(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog drops the cached progress dialog, so the next showDialog(3) is
					// recreated and onPrepareDialog starts a new fetch.
					removeDialog(3);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * On connect it takes the service from the binder's reference and refreshes the seek bar. If
	 * the service has no playlist it receives this one without autoplay; if it holds a matching
	 * one, the activity adopts the service's instance and points the adapter at it, so selection
	 * and state are shared. A service playing a different playlist is left untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkAnimator != null)
				{
					blinkAnimator.stop();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Playback requested before the service was available starts here with track 0.
				if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The cache file is switched before the sync task starts, so the task reads this
			// activity's cache records.
			audioCacheService.switchCache("Audio335388_cache.dat");
			// The rows' cache states are reconciled once the cache is there. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio335388.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so it stops on its own after
	 * a pause or stop. A position of -1 means unknown and shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Applies the mode to the activity playlist and the service playlist and stores it under
	 * "PLAYLIST_MODE", where getShuffleMode reads it back. The service list is shuffled only when
	 * its order differs from the activity list; after onServiceConnected adopts the service
	 * instance both names refer to the same object, which must not be shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean newList = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (newList)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences pref = getAppPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffle gets the active colour; sequential and any other mode get the inactive colour and
	 * the plain shuffle drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int iconColor;

			switch (shuffleMode)
			{
				case SHUFFLE:
					iconColor = activeIconColor;
					break;
				case SEQUENTIAL:
					iconColor = inactiveIconColor;
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				default:
					iconColor = inactiveIconColor;
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist and stores it under "REPEAT_MODE"
	 * for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences pref = getAppPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Chooses the repeat or repeat-one drawable; ALL_TRACKS and ONE_TRACK take the active colour,
	 * OFF the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int iconColor;

			switch (repeatMode)
			{
				case ALL_TRACKS:
					iconColor = activeIconColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				case ONE_TRACK:
					iconColor = activeIconColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case OFF:
					iconColor = inactiveIconColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				default:
					iconColor = inactiveIconColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The pause button shows only when playing is true and the service holds this activity's
	 * playlist; in every other case the play button shows. Both buttons are looked up once and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		ImageButton button;
		boolean isPlayingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		button = playButton;
		if (button != null)
		{
			if (isPlayingPlaylist)
			{
				button.setVisibility(View.GONE);
			}
			else
			{
				button.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		button = pauseButton;
		if (button != null)
		{
			if (isPlayingPlaylist)
			{
				button.setVisibility(View.VISIBLE);
			}
			else
			{
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when url is non-null and differs from lastBadHtml; a null url gives false.
	 */
	private boolean hasNewHtml(String url)
	{
		return (url == null) ? false : !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and the file at the cache
	 * service's path for it exists on disk.
	 */
	private boolean isFileCached(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	}

	// Points the service at the new playlist, keeping the service's current track selected when it is part of it.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Called before the playlists are compared.
				Playlist.prepare();
				// When the service already holds the activity's current playlist, no index search
				// is needed and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing an unrelated playlist keeps it; returning here skips
					// setPlaylist.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's current index is kept when its item is the service's current
					// item. Otherwise the current item is searched in the new list by identity,
					// then by URI. Example: service on "b.mp3" at index 1, new list ["a.mp3",
					// "c.mp3", "b.mp3"]: indexOf may fail, indexOfUri gives 2.
					int foundIndex = servicePlaylist.getCurrentIndex();
					if (foundIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem()))
					{
						AudioItem newCurrentTrack = audioService.getCurrentItem();
						if (newCurrentTrack != null)
						{
							foundIndex = newPlaylist.indexOf(newCurrentTrack);
							if (foundIndex == -1)
							{
								foundIndex = newPlaylist.indexOfUri(newCurrentTrack.uri);
							}
						}
						else
						{
							foundIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's selection as it is.
					if (newPlaylist.isValidIndex(foundIndex))
					{
						newPlaylist.setCurrentIndex(foundIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Hands one track to SetRingtoneService when external storage is mounted. Live streams are
	 * refused, and type 1 (ringtone) also needs telephony; notification and alarm do not. The
	 * result comes back as a broadcast to SetRingtoneReceiver. Every failure shows a long toast
	 * instead of throwing, except that getRingtoneTypeName throws for a type other than 1, 2 or 4.
	 */
	private void setRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != 1)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service's playlist matches
	 * it.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) ? true : false;
	}

	/**
	 * Selects the track, hands the playlist to the service without autoplay and sends the play
	 * action with the index. trackTitleView is cleared so updateSeekBar picks up the new
	 * now-playing text. When the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the seek bar later.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter, so nothing plays until setupRecyclerView has
		// installed one.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself passes through the manager's
	 * static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("lanlabex.psalms.app.Audio335388.PlaylistManager.action.SAVE", null, this, Audio335388_PlaylistManager.class);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335388_playlist.json");
		Audio335388_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a row already removed from the list, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back. The
	 * ringtone entry also needs telephony, so it is absent on devices without a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) menu.add(TRACK_CONTEXT_MENU_RESULT_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(TRACK_CONTEXT_MENU_RESULT_GROUPID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(TRACK_CONTEXT_MENU_RESULT_GROUPID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(TRACK_CONTEXT_MENU_RESULT_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio335388_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Return from the write-settings screen: access is checked again and, if granted, the pending
	 * request continues to the storage-permission step; if refused, the pending values are
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
		{
			boolean allowed = canWriteSettings();
			if (allowed)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play sends the playlist's current index with player type 0. Prev and next
	 * go to the service only while it plays this playlist; otherwise they just move the local
	 * selection and redraw the list, so nothing starts playing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode.
					Playlist.RepeatMode curRepeatMode = getRepeatMode();
					switch (curRepeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the action picked in a track's context menu. The item id is the row position; -1 and
	 * unknown groups fall through to super. The ringtone, notification and alarm groups first need
	 * write-settings access and then storage permission, and either step may pause the request in
	 * the pending fields.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(TRACK_CONTEXT_MENU_RESULT_GROUPID_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(TRACK_CONTEXT_MENU_RESULT_GROUPID_RINGTONE, position);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(TRACK_CONTEXT_MENU_RESULT_GROUPID_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(TRACK_CONTEXT_MENU_RESULT_GROUPID_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(TRACK_CONTEXT_MENU_RESULT_GROUPID_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(TRACK_CONTEXT_MENU_RESULT_GROUPID_ALARM_SOUND, position);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_SHARE:
					if (shareAllowed)
					{
						Intent sharingIntent;
						if (playlist != null)
						{
							// The share text falls back to the app name when buildNowPlayingText
							// gives an empty string.
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								sharingIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sharingIntent = null;
						}
						if (sharingIntent != null)
						{
							startActivity(sharingIntent);
						}
					}
					break;
				// The fetch does not start here: the item is stored and progress dialog 3 opens,
				// and onPrepareDialog for dialog 3 starts the fetch.
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLive();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// With the cache service bound the download is queued directly; otherwise an
				// intent starts AudioCacheService with the URI and an autoplay flag. Live items
				// and items that are not downloadable are skipped.
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_DOWNLOAD_NO_AUTOPLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the pick does nothing.
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_PLAY_DOWNLOADED:
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_PLAY_FROM_INTERNET:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_PAUSE:
					if (audioService != null && playlist != null)
					{
						boolean pausePlaylistTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (pausePlaylistTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_TRACK_STOP:
					if (audioService != null && playlist != null)
					{
						boolean stopPlaylistTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (stopPlaylistTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current playing track the service seeks to 0 and the stored progress is
				// reset; for any other track only the stored progress is reset, and only with the
				// cache service bound. The list redraws only if something changed.
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_SET_TO_BEGINNING:
					if (audioService != null && playlist != null)
					{
						boolean refresh = false;
						boolean seekPlaylistTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (seekPlaylistTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}

						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly when the cache service is bound, otherwise by
				// starting the service with a DELETE intent.
				case TRACK_CONTEXT_MENU_RESULT_GROUPID_DELETE_DOWNLOADED:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the music controls, wires the buttons, prepares the list and restores saved state,
	 * then picks the playlist source. If the manager is idle, an expandable list is loaded from
	 * file asynchronously and a fixed list is built from resource arrays at once. If the manager
	 * is busy, its broadcast will deliver the list, and the refresh spinner is started when it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio335388_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View music_controls = viewStub.inflate();

			if (music_controls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton shuffleNowPlaying = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleNowPlaying != null)
		{
			shuffleNowPlaying.setOnClickListener(this);
		}

		ImageButton repeatNowPlaying = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatNowPlaying != null)
		{
			repeatNowPlaying.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentIndex == -1)
		{
			accentIndex = AppUtils.getAppNameResId(this);
		}

		// Becomes true when a track-info dialog was open or a fetch was running before recreation.
		boolean refreshIntoRetainedInstance = false;
		if (savedInstanceState != null)
		{
			refreshIntoRetainedInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refreshIntoRetainedInstance;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				refreshIntoRetainedInstance = true;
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startPlaybackPending = false;

		if (!Audio335388_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio335388_track_types, R.array.Audio335388_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: on a fresh start the saved file is accepted if at most 86400000 ms (one
				// day) old; while track info is being restored 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !refreshIntoRetainedInstance) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio335388/playlist_813698_725917_335388";

				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio335388_track_files, R.array.Audio335388_track_titles, R.array.Audio335388_track_descriptions, R.array.Audio335388_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();

				setupRecyclerView();
			}
		}
		else
		{
			// Restoring state keeps the saved flags; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio335388_track_types, R.array.Audio335388_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio335388_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adWrapper = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adWrapper);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no swatch accent yet, so colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows the collected track info and clears showingTrackInfo when dismissed. Dialog 3
	 * is an indeterminate progress dialog; cancelling it cancels the running fetch and removes the
	 * dialog so the next request builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The refresh item stays only while an expandable list can be refreshed. A spinner request
	 * made before the menu existed is applied here now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adWrapper = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adWrapper);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinkAnimator != null)
		{
			blinkAnimator.stop();
		}
	}

	/**
	 * Share builds its text from the service's now-playing text plus the URI of a remote current
	 * item. When no track is loaded it uses the playlist's current item, and the app name as a
	 * last resort. The shuffle entries leave handled false, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String serviceNowPlaying = audioService.getNowPlayingText();
					// The service's no_track placeholder is not shared as a title.
					if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 && !serviceNowPlaying.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, serviceNowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + item2.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sharingIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (handled == false)
		{
			return (super.onOptionsItemSelected(item)) ? true : false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Saves the list scroll position and playback state while the activity is still visible.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the track-info fields: each section's heading, divider and text show
	 * only when its value is non-empty. Dialog 3 starts the fetch for trackInfoItem: stream
	 * metadata for live items, file tags for assets and remote files. Each callback clears the
	 * fetch state and posts its UI work to the main thread.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Nothing is filled unless the dialog is meant to be showing and its view has been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null)
				{
					break;
				}
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String titleStr = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(titleStr);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out; an
						// immediate scrollTo could be clamped to the old height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;
			case 3:
				final AudioItem item2 = trackInfoItem;

				if (item2 != null)
				{
					// A live stream is queried only when hasNewHtml passes for its URI; otherwise
					// the dialog shows with empty metadata.
					if (item2.type.isLive())
					{
						if (hasNewHtml(item2.uri))
						{
							trackInfoItem = item2;
							final AudioItem item3 = trackInfoItem;
							StreamInfoTask.DownloadCallback taskCallback = new StreamInfoTask.DownloadCallback()
							{
								@Override
								public final void onMetadata(final TrackMetadata metadata)
								{
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												showTrackInfo(item3, metadata);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}

								@Override
								public final void onError(String htmlResponse, int code)
								{
									// The failed response is kept, so hasNewHtml compares later
									// requests against it.
									lastBadHtml = htmlResponse;
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												Toast.makeText(Audio335388.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(taskCallback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item2.uri});
						}
						else
						{
							setTrackInfoAndShow(item2, TrackMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = item2;
						final AudioItem item1 = trackInfoItem;
						TrackInfoListener taskCallback = new TrackInfoListener()
						{
							@Override
							public final void onTrackInfo(final TrackInfo info)
							{
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											// The file's tags fill artist, album and year. The title
											// and description come from the item.
											showTrackInfo(item1, null);
											trackInfoArtist = (info != null) ? info.artist : "";
											trackInfoAlbum = (info != null) ? info.album : "";
											trackInfoYear = (info != null) ? info.year : "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						// Assets are opened through the asset manager, other items are fetched by
						// URI.
						if (item2.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
							trackInfoTask = assetInfoTask;
							try
							{
								String url = item2.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException ioexception)
							{
								ioexception.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											showTrackInfo(item2, TrackMetadata.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCallback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item2.uri});
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Toast.makeText(Audio335388.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
		if (shuffle_mode != null)
		{
			SubMenu shuffleModeSubMenu = shuffle_mode.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = null;
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = shuffleModeSubMenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem item = null;
				int menuItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}

				item = repeatModeSubMenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm group ids and map to
	 * ringtone types 1, 2 and 4. A denial or an empty result sets nothing. The pending values are
	 * cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, an EXPANDED status starts a fresh expansion and SAVED reloads the
	 * file with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio335388_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog and fetch state, the refresh flags and the status text that onCreate reads
	 * back. The scroll offset is captured only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and the cache service once per start cycle, guarded by the audio
	 * flags only, then registers the receivers that are not already registered and refreshes the
	 * seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
			// Binding with BIND_AUTO_CREATE creates the service if needed; the action and player
			// type 0 travel in the bind intent.
			intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBinding = true;
		}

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

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache sync, unbinds both services, unregisters all three receivers and drops cached views.
	 * onStart redoes each of these, so the two must stay paired.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio335388_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is reset only together with an unbind. A pending bind is unbound too, so
		// onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next updateSeekBar and setTrackTitle look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 keeps the current background; the accent is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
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

	/**
	 * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int strRes;
		switch(type)
		{
			case 1:
				strRes = R.string.ringtone;
				break;
			case 2:
				strRes = R.string.notification_sound;
				break;
			case 4:
				strRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(strRes);
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from the activity's own
	 * getPreferences store used for list position.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("lanlabex.psalms.app.AudioActivity", 0);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as default. RepeatMode.valueOf throws IllegalArgumentException
	 * for a stored name that is not a constant. The fallbacks to the playlist, then the service,
	 * then OFF apply only when no preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as default, with the same fallback order as
	 * getRepeatMode; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					playlistMode = audioService.getShuffleMode();
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the PlaylistManager to build the playlist from the resource arrays. An empty playlist
	 * carrying the id, modes and owner is passed through the static setter, and the intent carries
	 * the array resource ids, the file name and a save-after flag. The spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("lanlabex.psalms.app.Audio335388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335388_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio335388/playlist_813698_725917_335388";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio335388_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335388_track_files);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335388_track_titles);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335388_track_descriptions);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335388_track_types);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335388_playlist.json");
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the
	 * "listIndex" saved by savePlaybackState (0 if none) and, if playback was requested, starts
	 * track 0 when the service is stopped or is paused on a different playlist.
	 */
	private void setupRecyclerView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335388));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences pref = getPreferences(0);
		if (pref != null)
		{
			int lastPosition = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastPosition);
			}
		}

		if (startPlaybackPending && playlist != null && audioService != null)
		{
			boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
			{
				playTrack(0);
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * First step of the ringtone chain when settings are not writable: stores the request,
	 * explains it, and opens the system write-settings screen for this package. The result returns
	 * to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:lanlabex.psalms.app"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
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
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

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
	 * Empty or null messages are ignored.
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

	/**
	 * Stores the first fully visible row (-1, meaning none, becomes 0) and, with a playlist, its
	 * playback state name and current index in the activity's own preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(0);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so access counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE, meaning no telephony; when no TelephonyManager is returned
	 * the device is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			return (manager.getPhoneType() != 0) ? true : false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Without the menu item the request is only remembered in refreshSpinning, which is saved in
	 * instance state and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshSpinning = false;
	}

	/**
	 * Re-finds the seek bar on each call and enables it only while the service plays this
	 * playlist. Max is the duration, a position of -1 shows as 0 and "0:00", and the once-a-second
	 * updater starts when playing. The listener seeks only on user drags and only while this
	 * playlist is the one playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String progress;
					if (position != -1)
					{
						seekBar.setProgress(position);
						progress = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						progress = "0:00";
					}
					setCurrentTimeText(progress);

					int duration = audioService.getDuration();
					progress = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(progress);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
					{
						if (!fromUser)
						{
							return;
						}

						if (audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progressValue);
							}
							setCurrentTimeText(TimeFormatter.format(progressValue));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so the title survives
	 * recreation.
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
	 * An accent of -1 takes the primary colour of the toolbar theme, any other value is used as
	 * is. The inactive colour is the theme's secondary text colour derived from it, and falls back
	 * to the active colour when the theme attribute is absent. Play, pause, prev, next and the
	 * time texts get the active colour, shuffle and repeat the inactive one.
	 */
	private void applyToolbarColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int iconThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (iconThemeRes != 0)
			{
				activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, iconThemeRes));
			}
		}
		else
		{
			activeIconColor = accentColor;
		}

		inactiveIconColor = activeIconColor;

		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRes), activeIconColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeIconColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(activeIconColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleNowPlaying = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleNowPlaying != null)
		{
			shuffleNowPlaying.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatNowPlaying = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatNowPlaying != null)
		{
			repeatNowPlaying.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
		{
			timeTotalText.setTextColor(activeIconColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to service broadcasts only while the service plays this playlist. State changes
	 * update the seek bar, the buttons, the time blinker and the title, then redraw the list;
	 * position, now-playing text and error messages update their views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
				intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the extra is not a PlaybackState name
				// and NullPointerException if it is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

				switch (state)
				{
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkAnimator != null && currentTimeView != null)
						{
							blinkAnimator.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkAnimator != null)
						{
							blinkAnimator.stop();
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkAnimator != null && currentTimeView != null)
						{
							blinkAnimator.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkAnimator != null && currentTimeView != null)
						{
							blinkAnimator.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String str = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text is blanked unless the title already shows the placeholder.
				if (str == null || str.length() == 0)
				{
					str = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								str = "";
							}
						}
					}
				}
				setTrackTitle(str);
			}
			else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Applies results from the PlaylistManager. Loaded and expanded lists replace the activity
	 * playlist, take the stored modes, and are synced with the service and the adapter. A failed
	 * load falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean startPlayback = false;

			if ("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Computed against the previous playlist, before it is replaced: true when the
					// service has no list or its list matches the old one.
					startPlayback = (servicePlaylist != null) ? servicePlaylist.matches(playlist) : true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio335388_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupRecyclerView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved straight back to file; the expanded branch skips this
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylistToFile();

					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkAnimator != null)
							{
								blinkAnimator.stop();
							}
						}
					}
				}
			}
			else if ("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					startPlayback = (servicePlaylist != null) ? servicePlaylist.matches(playlist) : true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio335388_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupRecyclerView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("lanlabex.psalms.app.Audio335388.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (s != null)
				{
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name.
					status = PlaylistStatus.valueOf(s);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records with the playlist off the main thread. Downloaded flags are
	 * cleared when the file cannot be read, queued downloads restart when storage is writable, and
	 * stale PLAYING or STREAMING states reset to STOPPED. The current track is marked PLAYING,
	 * STREAMING or PAUSED from the service. The loop stops early once cancelled, and onPostExecute
	 * redraws the list only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio335388 activity;

		@Override
		protected final Object doInBackground(Object[] aobj)
		{
			Playlist playlist = activity.playlist;
			boolean madeChanges = false;

			if (playlist == null || activity.audioCacheService == null)
			{
				if (playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}
			else
			{
				boolean storageReadable = CacheSettings.isStorageReadable();
				boolean storageWritable = CacheSettings.isStorageWritable();

				if (activity.audioService != null)
				{
					boolean matchingPlaylist = playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as current,
					// so no row matches it and stale playing states get reset.
					AudioItem currentTrack = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int totalTracks = playlist.size();

					for (int i = 0; i < totalTracks && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentTrack);

							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded whose file is missing, or whose
								// storage cannot be read, loses the flag.
								if (cacheItem.downloaded && !(storageReadable && activity.isFileCached(url)))
								{
									activity.audioCacheService.setDownloaded(url, false);
									madeChanges = true;
								}
								CacheItem.CacheState cachestate = cacheItem.state;
								if (storageWritable && cachestate == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else
								{
									// Only a row that is not the current track of the matching
									// playlist drops its playing or streaming state.
									if (cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
									{
										if (!matchingPlaylist || !isCurrentItem)
										{
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											madeChanges = true;
										}
									}
								}
							}

							if (matchingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState playerState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(url, playerState);
									madeChanges = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									madeChanges = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service only the downloaded flags are checked.
					int totalTracks = playlist.size();
					madeChanges = false;

					for (int i = 0; i < totalTracks && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded && !(storageReadable && activity.isFileCached(url)))
							{
								activity.audioCacheService.setDownloaded(url, false);
								madeChanges = true;
							}
						}
					}
				}
			}
			return new Boolean(madeChanges);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			// True means at least one record changed and the rows need redrawing; a cancelled task
			// leaves the list as it is.
			Boolean triggerRebind = (Boolean)obj;

			if (!isCancelled())
			{
				if (triggerRebind != false)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
