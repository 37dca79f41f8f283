/*
 * Runs the screen for one audio playlist: it builds or loads the playlist, binds to a playback
 * service and a cache service, and mirrors their state in a control bar and a RecyclerView list.
 * onStart binds both services and registers three broadcast receivers, and onStop saves, cancels
 * the cache sync task, unbinds and unregisters, so the service references and receivers are live
 * only between those calls. Commands go out as Intents through startService, while playback and
 * playlist state come back as broadcasts handled by the inner receivers. An expandable playlist is
 * loaded or expanded in the background by Audio335390_PlaylistManager and handed over through its
 * static current-playlist slot; otherwise onCreate builds it directly from resource arrays.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the local playlist
 * and the service's playlist.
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

/**
 * Acts as the click listener for every control-bar button, and as the adapter's listener for row
 * taps and row context menus, so all user actions arrive at this one class.
 */
public class Audio335390 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing; the receivers
	 * compare it with the no_track string to decide whether to blank the title, and it is saved in
	 * the instance state.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track resource arrays describe a playlist that the manager service must
	 * expand; it decides whether onStop saves and onRestart reloads, and survives recreation
	 * through the saved bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next service connection or refreshPlaylistList call starts track 0 and then
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean refreshOnResume;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh spinner that arrived before the menu item existed,
	 * so onCreateOptionsMenu can show it later.
	 */
	private boolean progressShown;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static NavigationHelper parentChecker = new NavigationHelper();

	private Playlist playlist;
	private AudioService audioService;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;

	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * Holds the value from AppUtils.getAppNameResId, which share code later passes to
	 * AppUtils.getAppName; -1 means it has not been read yet.
	 */
	int listeningThemeColor = -1;

	/**
	 * The ringtone request type (1 ringtone, 2 notification, 3 alarm) and the track index that a
	 * permission flow is for, carried across dialogs and system callbacks; -1 means none is
	 * pending, and every exit path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;

	/**
	 * One Toast object is kept and re-texted for every showToast call instead of creating a new
	 * toast each time.
	 */
	private Toast permissionToast = null;
	/**
	 * Starting tints only; applyThemeColors overwrites both from the toolbar theme or from the
	 * swatch color.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int selectedIconColor = 0xDFFFFFFF;

	private boolean serviceBinding = false;
	/**
	 * Set before bindService returns anything, so onStop still unbinds when the connection
	 * callback never arrived.
	 */
	private boolean serviceStarting = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row context menu
	 * and the share action in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; background task
	 * callbacks use it to touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Contents of the track info dialog; they are saved in onSaveInstanceState so the dialog can
	 * be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the progress dialog is up; a non-null value restored
	 * from the bundle makes onCreate load with max age 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; it is cancelled in onDestroy and when the user cancels the progress
	 * dialog.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * URI of the last live stream whose metadata query failed; saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	private static boolean firstRun = true;
	private int screenRotation = -1;

	// Blinks the current time while playback is paused
	private final ProgressBlinker titleBlinker = new ProgressBlinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time text between visible and invisible, which makes it blink;
			// until the view has been looked up nothing toggles.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private CacheLoadTask cacheTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Connection to the playback service; every call on audioService depends on this callback
	 * having run first.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object, so the activity calls its
			// methods directly instead of through messages.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			// serviceBinding only turns true here, once the binder has arrived. onStop unbinds
			// when it or serviceStarting is set.
			serviceBinding = true;
			// Make sure views (especially seekbar) are updated with current information
			bindPlaybackUi();
			// A reconnect while playback is paused restarts the blinking so the paused look
			// matches the service.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// An empty service is given this playlist without auto play so the controls work at
			// once; a service already holding a matching playlist keeps its own instance, which
			// the activity and adapter then adopt so both share one current index and state.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending start request waits for the service, because playTrackAt does nothing
				// while audioService is null.
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}
			// Indicators are redrawn from preferences once the service is reachable.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBinding = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Same binder pattern as the playback connection; cacheBound lets onStop know it must
			// unbind.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Each activity keeps its own cache file, so this one switches the service to its
			// named file before any lookups.
			cacheService.switchCache("Audio335390_cache.dat");
			// The rows' cache states are reconciled once the cache is there. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio335390.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Handles broadcasts from the playback service; each one is ignored unless the service is
	 * playing a playlist that matches this activity's, so playback started on another screen does
	 * not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
				intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
				// any other string, and on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Stopped resets the seek bar and time to zero, shows the play button, ends
					// the blinking, and blanks the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							// onStop drops the seekBar reference, so it is looked up again here.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((titleBlinker != null) && (currentTimeView != null)) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
					// Preparing already shows the pause button and the now-playing text, and
					// zeroes the position before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((titleBlinker != null) && (currentTimeView != null)) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// bindPlaybackUi reads the new duration and position and schedules
						// progressUpdater while playing.
						bindPlaybackUi();
						updatePlayPauseButtons(true);
						if ((titleBlinker != null) && (currentTimeView != null)) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows so each row's playback marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit as the seek bar maximum, which
					// bindPlaybackUi sets from getDuration, and TimeFormatter turns it into the
					// time text.
					int seekPosition = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else
			if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes no_track; a real text is blanked while the
				// service is stopped and the title is not already no_track, matching the Stopped
				// case.
				if ((newTitle != null) && (newTitle.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						newTitle = "";
					}
				}
				else {
					newTitle = getString(R.string.no_track);
				}
				setTrackTitleText(newTitle);
			}
			else
			if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else
			if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
				// A playback error replaces the track title, and statusText follows it.
				String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else
			if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from the playlist manager service, whose playlist arrives through its static
	 * getCurrentPlaylist slot rather than in the broadcast.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loadedPlaylist;
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service exists and
				// either holds no playlist or one matching the current one.
				boolean restart = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio335390_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes saved in preferences override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if ((audioService != null) && (playlist != null)) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							// A service playlist with different contents that does not match at
							// all is left alone, and the return also skips the list refresh,
							// indicator update and save below.
							if (!servicePlaylist.isEqualTo(playlist)) {
								if (!servicePlaylist.matches(loadedPlaylist)) {
									return;
								}
								// Finds where the service's current item sits in the loaded list:
								// the service's own index is kept only if it still points at that
								// item, otherwise the item is searched for, then its URI. For
								// example, an item now at position 2 after reordering gives
								// indexOf 2, and setCurrentIndex(2) follows.
								int trackIndex = servicePlaylist.getCurrentIndex();
								if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
									trackIndex = -1;
									AudioItem it = audioService.getCurrentItem();
									if (it != null) {
										trackIndex = loadedPlaylist.indexOf(it);
										if (trackIndex == -1) {
											trackIndex = loadedPlaylist.indexOfUri(it.uri);
										}
									}
								}
								// Only a valid index is applied, so a track that is not found
								// leaves the loaded list's own index in place.
								if (loadedPlaylist.isValidIndex(trackIndex)) {
									loadedPlaylist.setCurrentIndex(trackIndex);
								}
							}
							// Copies the live state so rows drawn from the loaded list show the
							// right marker.
							loadedPlaylist.playbackState = audioService.getPlaybackState();
						}
						audioService.setPlaylist(loadedPlaylist);
						audioService.startIndex = 0;
					}
					refreshPlaylistList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Writes the loaded list back through the manager using the playlist file
					// name.
					savePlaylist();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Make sure views (especially seekbar) are updated with current information
					bindPlaybackUi();
					// Restarts blinking when the service is paused on this playlist.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			else
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager found no usable saved list, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Unlike the loaded case, a mismatched service playlist does not return early:
				// synced turns false, the service keeps its own list, and the local list is still
				// refreshed; the expansion intent already asked the manager to save, so no save is
				// started here.
				boolean restart = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio335390_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if ((audioService != null) && (playlist != null)) {
						boolean synced = true;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							if (!servicePlaylist.isEqualTo(playlist)) {
								if (!servicePlaylist.matches(loadedPlaylist)) {
									synced = false;
								}
								else {
									int trackIndex = servicePlaylist.getCurrentIndex();
									if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
										trackIndex = -1;
										AudioItem it = audioService.getCurrentItem();
										if (it != null) {
											trackIndex = loadedPlaylist.indexOf(it);
											if (trackIndex == -1) {
												trackIndex = loadedPlaylist.indexOfUri(it.uri);
											}
										}
									}
									if (loadedPlaylist.isValidIndex(trackIndex)) {
										loadedPlaylist.setCurrentIndex(trackIndex);
									}
								}
							}
							if (synced) {
								loadedPlaylist.playbackState = audioService.getPlaybackState();
							}
						}
						if (synced) {
							audioService.setPlaylist(loadedPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshPlaylistList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden whether or not a playlist was delivered, so the spinner cannot stay up
				// after an expansion.
				hideRefreshProgress();
			}
			else
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else
			if ("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra key has a different prefix from the action names.
				String statusString = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error hides the refresh spinner; load and save errors
					// change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
	 * Lower-cases the type label and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	// UI management methods ----------------------------------------------------------------------
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the time view up lazily and writes to it only when it exists.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed one; for example, once "u1"
	 * failed, "u1" gives false and "u2" gives true, and null always gives false.
	 */
	private boolean hasNewBadHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Exactly one of play and pause is shown; pause only appears when playback is active and the
	 * service is playing this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playingOrPreparing) {
		final boolean showPause = ((playingOrPreparing) && (isPlayingThisPlaylist()));
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With a preferences store the result is always the stored name or OFF, so the playlist,
	 * service and OFF fallbacks below are reached only when the store is null; a stored name that
	 * is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPreferencesStore();
		Playlist.RepeatMode mode = null;
		String modeString;
		if (settings != null) {
			modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode, using the key PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPreferencesStore();
		Playlist.ShuffleMode mode = null;
		String sAlgo;
		if (settings != null) {
			sAlgo = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(sAlgo);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else
			if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator, then stores it
	 * with commit, which writes synchronously, so loadRepeatMode returns it at once; a null or
	 * empty toast text shows nothing.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getPreferencesStore();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * The local list is shuffled first; the service's list is shuffled only when there is no local
	 * list or it no longer has the same order as the local one, so a list already ordered like the
	 * local one is not shuffled again.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = ((audioService != null) ? audioService.getPlaylist() : null);
		if (p != null) {
			p.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (p.hasSameOrder(playlist) == false))) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getPreferencesStore();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * A null or empty message is ignored.
	 */
	private void showToast(final String toast) {
		if ((toast != null) && (toast.length() > 0)) {
			if (permissionToast == null) {
				permissionToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (permissionToast != null) {
				permissionToast.setText(toast);
				permissionToast.show();
			}
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart through its button argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * SEQUENTIAL is tinted with selectedIconColor and SHUFFLE with defaultIconColor; the SHUFFLE
	 * case keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
		final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. In ALL_TRACKS the second setColorFilter replaces
	 * the first, so that mode ends up in defaultIconColor like ONE_TRACK, while OFF uses
	 * selectedIconColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode replayMode) {
		final ImageView replayView = (ImageView) findViewById(R.id.indicator_repeat);
		if (replayView != null) {
			switch (replayMode) {
				case OFF:
					replayView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					replayView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					replayView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					replayView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					replayView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					replayView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					replayView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					replayView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					replayView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved under listIndex in the activity's own preferences, which are separate from
	 * the mode store.
	 */
	private void refreshPlaylistList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio335390.this, Audio335390.this, Audio335390.this, playlist, R.layout.audio_list_row_audio335390));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending start plays track 0 when the service is stopped, or when it is paused on
		// another playlist; for example, paused on this same playlist, nothing starts, and the
		// flag is cleared either way.
		if ((refreshOnResume) && (playlist != null) && (audioService != null)) {
			boolean loadedPlaylist = (playlist.matches(audioService.getPlaylist()));
			if (audioService.isStopped() || (audioService.isPaused() && !loadedPlaylist)) {
				playTrackAt(0);
			}
			refreshOnResume = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio335390_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		// The list uses a vertical linear layout; layoutManager is kept for saving and restoring
		// the scroll position.
		recyclerView.setLayoutManager(layoutManager);

		if (listeningThemeColor == -1) {
			listeningThemeColor = AppUtils.getAppNameResId(this);
		}

		boolean loadedInstance = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key must match the one written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the activity was destroyed makes loadedInstance true.
			if (trackInfoItem != null) {
				loadedInstance = true;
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
				setTrackTitleText(statusText);
			}
			progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshOnResume = false;
		// When the manager is idle, an expandable playlist is loaded from its file with a maximum
		// age of 86400000 ms, which is 24 hours, or 0 when a track info dialog or fetch is being
		// restored; a non-expandable one is built at once.
		if (Audio335390_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio335390_track_types, R.array.Audio335390_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge((showingTrackInfo || loadedInstance) ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id that expandPlaylist gives its builder.
				builder.id = "Audio335390/playlist_813698_725917_335390";
				Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Audio335390_track_files, R.array.Audio335390_track_titles, R.array.Audio335390_track_descriptions, R.array.Audio335390_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.owner = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistList();
			}
		} else {
			// While the manager is busy, a fresh start works out the expandable flag itself, while
			// a recreation keeps the saved value; the result arrives later as a broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio335390_track_types, R.array.Audio335390_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio335390_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		// -1 asks for the colors taken from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	/**
	 * With -1 the icon color comes from the toolbar theme's primary color, otherwise it is the
	 * given color; the mode indicators then take the theme's secondary text color, falling back to
	 * that icon color, and every control-bar view is tinted with one of the two.
	 */
	private void applyThemeColors(int statusBarColor) {
		final int background = statusBarColor;
		if (background == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		}
		else {
			defaultIconColor = background;
		}
		selectedIconColor = defaultIconColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			selectedIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId), defaultIconColor);
		}
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's state
	 * name and current index, in the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamingMode = PodcastPreferences.getPlayerType(this);
		if ((!serviceBinding) && (!serviceStarting)) {
			// Need to do this; can't call audioService until a connection lets us know it's safe to call
			serviceStarting = true;
			Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, Audio335390.this, AudioService.class);
			intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			// cacheBinding marks the cache bind as requested so onStop unbinds even if it never
			// connected.
			bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, Audio335390.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			cacheBinding = true;
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
			filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
			// The default category is added to every filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.psalms.app.Audio335390.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		bindPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio335390_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBinding || serviceStarting) {
			unbindService(playbackConnection);
			serviceBinding = false;
			serviceStarting = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these view references makes the lazy lookups find the views again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio335390_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio335390_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShown) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	private MenuItem refreshMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean doDefault = false;
		switch (id) {
			case R.id.share:
				// Share text is "listening to" with the now-playing text, plus the URI for a
				// remote item, then a description of the current row, and finally the app name
				// when both are empty.
				String titleString = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String audioTitle = audioService.getNowPlayingText();
					if ((audioTitle != null) && (audioTitle.length() > 0) && (!audioTitle.equals(getString(R.string.no_track)))) {
						titleString = getString(R.string.listening_to, audioTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (titleString.length() > 0) {
							titleString += " ";
						}
						titleString += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					titleString = describeTrack(playlist.getCurrentItem());
				}
				if (titleString.length() == 0) {
					titleString = getString(R.string.listening_to, AppUtils.getAppName(this, listeningThemeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, titleString);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				doDefault = true;
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				doDefault = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop action string comes from the service, so the intent targets that
					// service's class.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				doDefault = true;
				break;
		}
		if (doDefault) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if (sub != null) {
				MenuItem modeItem = sub.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu sub = repeatMenuItem.getSubMenu();
			if (sub != null) {
				MenuItem modeItem = null;
				Playlist.RepeatMode mode = loadRepeatMode();
                modeItem = sub.findItem(R.id.repeat_mode_off);
                if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    modeItem = sub.findItem(R.id.repeat_mode_single);
                }
                else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    modeItem = sub.findItem(R.id.repeat_mode_all);
                }
                if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create());
			case 3:
				final ProgressDialog progress = new ProgressDialog(Audio335390.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return (progress);
		}
		return (super.onCreateDialog(id));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows track_has_no_title.
						titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View infoView = trackInfoView.findViewById(R.id.artist_heading);
					View infoView2 = trackInfoView.findViewById(R.id.artist_line);
					TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (infoView != null) {
							infoView.setVisibility(View.VISIBLE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoView = trackInfoView.findViewById(R.id.album_heading);
					infoView2 = trackInfoView.findViewById(R.id.album_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (infoView != null) {
							infoView.setVisibility(View.VISIBLE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoView = trackInfoView.findViewById(R.id.year_heading);
					infoView2 = trackInfoView.findViewById(R.id.year_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (infoView != null) {
							infoView.setVisibility(View.VISIBLE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
					infoView2 = trackInfoView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (infoView != null) {
							infoView.setVisibility(View.VISIBLE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoView = trackInfoView.findViewById(R.id.description_heading);
					infoView2 = trackInfoView.findViewById(R.id.description_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (infoView != null) {
							infoView.setVisibility(View.VISIBLE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
						if (infoView2 != null) {
							infoView2.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// The item is read into a local first because the callbacks below clear
				// trackInfoItem.
				AudioItem holdItem = trackInfoItem;
				if (holdItem != null) {
					// For a live stream the metadata query runs only for a URI that has not failed
					// before; a known bad URI opens the dialog at once with empty metadata.
					if (holdItem.type.isLive()) {
						if (hasNewBadHtml(holdItem.uri)) {
							trackInfoItem = holdItem;
							final AudioItem th = trackInfoItem;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
								@Override
								public final void onError(String url, int code) {
									// A failed query records the URI, so the next request for it
									// skips the query.
									lastBadHtml = th.uri;
								}

								@Override
								public final void onMetadata(final TrackMetadata metadata) {
									showTrackInfoDialog(th, metadata);
								}
							});
							pendingTrackTask = task;
							task.execute(new String[]{holdItem.uri});
						}
						else {
							showTrackInfoDialog(holdItem, TrackMetadata.empty());
						}
					}
					else {
						trackInfoItem = holdItem;
						final AudioItem th = holdItem;
						// The callback clears the pending fields, then posts to the main thread to
						// close the progress dialog and open dialog 2; a missing title tag falls
						// back to the item's title.
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(final TrackInfo audioInfo) {
								pendingTrackTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if (audioInfo != null) {
												trackInfoTitle = audioInfo.title != null ? audioInfo.title : th.title;
												trackInfoAlbum = audioInfo.album != null ? audioInfo.album : "";
												trackInfoArtist = audioInfo.artist != null ? audioInfo.artist : "";
												trackInfoYear = audioInfo.year != null ? audioInfo.year : "";
											}
											// File tracks have no stream statistics, so that
											// section is emptied. Missing tags become empty
											// strings, and their rows are hidden. A missing
											// title tag falls back to the item's title.
											trackInfoShoutcast = "";
											trackInfoDescription = th.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// An asset path gets the playlist folder in front of it; for example, a
						// uri of "a.mp3" in folder "audio" opens "audio/a.mp3".
						if (holdItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTrackTask = task;
							try {
								String assetPath = holdItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								// A failed asset open clears the fetch and just closes the
								// progress dialog, so no info dialog appears.
								e.printStackTrace();
								pendingTrackTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							// Any other non-live item is read from its URI by RemoteInfoTask.
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTrackTask = task;
							task.execute(new String[]{holdItem.uri});
						}
					}
				}
				else {
					// Without an item there is nothing to fetch, so the progress dialog is closed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Builds a share line: title plus artist, album and year in parentheses, then the URI for a
	 * remote item, all placed in the listening_to string; for example, title "Track", artist
	 * "Artist", year "2001" gives "Track (Artist, 2001)", and an empty title falls back to the URI
	 * alone.
	 */
	private String describeTrack(AudioItem item) {
		String titleString = "";
		if (item != null) {
			String audioTitle = item.title;
			if ((audioTitle != null) && (audioTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				String info = audioTitle;
				if (hasArtist || hasAlbum || hasYear) {
					info = info + " (";
					if (hasArtist) {
						info = info + artist;
						if (hasAlbum) {
							info = info + ", " + album;
						}
						if (hasYear) {
							info = info + ", " + year;
						}
					} else {
						if (hasAlbum) {
							info = info + album;
							if (hasYear) {
								info = info + ", " + year;
							}
						}
						else {
							if (hasYear) {
								info = info + year;
							}
						}
					}
					info = info + ")";
				}
				if (item.isRemote()) {
					if (info.length() > 0) {
						info = info + " ";
					}
					info = info + item.uri;
				}
				titleString = info;
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					titleString = item.uri;
				}
			}
		}
		titleString = getString(R.string.listening_to, titleString);
		return (titleString);
	}

	/**
	 * Clears the fetch, then on the main thread closes the progress dialog and fills dialog 2 with
	 * the stream title and statistics; album, artist and year are always emptied for streams.
	 */
	private void showTrackInfoDialog(final AudioItem holdItem, final TrackMetadata metadata) {
		pendingTrackTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String choosePing;
					// The check is by reference against TrackMetadata.empty(); a non-empty song
					// title is added after two line separators, for example "Station", a blank
					// line, then "Song".
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String property = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ? holdItem.title + property + property + metadata.getSongTitle() : holdItem.title;
						// A status of 0 reads as offline; any other value reads as online.
						choosePing = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + property +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = holdItem.title;
						choosePing = "";
					}
					trackInfoShoutcast = choosePing;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = holdItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(holdItem.uri);
				}
			});
		}
	}

	/**
	 * Stores the request, then asks the user; OK opens the system write-settings screen with
	 * request code 50, whose result comes back in onActivityResult, and any other button or a
	 * cancel clears the request.
	 */
	private void requestWriteSettingsWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:lanlabex.psalms.app"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	/**
	 * Needs the storage permission; requestPermissions uses the type itself (1, 2 or 3) as the
	 * request code, so onRequestPermissionsResult can map it back. When the permission is already
	 * granted, the type is turned into a RingtoneManager type and applied at once.
	 */
	private void requestRingtoneWithPermission(int permissionRequestType, int trackIndex) {
		pendingRequestType = permissionRequestType;
		pendingRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio335390.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(Audio335390.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
			}
		}
		else {
			int ringtoneType = -1;
			switch (permissionRequestType) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtoneType(pendingRequestTrack, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtoneType(pendingRequestTrack, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtoneType(pendingRequestTrack, ringtoneType);
					break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
					requestRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean trackEvent = false;
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtoneWithPermission(1, index);
					}
					else {
						requestWriteSettingsWithPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtoneWithPermission(2, index);
					}
					else {
						requestWriteSettingsWithPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtoneWithPermission(3, index);
					}
					else {
						requestWriteSettingsWithPermission(3, index);
					}
				}
				break;
			case 4:
				// Shares the description of the chosen row, with the app-name fallback, or shows
				// an error toast when the row or playlist is missing.
				if (shareAllowed) {
					String titleString = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							titleString = describeTrack(selectedItem);
							if (titleString.length() == 0) {
								titleString = getString(R.string.listening_to, AppUtils.getAppName(this, listeningThemeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, titleString);
						}
						else {
							int errorID = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
						}
					}
					else {
						int errorID = R.string.error_no_playlist;
						Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Stores the row's item and shows dialog 3, whose preparation starts the fetch.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						boolean stream = selectedItem.type.isLive();
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Downloads through the bound cache service, or through a DOWNLOAD intent when it
				// is not bound; the third argument true here matches AUTOPLAY true in the intent,
				// and live or non-downloadable items are skipped.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						}
						else {
							Intent downIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", selectedItem.uri);
							downIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
							startService(downIntent);
						}
						trackEvent = true;
					}
				}
				break;
			case 12:
				// Same as the previous case with AUTOPLAY false.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						}
						else {
							Intent downIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", selectedItem.uri);
							downIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
							startService(downIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			// Both groups play the chosen row.
			case 15:
				playTrackAt(index);
				trackEvent = true;
				break;
			case 16:
				// Pause is sent only when the row is the current track of the playlist the service
				// is playing.
				if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case 18:
				// Resets a row's progress: the current track is sought to 0, and the cached
				// progress for its URI is set to 0; the list is redrawn only when something
				// changed.
				if ((audioService != null) && (playlist != null)) {
					boolean refresh = false;
					if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						refresh = true;
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes through the bound service, or through a DELETE intent when the service
				// is not bound.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (trackEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list the command goes to it; otherwise only the
				// local cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						int errorID = R.string.error_no_playlist;
						Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						int errorID = R.string.error_no_playlist;
						Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				final Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for example, a
				// stored ALL_TRACKS becomes OFF with the repeat_is_off toast.
				final Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looks the seek bar up again on every call and enables it only when the service plays this
	 * playlist; the maximum is the track duration, a position of -1 shows 0:00, and
	 * progressUpdater is scheduled one second ahead while playing.
	 */
	private void bindPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set only when the title view reference is null, as after onStop
					// or playTrackAt.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags matter; they seek the service when it plays this list,
						// but the time text follows the drag either way.
						if ((fromUser) && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Matching decides whether broadcasts, buttons and the seek bar act on the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	/**
	 * Reschedules itself every second while the service is playing and stops once it pauses or
	 * stops; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				}
				else{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Background pass that reconciles the cache service's entries with the playlist and returns
	 * whether the list must be redrawn; activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio335390 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean refreshList = false;
			if (playlist != null) {
				if (activity.cacheService != null) {
					// Missing files count only when storage is readable, and queued downloads
					// restart only when it is writable.
					boolean storageReadable = CacheSettings.isStorageReadable();
					boolean cacheQueued = CacheSettings.isStorageWritable();
					if (activity.audioService != null) {
						boolean isLoaded = playlist.matches(activity.audioService.getPlaylist());
						// When the service plays another list, each item is compared against
						// AudioItem.empty() instead of a live track.
						AudioItem current = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = playlist.size();
						// isCancelled is checked on each pass, so onStop's cancel ends the walk
						// early.
						for (int index = 0; (index < count) && (!isCancelled()); ++index) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String path = item.uri;
								boolean isCurrent = item.isSameAs(current);
								if ((activity.cacheService.contains(path))) {
									CacheItem cacheItem = activity.cacheService.getItem(path);
									boolean isCached = cacheItem.downloaded;
									boolean exists = false;
									if (isCached) {
										// A downloaded entry whose file is missing loses its
										// downloaded flag; with unreadable storage exists is
										// false, so every downloaded entry is marked not
										// downloaded.
										exists = (storageReadable && (activity.cacheService != null) && (path != null) && (path.length() > 0)) ? new File(activity.cacheService.getPath(path)).exists() : false;
										if (!exists) {
											activity.cacheService.setDownloaded(path, false);
											refreshList = true;
										}
									}
									CacheItem.CacheState state = cacheItem.state;
									// Queued entries are restarted, and PLAYING or STREAMING marks
									// left on rows that are not the live track are reset to
									// STOPPED.
									if ((cacheQueued) && (state == CacheItem.CacheState.QUEUED)) {
										if ((item != null) && (item.isDownloadable()) && (!item.type.isLive())) {
											activity.cacheService.download(item.uri, false, false);
										}
									} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
										if ((!isLoaded) || (!isCurrent)) {
											activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
											refreshList = true;
										}
									}
								}
								// The live track's entry takes the service's state: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (isLoaded && isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										}
										else {
											activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										}
										refreshList = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
										refreshList = true;
									}
								}
							}
						}
					} else {
						// Without a playback service only the file checks run.
						int count = playlist.size();
						for (int index = 0; (index < count) && (!isCancelled()); ++index) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String path = item.uri;
								if ((activity.cacheService.contains(path))) {
									CacheItem cacheItem = activity.cacheService.getItem(path);
									boolean isCached = cacheItem.downloaded;
									if (isCached) {
										boolean exists = (storageReadable && (activity.cacheService != null) && (path != null) && (path.length() > 0)) ? new File(activity.cacheService.getPath(path)).exists() : false;
										if (!exists) {
											activity.cacheService.setDownloaded(path, false);
											refreshList = true;
										}
									}
								}
							}
						}
					}
				}
				else {
					if (playlist != null) {
						if (activity.cacheService == null) {
						}
					}

				}
			}
			return new Boolean(refreshList);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the pass was not cancelled and changed something.
			boolean refreshList = ((Boolean) result).booleanValue();
			if ((!isCancelled()) && (refreshList) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Named store for the mode keys, separate from the activity's getPreferences file used for the
	 * scroll and track state.
	 */
	private SharedPreferences getPreferencesStore() {
		return (getSharedPreferences("lanlabex.psalms.app.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Runtime write-settings access exists from API 23; older versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean has = true;
		if (Build.VERSION.SDK_INT >= 23) {
			has = Settings.System.canWrite(this);
		}
		return (has);
	}

	/**
	 * Only PHONE_TYPE_NONE means no phone; a missing TelephonyManager counts as having one.
	 */
	private boolean hasCellularPhone() {
		boolean has = true;
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				has = false;
			}
		}
		return (has);
	}

	/**
	 * Without the menu item the request is remembered in progressShown for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressShown = false;
		}
		else {
			progressShown = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressShown = false;
	}

	/**
	 * Seeds the manager's static slot with a freshly built playlist carrying the same id and
	 * stored modes, then passes the track resource array ids and file name, asking the manager to
	 * save once expanded; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("lanlabex.psalms.app.Audio335390.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio335390_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio335390/playlist_813698_725917_335390";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.owner = getClass().getName();
		Audio335390_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335390_track_files);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335390_track_titles);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335390_track_descriptions);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335390_track_types);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335390_playlist.json");
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the file; an answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long age) {
		Intent intent = new Intent("lanlabex.psalms.app.Audio335390.PlaylistManager.action.LOAD", null, this, Audio335390_PlaylistManager.class);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335390_playlist.json");
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist reaches the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("lanlabex.psalms.app.Audio335390.PlaylistManager.action.SAVE", null, this, Audio335390_PlaylistManager.class);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335390_playlist.json");
		Audio335390_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int track) {
		if (track < 0) {
			return;
		}
		playTrackAt(track);
		final String eventName = getAnalyticsEventName();
		final String eventLabel = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then acts only when the adapter has an item at that position and the
	 * service is connected; without a live binding it binds again with the play intent and sets
	 * serviceStarting so onStop unbinds.
	 */
	private void playTrackAt(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", track);
			startService(playIntent);
			// Make sure views (especially seekbar) are updated with current information
			trackTitleView = null;
			if (!serviceBinding) {
				serviceStarting = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				bindPlaybackUi();
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
		if (playlist != null) {
			if (playlist.isValidIndex(track) == true) {
				AudioItem item = playlist.getItem(track);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, track, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneAllowed) && (hasCellularPhone())) {
					menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, track, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String label = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return (label);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not live, then hands the item, folder and type to SetRingtoneService; a ringtone
	 * on a device without a phone shows unable_to_set_ringtone_on_wifi, while notification and
	 * alarm sounds still go through.
	 */
	private void setAsRingtoneType(int track, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track) == true) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					boolean stream = item.type.isLive();
					if (!stream) {
						if ((hasCellularPhone()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							int errorID = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
						}
					}
					else {
						int errorID = R.string.unable_to_set_live_stream;
						String typeName = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(this, getString(errorID, typeName), Toast.LENGTH_LONG).show();
					}
				}
				else {
					int errorID = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
				}
			}
			else {
				int errorID = R.string.error_no_playlist;
				Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
			}
		}
		else {
			int errorID = R.string.unable_to_set_no_external_storage;
			String typeName = getRingtoneTypeLabel(ringtoneType);
			Toast.makeText(this, getString(errorID, typeName), Toast.LENGTH_LONG).show();
		}
	}

}
