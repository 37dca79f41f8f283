/*
 * Plays a playlist through a bound AudioService, shows it in a RecyclerView, and lets each row be
 * shared, inspected, cached, or set as a ringtone, notification or alarm sound. The playlist is
 * either built here from four resource arrays or loaded and expanded by
 * Audio335375_PlaylistManager. The manager hands the playlist over through its static current
 * playlist plus a broadcast, which PlaylistManagerReceiver turns into syncServicePlaylist,
 * updateList and savePlaylist calls. Button and row actions become intents to AudioService, and
 * its state, position and text broadcasts come back to AudioServiceReceiver to drive the seek bar,
 * title and play/pause buttons. onStart binds both services and registers the receivers; onStop
 * undoes all of it, so every service use checks for null. Track details go through managed dialog
 * 3, whose preparation starts a background fetch, and end in dialog 2.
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener; updateList passes this same object for all three roles
 * when it creates the PlaylistAdapter.
 */
public class Audio335375 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only use here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the app name resource has not been resolved yet; onCreate looks it up once, and the
     * share actions use it to put the app name into the fallback text.
     */
    int appId = -1;

    /**
     * When true, the service connection callback or updateList starts track 0 and then clears it;
     * onCreate resets it to false on every creation.
     */
    private boolean pendingRefresh;
    // Request code (1 ringtone, 2 notification, 3 alarm) and list position of a pending "set as" action
    private int pendingRingtoneType = -1;
    /**
     * Both stay -1 while no action waits. setAudioWithPermission and requestWriteSettings set them
     * together, and every denial, cancel or finished permission result clears them together.
     */
    private int pendingItemIndex = -1;

    /**
     * The list this activity displays. After binding, it may be replaced by the service's own
     * instance when the two match, so that both then share one object and its current index and
     * playback state.
     */
    private Playlist playlist;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so the flags, not this reference, tell whether the binding is live.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    /**
     * Mirror serviceBound and serviceBinding for the cache connection; onStop unbinds when either
     * is true and then resets both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheLoadTask cacheLoadTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause sets it back to
     * false.
     */
    private boolean retainingInstance;

    /**
     * True when the tracks come from the playlist manager service rather than being built in
     * onCreate; it is kept across recreation and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept (true) or removed from the
     * menu.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu then shows it, and showRefreshItem and hideRefreshItem clear it.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track info dialog 2 is meant to be up. Its OK and cancel handlers clear it,
     * onPrepareDialog only fills the dialog while it is true, and a true value makes onCreate load
     * the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * The last text given to setTrackTitle, saved across recreation. The receiver compares it with
     * the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Both colors are recomputed by applyToolbarColor, which runs at the end of onCreate and again
     * from onToolbarSwatchReady. tintColor is always overwritten there, while accentColor changes
     * only when a title color or a toolbar theme is found.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBinding goes true when bindService is called and is not reset on connection; only
     * onStop clears both flags, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Started by the cache connection callback and cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so posts from task callbacks run their toast
     * and dialog work there.
     */
    final private Handler handler = new Handler();

    /**
     * The display rotation seen in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * Non-null only while the options menu keeps the refresh entry; showRefreshItem and
     * hideRefreshItem swap a progress view in and out on it.
     */
    private MenuItem refreshItem;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick repeated shuffle or repeat taps change the text
     * of the same toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * On connect, the activity takes the service from the binder, refreshes the seek bar and
     * blinker, and reconciles its playlist with the service's, then redraws the shuffle and repeat
     * icons from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            // A service that is already paused makes the elapsed time blink, just as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no tracks is handed this activity's playlist from index 0 without
                // starting playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // A refresh that was requested before the service was available plays the first
                // track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the service is switched to this activity's own cache file before the row
        // states are reconciled.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio335375_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio335375.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            // cacheLoadTask is only ever cleared here.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver  extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive() == false)
                return;

            // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf throws
            // for an unknown name and for null.
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    case Preparing:
                        // Preparing shows the pause button, stops the blink with the time left
                        // visible, and resets both the bar and the time to zero for the new track.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here in case the
                        // broadcast arrives before updateSeekBar has run.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && statusText.equals(
                                getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar re-reads the duration and position and reposts the
                        // one-second progress updater, because Playing is the state that needs it.
                        updateSeekBar();
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pause shows the play button and lets the elapsed time blink until
                        // another state stops it.
                        updatePlayControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so each row's playing or paused look follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updateSeekBar takes from getDuration, so it can be applied to the bar
                    // directly.
                    int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track message. While stopped, any other text is
                // blanked unless the title already shows no_track; for example, with the title
                // "Track A", a stopped service and incoming "Track B", the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        text = "";
                }
                setTrackTitle(text);
            } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");

                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver  extends BroadcastReceiver {
        /**
         * Every intent is ignored.
         */
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both the success and the error broadcast are received without any visible effect.
            if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Unlike the audio receiver, this one has no active-playlist guard, because its broadcasts are
     * what give the activity a playlist in the first place.
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: it is true when the service has
                // no playlist or is playing the old one, which is when the new list must be handed
                // to the service.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read from preferences and written over those stored in the loaded
                // playlist, so the user's last choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio335375_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before it is shown and saved.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The merged playlist, with its new modes and current index, is written back
                    // through the manager.
                    savePlaylist();

                    if (isPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service resumes the blinking time, as the connection callback does.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the resource arrays are expanded through the manager
                // instead.
                expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, except there is no save here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio335375_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner that expandPlaylist
                // started always ends.
                hideRefreshItem();
            } else if ("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; otherwise it must name a PlaylistStatus constant or
                // valueOf throws.
                String statusString = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");

                if (statusString == null)
                    return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    // Only a failed expansion has a spinner to stop; load and save errors change
                    // nothing on screen.
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. Code that stops the
     * blinker also sets the view visible, so it is not left hidden.
     */
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing. It ends when playback stops,
     * when the service is gone, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() == true)
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row whose adapter position is no longer known, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone type, because setTrackAs
            // rejects ringtones elsewhere.
            if (ringtoneEnabled && isCellularDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335375_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper under the "material" key.
        return navigationHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters. The controls stub is inflated before its buttons are wired, the
     * RecyclerView and layout manager exist before updateList uses them, and saved state is
     * restored before the playlist source is chosen. Colors are applied last, once every tinted
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio335375_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id declared in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppUtils.getAppNameResId(this);

        boolean restored = false;

        // A saved trackInfoItem means a track info fetch was still underway when the activity was
        // recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The last failing stream URI is restored, so a stream that has already failed is not
            // queried again after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restored = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        boolean isLoading = Audio335375_PlaylistManager.isLoading(this);

        if (isLoading == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335375_track_types,
                    R.array.Audio335375_track_files);

            if (playlistExpandable == true) {
                needRefreshAction = true;

                // The max age is 86400000 ms, which is 24 hours, on a fresh start. It is 0 when
                // info was showing or being fetched; for example, a rotation during a fetch sets
                // restored to true and sends 0.
                loadPlaylist(showingTrackInfo == false && restored == false ?
                        86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays and shown without waiting for any service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must stay equal to the one in expandPlaylist. The built-in and expanded
                // playlists are compared with matches throughout this class.
                builder.id = "Audio335375/playlist_813698_725917_335375";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio335375_track_files,
                        R.array.Audio335375_track_titles,
                        R.array.Audio335375_track_descriptions,
                        R.array.Audio335375_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();

                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio335375_track_types,
                        R.array.Audio335375_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio335375_PlaylistManager.isExpanding(this) == true)
                showRefreshItem();
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White stands for "no title color", so the controls start with theme-derived colors until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last recorded offset is not saved.
        if (showingTrackInfo == true && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled == true) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when this playlist can be refreshed, and a spinner that
        // was requested before the menu existed is applied now.
        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
                showRefreshItem();
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument onCreateOptionsMenu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the modes stored in
        // preferences, every time the menu is about to open.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();

            if (shuffleModeMenu != null) {
                int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleChoice = shuffleModeMenu.findItem(shuffleModeItemId);
                if (shuffleChoice != null)
                    shuffleChoice.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;

                switch (repeat) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatModeMenu.findItem(repeatModeItemId);
                if (repeatChoice != null)
                    repeatChoice.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the fetch and drops the pending item, then removes
                // dialog 3 so the next request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask == null)
                            return;

                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(3);
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fields are filled only for a dialog that is meant to be showing and whose view
                // exists.
                if (showingTrackInfo != true || trackInfoView == null)
                    break;

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title falls back to the track_has_no_title string. Artist,
                    // album, year, stream status and description each show their heading, divider
                    // and text only when non-empty, and hide all three otherwise.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored after layout by posting it, because scrollTo
                        // before the content is measured has no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Each showing of dialog 3 starts a new fetch for trackInfoItem; a null item only
                // posts a toast.
                final AudioItem item = trackInfoItem;

                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Audio335375.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Live streams query stream metadata unless this URI is the one that last failed.
                // In that case the item is shown at once with empty metadata; for example,
                // lastBadHtml "X" and item.uri "X" skip the network.
                if (item.type.isLive() == true) {
                    if (isNewBadHtml(item.uri) == true) {
                        trackInfoItem = item;

                        StreamInfoTask.DownloadCallback streamListener = new StreamInfoTask.DownloadCallback() {
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            // onMetadata follows with the empty metadata.
                            public void onError(String url, int code) {
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask sit = new StreamInfoTask(streamListener);
                        trackInfoTask = sit;
                        sit.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Files read their tags from an asset descriptor or a remote URI, and both results
                // reach infoListener.
                trackInfoItem = item;

                TrackInfoListener infoListener = new TrackInfoListener() {
                    public void onTrackInfo(TrackInfo info) {
                        // The file's tags fill artist, album and year; a file that could not be
                        // read (null) shows the item alone, as showTrackInfo does.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset URIs are relative to the playlist folder when one is set; for example,
                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset() == true) {
                    AssetInfoTask ait = new AssetInfoTask(infoListener);
                    trackInfoTask = ait;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && folder.equals("") == false)
                            uri = folder + "/" + uri;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, and that case is handled below.
                        ait.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(Audio335375.this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask rit = new RemoteInfoTask(infoListener);
                    trackInfoTask = rit;
                    rit.execute(new String[]{item.uri});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service and starts from its
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Only when the service plays this list does previous reach the player. Otherwise the
            // highlighted track moves without playing and the rows are redrawn.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu, and the group id
        // selects the action. An id of -1 belongs to some other menu and goes to the base class.
        int groupIndex = item.getItemId();

        if (groupIndex == -1)
            return super.onContextItemSelected(item);

        // The ringtone, notification and alarm groups need write-settings permission first;
        // without it, requestWriteSettings sends the user to system settings and onActivityResult
        // resumes the action.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled == false)
                    return true;

                if (canWriteSettings() == true) {
                    setAudioWithPermission(1, groupIndex);
                    return true;
                }

                requestWriteSettings(1, groupIndex);
                return true;
            case 2:
                if (notificationEnabled == false)
                    return true;

                if (canWriteSettings() == true) {
                    setAudioWithPermission(2, groupIndex);
                    return true;
                }

                requestWriteSettings(2, groupIndex);
                return true;
            case 3:
                if (alarmEnabled == false)
                    return true;

                if (canWriteSettings() == true) {
                    setAudioWithPermission(3, groupIndex);
                    return true;
                }

                requestWriteSettings(3, groupIndex);
                return true;
            case 4:
                if (shareEnabled == false)
                    return true;

                // Share sends the row's text, or the app-name message when that text is empty, as
                // plain text; missing playlist or item only shows a toast.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem ctxItem = playlist.getItem(groupIndex);

                    if (ctxItem != null) {
                        String a = buildTrackText(ctxItem);
                        String c;

                        if (a.length() == 0)
                            c = getString(R.string.listening_to, AppUtils.getAppName(this,
                                    appId));
                        else
                            c = a;
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, c);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case 6:
                // Info only records the item and shows dialog 3; the fetch itself starts when that
                // dialog is prepared.
                if (playlist != null) {
                    AudioItem ctxItem = playlist.getItem(groupIndex);

                    if (ctxItem != null) {
                        ctxItem.type.isLive();
                        trackInfoItem = ctxItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // 11 downloads with autoplay and 12 without. Both use the bound cache service when
                // present and otherwise start it with a DOWNLOAD intent; live and non-downloadable
                // items are skipped.
                if (playlist != null) {
                    AudioItem ctxItem = playlist.getItem(groupIndex);

                    if (ctxItem != null && ctxItem.isDownloadable() == true &&
                            ctxItem.type.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ctxItem.uri, false, true);
                        } else {
                            Intent i = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("lanlabex.psalms.app.extra.FROM_URI", ctxItem.uri);
                            i.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem ctxItem = playlist.getItem(groupIndex);

                    if (ctxItem != null && ctxItem.isDownloadable() == true &&
                            ctxItem.type.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ctxItem.uri, false, false);
                        } else {
                            Intent i = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("lanlabex.psalms.app.extra.FROM_URI", ctxItem.uri);
                            i.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ctxItem = playlist.getItem(groupIndex);

                    if (ctxItem != null) {
                        audioCacheService.cancelDownload(ctxItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(groupIndex);
                break;
            // Pause (16) and stop (17) act only on the row that is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) == true &&
                        playlist.isCurrentIndex(groupIndex) == true) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) == true &&
                        playlist.isCurrentIndex(groupIndex) == true) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Reset-progress (18) seeks the playing row to zero and clears its stored progress
                // in the cache service; any other row only has its stored progress cleared. Rows
                // are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) == true &&
                            playlist.isCurrentIndex(groupIndex) == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(groupIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(groupIndex), 0);
                        changed = true;
                    }
                    if (changed == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete (19) removes the cached file through the bound service, or through a
                // DELETE intent when unbound.
                if (playlist != null) {
                    AudioItem ctxItem = playlist.getItem(groupIndex);

                    if (ctxItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ctxItem.uri);
                        } else {
                            Intent i = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("lanlabex.psalms.app.extra.FROM_URI", ctxItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            case 5:
            default:
                return super.onContextItemSelected(item);
        }

        // Only cases that break out of the switch reach these calls: a started download for 11 and
        // the play cases 14 and 15. Every other case returns earlier.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. The result code is ignored and the
        // permission is checked again; if granted, the stored action goes on to the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAudioWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the type that setAudioWithPermission passed in (1, 2 or 3), so it
        // picks the RingtoneManager type to apply once storage access is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, including those handed to the base class.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position and playback cursor are stored every time the screen loses
        // focus.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist refreshes the ad and then picks up the manager's
        // work: a finished expansion is expanded again, and a saved list is reloaded with a
        // 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio335375_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the player type here lets a change made on another screen take effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The cache service is bound together with the player under the player's flags, so both
        // are bound once per start.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent intent = new Intent("lanlabex.psalms.app.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and nulls the field so the next start registers again.
        if (audioReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("lanlabex.psalms.app.Audio335375.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistServiceFilter);
        }

        // The seek bar is re-found and refreshed on every start, because onStop dropped the cached
        // view.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable == true && (Audio335375_PlaylistManager.isSaving(this) != true)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or a bind is pending. The binding flags are reset with it
        // so onStart binds again.
        if (serviceBound == true || serviceBinding == true) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound == true || cacheBinding == true) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later calls look them up again, and a pending progress
        // update stops at its next tick because seekBar is now null.
        titleView = null;
        seekBar = null;

        // Ends any refresh spinner; a later expansion broadcast is not received while stopped.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An info fetch that is still running is cancelled so its callback does not show a dialog
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // With a track in the service, the text is "listening to" plus the now-playing text,
            // followed by the URI for remote items. Without one, it is built from the playlist's
            // current item, and empty text falls back to the app-name message.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    if (audioService != null) {
                        nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                                nowPlayingText.equals(getString(R.string.no_track)) == false)
                            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        else
                            nowPlayingText = "";
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null && nowPlaying.isRemote()) {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += nowPlaying.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildTrackText(playlist.getCurrentItem());
                }

                String text = nowPlayingText.length() == 0 ? getString(R.string.listening_to,
                        AppUtils.getAppName(this, appId)) : nowPlayingText;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // Refresh stores the scroll position before the list is rebuilt by expansion.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The shuffle entries set the mode but report unhandled so the base class also gets
            // the item; repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }


        if (handled != true) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that ringtones only go to phones. It then asks
     * SetRingtoneService to set the item, passing the playlist folder so relative files can be
     * found.
     */
    private void setTrackAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (isCellularDevice() == false && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so that field is set just
        // before the save intent is started.
        Intent playlistManager = new Intent("lanlabex.psalms.app.Audio335375.PlaylistManager.action.SAVE",
                null, this, Audio335375_PlaylistManager.class);
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
                "Audio335375_playlist.json");
        Audio335375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManager);
    }

    /**
     * maxAge is passed through as milliseconds; onCreate and onRestart pass 86400000 (24 hours) or
     * 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManager = new Intent("lanlabex.psalms.app.Audio335375.PlaylistManager.action.LOAD",
                null, this, Audio335375_PlaylistManager.class);
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
                "Audio335375_playlist.json");
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManager);
    }

    private void expandPlaylist() {
        Intent playlistManager = new Intent("lanlabex.psalms.app.Audio335375.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio335375_PlaylistManager.class);
        // The manager is seeded with an empty playlist carrying the same id, modes and owner as
        // the built-in one, and fills it from the four resource arrays named in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335375/playlist_813698_725917_335375";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio335375_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio335375_track_files);
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio335375_track_titles);
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio335375_track_descriptions);
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio335375_track_types);
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME",
                "Audio335375_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        playlistManager.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManager);

        showRefreshItem();
    }

    /**
     * Before the menu exists, the request is only remembered in startProgressWhenReady for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    private void updatePlayControls(boolean playing) {
        // Pause is shown only while playing this activity's own playlist; exactly one of play and
        // pause is visible whenever both buttons exist.
        boolean showPause = playing == true && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * These setters look their view up lazily, so they work after onStop has nulled titleView and
     * before any view was cached.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches this activity's one.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void playTrack(int position) {
        // The local cursor moves even when nothing can play, so the row stays highlighted.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at that position and the service is
        // available.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes the next updateSeekBar take the title from the service's
            // now-playing text.
            titleView = null;

            // An unbound service is bound with the same play intent, and the seek bar is refreshed
            // later by the connection callback.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    private void updateSeekBar() {
        // The bar is looked up fresh on each call. It is enabled only for the active playlist, its
        // maximum is the track duration, and a -1 position or duration shows 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Each call while playing posts the progress updater once more.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed on each refresh. User drags always update the time label
            // but seek the player only while this playlist is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // The local list is reshuffled on every switch to SHUFFLE. The service's list is
        // reshuffled only when it is null-compared or ordered differently, so a shared instance is
        // not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sprefs = getPrefs();

        if (sprefs != null) {
            SharedPreferences.Editor ed = sprefs.edit();

            if (ed != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service, the local list, the icon and preferences all take the new repeat mode; a
        // toast is shown only when text is given.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences sprefs = getPrefs();

        if (sprefs != null) {
            SharedPreferences.Editor ed = sprefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and only applies the accent tint; the other
                // modes reset the drawable and use the off tint.
                case SHUFFLE:
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            // ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and
            // both get the accent tint; OFF gets the plain drawable with the off tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are stored in one named preferences file, separate from the activity's own
     * preferences that savePosition uses.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sprefs = getSharedPreferences("lanlabex.psalms.app.AudioActivity",
                MODE_PRIVATE);

        return sprefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sprefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        String shuffleStr;

        // The stored name must be a ShuffleMode constant or valueOf throws. A missing key gives
        // SEQUENTIAL, and the playlist and service are consulted only without a preferences
        // object.
        if (sprefs != null) {
            shuffleStr = sprefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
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

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sprefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        String repeatStr;

        // Same lookup as getShuffleMode, with OFF when the key is missing.
        if (sprefs != null) {
            repeatStr = sprefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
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

    private void savePosition() {
        if (layoutManager == null)
            return;

        // The first fully visible row is stored, or 0 when no row is fully visible. updateList
        // scrolls back to it the next time the list is shown.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)
            index = 0;

        // getPreferences uses a file private to this activity, so "listIndex" cannot clash with
        // the mode keys.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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

    private boolean isCellularDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Without a TelephonyManager the device counts as a phone; otherwise any phone type but
        // NONE does.
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void syncServicePlaylist(Playlist pl) {
        // Brings the service's position into a newly arrived playlist and makes it the service's
        // list. A service list that differs and does not match leaves everything unchanged.
        if (audioService == null || pl == null)
            return;

        Playlist svcPlaylist = audioService.getPlaylist();

        if (svcPlaylist != null) {
            Playlist.prepare();

            if (svcPlaylist.isEqualTo((Object) playlist) == false) {
                if (svcPlaylist.matches(pl) == false)
                    return;

                // If the service's own index no longer points at the item it plays, the playing
                // item is looked up in the new list, first as an item and then by URI. For
                // example, an item playing at 3 in the old list and at 5 in the new one makes 5
                // current.
                int position = svcPlaylist.getCurrentIndex();

                if (position == -1 ||
                        !AudioItem.areSame(svcPlaylist.getItem(position),
                                audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null) {
                        position = pl.indexOf(nowPlaying);

                        if (position == -1)
                            position = pl.indexOfUri(nowPlaying.uri);
                    } else {
                        position = -1;
                    }
                }

                if (pl.isValidIndex(position) == true)
                    pl.setCurrentIndex(position);
            }
            // The new list also takes over the service's playback state before it is handed to the
            // service.
            pl.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(pl);
        audioService.startIndex = 0;
    }

    private void setAudioWithPermission(int type, int index) {
        // The pending action is stored first, because the permission result and the rationale
        // dialog both come back asynchronously.
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The type doubles as the permission request code, which onRequestPermissionsResult
            // maps back to a RingtoneManager type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio335375.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // With storage access already granted, the action runs at once and the pending state
            // is cleared.
            switch (type) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(rationale);
        // One listener serves both buttons and tells them apart by the button id it receives.
        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants write-settings
                                // access for this package; the result arrives in onActivityResult
                                // with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install time, so this reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this) == true)
                return true;
            return false;
        }

        return true;
    }

    private void updateList() {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as all three listeners; after that, only
        // its playlist is swapped.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio335375));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // A pending refresh plays the first track when the service is stopped, or paused on a
        // different playlist.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() == true ||
                    (audioService.isPaused() && samePlaylist == false))
                playTrack(0);

            pendingRefresh = false;
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyToolbarColor(int titleColor) {
        // Color.WHITE stands for "no title color". The accent then becomes the primary text color
        // of the toolbar theme, which contrasts with its primary color.
        if (titleColor != Color.WHITE) {
            accentColor = titleColor;
        } else {
            int themeId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeColor =
                        ThemeUtils.resolveTheme(this, themeId);
                int color = ThemeUtils.getPrimaryColor(themeColor);
                accentColor = color;
            }
        }

        tintColor = accentColor;

        int themeId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            Context darkColor =
                    ThemeUtils.resolveTheme(this, themeId);

            // Shuffle and repeat use the theme's secondary text color as their "off" tint, so the
            // active state in accent color stands out.
            tintColor =
                    ThemeUtils.getSecondaryTextColor(darkColor, accentColor);
        }

        // Play, pause, previous, next and both time labels take the accent color; the shuffle and
        // repeat icons start with the off tint.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeImageView != null) {
            shuffleModeImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImageView != null) {
            repeatModeImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A white background is treated as "no swatch", and the control bar keeps its background.
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(titleColor);
    }

    private void showTrackInfo(final AudioItem ctxItem, final TrackMetadata metaData) {
        // Called from fetch callbacks, so the fetch state is cleared here and the dialog work is
        // posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";

                    // With real metadata, the song title goes under the item title after a blank
                    // line, and the online status, listeners, peak, maximum and bitrate fill the
                    // stream section. With null metadata, or the object TrackMetadata.empty()
                    // returns, only the item title is shown.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = metaData.getSongTitle().length() > 0 ? ctxItem.title + nl + nl +
                                metaData.getSongTitle() : ctxItem.title;
                        // A non-zero status counts as online.
                        String status = getString(metaData.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        StringBuilder stringBuilder = new StringBuilder(status);

                        stringBuilder.append(nl);

                        stringBuilder.append(getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners));

                        stringBuilder.append(nl);

                        stringBuilder.append(getString(R.string.metadata_peak_listeners,
                                metaData.peakListeners));

                        stringBuilder.append(nl);
                        stringBuilder.append(getString(R.string.metadata_max_listeners,
                                metaData.maxListeners));
                        stringBuilder.append(nl);
                        stringBuilder.append(getString(R.string.metadata_bitrate,
                                metaData.bitrate));
                        shoutcastText = stringBuilder.toString();
                    } else {
                        trackInfoTitle = ctxItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ctxItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(ctxItem.uri);
                }
            });
        }
    }

    /**
     * These fields hold dialog 2's content from the fetch until it is shown, and they are saved
     * across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that a cancelled progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream fetch's error callback and read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URI other than the one that last failed.
     */
    private boolean isNewBadHtml(String item) {
        return item != null && !item.equals(lastBadHtml);
    }

    /**
     * Called from the sync task's background thread; true only with a bound cache service, a
     * non-empty key and an existing file at the cache path.
     */
    private boolean cachedFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0 &&
                new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * Builds "title (album, artist, year)", keeping only the parts present, then adds the URI for
     * remote items; with no title it uses the URI alone. For example, title "Psalm 23" with artist
     * "Choir" gives "Psalm 23 (Choir)". The result is wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            boolean hasTitle = item.title != null && item.title.length() > 0;

            if (hasTitle == true) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                nowPlayingText = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += item.album;
                        if (hasArtist) {
                            nowPlayingText += ", " + item.artist;
                        }
                        if (hasYear)
                            nowPlayingText += ", " + item.year;
                    } else if (hasArtist) {
                        nowPlayingText += item.artist;
                        if (hasYear)
                            nowPlayingText += ", " + item.year;
                    } else if (hasYear) {
                        nowPlayingText += item.year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote() == true)
                    nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * This runs on a background thread on the activity's playlist as read once at its start, and
     * reads the activity's services directly. It reconciles cache entries for the playlist's URLs
     * and reports whether any entry changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object,Integer,Boolean> {
        /**
         * Must be set before execute, as the cache connection does. The task reads the activity's
         * fields without copying them.
         */
        Audio335375 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean changed = false;

            boolean storageReadable = CacheSettings.isStorageReadable();
            boolean bCacheOnLaunch = CacheSettings.isStorageWritable();

            // With the player bound, stale PLAYING and STREAMING rows are stopped, queued rows are
            // downloaded when storage is writable, and the now-playing row gets its state. Without
            // the player, only missing downloads are unflagged.
            if (activity.audioService != null) {
                boolean server = playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another list, nowPlaying is AudioItem.empty(). The later
                // checks also require server, so no row here is marked as playing.
                AudioItem nowPlaying = server ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int trackCount = playlist.size();

                changed = false;

                // Checked on every pass, so a cancel from onStop ends the loop early.
                for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                    AudioItem ai = playlist.getItem(i);

                    if (ai == null)
                        continue;

                    String key = ai.uri;

                    boolean isNowPlaying = ai.isSameAs(nowPlaying);

                    if (activity.audioCacheService.contains(key)) {
                        CacheItem item = activity.audioCacheService.getItem(key);

                        if (item.downloaded == true) {
                            // A downloaded flag is kept only when storage is readable and the
                            // file still exists. With storage unreadable, every downloaded flag is
                            // cleared.
                            boolean fileExists = storageReadable && activity.cachedFileExists(key);

                            if (fileExists == false) {
                                activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }

                        CacheItem.CacheState status = item.state;

                        // Queued rows are downloaded only while storage is writable. This does not
                        // count as a change, because the cache state is not rewritten here.
                        if (bCacheOnLaunch == true && status == CacheItem.CacheState.QUEUED) {
                            if (ai.isDownloadable() == true && ai.type.isLive() == false) {
                                activity.audioCacheService.download(ai.uri, false, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) {
                            if (server == false || isNowPlaying == false) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The now-playing row gets its STREAMING, PLAYING or PAUSED state on every
                    // run, whether or not the cache held an entry for it.
                    if (server == true && isNowPlaying == true) {
                        if (activity.audioService.isPlaying() == true) {
                            if (activity.audioService.isStreaming() == true) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused() == true) {
                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int trackCount = playlist.size();

                changed = false;

                for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                    AudioItem ai = playlist.getItem(i);

                    if (ai == null)
                        continue;

                    String key = ai.uri;

                    if (activity.audioCacheService.contains(key)) {
                        CacheItem item = activity.audioCacheService.getItem(key);

                        if (item.downloaded == true) {
                            boolean fileExists = storageReadable && activity.cachedFileExists(key);

                            if (fileExists == false) {
                                activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only when some cache entry changed and the task was not
            // cancelled.
            if (isCancelled() == false && result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
