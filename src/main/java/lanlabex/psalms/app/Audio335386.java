/*
 * Runs a screen that lists a fixed set of audio tracks and plays them through a bound
 * AudioService, mirroring that service's state in a seek bar, play and pause buttons and a title
 * line. onCreate either builds the playlist straight from resource arrays, or asks
 * Audio335386_PlaylistManager to load or expand a saved copy; that answer comes back as a
 * broadcast to PlaylistManagerReceiver. onStart binds the playback and cache services and
 * registers three receivers, and onStop releases all of them and saves the playlist file. The
 * playlist field is shared with the service, the list adapter and CacheSyncTask, which reconciles
 * per-track cache states off the main thread once the cache service connects. Ringtone,
 * notification and alarm actions pass through a write-settings screen and then a storage
 * permission request, with pendingRequestCode and pendingTrackIndex carrying the choice between
 * those steps.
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

import lanlabex.psalms.app.Playlist.RepeatMode;
import lanlabex.psalms.app.Playlist.ShuffleMode;

/**
 * <h1>Audio335386</h1>
 */
public class Audio335386 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.TrackClickListener,
                                  PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    private static boolean sShowIntro = true;

    /**
     * Last text put on the title line, kept even when the view is missing. It is saved and
     * restored as "StatusText", and is compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Palette colour from the last non -1 toolbar swatch, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means no theme color yet; onCreate fills it from AppUtils.getAppNameResId. It is later
     * passed to AppUtils.getAppName for the share text.
     */
    int themeColor = -1;
    /**
     * Request code of the ringtone flow that is waiting for a permission answer: 1 ringtone, 2
     * notification sound, 3 alarm sound, -1 for none. It is set together with pendingTrackIndex,
     * and every path that ends the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track that the pending ringtone flow applies to, or -1;
     * onRequestPermissionsResult reads it once the user answers.
     */
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is null while unregistered; onStart registers one only when its field is
     * null, and onStop unregisters it and nulls the field, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A single Toast is created lazily and then reused, with its text replaced on each showToast
     * call, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because user actions can arrive before the bind completes.
     */
    private AudioService audioService;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Toggled on every tick of the blinker so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the share action flag does the same for the toolbar
     * share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBlinker blinker;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * The active and inactive icon colours are replaced by applyThemeColors, which onCreate calls
     * before any icon is drawn.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved across
     * recreation, and in onCreate it forces a fresh playlist load instead of accepting a saved
     * copy.
     */
    boolean showingTrackInfo;
    /**
     * Created with the activity on the main thread, so the Runnables posted by showTrackInfo and
     * onPrepareDialog run there even when their caller is a background task's callback.
     */
    private final Handler handler = new Handler();

    /**
     * The trackInfo fields hold the text of the info dialog. They are filled just before
     * showDialog(2), read in onPrepareDialog, and saved in onSaveInstanceState so the dialog can
     * be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate ask for a fresh playlist.
     */
    AudioItem pendingTrackItem;
    /**
     * Whether the track resources need expanding through the playlist manager. When true, the
     * playlist is loaded or expanded asynchronously and written back to file in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupRecyclerView or service connection starts playback at track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Refresh action item, or null before the menu exists or when the menu was built without it;
     * show and hide of the progress spinner both check it.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    /**
     * Only ever cleared, in the cache service disconnect callback.
     */
    private CacheLoadTask backgroundTask;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;

    /**
     * Volatile because the stream info task's error callback writes it while the main thread reads
     * it in isNewBadHtml. It holds the URI that last failed with code -1 or -3, so that URI is not
     * queried again.
     */
    volatile String lastBad7Html;
    /**
     * Current track info fetch; cancelling the progress dialog or destroying the activity cancels
     * it and sets it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Whether the refresh action stays in the options menu. It is true when the playlist is
     * expandable, and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Set when a spinner was requested before the menu existed, so onCreateOptionsMenu can start
     * it once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Body of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    // Keeps the seek bar and current time in step with the service while playing
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position to the seek bar and time text, then reposts itself
        // after 1000 ms only while the service still plays, so the loop ends by itself after pause
        // or stop.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet; the time text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * <h1>BroadcastReceiver.AudioServiceReceiver</h1>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts about another playlist's playback are dropped, so this screen only
            // reflects the tracks it lists.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    case Preparing:

                        // While a track prepares, the title comes from the service, the pause
                        // button shows, the time text blinks, and progress restarts from zero.
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        // updateSeekBar reads duration and position from the service and restarts
                        // the one-second progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:

                        // On pause the blinker stops so the time text stays still.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    case Stopped:

                        // onStop nulls seekBar, so it may have to be found again here.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows a track name; the no_track
                        // message is left on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows show each track's play state, so the whole list redraws on every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek positions arrive in the same units as getPosition and are shown both on
                    // the bar and as formatted time.
                    int seekPosition = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is replaced by an empty
                // title when the service is stopped and the title shows a track name. For example,
                // a stopped service that sends "Track 3" while the title reads "Track 2" leaves
                // the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                // The error text takes the title line's place; a missing message leaves the title
                // as it was.
                String message = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * <h1>BroadcastReceiver.SetRingtoneReceiver</h1>
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    /**
     * <h1>BroadcastReceiver.PlaylistManagerReceiver</h1>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Audio335386_PlaylistManager has returned a previously saved playlist,
                // which replaces the current one.

                boolean existingService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The user's repeat and shuffle choices are read from preferences first and
                // applied to the loaded list, so the modes stored in the file are ignored.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode order = getShuffleMode();
                Playlist loadedPlaylist = Audio335386_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    // The service's current track and playback state are carried into the new list
                    // before the rows are bound, so the row that is playing shows as current.
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to file with the modes applied.
                    savePlaylistFile();
                    if (existingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Paused playback of this list stops the blinker that a state broadcast may
                    // have started.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }

            }
            else if ("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved copy exists, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, without writing back, because the expand request
                // already asked the manager to save afterwards.
                boolean existingService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode order = getShuffleMode();
                Playlist expandedPlaylist = Audio335386_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (existingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                hideRefreshAction();
            }
            else if ("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only a failed expansion affects this screen: it stops the refresh spinner.
                    // Save and load errors are ignored. valueOf throws if the status names no
                    // constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * <h1>BroadcastReceiver.AudioCacheServiceReceiver</h1>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * <h1>Cache Sync Task</h1>
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads every field through it.
         */
        Audio335386 activity;

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... ignored) {

            // The playlist reference is read once, so a list swapped in while the task runs is not
            // looked at.
            Playlist playlist = activity.playlist;
            boolean syncNeeded = false;
            if (playlist != null && activity.cacheService != null) {

                // Storage state is read once for the whole pass. A writable store is what lets
                // queued downloads start.
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean autoDownloadEnabled = CacheSettings.isStorageWritable();
                if (activity.audioService != null) {

                    // When the service plays a different list, AudioItem.empty() is compared
                    // against instead of the service's current item.
                    boolean samePlaylist = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {

                        // Checked per item so the cancel in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // downloaded
                                if (cacheItem.downloaded && (!storageReadable || !isCachedFile(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    syncNeeded = true;
                                }
                                // download
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only with writable storage, and
                                // only when the item allows downloads and is not a live stream.
                                boolean queued = autoDownloadEnabled && state == CacheItem.CacheState.QUEUED;
                                if (queued) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // streaming or playing
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, untouched otherwise.
                            // This runs whether or not the cache already held the URI.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    syncNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                }

                // Without the audio service only the downloaded flags are checked
                else {

                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // delete
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && (!storageReadable || !isCachedFile(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the raw AsyncTask works with Object; onPostExecute unboxes it.
            return new Boolean(syncNeeded);
        }

        @Override
        protected void onCancelled() {
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {

            // Runs on the main thread, and redraws the rows only when the pass changed something
            // and the task was not cancelled.
            boolean syncNeeded = ((Boolean)result).booleanValue();
            if (!isCancelled()) {

                if (syncNeeded) {

                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * <h1>Check for a cached file</h1>
     *
     * @param activity Audio335386
     * @param uri String
     * @return true if the cache service has a file for the URI
     */
    static boolean isCachedFile(Audio335386 activity, String uri) {

        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // the cache service gives for it.
        return activity.cacheService != null && uri != null && uri.length() > 0 &&
                new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * <h1>Format track label for sharing</h1>
     *
     * @param item AudioItem
     * @return String
     */
    private String formatTrackLabel(AudioItem item) {

        // The label stays empty for a null item, or for an item with neither a title nor a URI.
        String trackLabel = "";

        if (item != null) {

            String title = item.title;
            boolean haveTitle = title != null && title.length() > 0;
            // The title leads, and album, artist and year follow in brackets, joined by ", " and
            // in that order, skipping empty parts. For example, title "Song", no album, artist
            // "Choir", year "2001" gives "Song (Choir, 2001)"; title "Song" with only album
            // "Hymns" gives "Song (Hymns)".
            if (haveTitle) {

                trackLabel = title;

                String albumTitle = item.album;
                String artistName = item.artist;
                String albumYear = item.year;
                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = albumYear != null && albumYear.length() > 0;

                // has album/artist/year, album/artist, album/year, artist/year, album, artist, year
                if (haveAlbum || haveArtist || haveYear) {

                    trackLabel += " (";
                    // has album/artist/year, album/artist, album/year, album
                    if (haveAlbum) {

                        trackLabel += albumTitle;

                        // has album/artist/year, album/artist
                        if (haveArtist) {

                            trackLabel += ", " + artistName;

                            // has album/artist/year
                            if (haveYear)
                                trackLabel += ", " + albumYear;
                        }

                        // has album/year
                        else if (haveYear)
                            trackLabel += ", " + albumYear;
                    }

                    // no album, has artist/year, artist or year
                    else {

                        // has artist/year
                        if (haveArtist) {

                            trackLabel += artistName;

                            // has artist/year
                            if (haveYear)
                                trackLabel += ", " + albumYear;
                        }

                        // has year only
                        else if (haveYear)
                            trackLabel += albumYear;
                    }

                    trackLabel += ")";
                }

                // Remote tracks get their URI after a space, so shared text points to the source.
                if (item.isRemote()) {

                    if (trackLabel.length() > 0)
                        trackLabel += " ";
                    trackLabel += item.uri;
                }
            }
            else {

                // Untitled items are labelled by their URI alone, without album, artist or year.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackLabel = item.uri;
            }
        }

        // The label is the argument of the listening_to format string, so the result carries that
        // string's fixed text around it.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * <h1>Get permission to set ringtone</h1>
     *
     * @param permissionRequestCode int permission
     * @param trackIndex int playlist item index
     */
    private void requestRingtonePermission(final int permissionRequestCode, final int trackIndex) {

        // Stored first, so the rationale dialog and onRequestPermissionsResult can learn which
        // sound type and track the request was for.
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the user first sees the explanation
            // dialog, and only OK leads to the system request. Otherwise the request goes out at
            // once.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {

                                switch (button) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, which is
                                        // the code stored above unless something reset it in
                                        // between.
                                        ActivityCompat.requestPermissions(Audio335386.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, ends the flow by
                                        // clearing both pending values.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
            }
        }
        else {
            // With permission already held, the ringtone is set at once. Codes 1, 2 and 3 map to
            // ringtone, notification and alarm; any other code only clears the pending values.
            switch (permissionRequestCode) {

                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * <h1>Load the playlist asynchronously</h1>
     */
    private void loadPlaylist(long maxAge) {

        // The manager service answers by broadcast: PLAYLIST_LOADED with a copy no older than
        // maxAge milliseconds, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent loadIntent = new Intent("lanlabex.psalms.app.Audio335386.PlaylistManager.action.LOAD", null, this,
                Audio335386_PlaylistManager.class);
        loadIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335386_playlist.json");
        loadIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Show a dialog with OK/Cancel buttons
     *
     * @param message text
     * @param okListener OK onClick
     * @param cancelListener Cancel onCancel
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener,
                                DialogInterface.OnCancelListener cancelListener) {

        // Both buttons go to okListener, which tells them apart by the button argument; back or a
        // tap outside reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * <h1>Show Information Dialog</h1>
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata data) {

        // Both are cleared before the post, so a save in between no longer records the fetch as
        // running.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismisses the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String shoutcast;
                    // With stream metadata, the song title goes under the item title after two
                    // line breaks, and the stream statistics are stacked one per line. A non-zero
                    // status reads as online. With an empty or null result only the title and
                    // description are shown.
                    if (data != null && data != TrackMetadata.empty()) {

                        String lineEnd = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + data.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(data.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineEnd +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) +
                                lineEnd +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) +
                                lineEnd +
                                getString(R.string.metadata_max_listeners, data.maxListeners) +
                                lineEnd +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream results have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * <h1>Update Shuffle Icon</h1>
     *
     * @param order ShuffleMode
     */
    private void updateShuffleIcon(ShuffleMode order) {

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {

            int color;
            // SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE in the active
            // colour. Any other value resets the icon and returns early.
            switch (order) {

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * <h1>Apply New Shuffle Mode</h1>
     *
     * @param order ShuffleMode
     */
    private void applyShuffleMode(ShuffleMode order, String message) {

        // The screen's list is shuffled whenever shuffle is chosen.
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playingList = audioService != null ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = order;
            // The service's list is shuffled only when its order differs from the screen's list or
            // there is no screen list, which keeps one shared list from being shuffled twice.
            if (order == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playingList.hasSameOrder(playlist) : true)) {
                playingList.shuffle();
            }
        }

        updateShuffleIcon(order);

        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back. commit
        // writes before returning.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * <h1>Set correct color for repeat mode</h1>
     *
     * @param mode RepeatMode
     */
    private void updateRepeatIcon(RepeatMode mode) {

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {

            int color;
            // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the active colour.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * <h1>Apply New Repeat Mode</h1>
     *
     * @param mode RepeatMode
     */
    private void applyRepeatMode(RepeatMode mode, String message) {

        // The mode goes to the service and to the screen's list separately, since the two lists
        // may be different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE for getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Exactly one of play and pause is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the service plays and the playing list is this one, so playback
        // started from another screen leaves play showing here.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // If playing, hide play icon
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            // If not playing, show play icon
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            // If playing, show pause icon
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            // If not playing, hide pause icon
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * <h1>Check for New Bad HTML</h1>
     *
     * @param uri to compare with the last one that returned no valid track info
     * @return true if the URI differs from the last bad one
     */
    private boolean isNewBadHtml(String uri) {

        // False for a null URI; with no bad URI recorded yet, any non-null URI counts as new.
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * <h1>Show System Toast</h1>
     *
     * @param message to display
     */
    private void showToast(String message) {

        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * <h1>Ask for permission to write system settings</h1>
     *
     * @param permissionRequestCode int permission
     * @param trackIndex int playlist item index
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {

        // Saved now, so onActivityResult can resume the flow after the system settings screen
        // returns.
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {

                        switch (button) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Opens the system screen where the user grants this package
                                // permission to change settings; the result returns with request
                                // code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * <h1>Set Total Time Value</h1>
     *
     * @param totalTime String
     */
    private void setTotalTimeText(String totalTime) {

        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * <h1>Apply color of primary swatch</h1>
     *
     * @param accentColor of palette swatch, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int accentColor) {

        // -1 asks for the toolbar theme's primary colour. If the theme attribute can't be
        // resolved, the active colour keeps its previous value.
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
                activeIconColor = accentColor;
            }
        }
        else
            activeIconColor = accentColor;
        // The inactive colour starts equal to the active one and, when the toolbar theme resolves,
        // becomes that theme's secondary text colour derived from the active colour.
        inactiveIconColor = activeIconColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0)
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, attr), activeIconColor);

        // Transport buttons and time texts get the active colour. Shuffle and repeat get the
        // inactive one until updateShuffleIcon and updateRepeatIcon recolour them by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeIconColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeIconColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeIconColor);
    }

    /**
     * <h1>Write local ringtone file</h1>
     *
     * @param trackIndex int index in playlist
     */
    private void setRingtoneFromItem(int trackIndex, int type) {

        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, then telephony for phone ringtones. The first failure shows a toast naming the
        // problem.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item;
            if (playlist != null) {

                item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (item != null) {

                    if (item.type.isLive()) {
                        Toast.makeText(Audio335386.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A phone ringtone needs telephony; notification and alarm sounds work on any
                    // device.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                        Intent intent;
                        // SetRingtoneService does the file work. Its answer comes back as a
                        // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        intent = new Intent(Audio335386.this, SetRingtoneService.class);
                        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(Audio335386.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio335386.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio335386.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio335386.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * <h1>Set Current Time Value</h1>
     *
     * @param currentTime String
     */
    private void setCurrentTimeText(String currentTime) {

        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * <h1>Tell service to play track</h1>
     */
    private void playTrack(final int trackIndex) {

        // The current index moves even when no service is bound yet, so a later play starts from
        // this track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter, so nothing plays before the adapter exists or
        // when the index has no item there.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            // The service gets this list, autoplay off, and a play intent carrying the index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Cleared so the next setTrackTitleText finds the view again and updateSeekBar reloads
            // the title from the service.
            trackTitleView = null;
            // Binding here covers a play before onStart's bind has connected; once bound, only the
            // seek bar needs syncing.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * <h1>Get Analytics Event Name</h1>
     *
     * @return String
     */
    private static String getEventName() {

        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    private String getSoundTypeName(int type) {

        // Types other than ringtone, notification and alarm throw IllegalArgumentException; the
        // callers here pass only those three.
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * <h1>Set Track Title Text</h1>
     *
     * @param title String
     */
    private void setTrackTitleText(String title) {

        // Stored first so the text survives into onSaveInstanceState even when the view isn't
        // found.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * <h1>expandPlaylist</h1>
     */
    private void expandPlaylist() {

        // The application context is used because the manager service works beyond this activity's
        // life.
        Intent expandIntent = new Intent("lanlabex.psalms.app.Audio335386.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio335386_PlaylistManager.class);

        // An empty list with this screen's id and the user's modes is handed to the manager as its
        // current playlist; the manager fills it from the four resource arrays named in the
        // extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335386/playlist_813698_725917_335386";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist newList = builder.build();
        Audio335386_PlaylistManager.setCurrentPlaylist(newList);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335386_track_files);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335386_track_titles);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335386_track_descriptions);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335386_track_types);
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335386_playlist.json");
        // The manager saves the expanded list, which later lets onCreate load it without expanding
        // again.
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion ERROR arrives.
        showRefreshAction();
    }

    /**
     * <h1>Set Results to List Adapter</h1>
     */
    private void setupRecyclerView() {

        // Does nothing before onCreate has found the list view.
        if (recyclerView == null)
            return;

        // Set adapter if we don't already have one.
        if (recyclerView.getAdapter() == null) {
            // The adapter is made once. Later calls only swap its playlist, which keeps the scroll
            // position and the existing views.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio335386));
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Returns to the first fully visible row saved by savePlaybackState, or to the top if
            // none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // If we need playback to start after creating a playlist then do it now
        if (pendingRefresh && playlist != null && audioService != null) {

            // Playback starts at track 0 only when the service is stopped, or paused on another
            // list; a list already playing here is not restarted.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Get the app SharedPreferences instance
     *
     * @return SharedPreferences
     */
    private SharedPreferences getAppPreferences() {

        // Shared by the whole app under one name, unlike the per-activity preferences that hold
        // the scroll position.
        return (getSharedPreferences("lanlabex.psalms.app.AudioActivity",
                                     android.content.Context.MODE_PRIVATE));
    }

    /**
     * <h1>Get Current Repeat Mode</h1>
     *
     * @return RepeatMode
     */
    private RepeatMode getRepeatMode() {

        RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * <h1>Get Current Shuffle Mode</h1>
     *
     * @return ShuffleMode
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode order;
        SharedPreferences prefs = getAppPreferences();
        order = prefs != null ?
                ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * <h1>savePlaybackState</h1>
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            // NO_POSITION is stored as 0, so a restore scrolls to the top instead of an invalid
            // row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The list's playback state and current index are stored together with the
                        // scroll row in one commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * <h1>Determine if service is playing from current playlist</h1>
     *
     * @return true if service playlist matches activity playlist
     */
    private boolean isPlayingThisPlaylist() {

        // Playlist.matches decides sameness, so equal content held in a different object still
        // counts as this playlist.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * <h1>canWriteSettings</h1>
     *
     * @return true if can set ringtone
     */
    private boolean canWriteSettings() {

        boolean canWrite;
        // Settings.System.canWrite exists from API 23 on; older versions grant the write at
        // install, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * <h1>True if telephony is available</h1>
     *
     * @return boolean
     */
    private boolean hasTelephony() {

        boolean has = true;
        // Devices whose phone type is NONE have no telephony; a missing manager is taken as having
        // it.
        TelephonyManager api = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (api != null && api.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            has = false;
        return has;
    }

    /**
     * <h1>Show Progress in Refresh Action Item</h1>
     */
    private void showRefreshAction() {

        // With no menu item yet, the request is remembered so onCreateOptionsMenu can start the
        // spinner later.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            // Swaps the refresh icon for the refresh_progress layout; hideRefreshAction puts the
            // icon back by clearing the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * <h1>Hide Progress in Refresh Action Item</h1>
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * <h1>Update and Host Service Synch Seek Bar</h1>
     */
    private void updateSeekBar() {

        // Found again on every call, because onStop nulls the field and the view may have changed.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The bar is disabled when no service is bound or the service plays another list.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {

                seekBar.setEnabled(true);

                // If the service is prepared we can update the seekbar with dynamic data.
                if (audioService.hasTrack()) {

                    // Progress is set against the track duration. A -1 position or duration is
                    // shown as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    position = audioService.getDuration();
                    if (position != -1)
                        totalTime = TimeFormatter.format(position);
                    else
                        totalTime = "0:00";
                    setTotalTimeText(totalTime);

                    // Posts the one-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. User drags seek the service only while
                // this list plays, but the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            // Update track time display
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * <h1>Save the current playlist asynchronously</h1>
     */
    private void savePlaylistFile() {

        // The manager reads the list from its static current playlist, so it is set before the
        // save intent goes out.
        Intent saveIntent = new Intent("lanlabex.psalms.app.Audio335386.PlaylistManager.action.SAVE", null, this,
                Audio335386_PlaylistManager.class);
        saveIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335386_playlist.json");
        // Hand the playlist to be saved to the manager
        Audio335386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * <h1>Bring the service in line with a new playlist</h1>
     *
     * Carries the service's current track and playback state over to the
     * new playlist and hands it to the service.
     *
     * @param newPlaylist Playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Needs both a service and a new list; otherwise nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list differs from the screen's list and does not match the new
                // one, the service plays something else and is left alone.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist))
                        return;
                    // The service's index is used as-is when it points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. For example, if the service plays an item at index 4 that the
                    // new list holds at index 2, the new list's current index becomes 2.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one past the list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new list takes the service's playback state whenever the service had a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * <h1>Getter for Action Bar Title</h1>
     *
     * @return Action Bar Title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335386_activity_title);
    }

    /**
     * <h1>Getter for Activity Type</h1>
     *
     * @return Activity Type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * <h1>Getter for Application Handling of Action Bar Styling</h1>
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * <h1>Getter for Parent Class Names</h1>
     *
     * @return parent java class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * <h1>Flag to Indicate if This is a Detail Activity</h1>
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * <h1>Check whether the parent activity can be reached</h1>
     *
     * @return true if parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {

        // Answered by the shared static helper for the "material" key.
        return helper.isReachable(this, "material");
    }
    /**
     * <h1>Check to see if the toolbar is turned on</h1>
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * <h1>Handle results of returning activity</h1>
     *
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the system screen that grants the ability to write settings.
        // If it has been granted then set the ringtone, otherwise forget the request.

        if (requestCode == 50) {

            // Coming back from the write-settings screen: if writing is now allowed and a request
            // is still pending, the flow moves on to the storage permission step; otherwise it is
            // dropped.
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes go to the base class; code 50 is passed on as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * <h1>Handle Back Button</h1>
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * <h1>Handle Click Events</h1>
     *
     * @param view View that was clicked
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                // Before the service connects, a tap on play does nothing.
                if (audioService != null) {

                    // The service is handed this list first, so play always targets this screen's
                    // tracks. Without a playlist, track 0 is requested.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
                    playIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                // While this list plays, the service moves to the previous track. Otherwise only
                // the list's own cursor moves and the rows redraw to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio335386.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                // Same as previous: the service acts while this list plays; otherwise the list
                // advances with the MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio335386.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between the two shuffle modes and shows a toast naming the new one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {

                RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting each new
                // mode.
                switch (mode) {

                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * <h1>Handler for ListView Context Menu Item</h1>
     *
     * @param item MenuItem that was selected
     * @return boolean
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean processed;
        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateTrackContextMenu.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            processed = true;

            Intent intent;

            switch (item.getGroupId()) {

                // Groups 1 to 3 ask for the write-settings grant first when it is missing, then
                // for storage permission, before the sound is set.
                case 1:

                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        }
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2:

                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3:

                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                // Shares the item's formatted label as plain text. The app-name message is used
                // only when the label comes back empty.
                case 4:

                    if (shareMenuEnabled) {

                        intent = null;
                        if (playlist != null) {

                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {

                                String shareText = formatTrackLabel(trackItem);
                                String use;
                                if (shareText.length() == 0) {
                                    use = getString(R.string.listening_to,
                                            AppUtils.getAppName(Audio335386.this, themeColor));
                                }
                                else {
                                    use = shareText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, use);
                            }
                            else {
                                Toast.makeText(Audio335386.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio335386.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Shows the progress dialog; onPrepareDialog then starts the fetch for
                // pendingTrackItem.
                case 6: // information

                    if (playlist != null) {

                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {

                            item1.type.isLive();
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads and then plays, group 12 only downloads. Both go straight to
                // the bound cache service, or through an intent to AudioCacheService when it isn't
                // bound; live or non-downloadable items are skipped.
                case 11: // download and play

                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {

                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            }
                            else {
                                intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download only

                    if (playlist != null) {

                        AudioItem downloadItem1 = playlist.getItem(trackIndex);
                        if (downloadItem1 != null && downloadItem1.isDownloadable() && !downloadItem1.type.isLive()) {

                            if (cacheService != null) {
                                cacheService.download(downloadItem1.uri, false, false);
                            }
                            else {

                                intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", downloadItem1.uri);
                                intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // stop download

                    // Cancelling needs the bound cache service.
                    if (playlist != null && cacheService != null) {

                        AudioItem downloadItem1 = playlist.getItem(trackIndex);
                        if (downloadItem1 != null)
                            cacheService.cancelDownload(downloadItem1.uri);
                    }
                    break;

                // Tap and context-menu play share one path through playTrack.
                case 14: // play - tap
                case 15: // play - context menu

                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause

                    // Pause and stop act only when this list is playing and the chosen row is its
                    // current track, so pausing another row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop

                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track of the playing list, the service seeks to 0 and the saved
                // cache progress is reset. For any other track, only the cache progress is reset.
                // The rows redraw only if something changed.
                case 18: // seek to zero

                    boolean notify = false;
                    if (audioService != null && playlist != null) {

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            notify = true;
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            notify = true;
                        }
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Removes the track's cached file, directly or through a DELETE intent when the
                // cache service isn't bound.
                case 19: // delete

                    if (playlist != null) {

                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {

                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            }
                            else {
                                intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:

                    // Unknown groups fall through to the base class.
                    processed = false;
                    break;
            }

            if (!processed) {
                processed = super.onContextItemSelected(item);
            }
        }
        else {

            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     *
     * @param savedInstanceState bundle for restoring configuration change
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio335386_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID keeps the controls' own id,
        // which onToolbarSwatchReady uses to find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each transport and mode button routes taps to onClick; buttons missing from the layout
        // are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getAppNameResId(this);

        // The blinker's tick flips the current-time text between visible and invisible.
        blinker = new ProgressBlinker(new Runnable() {
            @Override public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        boolean isGettingInfo = false;
        // After a restart, the dialog text, the pending info fetch, the title and the refresh-menu
        // flags are restored before the playlist is set up.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingInfo = pendingTrackItem != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // No load or expand is running in the manager, so this screen starts one itself or builds
        // the list directly.
        if (!Audio335386_PlaylistManager.isLoadingOrExpanding(this)) {

            // We are not loading or expanding a playlist

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio335386_track_types,
                    R.array.Audio335386_track_files);

            if (playlistExpandable) {

                // Load the saved playlist; the broadcast receiver takes over when it arrives.
                // A saved copy up to a day old is accepted unless track info is being shown.

                refreshNeeded = true;
                // A saved playlist up to 86,400,000 ms (24 × 60 × 60 × 1000) old is accepted.
                // While track info is shown or being fetched, 0 is passed as the maximum age
                // instead.
                loadPlaylist(showingTrackInfo || isGettingInfo ?
                        0l :
                        24l * 60l * 60l * 1000l);

            } else {

                // Build the playlist directly from the resources

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335386/playlist_813698_725917_335386";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio335386_track_files,
                        R.array.Audio335386_track_titles,
                        R.array.Audio335386_track_descriptions,
                        R.array.Audio335386_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerView();
            }
        }
        else {

            // We are loading or expanding a playlist.
            // Show progress for the expansion operation in the refresh action

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio335386_track_types,
                        R.array.Audio335386_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While the manager is expanding, the spinner shows, or is deferred until the menu
            // exists.
            if (Audio335386_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        playbackConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The binder carries a reference to the service object itself, so methods are
                // called on it directly.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;

                updateSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }

                // If the service already holds a non-empty list matching this one, the screen
                // adopts that object so both share state. Otherwise the service is given this
                // screen's list, with autoplay off.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }


                    // A playback start that was waiting for the service happens now.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }

                // Establish correct appearance of Shuffle and Repeat controls
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The cache service switches to this screen's cache file before the sync task
                // reads it; onStop cancels the task.
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("Audio335386_cache.dat");
                // The rows' cache states are reconciled once the cache is there. onStop cancels it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio335386.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                cacheBound = false;
                backgroundTask = null;
            }
        };

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read here; nothing in this class reads it afterwards.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * <h1>Create Dialog</h1>
     *
     * @param id of dialog
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch(id) {

            // The info dialog's OK and cancel both clear showingTrackInfo, so a recreated screen
            // does not show it again.
            case 2: // Show Track Metadata

                LayoutInflater inflater = LayoutInflater.from(Audio335386.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3: // Show Progress while getting track info

                // Cancelling the progress dialog stops the running fetch and drops the dialog so
                // it is rebuilt next time.
                ProgressDialog showDialog = new ProgressDialog(this);
                showDialog.setMessage(getString(R.string.getting_track_info));
                showDialog.setIndeterminate(true);
                showDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = showDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * <h1>Prepare Menu Options</h1>
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item sits in the action bar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a deferred spinner starts
        // now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * <h1>When Banner Appears Late</h1>
     *
     * Show the content ad once the delayed ad is loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A fetch still running is cancelled so its callback can't show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinker != null)
            blinker.stop();
    }

    /**
     * <h1>Handler for Action Bar Item</h1>
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean status;

        switch (item.getItemId()) {

            // The scroll row and playback state are saved before the list is rebuilt, so the
            // restore in setupRecyclerView has a current position.
            case R.id.refresh:

                // Save the current playback state before regenerating the playlist.

                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                status = true;
                break;

            case R.id.share:

                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track message, and adds
                // the URI for remote items. Without a service track, the list's current item is
                // formatted. If the text is still empty, the message names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                String use;
                if (shareText.length() == 0) {
                    use = getString(R.string.listening_to,
                            AppUtils.getAppName(Audio335386.this, themeColor));
                } else {
                    use = shareText;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, use);
                startActivity(sharingIntent);

                status = true;
                break;

            // Shuffle menu choices apply the mode without a toast and also go to the base class.
            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                status = super.onOptionsItemSelected(item);
                break;

            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                status = true;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                status = super.onOptionsItemSelected(item);
                break;

            // Repeat choices apply only with a playlist; otherwise the base class handles the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    status = true;
                }
                else
                    status = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                else
                    status = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                else
                    status = super.onOptionsItemSelected(item);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
                break;

            default:
                status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     */
    @Override
    protected void onPause() {

        super.onPause();
        // Saving here keeps the scroll row and playback state current whenever the screen leaves
        // the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * <h1>Prepare for Display</h1>
     *
     * @param id of dialog
     * @param dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:

                // Filled only while the dialog is meant to show. Each section is shown with its
                // text or hidden entirely, heading and divider included, when the value is empty;
                // a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView value;
                    View heading;
                    View line;

                    value = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (value != null) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        value.setText(titleText);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    value = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the text is laid out; an earlier
                                // scroll would be limited by the old content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:

                final AudioItem item = pendingTrackItem;
                if (item != null) {

                    // Live streams query stream metadata unless their URI failed last time. A
                    // known bad URI opens the dialog at once with title and description only.
                    if (item.type.isLive()) {

                        if (isNewBadHtml(item.uri)) {

                            pendingTrackItem = item;
                            // Error codes -1 and -3 mark the URI as bad; other codes leave it so
                            // it can be queried again.
                            infoTask = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onError(String url, int code) {
                                    // A URI without a usable status page is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBad7Html = url;
                                    }
                                }

                                @Override
                                public void onMetadata(TrackMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            ((StreamInfoTask)infoTask).execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {

                        pendingTrackItem = item;
                        // For files, the tags supply artist, album and year, blank when no info
                        // came back, while title and description come from the playlist item.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // File tags fill artist, album and year. The title and description
                                // come from the playlist item.
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {

                            infoTask = new AssetInfoTask(listener);
                            try {
                                // Assets are opened by name, with the playlist's folder in front
                                // when it has one.
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            }
                            catch (IOException e) {
                                // When the asset can't be opened, the dialog still opens with the
                                // item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    final AudioItem assetItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            removeDialog(3);
                                            trackInfoTitle = assetItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = assetItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {

                            infoTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask)infoTask).execute(new String[]{item.uri});
                        }
                    }
                }
                else {

                    // Nothing is pending, for example after a restore with no fetch running, so
                    // the progress dialog is removed.
                    if (handler != null) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * <h1>Action Bar Option Menu Setup</h1>
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode.
                item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF and any unmatched mode check repeat_mode_off.
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {

                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * <h1>Handle Permission Response</h1>
     *
     * @param requestCode int
     * @param permissions String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        switch (requestCode) {

            case 1:

                // Each ringtone code sets its sound type only when the first result is a grant; a
                // denial does nothing beyond clearing the pending values.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every answer, granted or not, so one permission answer ends the flow.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable screen the ads refresh. A list the manager last expanded is
        // expanded again, and a saved one is reloaded with the 24-hour maximum age.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio335386_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24l * 60l * 60l * 1000l);
            }
        }
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     *
     * @param state Bundle for restoring configuration changes
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     *
     * @return Object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Noted for a configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     *
     * @param state bundle to save activity state
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // The track whose info was being fetched is saved so onCreate can treat the fetch as still
        // wanted.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBad7Html);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Reads the player type at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together once per start. cacheBinding is set so onStop unbinds
        // the cache even if it hasn't connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        // Playback broadcasts cover state, now-playing text, position, track and errors;
        // AudioServiceReceiver handles them only for this list.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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

        // The playlist manager's load, save, expand and error broadcasts reach
        // PlaylistManagerReceiver only while the screen is started.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.psalms.app.Audio335386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the bar at once, in case the service was already bound.
        updateSeekBar();
    }

    /**
     * <h1>Android Lifecycle Event Handler</h1>
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written to file unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio335386_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        // The sync task is cancelled before unbinding so it stops reading the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection arrived or is still pending, then resets both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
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

        // Views are dropped so the next use finds them again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * <h1>When Toolbar Palette Color Generation is Ready</h1>
     *
     * @param color toolbar swatch color, -1 if none
     * @param lightColor color for the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightColor) {

        // A -1 swatch leaves the controls' background as it was. lightColor goes to
        // applyThemeColors, where -1 means use the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(lightColor);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * <h1>Show Play Activity Screen</h1>
     *
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * <h1>Handle Track Click</h1>
     *
     * @param trackIndex Adapter position
     */
    @Override
    public void onTrackClick(int trackIndex) {

        // Negative adapter positions, such as a row no longer in the list, are ignored.
        if (trackIndex >= 0) {

            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * <h1>Handle On Track Context Menu Request</h1>
     *
     * @param menu ContextMenu to create
     * @param trackIndex Adapter position
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        // Only valid indexes get a menu. Each entry's group id names its action and its item id
        // carries the track index that onContextItemSelected reads.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row has an item to look up.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The phone-ringtone entry also requires telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
