/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar with time labels, and context and options
 * menus. Playback runs in AudioService and caching in AudioCacheService. Both are bound in onStart
 * and unbound in onStop. Commands go out as service intents, and state comes back through
 * broadcast receivers. Audio335391_PlaylistManager loads, expands and saves playlists, and hands
 * results back through its static current playlist and its broadcasts. Shuffle and repeat modes
 * persist in shared preferences, while track info, ringtone setting and sharing are reached from
 * the menus.
 */
package lanlabex.psalms.app;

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
 * Acts as the control bar's click listener and as the adapter's track-click and context-menu
 * listener, which is why updateAdapter hands this activity to the PlaylistAdapter constructor more
 * than once.
 */
public class Audio335391 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is its
     * only use here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; the share paths pass it to
     * AppUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    /**
     * Replaced by applyToolbarTheme, which onCreate always calls, before any indicator is drawn
     * with it.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private int indicatorColor = -536870913;
    /**
     * -1 means no ringtone request is open; otherwise it holds one of the REQUEST_* sound codes
     * while a permission or write-settings round trip is under way, paired with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the service connects and nulled in onDestroy; most callers check it for null
     * because commands can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The track whose info is being fetched; saved under "GettingTrackInfo" so onCreate can tell
     * that a lookup was in progress before recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Holds the live-stream uri that hasNewBadHtml compares against; it is persisted across
     * recreation through the instance state bundle.
     */
    volatile String lastBadHtml;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only when the
     * playlist is expandable.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or updateAdapter with a bound service plays track 0
     * and clears the flag; onCreate always resets it to false.
     */
    private boolean autoStartPending;
    /**
     * Remembers a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean refreshSpinning;
    private boolean configChangeRetained;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is showing or being built; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The three sound codes double as permission request codes and as pendingRequestCode values.
     * Code 50 is the startActivityForResult code for the write-settings screen and has no overlap
     * with them.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSIONS = 3;
    private static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;
    private int pendingTrackIndex = -1;

    private static final String EXTRA_TRACK_INDEX = "lanlabex.psalms.app.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "lanlabex.psalms.app.extra.PLAYER_TYPE";
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private Toast toast = null;
    /**
     * True from bindService until onStop, so onStop still unbinds when the connection callback has
     * not arrived yet.
     */
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBinding = false;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // list. It is true when the service has no playlist or one matching what this
                // screen showed, meaning the new list should take the service's place.
                boolean shouldStartPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // Modes come from preferences and override what the loaded playlist carries, so a
                // user's last choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio335391_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before updateAdapter so the new list inherits the service's current
                    // index and playback state before rows are drawn.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The freshly loaded list is written back through the manager so the saved
                    // copy carries the modes just applied.
                    savePlaylist();
                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused track keeps its time label steady instead of blinking.
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.stop();
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; that
                // expansion ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without savePlaylist: expandPlaylist already
                // asks the manager to save after expanding.
                boolean shouldStartPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio335391_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh spinner never stays
                // on after an expansion finishes.
                stopRefreshAnimation();
            } else if (!"lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED is filtered out and
                // takes no action.
                String statusString = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion failure changes the UI, by stopping the spinner; load and
                    // save failures are ignored here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service may be playing a playlist from another screen, so its broadcasts are
            // ignored unless it holds a playlist matching this one.
            if (!isPlaylistActive())
                return;
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // string and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing counts as playing for the buttons, so pause shows while the stream
                    // buffers; the seek bar and time restart at zero.
                    updatePlayPauseButtons(true);
                    if (blinker != null)
                        if (currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null)
                        if (currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // onStop nulls seekBar, so a Stopped broadcast arriving after a restart looks
                    // the view up again.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        if (currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    // Clears the title unless it already shows the no-track string; for example, a
                    // title of a song name becomes empty, while the no-track text stays.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                } else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.stop();
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's max, which updateSeekBar
                    // sets from the service's duration.
                    int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Otherwise, if the service is
                // stopped and the title is not already the no-track string, the text is blanked;
                // for example, "Song" arriving while stopped and showing "Song" sets "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)
                    && "lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a missing message leaves
                // the title alone.
                String errorString = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (errorString != null)
                    setTrackTitle(errorString);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the real file and the service's playback
     * state on a background thread. The caller must set the activity field before execute. It
     * returns Boolean true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio335391 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsSync = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageReadable = CacheSettings.isStorageReadable();
                // A writable storage is the condition for re-queuing downloads below, hence the
                // local name.
                boolean autoDownload = CacheSettings.isStorageWritable();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparisons use an empty item, so
                    // no row here can count as the current one.
                    AudioItem cacheCurrentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    // Cancellation from onStop is checked per item, so a long playlist stops
                    // between entries.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameAs(cacheCurrentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A "downloaded" entry whose file is not on readable storage is
                                // reset, so the row no longer offers playback from cache.
                                if (cacheItem.downloaded && !(storageReadable && activity.isFilePresent(uri))) {
                                    // The cache thinks it got downloaded, but the file is not confirmed.
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsSync = true;
                                }
                                // Fix any items that are marked as "current" but shouldn't be
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry is resubmitted to the download queue only if the
                                // item is downloadable and not live, with both flags false so it
                                // only downloads.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    // We may need to adjust the download queue:
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Fix stuck items
                                    boolean stuckStatus = !isSamePlaylist || !isSameItem;
                                    // An entry left PLAYING or STREAMING is stuck when the service
                                    // plays another playlist or another item; it is set to
                                    // STOPPED. For example, item 0 marked PLAYING while the
                                    // service plays item 2 of this list becomes STOPPED.
                                    if (stuckStatus) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsSync = true;
                                    }
                                }
                            }
                            // The item the service is on gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // service leaves it unchanged.
                            if (isSamePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(uri, (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    needsSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flags can be checked; playback
                    // states are left alone.
                    int size = currentPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.isFilePresent(uri))) {
                                // The cache thinks it got downloaded, but the file is not confirmed.
                                activity.cacheService.setDownloaded(uri, false);
                                needsSync = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return new Boolean(needsSync);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // Nothing is redrawn when the task was cancelled, nothing changed, or the list view is
            // gone.
            if (isCancelled() || !dirty || (activity.recyclerView == null))
                return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    // Toggles the current time's visibility on each tick
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so the time label alternates; with
            // blinkOn starting false the first tick hides it.
            if (currentTimeView != null) {
                int vis = View.INVISIBLE;
                if (blinkOn) {
                    vis = View.VISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so posted
     * runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Read once from the default display in onCreate.
     */
    private int displayRotation = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the update loop when the service or seek bar has gone, for example after onStop
            // nulls seekBar.
            if ((audioService == null) || (seekBar == null))
                return;
            int position = audioService.getPosition();
            // getPosition returns -1 when no position is known; the label then shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Reschedules itself every 1000 ms only while playing, so a pause or stop ends the
            // loop until updateSeekBar posts it again.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isFilePresent(String uri) {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // cache path for that uri.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True when filename is set and differs from lastBadHtml; a null filename is never new.
     */
    private boolean hasNewBadHtml(String filename) {
        return ((filename != null) && !filename.equals(lastBadHtml));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and this screen's playlist is the service's; playing=true
        // with the service on another list still shows play.
        boolean isCorrectPlaylist = ((playing) && isPlaylistActive());
        // Views are looked up lazily and cached, so this works even if called before onCreate has
        // wired the buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        ImageButton button = playButton;
        if (button != null) {
            if (isCorrectPlaylist) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        button = pauseButton;
        if (button != null) {
            if (isCorrectPlaylist) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistActive() {
        // The shared test used across the screen for "the service is playing our list"; it is
        // false while unbound or before a playlist exists.
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    private void updateSeekBar() {
        // Looked up fresh on every call because onStop nulls the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // With a track loaded, the max becomes the service's duration, and position and
                // total time labels are filled; -1 for either shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    String cs;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        cs = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        cs = "0:00";
                    }
                    setCurrentTimeText(cs);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        cs = TimeFormatter.format(duration);
                    else
                        cs = "0:00";
                    setTotalTimeText(cs);
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each call. A user drag seeks the service only
                // when our list is active, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's real state once the bar is enabled; with no active
                // list the bar is disabled and the buttons are left untouched.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can persist
        // the title and other code can compare against it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index is dropped before playTrackAt, which would otherwise make it the
        // playlist's current index.
        if (index < 0) // no valid index - ignore
            return;
        playTrackAt(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty, so no header appears.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // onContextItemSelected decodes the group id as the action and the item id as the
            // track index; group 6 is track info, and 1 to 4 are ringtone, notification, alarm and
            // share.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony, matching the check in startSetRingtoneService.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 cannot be a track, so
        // such items go to the base class.
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        Intent intent;
        switch (menuItem.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLive();
                        // Stored before showDialog because onPrepareDialog reads pendingItem to
                        // pick and start the lookup.
                        pendingItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Without permission to write system settings, the settings screen is opened
                    // first and the action resumes in onActivityResult.
                    if (canWriteSettings())
                        setAudioAsRingtone(REQUEST_RINGTONE_PERMISSIONS, index);
                    else
                        requestWriteSettingsThen(REQUEST_RINGTONE_PERMISSIONS, index);
                }
                return true;
            case 2: // notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        setAudioAsRingtone(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, index);
                    else
                        requestWriteSettingsThen(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, index);
                }
                return true;
            case 3: // alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        setAudioAsRingtone(REQUEST_ALARM_SOUND_PERMISSIONS, index);
                    else
                        requestWriteSettingsThen(REQUEST_ALARM_SOUND_PERMISSIONS, index);
                }
                return true;
            case 4: // share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The title, artist, album and year text goes into a plain-text send
                            // intent; an empty result falls back to the app name.
                            String shareText = formatItemTitle(item);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only downloadable, non-live items are downloaded. The third download
                    // argument is true here, matching the AUTOPLAY extra on the fallback intent;
                    // with no bound cache service the request goes as a DOWNLOAD intent.
                    if ((item != null) && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item.uri);
                            intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same as download and play, with autoplay false in both the direct call and the
            // intent.
            case 12: // download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item.uri);
                            intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancel needs the bound cache service; with no binding it does nothing.
            case 13: // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Both the play and resume actions start the chosen track through playTrackAt.
            case 14:
            case 15: // play / resume
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only on the track the service is on in this screen's
                // playlist; any other row is ignored.
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: // play from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the service's current track it seeks to 0 and resets the stored
                    // progress. For any other track only the stored cache progress is reset, which
                    // needs the cache service; the list is redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the item's cached file directly, or through a DELETE intent to the cache
            // service when unbound.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private void setAudioAsRingtone(int requestCode, int index) {
        // The request and index are stored first because every permission path finishes
        // asynchronously in a callback that reads them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permission = android.support.v4.content.ContextCompat
                .checkSelfPermission(Audio335391.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // WRITE_EXTERNAL_STORAGE is required; without it a request is made, with a rationale
        // dialog first if the system asks for one, and this call ends.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio335391.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                return;
            }
        }
        // With permission already held, the code maps to the RingtoneManager type and the service
        // starts at once; the pending values are then cleared.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND_PERMISSIONS:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package after a confirm dialog; the outcome
     * arrives in onActivityResult with code 50. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsThen(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and cancel, and its callers tell them apart by the button
        // constant; back press goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a cancel in between clears them;
                // setAudioAsRingtone then repeats the storage-permission check.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setAudioAsRingtone(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSIONS:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, including codes handled by the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE marks a
        // device without it.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set service to correct playlist:
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes from the playlist's current index, or 0 with no playlist;
                    // the player type extra is always 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With our list active, previous and next go to the service. Otherwise only the
                // local playlist cursor moves and the rows are redrawn, and nothing plays.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else { // turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Ends the lookup: pendingInfoTask and pendingItem are cleared.
     */
    static void shutdownTrackInfoRetriever(Audio335391 activity) {
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
    }

    static void showTrackInfo(final Audio335391 activity, final AudioItem item, final TrackMetadata result) {
        // The lookup state is cleared at once, while the dialog work is posted to the main thread
        // because results may arrive from a background task.
        shutdownTrackInfoRetriever(activity);
        if (activity.handler != null)
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null result or one equal by reference to TrackMetadata.empty() shows only
                    // the item title and an empty stream block.
                    if ((result == null) || (result == TrackMetadata.empty())) {
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title is appended after a blank line; for example, item title
                        // "Live" and song "Tune" give "Live", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            activity.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            activity.trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        activity.trackInfoShoutcast = activity.getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline )
                                + newline
                                + activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                                + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                                + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                                + activity.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this path.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the dialog only while
                    // showingTrackInfo is true; the scroll offset restarts at the top.
                    activity.showingTrackInfo = true;
                    activity.showDialog(TRACK_INFO_DIALOG);
                    activity.hasNewBadHtml(item.uri);
                }
            });
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            // The activity's playlist is changed and reshuffled first; the service copy is handled
            // next.
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle(); // shuffle on
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle on; we don't need it twice if it's the same playlist:
                boolean matches = (playlist == null) ? true : !servicePlaylist.hasSameOrder(playlist);
                if (matches)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // getSavedShuffleMode reads it.
                editor.commit();
            }
        }
        // The options menu passes null, so only the indicator button path shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int itemColor;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemColor = indicatorColor;
                    break;
                // Shuffle on keeps the current drawable and only tints it with the accent color.
                case SHUFFLE:
                    itemColor = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service keeps its own repeat mode, and the local playlist's field is updated
        // separately so both agree.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE" and read back by getSavedRepeatMode when the menu,
                // indicators and playlists are set up.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int itemColor;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    itemColor = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    itemColor = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is created lazily and reused, so quick repeated taps replace its text
            // rather than stacking messages.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startSetRingtoneService(int index, int which) {
        String state = Environment.getExternalStorageState();
        // The checks run in order: mounted storage, a playlist, a valid item, not a live stream,
        // and telephony for ringtones. Each failure shows its own toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(which)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(which)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (which == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's folder and the RingtoneManager type go to SetRingtoneService;
        // results come back as the broadcasts SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", which);
        startService(intent);
    }

    private String getSoundTypeLabel(int which) {
        // Only the three RingtoneManager types used here have labels; any other value throws
        // IllegalArgumentException.
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335391_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup is open, and onCreate reads its presence as a
        // lookup in progress.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it shows; otherwise
        // the stored trackInfoScrollY is still written by the following lines only if already
        // saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroll state
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner flag is saved so onCreateOptionsMenu after recreation can restart the
        // refresh animation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        String tedious = null;
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeatMode;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle items update the mode with no toast, then still fall through to the base
                // class because handled is false.
                setShuffleMode(shuffle, tedious);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, tedious);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise the base class
                // gets them.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, tedious);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, tedious);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, tedious);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before a fresh expansion
                // replaces the list.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // With a loaded track, the text is the now-playing line, skipping the no-track
                // string, plus the uri for remote items. Otherwise the current playlist item is
                // formatted, and the app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatItemTitle(playlist.getCurrentItem());
                }
                // Guards against both nulls and empty text before the send intent is built.
                if ((shareText == null) || (shareText.length() == 0))
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private String formatItemTitle(AudioItem item) {
        String noTranslator = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            String itemTitle = item.title;
            // Extras are joined in artist, album, year order inside parentheses; for example,
            // title "A", artist "B", year "1999" give "A (B, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                itemTitle += " (";
                if (hasArtist) {
                    itemTitle += artist;
                    if (hasAlbum)
                        itemTitle += ", " + album;
                    if (hasYear)
                        itemTitle += ", " + year;
                } else if (hasAlbum) {
                    itemTitle += album;
                    if (hasYear)
                        itemTitle += ", " + year;
                } else if (hasYear) {
                    itemTitle += year;
                }
                itemTitle += ")";
            }
            // Remote items append their uri after a space so the shared text carries a link.
            if (item.isRemote()) {
                if (itemTitle.length() > 0)
                    itemTitle += " ";
                itemTitle += item.uri;
            }
            noTranslator = itemTitle;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            noTranslator = item.uri;
        }
        return getString(R.string.listening_to, noTranslator);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF, and valueOf throws if it names no RepeatMode. The
            // fallback chain below runs only when getAudioPrefs returns null.
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same pattern as repeat mode: it defaults to SEQUENTIAL and falls back to the
            // playlist, then the service, only without preferences.
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in the menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem targetItem = null;
                // Only SEQUENTIAL checks "off"; any other mode checks "on".
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    targetItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    targetItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (targetItem != null)
                    targetItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Defaults to the off item so a mode outside the switch still checks something.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem targetItem = subMenu.findItem(menuId);
                if (targetItem != null)
                    targetItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int dominantBodyTextColor) {
        // -1 marks "no swatch", which keeps the current controls background.
        if (dominantSwatchColor != -1) {
            toolbarColor = dominantSwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(dominantBodyTextColor);
    }

    private void applyToolbarTheme(int bodyTextColor) {
        // With no body text color, the accent comes from the primary color of the toolbar theme; a
        // missing theme attribute leaves the accent unchanged.
        if (bodyTextColor == -1) {
            int ss = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (ss != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, ss));
        } else {
            accentColor = bodyTextColor;
        }
        // The accent must be set first because indicatorColor falls back to it and the
        // secondary-text lookup receives it too.
        indicatorColor = accentColor;
        int ss = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (ss != 0)
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, ss), accentColor);
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(accentColor);
        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(accentColor);
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(accentColor);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef holds the service; casting it to
            // AudioService ties this connection to that service class.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updateSeekBar();
            // A paused service keeps the time label steady instead of blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list without autoplay.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Keep the service's version so we get the current state:
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Make sure our UI is matched to the current playlist:
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A deferred auto-start plays track 0 once the service exists, and the flag is
                // cleared so it happens once.
                if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is switched before the sync task runs, so the task reconciles against
            // this screen's cache.
            cacheService.switchCache("Audio335391_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio335391.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and the load task field are cleared; cacheService keeps its reference.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio335391_activity_title);
        // The controls stub is inflated with NO_ID as the inflated id, so later lookups of
        // R.id.music_controls find nothing; the stub is hidden if inflation returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The list view must exist in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeId keeps any earlier value and is filled only when still -1.
        if (themeId == -1)
            themeId = AppUtils.getAppNameResId(this);
        // Whether track info is being shown or fetched
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts as showing track info, so the playlist below
            // loads with max age 0 instead of 24 hours.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed back to the view at once.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoStartPending = false;
        // While the manager is loading or expanding, no new request is started; its broadcasts
        // will deliver the list.
        if (!Audio335391_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335391_track_types,
                    R.array.Audio335391_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Loads the saved file with a maximum age of 86400000 ms, which is 24 hours, or 0
                // while track info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays with the
                // saved modes, with no service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335391/playlist_813698_725917_335391";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio335391_track_files,
                        R.array.Audio335391_track_titles,
                        R.array.Audio335391_track_descriptions,
                        R.array.Audio335391_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.owner = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start during a running operation the flags are recomputed; after
            // recreation the bundle values stand.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335391_track_types,
                        R.array.Audio335391_track_files);
            }
            if (Audio335391_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the player service
        if (!audioServiceBound)
            if (!audioServiceBinding) {
                // Both services are bound together under the audio binding flags, and the cache
                // binding flag is set alongside, so onStop can unbind both.
                audioServiceBinding = true;
                Intent audioStartServiceIntent = new Intent(
                        "lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
                audioStartServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(audioStartServiceIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
                cacheServiceBinding = true;
            }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error actions.
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        // The playlist receiver listens for loaded, not loaded, saved, expanded and error actions
        // from the manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.psalms.app.Audio335391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the bar at once; it stays disabled until the service connects and calls
        // updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable && !Audio335391_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            // Cancelled before unbinding because the task reads cacheService and audioService from
            // the background thread.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the audio service
        if (audioServiceBound || audioServiceBinding) {
            // Unbinds whenever a bind was started, even if the connection never arrived, and
            // clears both flags.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so the null checks in onStart register it
            // again exactly once.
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
        // These cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed after returning. If the manager's last status was
        // EXPANDED it expands again, and if SAVED it reloads within 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Audio335391_PlaylistManager.getStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so updateAdapter can
        // restore the list position.
        savePlaybackState();
        configChangeRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("lanlabex.psalms.app.Audio335391.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio335391_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335391/playlist_813698_725917_335391";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.owner = getClass().getName();
        // The builder's playlist is placed in the manager's static slot before the service starts,
        // so the expansion carries this id, owner and the saved modes.
        Audio335391_PlaylistManager.setCurrentPlaylist(builder.build());
        // The resource array ids let the manager read track files, titles, descriptions and types
        // itself.
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335391_track_files);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335391_track_titles);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335391_track_descriptions);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335391_track_types);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335391_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
        // not save.
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }


    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and only gets a new playlist afterwards, so scroll position
        // and view holders survive a reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio335391));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row stored by savePlaybackState, or 0 if none was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (autoStartPending && (playlist != null) && (audioService != null)) {
            boolean matches = playlist.matches(audioService.getPlaylist());
            // Auto-start plays track 0 if the service is stopped, or paused on a different list;
            // either way the flag is cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !matches))
                playTrackAt(0);
            autoStartPending = false;
        }
    }

    private void syncServicePlaylist(Playlist pl) {
        if ((audioService != null) && (pl != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Called after playlist is assigned, so here playlist and pl are the same list.
                // When the service's copy differs but matches, its position is carried into pl.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(pl))
                        return;
                    // Copy over state
                    int servicePlayingIndex = servicePlaylist.getCurrentIndex();
                    int index = -1;
                    // When the service's index no longer points at the item it plays, pl is
                    // searched for that item, then by its uri. For example, the service on "b.mp3"
                    // while pl has it at index 3 sets pl's index to 3.
                    if ((servicePlayingIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(servicePlayingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find out which item in the new list corresponds to the previous item
                            // and set the current position on that one
                            index = pl.indexOf(item);
                            if (index == -1)
                                index = pl.indexOfUri(item.uri);
                        }
                    } else
                        index = servicePlayingIndex;
                    // An index not found stays -1 and fails isValidIndex, leaving pl's own current
                    // index.
                    if (pl.isValidIndex(index))
                        pl.setCurrentIndex(index);
                }
                // The playback state is copied even when nothing else is, and the service then
                // takes pl as its playlist.
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Mode settings live in their own preferences file, apart from getPreferences, which holds
        // list position and player state.
        return getSharedPreferences("lanlabex.psalms.app.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("lanlabex.psalms.app.Audio335391.PlaylistManager.action.SAVE", null,
                this, Audio335391_PlaylistManager.class);
        saveIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335391_playlist.json");
        // The manager saves whatever sits in its static slot, so the slot is set to this screen's
        // playlist before the service starts.
        Audio335391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("lanlabex.psalms.app.Audio335391.PlaylistManager.action.LOAD", null,
                this, Audio335391_PlaylistManager.class);
        loadIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335391_playlist.json");
        // The manager's load uses the age limit; onCreate and onRestart pass 24 hours, and
        // onCreate passes 0 while track info is in play.
        loadIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current track are stored only when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or empty row sends nothing to the
        // service.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            // Set service to correct playlist:
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            trackTitleView = null;
            // When not bound yet, the play intent itself is bound and the method returns;
            // onServiceConnected then refreshes the bar.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GET_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears its state,
                // so no late result opens the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each of the five sections, title aside, shows its heading, divider and text only
                // when its value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the no-title string.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Picks the metadata source. Live streams use StreamInfoTask, assets use
                // AssetInfoTask on an opened file descriptor, and anything else uses
                // RemoteInfoTask. The stream's answer goes through showTrackInfo, and the tag
                // tasks' answers fill the file's tags.
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLive()) {
                        // A live stream is queried only when its uri differs from lastBadHtml.
                        // Otherwise the dialog shows just the title.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio335391$16(this, audioItem));
                            pendingInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(this, audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // File tags fill artist, album and year. The title and description
                        // come from the playlist item.
                        TrackInfoListener metadataHandler = new Audio335391$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task;
                            pendingInfoTask = task = new AssetInfoTask(metadataHandler);
                            try {
                                // Create the asset system path to play:
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                    fileName = folder + '/' + fileName;
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                shutdownTrackInfoRetriever(this);
                                if (handler != null)
                                    handler.post(new Audio335391$18(this, audioItem));
                            }
                        } else {
                            RemoteInfoTask task;
                            pendingInfoTask = task = new RemoteInfoTask(metadataHandler);
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item, for instance after recreation once the lookup is gone,
                    // the progress dialog is removed, and the failure told, on a later pass of the
                    // handler rather than from inside onPrepareDialog.
                    if (handler != null)
                        handler.post(new Audio335391$19(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished info lookup is cancelled, and the service reference dropped, so nothing
        // reaches this instance after destruction.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, refreshSpinning remembers the request and
        // onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the action bar with its icon, or removed when shareMenuVisible is
        // false.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists, and its spinner is restored if a
        // request came earlier.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load puts the content ad into the same container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
