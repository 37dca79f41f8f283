/*
 * Drives an audio player screen that lists a playlist in a RecyclerView. It binds to AudioService
 * for playback and to AudioCacheService for download and cache state, and it asks
 * Audio335384_PlaylistManager to load, expand and save the playlist. Control goes out as service
 * intents and direct service calls from button, menu and context-menu handlers. It comes back
 * through three broadcast receivers that are registered in onStart and unregistered in onStop. The
 * playlist field is the shared hub: the receivers replace it, syncServicePlaylist and playTrack
 * hand it to the service, and the adapter and CacheRefreshTask read it. Shuffle and repeat modes
 * are stored in a named preference file, while list position and playback state go to this
 * activity's own preferences.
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
 * One instance handles three kinds of input: control-bar clicks through onClick, row taps through
 * onTrackClick, and row context menus through onCreateTrackContextMenu. setupAdapter passes this
 * instance to PlaylistAdapter for all three listener roles, so the adapter calls back into the
 * same object.
 */
public class Audio335384 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

  /**
   * Created in onCreate. savePlaybackState reads its first fully visible row and setupAdapter
   * scrolls back to that row, so both methods return early or skip scrolling while it is null.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Cached view references for the control bar, found lazily by onCreate and
   * updatePlayPauseButtons. The controls come from a ViewStub inflated in onCreate, so every use
   * checks for null first.
   */
  private ImageButton pauseButton;
  private ImageButton playButton;
  /**
   * onStop sets this to null. updateSeekBar and the Stopped broadcast look it up again, so any
   * code that touches it must allow for null.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * playTrack and onStop set this to null. updateSeekBar uses that null to decide whether to
   * refresh the title from the service, and setTrackTitle caches the view again when it looks it
   * up.
   */
  private TextView trackTitleView;

  /**
   * Static, so one helper is shared by every instance of this activity. isParentReachable asks it
   * about reachability with the key "material".
   */
  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
  private static boolean defaultEnabled = true;

  /**
   * -1 means not yet set. onCreate fills it from AppUtils.getAppNameResId, and both share paths
   * pass it to AppUtils.getAppName to build the fallback share text.
   */
  int themeColor = -1;
  /**
   * Holds a refresh-spinner request made before the options menu exists. onCreateOptionsMenu shows
   * the spinner when this is set. The flag is saved across recreation, so the request survives a
   * rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only in that
   * case, and the value is saved across recreation.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;

  /**
   * Ringtone request code (1, 2 or 3) and the track index waiting on a permission or settings
   * screen. -1 in both means nothing is pending, and each exit from the permission flow sets both
   * back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * These defaults stay in use until applyThemeColors replaces them. activeIconColor tints play,
   * pause, prev, next and the text views. inactiveIconColor tints the shuffle and repeat
   * indicators when they are off.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;

  /**
   * Switches for the context-menu entries and the share action. onCreateTrackContextMenu adds an
   * entry only when its flag is set, and onContextItemSelected acts on a group only when the same
   * flag is set. No code in this class assigns them after initialisation.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * The list this screen shows. It is null until onCreate builds a fixed list or a PlaylistManager
   * broadcast delivers a loaded or expanded one. matches() against the service's list decides
   * whether service state applies to this screen.
   */
  private Playlist playlist;
  /**
   * Whether the track resources need expanding by the PlaylistManager. onStop saves the playlist
   * and onRestart reloads or re-expands it only when this is set. The value is saved across
   * recreation.
   */
  private boolean playlistExpandable;
  private CacheRefreshTask cacheTask;
  private CacheLoadTask loadTask;
  /**
   * When set, track 0 starts once both the playlist and the service are available.
   * onServiceConnected and setupAdapter each clear it after acting on it.
   */
  private boolean pendingTrackScroll;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last text given to setTrackTitle. It is saved across recreation, and it is compared with the
   * no_track string to decide whether a stop clears the title.
   */
  private String statusText;

  /**
   * bindService answers asynchronously, so serviceBindPending marks a request that has not been
   * answered yet. onStart skips binding when either flag is set, and onStop unbinds when either is
   * set, so a pending bind is still released.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  private AudioService audioService;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service instance. From here on the activity calls
      // AudioService methods directly as well as sending it intents.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A paused player stops the current-time blinking, which matches what the Paused broadcast
      // does.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }
      if ((playlist != null) && (audioService != null)) { // Do I have a playlist? (It starts out null on first activity start.)
        Playlist servicePlaylist = audioService.getPlaylist();
        // An absent or empty service list takes this playlist with start index 0 and auto-play
        // off. A matching list is adopted instead, so this activity and its adapter share the
        // service's instance and show its current index and state. A non-empty list that does not
        // match is left alone.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending request to start playing is carried out now that the service is present.
        if (pendingTrackScroll) {
          playTrack(0);
          pendingTrackScroll = false;
        }
      }
      // The icons are drawn from the stored modes, which getShuffleMode and getRepeatMode read
      // from preferences.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private boolean cacheServiceBound;
  private boolean cacheServiceBindPending = false;
  private AudioCacheService audioCacheService;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      // The cache is switched to CACHE_FILENAME before the refresh task starts and queries it.
      audioCacheService.switchCache(CACHE_FILENAME);
      // The rows' cache states are reconciled once the cache is there. onStop cancels it.
      cacheTask = new CacheRefreshTask();
      cacheTask.activity = Audio335384.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      loadTask = null;
    }
  };

  /**
   * ProgressBlinker runs this body on each tick. It shows the current-time view when blinkVisible
   * is true and hides it otherwise, then flips the flag, so successive ticks alternate between
   * visible and invisible.
   */
  private ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() { @Override public void run() {
    if (currentTimeView != null) {
      if (blinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      } else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }
      blinkVisible = !blinkVisible;
    }
  }});
  private boolean blinkVisible = false;

  /**
   * Reads the service position and reposts itself 1000 ms later only while the service reports
   * playing, so the loop ends on its own after a pause or stop. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() { @Override public void run() {
    if (audioService == null) {
      return;
    }
    if (seekBar != null) {
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  }};

  /**
   * showToast reuses this single Toast, so a new message replaces the text on screen instead of
   * queueing a second toast.
   */
  private Toast toast = null;

  /**
   * Checks each playlist row's cache entry against the file system and the player on a background
   * thread, and returns Boolean true if any entry changed. cacheServiceConnection creates it with
   * its activity field set, and onStop cancels it. onPostExecute redraws the list only when
   * something changed and the task was not cancelled.
   */
  final class CacheRefreshTask extends AsyncTask {

    Audio335384 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Return value is true (Boolean) if I changed any cache entries, or false (Boolean) if I didn't.
      boolean result = false;
      // The activity's fields are read from the background thread. The two branches below differ
      // only in whether playback state is also checked, which needs the audio service.
      Playlist playlist = activity.playlist;
      // If the playlist or cache service isn't available, there's nothing to check.
      if ((playlist == null) || (activity.audioCacheService == null)) {
        if (playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        return new Boolean(result);
      }
      // When storage is not readable, fileExists below is always false. Every entry
      // marked downloaded is then cleared the first time it is seen.
      boolean storageReadable = CacheSettings.isStorageReadable();
      // Queued downloads are started only when storage is writable.
      boolean autoDownload = CacheSettings.isStorageWritable();
      if (activity.audioService != null) {
        // Check the playlist against the playlist the service is using. If I have the same playlist, get the
        // current track so I can update its state.
        boolean isPlayingThisPlaylist = playlist.matches(activity.audioService.getPlaylist());
        AudioItem item;
        // When the service plays another playlist, AudioItem.empty() is compared instead. The
        // check further down also requires isPlayingThisPlaylist, so in that case no row is
        // treated as current.
        if (isPlayingThisPlaylist) {
          item = activity.audioService.getCurrentItem();
        } else {
          item = AudioItem.empty();
        }
        int trackCount = playlist.size();
        for (int index = 0; index < trackCount; ++index) {
          // Checked on every row so that onStop's cancel(true) ends the scan early. Entries
          // already changed before the cancel stay changed.
          if (isCancelled()) {
            break;
          }
          AudioItem nextItem = playlist.getItem(index);
          if (nextItem != null) {
            String trackUri = nextItem.uri;
            boolean thisIsCurrent = nextItem.isSameAs(item);

            // Do I have a cache entry for this URI? If so, check its file status and cache state.
            if (activity.audioCacheService.contains(trackUri)) {
              // Check the file status. If the associated file is gone, clear the IsDownloaded flag.
              CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
              boolean isDownloaded = cacheItem.downloaded;
              if (isDownloaded) {
                // The order of the short-circuit tests keeps getPath from being called with a null
                // or empty URI, and skips the file check entirely when storage can't be read.
                boolean fileExists = storageReadable && (activity.audioCacheService != null) && (trackUri != null)
                    && (trackUri.length() > 0) && (new File(activity.audioCacheService.getPath(trackUri))).exists();
                if (!fileExists) {
                  activity.audioCacheService.setDownloaded(trackUri, false);
                  result = true;
                }
              }
              CacheItem.CacheState state = cacheItem.state;
              // If auto-download is enabled and an item is queued for download, start downloading it if it can be
              // cached.
              if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                // Live streams and non-downloadable items stay queued. The download call uses the
                // same arguments as the context menu's no-start download.
                if (nextItem.isDownloadable() && !nextItem.type.isLive()) {
                  activity.audioCacheService.download(nextItem.uri, false, false);
                }
              } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                  && (!isPlayingThisPlaylist || !thisIsCurrent)) {
                // The item is marked playing or streaming but isn't the current item of the playing playlist, so
                // set its state to stopped.
                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                result = true;
              }
            }

            // If I have an active service and this item is the current item, update its state.
            if (!isPlayingThisPlaylist || !thisIsCurrent) {
              continue;
            }
            // Streaming or local playback chooses between STREAMING and PLAYING. A paused player
            // writes PAUSED instead.
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
              } else {
                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
              }
              result = true;
            } else if (activity.audioService.isPaused()) {
              activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
              result = true;
            }
          }
        }
      } else {
        // There's no audio service. Clear the IsDownloaded flag for any items with missing files and then leave.
        int trackCount = playlist.size();
        for (int index = 0; index < trackCount; ++index) {
          if (isCancelled()) {
            break;
          }
          AudioItem nextItem = playlist.getItem(index);
          if (nextItem != null) {
            String trackUri = nextItem.uri;
            if (activity.audioCacheService.contains(trackUri)) {
              // Check the file status. If the associated file is gone, clear the IsDownloaded flag.
              CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
              boolean isDownloaded = cacheItem.downloaded;
              if (isDownloaded) {
                boolean fileExists = storageReadable && (activity.audioCacheService != null) && (trackUri != null)
                    && (trackUri.length() > 0) && (new File(activity.audioCacheService.getPath(trackUri))).exists();
                if (!fileExists) {
                  activity.audioCacheService.setDownloaded(trackUri, false);
                  result = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
      // If I'm cancelled, I don't do anything.
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean hasChanges = (Boolean)result;
      // Unboxing is safe here because doInBackground returns a non-null Boolean on both of its
      // return paths.
      if (!isCancelled() && hasChanges) {
        // Refresh my adapter so it reloads the cache states.
        RecyclerView view = activity.recyclerView;
        if (view != null) {
          RecyclerView.Adapter adapter = view.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Cache file name passed to switchCache when the cache service connects.
   */
  private static final String CACHE_FILENAME = "Audio335384_cache.dat";

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    // Receives broadcast intents from the AudioCacheService.
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Keeps the controls in step with the player. It returns at once unless the service's list
   * matches this screen's, so broadcasts about another playlist leave the UI unchanged. After any
   * state change it redraws the list so the row icons follow the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    // Receives and handles broadcast intents from the AudioService.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        // Skip messages for playlists other than my playlist.
        return;
      }
      if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
        // valueOf needs the extra to hold the name of a PlaybackState constant. A missing or
        // unknown name makes it throw.
        String stateName = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
        intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          // A new track is loading. The title comes from the service, the pause button shows, and
          // the time restarts at 0:00 with blinking on.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Show the pause button, make the current time visible and reset it.
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
          case Playing:
            // Show the Pause button and update the progress bar to show the current position.
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Stopped:
            // Reset the progress bar and show the Play button.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // The no_track message survives a stop, and any other title is cleared. Example: a
            // statusText of "Psalm 23" becomes "", while the no_track text stays on screen.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the progress bar and the current time display so they show the seek position.
        if (seekBar != null) {
          // The extra defaults to 0, so a broadcast that lacks it moves the bar to the start.
          int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Display the name of the track.
        String title = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
        // Example: an empty title shows the no_track text. A non-empty title that arrives while
        // the service is stopped shows "" unless the current status is already the no_track text.
        if ((title == null) || (title.length() == 0)) {
          title = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          // The player is stopped and the status shows something else, so clear the title.
          title = "";
        }
        setTrackTitle(title);
      } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
        // Display the error message as the track's name.
        String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
        // Only a non-null message replaces the title.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    // Receives broadcast intents from the SetRingtoneService.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlists that Audio335384_PlaylistManager has finished loading or expanding. It reads
   * the list from the manager's static current playlist, not from the intent. A failed load falls
   * back to expansion, and an expanding error only stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    // Receives and handles broadcast intents from the PlaylistManager service.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The playlist manager has loaded a saved playlist. If my audio service is currently
        // using this playlist, it now needs to be updated.
        boolean needResetService = ((audioService != null) && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().matches(playlist)));
        // Carry these values over from the previous playlist, if I have one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // needResetService is computed before playlist is replaced, because it compares the
        // service's list with the old one. A null list from the manager leaves the screen
        // unchanged.
        Playlist newPlaylist = Audio335384_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // playlist is assigned before syncServicePlaylist runs, so that method's isEqualTo check
          // compares the service's list with this new list.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is saved back through the manager. The expanded branch below does not
          // save, because expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          // This still points the service at the new list when syncServicePlaylist returned early.
          // That happens when the service held the old list but its list does not match the new
          // one.
          if (needResetService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A paused player keeps the time still, so the blinking stops.
          if ((audioService != null) && isPlayingThisPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
      } else if ("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Playlist manager failed to load a saved playlist. Expand the current playlist.
        expandPlaylist();
      } else if ("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The PlaylistManager has finished expanding the playlist. Alter my adapter to use that playlist.
        boolean needResetService = ((audioService != null) && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().matches(playlist)));
        // Carry these values over from the previous playlist, if I have one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio335384_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (needResetService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden whether or not a new list arrived.
        hideRefreshing();
      } else if ("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect: it hides the spinner that expandPlaylist started.
        // valueOf throws on a name that is not a PlaylistStatus constant.
        String statusName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshing();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 (M), WRITE_SETTINGS needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Maps a RingtoneManager type to its label for the error toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    int labelId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelId);
  }

  private boolean hasCellularPhone() {
    // True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
    // TelephonyManager is returned. A false result hides the ringtone menu entry and makes
    // setRingtone refuse TYPE_RINGTONE.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * OK and Cancel both go to clickListener, which tells them apart by its which argument.
   * Dismissing the dialog without a button calls cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * The request is stored first because the settings screen returns through onActivityResult with
   * only PERMISSION_REQUEST_WRITE_SETTINGS. The stored type and index let that method resume the
   * request. Declining or cancelling this dialog clears them.
   */
  private void requestWriteSettings(final int ringtoneType, int trackIndex) {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Ask the user for the WRITE_SETTINGS permission.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this application.
            intent.setData(Uri.parse("package:lanlabex.psalms.app"));
            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }}, new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }});
  }

  /**
   * Second step after WRITE_SETTINGS: it checks WRITE_EXTERNAL_STORAGE. Without that permission, a
   * rationale dialog or a direct request follows, using the ringtone constant as the request code
   * so onRequestPermissionsResult knows which type to set. With the permission, the type is set at
   * once and the pending fields are cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = trackIndex;
    int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(Audio335384.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Ask the user for the EXTERNAL_STORAGE permission.
                String[] permissionArray = new String[1];
                permissionArray[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // pendingRequestCode holds the ringtoneType stored above, so this request uses the
                // same code as the direct request below.
                ActivityCompat.requestPermissions(Audio335384.this, permissionArray, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }}, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }});
      } else {
        // Ask the user for the EXTERNAL_STORAGE permission.
        String[] permissionArray = new String[1];
        permissionArray[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, permissionArray, ringtoneType);
      }
    } else {
      // Example: code 2 (PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION) becomes
      // RingtoneManager.TYPE_NOTIFICATION. Any other code sets nothing.
      switch (ringtoneType) {
        case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the track is
   * valid, that it is not a live stream, and that a phone is present when the type is a ringtone.
   * The first failure shows a toast and returns. SetRingtoneService does the actual work and
   * receives the item, the playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast toast = Toast.makeText(Audio335384.this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    if (playlist == null) {
      Toast toast = Toast.makeText(Audio335384.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // isValidIndex guards getItem, so -1 or an index left over from a changed list ends at the
    // "could not get selected item" toast.
    AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
    if (item == null) {
      Toast toast = Toast.makeText(Audio335384.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    if (item.type.isLive()) {
      Toast.makeText(Audio335384.this, getString(R.string.unable_to_set_live_stream,
          getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(Audio335384.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    final Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Created on the main thread with the activity, so runnables posted to it, such as track-info
   * results, run on that thread.
   */
  private final Handler handler = new Handler();

  private void setTrackTitle(String s) {
    // The text goes into statusText even when the view can't be found, so it is still saved and
    // restored with the instance state.
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  private void setCurrentTime(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  private void setTotalTime(String s) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }

  /**
   * Returns "audio_event": "Audio" in lower case followed by "_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A named file that any activity opening PREF_FILE_NAME shares. savePlaybackState and
   * setupAdapter instead use getPreferences, which is private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The stored name defaults to SEQUENTIAL. valueOf never returns null, so the playlist and
   * service fallbacks are reached only when getPrefs returns null. A stored name that is not a
   * ShuffleMode constant throws.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = (prefs == null ? null
        : Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())));
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = (prefs == null ? null
        : Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())));
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private void savePlaybackState() {
    // Save the track list position and the state of the player so I can restore them if the activity restarts.
    if (layoutManager == null) {
      return;
    }
    // Example: with rows 3 to 8 fully visible, 3 is saved. -1, meaning no row is fully visible, is
    // saved as 0.
    int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (trackIndex == -1) {
      trackIndex = 0;
    }

    // Save the list's current position.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt(PREF_LIST_INDEX, trackIndex);
    if (playlist != null) {
      // The player state and current track are written only when a playlist exists. The list index
      // is written in either case.
      editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
      editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
    }
    // commit writes synchronously, so the values are stored before onPause returns.
    editor.commit();
  }

  private void updateSeekBar() {
    // The seek bar is found again on each call because onStop drops it. The bar is enabled only
    // when the service plays this playlist, and disabled otherwise. Its max is the track duration,
    // so progress values and seekTo share the service's position unit.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // If I have a service and I'm playing the current playlist, enable my seek bar so the user can seek within
      // the current track. Set the seek bar so it shows the current position in the track and the total time. If
      // the service is playing, start the progress timer.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // A null trackTitleView marks a title not refreshed since playTrack or onStop.
          // setTrackTitle then caches the view, so later calls skip this step.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // A -1 from getPosition, and below from getDuration, is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the one-second polling loop, which progressUpdater keeps going while the
          // service plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek; setProgress calls from the updater or from broadcasts
            // do not. seekTo is sent only for this screen's playlist, but the time label follows
            // the thumb either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });

        // Play and pause visibility are set from the service's state each time the bar is set up.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void showToast(String text) {
    // Null or empty text shows nothing.
    if ((text == null) || (text.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  private boolean isPlayingThisPlaylist() {
    // False without a service or without a playlist, and otherwise whether the service's list
    // matches this one. Several handlers use it to choose between acting on the service and acting
    // only on the local list.
    if (audioService == null) {
      return false;
    }
    boolean matches = ((playlist != null) && playlist.matches(audioService.getPlaylist()));
    return matches;
  }

  /**
   * Hands the list to the manager through its static current playlist, because the intent carries
   * only the file name. setCurrentPlaylist runs before startService so the list is in place when
   * the request is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("lanlabex.psalms.app.Audio335384.PlaylistManager.action.SAVE", null, this,
        Audio335384_PlaylistManager.class);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio335384_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds a playlist from this screen's id, modes and owner, without track resources. It passes
   * the file, title, description and type arrays for the manager to expand from, and asks the
   * manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and both hide
   * the spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("lanlabex.psalms.app.Audio335384.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio335384_PlaylistManager.class);

    // Build the playlist settings and hand them to the Playlist Manager.
    Playlist.PlaylistBuilder config = new Playlist.PlaylistBuilder(this);
    config.id = PLAYLIST_ID;
    config.expandMode = Playlist.ExpandMode.AUTOMATIC;
    config.shuffleMode = getShuffleMode();
    config.repeatMode = getRepeatMode();
    config.owner = getClass().getName();

    Audio335384_PlaylistManager.setCurrentPlaylist(config.build());
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335384_track_files);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335384_track_titles);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio335384_track_descriptions);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio335384_track_types);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshing();
  }

  private void setupAdapter() {
    // Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
    // keeps one adapter. It then scrolls to the index saved by savePlaybackState, or to 0 when
    // none was saved.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio335384));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (pendingTrackScroll && (playlist != null) && (audioService != null)) {
      // If the audio service is stopped, or paused on another playlist, start playing the first track.
      boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
      // Example: a stopped service, or one paused on another list, starts track 0. A service
      // playing any list, or paused on this one, is left as it is.
      boolean needStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
      if (needStart) {
        playTrack(0);
      }
      pendingTrackScroll = false;
    }
  }

  /**
   * OFF shows the repeat icon tinted inactive. ALL_TRACKS shows the same icon tinted active.
   * ONE_TRACK shows the repeat-one icon tinted active.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }
    switch (mode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Applies the mode in three places: the service, the playlist and the stored preference.
   * getRepeatMode reads the preference, so the mode and icon still agree after a restart. A null
   * or empty toastText shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * SHUFFLE changes only the tint and keeps whatever drawable is set. SEQUENTIAL resets the
   * drawable and tints it inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }
    switch (mode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Turning shuffle on reorders this playlist, then the service's list unless it already has the
   * same order as this one, so the two stay in step. Turning shuffle off only sets the mode field
   * on both lists and in the stored preference.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService == null ? null : audioService.getPlaylist());
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffle = true;
        if (playlist != null) {
          shuffle = !servicePlaylist.hasSameOrder(playlist);
        }
        if (shuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Puts a progress view in the refresh menu item. If the menu is not built yet,
   * startProgressWhenReady defers the spinner to onCreateOptionsMenu.
   */
  private void showRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The deferred request is cleared as well, so a later menu build does not restart the spinner.
   */
  private void hideRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only when the service is playing and its list is this screen's. A player busy
    // with another list shows play here.
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    // If the playlist is current and the player is playing, hide the play button and show the pause
    // button, and vice-versa.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Hands a new playlist to the audio service, carrying over the current track position where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Skipped when the service already holds a list equal to this.playlist, which the callers
        // have already set to newPlaylist. A service list that does not match the new one returns
        // here and leaves the service unchanged.
        if (!servicePlaylist.isEqualTo((Object)playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is used only if its item is the service's current item.
          // Otherwise the current item is looked up in the new list, first as the same item and
          // then by URI. Example: if the new list holds the playing track at position 4, its
          // current index becomes 4.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if ((trackIndex == -1)
              || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes on the player's state so the rows can show it. This happens even when
        // the index step was skipped.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // With no service list at all, the new list is handed over directly.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  // Plays the track at the given index of my playlist.
  private void playTrack(int trackIndex) {
    // The index is set on the playlist first, and the item is then looked up through the adapter.
    // A missing adapter or item ends the call here, and nothing plays without a bound service.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter == null ? null : (AudioItem)adapter.getItem(trackIndex));
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The play action goes through startService, so the service runs as a started service and
      // not only while bound. Binding is redone only when the connection was lost. trackTitleView
      // is cleared so that updateSeekBar refreshes the title.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", trackIndex);

      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * PREF_FILE_NAME is the file getPrefs opens. The other three are keys in this activity's own
   * preferences.
   */
  final static String PREF_FILE_NAME = "lanlabex.psalms.app.AudioActivity";
  final static String PREF_CURRENT_TRACK = "currentTrack";
  final static String PREF_PLAYER_STATE = "playerState";
  final static String PREF_LIST_INDEX = "listIndex";
  /**
   * PLAYLIST_FILENAME is the manager's save file. PLAYLIST_MODE and REPEAT_MODE hold enum names in
   * the PREF_FILE_NAME file.
   */
  private static final String PLAYLIST_FILENAME = "Audio335384_playlist.json";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_ID = "Audio335384/playlist_813698_725917_335384";
  /**
   * Codes 1 to 3 serve both as ringtone request types and as permission request codes. 50 is the
   * activity-result code for the write-settings screen and is kept apart from them.
   */
  private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
  private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio335384_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings screen, the stored ringtone request continues only if the
    // grant was made and both pending values are set. A refusal clears them. Other request codes
    // go straight to super.
    switch (requestCode) {
      case PERMISSION_REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // One dispatcher for the control bar, keyed by view id. next and prev drive the service when
    // it plays this list. Otherwise they only move this list's cursor and redraw the rows.
    switch (view.getId()) {
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }

          // Move one track forward in the playlist.
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.play:
        if (audioService != null) {
          // Hands this list to the service and plays its current index, or 0 when there is no
          // list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          int trackIndex = (playlist == null ? 0 : playlist.getCurrentIndex());
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }

          // Move one track backward in the playlist.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      case R.id.indicator_repeat:
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
        }
        break;
      case R.id.indicator_shuffle:
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.stop:
        if (audioService == null) {
          return;
        }
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        break;
      default:
        break;
    }
  }

  @Override
  public final void onTrackClick(int trackIndex) {
    // A negative index means no row was hit, and it is ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    // Each entry gets the track index as its item id and the action as its group id, which
    // onContextItemSelected reads back. Without a valid index the menu is left empty.
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      AudioItem trackItem = playlist.getItem(trackIndex);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // There's no ringtone menu unless hasCellularPhone returns true.
      if (ringtoneMenuEnabled && hasCellularPhone()) {
        menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    // An item id of -1 is not a track row and goes to super. The track-info group opens the
    // progress dialog whose onPrepareDialog starts the fetch.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == MENU_TRACK_INFO) {
      AudioItem trackItem = (playlist == null ? null : playlist.getItem(trackIndex));
      if (trackItem != null) {
        trackItem.type.isLive();
        // onPrepareDialog reads gettingTrackItem to know which track to fetch, so it must be set
        // before showDialog.
        gettingTrackItem = trackItem;
        // Display a "Getting track info" dialog.
        showDialog(DIALOG_GET_TRACK_INFO);
      }
      return true;
    }
    Intent intent = null;
    switch (groupId) {
      case MENU_RINGTONE:
        if (ringtoneMenuEnabled) {
          // Without WRITE_SETTINGS, the request first goes to the settings screen. With it, the
          // request goes straight to the storage-permission step.
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
          } else {
            requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
          }
          return true;
        }
        break;
      case MENU_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
          }
          return true;
        }
        break;
      case MENU_ALARM_SOUND:
        if (alarmMenuEnabled) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
          } else {
            requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
          }
          return true;
        }
        break;
      case MENU_SHARE:
        if (shareMenuEnabled) {
          // Share the selected track.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              String message = buildTrackText(trackItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // With the cache service bound, the download is requested directly. Otherwise an intent
      // starts AudioCacheService with the URI and an AUTOPLAY extra, which is true here and false
      // in the no-start case below.
      case MENU_DOWNLOAD_TRACK_START:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if ((track != null) && track.isDownloadable() && !track.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.download(track.uri, false, true);
            } else {
              intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", track.uri);
              intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case MENU_DOWNLOAD_TRACK_NO_START:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if ((track != null) && track.isDownloadable() && !track.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.download(track.uri, false, false);
            } else {
              intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", track.uri);
              intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case MENU_CANCEL_DOWNLOAD:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      case MENU_PLAY:
      case MENU_PLAY_FROM_START:
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_PAUSE:
        // Pause and stop act only when the chosen row is the service's current track in this
        // playlist.
        if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_STOP:
        if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_RESET_POSITION:
        // Resets the stored progress to 0. For the service's current track in this list, the
        // player also seeks to 0. Any other row is left unchanged when no cache service is bound.
        if ((audioService != null) && (playlist != null)) {
          boolean updateAdapter = false;
          boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
          if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            updateAdapter = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            updateAdapter = true;
          }
          if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_DELETE_CACHE_FILE:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(track.uri);
            } else {
              intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Handled groups that did not return earlier still report true.
    return true;
  }

  private String buildTrackText(AudioItem item) {
    // Build "Listening to <title> (<album>, <artist>, <year>)", followed by the URI if the item shows it.
    String text = "";
    if (item != null) {
      text = item.title;
      // Without a title, the URI is used alone, with no details and no URI suffix.
      if ((text == null) || (text.length() <= 0)) {
        text = item.uri;
        if ((text == null) || (text.length() <= 0)) {
          text = "";
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Example: title "Psalm 23" with album "Hymns" and artist "Choir" gives "Psalm 23 (Hymns,
        // Choir)". Artist "Choir" alone gives "Psalm 23 (Choir)". No details add no brackets.
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // Remote items also carry their URI, so the shared text includes the stream address.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the controls and the list, restores dialog and status state, then gets a playlist by
    // one of three paths. It asks the manager to load a saved expandable list, or builds a fixed
    // list straight from resources, or waits for the manager's broadcast while the manager is
    // busy.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio335384_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated layout with its own id, which onToolbarSwatchReady later looks
      // up.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize(true) lets RecyclerView assume that content changes do not change its own
    // size.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = AppUtils.getAppNameResId(this);
    }

    boolean lastTrackGoodMetadataStart = false;
    // If I have saved data, fill in its data elements.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      // A track-info dialog that was showing, or a fetch that was pending, at save time sets this
      // flag. Below, it turns the load's one-day age limit into 0.
      lastTrackGoodMetadataStart = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      gettingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
      if (gettingTrackItem != null) {
        lastTrackGoodMetadataStart = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    pendingTrackScroll = false;

    // While the manager is still loading or expanding, no new request is made; its broadcast will
    // deliver the list.
    boolean isLoadingOrExpanding = Audio335384_PlaylistManager.isLoadingOrExpanding(this);
    if (!isLoadingOrExpanding) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio335384_track_types, R.array.Audio335384_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long timeLimit = 0L;
        if (!showingTrackInfo && !lastTrackGoodMetadataStart) {
          // 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onRestart uses.
          timeLimit = 86400000L;
        }
        loadPlaylistFromService(timeLimit);
      } else {
        // The playlist isn't expandable. Load it from its resources and build the Playlist.
        Playlist.PlaylistBuilder config = new Playlist.PlaylistBuilder(this);
        config.id = PLAYLIST_ID;
        config = config.withResources(this, R.array.Audio335384_track_files, R.array.Audio335384_track_titles,
            R.array.Audio335384_track_descriptions, R.array.Audio335384_track_types);
        config.expandMode = Playlist.ExpandMode.AUTOMATIC;
        config.shuffleMode = getShuffleMode();
        config.repeatMode = getRepeatMode();
        config.owner = getClass().getName();
        playlist = config.build();
        setupAdapter();
      }
    } else {
      // After recreation these flags come from the saved state, so they are only computed on a
      // fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio335384_track_types,
            R.array.Audio335384_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio335384_PlaylistManager.isExpanding(this)) {
        showRefreshing();
      }
    }

    // The hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Display rotation read in onCreate; -1 until it is read.
   */
  private int displayRotation = -1;

  /**
   * An argument of -1 asks for the toolbar theme's primary color, and a theme attribute of 0 keeps
   * the current active color. The inactive color is the theme's secondary text color, falling back
   * to the active one, and tints the shuffle and repeat indicators.
   */
  private void applyThemeColors(int toolbarThemeColor) {
    // Set the active icon to the parameter, or to the color from the toolbar theme.
    if (toolbarThemeColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context localTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
        toolbarThemeColor = ThemeUtils.getPrimaryColor(localTheme);
        activeIconColor = toolbarThemeColor;
      }
    } else {
      activeIconColor = toolbarThemeColor;
    }

    // Set the inactive icon color from the toolbar theme, falling back to the active icon color.
    inactiveIconColor = activeIconColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context localTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
      inactiveIconColor = ThemeUtils.getSecondaryTextColor(localTheme, activeIconColor);
    }

    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
  }

  /**
   * Asks the manager to load the saved file with a maximum age in milliseconds. The answer arrives
   * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylistFromService(long timeLimitMillisecs) {
    Intent intent = new Intent("lanlabex.psalms.app.Audio335384.PlaylistManager.action.LOAD", null, this,
        Audio335384_PlaylistManager.class);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMillisecs);
    startService(intent);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
    // to fill. Closing it by OK or by cancel clears showingTrackInfo. DIALOG_GET_TRACK_INFO is an
    // indeterminate progress dialog. Cancelling it cancels the fetch and removes the dialog, so
    // its next showing is built afresh.
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_context_menu_track_info);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        return builder.create();
      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept, and remembered, only when needRefreshAction is set. A spinner
    // request made before the menu existed is applied here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    // After the base class's delayed load, the content ad is loaded again into the same layout.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels any track-info fetch and drops the service reference. Bindings and receivers were
    // already released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String message;
    // Items not marked consumed fall through to super. That includes the shuffle items, which
    // still apply their mode before falling through.
    boolean consumed = false;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode = null;
    switch (item.getItemId()) {
      case R.id.stop:
        // Stop playing the current track.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
      case R.id.refresh:
        // Update the track list.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          consumed = true;
        }
        break;
      case R.id.share:
        // Share the current track.
        message = "";
        // Without a loaded service track, the text comes from this list's current item. With one,
        // it comes from the service's now-playing text plus the URI for remote tracks. Example:
        // now-playing "Psalm 23" on a remote stream gives the listening_to text, a space, then the
        // URI.
        if ((audioService == null) || !audioService.hasTrack()) {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item1 = playlist.getCurrentItem();
            message = buildTrackText(item1);
          }
        } else {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }
          AudioItem track = audioService.getCurrentItem();
          if ((track != null) && track.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += track.uri;
          }
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        consumed = true;
        break;
    }
    if (!consumed) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // List position and playback state are saved each time the screen leaves the foreground.
    // retainingInstance is reset so that only a retain after this pause sets it.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before each showing. For DIALOG_GET_TRACK_INFO it starts the fetch that fits the kind
    // of track. For DIALOG_TRACK_INFO it fills the views from the trackInfo fields and hides the
    // heading, line and text of each empty field.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_GET_TRACK_INFO:
        // Start an async task to get the track info. Store the item in gettingTrackItem so I know what
        // track to return its info for when the task finishes.
        AudioItem item = gettingTrackItem;
        // With no item, a runnable is posted and nothing is fetched.
        if (item == null) {
          if (handler != null) {
            handler.post(new Audio335384$19(this));
          }
          return;
        }
        if (item.type.isLive()) {
          // For a live stream, get its stream metadata unless this URI already gave bad metadata.
          boolean mustGetMetadata = hasNewHtml(item.uri);
          if (mustGetMetadata) {
            gettingTrackItem = item;
            Audio335384$16 callback = new Audio335384$16(this, item);
            StreamInfoTask task = new StreamInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[] {item.uri});
          } else {
            // Show the dialog without stream metadata.
            TrackMetadata metadata = TrackMetadata.empty();
            onTrackInfoReady(item, metadata);
          }
          return;
        }
        // The item is a cached, remote or asset track.
        gettingTrackItem = item;
        Audio335384$17 callback = new Audio335384$17(this, item);
        if (item.isAsset()) {
          // Get track metadata from the asset's file descriptor.
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoTask = task;
          try {
            String assetUri = item.uri;
            // Example: folder "audio" and URI "psalm23.mp3" open "audio/psalm23.mp3". A null or
            // empty folder opens the URI as it is.
            String assetFolder = playlist != null ? playlist.folder : null;
            if ((assetFolder != null) && !"".equals(assetFolder)) {
              assetUri = assetFolder + "/" + assetUri;
            }
            AssetFileDescriptor assetDescriptor = getAssets().openFd(assetUri);
            task.execute(new AssetFileDescriptor[] {assetDescriptor});
          } catch (IOException e) {
            e.printStackTrace();
            // When the asset can't be opened, the task and item are cleared before a runnable is
            // posted.
            trackInfoTask = null;
            gettingTrackItem = null;
            if (handler != null) {
              handler.post(new Audio335384$18(this, item));
            }
          }
        } else {
          RemoteInfoTask task = new RemoteInfoTask(callback);
          trackInfoTask = task;
          task.execute(new String[] {item.uri});
        }
        break;
      case DIALOG_TRACK_INFO:
        // The views are filled only while showingTrackInfo is set and the layout exists.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
              textView.setText(getString(R.string.track_has_no_title));
            } else {
              textView.setText(trackInfoTitle);
            }
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text is laid out, restoring the
              // offset kept in trackInfoScrollY.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() { @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }});
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    // Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
    // are checked. OFF, like any mode not listed in the switch, checks repeat_mode_off.
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int trackIndex;

    // Codes 1 to 3 set the matching type for pendingTrackIndex when the first result is a grant,
    // and a denial sets nothing. The pending values are cleared after every result, including
    // codes passed to super.
    switch (requestCode) {
      case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          trackIndex = pendingTrackIndex;
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          trackIndex = pendingTrackIndex;
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          trackIndex = pendingTrackIndex;
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only for expandable playlists: refreshes the ad, then re-expands when the manager's last
    // status is EXPANDED, or reloads the saved file when it is SAVED. The reload limit is 24 × 60
    // × 60 × 1000 = 86,400,000 ms.
    if (playlistExpandable) {
      AdManager.refresh();

      // Expand the playlist again if the PlaylistManager has expanded it, or reload it if it was saved.
      PlaylistStatus status = Audio335384_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromService(24 * 60 * 60 * 1000L);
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

  /**
   * Set true by onRetainCustomNonConfigurationInstance and false by onPause.
   */
  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // These keys must match the ones onCreate reads. The scroll offset is taken from the open
    // dialog at save time, so the description reopens at the same place.
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, gettingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Binds both services when the audio service is neither bound nor being bound. Each of the
    // three receivers is registered only if not already registered, then the seek bar is
    // refreshed. onServiceConnected and the start of CacheRefreshTask run later, once the services
    // answer.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
      intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      cacheServiceBindPending = true;
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
      intentFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
      intentFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
      intentFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("lanlabex.psalms.app.Audio335384.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    // Undoes onStart. It saves an expandable list unless the manager is busy with it, cancels the
    // cache scan, unbinds, unregisters and drops cached views so they are found again later.
    super.onStop();

    // If the playlist is expandable and the manager isn't saving or expanding it, save my copy.
    if (playlistExpandable && !Audio335384_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheServiceBound || cacheServiceBindPending) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBindPending = false;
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

    trackTitleView = null;
    seekBar = null;
    hideRefreshing(); // If I were displaying a refreshing icon, I don't want it to keep running.
  }

  private int toolbarColor;

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int themeAccentColor) {
    // A vibrant color of -1 leaves the control bar background unchanged. The accent color, or -1,
    // goes on to applyThemeColors.
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(themeAccentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Dialog ids are for showDialog. The MENU constants are context-menu group ids and must differ
   * because onContextItemSelected switches on them. 0x0B, 0x0C, 0x0E and 0x0F are 11, 12, 14 and
   * 15.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION_SOUND = 2;
  private static final int MENU_ALARM_SOUND = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_TRACK_START = 0x0000000B;
  private static final int MENU_DOWNLOAD_TRACK_NO_START = 0x0000000C;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 0x0000000E;
  private static final int MENU_PLAY_FROM_START = 0x0000000F;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESET_POSITION = 18;
  private static final int MENU_DELETE_CACHE_FILE = 19;

  /**
   * Text shown in the track info dialog. onTrackInfoReady sets these fields and onPrepareDialog
   * reads them, and they are saved and restored across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate.
   */
  private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private String LAST_BAD_HTML = "LastBad7Html";
  private String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private String STATUS_TEXT = "StatusText";
  private String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private String TRACK_INFO_TITLE = "TrackInfoTitle";
  private String TRACK_INFO_YEAR = "TrackInfoYear";

  /**
   * The track whose info is being fetched, or null when no fetch is pending. It is saved across
   * recreation as a Parcelable.
   */
  AudioItem gettingTrackItem;
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * volatile makes a write from any thread visible to other threads. hasNewHtml compares URIs
   * against it.
   */
  volatile String lastBadHtml;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  boolean showingTrackInfo;

  private String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
  private String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  /** The fetch is over: the task and pending item are cleared, as onTrackInfoReady does. */
  void resetTrackInfoFields() {
    trackInfoTask = null;
    gettingTrackItem = null;
  }

  /** The filled dialog opens scrolled to the top. */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** Nothing is left to do before the dialog shows: onPrepareDialog fills its views from the fields. */
  void dismissTrackInfoDialog() {
  }

  /**
   * Clears the fetch state at once, then on the main thread removes the progress dialog and sets
   * the info fields. This happens before showDialog, so onPrepareDialog fills the views from those
   * fields.
   */
  void onTrackInfoReady(final AudioItem audioItem, final TrackMetadata metaInfo) {
    // Clear everything about the track info task, then show the dialog.
    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() { @Override public void run() {
        removeDialog(DIALOG_GET_TRACK_INFO);

        String shoutcastText = "";
        String crlf = System.getProperty("line.separator");
        // With metadata, the song title goes two line separators below the item title. Example:
        // "Psalm 23" and "Live" give "Psalm 23", a blank line, then "Live".
        if ((metaInfo == null) || (metaInfo == TrackMetadata.empty())) {
          // I don't have stream metadata for this track.
          trackInfoTitle = audioItem.title;
        } else {
          // Put the stream description below the title and build the station status text.
          String description = metaInfo.getSongTitle();
          if ((description.length() > 0)) {
            trackInfoTitle = audioItem.title + crlf + crlf + description;
          } else {
            trackInfoTitle = audioItem.title;
          }
          StringBuilder builder = new StringBuilder();
          // A status of 0 reads as offline and any other value as online. Listener counts, peak,
          // maximum and bitrate follow, one per line.
          builder.append(getString(metaInfo.status != 0
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline))
              .append(crlf)
              .append(getString(R.string.metadata_current_listeners,
                  metaInfo.currentListeners, metaInfo.uniqueListeners))
              .append(crlf)
              .append(getString(R.string.metadata_peak_listeners, metaInfo.peakListeners))
              .append(crlf)
              .append(getString(R.string.metadata_max_listeners, metaInfo.maxListeners))
              .append(crlf)
              .append(getString(R.string.metadata_bitrate, metaInfo.bitrate));
          shoutcastText = builder.toString();
        }

        // Album, artist and year are cleared so values from an earlier track don't appear.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;

        trackInfoShoutcast = shoutcastText; // Shoutcast information string. May be empty.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        hasNewHtml(audioItem.uri);
      }});
    }
  }

  private boolean hasNewHtml(String htmlUri) {
    // True for a non-null URI that differs from lastBadHtml, and false for null.
    return (htmlUri != null) && !htmlUri.equals(lastBadHtml);
  }

}
