/*
 * Runs a screen that plays one audio playlist, built from resource arrays or loaded from a saved
 * file, through a bound playback service, with a bound cache service tracking downloads per track.
 * The playback service's state comes back by broadcast, and the screen mirrors it in play/pause
 * buttons, a seek bar, time labels and shuffle and repeat indicators. Taps and menu choices become
 * intents sent to those services. Loading, expanding and saving go through a playlist manager
 * service, which stores its result in a class-level current-playlist slot and then broadcasts.
 * Setting a track as a ringtone chains a write-settings prompt and a storage permission prompt
 * through two shared pending-request fields.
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
 * The activity is the click listener for every transport button and the adapter's track-click and
 * context-menu listener, so row taps and long-presses come back here with a row index that is also
 * the playlist index.
 */
public class Audio335380 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Null until playbackConnection connects and again after onDestroy. onStop unbinds but leaves
     * this reference in place, so code that runs between onStop and the next connection still sees
     * the earlier service object.
     */
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * Together with serviceStarting it decides whether onStop must call unbindService, which
     * throws for a connection that was never bound.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Decides whether the playlist comes through the playlist manager (load, expand, save) or is
     * built straight from resource arrays in onCreate. It is saved in the instance bundle so a
     * recreated activity keeps the choice while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set true only for expandable
     * playlists, on a fresh computation or from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Replaced whenever the manager broadcasts LOADED or EXPANDED, and replaced by the service's
     * own object when onServiceConnected finds a matching playlist there. After that adoption,
     * changes made through either reference affect the same list.
     */
    private Playlist playlist;

    /**
     * Set by cacheConnection from the binder. Menu actions check it and fall back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Marks a cache bind request in flight, so onStop unbinds cacheConnection even when
     * onServiceConnected has not run yet.
     */
    private boolean cacheServiceBinding = false;
    /**
     * The reconcile task started when the cache service connects. onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask cacheTask;
    private CacheLoadTask cacheLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last title handed to setTrackTitle, kept even when the title view is missing. It is
     * saved in the bundle and compared with the no_track string to decide whether a stop or a
     * stopped-state update should clear the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * Filled in onCreate from AppUtils.getAppNameResId and later passed to AppUtils.getAppName
     * when share text would otherwise be empty.
     */
    int accentColor = -1;

    private boolean refreshPending;
    /**
     * Kept in the bundle so a refresh spinner that was pending when the activity was recreated is
     * shown again once the new menu exists.
     */
    private boolean startProgressWhenReady;

    /**
     * -1 in either field means no ringtone, notification or alarm request is waiting for a
     * permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from bindService until onStop unbinds. It stops onStart from issuing a second bind
     * while the first is still pending.
     */
    private boolean serviceStarting = false;

    /**
     * One Toast is reused, so a quick run of taps replaces the visible text instead of queuing a
     * toast per tap.
     */
    private Toast toast = null;

    /**
     * Reassigned by updateSeekBar on every call and set to null in onStop. progressRunnable reads
     * it, so a null value ends the polling chain.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Used as the primary control colour until applyThemeColors resolves theme colours.
     * repeatColor is the secondary colour and starts equal to it.
     */
    private int shuffleColor = 0xDFFFFFFF;
    private int repeatColor = 0xDFFFFFFF;

    /**
     * The visibility the next blink run applies. Starting at false, the first run hides the time
     * label and flips this to true, and the second run shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Each run toggles the current-time label between visible and invisible. It is started when
     * paused, and the label is forced visible again when stopped.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable () {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // currentTimeView is only looked up through setCurrentTime, so blinking does
                // nothing until a time has been written at least once.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * These flags control whether each context-menu entry is added and whether its selection acts.
     * A disabled entry is still reported as handled in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The info fields hold what the track-info dialog shows. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, and onPrepareDialog(2) reads them
     * each time the dialog is shown.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View trackInfoView;
    /**
     * The item whose info load is running or about to run. It must be set before showDialog(3),
     * because onPrepareDialog(3) reads it to pick a loader, and it is saved so a recreated
     * activity restarts the load.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, whichever of the three task types was chosen. Cancelling the
     * progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Compared with live-stream URIs in isNewBadHtml. volatile makes a write from any thread
     * visible to the UI thread. It is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should show the stored fields. OK and cancel on the dialog clear
     * it, and onCreate turns a saved true into a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
    /**
     * Created during construction, so posted runnables run on the thread that built the activity.
     * showTrackInfo and the info fallbacks post to it so dialog changes happen there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate. -1 remains when no default display was returned.
     */
    private int displayRotation = -1;

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this screen shares one helper for the parent-reachability
     * check.
     */
    private static AndromoActivity.NavigationHelper sParentHelper = new AndromoActivity.NavigationHelper();

    /**
     * Only checks that both sides exist and that this screen's playlist matches the one loaded in
     * the service. It does not check whether anything is actually playing, so a paused or stopped
     * service still counts.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the share text. With title "T", album "A" and year "Y" this gives "T (A, Y)". With
     * only artist "R" it gives "T (R)". With only a title it gives "T". Web URLs are appended
     * after a space. Without a title it falls back to the URI, and when there is no item at all an
     * empty description is still wrapped by listening_to.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty when item is null or has neither title nor URI. It is still formatted
        // through listening_to below.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined in that order with ", " inside one pair of
                // parentheses. For example, title "T", artist "R" and year "Y" with no album give
                // "T (R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", ";
                            description += artist;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else {
                        // Only the year is present here. For example, title "T" and year "Y" give
                        // "T (Y)".
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Only remote items get their URI appended, and only on the titled branch. An
                // untitled item already uses its URI as the whole description.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += ' ';
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The request code doubles as the runtime-permission request code: 1 is ringtone, 2 is
     * notification sound, 3 is alarm sound. onRequestPermissionsResult maps the same numbers back,
     * so they must stay in step.
     */
    private void requestSetSound(int requestCode, final int trackNumber) {
        // The code and track are stored before any dialog or permission request, because the
        // asynchronous callbacks read them from these fields rather than from the arguments.
        pendingRequestCode = requestCode;
        pendingRequestValue = trackNumber;
        // The storage permission is checked on every call. When it is granted, the sound is set at
        // once, with no dialog and no callback.
        final int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            // A code outside 1 to 3 matches no case, so nothing is set, but the pending pair below
            // is still cleared.
            switch (requestCode) {
            case 1:
                setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
            }
            // On the granted path the pending pair is cleared straight away. -1 in either field
            // means nothing is waiting.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        } else {
            // The system asks for a rationale when the user has denied the permission before. In
            // that case the request is made only after the user confirms in the dialog. Otherwise
            // the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is passed, not the requestCode parameter. The
                                // two are equal unless another request has replaced the pending
                                // one while the dialog was open.
                                ActivityCompat.requestPermissions(Audio335380.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                // Any button other than OK, which here is the dialog's cancel
                                // button, drops the pending request so a later permission result
                                // cannot act on it.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                        }
                    });
            } else {
                // The answer comes back through onRequestPermissionsResult with the same code,
                // which turns it back into a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null lastBadHtml makes every non-null URL count as new, and a null URL is never new.
        // For example, with lastBadHtml "u", isNewBadHtml("u") is false and isNewBadHtml("v") is
        // true.
        return (url != null && !url.equals(lastBadHtml));
    }

    // True when the cached copy of the given track exists on disk.
    private boolean isFileCached(String uri) {
        // The checks short-circuit, so getPath is never called without a bound cache service or
        // with a null or empty URI. PlaylistCacheTask calls this from its background thread.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Clears the load state first, so a cancel or restore after this point finds no running task.
     * The UI work is posted to the handler, which was created on the main thread during
     * construction.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the managed progress dialog, so it is neither shown nor restored
                    // after this point, whichever loader finished.
                    removeDialog(3);
                    String shoutcast = "";
                    // Metadata equal to null or the empty() value, compared by reference, shows
                    // only the item title with no listener section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        infoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example, item
                        // title "Station" and song "Song" give "Station\n\nSong".
                        infoTitle = metadata.getSongTitle().length() > 0 ? (item.title + newLine + newLine + metadata.getSongTitle()) : item.title;
                        // A non-zero status shows as online, and zero shows as offline.
                        shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are cleared on this path, so their sections in the
                    // dialog are hidden and only the title, the listener block and the description
                    // appear.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new info result always opens scrolled to the top. A saved offset applies
                    // only when the dialog is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields above must be set before this call, because showDialog(2) runs
                    // onPrepareDialog(2), which copies them into the view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the BUTTON_POSITIVE choice.
     * Dismissing with back or outside taps goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener yesNoListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, yesNoListener)
            .setNegativeButton(android.R.string.cancel, yesNoListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list scroll position and
     * track go to getPreferences in savePlaybackState, which is a separate store.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences;
        // Every call opens the same private file by name, so the values are shared by all
        // instances of this screen and survive the activity.
        preferences = getSharedPreferences("lanlabex.psalms.app.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Enum.valueOf throws on a stored name that matches no constant, so the fallback below is
        // reached only when the preferences object is null.
        Playlist.ShuffleMode state = (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (state == null) {
            // The fallback order is this screen's playlist, then the service, then SEQUENTIAL.
            state = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return state;
    }

    /**
     * SHUFFLE keeps the primary text colour and the current drawable. Every other mode uses the
     * secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The colour starts as the primary colour, and only the SHUFFLE case keeps it. Every other
        // mode also resets the drawable to the plain shuffle icon.
        int selectedColour = shuffleColor;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                selectedColour = repeatColor;
                break;

            case SHUFFLE:
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                selectedColour = repeatColor;
                break;
            }
            indicator.setColorFilter(selectedColour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Persists the mode with commit, which writes synchronously, and applies it to both this
     * screen's playlist and the service's playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The local playlist is shuffled first, so the hasSameOrder check below compares the
        // service list against the new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from this screen's,
            // for example not when both refer to the same object adopted in onServiceConnected.
            // That way one list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !sp.hasSameOrder(playlist) : true)) {
                sp.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null, so changes made from the options menu are silent, while
        // indicator taps show a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup rules as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // The same lookup as getShuffleMode, under the REPEAT_MODE key. A stored name that matches
        // no RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode mode = (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int selectedColour;
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour, so the
            // colour tells OFF apart from ALL_TRACKS.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                selectedColour = repeatColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                selectedColour = shuffleColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This filter is replaced by the setColorFilter call after the switch.
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                selectedColour = shuffleColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                selectedColour = repeatColor;
                break;
            }
            indicator.setColorFilter(selectedColour, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The service is updated through its setter and the local playlist through its field. With
        // no service bound, the mode is still persisted and reaches the service later through
        // getRepeatMode in onServiceConnected and the manager receiver.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The pause button shows only while playing and only when this screen's playlist is the
     * service's playlist. Otherwise play is shown, even if another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlaylistPlaying();

        // Both buttons are looked up once and cached. When both exist, exactly one is visible
        // after this call.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then only has its text replaced,
                // so it keeps this activity as its context.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * NONE. Only then is the ringtone option offered.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The write-settings permission exists from API 23. Earlier versions grant it implicitly.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            // canWrite reports whether the user has allowed this app to modify system settings,
            // which setting a ringtone needs.
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int property, int value) {
        // The request is stored before the dialog is shown, because the answer arrives later in
        // onActivityResult, which replays it from these fields.
        pendingRequestCode = property;
        pendingRequestValue = value;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI must name this app, so the settings screen opens on
                            // this app's own toggle.
                            intent.setData(Uri.parse("package:lanlabex.psalms.app"));
                            // 50 must match the check in onActivityResult. Returning from the
                            // settings screen delivers it whether or not the user changed
                            // anything.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
            });
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            // Reached only if a caller passes a value outside the three RingtoneManager types. The
            // shown callers pass only those three constants.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            // The label is looked up lazily and cached. Until it is found, progressBlinker has no
            // view to toggle.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the title view is missing, so saved state and no-track
        // comparisons follow the last requested title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // The intent is explicit and carries the EXPAND action. Its extras give the resource ids
        // of the file, title, description and type arrays, so the manager can build the entries on
        // its own.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335380_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This key must match the one built in onCreate. Every matches check that decides
        // whether this screen's playlist is the one being played depends on it.
        builder.id = "Audio335380/playlist_813698_725917_335380";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The builder's playlist is published to the manager before the expand intent is sent, so
        // the service finds it when it handles the action.
        Audio335380_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335380_track_files);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335380_track_titles);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335380_track_descriptions);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335380_track_types);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335380_playlist.json");
        // The manager is asked to save after expanding, so a later LOAD can read the expanded list
        // from the same JSON file.
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides
        // it.
        showRefreshAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the user granted
        // the permission there, the stored request is replayed, which then checks the storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The request is replayed only when both halves are set. requestSetSound then
                // stores them again and checks the storage permission.
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestSetSound(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no swatch colour. In that case the controls keep their background and the text
     * colour comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        if (toolbarBackgroundColor != -1) {
            // The swatch colour is kept in toolbarColor and painted behind the music controls.
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * shuffleColor serves as the primary control colour, and repeatColor is the secondary colour
     * derived from it. The indicators start in the secondary colour.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // -1 means no swatch text colour. The primary colour then comes from the toolbar theme,
        // and when the theme attribute resolves to 0 the current shuffleColor is kept.
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                shuffleColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            shuffleColor = toolbarTextColor;
        }
        // Without a toolbar theme, the secondary colour equals the primary colour, so the
        // indicators cannot show on and off by colour.
        repeatColor = shuffleColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId), shuffleColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = (TextView)findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(shuffleColor);
        }
        TextView timeLabel = (TextView)findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(shuffleColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(shuffleColor);
        }
    }

    /**
     * Re-reads the seek bar each time because onStop clears the field. Position or duration -1
     * from the service shows as "0:00". While playing, progress updates every 1000 ms through
     * progressRunnable.
     */
    private void updateSeekBar() {
        // With no service or another playlist loaded, the bar is disabled and left at its last
        // progress.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum and the progress come from the same service, so positions and
                    // duration share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is copied only when the title view is not cached, which
                    // happens on first show and after onStop cleared it. Otherwise a broadcast-set
                    // title is kept.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String timeString = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    int totalTime = audioService.getDuration();
                    timeString = "0:00";
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        // The first poll is scheduled here, and progressRunnable reschedules
                        // itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. It captures nothing but the
                // activity, so replacing it is harmless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and the service is told only when this playlist is
                        // the one loaded. Otherwise just the time label moves.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The play and pause buttons are refreshed only on the bound, matching-playlist
                // path. On the disabled path they keep their last state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms until the service stops playing. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress;
            // onStop sets seekBar to null, so after the activity stops the next run exits without
            // rescheduling.
            if (audioService != null && seekBar != null) {
                progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    // A -1 position is passed to the bar as it is, while the label shows "0:00".
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, phone
     * capability for ringtones. Each failure shows its own toast and nothing is sent.
     */
    private void setAsRingtone(int trackNumber, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Only the mounted state passes. Read-only media and every other state go to the storage
        // toast at the end.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // The notification and alarm types are allowed on any device. Only the
                        // ringtone type needs the phone check.
                        if (isNotGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service does the copy and the settings change. Its outcome
                            // arrives as a RINGTONE_SET or ERROR broadcast, which
                            // SetRingtoneReceiver receives and ignores.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams have no file to copy, so the message names the sound type
                        // the user chose.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play uses the playlist's current index, or 0 when there is no playlist, and always
            // sends player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // This screen's playlist is handed to the service first, so play starts from
                    // this list even if another screen's playlist was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When this playlist is not loaded in the service, prev and next only move the
                // local selection and redraw the rows, and playback does not change.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button always
                // toggles between the two.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the seek bar that
        // onCreate and updateSeekBar look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes through the shared static helper with the "material" argument.
        return sParentHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field, so onPrepareDialog can fill its children
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not show the dialog again, and a later load with restoreProgress
                                // false can use the one-day max age.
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

            case 3:
                // Indeterminate, because none of the loaders reports progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the load and clears pendingItem,
                        // so a later recreation does not restart it.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Ids other than 2 and 3 go to the base activity, which may return null.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is true, so a stale prepare after the
            // dialog was closed leaves the old text in place.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleValue = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleValue != null) {
                    // An empty or missing title shows the placeholder string instead of a blank
                    // line.
                    titleValue.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator and value are shown or hidden together. The
                // artist, album, year, listener and description sections below repeat this
                // pattern.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(infoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(infoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(infoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(infoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setText(infoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // description. A direct scrollTo here would be clamped against the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Dialog 3 starts the info load when it is prepared, so pendingItem must be assigned
            // before showDialog(3).
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose URI equals lastBadHtml skips the network request and
                    // shows empty metadata at once.
                    if (isNewBadHtml(item.uri)) {
                        // pendingItem must stay set while a task runs. onSaveInstanceState
                        // persists it, and onCreate restarts the load after recreation.
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio335380$16(this, item));
                        infoLoadTask = streamTask;
                        // The load is keyed only by the stream URI, and its result comes back
                        // through the callback built for this item.
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // Asset and remote loads share one callback built for this item.
                    TrackInfoListener callback = new Audio335380$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoLoadTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // Any IOException from opening the asset, such as a missing path,
                            // lands in the catch below without starting the task.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The fallback is posted rather than run directly, so it runs after
                                // the showDialog call that triggered this method has finished.
                                handler.post(new Audio335380$18(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read by URI through the
                        // remote task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoLoadTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // showDialog(3) with no pending item, for example after a restore with nothing to
                // load, closes the progress dialog and tells that no track info was got.
                if (handler != null) {
                    handler.post(new Audio335380$19(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action on, it is pinned to the toolbar with its icon. With it off, the
        // item is removed from the inflated menu.
        if (showShareAction) {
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
        // needRefreshAction is true only for expandable playlists. Otherwise the refresh item is
        // removed and its reference dropped.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The spinner request saved while the menu did not exist is replayed here, because
            // refreshMenuItem has just been found.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item, matching how the indicator
                // toggle treats modes.
                MenuItem shuffleItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF keeps the default id set above. A RepeatMode outside the three cases would
                // also check the off item.
                switch (mode) {
                    case OFF:
                        // Already set to default above
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. The playback state and
     * current track are saved only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // This item only shows a toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, because setupAdapter scrolls back
                // to it once the EXPANDED broadcast delivers the new list.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so super also sees them and its result
            // becomes the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // With no playlist these items do nothing and also fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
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

            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred. For example, a remote current track
                // with text "Song" and URI "u" shares the listening_to text for "Song", followed
                // by a space and "u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, though a remote URI can
                    // still be appended after it.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the text comes from this playlist's current item.
                    // An index of -1 leaves the text empty so the app-name fallback applies.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        shareText = describeTrack(item1);
                    }
                }
                if (shareText.length() == 0) {
                    // The last fallback shares the app name through the same listening_to format.
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is always reported as handled, even with no service to receive it.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id selects the action. Groups 1, 2, 3,
        // 4 and 6 are added in onCreateTrackContextMenu, and the numbers must match there.
        int trackNumber = item.getItemId();
        // -1 is not a row index, so such items are left to super.
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        boolean setAtLeastOne = false;
        Intent intent = null;
        switch (item.getGroupId()) {
        // Ringtone, notification and alarm first need the write-settings permission on API 23 and
        // above. Otherwise the request goes through the settings screen and comes back via
        // onActivityResult.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(1, trackNumber);
                } else {
                    requestWriteSettingsPermission(1, trackNumber);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(2, trackNumber);
                } else {
                    requestWriteSettingsPermission(2, trackNumber);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(3, trackNumber);
                } else {
                    requestWriteSettingsPermission(3, trackNumber);
                }
            }
            break;

        case 4:
            if (shareEnabled) {
                if (playlist != null) {
                    // The item is read by index, and a null item shows the toast rather than
                    // sharing.
                    AudioItem selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null) {
                        String shareText = describeTrack(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackNumber);
                if (item1 != null) {
                    item1.type.isLive();
                    pendingItem = item1;
                    // pendingItem is assigned before showDialog(3), because preparing that dialog
                    // starts the load from it.
                    showDialog(3);
                }
            }
            break;

        // 11 downloads and sets autoplay. 12 only downloads. Without a bound cache service the
        // request is sent to AudioCacheService as an intent instead.
        case 11:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackNumber);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                    // Downloads need a downloadable, non-live item. The bound call and the
                    // fallback intent carry the same autoplay choice, true here.
                    if (audioCacheService != null) {
                        audioCacheService.download(item1.uri, false, true);
                    } else {
                        intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item1.uri);
                        intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackNumber);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                    if (audioCacheService != null) {
                        // The same as case 11, with autoplay off on both paths.
                        audioCacheService.download(item1.uri, false, false);
                    } else {
                        intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item1.uri);
                        intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Cancelling needs the bound cache service. There is no intent fallback for this
            // action.
            if (playlist != null && audioCacheService != null) {
                AudioItem item1 = playlist.getItem(trackNumber);
                if (item1 != null) {
                    audioCacheService.cancelDownload(item1.uri);
                }
            }
            break;

        case 14:
        // Groups 14 and 15 both just play the chosen row.
        case 15:
            playTrack(trackNumber);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause (16) and stop (17) act only when the chosen track is the current track of the
        // playlist the service is playing. Otherwise the menu item is consumed with no effect.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                // startIndex and autoplay are reset before pausing, matching playTrack and stop,
                // so the service does not resume on its own.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Resets the saved position to 0. The player itself is also seeked only when this track is
        // the one currently loaded. The list is refreshed only if something was reset.
        case 18:
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        // The stored resume position is cleared along with the player seek, so the
                        // track starts from 0 the next time it plays.
                        audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                    }
                    setAtLeastOne = true;
                } else if (audioCacheService != null) {
                    // Another track, or another playlist, only has its stored position cleared and
                    // is not seeked.
                    audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                    setAtLeastOne = true;
                }
                if (setAtLeastOne) {
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackNumber);
                if (item1 != null) {
                    if (audioCacheService != null) {
                        // With a bound cache service the file is deleted directly. Otherwise a
                        // DELETE intent carries the URI.
                        audioCacheService.deleteCachedFile(item1.uri);
                    } else {
                        intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", item1.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group, even one whose action was skipped because it is disabled, reports
        // the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio335380_activity_title);
        // The controls layout is swapped into the stub here. NO_ID keeps the id from the inflated
        // layout instead of giving it the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons exist only after the stub is inflated, so these lookups must follow the step
        // above.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler and its layout manager must exist before setupAdapter runs, either here or
        // from a manager broadcast.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an accent colour not yet resolved.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean restoreProgress;
        if (savedInstanceState != null) {
            // restoreProgress becomes true when the track-info dialog was open or an info load was
            // pending. It selects max age 0 for the playlist load below.
            restoreProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreProgress;

            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreProgress = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is applied at once, so the title does not flash empty before the
            // service reports.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreProgress = false;
        }
        refreshPending = false;
        // While the manager is already loading or expanding, no new load is started. Its broadcast
        // will deliver the playlist, and expandable state is recomputed only on a fresh start.
        if (!Audio335380_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335380_track_types, R.array.Audio335380_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is passed instead
                // when a track-info dialog or a pending info load is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoreProgress ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays under
                // the same id as expandPlaylist, so it matches the service's copy in the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335380/playlist_813698_725917_335380";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio335380_track_files, R.array.Audio335380_track_titles, R.array.Audio335380_track_descriptions, R.array.Audio335380_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                // The adapter is attached only on this path. The expandable path waits for the
                // manager broadcast.
                setupAdapter();
            }
        } else {
            // After recreation these flags were restored from the bundle, so they are recomputed
            // only on a cold start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio335380_track_types, R.array.Audio335380_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio335380_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colours are applied once here. A later toolbar swatch can override them through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and track are saved on every pause, so setupAdapter can scroll back
        // after any reload.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denial or an empty result array, which the system gives when the request is
                // interrupted, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRequestValue holds the track number saved by requestSetSound before
                    // the permission prompt.
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every result, including denials and codes handed to
        // super, so a stale track number cannot be reused.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * When the screen comes back, an expanded but unsaved playlist is expanded again, and a saved
     * one is reloaded if it is no older than one day (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // AdManager.refresh runs only for expandable playlists, and any other stored status
            // starts no load.
            AdManager.refresh();
            PlaylistStatus status = Audio335380_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when a load is in progress. Its presence tells onCreate
        // that a load must resume.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written on every save, even when null, so a restore always replaces lastBadHtml.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open. onPrepareDialog
        // restores it with a posted scrollTo after layout.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can reapply the title before the service connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while a connection is pending. onStop resets both
        // flags after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            // Both services are bound with BIND_AUTO_CREATE, so binding alone creates them. The
            // playback bind carries the START action and player type 0.
            intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache bind is tied to the playback-bind condition, so both connections start and
            // stop together.
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBinding = true;
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired across start and stop.
        if (audioReceiver == null) {
            // CATEGORY_DEFAULT is added to every filter, so only broadcasts that match an action
            // and carry no other category are received.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before any connection completes, so the bar is usually disabled here.
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so a write in progress
        // is not overlapped.
        if (playlistExpandable && !Audio335380_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving happens only for expandable playlists, whose contents came from the manager.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is skipped when no bind is pending or active, because unbindService throws for
        // a connection it does not know.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next lookups re-find the views after the activity is shown again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed while stopped. onRestart may start a new expand or load, which
        // shows it again.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is cancelled with interruption. Its callbacks may still be scheduled, so the
        // fields are cleared as well.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker runnable holds the activity through currentTimeView, so it is stopped when
        // the activity is destroyed.
        progressBlinker.stop();
    }

    private void savePlaylist() {
        // The manager reads the playlist from its class-level slot, so the slot is filled before
        // the intent is sent.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335380.PlaylistManager.action.SAVE", null, this, Audio335380_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335380_playlist.json");
        Playlist saveTarget = playlist;
        // playlist may be null here. The manager then receives a null playlist along with the SAVE
        // action.
        Audio335380_PlaylistManager.setCurrentPlaylist(saveTarget);
        startService(intent);
    }

    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners. Later calls
        // only swap its playlist, so view state and listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335380));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position saved by savePlaybackState. 0 is used when nothing is
            // saved.
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // A refresh that asked for playback starts track 0 only when the service is stopped, or
        // paused on a different playlist.
        if (refreshPending && playlist != null && audioService != null) {
            // The check reads the service's playlist after syncServicePlaylist has already handed
            // it the new one.
            Playlist sp = audioService.getPlaylist();
            boolean playlistIsCurrent = playlist.matches(sp);
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                // The caller has already stored the new list in playlist. When the service's list
                // is equal to it, no index mapping is needed and only the playback state is
                // copied.
                if (!sp.isEqualTo(playlist)) {
                    // A service list that does not match is left alone and not replaced, so
                    // another screen's playback continues.
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first by identity and then by URI, and -1 means no match.
                    int trackIndex = sp.getCurrentIndex();
                    // For example, the service has item X at index 3 of its list and X is at index
                    // 5 of the new list. If index 3 still holds X, 3 is kept. If not, the lookup
                    // gives 5.
                    if (trackIndex == -1 || !AudioItem.areSame(sp.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackIndex = newPlaylist.indexOf(selectedItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one past the new playlist's size is dropped, so the new
                    // playlist keeps whatever current index it was built with.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the list rows show the same state
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or a matching one. Mismatches returned
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect, an empty service receives this playlist. A service already holding the same key
     * is adopted instead, so the activity and the service share one playlist object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read through the binder's reference. The shown code calls
            // getPlaybackState on it without a null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceStarting stays true after connecting. onStop clears both flags.
            serviceBound = true;
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // A service that is already paused when the screen connects starts the time label
            // blinking at once.
            if (state == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // An empty service receives this playlist with autoplay off, so connecting never
                // starts playback.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A service playlist with a different key is left alone, so another screen's
                    // playback continues.
                    if (playlist.matches(sp)) {
                        playlist = sp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are refreshed from preferences after connecting, because the activity
            // may have drawn them before the service was available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each screen gets its own cache records file, and switchCache selects it before the
            // reconcile task reads any records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            String path = "Audio335380_cache.dat";
            audioCacheService.switchCache(path);
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            // owner is set before execute, because doInBackground reads it with no null check.
            cacheTask.owner = Audio335380.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335380.PlaylistManager.action.LOAD", null, this, Audio335380_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335380_playlist.json");
        // maxAge is passed on as MAX_AGE_MILLISECS. The shown callers pass either 0 or one day.
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackNumber) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (trackNumber < 0) return;
        playTrack(trackNumber);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        // Only valid indices get a menu. The info entry is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem selectedItem = playlist.getItem(trackNumber);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // The info entry uses group 6 and carries the row index as its item id, which
                // onContextItemSelected relies on.
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isNotGsmPhone()) {
                    // The ringtone entry is also gated on the phone check, which setAsRingtone
                    // repeats for that type.
                    menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The current index is set before the adapter item is read, so the list highlights the
     * requested track. Without a service nothing is started.
     */
    private void playTrack(int trackNumber) {
        AudioItem selectedItem = null;
        if (playlist != null) {
            // An out-of-range number is passed to setCurrentIndex unchecked. The adapter lookup
            // below decides whether anything plays.
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // A null adapter item, for example for an index the adapter has no row for, starts
            // nothing.
            selectedItem = (AudioItem)adapter.getItem(trackNumber);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", trackNumber);
                startService(intent);
                // The cached title view is dropped, so the next updateSeekBar copies the new
                // track's title from the service.
                trackTitleView = null;
                // If the service is not bound yet, for example while connecting, it is bound with
                // the same play intent so the connection callback can update the UI.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in startProgressWhenReady,
     * and onCreateOptionsMenu replays it once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // While the progress layout is set as the refresh item's action view, it replaces the
            // item's icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the item's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction may be null. Every comparison below is written as constant.equals(action),
            // so a null action simply matches no branch.
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // only reflect its own playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name. A missing or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // While paused, the seek bar keeps its position and the time label blinks.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    // The blinker is stopped and the label forced visible only once the label view
                    // is known. Before that, the blinker keeps running.
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        // Preparing resets the bar and time to zero before the new track reports a
                        // position.
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // After a stop, the title is cleared unless it already shows the no-track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Every state change redraws the rows, so their playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    // The broadcast position drives both the bar and the label, without asking the
                    // service. A missing extra gives 0.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string. A non-empty one is
                // suppressed while stopped, unless the title already shows no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null                                              &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null                                                &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the current title in place.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced below, because it compares the
                // service's playlist with the old one. It is false when there is no service, or
                // when the service holds a playlist with a different key. It is true when the
                // service has no playlist.
                boolean playlistIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsCurrent = false;
                }
                // The modes come from preferences and are applied to the new list before it is
                // handed to the service and the adapter.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist loadedPlaylist = Audio335380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist, with the current shuffle and repeat modes applied, is
                    // written back through the playlist manager.
                    savePlaylist();

                    // When playlistIsCurrent is true, audioService was non-null at the check
                    // above.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and blink state are refreshed for the new list, since it may
                    // now be the one the service holds.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays, and
                // that result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering rule as the loaded case: decide whether the service was playing
                // the old playlist before replacing it.
                boolean playlistIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist loadedPlaylist = Audio335380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved, nothing else to do
            } else if ("lanlabex.psalms.app.Audio335380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant. A missing one is ignored,
                // but an unknown name makes valueOf throw.
                PlaylistStatus status = (statusStr == null) ? null : PlaylistStatus.valueOf(statusStr);
                if (status != null) {
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        // Only an expand error hides the spinner. Load and save errors leave the
                        // screen as it is.
                        hideRefreshAction();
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
                // Nothing to do
            } else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Runs over every playlist entry off the UI thread and brings the cache records back in line
     * with what is on disk and what the service is playing. Returns true when any record changed,
     * so onPostExecute refreshes the list. owner must be set before execute, as it is dereferenced
     * with no check.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, String, Boolean> {
        Audio335380 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            // The playlist reference is read once, so the loop works on that list even if the
            // field is replaced while it runs.
            Playlist playlist = owner.playlist;
            boolean refresh = false;
            if (playlist != null && owner.audioCacheService != null) {
                // Storage state is sampled once per run. Readable decides whether downloaded
                // records stay valid, and writable decides whether queued entries start.
                boolean storageAvailable = CacheSettings.isStorageReadable();
                boolean cacheAll = CacheSettings.isStorageWritable();
                if (owner.audioService != null) {
                    boolean currentPlaylist = playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used so that no entry
                    // here matches.
                    AudioItem playingItem = (currentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Cancellation is checked once per entry, so onStop stops the loop between
                        // items and never in the middle of one.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            // Entries with no cache record are skipped here. Only the playing-item
                            // status below can still touch them.
                            if (owner.audioCacheService.contains(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isCached = owner.isFileCached(key);
                                    // A record marked downloaded is reset when its file is gone or
                                    // storage is unavailable. For example, after external storage
                                    // is unmounted every downloaded entry is reset.
                                    if (!isCached || !storageAvailable) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are started here, except
                                // live streams and items that are not downloadable.
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)     &&
                                            (!currentPlaylist || !playing)) {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            refresh = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING when the player runs, and
                            // PAUSED when paused. A stopped player leaves its record unchanged.
                            if (currentPlaylist && playing) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState status;

                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.audioCacheService.setStatus(key, status);
                                    refresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked against
                    // disk and storage, and status is left unchanged.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.contains(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isCached = owner.isFileCached(key);
                                    if (!isCached || !storageAvailable) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The result is boxed for AsyncTask, and true makes onPostExecute redraw the list.
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // No refresh is done after cancellation, since onStop cancels the task while views may
            // be going away.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
