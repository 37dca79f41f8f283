/*
 * Shows one fixed audio playlist with transport controls, a seek bar and per-track context
 * actions, and drives playback through a bound AudioService. The playlist is either built straight
 * from resource arrays or loaded and expanded in the background by Audio335414_PlaylistManager,
 * which hands results back through a static holder and broadcasts. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes all of it. The activity's
 * playlist and the service's playlist are kept matched, so both sides track the same current
 * track. Context actions set ringtones through a permission flow, share text, manage cached
 * downloads and fetch track info into managed dialogs.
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
import android.graphics.Color;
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

import lanlabex.psalms.app.CacheItem.CacheState;
import lanlabex.psalms.app.Playlist.ExpandMode;
import lanlabex.psalms.app.Playlist.RepeatMode;
import lanlabex.psalms.app.Playlist.ShuffleMode;

public class Audio335414 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Managed-dialog ids. showDialog, removeDialog, onCreateDialog and onPrepareDialog all switch
	 * on these two values.
	 */
	private final static int DIALOG_TRACKINFO_ID = 2;
	private final static int DIALOG_TRACKINFO_PROGRESS_ID = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares it. isParentReachable is its only reader
	 * here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every
	 * handler must allow for it still being null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Mirrors serviceBound for the cache service. It is set in cacheServiceConnection and cleared
	 * in onStop or on disconnect.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Reconciles row cache states in the background. It is started on each cache-service
	 * connection and cancelled in onStop.
	 */
	private AudioCacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are written when a lookup finishes, read by
	 * onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress, or null. It is saved as a parcelable, so onCreate
	 * treats a restored value as a track-info restore.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose lookup reported an error. onPrepareDialog skips the
	 * network lookup for that exact URL. It is volatile because the task's error callback writes
	 * it, while the main thread reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays contain tracks that need expanding. It decides between loading
	 * a saved playlist and building one directly, and it also decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0. It is cleared once
	 * either of them has acted on it.
	 */
	private boolean pendingAutoplay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
	 * applies it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be showing. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It may be replaced by the service's own instance when the
	 * two match, so that both sides share one object.
	 */
	private Playlist playlist;
	private CacheLoadTask pendingLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays WHITE until onCreate replaces it. It is later passed to AppUtils.getAppName for the
	 * fallback share text.
	 */
	int accentColor = Color.WHITE;

	/**
	 * Pending ringtone request. -1 means none. Otherwise the type is 1 for ringtone, 2 for
	 * notification and 3 for alarm, plus the row position. The fields survive the asynchronous
	 * permission and settings round trips.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls. normalColor marks active elements and accentTint marks inactive
	 * ones. applyToolbarColors replaces both from the toolbar theme.
	 */
	private int normalColor = 0xdfffffff;
	private int accentTint = 0xdfffffff;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected. onStop unbinds
	 * when either flag is set, so a pending bind is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBinding = false;
	/**
	 * Each flag gates both adding its context menu entry and acting on it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility that the blinker applies next. It flips on every blink.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the activity's
	 * looper thread, where dialogs can be touched.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Adopts or seeds the service's playlist on connect, then refreshes the seek bar and mode
	 * icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The first point where the service is known, so the seek bar, times and play/pause
			// buttons are refreshed here.
			updateSeekBar();

			// A paused service should not show the blinking time, so the blinker is stopped.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.stop();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Update our playlist reference to the current one from
					// the service.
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
				else
				{
					// The service has no playlist or an empty one, so it is given this screen's
					// playlist. A non-empty playlist that does not match is left alone.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An autoplay request made before the service was connected is carried out now,
				// and then only once.
				if (pendingAutoplay)
				{
					playTrack(0);
					pendingAutoplay = false;
				}
			}

			// Both icons are driven by the stored preferences, not by the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects this screen's cache file and reconciles the rows against it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// Must precede the sync task, because the task queries this cache for every row.
			audioCacheService.switchCache("Audio335414_cache.dat");
			// The rows' cache states are reconciled once the cache is there. onStop cancels it.
			cacheSyncTask = new AudioCacheSyncTask();
			cacheSyncTask.audio = Audio335414.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// Any pending cache load is dropped, because the service that would serve it is gone.
			pendingLoadTask = null;
		}
	};

	// Listeners
	@Override
	public void onTrackClick(int adapterPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (adapterPosition < 0) return;
		playTrack(adapterPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition)
	{
		// Each entry carries its action as the group id and the row position as the item id. Track
		// info needs a non-null item, while the other entries only need a valid index.
		if ((playlist != null) && (playlist.isValidIndex(adapterPosition)))
		{
			AudioItem item = playlist.getItem(adapterPosition);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also needs a phone radio. Notification, alarm and share do not.
			if (ringtoneAllowed && hasPhone())
			{
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		// Play hands this playlist to the service and asks it to start at the playlist's current
		// index, or at 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves, and the rows redraw to show the new current
			// row.
			if (isPlaybackActive())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Next mirrors prev. The local path advances with reason MANUAL.
			if (isPlaybackActive())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle. Any mode other than SEQUENTIAL is treated as on and switches it off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Preferences
	private SharedPreferences getPreferences4()
	{
		// A fixed named file that holds the shuffle and repeat modes. It is separate from the
		// per-activity file that getPreferences uses for the list position in savePlaylistState.
		return getSharedPreferences("lanlabex.psalms.app.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode()
	{
		// valueOf throws on an unknown name instead of returning null. The fallback chain below is
		// therefore reached only when getPreferences4 returns null. With nothing stored, the
		// default name gives SEQUENTIAL.
		SharedPreferences settings = getPreferences4();
		ShuffleMode shuffleMode = null;

		if (settings != null)
		{
			String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private RepeatMode getRepeatMode()
	{
		// Same scheme as getShuffleMode. The stored REPEAT_MODE name wins, with OFF as the default
		// when nothing is stored.
		SharedPreferences settings = getPreferences4();
		RepeatMode repeatMode = null;

		if (settings != null)
		{
			String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the shuffle mode to the local playlist and the service's playlist, updates the icon,
	 * persists the mode and optionally toasts.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// Only reshuffle the service's copy when it is not the one shuffled above.
			if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously. getShuffleMode reads this value back, so the stored mode is
		// what the icons and menus show.
		SharedPreferences settings = getPreferences4();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, then updates the icon,
	 * persists the mode and optionally toasts. An empty or null message suppresses the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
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

		SharedPreferences settings = getPreferences4();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE gets normalColor, marking it active. SEQUENTIAL gets the dimmer accentTint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentTint;
					break;
				case SHUFFLE:
					color = normalColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain icon in accentTint. ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS
	 * keeps the plain icon. The tint set after the switch is the one left on the view.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentTint;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service reports playing and is playing this playlist. Exactly
		// one of the two buttons is visible after each call.
		boolean showPause = playing && isPlaybackActive();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	// State
	private void savePlaylistState()
	{
		// Stores the first fully visible row, plus the playback state and current track, so that
		// refreshList can scroll back to the row.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is completely visible, for example on an
			// empty list. 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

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

	// Playlists
	private boolean isPlaybackActive()
	{
		// The single test for whether the service is playing this screen's playlist. Receivers,
		// seeking and the prev/next routing all depend on it.
		if ((audioService != null) && (playlist != null))
		{
			if (playlist.matches(audioService.getPlaylist()))
			{
				return true;
			}
		}

		return false;
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no WRITE_SETTINGS runtime check, so writing is assumed
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		// Without a TelephonyManager the device is treated as having a phone, so the ringtone
		// entry is not hidden.
		return true;
	}

	/**
	 * Builds the share text. With title "Psalm 1", artist "A", no album and year "1990", title
	 * becomes "Psalm 1 (A, 1990)", then " " plus the uri is appended for a remote item, and the
	 * result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			// Without a title only the uri is used, and no parenthesised details are added. With
			// neither, the text passed in is empty.
			if ((title == null) || (title.length() <= 0))
			{
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				nowPlaying = title;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Writes the requested sound at once when storage permission is held. Otherwise it asks for
	 * permission, with a rationale dialog first when Android says one is due. The type and track
	 * are stored first, because both the dialog and onRequestPermissionsResult read them later.
	 */
	private void checkPermissionAndSetRingtone(int type, int track)
	{
		permissionRequestCode = type;
		permissionRequestTrack = track;
		int status = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (status == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request finished on the synchronous path, so nothing stays pending.
			permissionRequestCode = -1;
			permissionRequestTrack = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);

				showPermissionDialog(
					msg,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									// Here the request code is permissionRequestCode, which still
									// equals type, so onRequestPermissionsResult maps it back the
									// same way.
									ActivityCompat.requestPermissions(
										Audio335414.this, new String[]
											{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								}
								case Dialog.BUTTON_NEGATIVE:
								default:
								{
									permissionRequestCode = -1;
									permissionRequestTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							return;
						}
					}
				);
			}
			else
			{
				// The type (1, 2 or 3) doubles as the request code, and onRequestPermissionsResult
				// switches on it.
				ActivityCompat.requestPermissions(
					this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	private boolean isDifferentFromLastBadHtml(String html)
	{
		// A null html gives false. A null uri therefore takes the empty-metadata path in
		// onPrepareDialog rather than starting a lookup.
		return (html != null) && (!html.equals(lastBadHtml));
	}

	private void updateRefreshVisibility()
	{
		// The flag stays true when the menu item does not exist yet, and onCreateOptionsMenu
		// completes the request later.
		startProgressWhenReady = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	private void stopProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			// Removing the action view restores the refresh icon. The deferred request is also
			// dropped.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	private void setCurrentTimeText(String time)
	{
		// The view is looked up lazily and cached, which lets it be called before the controls
		// have been found.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void updateSeekBar()
	{
		// Looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar stays disabled unless the service is playing this playlist.
			if ((audioService != null) && isPlaybackActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's range is the track duration, so progress and getPosition share one
					// unit.
					seekBar.setMax(audioService.getDuration());

					// A null trackTitleView means the title has not been shown since binding or
					// since playTrack, so it is fetched from the service.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time = "0:00";

					// -1 means the position is unknown. The bar goes to 0 and the time reads
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(time);

					time = "0:00";
					int duration = audioService.getDuration();

					if (duration != -1)
					{
						time = TimeFormatter.format(duration);
					}

					setTotalTimeText(time);

					// Starts the once-a-second refresh. progressUpdater re-posts itself only while
					// the service keeps playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when this playlist is playing. The time
						// label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isPlaybackActive())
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
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible. It is started in the
	 * Preparing, Playing and Stopped states and stopped on pause and in onDestroy.
	 */
	private ProgressBlinker blinker = new ProgressBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the bar and label every 1000 ms, and stops re-posting once
	 * the service is not playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					// The unknown position (-1) is handed to the bar, and the label shows "0:00".
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The local cursor moves even if nothing is sent to the service below.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, by adapter position. With no adapter or no item, the
		// service is not told anything.
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// TRACK_INDEX selects the track within the playlist just handed to the service.
				intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing this forces updateSeekBar to fetch the new track's title from the
				// service.
				trackTitleView = null;

				if (serviceBound == false)
				{
					serviceBinding = true;
					// Binds with the play intent when not yet bound. onServiceConnected then
					// refreshes the UI.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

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

	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"lanlabex.psalms.app.Audio335414.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio335414_PlaylistManager.class);

		// Builds an empty-content playlist with the same id as in onCreate and hands it to the
		// manager's static holder. The manager fills it from the resource arrays named below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio335414/playlist_813698_725917_335414";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio335414_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335414_track_files);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335414_track_titles);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335414_track_descriptions);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335414_track_types);
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335414_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist itself.
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Shows the refresh spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
		updateRefreshVisibility();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"lanlabex.psalms.app.Audio335414.PlaylistManager.action.LOAD", null, this,
			Audio335414_PlaylistManager.class);

		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335414_playlist.json");
		// Passed through to the manager. onCreate and onRestart use 24 * 60 * 60 * 1000 =
		// 86,400,000 ms, which is one day, and onCreate uses 0 while restoring track info.
		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"lanlabex.psalms.app.Audio335414.PlaylistManager.action.SAVE", null, this,
			Audio335414_PlaylistManager.class);

		intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335414_playlist.json");
		// The manager reads the playlist from its static holder, so it is set before the intent is
		// sent.
		Audio335414_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service still holds this screen's current playlist (isEqualTo), no
				// index is carried over and only the playback state is copied.
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					// The service is playing some other playlist, so it is left untouched and the
					// new playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// The stored index is trusted only if it still points at the service's current
					// item. Otherwise that item is looked up in the new list, first as an item and
					// then by uri.
					if ((serviceTrackIndex == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(currentItem);

							if (serviceTrackIndex == -1)
							{
								serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					// An index of -1, or one past the new list's end, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(serviceTrackIndex))
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Dialogs
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which. The cancel listener
		// covers back presses and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// A single Toast is reused, so rapid mode changes replace the text instead of queuing
			// several toasts.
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

	// Helpers
	private static String getAnalyticsEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		int id = 0;

		// Only the three RingtoneManager types map to names. Any other value throws
		// IllegalArgumentException, and setAsRingtone passes only those three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	// Navigator
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static helper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Events
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Return from the WRITE_SETTINGS screen opened by showWriteSettingsDialog with request
			// code 50.
			case 50: // set_ringtone
			{
				// If writing is now allowed and a request is pending, the flow resumes at the
				// storage-permission step. Otherwise the pending request is dropped.
				if (canWriteSettings())
				{
					if ((permissionRequestCode != -1) && (permissionRequestTrack != -1))
					{
						checkPermissionAndSetRingtone(permissionRequestCode, permissionRequestTrack);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		int titleId = 0;
		super.onCreate(savedInstanceState);
		titleId = R.string.Audio335414_activity_title;
		setToolbarTitle(titleId);
		// Inflates the controls layout into the stub. NO_ID leaves the inflated root with the id
		// from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) stub.setVisibility(View.GONE);
			}


		// Play and pause are cached in fields for updatePlayPauseButtons. The other buttons are
		// only wired to onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Changes in the rows' content do not resize the RecyclerView, so layout passes are
		// cheaper.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == Color.WHITE) accentColor = AppUtils.getAppNameResId(this);
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restore counts as a track-info restore when the dialog was showing or a lookup was
			// pending. Either case makes the playlist load below use a max age of 0.
			restoringTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the title view before any service broadcast
			// arrives.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoplay = false;

		// When the manager is idle, this screen starts its own load, or builds the playlist
		// directly.
		if (Audio335414_PlaylistManager.isLoadingOrExpanding(this) != true)
		{
			playlistIsExpandable = Playlist.isExpandable(
				this, R.array.Audio335414_track_types, R.array.Audio335414_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old (86,400,000 ms). A
				// track-info restore passes 0 instead.
				long maxAge = ((showingTrackInfo == false) && (restoringTrackInfo == false) ? 24 * 60 * 60 * 1000 : 0);
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable tracks are built straight from the resource arrays, and the list
				// is filled at once without waiting for a broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio335414/playlist_813698_725917_335414";

				builder = builder.withResources(
					this,
					R.array.Audio335414_track_files,
					R.array.Audio335414_track_titles,
					R.array.Audio335414_track_descriptions,
					R.array.Audio335414_track_types);

				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy, so its broadcast will deliver the playlist. On a fresh
			// start only the expandable flags are recomputed here.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(
					this, R.array.Audio335414_track_types, R.array.Audio335414_track_files);

				needRefreshAction = playlistIsExpandable;
			}

			// An expansion in progress gets the spinner shown again.
			if (Audio335414_PlaylistManager.isExpanding(this))
			{
				updateRefreshVisibility();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// WHITE selects the theme-derived colours in applyToolbarColors.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private void applyToolbarColors(int preferredTextColor)
	{
		// WHITE means no preferred colour, so normalColor comes from the toolbar theme's primary
		// colour. It keeps its previous value when the theme attribute does not resolve.
		if (preferredTextColor == Color.WHITE)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				Context context = ThemeUtils.resolveTheme(this, themeId);
				normalColor = ThemeUtils.getPrimaryColor(context);
			}
		}
		else
		{
			normalColor = preferredTextColor;
		}

		// accentTint equals normalColor unless the toolbar theme supplies a secondary text colour.
		accentTint = normalColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			Context context = ThemeUtils.resolveTheme(this, themeId);
			accentTint = ThemeUtils.getSecondaryTextColor(context, normalColor);
		}

		// Active controls and the time texts get normalColor. Shuffle and repeat get accentTint,
		// and updateShuffleIcon and updateRepeatIcon later retint them per mode.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView trackText = (TextView)findViewById(R.id.track_title);
		if (trackText != null) trackText.setTextColor(normalColor);
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) timeText.setTextColor(normalColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		timeText = (TextView)findViewById(R.id.time_total);
		if (timeText != null) timeText.setTextColor(normalColor);
	}

	@Override
	protected void onToolbarSwatchReady(int menuColor, int preferredOverlaidTextColor)
	{
		// A non-white swatch colours the controls' background. The overlay text colour is applied
		// to the controls in every case.
		if (menuColor != Color.WHITE)
		{
			toolbarColor = menuColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(preferredOverlaidTextColor);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACKINFO_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so the dialog is not rebuilt
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case DIALOG_TRACKINFO_PROGRESS_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and forgets the item, so
						// a later restore does not restart it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACKINFO_PROGRESS_ID);
						}
					}
				});

				return progressDialog;
			}
		}

		dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACKINFO_ID:
			{
				// Fills the info dialog from the trackInfo fields each time it is shown.
				if (showingTrackInfo && (trackInfoView != null))
				{
					boolean show = false;
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						// An empty title falls back to the track_has_no_title string.
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each section has a heading, a line and a text. All three are hidden when the
					// value is null or empty, and the same pattern repeats for album, year,
					// shoutcast and description.
					show = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);

					if (show)
					{
						if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null) artistLabel.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					show = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

					if (show)
					{
						if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null) albumLabel.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					show = (trackInfoYear != null) && (trackInfoYear.length() > 0);

					if (show)
					{
						if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null) yearLabel.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					show = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

					if (show)
					{
						if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					show = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

					if (show)
					{
						if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out.
								// Otherwise scrollTo would be limited by the old content height.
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
					}
					else
					{
						if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_TRACKINFO_PROGRESS_ID:
			{
				// Preparing the progress dialog starts the lookup for the pending item. That
				// includes the re-preparation after recreation, because the item survives in the
				// saved state.
				final AudioItem item = gettingTrackInfoItem;

				if (item != null)
				{
					if (item.type.isLive())
					{
						// A live stream whose URL failed last time skips the network and shows the
						// dialog with empty metadata.
						if (isDifferentFromLastBadHtml(item.uri))
						{
							gettingTrackInfoItem = item;

							StreamInfoTask.DownloadCallback completionListener = new StreamInfoTask.DownloadCallback()
							{
								@Override
								public void onMetadata(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
									// The failed URL is remembered so later requests for it skip
									// the lookup. onMetadata follows with TrackMetadata.empty().
									lastBadHtml = url;
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(completionListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						// Non-live items read tags through AssetInfoTask or RemoteInfoTask, with
						// one shared listener.
						gettingTrackInfoItem = item;

						TrackInfoListener completionListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// Tags that could not be read count as a failure.
								if (info == null)
								{
									onFailure(item);
									return;
								}

								// The pending state is cleared before posting, so a recreation in
								// between does not start another lookup.
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACKINFO_PROGRESS_ID);
											trackInfoTitle = item.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											// Non-live items have no stream statistics, so the
											// shoutcast section stays hidden.
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACKINFO_ID);
										}
									});
								}
							}

							private void onFailure(AudioItem audioItem)
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACKINFO_PROGRESS_ID);
										}
									});
								}
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(completionListener);
							trackInfoTask = assetTask;

							try
							{
								String url = item.uri;
								// Assets are opened relative to the playlist folder. With folder
								// "audio" and uri "a.mp3" the path is "audio/a.mp3", and an empty
								// or null folder leaves the uri as is.
								String folder = playlist != null ? playlist.folder : null;

								if ((folder != null) && (!"".equals(folder)))
								{
									url = folder + "/" + url;
								}

								AssetFileDescriptor assetFd = getAssets().openFd(url);
								assetTask.execute(new AssetFileDescriptor[] { assetFd });
							}
							catch (IOException e)
							{
								// An asset that cannot be opened ends the lookup. Only the
								// progress dialog is removed, and no info dialog appears.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACKINFO_PROGRESS_ID);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(completionListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// No pending item, so there is nothing to look up and the progress dialog is
					// dismissed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACKINFO_PROGRESS_ID);
							}
						});
					}
				}

				break;
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Cleared first, so the item is not treated as pending if the activity is recreated before
		// the post runs.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACKINFO_PROGRESS_ID);

					// TrackMetadata.empty() is compared by reference, so only that exact object
					// means no metadata.
					if ((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String lineEnd = System.getProperty("line.separator");
						String weblinkDescription = metadata.getSongTitle();

						trackInfoTitle = item.title;

						// A non-empty song title is appended after a blank line. For example,
						// "Psalm 1" with song "Live" becomes "Psalm 1", two line separators, then
						// "Live".
						if (weblinkDescription.length() > 0)
						{
							trackInfoTitle += lineEnd + lineEnd + weblinkDescription;
						}

						// A status of 0 reads as offline, and any other value reads as
						// online.
						int stateId = (metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						// Five lines: the online or offline state, current and unique listeners,
						// peak listeners, max listeners, and bitrate.
						trackInfoShoutcast = getString(stateId) +
							lineEnd + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							lineEnd + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							lineEnd + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							lineEnd + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream lookups give no tag data, so these sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO_ID);

					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int itemId = 0;
		// Checks the submenu entries that match the stored modes. Any shuffle mode other than
		// SEQUENTIAL checks "on", and any unlisted repeat mode checks "off".
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu shuffleSubMenu = menuItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				switch (getShuffleMode())
				{
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}

				menuItem = shuffleSubMenu.findItem(itemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu repeatSubMenu = menuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				switch (getRepeatMode())
				{
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				menuItem = repeatSubMenu.findItem(itemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, share is always shown as an action with its own icon. Otherwise
		// the item is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only for expandable playlists. refreshMenuItem follows it, so the
		// spinner methods know whether an item exists.
		if (needRefreshAction == false)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Completes a spinner request made before the menu existed.
			if (startProgressWhenReady)
			{
				updateRefreshVisibility();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position is stored first, so refreshList can scroll back after the
				// expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				handled = true;

				// This screen always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share:
			{
				String nowPlaying = "";

				// The service's now-playing text is preferred unless it is the no_track
				// placeholder. A remote item's uri is appended after a space.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}

						nowPlaying += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// With no service track, the share text comes from this playlist's current
					// item.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					// Last resort when nothing produced text: "listening to" followed by the app
					// name.
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;

				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat entries count as handled only when a playlist exists. Otherwise the
				// item goes to super.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the adapter position set in onCreateTrackContextMenu. -1 means there
		// is no row.
		int adapterPosition = menuItem.getItemId();
		if (adapterPosition == -1) return super.onContextItemSelected(menuItem);

		// The group id picks the action. Groups 1 to 4 and 6 are the ones added by
		// onCreateTrackContextMenu.
		switch (menuItem.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(adapterPosition);

					if (item != null)
					{
						item.type.isLive();
						// The lookup itself runs in onPrepareDialog, which reads
						// gettingTrackInfoItem.
						gettingTrackInfoItem = item;
						showDialog(DIALOG_TRACKINFO_PROGRESS_ID);
					}
				}

				break;
			}
			case 1:
			{
				// Groups 1 to 3 share one flow. Without WRITE_SETTINGS the user is sent to system
				// settings first, and otherwise the storage-permission check runs directly.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(1, adapterPosition);
					}
					else
					{
						showWriteSettingsDialog(1, adapterPosition);
					}
				}

				break;
			}
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(2, adapterPosition);
					}
					else
					{
						showWriteSettingsDialog(2, adapterPosition);
					}
				}

				break;
			}
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(3, adapterPosition);
					}
					else
					{
						showWriteSettingsDialog(3, adapterPosition);
					}
				}

				break;
			}
			case 4:
			{
				if (shareAllowed)
				{
					// Sharing a row uses buildNowPlayingText for that row's item, not for the
					// playing track.
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(adapterPosition);

						if (item != null)
						{
							String nowPlaying = buildNowPlayingText(item);

							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			case 11:
			{
				// Group 11 downloads a downloadable, non-live item with AUTOPLAY true. It calls
				// the bound cache service directly, or sends a DOWNLOAD intent when the service is
				// not bound.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(adapterPosition);

					if ((item != null) && item.isDownloadable() && (!item.type.isLive()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, true);
						}
						else
						{
							Intent intent = new Intent(
								"lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item.uri);
							intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			}

			case 12:
			{
				// Same as group 11, but with autoplay false.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(adapterPosition);

					if ((item != null) && item.isDownloadable() && (!item.type.isLive()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, false);
						}
						else
						{
							Intent intent = new Intent(
								"lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item.uri);
							intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case 13:
			{
				// A download can be cancelled only through the bound cache service. There is no
				// intent fallback.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item = playlist.getItem(adapterPosition);

					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the row.
				playTrack(adapterPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause applies only when the row is the service's current track in this playlist.
				// Other rows are ignored.
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);

					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}

				break;
			}

			case 17:
			{
				// Stop follows the same rule as pause.
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);

					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}

				break;
			}

			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Resets the saved progress to 0. For the current track the service also seeks
					// to 0, and rows redraw only if something was reset.
					boolean reset = false;
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);

					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
						}

						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
						reset = true;
					}

					if (reset)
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

			case 19:
			{
				// Deletes the row's cached file, directly or through a DELETE intent to the cache
				// service.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(adapterPosition);

					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent intent = new Intent(
								"lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			default:
				// Unknown groups go to super. Every handled group returns true below.
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	private void showWriteSettingsDialog(final int type, int track)
	{
		// Stores the pending request before the dialog, because the settings screen returns
		// through onActivityResult.
		permissionRequestCode = type;
		permissionRequestTrack = track;
		String msg = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
			msg,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens this app's own WRITE_SETTINGS page.
							permissionIntent.setData(Uri.parse("package:lanlabex.psalms.app"));
							// Request code 50 is the one onActivityResult handles.
							startActivityForResult(permissionIntent, 50);
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
					return;
				}
			}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults counts as denied, which happens when the request is
				// interrupted. The track comes from the stored pending field.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

		 default:
		 	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Every result, granted or not, clears the pending request.
		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	private void setAsRingtone(int adapterPosition, int type)
	{
		String storageState = Environment.getExternalStorageState();

		// Only a mounted external storage is accepted. Otherwise the toast names the sound type
		// that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				// An out-of-range position gives null, and the could-not-get-item toast.
				AudioItem item = (playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null);

				if (item != null)
				{
					if (!item.type.isLive())
					{
						// Devices without a phone refuse only the ringtone type. Notification and
						// alarm sounds still go ahead.
						if ((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// type. Its result comes back to SetRingtoneReceiver.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and current track are stored whenever the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a lookup is pending. onCreate treats its presence as a track-info
		// restore.
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is recreated for a configuration change, and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only expandable playlists, and only when the manager is not already saving or
		// expanding.
		if (playlistIsExpandable && (Audio335414_PlaylistManager.isSavingOrExpanding(this) != true))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when the bind is either finished or still pending. Both flags are reset, so
		// onStart binds afresh.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		// These views are dropped, so the next updateSeekBar finds them again and refreshes the
		// title.
		trackTitleView = null;
		seekBar = null;
		stopProgressIndicator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running info lookup is cancelled, so its callbacks do not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) blinker.stop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Both services are bound here, guarded only by the audio flags. The cache connection then
		// starts the row sync.
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;
			Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBinding = true;
		}

		// Each receiver is registered once per start. onStop unregisters it and nulls the field.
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
			IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current state right away, from the service if it is already bound.
		updateSeekBar();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable playlist picks up the manager's last result: it expands again after
		// EXPANDED, and reloads with a one-day max age after SAVED.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio335414_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		int titleId = 0;
		titleId = R.string.Audio335414_activity_title;
		return (getString(titleId));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private void refreshList()
	{
		if (recyclerView == null) return;

		// The adapter is created once, with this activity as the click and menu listener. Later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335414));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null)
		{
			// Scrolls to the row stored by savePlaylistState, or to 0 when nothing is stored.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (pendingAutoplay && (playlist != null) && (audioService != null))
		{
			boolean isCurrent = playlist.matches(audioService.getPlaylist());

			// Autoplay starts track 0 only when the service is stopped, or when it is paused on
			// another playlist.
			if (audioService.isStopped() || (audioService.isPaused() && (!isCurrent)))
			{
				playTrack(0);
			}

			pendingAutoplay = false;
		}
	}

	/**
	 * Runs off the main thread and aligns each row's cache entry with the files on storage and
	 * with the service's current track. It returns whether anything changed.
	 */
	final class AudioCacheSyncTask extends AsyncTask
	{
		/**
		 * The owning activity. All playlist, service and cache access goes through it.
		 */
		Audio335414 audio;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = audio.playlist;
			boolean modified = false;

			if ((currentPlaylist != null) && (audio.audioCacheService != null))
			{
				boolean storageReadable = CacheSettings.isStorageReadable();
				// Queued downloads are resumed only when storage is writable.
				boolean enableAutoDownload = CacheSettings.isStorageWritable();

				if (audio.audioService != null)
				{
					boolean isCurrent = currentPlaylist.matches(audio.audioService.getPlaylist());

					// Off this playlist, an empty item stands in, so isCurrentItem is computed
					// against it.
					AudioItem currentItem = (isCurrent ?
						audio.audioService.getCurrentItem() : AudioItem.empty());

					int count = currentPlaylist.size();

					// isCancelled is checked on every row, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audio.audioCacheService.contains(url) == true)
							{
								CacheItem cacheItem = audio.audioCacheService.getItem(url);

								if (cacheItem.downloaded)
								{
									// An entry marked downloaded loses the mark when storage is
									// unreadable or the file at getPath(url) is gone.
									boolean exists = storageReadable &&
										((audio.audioCacheService != null) && (url != null) && (url.length() > 0) &&
											(new File(audio.audioCacheService.getPath(url)).exists()));

									if (!exists)
									{
										audio.audioCacheService.setDownloaded(url, false);
										modified = true;
									}
								}

								CacheState cacheState = cacheItem.state;

								if (enableAutoDownload && (cacheState == CacheState.QUEUED))
								{
									if (item.isDownloadable() && (!item.type.isLive()))
									{
										audio.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheState.PLAYING) ||
									(cacheState == CacheState.STREAMING))
								{
									if ((!isCurrent) || (!isCurrentItem))
									{
										audio.audioCacheService.setStatus(url, CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current track's status is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED when paused. This happens even when
							// the cache has no entry for it yet.
							if (isCurrent && isCurrentItem)
							{
								if (audio.audioService.isPlaying())
								{
									boolean isStreaming = audio.audioService.isStreaming();
									audio.audioCacheService.setStatus(
										url, (isStreaming ? CacheState.STREAMING : CacheState.PLAYING));

									modified = true;
								}
								else if (audio.audioService.isPaused())
								{
									audio.audioCacheService.setStatus(url, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded-file check runs. Playback
					// states are left as they are.
					int count = currentPlaylist.size();

					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean contains = audio.audioCacheService.contains(url);

							if (contains == true)
							{
								CacheItem cacheItem = audio.audioCacheService.getItem(url);

								if (cacheItem.downloaded)
								{
									boolean exists = storageReadable &&
										((audio.audioCacheService != null) && (url != null) && (url.length() > 0) &&
												(new File(audio.audioCacheService.getPath(url)).exists()));

									if (!exists)
									{
										audio.audioCacheService.setDownloaded(url, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			else if (audio.playlist != null)
			{
				AudioCacheService cacheService = audio.audioCacheService;
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn only if something changed and the task was not cancelled.
			boolean shouldUpdate = ((Boolean)result).booleanValue();

			if ((isCancelled() == false) && shouldUpdate)
			{
				if (audio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other playlist, so this screen
			// does not mirror another screen's playback.
			if (isPlaybackActive() == false) return;

			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
				intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the new title and the pause button, starts the blinking time
					// and resets the bar to 0.
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.stop();
						break;
					}

					case Playing:
					{
						// updateSeekBar resets the range and restarts the once-a-second updater.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Stopped:
					{
						// The bar may have been dropped in onStop, so it is found again before
						// being reset to 0.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it is not already the no_track
						// placeholder.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// Every state change redraws the rows, so row icons follow the playback state.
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
					int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. When the service is stopped and the current
				// title is not no_track, the title is blanked instead.
				if ((newTitle == null) || newTitle.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						newTitle = "";
					}
				}

				setTrackTitle(newTitle);
			}
			else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
				// Playback errors appear in the title area in place of the track name.
				if (error != null) setTrackTitle(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Listens for the two results of SetRingtoneService. Neither branch changes the
			// screen.
			if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced. It is true when the service exists and
				// either has no playlist or holds one matching the old playlist, and false when
				// there is no service or it holds an unrelated playlist.
				boolean replaceServiceQueue =
					!((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)));

				// The loaded file may carry other modes, so the stored preferences are reapplied.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio335414_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saves the loaded playlist again through the manager.
					savePlaylist();

					if (replaceServiceQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlaybackActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null) blinker.stop();
						}
					}
				}
			}
			else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so the tracks are expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replaceServiceQueue =
					!((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio335414_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (replaceServiceQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist was delivered.
				stopProgressIndicator();
			}
			else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("lanlabex.psalms.app.Audio335414.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
					// the screen, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopProgressIndicator();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
