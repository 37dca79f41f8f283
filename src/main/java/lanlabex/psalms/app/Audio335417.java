/*
 * Runs an audio playlist screen: it builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and drives a bound AudioService for playback while a bound AudioCacheService
 * tracks downloads. Loading and expanding run in Audio335417_PlaylistManager. Its results come
 * back as broadcasts and through its static current-playlist handoff. The player reports state,
 * position and now-playing text by broadcast, and these update the seek bar, title and play/pause
 * buttons. Shuffle and repeat modes persist in shared preferences and are copied to both the local
 * and the service playlist. Services are bound and receivers registered in onStart, and released
 * in onStop.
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
import android.os.Parcelable;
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
 * Handles clicks on the player controls and also receives the adapter's row click and row
 * context-menu callbacks, so the adapter reports row positions straight back to this activity.
 */
public class Audio335417 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * PLAYLIST_NAME becomes the id of each playlist built here. PLAYLIST_FILENAME names the file
     * that the playlist manager service loads from and saves to.
     */
    private static final String PLAYLIST_NAME = "Audio335417/playlist_813698_725917_335417";
    private static final String PLAYLIST_FILENAME = "Audio335417_playlist.json";
    /**
     * Shuffle and repeat modes are kept as enum names in this named preferences file, under the
     * two keys below. The list position lives instead in the activity's own preferences from
     * getPreferences.
     */
    private static final String PREFS_NAME = "lanlabex.psalms.app.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a parked sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final String LOG_TAG = "Audio";
    private static boolean sFirstRun = true;
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). onPrepareDialog
     * reads them and shows a section only when its text is non-empty, and they survive recreation
     * through onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup and the item it is for. Both are set while the progress dialog (id 3)
     * waits, and cancelling that dialog cancels the task.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    int accentColor = -1;
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheLoadTask;
    /**
     * True while the info dialog should be visible. onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of a live source whose status lookup failed with code -1 or -3. isNewTrackInfoSource
     * returns false for it, so that source is shown with empty metadata instead of being queried
     * again. Volatile, so a write from any thread is seen by later reads.
     */
    volatile String lastTrackInfoSource;
    private View trackInfoView;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * True when the resource tracks need expansion by the playlist manager. It decides between
     * loading through the manager and building the list directly, and whether onRestart re-syncs.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before refreshMenuItem existed. onCreateOptionsMenu
     * starts the spinner then, and the flag is also saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * When set, the first track starts once both the playlist and the service are available, in
     * setupTrackList or onServiceConnected. The flag is then cleared.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * A parked sound assignment: a permission code 1, 2 or 3 (ringtone, notification, alarm) and a
     * row index, with -1 meaning none. They carry the request across the explanation dialog, the
     * system permission prompt and the write-settings screen, and are reset once the request
     * completes or is declined.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;


    private Toast toast = null;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both indicator colors start at the same preset value until applyThemeColors replaces them
     * from the accent or toolbar theme.
     */
    private int activeIndicatorColor = -536870913;
    private int inactiveIndicatorColor = -536870913;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. This keeps onStart from binding twice and lets onStop unbind a connection
     * still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding = false;
    /**
     * These switches gate both the context menu entries and their handlers. showShareAction
     * controls the toolbar share item instead.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private String statusText;
    private boolean blinkOn = false;
    /**
     * Each run flips the current-time view between visible and invisible, so the elapsed time
     * blinks while playback is paused. The blinker starts on Paused and stops on Preparing,
     * Playing and Stopped.
     */
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread. Runnables
     * posted from lookup callbacks therefore touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it plays and copies the position to the seek bar and
     * time label. It reposts itself only while isPlaying is still true, so the loop ends on its
     * own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null && audioService != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Rotation read in onCreate; -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds share text: the title, then whichever of artist, album and year are non-empty,
     * comma-separated in parentheses. For title T, artist A, no album and year Y it gives T (A,
     * Y). With no title, the uri alone is used. The result is passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // A remote item gets a space and its uri appended on the titled path; the untitled
                // branch below already uses the uri as the whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Assigns row itemIndex as ringtone (1), notification (2) or alarm (3) sound once external
     * storage write permission is held. Without it, the code and index are parked in the pending
     * fields and the permission is requested with the code as the request code, so
     * onRequestPermissionsResult can map the answer back. When Android says a rationale is due, an
     * explanation dialog comes first.
     */
    private void setAsSoundWithPermission(int permissionCode, int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only OK goes on to the system
                                // prompt; Cancel falls to default and drops the parked request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionCode because this runs
                                        // later, from the dialog, and the code must match the case
                                        // in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio335417.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // The permission is already held, so the assignment runs now and the pending fields
            // are cleared, since no callback will follow.
            switch (permissionCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Used when the app may not modify system settings. The request is parked, and on OK the
     * system write-settings screen for this package opens. onActivityResult, matched by
     * WRITE_SETTINGS_REQUEST_CODE, checks again and, if granted, resumes through
     * setAsSoundWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsThenSet(int permissionCode, int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as the age-limit extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the second one leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("lanlabex.psalms.app.Audio335417.PlaylistManager.action.LOAD", null, this,
                Audio335417_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by its which
     * argument. The cancel listener covers dismissal by back or an outside touch, where no button
     * is pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog fields for a live stream. Non-empty metadata adds the current song under
     * the item title and builds a status block of listener counts and bitrate; otherwise only the
     * title is set. Artist, album and year are blanked so onPrepareDialog hides those sections,
     * and the description comes from the item in both cases.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title, shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title Station with song title Song gives Station, a blank line, then
            // Song. An empty song title leaves just Station.
            title = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
            // A non-zero status reads as online, zero as offline.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            title = item.title;
            shoutcast = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the in-flight lookup first, so the progress dialog's cancel handler and
     * onSaveInstanceState no longer see one. The dialog switch is posted to the handler so it runs
     * on the main thread even when called from a task callback. There the progress dialog is
     * removed, the fields are filled, the scroll is reset to the top and the info dialog is shown.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoSource(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle tints the button with the active color. Sequential and any other mode reset the
     * drawable and use the inactive color. Nothing happens when the layout has no shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeIndicatorColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, reshuffling when shuffle is chosen. It then updates the icon and persists
     * the mode name with commit, the value getShuffleMode reads back. A null or empty message
     * skips the toast, which is how the menu items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the service's list matches the local one, the order
                // just produced above is kept instead of shuffling again.
                boolean differentPlaylist = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color. ALL_TRACKS ends with the plain icon in the
     * active color. ONE_TRACK switches to the repeat-one icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIndicatorColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = activeIndicatorColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIndicatorColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than a field on
     * its playlist. The local playlist, icon and stored preference follow, and a non-empty message
     * is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Play and pause are shown alternately. Pause appears only when isPlaying is true and the
     * service is on this playlist, so another screen's playback leaves play showing here. Both
     * buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isThisActive = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url or for the last source whose lookup failed, so onPrepareDialog skips
     * the network query for it.
     */
    private boolean isNewTrackInfoSource(String url) {
        return !(url == null || url.equals(lastTrackInfoSource));
    }

    /**
     * Checks whether the file at the cache service's path for url exists on disk. It returns false
     * without a bound cache service or for a null or empty url. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isFileCached(String url) {
        boolean result = false;
        if (audioCacheService != null) {
            if (url != null && url.length() > 0) {
                File file = new File(audioCacheService.getPath(url));
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the previous one. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Checks run in this order: external storage mounted, a playlist present, a valid row, a
     * non-live item and, for ringtones, isNotGsmPhone. The first failure shows a long toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds skip the phone check, which gates
                        // ringtones alone.
                        if (isNotGsmPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Picks the active color from accentColor, or from the toolbar theme's primary color when
     * accentColor is -1; with no toolbar theme the previous value stays. Play, pause, previous,
     * next, the title and both time labels get the active color. The shuffle and repeat indicators
     * get the inactive one.
     */
    private void applyThemeColors(int accentColor) {
        int color;
        if (accentColor != -1) {
            activeIndicatorColor = accentColor;
        } else {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                activeIndicatorColor = color;
            }
        }
        // Assigned before the theme lookup, so a layout without a toolbar theme shows the
        // indicators in the active color. With a theme, the secondary text color derived by
        // ThemeUtils replaces it.
        inactiveIndicatorColor = activeIndicatorColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), activeIndicatorColor);
            inactiveIndicatorColor = color;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            color = activeIndicatorColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            color = activeIndicatorColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            color = activeIndicatorColor;
            textView.setTextColor(color);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            color = activeIndicatorColor;
            textView.setTextColor(color);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            color = activeIndicatorColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            color = activeIndicatorColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            color = inactiveIndicatorColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            color = inactiveIndicatorColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            color = activeIndicatorColor;
            textView.setTextColor(color);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Moves the local selection, then starts the service on that row from the beginning:
     * startIndex 0 and no resume. The title view reference is dropped so the next seek bar update
     * fetches the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing starts when no adapter is set or the adapter
        // returns no item for the index.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action and the service class come from the service instance; TRACK_INDEX
            // tells the service which row to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When the service is not bound, the same intent is used to bind, and
            // onServiceConnected then refreshes the seek bar. Otherwise the bar is refreshed here,
            // and the cleared title view makes updateSeekBar fetch the now-playing text.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        return LOG_TAG.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException; the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Also stores the text in statusText, which is saved across recreation and compared with
     * no_track when the player stops.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result. A playlist built from just id, modes and owner is passed through the static
     * setCurrentPlaylist before the service starts. The rebuilt list returns through
     * getCurrentPlaylist after PLAYLIST_EXPANDED, and the refresh spinner runs until then or until
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("lanlabex.psalms.app.Audio335417.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio335417_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist expandablePlaylist = builder.build();
        Audio335417_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335417_track_files);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335417_track_titles);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335417_track_descriptions);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335417_track_types);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void setupTrackList() {
        if (trackList == null) {
            return;
        }
        // Creates the adapter on the first call; later calls only hand the existing adapter the
        // new playlist.
        if (trackList.getAdapter() == null) {
            int layoutID = R.layout.audio_list_row_audio335417;
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist
                    , layoutID));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own store, separate from getPrefs. listIndex defaults
        // to 0 before anything has been saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(position);
            }
        }

        // With refreshPending set, track 0 starts when the service is stopped, or when it is
        // paused on a different playlist. A service paused on this playlist is left paused.
        if (refreshPending && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean thisPlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !thisPlaylist) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the saved mode name, defaulting to OFF, and converts it with valueOf, which throws
     * IllegalArgumentException for a name that is not a constant. The fallbacks to the playlist,
     * the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Stores the first fully visible row, or 0 when no row is fully visible and the manager
     * returns NO_POSITION, together with the playlist's playback state name and current index. It
     * is called from onPause and before a manual refresh, so setupTrackList can scroll back once
     * the list is rebuilt.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when a service reference exists and its playlist matches this screen's. Many
     * handlers use it to leave another playlist's playback alone.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }
        return result;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check and the answer is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns true when the telephony service reports any phone type other than PHONE_TYPE_NONE,
     * or when no TelephonyManager is returned. The ringtone option depends on it.
     */
    private boolean isNotGsmPhone() {
        boolean isNotGSM = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            isNotGSM = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isNotGSM;
    }

    /**
     * With the refresh item present, its action view becomes the refresh_progress spinner. Without
     * it, the request is remembered in refreshAnimating for onCreateOptionsMenu to act on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the spinner view and clears the deferred flag, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops the cached view. When the
     * service plays this playlist and has a track, the maximum becomes the duration and progress,
     * elapsed and total time are set, with -1 shown as 0:00. The one-second progressUpdater is
     * scheduled while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // A null title view means the title was reset, for example by playTrack or
                    // onStop, so the service's now-playing text is fetched again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    position = audioService.getDuration();
                    setTotalTime(position != -1 ?
                            TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on each call. Drags by the user seek only while this
                // playlist is still the one playing, but the time label follows the thumb in
                // either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setCurrentPlaylist, then starts
     * a SAVE to PLAYLIST_FILENAME. Completion comes back as PLAYLIST_SAVED, which this screen does
     * not act on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("lanlabex.psalms.app.Audio335417.PlaylistManager.action.SAVE", null, this,
                Audio335417_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio335417_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service, keeping the track the service is on. If the service holds
     * a playlist that does not match, it returns early and does not replace the service's list.
     * Otherwise the service receives the new list with startIndex reset to 0.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the current local one, the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (servicePlaylist.matches(newPlaylist)) {
                        int index = -1;
                        // First choice is the service playlist's own index, trusted only if that
                        // row is the item the service is actually playing. Otherwise the current
                        // item is searched in the new list by item, then by uri. For example, if
                        // indexOf finds nothing but a row with the same uri sits at 4, the index
                        // becomes 4. An index of -1 or out of range leaves the new list's current
                        // index unchanged.
                        int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                        if (servicePlaylistIndex != -1) {
                            AudioItem serviceItem = servicePlaylist.getItem(servicePlaylistIndex);
                            AudioItem audioServiceItem = audioService.getCurrentItem();
                            if (AudioItem.areSame(serviceItem, audioServiceItem)) {
                                index = servicePlaylistIndex;
                            }
                        }
                        if (index == -1) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Called when the user selects a contextual menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the row position and the group id is the action, as added in
        // onCreateTrackContextMenu. An id of -1 goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Each sound group first needs system write-settings permission and then storage
                // permission before setAsSound runs.
                case 1: //CONTEXT_GROUP_RINGTONE
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(1, itemIndex);
                        }
                    }
                    break;
                case 2: //CONTEXT_GROUP_NOTIFICATION
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(2, itemIndex);
                        }
                    }
                    break;
                case 3: //CONTEXT_GROUP_ALARM
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(3, itemIndex);
                        }
                    }
                    break;
                case 4: //CONTEXT_GROUP_SHARE
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                // Sharing from a row builds text from that row's metadata, not
                                // from what is playing.
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Both outcomes report the item as handled; without an intent, only the
                        // error toast was shown.
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        } else {
                            return true;
                        }
                    }
                    break;
                case 6: //CONTEXT_GROUP_TRACK_INFO
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            boolean isStream = selectedItem.type.isLive();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads trackInfoItem to pick and start the
                            // lookup.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: //CONTEXT_GROUP_CACHE
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            // Downloads a non-live downloadable item with the third download
                            // argument true. Without a bound cache service, it sends a DOWNLOAD
                            // intent with AUTOPLAY true instead. The download group below does the
                            // same with false.
                            if (item2.isDownloadable() && !item2.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true);
                                } else {
                                    Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item2.uri);
                                    intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: //CONTEXT_GROUP_DOWNLOAD
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, false);
                                } else {
                                    Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item2.uri);
                                    intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // CONTEXT_GROUP_CANCEL_DOWNLOAD
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14: //CONTEXT_GROUP_PLAY
                case 15: //CONTEXT_GROUP_PLAY_0
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: //CONTEXT_GROUP_PAUSE
                    // Pause and stop act only when the chosen row is the current row of the
                    // playlist the service is playing, so another row's menu leaves playback
                    // alone.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean playingThisTrack = playlist.isCurrentIndex(itemIndex);
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: //CONTEXT_GROUP_STOP
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean playingThisTrack = playlist.isCurrentIndex(itemIndex);
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: //CONTEXT_GROUP_RESET
                    // If the row is the current track of the playing playlist, it is rewound to 0.
                    // With a cache service, the stored progress for the row's uri is also set to
                    // 0. The rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean playingThisTrack = playlist.isCurrentIndex(itemIndex);
                        boolean changed = false;
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: //CONTEXT_GROUP_DELETE
                    // Removes the row's cached file through the bound cache service, or with a
                    // DELETE intent to the cache service when not bound.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass so its own context items still work.
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio335417_activity_title);

        // The music_controls stub is inflated with View.NO_ID as the inflated id, so the inflated
        // root keeps the id from its own layout. If inflation returns nothing, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewStubInflate = viewStub.inflate();
            if (viewStubInflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as its click listener, and onClick dispatches by view
        // id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // trackList is used without a null check here and in later handlers, so the layout must
        // provide R.id.recycler.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // This local flag is true when a track info lookup was in progress before recreation, and
        // it makes the reload below use a max age of 0.
        boolean onResume = false;
        // Restores what onSaveInstanceState wrote, under the same keys; a saved statusText is
        // shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoSource = savedInstanceState.getString("LastBad7Html");
            Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItem = (AudioItem) parcelable;
            if (trackInfoItem != null) {
                onResume = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // If the playlist manager is already loading or expanding, this instance waits for its
        // broadcast. Otherwise it starts a load for expandable playlists or builds the playlist
        // directly from the resource arrays.
        boolean isRefreshPlaylistServiceRunning = Audio335417_PlaylistManager.isLoadingOrExpanding(this);
        if (!isRefreshPlaylistServiceRunning) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335417_track_types, R.array.Audio335417_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean trackInfoActive = showingTrackInfo || onResume;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. An active or pending
                // track info dialog lowers it to 0.
                long maxAge = 1000L * 60 * 60 * 24;
                if (trackInfoActive) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable: the list is built synchronously from the resources with the
                // saved shuffle and repeat modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio335417_track_files,
                        R.array.Audio335417_track_titles, R.array.Audio335417_track_descriptions, R.array.Audio335417_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.owner = getClass().getName();
                playlist = trackBuilder.build();
                setupTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh item appears. After recreation, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio335417_track_types, R.array.Audio335417_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio335417_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adBanner = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBanner);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            displayRotation = -1;
        } else {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors fall back to the toolbar theme; onToolbarSwatchReady calls it
        // again with the swatch color.
        int color = -1;
        applyThemeColors(color);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, built once around trackInfoView and filled in
        // onPrepareDialog. Id 3 is the indeterminate progress dialog shown while a lookup runs.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the wait cancels the lookup with interruption and
                                // removes the dialog, so a later request builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item stays in the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Keeping a reference lets the
        // spinner be attached, and a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adBanner = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBanner);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running lookup and drops the service reference; unbinding and receiver removal
        // happen in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Items that return false here, such as the shuffle items or the repeat items without a
        // playlist, are passed to the superclass, and its answer becomes the result.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so setupTrackList can scroll back
                // when the rebuilt list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share: {
                // Prefers what the service is playing: its now-playing text, unless that is empty
                // or no_track, plus the uri for a remote item. Without a track, it falls back to
                // the playlist's current row. When the text is still empty, it uses a message
                // naming the app.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppUtils.getAppName(this, accentColor);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                result = false;
                break;
        }

        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens. Any
        // repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds from setAsSoundWithPermission; on a grant, the
        // stored pendingItemIndex is assigned. Other codes go to the superclass. The pending
        // fields are cleared afterwards in both cases, so a denial ends the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty. An empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);                               }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The lookup is chosen by item type. Live items query stream status unless the
                // source failed before. Assets read tags from the packaged file. Other items use
                // RemoteInfoTask on the uri. Each path ends in showTrackInfo or in the tag branch
                // below.
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLive()) {
                        if (isNewTrackInfoSource(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            StreamInfoTask.DownloadCallback receiver = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onError(String url, int code) {
                                    // A source without a usable status page is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastTrackInfoSource = url;
                                    }
                                }

                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                            // The task is kept in trackInfoTask so that cancelling the progress
                            // dialog, or onDestroy, can cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(trackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        TrackInfoListener receiver = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo detail) {
                                // The lookup has finished, so its references are cleared before
                                // the results are applied.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (detail != null) {
                                    if (handler != null) {
                                        final TrackInfo contentDetail = detail;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                // The tags carry no description and may lack a title,
                                                // so both come from the item.
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = contentDetail.artist;
                                                trackInfoAlbum = contentDetail.album;
                                                trackInfoYear = contentDetail.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                } else {
                                    // Without tags, the dialog falls back to the stream layout
                                    // with empty metadata, showing just the title and description.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetInfoTask;
                            try {
                                String baseUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder: folder audio
                                // and uri a.mp3 give audio/a.mp3. A null or empty folder uses the
                                // uri as it is.
                                String fileUri = folder != null && !"".equals(folder) ?
                                        folder + "/" + baseUri : baseUri;
                                assetInfoTask.execute(getAssets().openFd(fileUri));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is still shown with
                                // empty metadata, so the wait ends.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed on a later turn of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return LOG_TAG;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335417_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background re-syncs an expandable playlist. If the manager last
        // finished expanding, it expands again; if it last saved, it reloads with a one-day age
        // limit. Other states change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio335417_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if granted, the parked assignment resumes and may
        // still ask for storage permission; if not, it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still in flight is saved, so onCreate can detect it and request a fresh
        // playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is omitted, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio and cache services together, guarded by serviceBound and serviceBinding,
        // so a start binds at most once. BIND_AUTO_CREATE creates the services if needed, and the
        // results arrive in the two ServiceConnection objects below.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registration lasts one start-stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
        // Also runs before the service is connected, in which case the bar stays disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio335417_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only binding was requested, so a pending connection is not left
        // behind. The flags reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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
        // Cached views are dropped so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int actionAndStatusBarColor) {
        // Colors the controls bar with the swatch background unless it is -1, then recolors the
        // controls from the action and status bar color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionAndStatusBarColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Called when the user clicks a button.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play, pause and stop go to the service as intents. Previous and next drive the
            // service only when it is playing this playlist; otherwise they move the local
            // selection.
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts from its current index, or 0
                // without a playlist, with startIndex 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist, or none, is playing, previous only steps this list's
                // current index and redraws the rows; nothing starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, OFF becomes ONE_TRACK with the repeating_current_song toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries use the action as the group id and the row position as the item id, which
        // onContextItemSelected reads back. Track info is added only when the row has an item, and
        // the ringtone entry only when isNotGsmPhone is true.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isNotGsmPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance. Once it is set, the seek bar
            // is refreshed, and a paused service starts the blinking time.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // On connect, the service's list wins when it is non-empty and matches ours, so its
            // current index and state carry over. When the service has no list or an empty one, it
            // is given ours. When it holds a different non-empty list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                Playlist copy = null;
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean changed = playlist.matches(servicePlaylist);
                    if (changed) {
                        copy = servicePlaylist;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (copy != null) {
                    playlist = copy;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(copy);
                    }
                }
                // A pending refresh starts the first track now that the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are redrawn from the stored modes, since the playlist may have been replaced
            // above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With serviceBound false, the next playTrack binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache service is switched to this screen's cache file before the sync task reads
            // it.
            audioCacheService.switchCache("Audio335417_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio335417.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Reconciles the cache service's per-uri records with the files on disk and with the player
     * state, off the main thread, and redraws the rows when anything changed. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio335417 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // The storage flags are read once for the whole pass. The loops stop early when
                // the task is cancelled.
                boolean storageReadable =  CacheSettings.isStorageReadable();
                boolean autoDownload = CacheSettings.isStorageWritable();
                if (activity.audioService != null) {
                    boolean playlistActive = playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose storage is unreadable, or whose
                                // file is missing, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!storageReadable || !activity.isFileCached(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when storage is writable. Otherwise,
                                // rows left marked PLAYING or STREAMING are reset to STOPPED
                                // unless they are the current track of this active playlist. For
                                // example, row 3 marked STREAMING while row 5 plays becomes
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else {
                                    boolean done = cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING;
                                    if (done && (!playlistActive || !current)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row then gets STREAMING or PLAYING while the player
                            // plays, or PAUSED when paused. A stopped player leaves its state
                            // unchanged.
                            if (playlistActive && current) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    boolean paused = activity.audioService.isPaused();
                                    if (paused) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!storageReadable || !activity.isFileCached(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService2 = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn on the main thread only when the pass changed something and was not
            // cancelled.
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns the player's broadcasts into updates of the state, position, now-playing text and
     * error shown on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from another playlist's playback are ignored, so they do not touch these
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                int playerTypeNumber = intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name. Preparing and Playing show pause,
                // while Stopped and Paused show play. Each state change redraws the rows
                // afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }                   
                        // On stop, the title is blanked unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar view is cached.
                if (progressBar != null) {
                    int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String intentText = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, new text is blanked
                // unless the title already shows no_track.
                if (intentText == null || intentText.length() == 0) {
                    intentText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        intentText = "";
                    }
                }
                setTrackTitle(intentText);
            } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one, nothing changes.
                String extra = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gets results from the playlist manager service. LOADED and EXPANDED deliver the new list
     * through the static getCurrentPlaylist handoff. NOT_LOADED falls back to expanding from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is computed before playlist is replaced, so it compares against the
                // old list. The service gets the new list only if it had none or was on this
                // screen's list.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio335417_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is handed back to the manager and saved again right
                    // away.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio335417_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion result, even when no playlist was handed
                // over.
                stopRefreshAnimation();
            } else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lanlabex.psalms.app.Audio335417.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus name; of the errors, only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
            if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
