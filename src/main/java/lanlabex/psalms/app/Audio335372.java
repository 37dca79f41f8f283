/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, a seek bar and elapsed and total time labels. onStart binds AudioService
 * and AudioCacheService and registers three broadcast receivers; onStop unbinds and unregisters
 * them, so service state reaches the screen only while it is started. The playlist is built from
 * resource arrays, or loaded and expanded by the Audio335372_PlaylistManager service, whose
 * results come back as broadcasts and are handed to the audio service. Each row's context menu
 * opens a track-info dialog, sets the track as ringtone, notification or alarm sound after
 * permission checks, or shares it. Shuffle and repeat choices persist in shared preferences, and
 * the list scroll position is saved on pause.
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
 * This class displays the list of Audio tracks with media controls.
 */
public class Audio335372 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Context-menu group IDs. onContextItemSelected picks the action from the group, and the item
     * ID carries the playlist index. onCreateTrackContextMenu adds the track-info, ringtone,
     * notification, alarm and share groups; the remaining groups are still handled if an item with
     * that group arrives.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PRECACHE = 11;
    private static final int MENU_GROUP_PRECACHE_SILENT = 12;
    private static final int MENU_GROUP_CANCEL_PRECACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * IDs for the managed dialogs. DIALOG_PROGRESS is shown first, and its onPrepareDialog step
     * starts the info fetch whose callback removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes, one per kind of sound to set.
    private static final int WRITE_PERMISSION_CODE_RINGTONE = 1;
    /**
     * These codes serve twice: as the runtime-permission request code given to requestPermissions,
     * and as the sound kind kept in permissionRequestCode, which setRingtoneWithPermission and
     * onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int WRITE_PERMISSION_CODE_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_CODE_ALARM = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. It is registered in onStart and
     * unregistered in onStop, so it acts only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast from the service while it plays another list must not change this
            // screen's seek bar, buttons or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing. The extra must carry an
                // exact PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: show its text and the pause button, stop
                    // flashing the elapsed time and reset progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker toggles the elapsed-time view between visible and invisible,
                        // so after stopping it the view is forced visible in case it stopped on
                        // the hidden phase.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar.
                        if (seekBar == null) {
                            // onStop nulls seekBar, so the view is looked up again before the
                            // reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Show the play button.
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title when playback stops, except when it already shows the
                        // no-track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Show the pause button and start the polling loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the blinker flashes the elapsed time; Preparing, Stopped
                        // and Playing stop it again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows. playlistView is set in onCreate, before
                // onStart registers this receiver, so it is not null-checked here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; it moves the bar and is
                    // formatted by TimeFormatter for the elapsed label.
                    int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text that
                // arrives while the service is stopped is blanked instead, unless the title
                // already shows the no-track string, so a stopped player shows either that string
                // or nothing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                // A message without text leaves the title alone; setTrackTitle also stores it in
                // statusText so it survives recreation.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for this playlist with the files
     * on storage and the live playback state. The caller must set activity before execute; the
     * task reads the activity's fields from the worker thread. It returns a Boolean that is true
     * when any record was changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio335372 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // When storage is not readable, every record marked downloaded fails the file
                // check below and is cleared; autoDownload comes from the writable check and gates
                // starting queued downloads.
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean autoDownload = CacheSettings.isStorageWritable();
                if (activity.audioService != null) {
                    // currentItem is the service's current track only when the service holds this
                    // playlist; otherwise the placeholder from AudioItem.empty() is what each row
                    // is compared with.
                    boolean isPlaylistPlaying = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            boolean needsUpdate = false;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isDownloaded = cacheItem.downloaded;
                                if (isDownloaded) {
                                    // A record marked downloaded whose file is gone, whose URI is
                                    // empty, or whose storage is unreadable is marked not
                                    // downloaded and its row is flagged for redraw.
                                    boolean exists = (storageReadable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading only when storage is writable
                                // and the item is downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING for a track that is no
                                    // longer the service's current one in this list is reset to
                                    // STOPPED.
                                    if (!isPlaylistPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current track's record takes the service's live state: playing
                            // and streaming gives STREAMING, playing from a file gives PLAYING,
                            // paused gives PAUSED; any other state writes nothing.
                            if (isPlaylistPlaying && isCurrent) {
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.cacheService.setStatus(uri, cacheState);
                                    needsUpdate = true;
                                }
                            }
                            if (needsUpdate) {
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-existence check runs, since
                    // there is no playback state to mirror.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean needsUpdate = false;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isDownloaded = cacheItem.downloaded;
                                if (isDownloaded) {
                                    boolean exists = (storageReadable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            if (needsUpdate) {
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            // The redraw is skipped when the task was cancelled, nothing changed, or the list view
            // is gone.
            if (!isCancelled() && listChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean autoPlayEnabled = true;

    private CacheLoadTask cacheStateTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Receives broadcast events from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives broadcast events from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives broadcast events from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toolbar background taken from onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text shown in the track-info dialog. The fields are saved in onSaveInstanceState and
     * restored in onCreate so a recreated dialog shows the same values; an empty or null value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and cleared
     * when the fetch finishes, fails or is cancelled; onCreate treats a saved one as a fetch in
     * progress.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status fetch reported error code -1 or -3; isNewBadHtml returns
     * false for that URI so it is not fetched again, and the dialog opens with empty metadata
     * instead.
     */
    volatile String lastBadHtml;

    /**
     * When true, the playlist can be refreshed by the PlaylistManager, so the refresh action is
     * shown on the action bar.
     */
    private boolean playlistExpandable;

    /**
     * One-shot request to start track 0 once both the playlist and the service are present;
     * onServiceConnected and refreshPlaylistView consume it and reset it to false.
     */
    private boolean scrollPending;

    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while needRefreshAction is true. It is null until
     * onCreateOptionsMenu runs, so showRefreshProgress defers the spinner through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;     // start the refresh progress once there is a refreshMenuItem
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps or removes the refresh item
     * accordingly. It is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it. When
     * restored as true, onCreate loads the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by this screen. onServiceConnected may replace it with the service's own
     * instance when the two match, so later index and state changes go to the object the service
     * uses.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText; // remember status text in case track title view is discarded and recreated

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getAppNameResId and the share
     * actions use it for the fallback text.
     */
    int themeIndex = -1;
    /**
     * Pending ringtone request: the sound kind code and the playlist index. -1 in either means
     * none; each outcome of the permission or settings flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated taps on shuffle or repeat update a single
     * message.
     */
    private Toast toast = null;

    /**
     * Initial values only; applyThemeColors overwrites both in onCreate before any control is
     * tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindPending covers the gap between bindService and onServiceConnected, so onStart does not
     * bind twice and onStop still unbinds a connection that has not reported yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches that gate both adding the matching context menu entries and handling them;
     * shareMenuEnabled controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blinker: flipped on every tick so the elapsed-time view alternates between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; callbacks post dialog and toast work through
     * it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Flashes the elapsed-time view while playback is paused; ProgressBlinker supplies the timing
     * and this runnable toggles visibility on each tick.
     */
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and copies the position to the bar and the
     * elapsed label; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop re-posts itself only while the service reports playing, so pausing
                    // ends it; updateSeekBar starts it again. onStop nulls seekBar, which also
                    // stops the loop at its next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference whose get() yields the service instance; binding code
            // in this class always goes through ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The seek bar, times and buttons can only reflect the service once it is known, so
            // they are refreshed as soon as it connects.
            updateSeekBar();

            // Playback may already be paused from an earlier session, so the flashing starts here
            // rather than waiting for a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty list that matches this one, the activity
            // adopts the service's instance so both share current index and playback state;
            // otherwise the service receives this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The playlist must match the one stored by the service, or overwrite it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and setAutoPlay(false) are set as a pair wherever this
                        // class gives the service a playlist or a command.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's list becomes
                    // the service's.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (scrollPending) {
                    playTrackAt(0);
                    scrollPending = false;
                }
            }

            // The indicators use the saved preferences, which setPlaylistMode and setRepeatMode
            // keep up to date.
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file before the sync task reads
            // it.
            cacheService.switchCache("Audio335372_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio335372.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference; only the flags change.
            cacheBound = false;
            cacheStateTask = null;
        }
    };
    /**
     * Same pattern as serviceBound and bindPending, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Receives the results of the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager returns the playlist through its static getCurrentPlaylist rather than
            // in the intent, so each handler reads it from there.
            String action = intent.getAction();

            if ("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the one being replaced, meaning the new list should be handed to it.
                boolean reattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The loaded list's own modes are overwritten with the saved ones, so the user's
                // last shuffle and repeat choice wins over what the file stored.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio335372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the view so the adapter and the service see
                    // the same current index.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list, with the saved modes applied, is written back through the
                    // manager.
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand and save it.
                expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without a save here because expandPlaylist
                // asks the manager to save after expanding.
                boolean reattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist expandedPlaylist = Audio335372_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only an expand error stops the spinner; load and save
                // errors change nothing on screen.
                String stateValue = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so the comparison
        // below is between the service's list and that new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list isEqualTo this one, only the playback state is copied.
                // Otherwise the service's list must match the new one, or the method returns
                // without handing anything over.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's track when the item order changed. Example: the service
                    // plays the item at index 4 of its old list; if that item sits at index 6 of
                    // the new list, indexOf or indexOfUri finds 6 and it becomes the current
                    // index. An index the new list rejects leaves its current index as it was.
                    int currentItem = servicePlaylist.getCurrentIndex();
                    if (currentItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItem), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            currentItem = newPlaylist.indexOf(audioServiceItem);
                            if (currentItem == -1) {
                                currentItem = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItem)) {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // Carries the service's state onto the new list so rows draw it correctly; this
                // also runs when the lists are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist, so the new list becomes the
            // service's in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item ID is the row index and its group ID names the action; an invalid
        // index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only when the device reports a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The list of parent activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onRestart() {
        super.onRestart();

        // When the screen comes back after being stopped and its playlist is expandable, the
        // manager's last status decides the next step: EXPANDED starts a new expansion, SAVED
        // loads the file with a maximum age of 86400000. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio335372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int primary) {
        // A background of -1 means no toolbar colour was found, so the controls bar keeps its own.
        // The primary colour goes to applyThemeColors, where -1 selects the theme colour.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout topControls = (LinearLayout)findViewById(R.id.music_controls);
            if (topControls != null) {
                topControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primary);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio335372_activity_title);

        // The controls are inflated into the stub. setInflatedId(View.NO_ID) keeps the ids from
        // music_controls, so later findViewById calls for play, pause and the seek bar find its
        // views.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to this activity's onClick, which switches on the view ID.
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the RecyclerView reference.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field because savePlaylistState and refreshPlaylistView
        // read and set the scroll position through it.
        playlistView.setHasFixedSize(true);
        // Use the layout manager to supply item rows.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        // Check for saved state from a configuration change.
        boolean fragmentSettingsSaved = false;
        // A saved pendingTrackInfoItem means a fetch was under way; fragmentSettingsSaved then
        // forces a maximum age of 0 when loading below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                fragmentSettingsSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle puts the saved status text back and stores it again in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        scrollPending = false;

        // Prepare the playlist.
        if (!Audio335372_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is fetched through the manager; its result arrives later
            // through PlaylistManagerReceiver, registered in onStart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335372_track_types, R.array.Audio335372_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age for the saved file: 0 while the track-info dialog is open or a fetch
                // was pending, otherwise 86400000.
                long refreshInterval = (showingTrackInfo || fragmentSettingsSaved) ? 0L : 86400000L;
                loadPlaylist(refreshInterval);
            } else {
                // Build the playlist from the arrays in static resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is shared with expandPlaylist so both paths build a playlist with the
                // same id.
                builder.id = "Audio335372/playlist_813698_725917_335372";
                builder = builder.withResources(this, R.array.Audio335372_track_files, R.array.Audio335372_track_titles, R.array.Audio335372_track_descriptions, R.array.Audio335372_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // PlaylistManager is loading or expanding the playlist.
            if (savedInstanceState == null) {
                // A load or expand is already running, so none is started. The flags are
                // recomputed only on a fresh start, because after recreation they come from the
                // saved state, and the spinner resumes if the manager is expanding.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio335372_track_types, R.array.Audio335372_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio335372_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * The stored name defaults to OFF, so when preferences exist the fallback chain below is not
     * reached; valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Without preferences, the mode comes from the playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode: stored PLAYLIST_MODE defaulting to SEQUENTIAL, then the
     * playlist, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with playback
     * state and current index. It writes to the activity's private preferences, not the named
     * store from getPrefs; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and matches accepts the
     * service's list. Most controls use it to decide whether to command the service or change only
     * the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle playlist menu options.
            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the value returned comes from
                // super.onOptionsItemSelected.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat mode menu options.
            case R.id.repeat_mode_off:
                // The repeat cases count as handled only when a playlist exists; without one the
                // item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text, in order of preference: the service's now-playing text plus the URI of a
            // remote item; then the local current item through buildNowPlayingText; then the app
            // name. Example: title T with remote URI U gives the listening_to text for T, a space,
            // then U.
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not worth sharing, so it leaves trackText empty.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    String themeTitle = AppUtils.getAppName(this, themeIndex);
                    trackText = getString(R.string.listening_to, themeTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                handled = true;
                break;

            // The scroll position is saved first so refreshPlaylistView can restore it after
            // expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action name comes from the service itself, and the intent goes to
                    // the service's own class.
                    Intent toServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(toServiceIntent);
                }
                handled = true;
                break;
        }
        // An unhandled item returns true only when super handles it.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private void expandPlaylist() {
        Intent toServiceIntent = new Intent("lanlabex.psalms.app.Audio335372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335372_PlaylistManager.class);
        // This builder adds only id, modes and owner, with no tracks; the manager fills the items
        // from the resource IDs sent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335372/playlist_813698_725917_335372";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.owner = getClass().getName();

        // The manager reads this static before it expands, so it must be set before startService.
        Audio335372_PlaylistManager.setCurrentPlaylist(builder.build());
        // Supply the resource IDs so the PlaylistManager can expand the items.
        toServiceIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335372_track_files);
        toServiceIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335372_track_titles);
        toServiceIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335372_track_descriptions);
        toServiceIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335372_track_types);
        toServiceIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335372_playlist.json");
        // Set this flag so the expanded playlist gets saved.
        toServiceIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(toServiceIntent);
        // Shown immediately, or deferred when the menu item does not exist yet; PLAYLIST_EXPANDED
        // or an expand error hides it.
        showRefreshProgress();
    }

    /**
     * The manager loads the saved file when it is younger than the given age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts an expansion.
     */
    private void loadPlaylist(long refreshIntervalMillisecs) {
        Intent toService = new Intent("lanlabex.psalms.app.Audio335372.PlaylistManager.action.LOAD", null, this, Audio335372_PlaylistManager.class);
        toService.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335372_playlist.json");
        toService.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMillisecs);
        startService(toService);
    }

    private void savePlaylist() {
        Intent toService = new Intent("lanlabex.psalms.app.Audio335372.PlaylistManager.action.SAVE", null, this, Audio335372_PlaylistManager.class);
        toService.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335372_playlist.json");
        // The manager saves whatever its static current playlist is, so that is set to this
        // screen's list before the service starts.
        Audio335372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(toService);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is looked up again so a delayed load fills the same layout onCreate
        // used.
        LinearLayout topLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, topLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item always shows as an action with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event": "Audio" lower-cased with "_event" appended.
        String result = "Audio";
        String name = result.toLowerCase() + "_event";
        return name;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running must not show dialogs on a destroyed activity, so it is cancelled
        // first.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // onStop has already unbound; this drops the last reference to the service.
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // On return from the write-settings screen a pending request continues only if the
            // permission is now granted; otherwise it is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-item matching the saved mode: SEQUENTIAL checks off, anything
        // else checks on.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
                MenuItem shuffleModeItem = shuffleMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF and any unlisted mode check the off item; ONE_TRACK checks single and
                // ALL_TRACKS checks all.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu, and the group picks
        // the action. An id of -1 goes straight to super.
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            Intent toServiceIntent = null;
            switch (group) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch for pendingTrackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                // The three sound kinds share one flow: with write-settings access the storage
                // permission is checked next, otherwise the user is first sent to the system
                // settings screen.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_PERMISSION_CODE_RINGTONE, id);
                        } else {
                            requestWriteSettings(WRITE_PERMISSION_CODE_RINGTONE, id);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_PERMISSION_CODE_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(WRITE_PERMISSION_CODE_NOTIFICATION, id);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_PERMISSION_CODE_ALARM, id);
                        } else {
                            requestWriteSettings(WRITE_PERMISSION_CODE_ALARM, id);
                        }
                        return true;
                    }
                    break;
                // Shares one row's text; the app-name fallback is used when buildNowPlayingText
                // returns an empty string.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0) {
                                    String themeTitle = AppUtils.getAppName(this, themeIndex);
                                    trackText = getString(R.string.listening_to, themeTitle);
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                                toServiceIntent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (toServiceIntent != null) {
                            startActivity(toServiceIntent);
                            return true;
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item, directly through the bound cache
                // service or by starting it with a DOWNLOAD intent whose AUTOPLAY extra is true.
                case MENU_GROUP_PRECACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                toServiceIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                toServiceIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
                                toServiceIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                                startService(toServiceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Same as the entry above, but the intent's AUTOPLAY extra is false.
                case MENU_GROUP_PRECACHE_SILENT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                return true;
                            }
                            toServiceIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            toServiceIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
                            toServiceIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                            startService(toServiceIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_PRECACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Play and resume both go through playTrackAt, which starts the track at this
                // index.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on this list's current track, and only when the
                    // service holds this list.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        toServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(toServiceIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        toServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(toServiceIntent);
                        return true;
                    }
                    break;
                // For the current track of the playing list the service seeks to 0; in both
                // branches the cache service's saved progress for the URI is set to 0, and rows
                // are redrawn when something changed.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needsAdapterRefresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            needsAdapterRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            needsAdapterRefresh = true;
                        }
                        if (needsAdapterRefresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            toServiceIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            toServiceIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
                            startService(toServiceIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super.
                    return super.onContextItemSelected(item);
            }
            // A known group that breaks out above, even one that did nothing, still consumes the
            // selection here.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The pending item is saved so onCreate sees that a fetch was under way.
        if (pendingTrackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from its scroll view only while the dialog is open;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View infoContent = trackInfoView.findViewById(R.id.scrollview);
            if (infoContent != null) {
                trackInfoScrollY = infoContent.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Binds both services once per started period; bindPending stops a second onStart from
        // binding again before the connection reports.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent bindIntent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindPending = true;
        }

        // Each receiver is registered once and dropped in onStop; the null checks keep a repeated
        // onStart from registering a second copy.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335372.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Redraws the controls from whatever service state is known at start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio335372_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields, so it is cancelled before the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while a bind is still pending as well, since bindService was already called for
        // it.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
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

        // Dropping the view references makes setTrackTitle and updateSeekBar look them up again; a
        // null seekBar also ends the progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track-info dialog is refilled on each show from the trackInfo fields: each section's
        // heading, line and text are shown when its value is non-empty and hidden otherwise.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (titleView != null) {
                        // A missing or empty title falls back to the no-title string.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(android.view.View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(android.view.View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(android.view.View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(android.view.View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(android.view.View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(android.view.View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(android.view.View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(android.view.View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(android.view.View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(android.view.View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(android.view.View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(android.view.View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(android.view.View.VISIBLE);
                            // The scroll is applied in a posted runnable, after the description
                            // text has been set, so the saved offset is restored once the view
                            // lays out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(android.view.View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(android.view.View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // The progress dialog starts the fetch. Live items query the stream's status page,
                // other items read file tags from an asset or a remote URI.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    boolean isStreaming = audioItem.type.isLive();
                    if (isStreaming) {
                        // A URI that failed last time skips the network and opens the dialog with
                        // empty metadata.
                        boolean isNewHtml = isNewBadHtml(audioItem.uri);
                        if (isNewHtml) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onError(String url, int code) {
                                    // A URI without a usable status page is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };

                            // The task is kept in trackInfoTask so a cancelled dialog or onDestroy
                            // can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // File tags fill artist, album and year. The title and
                                // description come from the playlist item.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are opened from the playlist folder when it is non-empty.
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; an empty or
                        // null folder uses the URI alone.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            String formatText = getString(R.string.not_found_format);
                                            String message = String.format(formatText, audioItem.uri);
                                            Toast.makeText(Audio335372.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example after recreation, so the progress dialog is
                    // removed in a posted runnable that runs after this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new content view is inflated each time the dialog is created; onPrepareDialog
                // fills it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                retval = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS:
                // Cancelling the progress dialog stops the fetch and removes the dialog; with no
                // task running, cancel does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                retval = progressDialog;
                break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind stored by setRingtoneWithPermission; the track comes
        // from permissionRequestTrack. The pending request is cleared afterwards whatever the
        // outcome.
        switch (requestCode) {
            case WRITE_PERMISSION_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Stores the pending request before checking the storage permission, because the answer
     * arrives later in onRequestPermissionsResult. When the permission is already granted, the
     * kind code maps to a RingtoneManager type and the pending request is cleared at once.
     */
    private void setRingtoneWithPermission(int requestCode, int item) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = item;
        final String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, writeStoragePermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirmation dialog comes first; OK requests the
            // permission, cancel or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeStoragePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio335372.this, new String[]{writeStoragePermission}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writeStoragePermission}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case WRITE_PERMISSION_CODE_RINGTONE:
                setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_PERMISSION_CODE_NOTIFICATION:
                setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_PERMISSION_CODE_ALARM:
                setRingtone(item, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult
     * resumes or drops the pending request when they return.
     */
    private void requestWriteSettings(int requestCode, int id) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons, so the caller tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony service counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install time, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the control colors; a color of -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 takes the primary colour from the toolbar theme when the theme attribute resolves;
        // otherwise the previous primaryColor stays.
        if (color == -1) {
            int attrToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0) {
                Context themeStyle = ThemeUtils.resolveTheme(this, attrToolbarTheme);
                primaryColor = ThemeUtils.getPrimaryColor(themeStyle);
            }
        } else {
            primaryColor = color;
        }
        // Secondary defaults to primary and is replaced by the theme's secondary text colour when
        // one resolves.
        secondaryColor = primaryColor;

        int attrToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            Context themeStyle = ThemeUtils.resolveTheme(this, attrToolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themeStyle, primaryColor);
        }

        ImageView widget;

        widget = (ImageView)findViewById(R.id.play);
        if (widget != null) {
            widget.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        widget = (ImageView)findViewById(R.id.pause);
        if (widget != null) {
            widget.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textWidget;
        textWidget = (TextView)findViewById(R.id.track_title);
        if (textWidget != null) {
            textWidget.setTextColor(primaryColor);
        }
        textWidget = (TextView)findViewById(R.id.time_current);
        if (textWidget != null) {
            textWidget.setTextColor(primaryColor);
        }

        widget = (ImageView)findViewById(R.id.prev);
        if (widget != null) {
            widget.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        widget = (ImageView)findViewById(R.id.next);
        if (widget != null) {
            widget.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        widget = (ImageView)findViewById(R.id.indicator_shuffle);
        if (widget != null) {
            widget.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        widget = (ImageView)findViewById(R.id.indicator_repeat);
        if (widget != null) {
            widget.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textWidget = (TextView)findViewById(R.id.time_total);
        if (textWidget != null) {
            textWidget.setTextColor(primaryColor);
        }
    }

    private void setRingtone(int item, int ringtoneType) {
        // Requires mounted external storage, a valid index, a non-live item, and, for the ringtone
        // type only, a phone radio; each failure shows a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String settingType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, settingType), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
            if (audioItem != null) {
                boolean isStreaming = audioItem.type.isLive();
                if (isStreaming) {
                    String settingType = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, settingType), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone service receives the item, the playlist folder and the
                // RingtoneManager type, and sets the sound from them.
                Intent toServiceIntent = new Intent(this, SetRingtoneService.class);
                toServiceIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                toServiceIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                toServiceIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(toServiceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int settingTypeId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                settingTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                settingTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                settingTypeId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types handled above; any other value
                // throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(settingTypeId);
    }

    /**
     * Sets the local current index and hands the whole list to the service with the index in
     * TRACK_INDEX. Nothing is sent when the adapter has no item or the service is not connected.
     * playlistView must already exist.
     */
    private void playTrackAt(int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(item) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent toServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            toServiceIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", item);
            startService(toServiceIntent);

            // Clearing the reference makes updateSeekBar rewrite the title with the new track's
            // text.
            trackTitleView = null;
            // When not bound yet, it binds with the same intent, and onServiceConnected redraws
            // the controls once the service connects.
            if (!serviceBound) {
                bindPending = true;
                bindService(toServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    public void onClick(View v) {
        Intent toServiceIntent;
        if (v != null) {
            switch (v.getId()) {

                // Play starts the local current index, or index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        toServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        toServiceIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        toServiceIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                        startService(toServiceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        toServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(toServiceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        toServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(toServiceIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this list it moves to the previous track; otherwise
                    // only the local current index moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        toServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(toServiceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Same rule as previous, moving the local index forward with reason MANUAL.
                    if (isPlayingThisPlaylist()) {
                        toServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(toServiceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE from the saved mode and shows a
                    // toast.
                    Playlist.ShuffleMode currentPlaylistMode = getSavedPlaylistMode();
                    if (currentPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();

                    switch (currentRepeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this list; otherwise play shows, so
        // exactly one of the two is visible.
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Always looks the bar up again, since onStop nulls the field and playTrackAt may follow
        // recreation.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this list; otherwise it is disabled
            // and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    String time;
                    // The bar's range is the duration, and TimeFormatter formats positions in that
                    // same unit. Example: a duration of 180000 with position 60000 puts the thumb
                    // one third along.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view reference was dropped, by onStop
                    // or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position, shown as 0 and 0:00; a duration of -1
                    // likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // Starts the once-a-second polling when the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still holds this list;
                        // the label follows the drag in both cases.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Buttons follow the service's playing flag, limited to this list by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showRefreshProgress() {
        // With the menu item present, a spinner layout replaces its action view; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows a Track Info modal dialog with appropriate details.
     *
     * @param audioItem The audio track item.
     * @param metadata Shoutcast stream info.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The fetch is over, so the task and pending item are cleared before the UI work is
        // posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String trackInfoText;
                    // Metadata is compared by reference with what TrackMetadata.empty() returns.
                    // For a stream with status data, the title gets the current song after a blank
                    // line, and the status section lists listener counts and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: station title S and song title X give S, two line separators,
                        // then X; an empty song title leaves S alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : audioItem.title;

                        // A status of 0 reads as offline; any other value reads as online.
                        String onlineStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoText = onlineStatus + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoText = "";
                    }
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String uri) {
        // True for a non-null URI that differs from the last failed one; a null URI returns false,
        // so its dialog opens with empty metadata.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            // OFF and unknown modes show the plain repeat icon in the secondary colour; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = primaryColor;
                    break;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local list, the indicator and the REPEAT_MODE
     * preference, in that order; getSavedRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // SEQUENTIAL sets the shuffle icon in the secondary colour; SHUFFLE keeps the current icon
        // and tints it in the primary colour.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;
            switch (playlistMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                case SHUFFLE:
                    shuffleColor = primaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Choosing shuffle reorders the local list immediately.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    // The service's list is reshuffled only when hasSameOrder reports a different
                    // order from the local list; when both already agree it is not shuffled a
                    // second time.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted so getSavedPlaylistMode returns it on the next start.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335372);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaylistState, 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending start is consumed only once both playlist and service exist; otherwise it
        // waits for onServiceConnected.
        if (scrollPending) {
            if (playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // This starts track 0 when a scroll was requested and the service is stopped, or
                // is paused on another list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                scrollPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named store holding the shuffle and repeat modes, separate from the activity-private
        // store used for the scroll position.
        return getSharedPreferences("lanlabex.psalms.app.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pop up a small message with the given toast text.
     *
     * @param toastText The message to show.
     */
    private void showToast(String toastText) {
        // Empty or null text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Builds the title with any artist, album and year in parentheses, then appends the URI for
     * remote items. Example: title T, artist A and year 1999 give "T (A, 1999)". Without a title
     * the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                nowPlayingText = audioItemTitle;
                String audioItemArtist = audioItem.artist;
                String audioItemAlbum = audioItem.album;
                String audioItemYear = audioItem.year;
                boolean hasArtist = audioItemArtist != null && audioItemArtist.length() > 0;
                boolean hasAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;
                boolean hasYear = audioItemYear != null && audioItemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += audioItemArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + audioItemAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + audioItemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += audioItemAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + audioItemYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += audioItemYear;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String audioItemFilename = audioItem.uri;
                if (audioItemFilename != null && audioItemFilename.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The text is always passed through the listening_to format string, even when it is empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
}
