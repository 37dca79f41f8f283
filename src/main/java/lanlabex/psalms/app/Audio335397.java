/*
 * Runs a screen that lists one audio playlist, controls a bound playback service and a bound cache
 * service, and mirrors their state in a seek bar, time labels and the play/pause, shuffle and
 * repeat controls. onCreate either builds the playlist from resource arrays or asks a playlist
 * manager service to load or expand it; that answer comes back as broadcasts to
 * PlaylistManagerReceiver, which puts the list in the adapter and the service. onStart binds both
 * services and registers three receivers, and onStop undoes all of it. Track actions from the
 * menus (play, share, track info, sounds) all work on the shared playlist, playerService and
 * cacheService fields.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * track-click and context-menu listener, because setupAdapter passes this three times. So every
 * row tap ends up in onTrackClick and every long-press in onCreateTrackContextMenu.
 */
public class Audio335397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Context-menu group ids. onCreateTrackContextMenu puts one of these in the group slot and the
     * track index in the item-id slot, and onContextItemSelected switches on the group to choose
     * the action. The literal request codes 1, 2 and 3 passed to the permission helpers line up
     * with the first three values here.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Both enqueue actions and the delete action send the track's uri to the cache service, by a
     * direct call when it is bound and otherwise through an intent that starts it.
     */
    private static final int CONTEXT_MENU_ENQUEUE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ENQUEUE_STREAM = 12;
    private static final int CONTEXT_MENU_DELETE_CACHED = 13;

    /**
     * Pause, stop and restart only act when the chosen row is the current track of the list the
     * service is playing; play works on any row.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYLIST = 16;
    private static final int CONTEXT_MENU_STOP_PLAYLIST = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_IF_NOT_PLAYING = 19;

    /**
     * Ids for the managed dialogs, which are built in onCreateDialog and filled in
     * onPrepareDialog. They are a separate namespace from the menu ids, so the value 2 shared with
     * CONTEXT_MENU_SET_NOTIFICATION_SOUND does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * Static, so it is shared by every instance. isParentReachable asks it whether up-navigation
     * to the parent screen is possible.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

	// The play mode read from preferences when the activity starts.
	private PlayerType playMode = PlayerType.STREAM;

    // Toast used by showToast (a single one we reuse to avoid a long queue of messages)
    private Toast toast = null;

    /**
     * Tint colours for the player controls. applyThemeColors overwrites both from the toolbar
     * theme or swatch. The shuffle and repeat icons use accentColor for an active mode and
     * iconColor for an inactive one.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceStarting is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. This way onStart does not bind twice while a connection is pending,
     * and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Ringtones
    private boolean ringtoneAllowed = true;
    /**
     * Each flag controls both whether its context-menu entry is added and whether the selection is
     * acted on, so clearing one hides and disables that action together.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Shares a track from its context menu; shareMenuShown separately controls the toolbar share
     * item.
     */
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar with
     * an icon or removed from the menu.
     */
    private boolean shareMenuShown = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * The activity's copy of the playlist. When the player connection finds a matching service
     * playlist it replaces this field with the service's object. After that both point at one
     * instance, so index and state changes made through either side are seen by the other.
     */
    private Playlist playlist;
    /**
     * Set when the player binding connects and cleared in onDestroy. It is null until the first
     * connection, which is why every use null-checks it.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;

    /**
     * The last text passed to setTrackTitle, saved and restored with the instance. The Stopped
     * state and the now-playing handler compare it with the no_track string to decide whether the
     * title line should be blanked.
     */
    private String statusText;

    // Audio Service broadcast receiver (from audio player/player service)
    private AudioServiceReceiver audioServiceReceiver;

    // Set Ringtone broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist Manager broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Task used to manage the playlist cache when the playlist changes
    private PlaylistCacheTask cacheTask;

    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /* Bad stream information only needs to be downloaded once for each track. To distinquish new
       tracks from old ones, we cache bad or failed page download info, and compare it to the
       track's unique filename.
    */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It chooses between the manager path and building the list inline in onCreate, and decides
     * whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next player connection or setupAdapter call starts track 0 and then clears the
     * flag. onCreate resets it on every start.
     */
    private boolean pendingRefresh;

    private boolean retainingConfig;

    /**
     * True while the track-info dialog is up. It is saved with the instance so onPrepareDialog can
     * refill the dialog after recreation. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private CacheLoadTask trackInfoLoader;

    /**
     * Created while the activity is constructed, so it is tied to the UI thread's looper.
     * Callbacks use it to create, remove and show dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils.getAppNameResId, and both
     * share paths pass it back to AppUtils.getAppName for the fallback text.
     */
    private int themeColorMode = -1;
    /**
     * These carry the request code (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the permission dialogs and the system callbacks. -1 in either field means nothing is
     * pending; the flow resets both once it completes or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Looked up lazily. updatePlayPauseButtons shows exactly one of the two, and shows pause only
     * while the service is playing this screen's list.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * updateSeekBar looks this up again and onStop sets it to null. Broadcast handling after
	 * onStop finds null and skips the bar until the next onStart.
	 */
	private SeekBar seekBar;

    /**
     * The setters cache these views on first use. trackTitleView is also cleared by playTrackAt
     * and onStop, and updateSeekBar treats a null trackTitleView as the signal to refresh the
     * title from the service.
     */
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

    /**
     * The visibility the blinker applies next. It flips on every tick, which makes the paused time
     * label alternate between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * refreshMenuItem exists only once the options menu has been created. refreshInProgress
     * records a spinner request that arrived before the item existed, so that onCreateOptionsMenu
     * can replay it. refreshNeeded decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    /**
     * Runs when the playback service binds. If the service already holds a non-empty playlist that
     * matches, the activity adopts the service's instance. If the service holds no playlist, or an
     * empty one, the activity hands over its own. A non-empty service list that does not match is
     * left alone, and the screen then treats its own list as inactive.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Casts the binder to ServiceBinder and reads the service out of its serviceRef; a
            // binder of any other type would throw ClassCastException here.
            playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused when the connection arrives gets the blinking time
            // label at once, just as the Paused broadcast branch does.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && playerService != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                // An empty service playlist is treated like a missing one, so it gets replaced by
                // the activity's list below.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex and autoplay are reset at every hand-over in this class, so
                        // the service starts playback only on an explicit play intent.
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }

                // A refresh that was requested before the service connected starts the first track
                // now, and only once.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Once the service is connected, getShuffleMode and getRepeatMode can fall back to it,
            // so the icons are redrawn here.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It selects this screen's cache data file before anything
     * reads cache entries, because the PlaylistCacheTask started right after queries the service
     * for every track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio335397_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio335397.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // trackInfoLoader is dropped together with the binding it came from.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    // Alternates between showing and hiding the current time while paused
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that arrive before setCurrentTimeText has first found the label do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Polls the service once a second while it plays. Each run writes the position to the bar and
	 * the label, then posts itself again only if still playing. The loop therefore ends by itself
	 * on pause or stop, and updateSeekBar or the next tick starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int pos = playerService.getPosition();
                // -1 is the service's "no position" value. The bar is still given -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling on the bar's own message queue ties the loop to the bar; once
                // onStop sets seekBar to null, a later run stops at the null check above.
                if (playerService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Audio335397_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
		return "Audio";
    }

    @Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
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
	public String []getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the event name by lower-casing the activity type, giving audio_event.
     */
    private static String sendPlaybackAnalytics()
    {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Registered in onStart for the two result actions that SetRingtoneService broadcasts, success
	 * and error.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Copies the player service's broadcasts into the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist matches this screen's, so a
            // list started from another screen never drives this UI.
            if (!isPlaylistActive())
            {
                return;
            }

			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action))
			{
                final String stateStr = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

                // The state extra is the name of a PlaybackState constant. valueOf throws if the
                // extra is null or is not such a name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                // A new track is starting. The handler shows its text and the pause button, stops
                // any blink left over from a pause, and zeroes the position before the first
                // position update arrives.
                case Preparing:
                    if (playerService != null)
                    {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // seekBar may have been cleared by onStop or never fetched, so the Stopped branch
                // looks it up again itself.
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
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked only when the status line holds something other than
                    // no_track. A "no track" message, or an empty one, therefore stays as it is
                    // after a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Only pausing starts the blink; Preparing, Stopped and Playing all stop it and
                // make the label visible again.
                case Paused:
                    // Alternate between showing/hiding the track position text
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn on every state change so the row styling can follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
			else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar and the text showing the current time follow the service's position.
                if (seekBar != null)
                {
                    // A missing extra moves the bar and the label to 0.
                    int seekPosition = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The service determines the "Now playing" text.
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Keep the status message rather than the track text while stopped.
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title line and, through setTrackTitle, the
                // saved statusText; a missing message changes nothing.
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A color of -1 means there is no swatch, so the layout's background is kept. The text colour
     * is applied in both cases, and -1 there means it is taken from the theme.
     */
    @Override
	protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null)
            {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Picks accentColor from textColor, or from the toolbar theme's primary colour when textColor
     * is -1. iconColor is then the theme's secondary text colour against that accent. If the theme
     * attribute is missing, accentColor keeps its earlier value and iconColor equals it. Finally
     * the method tints every control that exists in the layout.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                accentColor = textColor;
            }
        }
        else
        {
            accentColor = textColor;
        }
        // The icon colour starts equal to the accent, so the inactive and active states of the
        // shuffle and repeat icons look the same when no theme overrides it.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Builds the share text for one item. The title comes first, followed by whichever of artist,
     * album and year are non-empty, comma-separated in parentheses. For example, a title "Song",
     * no artist, album "Morning" and year "1999" give "Song (Morning, 1999)". The result is
     * wrapped in the listening_to string resource.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    s = title + " (";
                    if (haveArtist)
                    {
                        s += artist;
                        if (haveAlbum)
                        {
                            s += ", ";
                            s += album;
                        }
                        if (haveYear)
                        {
                            s += ", ";
                            s += year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        s += album;
                        if (haveYear)
                        {
                            s += ", ";
                            s += year;
                        }
                    }
                    else if (haveYear)
                    {
                        s += year;
                    }
                    s += ")";
                }
                else
                {
                    s = title;
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the location.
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
                // Without a title, only the uri is used; with neither, an empty string goes into
                // listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    s = item.uri;
                }
            }
        }

        // listening_to is a format string, and s fills its single argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Request storage permission, in case we need it. If we've already requested the permission,
     * the same callback is used.
     */
    private void requestRingtonePermission(int requestId, int type)
    {
        // Stored first because the rationale dialog and the system permission callback hand back
        // only the request code; the track index travels in pendingPermissionType.
        pendingPermissionRequest = requestId;
        pendingPermissionType = type;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the app's own dialog is shown first when the platform says a
        // rationale is due; otherwise the system prompt opens directly. Either way the result
        // reaches onRequestPermissionsResult with the same request code.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                        Audio335397.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
        }
        else
        {
            // The permission is already held, so the method acts at once. Codes 1, 2 and 3 select
            // ringtone, notification and alarm; for example, code 2 with index 5 sets track 5 as
            // the notification sound.
            switch (pendingPermissionRequest)
            {
            case 1:
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                break;
            }

            // Cleared after acting so that a later onActivityResult does not restart a flow that
            // is already finished.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Callback for permission request. If permission was granted, set the selected sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a grant for the first requested permission goes on to setAsRingtone. A denial, or
        // the empty result Android returns when the request is interrupted, only clears the
        // pending state.
        switch (requestCode)
        {
        case 1:
            {
                // The index comes from pendingPermissionType, because the system callback carries
                // only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending fields are cleared after every result, including codes handled by super.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. It shows a toast and stops at the first check that fails. Otherwise it hands the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // A live stream has no fixed file to install, so every sound type is refused
                    // for it, with the type's name in the toast.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone type is refused when the telephony service reports no phone
                    // radio; notification and alarm sounds are allowed on any device.
                    if (!isNotCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item goes in as a parcelable extra, and the folder goes with it so the
                    // service can resolve the item's relative path.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM; for example, TYPE_ALARM gives the alarm_sound string.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Check whether we are allowed to write settings (in order to set custom ringtones, etc).
     */
    private boolean canWriteSettings()
	{
		// Since Android 6.0 (M), writing system settings is a special permission the user grants
		// in Settings. Below that it is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
	}

    /**
     * Explains why settings access is needed. On OK it opens the system write-settings screen for
     * this package with request code 50. That screen returns no grant result, so onActivityResult
     * checks canWriteSettings again and continues with the storage step if it now passes.
     */
    private void requestWriteSettingsPermission(int requestId, int type)
    {
        pendingPermissionRequest = requestId;
        pendingPermissionType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri limits the settings screen to this app's own toggle.
                        intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen. Values that are still pending show the user came
        // back after choosing OK, so the flow resumes at the storage-permission stage.
        switch (requestCode)
        {
        case 50:
            {
                if (canWriteSettings())
                {
                    // Both values have to be set, because -1 in either means the flow was already
                    // cleared.
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // True when the device reports a telephony radio, or when telephony cannot be queried.
    private boolean isNotCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Handles the playlist manager's outcomes. LOADED and EXPANDED both take the manager's current
     * playlist, keep the user's repeat and shuffle choices on it, give it to the service and the
     * adapter, and refresh the icons. LOADED also saves the list back and restores the seek bar
     * and the paused blink. An expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. The service counts as in step
                // when it has no playlist or one matching the old activity list, and only then is
                // it given the new list afterwards.
                boolean serviceMatchesActivity = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));

                // Read before the swap because both getters can fall back to the current playlist;
                // the new list then takes the stored choices rather than whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio335397_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (serviceMatchesActivity)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (playerService != null && isPlaylistActive()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so a fresh one is built from the resource arrays;
                // success comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceMatchesActivity = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio335397_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceMatchesActivity)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                // The spinner is stopped whether or not the manager had a playlist to hand over.
                hideRefreshAction();
            }
            else if ("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The status extra is a PlaylistStatus constant name, and a value that is not
                    // one would make valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the service, carrying over the current track and state
     * when the service is already playing an equivalent playlist.
     */
    private void setPlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless both the service and the new list exist. If the service has no
        // playlist, the new one is handed over as it is.
        if (playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service list is not equal to the activity's current one, it must at
                // least match the new list, or nothing is handed over. The current track is then
                // carried over, either from the service list's current index or from a search for
                // the service's item. For example, if the service is on index 3 but that item is
                // now found at 5 in the new list, 5 becomes current.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service list's own index is trusted only when its item is the same as
                    // the service's current item. Otherwise the item is found in the new list, by
                    // indexOf first and by uri if that fails.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem serviceItem = playerService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a
                // playlist, even one equal to the activity's list.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * True only for a non-empty location whose cached copy exists at the path the cache service
     * maps it to. It is false while the cache service is not bound.
     */
    private boolean isCachedFileAvailable(String location)
    {
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getPath(location)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio335397_activity_title);

        // The controls are inflated from a ViewStub, and the stub is hidden if inflation returns
        // nothing.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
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

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relaying
        // itself out when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeColorMode == -1)
        {
            themeColorMode = AppUtils.getAppNameResId(this);
        }

        // True when track info is being shown or loaded from a previous instance
        boolean restoringTrackInfo;
        // A recreated instance gets back the dialog state, the refresh flags and the status line
        // that onSaveInstanceState stored.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                // A fetch that was in flight also counts as restoring track info. That changes the
                // max age of the playlist load below.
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is loaded through it and the answer
        // arrives by broadcast; refreshNeeded keeps the refresh item. A fixed playlist is built
        // here directly from the four resource arrays and shown at once.
        if (!Audio335397_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335397_track_types, R.array.Audio335397_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, on a normal start.
                // It is 0 when the track-info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder expandable = new Playlist.PlaylistBuilder(this);
                expandable.id = "Audio335397/playlist_813698_725917_335397";
                Playlist.PlaylistBuilder expanded = expandable.withResources(this, R.array.Audio335397_track_files, R.array.Audio335397_track_titles, R.array.Audio335397_track_descriptions, R.array.Audio335397_track_types);
                expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.owner = getClass().getName();
                playlist = expanded.build();

                setupAdapter();
            }
        }
        else
        {
            // The manager is still busy with an earlier request. Only a fresh start works out
            // expandability again; a recreated instance keeps its saved flags. If an expansion is
            // running, the spinner is requested and shown once the menu exists.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335397_track_types, R.array.Audio335397_track_files);
            }

            if (Audio335397_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent pmIntent = new Intent("lanlabex.psalms.app.Audio335397.PlaylistManager.action.LOAD", null, this, Audio335397_PlaylistManager.class);
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335397_playlist.json");
        // The max age is passed as a long extra in milliseconds, such as the 86,400,000 used for
        // one day.
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

	@Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each managed dialog; onPrepareDialog runs before every show and does the actual
        // work. The progress dialog is removed rather than dismissed after each fetch, so it is
        // built again, and its fetch started again, each time it is shown.
        switch (id)
        {
        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item,
                // so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

        case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill the dialog's fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later instance save
                                // records the dialog as closed.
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
        }

        return super.onCreateDialog(id);
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Showing the progress dialog starts the fetch for pendingTrackInfoItem. The info dialog
        // follows through showTrackInfo or the tag listener.
        switch (id)
        {
        case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // A live stream downloads its status page unless its uri equals lastBadHtml.
                    // In that case the dialog opens at once with empty metadata, showing only the
                    // title and description.
                    if (item.type.isLive())
                    {
                        if (isNewTrack(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback()
                            {
                                @Override
                                public void onError(String url, int code)
                                {
                                    // A location without a usable status page is not asked again.
                                    if (code == -1 || code == -3)
                                    {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onMetadata(TrackMetadata info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            // Kept in trackInfoTask so that cancelling the progress dialog or
                            // onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        // Assets are read through an AssetFileDescriptor and any other item
                        // through RemoteInfoTask; both report to this one listener.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // File tags fill artist, album and year. The title and
                                // description come from the playlist item.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // The asset's AssetFileDescriptor is opened here on the UI thread and then
                        // handed to the task.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist's folder when it has one. For
                                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (assetPath != null && !"".equals(assetPath))
                                {
                                    path = assetPath + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // A missing asset still ends in the info dialog, showing only the
                                // title and description. It is posted so that it runs after this
                                // prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is closed, posted so that it
                    // happens after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO:
            {
                // Fills the dialog from the trackInfo fields. Artist, album, year, the stream
                // details and the description each have a heading, a divider and a text. All three
                // are shown together when the value is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern repeats for each section, so an empty value
                    // never leaves a heading without text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout, when the restored
                            // trackInfoScrollY can actually be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml, meaning a location whose status page has
     * not failed before; null gives false.
     */
    private boolean isNewTrack(String location)
    {
        if (location != null)
        {
            if (!location.equals(lastBadHtml))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the order to the activity's playlist, and separately to the service's playlist,
     * shuffling where needed. It then stores the choice under PLAYLIST_MODE and shows a toast if a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist other;
        if (playerService != null)
        {
            other = playerService.getPlaylist();
        }
        else
        {
            other = null;
        }
        // The service list is shuffled on its own unless it already has the same order as the
        // activity's list.
        if (other != null)
        {
            other.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reshuffle the service playlist unless it already matches this one.
                if (playlist == null || !other.hasSameOrder(playlist))
                {
                    other.shuffle();
                }
            }
        }

        updateShuffleIcon(order);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes before returning; this preference is the first source
                // getShuffleMode reads.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shuffle on tints the icon with accentColor and keeps its drawable. Sequential, and any other
     * value, restore the plain drawable in iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode order)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            int color = 0;
            switch (order)
            {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat drawable in iconColor. One-track shows the repeat-one drawable and
     * all-tracks the repeat drawable, both in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            int color = 0;
            switch (mode)
            {
            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;

            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This filter is replaced by the accent filter right after the switch.
                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setter rather than by editing the
     * service's playlist. The choice is then stored under REPEAT_MODE and optionally shown in a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (playerService != null)
        {
            // Menu changes go through here as well as the button, so the service and the stored
            // preference stay in step whichever way the mode was changed.
            playerService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when the caller reports playing and the service's list matches this
     * screen's. For example, while another screen's list plays, this screen still shows Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if (isPlaying && isPlaylistActive())
        {
            showPause = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index as current. Then, only if the adapter has an item there and the service is
     * connected, it hands over the whole playlist and sends a play intent with the index. Starting
     * the service by intent keeps it running independently of the binding.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter must have an item at index; an index out of range only moves the current
        // index and plays nothing.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;
            // When the binding is gone, binding again reconnects, and onServiceConnected then
            // calls updateSeekBar itself, so it is skipped here.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls. It restores the
     * scroll position saved as listIndex, and, if a refresh is pending, starts track 0 when the
     * service is stopped, or paused on a different list.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335397));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(MODE_PRIVATE) is the activity's own file, separate from the named file in
        // getPreferences2 that holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A service that is playing, or paused on this same list, is left alone; the pending flag
        // is cleared either way.
        if (pendingRefresh && playlist != null && playerService != null)
        {
            boolean listsMatch = playlist.matches(playerService.getPlaylist());
            if (playerService.isStopped() || (playerService.isPaused() && !listsMatch))
            {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * A named file, so the repeat and shuffle choices are not tied to this activity's own
     * preferences file.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("lanlabex.psalms.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the repeat mode from preferences, falling back to the playlist or the service.
     * @return A valid playlist repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference is the first source, so the stored choice wins over the playlist's and
        // the service's values.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // OFF is the default when nothing is stored, so a successful read never leaves mode
            // null. A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (playerService != null)
                {
                    mode = playerService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Get the shuffle mode from preferences, falling back to the playlist or the service.
     * @return A valid playlist shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode order = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that isn't a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            order = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else
            {
                if (playerService != null)
                {
                    order = playerService.getShuffleMode();
                }
                else
                {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return order;
    }

    private void savePlaybackState()
    {
        // Remember the list position so it can be restored, start at 0.
        if (layoutManager != null)
        {
            // -1 is returned when no row is fully visible, for example with an empty list, and is
            // stored as 0. The playlist's state name and current index go into the same commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Gives the manager an empty, builder-made playlist carrying the id, the modes and the owner.
     * It then asks the manager to fill it from the four resource arrays and save it to the JSON
     * file. Completion arrives as PLAYLIST_EXPANDED, and the spinner is requested right away.
     */
    private void expandPlaylist()
    {
        Intent pmIntent = new Intent("lanlabex.psalms.app.Audio335397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335397_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio335397/playlist_813698_725917_335397";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // The playlist travels through the manager's static current-playlist slot rather than
        // inside the intent.
        Audio335397_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335397_track_files);
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335397_track_titles);
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335397_track_descriptions);
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335397_track_types);
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335397_playlist.json");
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);

        showRefreshAction();
    }

    /**
     * The check used throughout for "the service is playing this list": the service is connected,
     * the activity has a list, and the two match.
     */
    private boolean isPlaylistActive()
    {
        return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            boolean showToast = false;
            // Play hands the playlist to the service and resumes at the current index, or 0
            // without a playlist. Pause and stop only send service actions.
            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackAnalytics();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it holds this list. Otherwise
                // they move the local current index and redraw, or show a toast when there is no
                // playlist.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        showToast = true;
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        showToast = true;
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode order = getShuffleMode();
                // Shuffle is a two-way toggle based on the stored mode, with a toast for each
                // direction.
                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new mode
                // at each step.
                switch (repeatMode)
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

            }
            if (showToast)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices, such as -1 from a row with no position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);
        sendPlaybackAnalytics();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The action goes in the group id and the track index in the item id, and
        // onContextItemSelected decodes both. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
            if (ringtoneAllowed && isNotCellularPhone())
            {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable playlist, the method reacts to the manager's last stored
		// status. EXPANDED means the list is expanded again from the resources. SAVED means the
		// stored file is loaded again with the one-day max age.
		if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio335397_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

		// The in-flight item is saved so that onCreate can treat the fetch as restoring track
		// info.
		if (pendingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view and saved only while the dialog shows;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start, guarded by the starting and bound flags, which
        // onStop clears again.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent start = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            start.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(start, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheServiceStarting = true;
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so start/stop cycles stay balanced.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("lanlabex.psalms.app.Audio335397.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    private void setTrackTitle(String text)
    {
        // Records text as statusText even when the view cannot be found, so it is still saved and
        // restored with the instance.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Looks up the bar again and enables it only when the service is playing this list. With a
	 * track loaded, the maximum becomes the duration, the position, labels and title are synced,
	 * and the once-a-second updater starts if playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
            if (playerService != null && isPlaylistActive())
			{
                seekBar.setEnabled(true);

				if (playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());
					// A null trackTitleView marks a title that needs refreshing; playTrackAt and
					// onStop clear it.
					if (trackTitleView == null)
                    {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();
                    String currentPositionStr;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentPositionStr = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentPositionStr = "0:00";
                    }
                    setCurrentTimeText(currentPositionStr);

					int total = playerService.getDuration();
					// A duration of -1 is shown as 0:00, the same as a missing position.
					String totalTimeStr = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(totalTimeStr);

                    if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new change listener is installed on each call. A user drag seeks the service
				// only while the list is still active, but always updates the label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && playerService != null)
                        {
                            if (isPlaylistActive())
                            {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(playerService.isPlaying());
			}
			else
            {
                seekBar.setEnabled(false);
            }
		}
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

    private void savePlaylist()
    {
        Intent pmIntent = new Intent("lanlabex.psalms.app.Audio335397.PlaylistManager.action.SAVE", null, this, Audio335397_PlaylistManager.class);
        pmIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335397_playlist.json");

        // The playlist goes to the manager through its static current-playlist slot; only the file
        // name travels in the intent.
        Audio335397_PlaylistManager.setCurrentPlaylist(playlist);

        startService(pmIntent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
	protected void onPause()
	{
		super.onPause();

        // The scroll position and the playlist's state are stored on every pause, so setupAdapter
        // can restore the list position later.
        savePlaybackState();

        retainingConfig = false;
	}

    @Override
	protected void onStop()
	{
		super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio335397_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache task is cancelled before unbinding, because its loop reads cacheService.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinding is also needed when the service is only starting, because bindService has
		// already been called.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
            serviceStarting = false;
		}
        if (cacheServiceBound || cacheServiceStarting)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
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

        // The cached views are dropped, so broadcasts or ticks that arrive later find nothing to
        // update.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Any track-info fetch still running is cancelled, and the blinker is stopped, as the
        // activity is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackContextMenu. -1 means the item isn't
        // from this menu.
        int index = item.getItemId();
        // The item id is checked before the group.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info opens the progress dialog, and onPrepareDialog then starts the fetch for
        // pendingTrackInfoItem.
        if (groupId == CONTEXT_MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null)
                {
                    infoItem.type.isLive();
                    pendingTrackInfoItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
        // Each sound type first needs write-settings access. With it, the flow goes straight to
        // the storage step; without it, the flow goes through the settings screen and
        // onActivityResult. The request code (1, 2, 3) later selects the sound type and the index
        // selects the track.
        case CONTEXT_MENU_SET_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            return true;

        case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            return true;

        case CONTEXT_MENU_SET_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            return true;

        // Shares the item's now-playing text as plain text through the system chooser flow of
        // ACTION_SEND.
        case CONTEXT_MENU_SHARE:
            {
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            String s = getNowPlayingText(item1);
                            // An empty text is replaced by the listening_to string filled with the
                            // app name.
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorMode));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            startActivity(sendIntent);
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
            }
            return true;

        // Only downloadable, non-live items are queued. With a bound cache service the call is
        // direct; otherwise a DOWNLOAD intent starts the service with the uri and an autoplay
        // flag.
        case CONTEXT_MENU_ENQUEUE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem enqueueItem = playlist.getItem(index);
                    if (enqueueItem != null && enqueueItem.isDownloadable() && !enqueueItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(enqueueItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", enqueueItem.uri);
                            intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        sendPlaybackAnalytics();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;

        case CONTEXT_MENU_ENQUEUE_STREAM:
            {
                if (playlist != null)
                {
                    AudioItem enqueueItem = playlist.getItem(index);
                    // This is the same check as the download entry. The direct path returns at
                    // once, and the intent path passes autoplay false.
                    if (enqueueItem != null && enqueueItem.isDownloadable() && !enqueueItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(enqueueItem.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", enqueueItem.uri);
                        intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;

        // Needs both a playlist and a bound cache service; there is no intent fallback here.
        case CONTEXT_MENU_DELETE_CACHED:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null)
                    {
                        cacheService.cancelDownload(deleteItem.uri);
                    }
                }
            }
            return true;

        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_PLAY_TRACK:
            {
                playTrackAt(index);
                sendPlaybackAnalytics();
                getActivityTitleForAnalytics();
            }
            return true;

        // Pause and stop reach the service only for the row that is the current track of the list
        // the service is playing.
        case CONTEXT_MENU_PAUSE_PLAYLIST:
            {
                if (playerService != null && playlist != null)
                {
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
            }
            return true;

        case CONTEXT_MENU_STOP_PLAYLIST:
            {
                if (playerService != null && playlist != null)
                {
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
            }
            return true;

        case CONTEXT_MENU_RESTART:
            {
                if (playerService != null && playlist != null)
                {
                    boolean changed = false;
                    // Restart seeks the playing track to 0 and resets its stored cache progress.
                    // For any other row only the stored progress is reset, which needs the cache
                    // service.
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }

                    // Redraw rows even if we only changed the cache state
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;

        // The cached file is deleted directly when the cache service is bound; otherwise through a
        // DELETE intent carrying the uri.
        case CONTEXT_MENU_DELETE_IF_NOT_PLAYING:
            {
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(deleteItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with an icon or removed.
        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set, and is then captured, replaying
        // a spinner request that arrived before the menu existed.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void showRefreshAction()
    {
        // Shows the spinner in the refresh item if it exists. Otherwise the request is recorded in
        // refreshInProgress for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Clears both the action view and any request waiting to be replayed.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // An item has been selected from the Options Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Only handled items return true here; the rest fall through to the base class.
		boolean handled = false;

        switch (item.getItemId())
        {
		// This entry always just reports that there is no current track.
		case R.id.goto_current_track:
			{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so setupAdapter can put it
            // back.
            savePlaybackState();
            expandPlaylist();
            sendPlaybackAnalytics();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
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

        // Prefers what the service is playing: its now-playing text unless it is empty or
        // no_track, plus the uri for a remote item. Without a service track, the activity's
        // current item is used. If all of this yields nothing, the app name fills the listening_to
        // string.
        case R.id.share:
            {
                String nowPlayingText = "";
                if (playerService != null && playerService.hasTrack())
                {
                    String songName = playerService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, songName);
                    }
                    AudioItem serviceItem = playerService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += serviceItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(item1);
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorMode));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

        // The shuffle items leave handled false, so the base class sees them too.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (playerService != null)
            {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            break;
		}

		// The base class is asked only for items this switch did not mark as handled.
		if (handled)
		{
			return true;
		}

        else if (super.onOptionsItemSelected(item))
		{
			return true;
		}

        return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Check shuffle even if it wasn't created
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item that matches the stored shuffle and repeat modes each time the
        // menu opens. OFF, and any repeat mode not listed, check repeat_mode_off.
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode order = getShuffleMode();
                int menuId = order == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Check repeat even if it wasn't created
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // The menu id starts as repeat_mode_off and is changed only for the two active
                // modes.
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Display a permission request AlertDialog to the user.
     *
     * @param promptResID The message to display.
     * @param listener A listener to handle the OK and Cancel buttons.
     * @param cancelListener A listener called when the dialog is cancelled.
     */
    private void showPermissionDialog(String promptResID, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing without a button calls cancelListener.
        new AlertDialog.Builder(this).setMessage(promptResID).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. Otherwise the single reused toast gets the new text.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch, then, on the handler's thread, replaces the progress dialog with
     * the info dialog. A null or empty() result shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        // Cleared on the calling thread before the post, so a cancel that arrives in between finds
        // no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Dialogs must be changed on the UI thread, and this method is also called from
            // download callbacks, so all dialog work is posted.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String descriptionText;
                    // For stream details, the stream title goes under the item title after a blank
                    // line. A non-zero status reads as online.
                    if (result != null && result != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: status, current and unique listeners, peak, max and bitrate,
                        // each formatted by its own string resource.
                        descriptionText =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        descriptionText = "";
                    }

                    // The stream details go into their own section, and artist, album and year are
                    // blanked so the file-tag sections stay hidden.
                    trackInfoShoutcast = descriptionText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Runs off the UI thread over every track and brings the cache service's records in line with
     * the files and the player. onPostExecute redraws the list only when the Boolean result says a
     * flag or state was changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute. The background thread reads the activity's
         * fields through it directly.
         */
        Audio335397 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.cacheService != null)
            {
                // Storage readability is checked once, before the loop; when storage is
                // unreadable, every downloaded flag that is checked gets cleared.
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean resumeQueued = CacheSettings.isStorageWritable();
                if (activity.playerService != null)
                {
                    boolean isPlaylistActive = activityPlaylist.matches(activity.playerService.getPlaylist());
                    // When this list is not the service's, no row should count as the service
                    // item, so every row is compared with an empty item instead.
                    AudioItem serviceItem = isPlaylistActive ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activityPlaylist.size();
                    changed = false;
                    // isCancelled is checked for each track, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.contains(fileName))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A record that says downloaded but whose file cannot be read, for
                                // example a deleted file, is marked not downloaded.
                                if (cacheItem.downloaded && !(storageReadable && activity.isCachedFileAvailable(fileName)))
                                {
                                    activity.cacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                                CacheItem.CacheState previousState = cacheItem.state;
                                // Queued downloads resume only when storage is writable, and only
                                // for downloadable, non-live items; resuming does not count as a
                                // change.
                                if (resumeQueued && previousState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((previousState == CacheItem.CacheState.PLAYING
                                        || previousState == CacheItem.CacheState.STREAMING) && (!isPlaylistActive || !isServiceItem))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this list is set to STOPPED.
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            if (isPlaylistActive && isServiceItem)
                            {
                                if (activity.playerService.isPlaying())
                                {
                                    if (activity.playerService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.playerService.isPaused())
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player, only the downloaded flags are checked.
                    int trackCount = activityPlaylist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            if (activity.cacheService.contains(fileName)
                                    && activity.cacheService.getItem(fileName).downloaded
                                    && !(storageReadable && activity.isCachedFileAvailable(fileName)))
                            {
                                activity.cacheService.setDownloaded(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean)result;
            // The redraw is skipped after cancellation or when nothing changed; the cast unboxes
            // the Boolean returned by doInBackground.
            if (!isCancelled() && refreshList && activity.recyclerView != null)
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
