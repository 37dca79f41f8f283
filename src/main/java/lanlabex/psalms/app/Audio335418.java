/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, and drives
 * playback by sending action intents to a bound AudioService while a bound AudioCacheService keeps
 * track of downloads. The playlist is either built at once from resource arrays or, when those
 * arrays need expanding, obtained from Audio335418_PlaylistManager: loadPlaylist, expandPlaylist
 * and savePlaylist start that service, and its PLAYLIST_* broadcasts come back through
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop
 * saves, unbinds and unregisters them, so the receivers are live only between those two calls. The
 * per-track context menu opens a track info dialog filled by background tasks, shares a track, or
 * sets it as ringtone, notification or alarm sound after a write-settings and storage permission
 * chain. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's playlist.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener, because refreshAdapter passes this for those roles when it creates the
 * PlaylistAdapter.
 */
public class Audio335418 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    //------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------
    private static final int REQUEST_APP_MANAGE_WRITE_SETTINGS = 50;

    //------------------------------------------------------------------------------
    // Static fields
    //------------------------------------------------------------------------------
    private static boolean firstLaunch = true;
    /**
     * One static helper is shared by all instances; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    //------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------
    private int toolbarColor;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;

    /**
     * Looked up in onCreate. Many methods call getAdapter on it without a null check, so it has to
     * exist before any playback or list callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTitleText. It is saved as "StatusText" and shown again on
     * re-creation. The Stopped and now-playing handlers compare it with the no_track string to
     * decide whether the title is cleared.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when the two
     * match on connect, and by the playlist manager's result after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * The views are looked up lazily and cached. onStop and playTrack null titleView, so the next
     * updateSeekBar sees a null view and refreshes the title from the service's now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set in onServiceConnected. onServiceDisconnected leaves it in place and only clears
     * serviceBound; onDestroy nulls it.
     */
    private AudioService audioService;
    /**
     * Becomes true once the connection callback runs. onStop and playTrack read it to decide
     * whether to unbind or to bind again.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop. onStop unbinds when either flag is set, so a bind
     * that has not connected yet is also released.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver serviceReceiver;

    /**
     * Receivers are null while not registered. onStart creates and registers them only when null,
     * and onStop unregisters them and sets them back to null, which keeps registration single.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. Task callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects, and cancelled in onStop because it reads this
     * activity's service fields from a background thread.
     */
    private ItemCacheTask cacheTask;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask serviceTask;

    /**
     * When true, the next refreshAdapter or audio connection with a usable service starts track 0
     * and resets the flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True when the track resource arrays must be expanded by the playlist manager service rather
     * than built in place. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * The options menu's refresh item. It is kept only when needRefreshAction is set, so the
     * spinner methods can swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean showProgressAction;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only on the expandable
     * path and saved across re-creation.
     */
    private boolean needRefreshAction;

    /**
     * Re-found by every updateSeekBar call and nulled in onStop. The service receiver and
     * progressUpdater skip their seek-bar work while it is null.
     */
    private SeekBar seekBar;

    /**
     * A single reused toast, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
     * restores it after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by fillTrackInfo and shown by onPrepareDialog(2). A null
     * or empty value hides that section of the dialog. All of them go into the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null only while a fetch is under way; if the
     * saved state holds one, onCreate treats the dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once showTrackInfo runs.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewBadHtml compares a track's uri with this value. It is saved under "LastBad7Html" and
     * restored in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the track info dialog. onPrepareDialog and onSaveInstanceState find its
     * children.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is on screen. Its OK button and cancel both clear it;
     * onCreate reads it back to decide the playlist cache age.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int lastRotationValue;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Flipped on every blinker run, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * applyToolbarTint sets both tints. The accent goes to play controls and time labels; the
     * default tint goes to the shuffle and repeat indicators when their mode is off.
     */
    private int accentTint;
    private int defaultTint;

    /**
     * Each flag gates one context-menu entry and its handler. The constructor sets all of them to
     * true, and no shown code changes them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;

    /**
     * Stays -1 until onCreate resolves the app name resource. It feeds the "listening to" share
     * text used when no track text can be built.
     */
    int appNameId;

    /**
     * Which context action waits for a permission: 1 ringtone, 2 notification, 3 alarm. Together
     * with pendingTrackIndex it survives the asynchronous permission and settings round trips; -1
     * in both means nothing is pending.
     */
    private int pendingPermRequest;
    private int pendingTrackIndex;

    //------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------
    public Audio335418() {
        // The -1 values are sentinels for "not resolved yet" or "nothing pending"; onCreate,
        // onActivityResult and the permission code test for exactly -1.
        appNameId = -1;

        pendingPermRequest = -1;
        pendingTrackIndex = -1;

        // Default until onStart reads the saved player type.
        playerType = PlayerType.STREAM;

        toast = null;

        // Tints stay at this value until the toolbar theme has been resolved
        accentTint = -536870913;
        defaultTint = -536870913;

        serviceBound = false;
        serviceBinding = false;

        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareVisible = true;

        blinkVisible = false;

        // Handler() binds to the current thread's looper, which is why the handler is made here
        // rather than in a static context.
        handler = new Handler();

        lastRotationValue = -1;
    }

    //------------------------------------------------------------------------------
    // Overridden methods
    //------------------------------------------------------------------------------
    @Override
    public final void onTrackClick(int trackIndex) {
        // A negative index, for example -1 when the adapter has no position, is ignored so
        // playTrack never receives it.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // The menu item id carries the track index and the group id carries the action, so
        // onContextItemSelected can look the track up again from the item alone. Nothing is added
        // for an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            // The info entry is added only when the track exists; otherwise the header falls back
            // to the generic title and the other actions are still offered.
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony: isPhoneAvailable returns false for
            // PHONE_TYPE_NONE, for example on a tablet without a phone radio.
            if (this.ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Audio335418_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, since the views looked up below come from the layout that
        // setContentView() supplies.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio335418_activity_title);

        // The control bar is inflated from a stub. If inflate returns null the stub is hidden, and
        // each button lookup below tolerates a missing view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
            // taking an id from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a first create; the null checks let an already cached button be
        // reused.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change the size of the list
        // view itself, so it can skip a relayout on item updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The app name resource is resolved once and then reused for share texts.
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameResId(this);
        }

        // restoringTrackInfo is true when the dialog was open or a fetch was in flight at save
        // time; the cache-age decision below depends on it.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Every saved key is read back under the exact name that onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown at once, before the service connects and can supply
            // its own now-playing text.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            // The saved menu flags let onCreateOptionsMenu keep the refresh item and spinner
            // across rotation.
            this.showProgressAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A fresh or re-created activity never carries over an auto-play request.
        this.pendingRefresh = false;
        // When the playlist manager is not loading, this call decides between the expandable path
        // and a static playlist. While it is still loading, its broadcast will deliver the
        // playlist, so only the flags and the spinner are set here.
        if (!Audio335418_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio335418_track_types,
                R.array.Audio335418_track_files);
            if (this.playlistExpandable) {
                // The refresh item is needed only for expandable playlists. The max age below is
                // 86400000 ms = 24 × 60 × 60 × 1000.
                this.needRefreshAction = true;
                // A cached playlist stays valid for one day unless track info is being restored
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Static path: the playlist is built at once from the four resource arrays. It
                // gets the same id string that expandPlaylist builds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335418" + "/playlist_" +
                    "813698" + '_' + "725917" + '_' +
                    "335418";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio335418_track_files,
                    R.array.Audio335418_track_titles,
                    R.array.Audio335418_track_descriptions,
                    R.array.Audio335418_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences, so the list opens with the last chosen shuffle and
                // repeat settings.
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.owner = getClass().getName();
                this.playlist = trackBuilder.build();
                // refreshAdapter creates or updates the adapter and scrolls to the saved list
                // position.
                refreshAdapter();
            }
        } else {
            // With a saved state the restored flags are kept; only a fresh start computes them
            // from the resources.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio335418_track_types, R.array.Audio335418_track_files);
            }
            // If an expand is under way, the spinner is started, or deferred through
            // showProgressAction when the menu does not exist yet.
            if (Audio335418_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded only when the window manager returns a display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotationValue = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTint resolve the tints from the toolbar theme, because no swatch
        // color is known yet.
        applyToolbarTint(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a change made while the activity was
        // stopped takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, guarded only by the audio flags. BIND_AUTO_CREATE
        // creates a service that is not already running. Callbacks arrive later on audioConnection
        // and cacheConnection.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0 together with the START action.
            intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheServiceBinding = true;
        }

        // Each receiver is created and registered only when its field is null, so a start that
        // follows another start without a stop does not register it twice.
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, intentFilter);
            }
        }

        // Receives the SetRingtoneService outcome actions.
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Receives every outcome of a playlist manager load, save or expand, and its errors.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null here, so this disables the seek bar until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists can change while stopped. An expand that finished is picked up
        // again; a saved playlist is reloaded with a one-day cache age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The manager's status is read each time rather than cached, because the service may
            // have finished work while the activity was stopped.
            PlaylistStatus status = Audio335418_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onPause() {
        super.onPause();
        // Saving the list position and playback state here lets refreshAdapter scroll back to the
        // same row later.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless a save is already
        // running.
        if (this.playlistExpandable && !Audio335418_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache task reads service fields that are released below, so it is cancelled first.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The connections are released once bound, or while a bind is still pending.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            unbindService(cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }
        // Unregistering mirrors the registration in onStart; each field is nulled so the next
        // onStart registers a fresh receiver.
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find current views, and the refresh spinner
        // is removed from the menu item.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled so its callback does not act on a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Stops the blinker so it no longer toggles the time label.
        this.blinker.stop();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change keeps this instance's data, until the next onPause
        // clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // pendingItem is saved only while a fetch is in flight; onCreate treats its presence as
        // "restore the info dialog".
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured from the live dialog view, so only an open dialog with its
        // view present updates it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The text fields are saved even when the dialog is closed, so reopening after rotation
        // shows the same content.
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        // Menu and status state is saved so the spinner, refresh item and title come back after
        // re-creation.
        state.putBoolean("StartProgressWhenActionReady", this.showProgressAction);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 2: track info dialog, 3: progress while the track info is being fetched
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The OK button and cancel both clear the flag, so a later rotation
                            // does not reopen the dialog.
                            Audio335418.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio335418.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            // Indeterminate progress shown while onPrepareDialog(3) runs a fetch task.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the task and removes dialog 3, so the next showDialog(3)
                        // builds a new dialog and onPrepareDialog starts a new fetch.
                        if (Audio335418.this.infoTask != null) {
                            Audio335418.this.infoTask.cancel(true);
                            Audio335418.this.infoTask = null;
                            Audio335418.this.pendingItem = null;
                            Audio335418.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled every time it is shown. Each section is shown only when its field is
        // non-empty; for example an empty artist sets the artist heading, line and text to GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description is last because its branch also restores the scroll offset
                // before returning.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog has laid out; before
                        // layout the ScrollView has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio335418.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // The context menu sets pendingItem before calling showDialog(3). When it is null
            // there is nothing to fetch: the progress dialog is removed and a toast says so.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For live items, stream metadata is fetched only when hasNewBadHtml returns true,
                // that is when the uri is non-null and differs from lastBadHtml. Otherwise the
                // dialog opens at once with the shared empty metadata.
                if (item.type.isLive()) {
                    if (hasNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        // The stream task gets a listener made from this activity and the item;
                        // infoTask holds the task so cancel and onDestroy can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio335418$16(this, item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // TrackMetadata.empty() makes fillTrackInfo leave the stream section blank.
                    showTrackInfo(this, item, TrackMetadata.empty());
                    return;
                }

                // Non-live items have their tags read either from a packaged asset or from the
                // remote uri, both reporting to the same listener.
                this.pendingItem = item;
                TrackInfoListener tagListener = new Audio335418$17(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "f" with uri "a.mp3" opens "f/a.mp3"; a null or empty
                        // folder opens "a.mp3" unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio335418$18(this, item));
                        }
                        return;
                    }
                }

                // Any other non-live item is treated as a remote uri and its tags are read by
                // RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio335418$19(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareVisible is set, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (this.shareVisible) {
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

        // The refresh item is kept only when needRefreshAction is set, and it is stored so the
        // spinner can be attached to it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is started now.
            if (this.showProgressAction) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks follow the saved preferences, not the playlist's fields.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Without a playlist the repeat items are not handled here and go on to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text: when the service has a track, its now-playing text is used unless it
            // equals the no_track string, and a remote item's uri is appended after a space.
            // Otherwise the playlist's current track is described. If no text results, the app
            // name fills the "listening to" string.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId))
                    : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false, so after the mode is applied the item also goes to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stopping is sent as the service's stop action intent; nothing happens without a
            // bound service.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes straight to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Groups 1-4 come from this activity's menu, 6 shows the track info,
            // 11 and up are the adapter's playback and cache actions
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean updated = false;
                menuGroups:
                switch (groupId) {
                    // Setting a sound first needs the system write-settings grant. With it the
                    // flow moves on to the storage permission step; without it a dialog offers the
                    // system settings screen. Both paths remember the request and track index.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSavePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;

                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSavePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSavePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;

                    // Share for a single track: the text comes from describeNowPlaying, and a
                    // missing playlist or track shows an error toast instead of starting an
                    // activity.
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem trackItem = this.playlist.getItem(itemId);
                                if (trackItem != null) {
                                    String text = describeNowPlaying(trackItem);
                                    String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId))
                                        : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default: {
                        Intent serviceIntent;
                        switch (groupId) {
                            // Group 11 downloads a downloadable, non-live track with autoplay.
                            // Whichever path runs, control falls out to the analytics calls or
                            // past the outer switch and ends in returning true.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        if (this.cacheService != null) {
                                            // The bound service is called directly. Its third
                                            // argument matches the AUTOPLAY extra that the intent
                                            // below sends when the service is not bound.
                                            this.cacheService.download(trackItem.uri, false, true);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                        break;
                                    }
                                }
                                break menuGroups;

                            // Group 12 is the same download with autoplay off.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(trackItem.uri, false, false);
                                            return true;
                                        }
                                        serviceIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", trackItem.uri);
                                        serviceIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Cancelling a download needs the bound cache service, because no
                            // intent path exists for it.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);
                                    if (trackItem != null) {
                                        this.cacheService.cancelDownload(trackItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Groups 14 and 15 both start the selected track.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;

                            // Pause is sent only when this playlist is the service's playlist and
                            // the item is its current track, so a row's menu cannot pause a
                            // different track.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId))
                                {
                                    // Each command first sets startIndex 0 and turns autoplay off,
                                    // the same sequence used on connect and in playTrack.
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                        this.audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;

                            // Stop applies the same current-track condition as pause.
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId))
                                {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;

                            // Restart from 0: for the current track the player seeks to 0 and the
                            // stored progress is reset; for any other track only the stored
                            // progress is reset when the cache service is bound.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId))
                                    {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        updated = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        updated = true;
                                    }
                                    // The list is redrawn so the row shows its reset progress.
                                    if (updated) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            // Deleting a cached file goes to the bound service or, when it is not
                            // bound, through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);
                                    if (trackItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(trackItem.uri);
                                            return true;
                                        }
                                        serviceIntent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", trackItem.uri);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Unknown groups, such as those added by the base class, go to super.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLive();
                    this.pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // Request codes 1 to 3 map to sound types 1, 2 and 4; for example the alarm request 3
        // calls setRingtone with type 4.
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED. A denied or empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared whatever the outcome, so a later unrelated result cannot
        // replay it.
        this.pendingPermRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // Return from the system write-settings screen. If the grant is now present, the
        // remembered action goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_APP_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingTrackIndex != -1) {
                    requestSavePermission(this.pendingPermRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands the service this playlist and its current index, or 0 without a playlist,
            // as TRACK_INDEX.
            if (vid == R.id.play) {
                if (this.audioService != null) {
                    // This call does not check for a null playlist, so the service may receive a
                    // null one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                    intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and confirms the new one with a
                // toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (vid == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // A background of -1 means no swatch color, so the control bar keeps its color. The tint
        // is still applied, and -1 there means "resolve from the theme".
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTint(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class's setContentView hook.
        setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------
    private String describeNowPlaying(AudioItem item) {
        // Example: title "T", album "", artist "A", year "Y" gives "T (A, Y)". A remote item
        // appends " " and its uri. Without a title the uri alone is used. The result is always
        // wrapped in the listening_to string, even when it is empty.
        String result = "";

        String title = null;
        String uri = null;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                result = title;
            } else {
                uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    private void requestSavePermission(int requestCode, int trackIndex) {
        // The action is remembered first, because the grant may come back asynchronously through
        // onRequestPermissionsResult.
        this.pendingPermRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        // A non-zero result means WRITE_EXTERNAL_STORAGE is not granted. When the system asks for
        // a rationale, a dialog explains before requesting; otherwise the request is made at once
        // with requestCode.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The remembered request code is reused, so
                                // onRequestPermissionsResult can map it to the right sound type.
                                ActivityCompat.requestPermissions(Audio335418.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Audio335418.this.pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button falls through to the default case and clears
                                // the pending action.
                                Audio335418.this.pendingPermRequest = -1;
                                Audio335418.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio335418.this.pendingPermRequest = -1;
                        Audio335418.this.pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
            return;
        }

        // Request codes match the context menu groups: ringtone, notification, alarm
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;

            case 2:
                setRingtone(trackIndex, 2);
                break;

            case 3:
                setRingtone(trackIndex, 4);
                break;

            default:
                break;
        }
        // The storage permission was already granted, so the action ran synchronously and nothing
        // is left pending.
        this.pendingPermRequest = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // This step always shows an explanation first. The positive button opens the system screen
        // for this package; onActivityResult continues with REQUEST_APP_MANAGE_WRITE_SETTINGS.
        this.pendingPermRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        Uri parcel = Uri.parse("package:lanlabex.psalms.app");
                        intent.setData(parcel);
                        startActivityForResult(intent, REQUEST_APP_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio335418.this.pendingPermRequest = -1;
                        Audio335418.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio335418.this.pendingPermRequest = -1;
                Audio335418.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M there is no runtime write-settings grant, so the result stays true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons; callers tell OK from Cancel by the which value.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean isPhoneAvailable() {
        // A device without a TelephonyManager still counts as having a phone; only PHONE_TYPE_NONE
        // makes the result false.
        boolean result = true;
        TelephonyManager manager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Metadata is compared by identity with TrackMetadata.empty(), so only that shared
     * instance counts as empty. The stream title goes under the item title after a blank line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // Example: song title "S" makes the title the item title, two line separators, then
            // "S"; an empty song title leaves only the item title.
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle()
                : item.title;
            // A non-zero status is shown as online.
            shoutcastInfo = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for every track shown this way.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item itself, never from the metadata.
        this.trackInfoDescription = item.description;
    }

    static void showTrackInfo(final Audio335418 activity, final AudioItem trackItem, final TrackMetadata metadata) {
        // The task and pending item are cleared at once, before the posted runnable runs, so
        // onSaveInstanceState no longer sees a fetch in flight.
        activity.infoTask = null;
        activity.pendingItem = null;
        if (activity.handler != null) {
            // The UI work is posted to the handler so this can be called from a task callback. It
            // removes the progress dialog, fills the fields, resets the scroll, marks the dialog
            // as showing and opens dialog 2.
            activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(3);
                    activity.fillTrackInfo(trackItem, metadata);
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    activity.hasNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: the task and pending item are cleared, as showTrackInfo does.
     */
    static void clearTrackInfo(Audio335418 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * The filled dialog opens scrolled to the top.
     */
    static void refreshTrackInfo(Audio335418 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing is left to prepare: onPrepareDialog(2) fills the dialog's views from the fields.
     */
    static void prepareTrackInfo(Audio335418 activity) {
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL sets the shuffle drawable with the default tint. SHUFFLE keeps the current
        // drawable and switches to the accent tint. Any other value resets to the default look.
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.defaultTint;
                    break;

                case SHUFFLE:
                    color = this.accentTint;
                    break;

                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF: repeat drawable, default tint. ONE_TRACK: repeat-one drawable, accent tint.
        // ALL_TRACKS: repeat drawable, accent tint as the final filter.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            int colorId;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = this.defaultTint;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = this.accentTint;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = this.accentTint;
                    break;

                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        AudioService service;
        Playlist servicePlaylist = null;

        // The local playlist takes the mode first and is reshuffled when shuffling is switched on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        service = this.audioService;
        if (service != null) servicePlaylist = service.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the local
                // playlist's. If it already has the same order, for example when both are the same
                // instance after onServiceConnected, a second shuffle is skipped.
                boolean same;
                if (this.playlist != null) {
                    same = servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    same = false;
                }
                if (same == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored by enum name under "PLAYLIST_MODE", which loadShuffleMode reads back
        // with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Menu calls pass null feedback, so only the indicator button shows a toast.
        if  (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        // Repeat mode goes to the service through its setter and is set directly on the local
        // playlist.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Stored by name under "REPEAT_MODE" for loadRepeatMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if  (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // the play button shows.
        boolean show = (isPlaying && isPlaylistActive());

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewBadHtml(String html) {
        // Returns false for a null string and true for any other string that differs from
        // lastBadHtml.
        boolean result = (html != null && !html.equals(this.lastBadHtml));
        return result;
    }

    private boolean isCached(String uri) {
        // A track counts as cached only when the cache service is bound and a file exists at its
        // cache path for that uri.
        return this.cacheService != null && uri != null && uri.length() > 0
            && new File(this.cacheService.getPath(uri)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service's current position onto a newly loaded playlist, then installs that
        // playlist in the service. Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // When the service has no playlist, the position step is skipped and the new playlist
            // is installed directly.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The position is carried over only when the service playlist differs from the
                // activity's current one and matches the new one; a service playlist that differs
                // from both leaves the method early.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept when it still points at the service's current
                    // item. Otherwise the new playlist is searched by item, then by uri. Example:
                    // service index -1 with the current item found at 5 makes 5 the new current
                    // index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A not-found index (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through a static setter before the SAVE intent starts,
        // so the service can find it when it handles the intent.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335418.PlaylistManager.action.SAVE", null, this,
            Audio335418_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335418_playlist.json");
        Audio335418_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    private void applyToolbarTint(int color) {
        // -1 resolves the primary color of toolbar_theme; if the attribute is missing (0),
        // accentTint keeps its earlier value.
        if (color == -1) {
            int colorRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorRef != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, colorRef));
                this.accentTint = color;
            }
        } else {
            this.accentTint = color;
        }
        // The default tint falls back to the accent color unless the toolbar theme supplies a
        // secondary text color.
        this.defaultTint = this.accentTint;

        int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.defaultTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRef), this.accentTint);
        }

        // The accent goes to play, pause, prev, next, the title and both time labels; the default
        // tint goes to the shuffle and repeat indicators.
        ImageView playTint = (ImageView)findViewById(R.id.play);
        if (playTint != null) {
            playTint.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        playTint = (ImageView)findViewById(R.id.pause);
        if (playTint != null) {
            playTint.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textTint = (TextView)findViewById(R.id.track_title);
        if (textTint != null) {
            textTint.setTextColor(this.accentTint);
        }

        textTint = (TextView)findViewById(R.id.time_current);
        if (textTint != null) {
            textTint.setTextColor(this.accentTint);
        }

        ImageView prevTint;
        prevTint = (ImageView)findViewById(R.id.prev);
        if (prevTint != null) {
            prevTint.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }

        prevTint = (ImageView)findViewById(R.id.next);
        if (prevTint != null) {
            prevTint.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }

        prevTint = (ImageView)findViewById(R.id.indicator_shuffle);
        if (prevTint != null) {
            prevTint.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        prevTint = (ImageView)findViewById(R.id.indicator_repeat);
        if (prevTint != null) {
            prevTint.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        textTint = (TextView)findViewById(R.id.time_total);
        if (textTint != null) {
            textTint.setTextColor(this.accentTint);
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED. Any other storage state shows a toast naming the
        // sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem soundItem;

            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // The track must exist and must not be a live stream; type 1, the ringtone, also
                // needs telephony.
                if (this.playlist.isValidIndex(trackIndex)) {
                    soundItem = this.playlist.getItem(trackIndex);
                } else {
                    soundItem = null;
                }

                if (soundItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (soundItem.type.isLive()) {
                    String text = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else {
                    boolean phoneAvailable = isPhoneAvailable();
                    boolean ringtoneType01 = (ringtoneType == 1);
                    if (!phoneAvailable && ringtoneType01) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // The item, its folder and the sound type go to SetRingtoneService, which
                        // broadcasts its outcome to SetRingtoneReceiver.
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", soundItem);
                        svcIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svcIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                }
            }
        }
        else {
            String typeString = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, text, Toast.LENGTH_LONG)
                .show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        // 1, 2 and 4 are the only types accepted, and they equal RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                result = getString(R.string.ringtone);
                break;

            case 2:
                result = getString(R.string.notification_sound);
                break;

            case 4:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the saved JSON file if it is younger than maxAge ms and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A maxAge of 0 is passed when track info is being
        // restored.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335418.PlaylistManager.action.LOAD", null, this,
            Audio335418_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335418_playlist.json");
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent, and a playlist holding only id and modes
        // is handed to the manager first. The resource ids tell the service what to expand.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335418.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio335418_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String key = "Audio335418" + "/playlist_" +
            "813698" + '_' + "725917" + '_' +
            "335418";
        builder.id = key;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        String owner = getClass().getName();
        builder.owner = owner;

        Audio335418_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335418_track_files);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335418_track_titles);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio335418_track_descriptions);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio335418_track_types);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335418_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private static String buildEventName() {
        // Example: "Audio" lower-cased plus "_event" gives "audio_event".
        String prefix = "Audio";
        String result = prefix.toLowerCase() + "_event";
        return result;
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) return;

        // The first call creates the adapter with this activity as its listeners; later calls swap
        // in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, this.playlist, R.layout.audio_list_row_audio335418);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The list position comes from getPreferences, the activity-private file that
        // savePlaybackState writes, not from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.pendingRefresh && (this.playlist != null) && (this.audioService != null)) {
            boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
            // Read as isStopped() || (isPaused() && !sameAsService): track 0 starts when the
            // service is stopped, or when it is paused on a different playlist.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                playTrack(0);
            }
            this.pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        String itemWindow = "lanlabex.psalms.app.AudioActivity";
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // activity-private list state.
        SharedPreferences result = getSharedPreferences(itemWindow, Context.MODE_PRIVATE);
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        // valueOf throws IllegalArgumentException on a stored name that is not a RepeatMode
        // constant.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String savedMode = prefs.getString("REPEAT_MODE", defaultMode);
            result = Playlist.RepeatMode.valueOf(savedMode);
        }

        // The fallback chain runs only when prefs is null: playlist, then service, then OFF.
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedMode = prefs.getString("PLAYLIST_MODE", defaultMode);
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaybackState() {
        if (this.layoutManager == null) return;
        // No completely visible row (-1) is stored as 0.
        int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == -1) {
            firstIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstIndex);
                if (this.playlist != null) {
                    // The playback state is stored by enum name together with the current index.
                    prefsEditor.putString("playerState", this.playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                prefsEditor.commit();
            }
        }
    }

    private void setTitleText(String title) {
        // statusText is kept even when no title view exists, so it can be saved and shown later.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int selIndex) {
        AudioItem selItem = null;

        // The local index is set even when no item is found, so the list highlight follows the
        // selection.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(selIndex);

        // The item is read through the adapter. Without an adapter or item, or without a bound
        // service, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
            selItem = (AudioItem)adapter.getItem(selIndex);

        if (selItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);

                // The play intent carries the index; the same intent is reused for bindService
                // below when not yet bound.
                Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
                intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", selIndex);
                startService(intent);
                // Nulling the title view makes the next updateSeekBar refresh the title from the
                // service.
                this.titleView = null;
                // If already bound, the seek bar is refreshed now; otherwise onServiceConnected
                // refreshes it.
                if (this.serviceBound == false) {
                    this.serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // The refresh item's action view becomes the refresh_progress layout.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.showProgressAction = false;
        } else {
            // Started once the refresh menu item exists
            this.showProgressAction = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // A null action view brings back the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.showProgressAction = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the cached view.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean isActive = isPlaylistActive();
            // The bar is enabled only when the service holds this playlist; otherwise it stays
            // disabled.
            if ((this.audioService != null) && isActive) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int totalTime = this.audioService.getDuration();
                    // Max is the duration, so progress values are in the same units that
                    // getPosition and seekTo use.
                    this.seekBar.setMax(totalTime);

                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }

                    int time = this.audioService.getPosition();
                    String timeString;
                    // A position of -1 is shown as 0 and "0:00".
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    time = this.audioService.getDuration();
                    if (time != -1) {
                        timeString = TimeFormatter.format(time);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // The progress updater is scheduled only while playing; it reschedules itself
                    // every 1000 ms.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean isFromUser)
                    {
                        String timeString;
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag whenever a service exists.
                        if (isFromUser && Audio335418.this.audioService != null) {
                            if (isPlaylistActive()) {
                                Audio335418.this.audioService.seekTo(progress);
                            }
                            timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The play and pause buttons follow the current playing state each time the bar is
                // refreshed.
                updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlaylistActive() {
        // Active means a bound service whose playlist matches this one; without either, the result
        // is false.
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.matches(this.audioService.getPlaylist());
        }
        return result;
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    private void setupToast() {
        // The toast is created once with empty text and reused by showToast.
        if (this.toast == null) {
            String text = "";
            this.toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
    }

    private void showToast(String text) {
        // An empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            setupToast();
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinkerAndShowTime() {
        // The label is made visible again because the blinker may have left it invisible. This
        // happens only once the view has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //------------------------------------------------------------------------------
    // Service callbacks
    //------------------------------------------------------------------------------
    /**
     * Defines callbacks for the service binding, passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef and the bound flag is set
            // before any UI work.
            Audio335418.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio335418.this.serviceBound = true;

            updateSeekBar();

            // A paused service starts the blinker at once.
            if (Audio335418.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (Audio335418.this.playlist != null && Audio335418.this.audioService != null) {
                Playlist servicePlaylist = Audio335418.this.audioService.getPlaylist();
                // If the service has a non-empty playlist that matches ours, the activity takes
                // over the service's instance so both share one object. If the service has no
                // playlist or an empty one, it is given ours. A different one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean matchesPlaylist = Audio335418.this.playlist.matches(servicePlaylist);
                    if (matchesPlaylist) {
                        Audio335418.this.playlist = servicePlaylist;
                        Audio335418.this.audioService.startIndex = 0;
                        Audio335418.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Audio335418.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio335418.this.audioService.setPlaylist(Audio335418.this.playlist);
                    Audio335418.this.audioService.startIndex = 0;
                    Audio335418.this.audioService.setAutoPlay(false);
                }

                // An auto-play request that arrived before the service was bound runs now.
                if (Audio335418.this.pendingRefresh) {
                    Audio335418.this.playTrack(0);
                    Audio335418.this.pendingRefresh = false;
                }
            }

            // Mode icons are drawn last, because loadShuffleMode and loadRepeatMode may fall back
            // to the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Audio335418.this.serviceBound = false;
        }
    };

    /**
     * Defines callbacks for the cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service opens this activity's cache file before the task reconciles row
            // states.
            Audio335418.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio335418.this.cacheServiceBound = true;
            Audio335418.this.cacheService.switchCache("Audio335418_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            Audio335418.this.cacheTask = new ItemCacheTask();
            Audio335418.this.cacheTask.activity = Audio335418.this;
            Audio335418.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceTask is cleared together with the bound flag.
            Audio335418.this.cacheServiceBound = false;
            Audio335418.this.serviceTask = null;
        }
    };

    //------------------------------------------------------------------------------
    // Runnables
    //------------------------------------------------------------------------------
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label; it does nothing until currentTimeView has been looked up.
            if (Audio335418.this.currentTimeView != null) {
                int visibility = (Audio335418.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio335418.this.currentTimeView.setVisibility(visibility);
                Audio335418.this.blinkVisible = !Audio335418.this.blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue and keeps the bar and time label in step with the
     * player once per second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio335418.this.audioService != null && Audio335418.this.seekBar != null) {
                int time = Audio335418.this.audioService.getPosition();
                String timeString;
                // A position of -1 is passed to setProgress as is, and the label shows "0:00".
                if (time != -1) {
                    Audio335418.this.seekBar.setProgress(time);
                    timeString = TimeFormatter.format(time);
                } else {
                    Audio335418.this.seekBar.setProgress(time);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                // Rescheduling stops once the player is not playing, so no separate stop call is
                // needed.
                boolean isPlaying = Audio335418.this.audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(Audio335418.this.progressUpdater, 1000L);
                }
            }
        }
    };

    //------------------------------------------------------------------------------
    // Receivers
    //------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;

            // The attach check runs against the playlist held before this broadcast replaces it.
            // attachToService becomes false when there is no service, or when the service has a
            // non-null playlist that does not match.
            if ("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio335418.this.audioService == null
                    || Audio335418.this.audioService.getPlaylist() != null
                    && !Audio335418.this.audioService.getPlaylist().matches(Audio335418.this.playlist))
                {
                    attachToService = false;
                }
                // Saved modes are read before the new playlist is installed and are reapplied to
                // it.
                Playlist.RepeatMode repeatMode = Audio335418.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio335418.this.loadShuffleMode();
                // The loaded playlist is taken from the manager's static holder, not from the
                // intent.
                Playlist loaded = Audio335418_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio335418.this.playlist = loaded;
                    Audio335418.this.playlist.repeatMode = repeatMode;
                    Audio335418.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service position is synced first, then the adapter and
                    // icons, then the playlist is saved back and attached to the service.
                    Audio335418.this.syncServicePlaylist(Audio335418.this.playlist);
                    Audio335418.this.refreshAdapter();
                    Audio335418.this.updateModeIcons();
                    Audio335418.this.savePlaylist();
                    if (attachToService) {
                        Audio335418.this.audioService.setPlaylist(Audio335418.this.playlist);
                        Audio335418.this.audioService.startIndex = 0;
                    }
                    Audio335418.this.updateSeekBar();
                    // A paused service that holds this playlist starts the blinker again.
                    if (Audio335418.this.audioService != null && Audio335418.this.isPlaylistActive()
                        && Audio335418.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        Audio335418.this.startBlinker();
                    }
                }
                return;
            }

            // No usable saved playlist, so the resources are expanded instead.
            if ("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio335418.this.expandPlaylist();
                return;
            }

            // Same steps as a load, except no save, because the manager saves after expanding; the
            // spinner is stopped even when no playlist was returned.
            if ("lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio335418.this.audioService == null
                    || Audio335418.this.audioService.getPlaylist() != null
                    && !Audio335418.this.audioService.getPlaylist().matches(Audio335418.this.playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio335418.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio335418.this.loadShuffleMode();
                Playlist expanded = Audio335418_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio335418.this.playlist = expanded;
                    Audio335418.this.playlist.repeatMode = repeatMode;
                    Audio335418.this.playlist.shuffleMode = shuffleMode;
                    Audio335418.this.syncServicePlaylist(Audio335418.this.playlist);
                    Audio335418.this.refreshAdapter();
                    Audio335418.this.updateModeIcons();
                    if (attachToService) {
                        Audio335418.this.audioService.setPlaylist(Audio335418.this.playlist);
                        Audio335418.this.audioService.startIndex = 0;
                    }
                }
                Audio335418.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach the status switch; SAVED needs no UI change.
            if (!"lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "lanlabex.psalms.app.Audio335418.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status is an enum name and is parsed with valueOf, which throws on an
                    // unknown name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // An expand error stops the spinner; load and save errors change nothing
                        // here.
                        case ERROR_EXPANDING:
                            Audio335418.this.stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback leaves this screen alone.
            if (!Audio335418.this.isPlaylistActive()) {
                return;
            }

            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name; valueOf throws on a null or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio335418.this.audioService != null) {
                            Audio335418.this.setTitleText(Audio335418.this.audioService.getNowPlayingText());
                        }
                        Audio335418.this.updatePlayButtons(true);
                        Audio335418.this.stopBlinkerAndShowTime();
                        if (Audio335418.this.seekBar != null) {
                            Audio335418.this.seekBar.setProgress(0);
                        }
                        Audio335418.this.setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and buttons, and clears the title unless it is the
                    // no_track text.
                    case Stopped:
                        Audio335418.this.resetSeekBar();
                        Audio335418.this.updatePlayButtons(false);
                        Audio335418.this.stopBlinkerAndShowTime();
                        if (Audio335418.this.statusText != null
                            && !Audio335418.this.statusText.equals(Audio335418.this.getString(R.string.no_track)))
                        {
                            Audio335418.this.setTitleText("");
                        }
                        break;

                    // Playing refreshes the whole bar, which also restarts the one-second progress
                    // updater.
                    case Playing:
                        Audio335418.this.updateSeekBar();
                        Audio335418.this.updatePlayButtons(true);
                        Audio335418.this.stopBlinkerAndShowTime();
                        break;

                    // Paused shows the play button and makes the time label blink.
                    case Paused:
                        Audio335418.this.updatePlayButtons(false);
                        Audio335418.this.startBlinker();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so row states follow playback.
                RecyclerView.Adapter adapter = Audio335418.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio335418.this.seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as position 0.
                    int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    Audio335418.this.seekBar.setProgress(position);
                    Audio335418.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while stopped
                // unless the title is already the no_track text.
                if (text != null && text.length() != 0) {
                    if (Audio335418.this.audioService != null
                        && Audio335418.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && Audio335418.this.statusText != null
                        && !Audio335418.this.statusText.equals(Audio335418.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else {
                    text = Audio335418.this.getString(R.string.no_track);
                }
                Audio335418.this.setTitleText(text);
                return;
            }

            // Only ERROR shows its message in the title; TRACK_CHANGED makes no change here.
            if (!"lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)
                && "lanlabex.psalms.app.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio335418.this.setTitleText(errorMessage);
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // Tasks
    //------------------------------------------------------------------------------
    /**
     * Brings the cache state of every playlist track in line with the player and the stored files.
     */
    final class ItemCacheTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The background work reads this activity's
         * fields through it.
         */
        Audio335418 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without a playlist and a bound cache service; the result is
            // then false.
            if (playlist != null && activity.cacheService != null) {
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean storageWritable = CacheSettings.isStorageWritable();
                if (activity.audioService != null) {
                    boolean active = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // The loop stops early once the task is cancelled.
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked downloaded loses that mark when storage is
                                // unreadable or its cached file is missing.
                                if (cacheItem.downloaded && !(storageReadable && activity.isCached(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is resumed only on writable storage and only
                                // for downloadable, non-live items; resuming does not count as a
                                // change.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!active || !isCurrent))
                                {
                                    // A row still shown as playing or streaming but no longer
                                    // current is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded marks are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                && !(storageReadable && activity.isCached(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any row changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
