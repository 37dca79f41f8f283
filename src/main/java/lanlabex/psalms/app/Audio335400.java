/*
 * Runs a player screen: a RecyclerView lists one playlist's tracks, a control bar sends play,
 * pause, stop, previous and next intents to a bound AudioService, and that service's broadcasts
 * update the seek bar, times and title. The playlist is built from resource arrays in onCreate or,
 * when those arrays call for expansion, loaded or expanded by Audio335400_PlaylistManager, which
 * returns it through a static slot and PLAYLIST_* broadcasts. onStart binds the playback and cache
 * services and registers receivers, and onStop undoes this, so the service fields can be null at
 * any time. Shuffle and repeat modes persist in shared preferences and are pushed into both
 * playlists. Row context menus add track info, system sounds, sharing and cache actions.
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
 * Serves as its own click listener for the control bar buttons and as the PlaylistAdapter's
 * row-click and row-context-menu listener, which is why setupTrackList passes this activity three
 * times to the adapter's constructor.
 */
public class Audio335400 extends AndromoActivity
                    implements View.OnClickListener,
                    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Keys for saved data: the list position and player state go into this activity's own
     * preferences, and the pending info item and failed stream url go into the saved instance
     * state. The stored strings are the key values themselves, so changing one leaves data that
     * was already saved unreadable under the new key.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private static boolean sShowHints = true;

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio335400_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One navigation helper shared by every instance through a static field; isParentReachable
     * asks it whether the parent screen can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes string array resource rather than
        // in code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Playback service taken from the binder's serviceRef in onServiceConnected and set to null in
     * onDestroy. Methods check it before use because clicks, menu picks and broadcasts can arrive
     * before the connection exists or after it is gone.
     */
    private AudioService audioService;
    /**
     * cacheBinding turns true as soon as onStart asks to bind the cache service, and cacheBound
     * once the connection arrives. onStop unbinds when either is set, so a bind request is
     * released even if its connection never came.
     */
    private boolean cacheBound;
    private boolean cacheBinding = false;
    /**
     * Cache service from the binder; it holds per-uri download and playback state for the rows.
     * While it is null, the context-menu download and delete actions send intents to
     * AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a start after a stop registers a fresh one and
     * registrations don't stack.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. onCreate then loads
     * through the playlist manager instead of building the list, onStop saves the list, and
     * onRestart reloads or re-expands it. It is kept in the saved instance state so a recreated
     * activity takes the same path while a load is still running.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service exist. onServiceConnected
     * and setupTrackList each clear it after acting, so it is acted on at most once; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is set only while needsRefresh keeps the refresh item in the menu.
     * refreshAnimating records a spinner requested before the item existed, and
     * onCreateOptionsMenu starts it once the item is found. Both flags go into the saved instance
     * state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needsRefresh;

    /**
     * Sound request waiting on a permission dialog or the system write-settings screen, with -1
     * meaning none. pendingSoundType holds a REQUEST_AUDIO_* code, not a SOUND_TYPE_* value. Both
     * fields are cleared on decline, cancel or a finished request.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Permission request codes, echoed back to onRequestPermissionsResult. trySetSound turns them
     * into the SOUND_TYPE_* values below, which differ for alarms: REQUEST_AUDIO_ALARM is 3 but
     * SOUND_TYPE_ALARM is 4, so passing a request code straight to getSoundTypeName would throw.
     */
    private static final int REQUEST_AUDIO_RINGTONE = 1;
    private static final int REQUEST_AUDIO_NOTIFICATION = 2;
    private static final int REQUEST_AUDIO_ALARM = 3;
    /**
     * Sound types sent to SetRingtoneService in its RINGTONE_TYPE extra and mapped to display
     * names by getSoundTypeName; the values are 1, 2 and 4.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3; onActivityResult acts only on this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: SHOW_TRACK_PROGRESS
     * starts the info lookup and SHOW_TRACK_INFO shows its result.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int SHOW_TRACK_PROGRESS = 3;
    /**
     * Context menu group ids; onContextItemSelected switches on the group and reads the row
     * position from the item id. They reuse numbers from the request codes above, 2 being both a
     * notification group and a notification request, but the two sets are never compared with each
     * other.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CANCEL = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_RESUME = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_RESTART = 18;
    private static final int MENU_GROUP_ID_DELETE = 19;
    /**
     * String resource id of the app name, filled in by onCreate while still -1; share messages
     * fall back to the app name looked up with it.
     */
    int localeId = -1;
    /**
     * Track info dialog state. trackInfoView is inflated by onCreateDialog; the strings are filled
     * by the info callbacks and copied into the view by onPrepareDialog, and they, the scroll
     * offset and showingTrackInfo all go into the saved instance state so the dialog content
     * survives recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(SHOW_TRACK_PROGRESS), which
     * reads it, cleared when a result arrives or the progress dialog is cancelled, and saved as a
     * Parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataLoader;

    /**
     * Live stream url whose status query ended with code -1 or -3; isNewUrl is false for it, so
     * opening its info again skips the network query and shows empty metadata. volatile makes a
     * write made on another thread visible here. Saved under LAST_BAD_HTML.
     */
    volatile String lastFailedUrl;

    /**
     * The list shown by the adapter and driven by the controls. onServiceConnected may replace it
     * with the service's own instance when the two match, after which index and mode changes on
     * either side land in one object; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it again.
     */
    private Playlist playlist;

    private CacheLoadTask infoLoader;
    /**
     * Cache reconciliation task, started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast kept and reused by showToast rather than made per message.
     */
    private Toast toast = null;
    /**
     * Tints used until applyThemeColors runs: accentColor colors play, pause, prev, next, the
     * title and both times, and iconTintColor the shuffle and repeat icons while their modes are
     * off.
     */
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;

    /**
     * Last toolbar swatch color, also painted behind the music controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is absent. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string when deciding
     * whether to blank the title on stop.
     */
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * serviceBinding turns true when a bind is requested and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for which context menu entries appear and whether share is an action item;
     * onContextItemSelected checks the same switch before acting, so a pick for a disabled entry
     * is ignored.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // A null item still gets the sound and share entries under a generic header, but no track
        // info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneItem && isPhone()) {
            menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationItem) {
            menu.add(MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmItem) {
            menu.add(MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True only for a non-null url other than lastFailedUrl; a null url counts as not new, so a
     * live item without a uri gets empty metadata instead of a query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Android 6.0 (API 23) and later need an explicit user grant to write system settings, checked
     * before any sound is set; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, reported by devices without
     * a cellular radio, makes this false.
     */
    private boolean isPhone() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
            || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a share line: the title with whichever of album, artist and year exist in
     * parentheses, then the uri for remote items, all wrapped in the listening_to string. For
     * title "Psalm 1", no album, artist "Choir" and year "2001" the name is "Psalm 1 (Choir,
     * 2001)". A title-less item falls back to its uri and a null item to an empty name, but the
     * listening_to wrapper is applied in every case.
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    name = title + " (";

                    if (hasAlbum) {
                        name += album;

                        if (hasArtist) {
                            name += ", " + artist;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        name += year;
                    }

                    name += ")";
                } else {
                    name = title;
                }

                // Remote items also carry their address after a space, so the shared text points
                // at the stream or file; with a title, only year "2001" gives "T (2001) " followed
                // by the uri.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            } else {
                String source = item.uri;

                if (source != null && source.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Maps a SOUND_TYPE_* value to its display name; any other value, including the request code 3
     * for alarms, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resID;

        switch (type) {
        case SOUND_TYPE_RINGTONE:
            resID = R.string.ringtone;
            break;

        case SOUND_TYPE_NOTIFICATION:
            resID = R.string.notification_sound;
            break;

        case SOUND_TYPE_ALARM:
            resID = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resID);
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist present, an item at the index, the item not live, and for ringtones a phone
     * radio. Each failed check shows a long toast and returns. The service receives the item, the
     * playlist folder and the SOUND_TYPE_* value as extras, and its outcome comes back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void startSetSoundService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            String folder = playlist.folder;

            if (item.type.isLive()) {
                Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
                ).show();
                return;
            } else if (!isPhone() && type == SOUND_TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setSound = new Intent(this, SetRingtoneService.class);

            setSound.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", item);
            setSound.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", folder);
            setSound.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);

            this.startService(setSound);
        } else {
            Toast.makeText(
                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Swaps the refresh item for a progress view. Before the menu exists there is no item, so
     * refreshAnimating records the request and onCreateOptionsMenu starts the spinner later.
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
     * Restores the refresh item's normal look and drops any deferred spinner request, so a later
     * menu creation does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE. It is
     * separate from getPreferences, the activity's own file used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("lanlabex.psalms.app.AudioActivity", 0);
    }

    /**
     * Stores the first completely visible row so setupTrackList can scroll back to it; -1,
     * returned when no row is fully visible, is stored as 0. The playback state name and current
     * index are written as well when a playlist exists, and commit writes before returning.
     * Without a layout manager nothing is saved.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent tint; SEQUENTIAL and any
     * other mode reset the shuffle drawable with the neutral icon tint. With no shuffle icon in
     * the layout nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the saved shuffle mode by enum name, defaulting to SEQUENTIAL when none is stored.
     * Enum.valueOf throws on an unknown name rather than returning null, so the fallback chain to
     * the playlist, then the service, then SEQUENTIAL runs only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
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
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, redraws
     * the icon, stores the mode and shows the message if any. Switching to SHUFFLE shuffles each
     * list, except that the service's list is left as it is when hasSameOrder says it already
     * matches the activity's. A null or empty message shows no toast, which is how the options
     * menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = null;

        if (audioService != null) {
            service = audioService;
        }

        Playlist currentList = null;

        if (service != null) {
            currentList = service.getPlaylist();
        }

        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentList.hasSameOrder(playlist))) {
                currentList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the neutral tint; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both in the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same lookup as getShuffleModePref for the REPEAT_MODE entry, defaulting to OFF when none is
     * stored.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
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
     * Pushes the mode into the service, then the activity's playlist, then the icon and the
     * REPEAT_MODE preference, so the next getRepeatModePref returns it. The service is told
     * through its setter while the playlist field is assigned directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause. The playing flag counts only when the service is
     * playing this activity's playlist, so while another playlist plays this screen shows play.
     * Button references dropped or not yet found are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and its text replaced
     * for each message.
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
     * Asks the user for system-settings write access. OK opens ACTION_MANAGE_WRITE_SETTINGS with
     * request code 50, and onActivityResult retries the pending sound once the user returns; the
     * negative button and cancel clear the pending request.
     */
    private void showWriteSettingsDialog(int requestID, int trackIndex) {
        pendingSoundType = requestID;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent request =
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The settings screen uses the package: uri to pick which app's toggle to
                        // show, so it must name this app's package.
                        request.setData(Uri.parse("package:lanlabex.psalms.app"));
                        Audio335400.this.startActivityForResult(request, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface iface) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Gets storage write permission, then starts the sound service. With permission already
     * granted it maps the request code to a sound type, starts the service and clears the pending
     * fields. Otherwise it asks, showing the rationale dialog first when the platform suggests
     * one; the permission request reuses the REQUEST_AUDIO_* code, and the pending index stays set
     * for onRequestPermissionsResult.
     */
    private void trySetSound(int requestID, int trackIndex) {
        pendingSoundType = requestID;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field when OK is pressed, not when the dialog was
                                // built; it still holds the request code set above unless a cancel
                                // cleared it.
                                ActivityCompat.requestPermissions(
                                    Audio335400.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingSoundType
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface iface) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestID);
            }
        } else {
            switch (requestID) {
            case REQUEST_AUDIO_RINGTONE:
                startSetSoundService(trackIndex, SOUND_TYPE_RINGTONE);
                break;

            case REQUEST_AUDIO_NOTIFICATION:
                startSetSoundService(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;

            case REQUEST_AUDIO_ALARM:
                startSetSoundService(trackIndex, SOUND_TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    trySetSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_AUDIO_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(this.pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }
            break;

        case REQUEST_AUDIO_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(this.pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_AUDIO_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(this.pendingTrackIndex, SOUND_TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; a back press or
     * outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Chooses the accent: an actionColor of -1 means the primary color of the theme named by the
     * toolbar_theme attribute, any other value is used as is. The icon tint is that theme's
     * secondary text color, with the accent passed to getSecondaryTextColor, and stays the accent
     * when the attribute is absent. Play, pause, prev, next, the title and both times take the
     * accent; shuffle and repeat take the icon tint until their update methods recolor them.
     */
    private void applyThemeColors(int actionColor) {
        if (actionColor == -1) {
            int resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (resID != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resID));
            }
        } else {
            accentColor = actionColor;
        }

        iconTintColor = accentColor;

        int resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (resID != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, resID), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * True when the service is bound and its playlist matches this activity's; receivers, buttons
     * and the seek bar use it to ignore a service busy with another list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted from task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and current time once, then reposts itself through the seek bar every
     * 1000 ms while the service reports playing. The loop ends when playback stops, when the
     * service is gone, or after onStop nulls seekBar. A position of -1 leaves the time text at
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                String timeText = "0:00";

                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The runnable flips the current-time label between visible and invisible on each call from
     * ProgressBlinker. It is started while the service is paused and stopped on Preparing, Playing
     * and Stopped, which also force the label visible.
     */
    private ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar from the service: disabled unless this playlist is playing, otherwise
     * max set to the duration, progress and both times filled, the title set when titleView was
     * dropped, and the updater loop started while playing. A duration of -1 shows "0:00" as the
     * total. The change listener seeks only on user drags and only while this playlist plays; the
     * time text follows the drag either way.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int max = audioService.getDuration();

                seekBar.setMax(max);

                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = "0:00";

                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(time);

                int duration = audioService.getDuration();

                time = "0:00";

                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }

                setTotalTimeText(time);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects the row, hands the playlist to the service and sends its play action with
     * TRACK_INDEX; nothing happens unless the adapter has an item there and the service exists.
     * titleView is cleared so the next updateProgressBar writes the new now-playing text. While
     * unbound it binds with the same intent and returns, and onServiceConnected refreshes the
     * progress bar instead. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);

            this.startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgressBar();
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the same track when a reloaded list replaces its old one. Callers
        // assign the new list to the playlist field before calling, so isEqualTo compares the
        // service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.prepare();

                // An equal list needs no index work; only the playback state below is copied.
                if (!oldList.isEqualTo(playlist)) {
                    // A list that does not match the service's is not given to the service at all:
                    // the method returns before setPlaylist.
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }

                    // When the old index is -1 or no longer holds the item the service is playing,
                    // that item is looked up in the new list, first with indexOf and then by uri.
                    // Example: the service plays an item that the stale old index 2 no longer
                    // points at and that sits at 5 in the reloaded list, so the new list's current
                    // index becomes 5.
                    int oldPosition = oldList.getCurrentIndex();

                    if (oldPosition == -1
                            || !AudioItem.areSame(oldList.getItem(oldPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            oldPosition = newPlaylist.indexOf(currentItem);

                            if (oldPosition == -1) {
                                oldPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldPosition = -1;
                        }
                    }

                    // An index the new list rejects, such as -1 when the playing item was not
                    // found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(oldPosition)) {
                        newPlaylist.setCurrentIndex(oldPosition);
                    }
                }

                // The service's playback state is copied so rows drawn from the new list show the
                // same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each row's cache entry with storage and playback in the background. For cached
     * items it clears the downloaded flag when storage is unreadable or the file is gone, resumes
     * QUEUED downloads of downloadable non-live items while storage is writable, and marks PLAYING
     * or STREAMING entries STOPPED unless they are the service's current item. That current item,
     * when in this playlist, is set to STREAMING, PLAYING or PAUSED. Without a playback service
     * only the file check runs.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * both services through it.
         */
        Audio335400 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                final boolean storageReadable = CacheSettings.isStorageReadable();
                final boolean storageWritable = CacheSettings.isStorageWritable();

                if (activity.audioService != null) {
                    boolean playingThis = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // row instead of the service's item, and the PLAYING/STREAMING cleanup below
                    // fires because playingThis is false.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked per item so onStop's cancel(true) ends the walk at the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = playlist.getItem(i);

                        if (playlistItem != null) {
                            String source = playlistItem.uri;
                            boolean thisItem = playlistItem.isSameAs(currentItem);

                            if (activity.cacheService.contains(source)) {
                                CacheItem item = activity.cacheService.getItem(source);

                                if (item.downloaded) {
                                    // A downloaded entry stays downloaded only if storage can be
                                    // read and a file exists at the cache path for its non-empty
                                    // uri; otherwise the flag is cleared and the change reported.
                                    boolean fileOK =
                                        storageReadable
                                            && activity.cacheService != null
                                            && source != null
                                            && source.length() > 0
                                            && new File(activity.cacheService.getPath(source)).exists();

                                    if (!fileOK) {
                                        activity.cacheService.setDownloaded(source, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !thisItem) {
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Applied whether or not the cache already holds the uri, so the
                            // playing row's state is set even for an uncached track.
                            if (playingThis && thisItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(
                                        source,
                                        activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING
                                    );

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = playlist.getItem(i);

                        if (playlistItem != null) {
                            String source = playlistItem.uri;

                            if (activity.cacheService.contains(source)) {
                                CacheItem item = activity.cacheService.getItem(source);

                                if (item.downloaded) {
                                    boolean fileOK =
                                        storageReadable
                                            && activity.cacheService != null
                                            && source != null
                                            && source.length() > 0
                                            && new File(activity.cacheService.getPath(source)).exists();

                                    if (!fileOK) {
                                        activity.cacheService.setDownloaded(source, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Redraws every row only when something changed, the task was not cancelled and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so a title set while the controls are absent is
     * still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * On connection it stores the service, refreshes the seek bar and resumes blinking if paused,
     * then reconciles playlists. A service with no list or an empty one gets this activity's; a
     * matching list is adopted as the activity's own and given to the adapter so rows follow live
     * playback. A set pendingRefresh then starts track 0, and the shuffle and repeat icons are
     * drawn from the stored preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateProgressBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio335400.this.blinkTimer != null) {
                    Audio335400.this.blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleModePref();

            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatModePref();

            updateRepeatIcon(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // switchCache points the cache service at this activity's own file,
            // Audio335400_cache.dat, before the sync task reads entries, so the task sees this
            // playlist's cache.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio335400_cache.dat");
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio335400.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and infoLoader; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Shows the current playlist: the adapter is created on the first call with this activity's
     * row layout and reused afterwards with the new list. It then scrolls to the row saved by
     * savePlaybackPosition, or 0 when none was saved. With pendingRefresh set and both playlist
     * and service present, track 0 starts when the service is stopped or paused on another list,
     * and the flag is cleared either way.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio335400
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playingSame = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // As in onCreate, the content ad goes into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to load Audio335400_playlist.json, accepting a saved copy
     * no older than maxAgeMillis. The answer comes as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which calls expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
            new Intent(
                "lanlabex.psalms.app.Audio335400.PlaylistManager.action.LOAD",
                null, Audio335400.this, Audio335400_PlaylistManager.class
            );

        loadIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335400_playlist.json");

        loadIntent.putExtra(
            "lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );

        Audio335400.this.startService(loadIntent);
    }

    /**
     * Builds an empty playlist carrying the id, automatic expand mode, stored shuffle and repeat
     * modes and owner, puts it in the manager's static slot, then asks the manager to fill it from
     * the four resource arrays and save it to the JSON file. The refresh spinner starts here and
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent(
                "lanlabex.psalms.app.Audio335400.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio335400_PlaylistManager.class
            );

        // Uses the same id and resource arrays as the non-expandable build in onCreate, so both
        // must change together.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio335400/playlist_813698_725917_335400";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.owner = this.getClass().getName();

        Playlist newList = builder.build();

        Audio335400_PlaylistManager.setCurrentPlaylist(newList);

        expandIntent.putExtra(
            "lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio335400_track_files
        );

        expandIntent.putExtra(
            "lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio335400_track_titles
        );

        expandIntent.putExtra(
            "lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio335400_track_descriptions
        );

        expandIntent.putExtra(
            "lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio335400_track_types
        );

        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335400_playlist.json");
        expandIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Audio335400.this.startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Turns playback service broadcasts into screen updates, ignoring all of them unless the
     * service is playing this playlist. STATE_CHANGED drives buttons, blinking, seek bar and title
     * per state and then redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("lanlabex.psalms.app.extra.STATE");

                intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing resets the seek bar and time to zero and already shows pause, since a
                // start is under way.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // A stop blanks the title unless it already reads no_track, so the no-track
                    // text survives a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                // Playing re-runs updateProgressBar, which sets the new duration and restarts the
                // updater loop.
                case Playing:
                    updateProgressBar();
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Paused shows play and starts the blinking time label.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, other text is blanked unless the
                // title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Installs lists the playlist manager has loaded or expanded, falls back to expanding when
     * loading failed, and stops the spinner on expansion errors. LOADED and EXPANDED both take the
     * list from the manager's static slot, apply the stored modes, sync it into the service and
     * adapter and redraw the icons; LOADED also saves the list and refreshes the seek bar and
     * blinking, while EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsPlay is decided before playlist is replaced: when the service has no list
                // or one matching the old list, it is given the new one below.
                boolean needsPlay = false;

                if (audioService != null) {
                    Playlist oldList = audioService.getPlaylist();

                    if (oldList == null || oldList.matches(playlist)) {
                        needsPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The manager passes the list through its static slot, not the intent; a null slot
                // leaves the current list in place.
                Playlist newPlaylist = Audio335400_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    Audio335400.this.setupTrackList();
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // The list is written back with the stored shuffle and repeat modes now
                    // applied.
                    Audio335400.this.savePlaylist();

                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressBar();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio335400.this.blinkTimer != null) {
                            Audio335400.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio335400.this.expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsPlay = false;

                if (audioService != null) {
                    Playlist oldList = audioService.getPlaylist();

                    if (oldList == null || oldList.matches(playlist)) {
                        needsPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio335400_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    Audio335400.this.setupTrackList();
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                Audio335400.this.stopRefreshAnimation();
            } else if ("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner that expandPlaylist started.
                    PlaylistStatus initialStatus = PlaylistStatus.valueOf(status);

                    switch (initialStatus) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        Audio335400.this.stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Saves the current list to Audio335400_playlist.json: the list goes into the manager's static
     * slot and the SAVE intent names the file.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent(
                "lanlabex.psalms.app.Audio335400.PlaylistManager.action.SAVE",
                null, Audio335400.this, Audio335400_PlaylistManager.class
            );

        saveIntent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335400_playlist.json");
        Audio335400_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(saveIntent);
    }

    /**
     * Registered in onStart for the two result broadcasts of SetRingtoneService; neither leads to
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone is set.
            } else if ("lanlabex.psalms.app.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                        "lanlabex.psalms.app.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );

                    intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio335400_activity_title);

        ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its layout root already has instead of
            // taking one from the stub.
            controlStub.setInflatedId(View.NO_ID);
            View controlPanel = controlStub.inflate();

            if (controlPanel == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the content view must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes don't alter its own size,
        // letting it skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (localeId == -1) {
            localeId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl =
                savedInstanceState.getString(LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved pendingItem means an info lookup was running, which also counts as restoring
            // the track info view for the load age below.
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

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        if (!Audio335400_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio335400_track_types, R.array.Audio335400_track_files
            );

            if (playlistExpandable) {
                needsRefresh = true;
                // A fresh screen accepts a saved list up to 24 * 60 * 60 * 1000 = 86,400,000 ms
                // (one day) old; when the info dialog is showing or being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio335400/playlist_813698_725917_335400";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                    this,
                    R.array.Audio335400_track_files,
                    R.array.Audio335400_track_titles,
                    R.array.Audio335400_track_descriptions,
                    R.array.Audio335400_track_types
                );

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.owner = this.getClass().getName();

                playlist = resourceBuilder.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flag is computed from the resources; the chained
                // assignment also sets needsRefresh to the same value.
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio335400_track_types, R.array.Audio335400_track_files
                );
            }

            if (Audio335400_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation is only recorded here.
            displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved each time the screen leaves the foreground, so setupTrackList can
     * scroll back to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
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
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio335400_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent audioIntent = new Intent(
                "lanlabex.psalms.app.audio.action.START", null, this, AudioService.class
            );

            audioIntent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);

            this.bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");

            audioFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
            audioFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
            audioFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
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
            IntentFilter playlistFilter =
                new IntentFilter(
                    "lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
            playlistFilter.addAction("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("lanlabex.psalms.app.Audio335400.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        this.updateProgressBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio335400_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case SHOW_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so it runs after the
                        // text has been laid out; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case SHOW_TRACK_PROGRESS:
            // Copied into a final local so the callbacks below can still use the item after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;

            if (item != null) {
                // A live item's status page is queried only when its url has not failed before;
                // otherwise empty metadata is shown at once.
                if (item.type.isLive()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onError(String url, int code) {
                                // A source without a usable status page is not asked again.
                                if (code == -1 || code == -3) {
                                    lastFailedUrl = url;
                                }
                            }

                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfoDialog(item, metadata);
                            }
                        });

                        metadataLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfoDialog(item, metadata);
                    }
                } else {
                    // Bundled assets and remote files are read for tags by AssetInfoTask or
                    // RemoteInfoTask, both reporting to the same callback.
                    pendingItem = item;

                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // File tags fill artist, album and year. The title and description
                            // come from the playlist item.
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(SHOW_TRACK_PROGRESS);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(SHOW_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataLoader = assetTask;

                        try {
                            String source = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder becomes a path prefix inside the app's
                            // assets: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a
                            // null or empty folder opens the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                        } catch (IOException e) {
                            // An asset that can't be opened still ends in an info dialog built
                            // from the item alone with null metadata, and the dialog swap is
                            // posted to the handler.
                            e.printStackTrace();

                            metadataLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(SHOW_TRACK_PROGRESS);
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        metadataLoader = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed in a runnable posted to run after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(SHOW_TRACK_PROGRESS);
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * Turns a stream metadata result into the info dialog fields, doing the work in a runnable
     * posted to the handler. With metadata, a song title is appended after a blank line, so title
     * "Radio" and song "Hymn" give "Radio", two line separators, then "Hymn"; trackInfoShoutcast
     * gets five lines: online or offline status, current and unique listeners, peak listeners, max
     * listeners and bitrate. Otherwise the item title is used alone. Artist, album and year are
     * always cleared.
     */
    private void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        metadataLoader = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem theItem = item;
            final TrackMetadata theMetadata = metadata;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(SHOW_TRACK_PROGRESS);

                    // Metadata counts only when non-null and not the same object that
                    // TrackMetadata.empty() returns.
                    if (theMetadata != null && theMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (theMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = theItem.title + lineSeparator + lineSeparator + theMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }

                        // Any status other than 0 counts as online.
                        String statusText = getString(
                            theMetadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        );

                        String usersText = getString(
                            R.string.metadata_current_listeners,
                            theMetadata.currentListeners,
                            theMetadata.uniqueListeners
                        );

                        String peakUsersText = getString(
                            R.string.metadata_peak_listeners,
                            theMetadata.peakListeners
                        );

                        String maxUsersText = getString(
                            R.string.metadata_max_listeners,
                            theMetadata.maxListeners
                        );

                        String bitRateText = getString(
                            R.string.metadata_bitrate,
                            theMetadata.bitrate
                        );

                        trackInfoShoutcast =
                            statusText + lineSeparator
                                + usersText + lineSeparator
                                + peakUsersText + lineSeparator
                                + maxUsersText + lineSeparator
                                + bitRateText;
                    } else {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO);
                    isNewUrl(theItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case SHOW_TRACK_PROGRESS:
            final ProgressDialog progressDialog =
                new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (metadataLoader != null) {
                        metadataLoader.cancel(true);
                        metadataLoader = null;

                        pendingItem = null;

                        removeDialog(SHOW_TRACK_PROGRESS);
                    }
                }
            });

            dialog = progressDialog;
            break;

        case SHOW_TRACK_INFO:
            DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };

            DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface iface) {
                        showingTrackInfo = false;
                    }
                };

            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu =
                menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleModePref();
                int selectedItemID =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleSubMenu.findItem(selectedItemID);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu =
                menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode =
                        getRepeatModePref();
                int selectedItemID = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ALL_TRACKS:
                    selectedItemID = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    selectedItemID = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }

                MenuItem selectedItem = repeatSubMenu.findItem(selectedItemID);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position != -1) {
            int groupID = item.getGroupId();
            Intent cacheIntent = null;
            AudioItem currentItem = null;

            switch (groupID) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        currentItem.type.isLive();

                        // The info flow continues in onPrepareDialog, which reads pendingItem for
                        // SHOW_TRACK_PROGRESS.
                        pendingItem = currentItem;
                        showDialog(SHOW_TRACK_PROGRESS);
                    }
                }

                break;

            case MENU_GROUP_ID_RINGTONE:
                if (showRingtoneItem) {
                    // Without write-settings access the user is first sent to the system screen;
                    // onActivityResult then re-enters trySetSound with the same request and row.
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_AUDIO_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_AUDIO_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ID_NOTIFICATION:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_AUDIO_NOTIFICATION, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_AUDIO_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ID_ALARM:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_AUDIO_ALARM, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_AUDIO_ALARM, position);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ID_SHARE:
                if (showShareItem) {
                    if (playlist != null) {
                        currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            String message = describeTrack(currentItem);

                            if (message.length() == 0) {
                                message =
                                    getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, localeId)
                                    );
                            }

                            cacheIntent = new Intent(Intent.ACTION_SEND);
                            cacheIntent.setType("text/plain");
                            cacheIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (cacheIntent != null) {
                        this.startActivity(cacheIntent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null
                            && currentItem.isDownloadable()
                            && !currentItem.type.isLive()) {
                        // A bound cache service downloads with autoplay directly; otherwise the
                        // same request goes out as a DOWNLOAD intent with FROM_URI and AUTOPLAY
                        // true.
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false, true);
                        } else {
                            cacheIntent = new Intent(
                                "lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                "lanlabex.psalms.app.extra.FROM_URI",
                                currentItem.uri
                            );

                            cacheIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);

                            this.startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            case MENU_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null
                            && currentItem.isDownloadable()
                            && !currentItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false, false);
                            return true;
                        }

                        cacheIntent = new Intent(
                            "lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class
                        );

                        cacheIntent.putExtra(
                            "lanlabex.psalms.app.extra.FROM_URI",
                            currentItem.uri
                        );

                        cacheIntent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);

                        this.startService(cacheIntent);
                        return true;
                    }
                }

                break;

            case MENU_GROUP_ID_CANCEL:
                if (playlist != null && cacheService != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }

                break;

            case MENU_GROUP_ID_PLAY:
            case MENU_GROUP_ID_RESUME:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_ID_PAUSE:
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()
                        );

                    this.startService(intent);
                    return true;
                }

                break;

            case MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent =
                        new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()
                        );

                    this.startService(intent);
                    return true;
                }

                break;

            case MENU_GROUP_ID_RESTART:
                // Restart rewinds the row: if it is the current track of the playing list, the
                // service seeks to 0 and the cache's stored progress for its uri is reset; for any
                // other row only that stored progress is reset, which needs the cache service.
                // Rows are redrawn only when a reset happened.
                if (audioService != null && playlist != null) {
                    boolean needsReset = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        needsReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);

                        needsReset = true;
                    }

                    if (needsReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;

            case MENU_GROUP_ID_DELETE:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(currentItem.uri);
                        } else {
                            cacheIntent = new Intent(
                                "lanlabex.psalms.app.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                "lanlabex.psalms.app.extra.FROM_URI",
                                currentItem.uri
                            );

                            this.startService(cacheIntent);
                        }
                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean reactivity = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            reactivity = true;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                reactivity = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                reactivity = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                reactivity = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()
                    );

                this.startService(intent);
            }

            reactivity = true;
            break;

        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            reactivity = true;
            break;

        case R.id.share:
            String message = "";

            // The share text prefers the service's now-playing text, skipped when empty or equal
            // to no_track, plus the uri of a remote current item; with no track in the service it
            // describes the playlist's current item, and an empty result falls back to the app
            // name. Example: now-playing "Psalm 23" on a remote item gives the listening_to text
            // for "Psalm 23", a space, then the item's uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();

                message = describeTrack(currentItem);
            }

            if (message.length() == 0) {
                message = getString(
                    R.string.listening_to,
                    AppUtils.getAppName(this, localeId)
                );
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            this.startActivity(shareIntent);

            reactivity = true;
            break;

        default:
            break;
        }

        if (!reactivity) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyThemeColors(actionColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
