/*
 * Shows one playlist of audio tracks with play, pause, seek, skip, shuffle and repeat controls,
 * and drives playback through AudioService and downloads through AudioCacheService. The list is
 * either built at once from resource arrays or loaded and expanded by Audio335374_PlaylistManager,
 * whose broadcasts install the result in the playlist field. onStart binds both services and
 * registers receivers; the connections and service broadcasts then keep the seek bar, buttons,
 * title and rows in step. onStop saves the list, unbinds and unregisters. Shuffle and repeat modes
 * live in shared preferences, and track info and ringtone requests run through dialogs, async
 * tasks and permission steps.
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

public class Audio335374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean autoPlayEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	/**
	 * Each context menu entry uses one of these as its group and the track index as its item id,
	 * so onContextItemSelected switches on the group and reads the track index from the id.
	 */
	private static final int MENU_TRACK_INFO = 6;

	/**
	 * These groups are dispatched in the inner switch of onContextItemSelected, which routes
	 * download, cancel, play, pause, stop, rewind and delete requests to the services.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_IN_BACKGROUND_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_PLAY_DOWNLOADED_ID = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_STREAM_ID = 16;
	private static final int CONTEXT_MENU_STOP_STREAM_ID = 17;
	private static final int CONTEXT_MENU_RESET_PLAY_STREAM_ID = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOADED_ID = 19;

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
	 * dialog.
	 */
	private static final int TRACK_INFO_DLG = 2;
	private static final int GETTING_TRACK_INFO_DLG = 3;

	/**
	 * Each code is both a permission request code and the pending ringtone kind: 1 maps to
	 * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM in
	 * requestPermissionThenSetRingtone and onRequestPermissionsResult.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_1 = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_2 = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_3 = 3;

	/**
	 * Kept apart from the codes 1 to 3 so onActivityResult can tell the return from the
	 * write-settings screen from other results.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view is found; it is saved in
	 * instance state and compared against the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound is set once the connection arrives and binding as soon as bindService is called;
	 * onStop unbinds when either is set, so a bind still in progress is also released.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Reconciles cached download states with the playlist; started when the cache service connects
	 * and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track info fields below feed onPrepareDialog and are written to and read from instance
	 * state, so an open info dialog shows the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending, and
	 * restored from state so the fetch can resume.
	 */
	AudioItem toGetTrackInfo;
	/**
	 * Fetch task currently running; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose status request failed with code -1 or -3; shouldFetchStreamInfo refuses
	 * that URL. It is kept across recreation through instance state.
	 */
	volatile String last7Html;
	/**
	 * True when the list comes from the playlist manager service; it decides whether the refresh
	 * action exists, whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and both the list and the service are ready, the first track is played once and
	 * the flag is cleared.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * spinRefreshAction records that the refresh spinner was asked for before the menu item
	 * existed; needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private boolean spinRefreshAction;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask cacheLoadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it, and the share text uses it to pick the app
	 * name.
	 */
	int languageIndex = -1;
	/**
	 * Pending ringtone request kept while the user visits the settings screen or the permission
	 * dialog; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Used until applyThemeColors resolves the colors from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flips on each blinker tick, so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks touch
	 * views on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * On connect, the player is reconciled with the service. If the service holds a non-empty list
	 * that matches ours, the service's instance replaces ours, so rows show its index and state.
	 * If the service has no list or an empty one, ours is handed to it. A different non-empty list
	 * is left playing.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object; the cast assumes the service
			// returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// audioService was null during the refresh in onStart, so the seek bar is enabled and
			// filled only now.
			refreshPlayerUi();

			// A paused session found on connect resumes the blinking time label.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null &&
					audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null &&
						servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Only after the service holds the list can the first track be started.
				if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}
			// Indicators are drawn from the saved preferences, not from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService is still referenced until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service; the same connection is unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache is switched to this activity's file first, so the sync task below reads
			// and writes this list's entries.
			audioCacheService.switchCache("Audio335374_cache.dat");
			// The rows' cache states are reconciled once the cache is there. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio335374.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The cache service is gone, so the load task reference is dropped with it.
			cacheLoadTask = null;
		}
	};

	// toggles the current time label while playback is paused
	private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
		@Override
		public final void run() {
			// The label is looked up lazily by setCurrentTime, so the blinker may tick before it
			// exists.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the position once a second; it reposts itself only while the service reports playing,
	 * so it stops on its own after pause or stop and refreshPlayerUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curTime = audioService.getPosition();

					// -1 means the service has no position; SeekBar clamps -1 to its minimum and
					// the label shows 0:00.
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						setCurrentTime(TimeFormatter.format(curTime));
					}
					else {
						seekBar.setProgress(curTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio335374_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Overridden with an empty body, so the superclass handling for leaving the screen is not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Base setup runs first, since the lookups below need the content view the base class
		// sets.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio335374_activity_title);

		// The control bar is inflated from a stub; NO_ID keeps the inflated layout's own id, which
		// onToolbarSwatchReady looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached here; updatePlayPauseButtons also looks them up when they are
		// still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Fixed size lets the list skip remeasuring itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so this lookup happens once per instance.
		if (languageIndex == -1) languageIndex = AppUtils.getAppNameResId(this);

		boolean restoringTrackInfo;
		// Track info counts as being restored when the dialog was open or a fetch was pending,
		// which later stops a stale-list reload from being set to one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			last7Html = savedInstanceState.getString("LastBad7Html");
			toGetTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (toGetTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so onCreateOptionsMenu can start the spinner once the refresh item exists.
			spinRefreshAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		needsPlaylistRefresh = false;

		// When the manager service is idle, an expandable list is requested from it and arrives by
		// broadcast; any other list is built here from the resource arrays and shown at once.
		if (!Audio335374_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio335374_track_types, R.array.Audio335374_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a stale playlist is reloaded after one day, unless track info is being restored
				loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// The id, saved modes and owner give the built list the same identity that
				// matches() and the service compare against.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio335374/playlist_813698_725917_335374";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Audio335374_track_files, R.array.Audio335374_track_titles,
						R.array.Audio335374_track_descriptions, R.array.Audio335374_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();
				setupTrackList();
			}
		}
		else {
			// With the manager busy, the expandable flags are computed only on a fresh start; on
			// recreation they came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio335374_track_types, R.array.Audio335374_track_files);
			}

			// observe a playlist service started elsewhere
			if (Audio335374_PlaylistManager.isExpanding(this)) {
				// The manager is expanding a list, so the refresh spinner is shown until
				// PLAYLIST_EXPANDED or an expanding error arrives.
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Handles broadcasts from the playback service; registered in onStart and unregistered in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getAction();

			// Events for any other playlist are ignored, so this screen only reflects its own
			// list.
			if (!isCurrentPlaylistPlaying()) return;

			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(eventType)) {
				String state = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
				intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState; Enum.valueOf throws for
				// null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: title from the service, pause button shown,
					// blinking stopped, bar and label reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					// The title is blanked unless it already shows the no_track text.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// A full refresh sets the bar's range, rebinds its listener and restarts the
					// once-a-second progress polling.
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();
						break;

					default:
						break;
				}

				// Rows show each track's playback state, so all of them are redrawn after a state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(eventType)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				return;
			}
			// An empty text becomes the no_track string; a non-empty text while stopped becomes
			// empty unless the title already shows no_track. For example, "Track A" arriving while
			// stopped with title "Track B" blanks the title.
			if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventType)) {
				String nowPlayingText = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only the ERROR action reaches the title update; TRACK_CHANGED gets no handling here.
			if (!"lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(eventType) &&
					"lanlabex.psalms.app.broadcast.ERROR".equals(eventType)) {
				String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Looks the bar up again on each call because onStop clears it; the bar is enabled only while
	 * the service plays this playlist and is disabled otherwise.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				// With a track loaded, the bar's maximum becomes the track duration, so progress
				// and position share one scale.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is pulled from the service only when no title view is cached;
					// playTrackAt clears the cached view to force this.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

					int curTime = audioService.getPosition();
					String curTimeText;
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						curTimeText = TimeFormatter.format(curTime);
					}
					else {
						seekBar.setProgress(0);
						curTimeText = "0:00";
					}
					setCurrentTime(curTimeText);

					// A duration of -1 means unknown and shows as 0:00.
					int maxTime = audioService.getDuration();
					setTotalTime(maxTime != -1 ? TimeFormatter.format(maxTime) : "0:00");

					// Starts the poller; it keeps reposting itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener on each refresh; user drags seek only when this playlist is
				// playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Syncs the buttons with the service now that the bar is set up.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * True only when the service exists, this activity has a list and that list matches the one
	 * the service holds.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while the service plays this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ?
					View.GONE :
					View.VISIBLE
			);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ?
					View.VISIBLE :
					View.GONE
			);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives into saved state.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Restores visibility when stopping, so the label is never left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	// PlaylistAdapter.TrackClickListener - called when the user taps an item
	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index means no track row, so nothing is played.
		if (trackIndex < 0) return;

		// The track index becomes the playlist's current index and is sent to the service.
		playTrackAt(trackIndex);

		getBroadcastEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected Dialog onCreateDialog(int dialog) {
		switch (dialog) {
			case TRACK_INFO_DLG:
				// A new view is inflated for each created dialog and kept in trackInfoView, where
				// onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Clearing the flag on OK or cancel stops a recreated activity
								// from reopening the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case GETTING_TRACK_INFO_DLG:
				ProgressDialog trackInfoProgress = new ProgressDialog(this);

				trackInfoProgress.setMessage(getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				// Cancelling stops the fetch, drops the pending item and removes the dialog, so
				// the next request builds a fresh one.
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							toGetTrackInfo = null;
							removeDialog(GETTING_TRACK_INFO_DLG);
						}
					}
				});
				return trackInfoProgress;
			default:
				return super.onCreateDialog(dialog);
		}
	}

	/**
	 * For the info dialog each section is filled from the trackInfo fields, and a section whose
	 * text is null or empty has its heading, line and text all set GONE. For the progress dialog,
	 * the fetch for toGetTrackInfo starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DLG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Example: trackInfoArtist "" hides artist_heading, artist_line and artist_text;
				// "Choir" shows all three with the text.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The restored scroll is posted so it runs after this method returns, once
						// the description text has been set.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == GETTING_TRACK_INFO_DLG) {
			final AudioItem trackItem = toGetTrackInfo;
			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					// A stream whose URL is null or last failed is not queried again.
					if (shouldFetchStreamInfo(trackItem.uri)) {
						toGetTrackInfo = trackItem;
						StreamInfoTask.DownloadCallback streamListener = new StreamInfoTask.DownloadCallback() {
							@Override
							public void onError(String url, int code) {
								// A URL without a usable status page is not asked again.
								if (code == -1 || code == -3) {
									last7Html = url;
								}
							}

							@Override
							public void onMetadata(TrackMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
						return;
					}
					// No query is made, so the dialog shows only what the item itself holds.
					showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}

				toGetTrackInfo = trackItem;
				// Tag results are applied through mainHandler, so the dialog and field updates run
				// on the main thread. The shoutcast text is cleared, and the title and description
				// come from the item.
				TrackInfoListener fileListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// The task is finished, so its reference and the pending item are cleared
						// before the UI work is posted.
						trackInfoTask = null;
						toGetTrackInfo = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DLG);
									trackInfoTitle = trackItem.title;
									// With no tag info, album, artist and year become empty and
									// their sections are hidden.
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DLG);
								}
							});
						}
					}
				};

				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException when the path cannot be opened as a file
						// descriptor, which leads to the item-only fallback below.
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						toGetTrackInfo = null;
						if (mainHandler != null) {
							// show whatever the item itself knows
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DLG);
									setTrackInfo(trackItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DLG);
								}
							});
						}
						return;
					}
				}

				// file must be remote
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed in
			// a posted runnable.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DLG);
					}
				});
			}
		}
	}

	/**
	 * False for a null URL or the URL stored after the last failed status request.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		return url != null && !url.equals(last7Html);
	}

	/**
	 * Clears the fetch state at once, since it can be called from a task callback, and posts the
	 * dialog work to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		toGetTrackInfo = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DLG);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DLG);
					shouldFetchStreamInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields for a stream; artist, album and year are always cleared here.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Identity comparison, so only the instance returned by TrackMetadata.empty() counts as no
		// metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A song title is appended after a blank line: item "Station" with song "Hymn" gives
			// "Station", an empty line, then "Hymn".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
					item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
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
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only with a bound cache service, a non-empty URI and a file at the cache path for that
	 * URI.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The playlist's current index is changed first; the service is told to play only when the
	 * adapter holds an item at that index and the service is connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent svcIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			svcIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", trackIndex);
			// TRACK_INDEX tells the service which track of the handed list to start.
			startService(svcIntent);

			trackTitleView = null; // makes the title update again

			// When not yet bound, binding starts and the connection refreshes the UI on arrival;
			// otherwise the refresh happens now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svcIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Entries without an item id are left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// The progress dialog's onPrepareDialog starts the fetch for the item stored here.
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem itemForInfo = playlist.getItem(itemId);
				if (itemForInfo != null) {
					itemForInfo.type.isLive();
					toGetTrackInfo = itemForInfo;
					showDialog(GETTING_TRACK_INFO_DLG);
				}
			}
			return true;
		}

		Intent shareIntent = null;
		boolean progressReset = false;
		switch (groupId) {
			// With write-settings access the flow goes straight to the storage permission step;
			// without it the user is first sent to the system settings screen. The request code
			// carries the ringtone kind.
			case MENU_SET_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSetRingtone(REQUEST_EXTERNAL_STORAGE_1, itemId);
						return true;
					}
					requestWriteSettingsThenSetRingtone(REQUEST_EXTERNAL_STORAGE_1, itemId);
					return true;
				}
				break;

			case MENU_SET_NOTIFICATION_SOUND:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSetRingtone(REQUEST_EXTERNAL_STORAGE_2, itemId);
						return true;
					}
					requestWriteSettingsThenSetRingtone(REQUEST_EXTERNAL_STORAGE_2, itemId);
					return true;
				}
				break;

			case MENU_SET_ALARM_SOUND:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSetRingtone(REQUEST_EXTERNAL_STORAGE_3, itemId);
						return true;
					}
					requestWriteSettingsThenSetRingtone(REQUEST_EXTERNAL_STORAGE_3, itemId);
					return true;
				}
				break;

			// Shares a text line for the track; a missing item or playlist shows a toast and
			// nothing is shared.
			case CONTEXT_MENU_SHARE_ID:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem music = playlist.getItem(itemId);
						if (music != null) {
							String nowPlayingText = buildNowPlayingText(music);
							String shareText = nowPlayingText.length() == 0 ?
									getString(R.string.listening_to,
											AppUtils.getAppName(this, languageIndex)) :
									nowPlayingText;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			default:
				switch (groupId) {
					// Download and play: with the cache service bound the call is direct,
					// otherwise a DOWNLOAD intent starts the service. The third argument matches
					// the AUTOPLAY extra of the unbound path, true here and false for background
					// downloads.
					case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
									// The break continues to the shared return after the inner
									// switch.
									break;
								}
								Intent downloadIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
								startService(downloadIntent);
								break;
							}
						}
						return true;

					case CONTEXT_MENU_DOWNLOAD_IN_BACKGROUND_ID:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
									return true;
								}
								Intent downloadIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						return true;

					// Needs a bound cache service; otherwise the entry does nothing.
					case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
						if (playlist != null && audioCacheService != null) {
							AudioItem itemToCancel = playlist.getItem(itemId);
							if (itemToCancel != null) {
								audioCacheService.cancelDownload(itemToCancel.uri);
								return true;
							}
						}
						return true;

					// Both entries play through playTrackAt, which hands the list to the service.
					case CONTEXT_MENU_PLAY_DOWNLOADED_ID:
					case CONTEXT_MENU_PLAY_STREAM_ID:
						playTrackAt(itemId);
						break;

					// Pause and stop act only when this playlist is playing and the chosen row is
					// its current track.
					case CONTEXT_MENU_PAUSE_STREAM_ID:
						if (audioService != null && playlist != null &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						return true;

					case CONTEXT_MENU_STOP_STREAM_ID:
						if (audioService != null && playlist != null &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						return true;

					// For the current track the service seeks to zero and the cached progress is
					// reset; for any other track only the cached progress is reset. Rows are then
					// redrawn.
					case CONTEXT_MENU_RESET_PLAY_STREAM_ID:
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(itemId)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(itemId), 0);
								}
								progressReset = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
								progressReset = true;
							}
							if (progressReset) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;

					// Deletes the cached file directly when bound, otherwise through a DELETE
					// intent to the cache service.
					case CONTEXT_MENU_DELETE_DOWNLOADED_ID:
						if (playlist != null) {
							AudioItem itemToDelete = playlist.getItem(itemId);
							if (itemToDelete != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(itemToDelete.uri);
									return true;
								}
								Intent deleteIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", itemToDelete.uri);
								startService(deleteIntent);
								return true;
							}
						}
						return true;

					default:
						return super.onContextItemSelected(item);
				}

				getBroadcastEventName();
				getActivityTitleForAnalytics();
				return true;
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together under the playback flags; the cache bind sets its own
		// binding flag right after.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBinding = true;
		}

		// Each receiver is null after onStop, so every start registers it once and the matching
		// stop unregisters it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs with whatever service state exists; on a first start audioService is still null and
		// the bar stays disabled until the connection arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist now unless the manager is already busy with it
		if (playlistExpandable && !Audio335374_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads activity fields, so it is stopped before the services are released.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next refresh looks them up again and the title is
		// reloaded.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and current track are written on every pause.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-built lists are reloaded: an EXPANDED status triggers a new expansion, and
		// a SAVED status reloads the file if it is older than one day.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio335374_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when a fetch is in progress; onCreate treats its presence
		// as a dialog to restore.
		if (toGetTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", toGetTrackInfo);
		}

		outState.putString("LastBad7Html", last7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog is shown.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", spinRefreshAction);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, 0 when none is, along with the playlist's state name and
	 * current index in this activity's private preferences; setupTrackList scrolls back to
	 * listIndex. commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor spe = prefs.edit();
				if (spe != null) {
					spe.putInt("listIndex", listIndex);
					if (playlist != null) {
						spe.putString("playerState", playlist.playbackState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running fetch is cancelled so its callback does not post work for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		toGetTrackInfo = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE; the
	 * ringtone entry and action depend on it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then opens the system write-settings screen for this package;
	 * onActivityResult resumes from there. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode, int itemId) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = itemId;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:lanlabex.psalms.app"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen a pending request moves on to the storage permission
		// step; without the grant it is dropped. Example: type 2 for track 5 becomes
		// requestPermissionThenSetRingtone(2, 5).
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingTrackIndex != -1) {
					requestPermissionThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Three paths: show a rationale first, ask for the permission directly, or, when already
	 * granted, set the sound now. The pending fields carry the request into
	 * onRequestPermissionsResult.
	 */
	private void requestPermissionThenSetRingtone(int requestCode, int listIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = listIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
										// The pending type equals the request code passed in, so
										// the result callback maps it back to the ringtone kind.
										ActivityCompat.requestPermissions(Audio335374.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										return;

									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission has already been granted
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_1:
				setRingtoneOfType(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_EXTERNAL_STORAGE_2:
				setRingtoneOfType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_EXTERNAL_STORAGE_3:
				setRingtoneOfType(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared here only on the granted path; the other paths clear them after their dialog or
		// result.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array counts as a denial, and the pending fields are cleared in
		// every case.
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_EXTERNAL_STORAGE_2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_EXTERNAL_STORAGE_3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
	 * stream, and phone service for TYPE_RINGTONE. Each failure shows a toast; passing all of them
	 * starts SetRingtoneService with the item, folder and type.
	 */
	private void setRingtoneOfType(int listIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}
				else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label string; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int ringtoneLabelId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					ringtoneLabelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					ringtoneLabelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			ringtoneLabelId = R.string.alarm_sound;
		}
		return getString(ringtoneLabelId);
	}

	/**
	 * The adapter is created once and later calls only swap its playlist; the view then scrolls to
	 * the row saved by savePlaybackPosition.
	 */
	private void setupTrackList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio335374));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (needsPlaylistRefresh &&
				playlist != null &&
				audioService != null) {
			boolean playingSame = playlist.matches(audioService.getPlaylist());
			// Auto play starts only when the service is stopped, or is paused on a different list.
			if (audioService.isStopped() ||
					audioService.isPaused() && !playingSame) {
				playTrackAt(0);
			}
			needsPlaylistRefresh = false;
		}
	}

	/**
	 * A named preferences file, apart from the activity preferences used for listIndex; it holds
	 * the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"lanlabex.psalms.app.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; Enum.valueOf throws if the stored name is not a
	 * RepeatMode. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode order;
		if (prefs != null) {
			order = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			order = null;
		}

		if (order == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		final int resId = v.getId();

		// Play hands the list to the service and starts at the playlist's current index, or 0 with
		// no playlist.
		if (resId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svcIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

				startService(svcIntent);

				getBroadcastEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (resId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (resId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (resId == R.id.prev) {
			// When this list is playing the service moves; otherwise only the local current index
			// moves and the rows redraw.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (resId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (resId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (resId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getSavedRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (currentMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, saves it, and
	 * toasts only when a message is given.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the primary
	 * color, and ALL_TRACKS the plain icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			int indicatorColor;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = secondaryIconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = primaryIconColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorColor = primaryIconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is shuffled first; the service's list is reshuffled only when its order
	 * differs from ours. If the service holds this same list, hasSameOrder is true after the first
	 * shuffle and it is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() :
				null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ||
							!servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE only recolors the indicator and keeps its current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			int indicatorColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = secondaryIconColor;
					break;
				case SHUFFLE:
					indicatorColor = primaryIconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * -1 resolves the primary color from the toolbar theme and keeps the default when no theme is
	 * set; any other value is used directly. The secondary color is then derived from the theme
	 * and both are applied to the control bar.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				primaryIconColor = iconColor;
			}
		}
		else {
			primaryIconColor = iconColor;
		}
		secondaryIconColor = primaryIconColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryIconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryIconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// -1 means no background color came with the swatch, so the bar keeps its color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	/**
	 * One Toast is created lazily and reused; each call sets its text and shows it. Null or empty
	 * text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when sharing is not
		// shown.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager-built lists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (spinRefreshAction) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// spins now if the refresh item exists, otherwise once the menu is created
	private void startRefreshSpinner() {
		boolean spinLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			spinLater = false;
		}
		else {
			spinLater = true;
		}
		// Left true when the item is missing, so onCreateOptionsMenu starts the spinner later.
		spinRefreshAction = spinLater;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		spinRefreshAction = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The position is saved before the list is rebuilt from resources by the manager
			// service.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylistFromResources();

				getBroadcastEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// Shares the service's now-playing text plus the URI of a remote current item; with no
			// service track, the playlist's current item is used, and an empty result falls back
			// to the app name.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null &&
							serviceText.length() > 0 &&
							!serviceText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlayingText.length() == 0 ?
						getString(R.string.listening_to,
								AppUtils.getAppName(this, languageIndex)) :
						nowPlayingText;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			// handled stays false, so the shuffle items are also passed to the superclass.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				applyShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Asks the manager to load the saved list file if it is younger than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent pmIntent = new Intent(
				"lanlabex.psalms.app.Audio335374.PlaylistManager.action.LOAD",
				null,
				this,
				Audio335374_PlaylistManager.class
		);
		pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
				"Audio335374_playlist.json");
		pmIntent.putExtra(
				"lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(pmIntent);
	}

	/**
	 * Hands the manager a template list with this list's id, modes and owner, names the resource
	 * arrays to expand and asks it to save afterwards; PLAYLIST_EXPANDED or an expanding error
	 * ends the spinner.
	 */
	private void expandPlaylistFromResources() {
		Intent intent = new Intent("lanlabex.psalms.app.Audio335374.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio335374_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio335374/playlist_813698_725917_335374";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.owner = getClass().getName();
		Audio335374_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335374_track_files);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335374_track_titles);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335374_track_descriptions);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335374_track_types);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335374_playlist.json");
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The list is passed through the manager's static holder before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("lanlabex.psalms.app.Audio335374.PlaylistManager.action.SAVE", null, this,
				Audio335374_PlaylistManager.class);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335374_playlist.json");
		Audio335374_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getBroadcastEventName() {
		// Lower-casing gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles the playlist manager's results; registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced; a connected service holding no list
				// counts as playing the same one.
				boolean playingSame = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playingSame = false;
				}
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

				// The loaded list takes the saved modes, is synced with the service, shown and
				// saved back.
				Playlist loadedPlaylist = Audio335374_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylist(playlist);
					setupTrackList();
					updateModeIndicators();
					savePlaylist();

					// The service receives the new instance only when it was playing this list.
					if (playingSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// A paused session on this list resumes the blinking label.
					if (audioService != null &&
							isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylistFromResources();
				return;
			}
			if ("lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSame = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playingSame = false;
				}
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

				// Same install steps as loading, with no save call here; the expand request
				// carried SAVE_AFTER_EXPANDING.
				Playlist expandedPlaylist = Audio335374_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylist(playlist);
					setupTrackList();
					updateModeIndicators();

					if (playingSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			if (!"lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"lanlabex.psalms.app.Audio335374.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes the
				// UI, by stopping the spinner.
				String errorString = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");

				if (errorString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Builds the title with details in brackets, adds the URI for remote items, and wraps the
	 * result in the listening_to string. Example: title "T", album "B", artist "A", no year gives
	 * "T (B, A)"; with no title the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album,
						artist = item.artist,
						year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum ||
						hasArtist ||
						hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) details += ", " + artist;
						if (hasYear) details += ", " + year;
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) details += ", " + year;
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}

				if (item.isRemote()) {
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					nowPlayingText = title;
				}
			}
			else if (item.uri != null &&
					item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the saved shuffle and repeat modes, with OFF as
		// the repeat default.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int menuItemResId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem selectedItem = shuffleMenu.findItem(menuItemResId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuItemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem selectedItem = repeatMenu.findItem(menuItemResId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	// PlaylistAdapter.TrackContextMenuListener
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
		// Builds the menu only for a valid index; every entry uses the track index as its item id,
		// and the info entry appears only when the item exists.
		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem item = playlist.getItem(menuItemIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entry also needs phone service, matching the check in setRingtoneOfType.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_SET_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(MENU_SET_NOTIFICATION_SOUND, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(MENU_SET_ALARM_SOUND, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE_ID, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Hands mediaList to the service but keeps the service's position. If the service holds a list
	 * with different content that still matches, its current index is carried over. The
	 * index is checked first, then the item, then the item's file name. The playback state is
	 * copied too.
	 */
	private void syncPlaylist(Playlist mediaList) {
		if (audioService != null && mediaList != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// Both callers pass the playlist field, so this compares the service's list with
				// mediaList itself; a list that does not even match is left alone and the service
				// keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(mediaList)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is looked up in mediaList, then its URI; example:
					// the item moved from index 3 to 5 gives 5.
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						// match by item first, then by uri
						if (currentItem != null) {
							currentIndex = mediaList.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = mediaList.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (mediaList.isValidIndex(currentIndex)) {
						mediaList.setCurrentIndex(currentIndex);
					}
				}
				// Copied so the rows of the new list show the service's playback state.
				mediaList.playbackState = audioService.getPlaybackState();
			}

			// The service receives mediaList unless the early return above was taken.
			audioService.setPlaylist(mediaList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs off the main thread, reading the activity's fields, and returns whether any cache entry
	 * changed; onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio335374 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Readable storage is needed to keep downloaded flags, and writable storage to
				// resume queued downloads.
				boolean storageReadable = CacheSettings.isStorageReadable();
				boolean autoResume = CacheSettings.isStorageWritable();
				if (activity.audioService != null) {
					boolean playingSame = playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, the placeholder item stands in, and the
					// playing-item block below is skipped because playingSame is false.
					AudioItem playingItem = playingSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.contains(uri)) {
								// The downloaded flag is kept only when storage is readable and the
								// cached file exists. With storage unreadable, every downloaded flag
								// seen here is cleared.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// downloaded flag without a verified file is cleared
								if (cacheItem.downloaded && !(storageReadable && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries restart downloading in the background when
								// storage is writable and the item is downloadable and not live.
								if (autoResume && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										(!playingSame || !isPlayingItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's row takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves the row unchanged.
							if (playingSame && isPlayingItem) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the downloaded flags are checked against the
					// files.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri) &&
									activity.audioCacheService.getItem(uri).downloaded &&
									!(storageReadable && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is redrawn after cancellation or when no entry changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
