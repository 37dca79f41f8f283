/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * through a control strip with play, pause, previous, next, a seek bar, and shuffle and repeat
 * toggles. If the track resources are not expandable, the list is built directly from string-array
 * resources. Otherwise it is requested from Audio335406_PlaylistManager through start intents, and
 * the replies arrive as broadcasts: LOADED adopts the list, NOT_LOADED triggers an expand, and
 * EXPANDED adopts the expanded list. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes all of that and saves an expandable list. Long-pressing a
 * track leads to a track info fetch and dialog, to setting a ringtone, notification or alarm sound
 * behind a settings step and a storage permission step, to sharing, or to cache downloads. Shuffle
 * and repeat modes persist in a named SharedPreferences file and are re-read whenever a mode is
 * needed.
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
 * Serves as the click listener for every control button and as both track listeners of its
 * PlaylistAdapter, since refreshAdapter passes this activity three times into the adapter
 * constructor. onClick, onTrackClick and onCreateTrackContextMenu are therefore the entry points
 * for user input, and each one dispatches on a view id, a track index or a menu group id.
 */
public class Audio335406 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;

    ////////////////////////////////////////////////////////////////////////////
    // statics
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

    ////////////////////////////////////////////////////////////////////////////
    // controls
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from this manager into the "listIndex"
     * preference, and refreshAdapter scrolls back to that row, so the list position survives
     * leaving and re-entering the screen.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * updateSeekBar looks this up again on each call, and onStop sets it to null. progressUpdater
     * and the POSITION_CHANGED handler do nothing while it is null, which ends the once-a-second
     * updates after the activity stops.
     */
    private SeekBar seekBar;
    /**
     * This is a cached lookup that playTrackAt and onStop set back to null. When it is null,
     * updateSeekBar pulls the now-playing text from the service again, which refreshes the title
     * after a new track is started.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This is set only when the palette callback supplies a real swatch, and it becomes the
     * control strip's background.
     */
    private int toolbarColor;
    
    ////////////////////////////////////////////////////////////////////////////
    // services
    private AudioService audioService;
    private boolean serviceBound = false; // true between onServiceConnected and onServiceDisconnected
    /**
     * Set before each bindService call, in onStart or playTrackAt, and cleared only by onStop. It
     * stops onStart from binding twice, and onStop checks it to decide whether playerConnection
     * has to be unbound.
     */
    private boolean serviceBinding = false;
    /**
     * This stays null until cacheConnection connects. While it is null, isCachedFile returns
     * false, and the download and delete menu actions fall back to sending start intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection callback and cleared by its disconnect callback or by onStop.
     * onStop unbinds when either this flag or cacheBinding is true.
     */
    private boolean cacheBound;
    private boolean cacheBinding = false; // true from the cache bindService until onStop unbinds
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop, so its
     * loop stops at the next item once isCancelled() turns true.
     */
    private CacheSyncTask cacheTask;
    
    ////////////////////////////////////////////////////////////////////////////
    // show track info
    boolean showingTrackInfo;
    /**
     * This view is inflated once by onCreateDialog(2) and filled by onPrepareDialog.
     * onSaveInstanceState reads its scroll view's offset into trackInfoScrollY.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Holds the item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog to start the fetch. postTrackInfo, a cancelled progress dialog, a failed
     * asset open and onDestroy clear it. It is also saved as a parcelable, so a fetch still
     * pending at recreation makes onCreate treat the state as restoring track info.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a URI against this value. A live item whose URI equals it skips the
     * stream fetch and shows empty metadata instead. It is saved and restored under the
     * "LastBad7Html" key, and marking it volatile keeps reads and writes from different threads
     * visible to each other.
     */
    volatile String lastBadHtml;
    
    ////////////////////////////////////////////////////////////////////////////
    // data
    private Playlist playlist;
    /**
     * Holds the last text given to setTrackTitle. It is stored even when the title view is
     * missing, so the saved state can put it back. The receiver also compares it with the no_track
     * string before it clears the title.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. The two share paths pass it
     * back to AppUtils.getAppName to build their fallback text.
     */
    int colorIndex = -1;
    /**
     * Decided from the track type and file arrays when the playlist manager is idle. It gates
     * onRestart's reload, onStop's save, and whether the refresh action exists at all.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. While it is true, refreshAdapter and the service connection
     * start playback at track 0 and then clear it.
     */
    private boolean awaitingExpand;
    private CacheLoadTask metadataTask;
    
    ////////////////////////////////////////////////////////////////////////////
    // internals
    private boolean retainingInstance;
    /**
     * Holds the refresh menu item only while needRefreshAction kept it in the menu. Otherwise it
     * is null, and the spinner methods leave the menu alone.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner that came before the menu existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * When this is true, onCreateOptionsMenu keeps the refresh item; otherwise it removes that
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Holds the sound type waiting on a permission step: 1 for ringtone, 2 for notification, 3 for
     * alarm, or -1 for none. The value doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map the result back to the type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index whose sound is pending, or -1. It is read after the asynchronous
     * permission replies come back, so it has to stay in step with pendingPermissionRequest and is
     * cleared together with it.
     */
    private int pendingPermissionTrack = -1;
    /**
     * onStart refreshes this from PodcastPreferences on each start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast object is created lazily and reused, so a new message replaces the text of the
     * visible toast rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor with either the supplied text color or the toolbar theme's
     * primary color. It tints play, pause, previous, next, the times, the title, and the active
     * shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    /**
     * applyThemeColor derives this secondary tint from the toolbar theme and the accent color. It
     * colors the shuffle and repeat indicators while they are inactive.
     */
    private int iconTint = -536870913;
    /**
     * The allow flags gate both the context menu entries and their handlers in
     * onContextItemSelected. Ringtone entries also need isPhoneDevice().
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * onCreateOptionsMenu uses this to pin the share item as an always-visible action; when it is
     * false, the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * The blinker's runnable flips this on every tick. Each tick shows the current time view when
     * the flag is true and hides it when false, which makes the paused time blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it from the info tasks'
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * onCreate records the display rotation here.
     */
    private int lastRotation = -1;
    
    
    ////////////////////////////////////////////////////////////////////////////
    // getHandleCustomWindowColor
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // onToolbarSwatchReady
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch is available, so the control strip keeps its background.
        // applyThemeColor still runs, and when it receives -1 as well it falls back to the toolbar
        // theme's primary color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout l = (LinearLayout)this.findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    ////////////////////////////////////////////////////////////////////////////
    // describeTrack
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" and leaves out empty parts together with their
        // commas. For example, a title "Psalm 1" with no artist, album "Songs" and year "1999"
        // gives "Psalm 1 (Songs, 1999)", and a title alone gives just the title. The text is
        // always passed through the listening_to format string.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. The branches below choose which part comes first, so the list never
                // starts with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                // A remote item also carries its URI after a space, so a shared text points to the
                // stream, for example "Psalm 1 (Songs) " followed by the URI.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // An item with no title is described by its URI alone. If the URI is empty too,
                // trackText stays "" and only the format string's own text remains.
                String sourceDesc = item.uri;
                if (sourceDesc != null && sourceDesc.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    ////////////////////////////////////////////////////////////////////////////
    // requestSoundPermission
    private void requestSoundPermission(final int soundType, final int track) {
        // The type and track are stored first because the dialog callbacks and
        // onRequestPermissionsResult read these fields rather than this method's arguments.
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            
            // When Android asks for an explanation first, a dialog explains the request, and only
            // OK starts it. The request code is pendingPermissionRequest, which still holds
            // soundType at that moment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showActionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Any button other than OK counts as a refusal and clears the pending
                            // request, just as cancelling the dialog does.
                            switch (id) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio335406.this,
                                      new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                
            } else {
                // The sound type is used as the request code, so onRequestPermissionsResult's
                // cases 1 to 3 line up with the cases below.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        } else {
            // The permission is already held, so the sound is set at once. Types 1, 2 and 3 map to
            // the ringtone, notification and alarm constants, and any other value does nothing
            // before the pending state is cleared.
            switch (soundType) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // loadPlaylistFile
    private void loadPlaylistFile(long maxAge) {

        // Asks the playlist manager service to load the saved JSON playlist file, passing maxAge
        // in milliseconds. The answer does not come back here: it arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast at PlaylistManagerReceiver, and NOT_LOADED goes on to
        // expandPlaylist.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335406.PlaylistManager.action.LOAD",
            null, this, Audio335406_PlaylistManager.class);

        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335406_playlist.json");
        // Callers pass either 0 or 1000*60*60*24 = 86,400,000 ms, which is one day.
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////
    // showActionDialog
    private void showActionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button id. The
        // separate cancel listener handles Back or a touch outside the dialog, so callers can
        // clear their pending state on every kind of dismissal.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    ////////////////////////////////////////////////////////////////////////////
    // postTrackInfo
    void postTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        
        // The task state is cleared at once, on whatever thread called, so onSaveInstanceState no
        // longer saves pendingItem. The dialog work itself is posted to the main thread handler.
        infoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    
                    // remove the progress dialog
                    removeDialog(3);
                    
                    String shoutcastMetadata = "";
                    
                    // Null metadata and the shared empty instance (compared by identity) both give
                    // a title-only result with no listener statistics section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        
                        String lineSep = System.getProperty("line.separator");
                        
                        trackInfoTitle = track.title;
                        // A non-empty song title goes under the track title after a blank line,
                        // for example "Station", then an empty line, then "Current song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep+lineSep+metadata.getSongTitle();
                        }
                        
                        // This builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak, max, then bitrate.
                        shoutcastMetadata += (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+lineSep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+lineSep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)+lineSep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners)+lineSep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    
                    trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those rows. Only the title, any listener statistics and the description
                    // remain, and trackInfoScrollY goes back to 0 so the new dialog opens at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    // show the track info dialog
                    showDialog(2);
                    
                    isNewHtml(track.uri);
                }
            });
        }
        
    }

    ////////////////////////////////////////////////////////////////////////////
    // stopRefreshProgress
    private void stopRefreshProgress() {
        // Clearing progressPending keeps a later onCreateOptionsMenu from bringing the spinner
        // back after an expand has finished or failed.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // updateShuffleIndicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and switches to the accent tint. SEQUENTIAL and any
        // other mode reset the standard shuffle drawable and use the inactive iconTint.
        final ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int tintColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTint;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // updatePlayButtons
    private void updatePlayButtons(boolean startPlaying) {
        // The pause button shows only when a start is requested and the service holds a list that
        // matches this one. For example, if the service is playing some other activity's list, the
        // play button stays visible here.
        boolean hidePlay = startPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // syncPlaylistWithService
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When both exist, the new list is
        // handed to the service and startIndex is reset to 0, unless the service is playing a list
        // that the new one does not match.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            // When the service holds a different object than this activity's list but its list
            // matches the new one, the position being played is carried over into the new list.
            if (!serviceList.isEqualTo(playlist)) {
                if (!serviceList.matches(newPlaylist)) {
                    return;
                }
                int serviceIndex = serviceList.getCurrentIndex();
                // The service's index is trusted only if it points at the item the service is
                // actually playing. Otherwise that item is looked up in the new list, first as an
                // item and then by URI. For example, if the service plays the item at old index 4
                // and the new list has it at 6, the new list's current index becomes 6.
                if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        serviceIndex = newPlaylist.indexOf(serviceItem);
                        if (serviceIndex == -1) {
                            serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        serviceIndex = -1;
                    }
                }
                // An index of -1, meaning the item was not found, or any index out of range leaves
                // the new list's current index unchanged.
                if (newPlaylist.isValidIndex(serviceIndex)) {
                    newPlaylist.setCurrentIndex(serviceIndex);
                }
            }
            // The service's playback state is copied, so the list handed over below reports the
            // same playing or paused state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    // setShuffleMode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode is applied to both this activity's list and the service's list. The service's
        // list is reshuffled only when there is no local list or its order differs from the local
        // one, so after one shuffle both lists can keep the same order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by name under "PLAYLIST_MODE" with a synchronous commit, and
        // getPlaylistOrder reads it back from there, so the preference is the value every later
        // read uses.
        final SharedPreferences prefs = getPreferences3();
        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The menu paths pass null, so only the toggle button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // updateRepeatIndicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int tintColor;
            // OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one
            // icon in the accent tint, and ALL_TRACKS shows the plain icon in the accent tint.
            switch(repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTint;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // setRepeatMode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        // The mode goes to the service through its setter and to the local list as a field. It is
        // then stored as "REPEAT_MODE" and read back by getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // isCachedFile
    static boolean isCachedFile(final Audio335406 activity, String uri) {
        // The method is static and takes the activity because CacheSyncTask calls it from its
        // background thread with its own activity reference. It returns false when no cache
        // service is bound or the URI is empty; otherwise it checks whether the file exists at the
        // path the cache service reports.
        if (activity.audioCacheService == null) {
            return false;
        }
        if (uri == null || uri.length() == 0) {
            return false;
        }
        final String fullPath = activity.audioCacheService.getPath(uri);
        File f = new File(fullPath);
        return f.exists();
    }

    ////////////////////////////////////////////////////////////////////////////
    // setCurrentTimeText
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // requestSettingsPermission
    private void requestSettingsPermission(final int soundType, final int track) {
        // Permission to modify system settings cannot be requested with the runtime permission
        // dialog, so after confirmation the user is sent to the system settings screen for this
        // package. Request code 50 brings the flow back through onActivityResult, which checks
        // again and then continues into requestSoundPermission with the stored type and track.
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = track;
        showActionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:lanlabex.psalms.app"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    ////////////////////////////////////////////////////////////////////////////
    // showToast
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // The toast is made once with empty text, and each call sets new text on it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // expandPlaylist
    private void expandPlaylist() {
        
        // Starts a full rebuild of the playlist from the track resource arrays by the manager
        // service. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and either one
        // stops the spinner started at the end of this method.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335406.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio335406_PlaylistManager.class);
        
        // An empty list carrying the id, modes and owner goes to the manager through a static
        // field before the service is started, so the manager already holds it when the intent
        // arrives. The id string is the same one onCreate uses for its resource-built list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335406/playlist_813698_725917_335406";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        
        Audio335406_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // The manager receives resource ids rather than values: the four arrays of files, titles,
        // descriptions and types, plus a flag that asks it to save the result to the JSON file
        // afterwards.
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335406_track_files);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335406_track_titles);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335406_track_descriptions);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335406_track_types);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335406_playlist.json");
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        startRefreshProgress();
    }

    ////////////////////////////////////////////////////////////////////////////
    // updateSeekBar
    private void updateSeekBar() {
        
        // The seek bar is looked up again because onStop set the field to null. If the layout has
        // no seek bar, nothing below runs, including the play button update.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        // The bar is live only when a service is bound and its list matches this one. In every
        // other case it is disabled, and the play and pause buttons are left as they are.
        if (audioService != null && isPlayingPlaylist()) {
            
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack()) {
                
                // Both the maximum and the progress come from the service, and TimeFormatter turns
                // them into text. A position or duration of -1 is shown as "0:00".
                seekBar.setMax(audioService.getDuration());
                
                if (titleView == null) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                
                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                
                // While the service is playing, progressUpdater runs one second later and keeps
                // rescheduling itself until playback stops or the seek bar goes away.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                
            } else {
                seekBar.setProgress(0);
            }
            
            // The listener is replaced on every call. Only drags by the user seek, and a drag on a
            // list the service is not playing moves just the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar view) {}
                @Override
                public void onStopTrackingTouch(SeekBar view) {}
                @Override
                public void onProgressChanged(SeekBar view, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
            });
            
            updatePlayButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onCreateTrackContextMenu
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // Each entry's item id is the track index and its group id is the action: 6 for info, 1
        // for ringtone, 2 for notification, 3 for alarm, and 4 for share. onContextItemSelected
        // decodes both values.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry appears only on devices that report a phone radio, and setAsSound
            // rejects ringtones on other devices again.
            if (allowRingtone && isPhoneDevice()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class sets the content view, which is why the views looked up below exist by
        // the time this method uses them.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio335406_activity_title);

        // The control strip is inflated from a ViewStub. If inflation produced nothing, the stub
        // is hidden so no empty space remains.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id from its own layout, instead of the stub
            // giving it a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All the control buttons share this activity as their listener, and onClick tells them
        // apart by view id. Buttons missing from the layout are skipped.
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

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // This lookup runs only while the field is still at -1, so a value set before onCreate is
        // kept.
        if (colorIndex == -1) {
            colorIndex = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // These keys have to match those written in onSaveInstanceState. A missing key restores
        // null, false or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time counts as restoring track info even if the dialog
            // was not yet up. That affects the maximum age chosen below.
            if (pendingItem != null) {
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
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh-action flags are only restored here. onCreateOptionsMenu
            // acts on them later, once the menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        
        // This is cleared so a restored activity does not start playback at track 0 by itself.
        awaitingExpand = false;
        
        // When the manager is idle, the list is either loaded from the saved file or, if not
        // expandable, built synchronously from the resource arrays. When the manager is busy, its
        // broadcast delivers the list once onStart registers the receiver.
        if (!Audio335406_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335406_track_types,
                R.array.Audio335406_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                // A 0 maximum age is passed when track info is showing or pending; otherwise the
                // age is one day (86,400,000 ms).
                final long maxAge = (showingTrackInfo || restoringTrackInfo ? 0 : 1000*60*60*24);
                loadPlaylistFile(maxAge);
            } else {
                // withResources returns the builder that is configured and built below. The modes
                // come from the stored preferences, so a resource-built list opens with the last
                // chosen shuffle and repeat.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335406/playlist_813698_725917_335406";
                
                Playlist.PlaylistBuilder builder2 = builder.withResources(this, R.array.Audio335406_track_files, R.array.Audio335406_track_titles, R.array.Audio335406_track_descriptions, R.array.Audio335406_track_types);
                
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = getPlaylistOrder();
                builder2.repeatMode = getRepeatMode();
                builder2.owner = getClass().getName();
                
                playlist = builder2.build();
                refreshAdapter();
            }
            
        } else {
            // On a fresh start, expandability is worked out again here. When the activity is
            // restored, the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio335406_track_types,
                    R.array.Audio335406_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the spinner at once. If the menu is not there yet,
            // progressPending defers it until the menu is created.
            if (Audio335406_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // While this activity is in front, the volume keys change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColor take the colors from the toolbar theme until the swatch
        // callback provides real ones.
        applyThemeColor(-1);
        
    }

    ////////////////////////////////////////////////////////////////////////////
    // onDelayedAdLoad
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    ////////////////////////////////////////////////////////////////////////////
    // onDestroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // A running fetch is cancelled and its state cleared, so nothing waits on a dialog of a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        // Stopping the blinker keeps its runnable from toggling the time view after the activity
        // is gone.
        if (blinker != null) {
            blinker.stop();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // applyThemeColor
    private void applyThemeColor(int accentColor2) {
        
        // An accent value of -1 means "use the theme". If no toolbar theme resolves either,
        // accentColor keeps its previous value. iconTint then becomes the theme's secondary text
        // color derived from the accent, or the accent itself when there is no theme.
        int value = accentColor2;
        if (value == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                value = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                this.accentColor = value;
            }
        } else {
            this.accentColor = value;
        }
        
        this.iconTint = this.accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), this.accentColor);
        }
        
        // The transport buttons, the title and both time texts take the accent color. The shuffle
        // and repeat indicators take iconTint, and their update methods switch them to the accent
        // when they are active.
        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.accentColor);
        }
        
        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        
        final ImageView previousIcon = (ImageView)findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types that requestSoundPermission used as request codes. A
        // grant sets the sound for pendingPermissionTrack. An empty result array, from an
        // interrupted request, does nothing, and other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later unrelated result cannot
        // reuse these values.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    ////////////////////////////////////////////////////////////////////////////
    // playTrackAt
    private void playTrackAt(int track) {
        
        // The track is marked current in the local list first, so the rows and a later play button
        // press agree on the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        
        // The item is taken from the adapter, which has to be a PlaylistAdapter. Without an item
        // or a bound service, the method stops after marking the track as current.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter)adapter : null);
        AudioItem item = (playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(track) : null);
        
        if (item != null && audioService != null) {
            
            // The service gets this whole list with auto-play off, and then a play-action intent
            // for the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            final String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            
            intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", track);
            
            startService(intent);
            
            // Setting the cached title view to null makes the next updateSeekBar load the new
            // now-playing text.
            titleView = null;
            
            // If no connection exists yet, the play intent is also used to bind, and
            // playerConnection refreshes the controls when it connects. Otherwise the controls are
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
            
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // savePlaybackState
    private void savePlaybackState() {
        // Only runs once the layout manager exists. When no row is fully visible, the position is
        // -1 and the saved index becomes 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences(MODE_PRIVATE) gives this activity's own preference file, which is
            // separate from the named file that holds the shuffle and repeat modes.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    // refreshAdapter scrolls to "listIndex". When there is a playlist, its
                    // playback state name and current index are stored alongside.
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // getRepeatMode
    private Playlist.RepeatMode getRepeatMode() {
        // Reads "REPEAT_MODE" with OFF as the default. A stored name that is not a constant makes
        // valueOf throw IllegalArgumentException. The fallbacks to the playlist, then the service,
        // then OFF apply only when no preferences object is returned.
        Playlist.RepeatMode playlistMode = null;
        final SharedPreferences prefs = getPreferences3();
        if (null != prefs) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            playlistMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistMode;
    }

    ////////////////////////////////////////////////////////////////////////////
    // refreshAdapter
    private void refreshAdapter() {
        
        // The adapter is created on the first call, with this activity as its three listeners;
        // after that only its playlist is swapped. The previously saved scroll position is then
        // restored.
        if (recyclerView == null) {
            return;
        }
        
        final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335406));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // With a start pending, playback begins at track 0 when the service is stopped, or when it
        // is paused on a list that does not match this one. The flag is cleared in every case, so
        // this happens at most once per pending start.
        if (awaitingExpand && playlist != null && audioService != null) {
            Playlist svcPl = audioService.getPlaylist();
            boolean match = playlist.matches(svcPl);
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                // start a new session
                playTrackAt(0);
            }
            awaitingExpand = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // startRefreshProgress
    private void startRefreshProgress() {
        // Without a menu item, the request stays pending. With one, the spinner layout replaces
        // the item's icon and the request is consumed.
        progressPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // savePlaylist
    private void savePlaylist() {
        
        // Like expandPlaylist, this hands the list to the manager through a static field before
        // starting the service. The PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("lanlabex.psalms.app.Audio335406.PlaylistManager.action.SAVE", null,
            this, Audio335406_PlaylistManager.class);
        
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335406_playlist.json");
        
        Audio335406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        
    }

    ////////////////////////////////////////////////////////////////////////////
    // isNewHtml
    private boolean isNewHtml(String text) {
        // Returns false for a null URI or for the URI stored in lastBadHtml, which makes
        // onPrepareDialog skip the stream fetch for that live item.
        return text != null && !text.equals(lastBadHtml);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onRestart
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status is expanded
        // again, a SAVED status is reloaded if the saved file is older than one day, and any other
        // status does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio335406_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000*60*60*24); // once a day
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // getSoundTypeName
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for error toasts. Callers pass only the
        // three types chosen by the sound-type switches, and any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // The exception message includes the rejected value, for example "Invalid type:
                // 9".
                throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned as an always-visible action with its icon or removed
        // altogether.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists, and any spinner request made before
        // the menu existed is replayed on it. Otherwise refreshItem is set to null so the spinner
        // methods leave the menu alone.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and the already-filled menu are passed to the base class overload to finish
        // menu creation.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onBackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////
    // getActivityTypeForAnalytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    ////////////////////////////////////////////////////////////////////////////
    // getActivityTitleForAnalytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335406_activity_title);
    }

    ////////////////////////////////////////////////////////////////////////////
    // getEventName
    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    ////////////////////////////////////////////////////////////////////////////
    // canWriteSettings
    private boolean canWriteSettings() {
        // On API 23 and newer, changing system sound settings needs Settings.System.canWrite.
        // Earlier versions grant it with the install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // setTrackTitle
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so onSaveInstanceState keeps the
        // latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // isPlayingPlaylist
    private boolean isPlayingPlaylist() {
        // True when a service is bound and its list matches this one. The playback state is not
        // checked, so a paused or stopped match also counts.
        return audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist());
    }

    ////////////////////////////////////////////////////////////////////////////
    // setAsSound
    private void setAsSound(int track, int soundType) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and not a ringtone on a device without a phone radio. Each failure
        // shows its own long toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(track)) {
                    selected = playlist.getItem(track);
                }
                if (selected != null) {
                    if (selected.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the RingtoneManager type. Its replies arrive at SetRingtoneReceiver.
                    Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    soundIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", selected);
                    soundIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(soundIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // getPlaylistOrder
    private Playlist.ShuffleMode getPlaylistOrder() {
        // Works like getRepeatMode, reading "PLAYLIST_MODE" with SEQUENTIAL as the default. An
        // unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shufflePlaylistOrder = null;
        final SharedPreferences prefs = getPreferences3();
        if (null != prefs) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shufflePlaylistOrder = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shufflePlaylistOrder == null) {
            if (playlist != null) {
                shufflePlaylistOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflePlaylistOrder = audioService.getShuffleMode();
            } else {
                shufflePlaylistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflePlaylistOrder;
    }

    ////////////////////////////////////////////////////////////////////////////
    // setTotalTimeText
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // isPhoneDevice
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    ////////////////////////////////////////////////////////////////////////////
    // isDetailActivity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // isToolbarEnabled
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // getParentClassNamesArray
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ////////////////////////////////////////////////////////////////////////////
    // isParentReachable
    @Override
    protected boolean isParentReachable() {
        // Asks the shared static resolver whether the parent screen can be reached under the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    ////////////////////////////////////////////////////////////////////////////
    // onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
        super.onSaveInstanceState(savedInstanceState);
        
        // pendingItem is written only when a fetch is in flight, and its presence alone tells
        // onCreate that the dialog flow was interrupted.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view. If the dialog is not showing, the
        // last stored trackInfoScrollY is not saved again, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        
        // These keys must match the reads in onCreate. The spinner state is saved as
        // "StartProgressWhenActionReady".
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        
    }

    ////////////////////////////////////////////////////////////////////////////
    // onRestoreInstanceState
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////////////////
    // getPreferences3
    private SharedPreferences getPreferences3() {
        // A named file, unlike getPreferences(MODE_PRIVATE), whose file name is tied to the
        // activity class. It holds "PLAYLIST_MODE" and "REPEAT_MODE".
        return getSharedPreferences("lanlabex.psalms.app.AudioActivity", MODE_PRIVATE);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onStart
    @Override
    protected void onStart() {
        
        super.onStart();
        
        // The player type is read again on each start, so a changed preference applies without
        // recreating the activity.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Both services are bound together, once per start. The player connection is bound with a
        // START intent that carries player type 0, and cacheBinding is set at once so onStop
        // unbinds the cache even if it has not connected yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent startService = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            startService.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            
            bindService(startService, playerConnection,
                Context.BIND_AUTO_CREATE);
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }
        // Each receiver is registered only while its field is null. onStop unregisters and sets it
        // to null, so every register is paired with exactly one unregister.
        if (audioReceiver == null) {
            
            final IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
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
            
            final IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            
            final IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // This often runs before the service connects, which disables the bar. onServiceConnected
        // calls it again once the service exists.
        updateSeekBar();
        
    }

    ////////////////////////////////////////////////////////////////////////////
    // onStop
    @Override
    protected void onStop() {
        
        super.onStop();
        
        // An expandable list is saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
        	if (!Audio335406_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // The cache sync stops at its next loop check, and its onPostExecute skips the redraw
        // because isCancelled() is true.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Any binding made since onStart is unbound, even one still connecting, and the flags are
        // reset so the next onStart binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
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
        
        // The cached views are set to null so the next lookups find them again, which also stops
        // progressUpdater. Stopping the spinner clears progressPending, so a recreated menu does
        // not show it.
        titleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    }

    ////////////////////////////////////////////////////////////////////////////
    // onRetainCustomNonConfigurationInstance
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ////////////////////////////////////////////////////////////////////////////
    // onClick
    @Override
    public void onClick(View view)
    {
        // Each branch handles one view id and returns, so at most one action runs per click. Views
        // with other ids, including a null view, do nothing.
        if (view == null) {
            return;
        }
		final int viewId = view.getId();
        // Play hands this list to the service and starts the play action at the list's current
        // index, or 0 without a list. It does this even when the service was holding another list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                final String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                
                // The index comes from the local list, so a track marked current by the previous
                // or next buttons while nothing was playing is where playback starts.
                intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                
                startService(intent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                
                final String pauseAction = audioService.getPauseAction();
                Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                
                startService(intent);
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                
                final String stopAction = audioService.getStopAction();
                Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                
                startService(intent);
                
            }
            return;
        }

        // When the service holds this list, it moves to the previous track itself. Otherwise only
        // the local selection moves and the rows are redrawn.
        if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                
                final String prevAction = audioService.getPrevAction();
                Intent intent = new Intent(prevAction, null, this, audioService.getClass());
                
                startService(intent);
                
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                
                final String nextAction = audioService.getNextAction();
                Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                
                startService(intent);
                
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // The toggle has two states: SEQUENTIAL turns shuffle on, and any other mode turns it off.
        // Both show a toast.
        if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
            if (playlistOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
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

    ////////////////////////////////////////////////////////////////////////////
    // onPause
    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback state are stored on every pause, so they survive even
        // if the process ends before onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // onCreateDialog
	@Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            // Dialog 2 is built once with its inflated view kept in trackInfoView. onPrepareDialog
            // refills that view each time the dialog is shown.
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // restore a dialog the user closed.
                            showingTrackInfo = false;
                        }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                     }).create();
                
            // Dialog 3 is the fetch progress dialog. Cancelling it stops the task and removes the
            // dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a new
            // fetch.
            case 3: { // getting track info
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code from requestSettingsPermission. If the settings permission is
            // now granted and a request is still pending, the storage permission step follows.
            // Otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                        requestSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // A true updateUi means the item was handled here. The shuffle items never set it, so
        // those events also reach the base class after their mode change.
        boolean updateUi = false;
        switch(itemId)
        {
            case R.id.stop:
                if (audioService != null) {
                    
                    final String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    
                    startService(intent);
                    
                }
                updateUi = true;
                break;

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                updateUi = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share: {
                // The share text is built in order of preference: the service's now-playing text
                // when it has a track, skipping the no_track placeholder, with a remote URI
                // appended; then a description of the local current item; and finally "listening
                // to" with the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = describeTrack(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    String colorName = AppUtils.getAppName(this, colorIndex);
                    nowPlaying = getString(R.string.listening_to, colorName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            } updateUi = true;
            break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updateUi = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updateUi = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updateUi = true;
                }
                break;

            // The scroll position is saved before the rebuild, so refreshAdapter can scroll back
            // once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                updateUi = true;
                break;
        }

        if (updateUi) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onUserLeaveHint
    @Override
    protected void onUserLeaveHint()
    {
        // does not call through to the superclass
    }

    ////////////////////////////////////////////////////////////////////////////
    // setContentView
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onPrepareDialog
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: { // track info
                // Nothing is filled while the flag is false or before the view exists. The title
                // always shows, with a placeholder when it is empty.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // Each optional section, whether artist, album, year, listener statistics or
                // description, shows its heading, divider and text only when its string is
                // non-empty; otherwise all three are hidden. After postTrackInfo, for example,
                // only the title, any statistics and the description remain.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                
                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out. A scroll applied earlier could be cut short by the old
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
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            
            case 3: { // getting track info
                // Preparing dialog 3 starts the info fetch, so every showDialog(3) begins a new
                // task for pendingItem. A null pendingItem posts Audio335406$19 instead.
                AudioItem pending = pendingItem;
                if (pending != null) {
                    // A live item whose URI was stored in lastBadHtml skips the network fetch and
                    // goes straight to postTrackInfo with empty metadata. Any other live item
                    // starts a StreamInfoTask on its URI.
                    if (pending.type.isLive()) {
                        if (!isNewHtml(pending.uri)) {
                            postTrackInfo(pending, TrackMetadata.empty());
                        } else {
                            pendingItem = pending;
                            Audio335406$16 callback = new Audio335406$16(this, pending);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{pending.uri});
                        }
                    } else {
                        pendingItem = pending;
                        Audio335406$17 callback = new Audio335406$17(this, pending);
                        // Asset items are read through a file descriptor from the APK assets.
                        // Other items use a RemoteInfoTask on their URI. Both get the same
                        // Audio335406$17 callback.
                        if (pending.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                final String fileName = pending.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the folder and the URI joined with "/". For
                                // example, folder "audio" and URI "a.mp3" give "audio/a.mp3",
                                // while a null or empty folder uses the URI alone.
                                String filePath = folder != null && !"".equals(folder) ? folder+"/"+fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared so no
                                // task looks pending, and Audio335406$18 is posted to the main
                                // thread.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio335406$18(this, pending));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{pending.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio335406$19(this));
                    }
                }
                return;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The checked radio item in each submenu is set from the stored mode, so the menu
                // shows what the preferences hold, not the list fields.
                MenuItem itemToSet = subMenu.findItem(getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToSet != null) {
                    itemToSet.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default selection, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int selected = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToSet = subMenu.findItem(selected);
                if (itemToSet != null) {
                    itemToSet.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    ////////////////////////////////////////////////////////////////////////////
    // onResume
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //////////////////////////////////////////////////////////////////////////////
    // inner class PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        //////////////////////////////////////////////////////////////////////////
        // onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared one by one, each handled branch returns, and actions not listed
            // here are ignored.
            String action = intent.getAction();
            if ("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This has to be computed before the playlist field is replaced. It records
                // whether the service had no list, or a list matching the old local one, so the
                // new list may take its place in the service.
                boolean boolean_same = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                final Playlist loaded = Audio335406_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The modes from the preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away, with the
                    // modes just applied.
                    savePlaylist();
                    if (boolean_same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time starts blinking as it does
                    // after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                      audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // When no saved file could be loaded, a full expand from the resources follows.
            if ("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Does the same as PLAYLIST_LOADED except for the save and the seek bar refresh,
            // because the expand intent already asked for a save. The spinner stops even if the
            // manager has no list to give.
            if ("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                boolean boolean_same = audioService != null && (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                final Playlist loaded = Audio335406_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (boolean_same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }

            // Save confirmations need no action here.
            if ("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("lanlabex.psalms.app.Audio335406.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name; a name that is not a constant makes valueOf
                // throw. Only an expand error changes anything: it stops the spinner. Load and
                // save errors are ignored.
                final String statusName = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus statusValue = PlaylistStatus.valueOf(statusName);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // inner class SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService; the
         * activity's state stays the same for both.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // onTrackClick
    @Override
    public void onTrackClick(int track)
    {
        // A negative index from the adapter is ignored, and no play or analytics work runs.
        if (track < 0) {
            return;
        } // else clicked on track
        
        playTrackAt(track);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    ////////////////////////////////////////////////////////////////////////////
    // onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu. -1 means there is
        // no track, so the base class handles the item.
        final int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Info selection starts the fetch indirectly: showDialog(3) leads to onPrepareDialog,
        // which reads pendingItem and starts the matching task.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem clickedItem = playlist.getItem(track);
                if (clickedItem != null) {
                    clickedItem.type.isLive();
                    pendingItem = clickedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        Intent intent = null;
        // Groups 1 to 3 go straight to the storage permission step when system settings may
        // already be changed, and through the settings screen first when not.
        switch (groupId) {
            case 1: // ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, track);
                    } else {
                        requestSettingsPermission(1, track);
                    }
                }
                break;
            case 2: // notification sound
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, track);
                    } else {
                        requestSettingsPermission(2, track);
                    }
                }
                break;
            case 3: // alarm sound
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, track);
                    } else {
                        requestSettingsPermission(3, track);
                    }
                }
                break;
            case 4: // share
                // Share is consumed here only when an intent was built. Failures show a toast and
                // fall through to the final return of true.
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(track);
                        if (clickedItem != null) {
                            String shareText = describeTrack(clickedItem);
                            if (shareText.length() == 0) {
                                String colorName = AppUtils.getAppName(this, colorIndex);
                                shareText = getString(R.string.listening_to, colorName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            // Groups 11 and 12 queue a download of downloadable, non-live items and differ only in
            // auto-play. With a bound cache service the call is direct; without one, an intent
            // carries the same URI and auto-play flag.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(track);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(clickedItem.uri, false, true);
                        } else {
                            intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", clickedItem.uri);
                            intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        logEvent = true;
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(track);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(clickedItem.uri, false, false);
                        } else {
                            intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", clickedItem.uri);
                            intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service, since there is no intent fallback.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = playlist.getItem(track);
                    if (clickedItem != null) {
                        audioCacheService.cancelDownload(clickedItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: // play
                playTrackAt(track);
                logEvent = true;
                break;
            // Pause and stop apply only when the service holds this list and the track is its
            // current one. Both turn auto-play off first.
            case 16: // pause
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    final String pauseAction = audioService.getPauseAction();
                    intent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(intent);
                    
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    final String stopAction = audioService.getStopAction();
                    intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                    
                    return true;
                }
                break;
            // Rewinding the current track seeks the service to 0 and also resets its cached
            // progress. Another track only has its cached progress reset. The rows are redrawn
            // when either happened.
            case 18: // rewind
                boolean update = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        update = true;
                    }
                    if (update) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // none is bound.
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(track);
                    if (clickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", clickedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Unknown groups go to the base class. Every group handled above returns true, even
            // when its conditions blocked the action.
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    // inner class AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Broadcasts are ignored while the service holds some other list, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();
            
            if (!isPlayingPlaylist()) {
                return;
            }
            
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is turned into a PlaybackState constant. Every state case ends by
                // redrawing the rows, so the adapter can show the new state per track.
                String stateString = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new now-playing text and the pause button, stops any
                    // blinking with the time visible, and resets the bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and time, shows the play button and stops blinking.
                    // It then clears the title unless it shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateSeekBar, which sets the duration and starts the
                    // once-a-second updater, then shows the pause button and stops blinking.
                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and makes the current time blink.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            // The position comes from the SEEK_POSITION extra, defaulting to 0. It is applied only
            // while the seek bar is present.
            if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            
            if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // title shows something other than no_track, the text is cleared. For example, a
                // stopped service sending "Psalm 1" leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            
            if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            
            // A service error message replaces the title text.
            if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // playerConnection
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException. The
            // service comes from its serviceRef.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // The flag is set before the seek bar update so the rest of this callback sees a bound
            // service. If the service is paused, the time starts blinking.
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service has no list or an empty one, it gets this one without auto-play. If
            // its list matches this one, the activity and adapter adopt the service's instance, so
            // both share one order and index. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPl = audioService.getPlaylist();
                if (svcPl == null || svcPl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean match = playlist.matches(svcPl);
                    if (match) {
                        playlist = svcPl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPl);
                        }
                    }
                }
                // A pending start begins playback at track 0 now that a service exists, and is
                // then cleared.
                if (awaitingExpand) {
                    // start a new session
                    playTrackAt(0);
                    awaitingExpand = false;
                }
            }
            // The indicators are redrawn from the stored preferences, not from the service's list.
            updateShuffleIndicator(getPlaylistOrder());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference, and
            // serviceBinding stays true so onStop still unbinds.
            serviceBound = false;
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    // inner class AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // cacheConnection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast needs a ServiceBinder, and the service comes from its serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            // The service is pointed at this activity's own cache file before the sync task reads
            // from it.
            audioCacheService.switchCache("Audio335406_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio335406.this;
            cacheTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // metadataTask is cleared with the connection. audioCacheService keeps its reference.
            cacheBound = false;
            metadataTask = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////
    // ProgressBlinker
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        // Each tick flips the time view between visible and invisible, so the paused position
        // blinks. Ticks while the view is missing leave blinkVisible unchanged.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    ////////////////////////////////////////////////////////////////////////////
    // progressUpdater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run takes the position from the service. -1 sets progress -1 with "0:00". A new
            // run is scheduled one second later only while the service is playing, and a missing
            // service or seek bar ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    // inner class CacheSyncTask
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. Every step reads the activity's playlist and cache service
         * through it.
         */
        Audio335406 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {

                // Storage is checked once per run. Unreadable storage clears every downloaded
                // flag, and unwritable storage skips starting queued downloads.
                boolean storageReadable = CacheSettings.isStorageReadable();
                
                final boolean storageWritable = CacheSettings.isStorageWritable();

                if (audioService != null) {

                    // This runs on a background thread and works on the playlist and service
                    // references taken when it started.
                    final boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                    
                    // If the service holds another list, AudioItem.empty() stands in, and both
                    // checks that use isCurrently also need matchesPlaylist, so no item is treated
                    // as current.
                    final AudioItem currentItem = matchesPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    final int count = playlist.size();
                    // isCancelled() is checked on every item, so a cancel from onStop stops the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrently = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                // A downloaded item whose file is missing, or whose storage is
                                // unreadable, is marked not downloaded. For example, if item 2 of
                                // 3 is flagged downloaded but its file was deleted, the flag is
                                // cleared and changed becomes true.
                                if (cacheItem.downloaded && !(storageReadable && isCachedFile(activity, uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                
                                CacheItem.CacheState status = cacheItem.state;
                                // With writable storage, a QUEUED entry starts downloading if it
                                // is downloadable and not live. A PLAYING or STREAMING entry that
                                // is not the current item goes to STOPPED.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && !(matchesPlaylist && isCurrently)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, or PAUSED. If the service is neither playing nor
                            // paused, the entry is left as it is, and continue skips the change
                            // flag.
                            if (matchesPlaylist && isCurrently) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                    
                } else {
                    // Without a bound audio service, only the downloaded flags are reconciled. No
                    // playback states change.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && !(storageReadable && isCachedFile(activity, uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            // The boolean is boxed because this raw AsyncTask passes results as Object.
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultCasted = (Boolean)result;
            // Rows are redrawn only when the run changed something and was not cancelled.
            boolean changed = (!isCancelled() && (Boolean)resultCasted ? true : false);
            if (changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    
}
