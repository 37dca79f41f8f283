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
 * Acts as the click listener for the control buttons and as the track click and context menu
 * listener for the rows, since refreshAdapter passes this activity to the PlaylistAdapter it
 * creates.
 */
public class Audio335410 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    // Intent extras
    private static final String EXTRA_PLAYER_TYPE = "lanlabex.psalms.app.extra.PLAYER_TYPE";

    // Saved instances states
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog text and onCreate
     * reads it back, so the info dialog can be refilled after the activity is recreated.
     */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Toolbar color
    private int toolbarColor;
    /**
     * -1 marks the value as not yet set; onCreate fills it once from AppUtils.getAppNameResId and
     * the share actions pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    // Requesting permissions and corresponding action
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * -1 in both fields means no ringtone request is waiting. Request codes 1, 2 and 3 are the
     * context menu groups for ringtone, notification and alarm; the two fields are set together
     * when a flow starts and reset together when it ends, by refusal, cancel or a result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Player mode
    private PlayerType playerMode = PlayerType.STREAM;
    // AudioService reference
    private AudioService audioService;

    // Service used to cache audio items
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; onStop unbinds the cache service when this or
     * cacheBinding is true.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean cacheBound;
    @SuppressWarnings("FieldCanBeLocal")
    private CacheSyncTask cacheTask;
    private CacheLoadTask trackInfoTask;

    // RecycleView and it's layout manager
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and refreshAdapter scrolls it
     * back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    // Track title
    private String statusText;
    /**
     * Cached lookup of the title view. onStop and playTrack set it to null so the next
     * setTrackTitleText looks the view up again, and updateSeekBar writes the service's now
     * playing text only while it is null.
     */
    private TextView titleView;

	/**
	 * Both colors start equal; applyThemeColors replaces them from the toolbar theme or a palette
	 * swatch, and the shuffle and repeat icons take activeColor when their mode is on and
	 * inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Playlist files
    private static final String PLAYLIST_FILENAME = "Audio335410_playlist.json";
    /**
     * CACHE_FILENAME is handed to AudioCacheService.switchCache when the cache service connects;
     * the playlist file name goes with every LOAD, EXPAND and SAVE intent sent to the playlist
     * manager.
     */
    private static final String CACHE_FILENAME = "Audio335410_cache.dat";

    // Playlist
    private static boolean firstLaunch = true;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean autoSelectPending;
	private boolean retainedForConfig;
    /**
     * Decides where the list comes from: when true it is loaded or expanded by the playlist
     * manager, saved again in onStop and reloaded in onRestart; when false onCreate builds it from
     * the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The activity's own list. It can be replaced by the manager's list in PlaylistManagerReceiver
     * or by the service's list in onServiceConnected when that list matches it.
     */
    private Playlist playlist;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Toast used to inform the user about events
    private Toast toast = null;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it from the trackInfo fields
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info text: 0 for a fresh lookup, or the value saved before
     * recreation, which onPrepareDialog scrolls back to.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. It is set before showDialog(3), saved as a
     * parcelable so a recreated activity resumes the lookup, and cleared by clearTrackInfo, by
     * cancelling the progress dialog, by a failed asset open and in onDestroy.
     */
    @SuppressWarnings("FieldCanBeLocal")
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to decide the maximum age of a loaded playlist.
     */
    boolean showingTrackInfo;
    /**
     * hasNewBadHtml compares a live stream's uri against this value: when they are equal the
     * stream lookup is skipped and empty metadata is shown. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    // Menu icons flags
    private boolean shareMenuEnabled = true;
    /**
     * These flags gate the matching context menu entries and their handlers; shareActionEnabled
     * decides whether the toolbar share action stays in the options menu.
     */
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    // Player control buttons
    private ImageButton playButton;
    /**
     * Looked up lazily from onCreate and updatePlayPauseButtons; exactly one of the two is visible
     * at a time.
     */
    private ImageButton pauseButton;

    // Playback indicators
    private boolean blinkVisible = false;
    /**
     * Set to null in onStop; updateSeekBar fetches it again on every call, which also re-arms
     * progressUpdater's null check.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Handler used to post track info dialog updates
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // Handle to options menu for refreshing playlist
    private MenuItem refreshItem;
    /**
     * True means a spinner was requested before refreshItem existed; onCreateOptionsMenu then
     * starts it. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * The refresh menu item is kept only while this is true, which onCreate sets for expandable
     * lists.
     */
    private boolean refreshNeeded;
    /**
     * serviceBound is set in onServiceConnected and serviceBinding when a bind is requested, so
     * onStart and playTrack don't issue a second bind while one is pending or in place.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBinding = false;

	/**
	 * Stores the code and row first, because onRequestPermissionsResult receives only the request
	 * code and reads the row from pendingTrackIndex. Without the storage permission it either
	 * explains and asks or asks directly; with it, the code selects the ringtone type at once and
	 * the pending fields are cleared. Example: code 2 and row 5 with the permission granted call
	 * setRingtoneFor(5, TYPE_NOTIFICATION).
	 */
	private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE_PERMISSION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request goes out with pendingRequestCode, which equals the
                                // requestCode stored at the top of this method, so the result
                                // reaches the matching case.
                                ActivityCompat.requestPermissions(Audio335410.this,
                                        new String[]{WRITE_EXTERNAL_STORAGE_PERMISSION},
                                        pendingRequestCode);
                                // pendingRequestCode and pendingTrackIndex will be
                                // reset within the onRequestPermissionsResult()
								// method which we override below.
                                break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The same listener serves both buttons, so any button but OK, the
								// Cancel button included, drops the pending request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
                        }
					}
				};
				// Dismissing the dialog with back or a touch outside reaches this listener instead
				// of the click listener, so the pending fields have to be cleared here as well.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE_PERMISSION},
                        requestCode);
                // The track index will be retrieved in onRequestPermissionsResult()
				// by looking at the value of pendingTrackIndex.
			}
        } else {
            // Permission has already been granted
			switch (requestCode) {
				// Codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
				// mapping onRequestPermissionsResult uses; any other code sets nothing but still
				// clears the pending fields.
				case 1:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
	
	/**
	 * Builds the share text for one item. With a title it appends whichever of album, artist and
	 * year exist inside parentheses, comma separated, and for a remote item adds a space and the
	 * uri; without a title it uses the uri alone. Example: title "Hymn", artist "Choir", no album
	 * or year gives "Hymn (Choir)". The result is always wrapped in the listening_to string, with
	 * an empty argument for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String artistAlbum = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of album, artist and year has text;
				// a bare title stays as it is.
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
				artistAlbum = title;
				if (item.isRemote()) {
					if (artistAlbum.length() > 0) {
						artistAlbum += " ";
					}
					String site = item.uri;
					artistAlbum += site;
				}
			} else {
				String site = item.uri;
				if (site != null && site.length() > 0) {
					artistAlbum = item.uri;
				}
			}
		}
		// The formatted resource string is returned even when artistAlbum is empty, so callers get
		// the resource text with an empty argument rather than an empty string.
		return getString(R.string.listening_to, artistAlbum);
	}

	/**
	 * Returns the activity class names from the activity_000_classes resource array, unchanged.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and a fixed style name.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager to read the playlist file, passing maxAgeMilliSecs through as an
     * extra. The answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("lanlabex.psalms.app.Audio335410.PlaylistManager.action.LOAD", null, this,
                Audio335410_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * One click listener handles both buttons and tells them apart by its button argument; the
	 * cancel listener covers a dismissal that touches neither button.
	 */
	private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

	/**
	 * Fills the dialog fields from the item and optional stream metadata. Metadata other than null
	 * and TrackMetadata.empty() puts the song title under the item title after a blank line and
	 * builds the stream block, one line each for online or offline status, current and unique
	 * listeners, peak, maximum and bitrate. Otherwise only the item title is used and the stream
	 * block is empty, so onPrepareDialog hides that section.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata meta) {
		if (meta != null && meta != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			String trackInfo = meta.getSongTitle();
			if (trackInfo.length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + meta.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = "";
			// Any non-zero status counts as online; only 0 gives the offline line.
			if (meta.status != 0) {
				trackInfoShoutcast += getString(R.string.metadata_status_online) + lineSep;
			} else {
				trackInfoShoutcast += getString(R.string.metadata_status_offline) + lineSep;
			}
			trackInfoShoutcast +=
					getString(R.string.metadata_current_listeners,
							meta.currentListeners, meta.uniqueListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here. Only the file-tag listener fills them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs the swap through the handler so it happens on the UI thread after the current callback:
	 * the progress dialog 3 is removed, the fields are filled, the info is marked as showing and
	 * dialog 2 opens, which calls onPrepareDialog to copy the fields into its views.
	 * clearTrackInfo runs before the post, so the lookup already counts as finished when the
	 * runnable executes.
	 */
	void showTrackInfo(final AudioItem item,
			final TrackMetadata metadata) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	// The lookup is over: no task and no item waiting for track info
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	// Dialog 2 opens at the top of its text
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Nothing to prepare: onPrepareDialog fills dialog 2 from the fields
	void resetTrackInfoDialog() {
	}

    /**
     * Hands newList to the service while trying to keep its current track. If the service's list
     * differs from the activity's list and does not match newList, it returns with nothing
     * changed. Otherwise the old list's index is kept when it still points at the service's
     * current item, or the item, then its uri, is searched in newList; a valid result becomes
     * newList's current index. The service's playback state is copied over whenever it had a list,
     * and startIndex is reset.
     */
    private void applyPlaylistToService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldServiceList = audioService.getPlaylist();
            if (oldServiceList != null) {
                Playlist.prepare();
                if (!oldServiceList.isEqualTo((Object)playlist)) {
                    if (!oldServiceList.matches(newList)) {
                        return;
                    }
                    int position = oldServiceList.getCurrentIndex();
                    // -1 or an index whose item differs from the service's current item means the
                    // old position can't be trusted and has to be found again.
                    if (position == -1 ||
                            !AudioItem.areSame(oldServiceList.getItem(position), audioService.getCurrentItem())) {
                        // Current position is unknown; look for the service's track in the new list
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            // Looks up the item itself first and falls back to its uri, so an
                            // entry that was rebuilt on reload can still be found by address.
                            position = newList.indexOf(serviceCurrentItem);
                            if (position == -1) {
                                position = newList.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one past the end is not copied, leaving newList's own
                    // current index as it was.
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);    // Update current item tracking
                    }
                }
                // Carries the service's state into the new list so the rows keep showing playing
                // or paused after the swap.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            // Every list swap resets startIndex to 0, so the next play starts from the
            // beginning rather than a stored offset.
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable in inactiveColor; SHUFFLE keeps the
     * current drawable and tints it activeColor. A null view, as before the controls are inflated,
     * is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies mode to the activity's list and to the service's list, reshuffling each for SHUFFLE;
	 * the service's list is not reshuffled when activeList.hasSameOrder(playlist) holds. The mode
	 * is then shown on the icon, stored under PLAYLIST_MODE where getShuffleMode reads it, and
	 * announced by toast only when a message is given, which the options menu omits by passing
	 * null.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activeList = null;
		if (audioService != null) {
			activeList = audioService.getPlaylist();
		}
		if (activeList != null) {
			activeList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean markActive = true;
				if (playlist != null && activeList.hasSameOrder(playlist)) {
					markActive = false;
				}
				if (markActive) {
					activeList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this already
				// reads the new mode.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    /**
     * OFF and any other mode show the plain repeat drawable in inactiveColor, ONE_TRACK the
     * repeat-one drawable in activeColor, and ALL_TRACKS the plain drawable in activeColor, the
     * later SRC_IN filter being the one left on the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(Audio335410.this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * Sets the mode on the service before the activity's list, then updates the icon and stores
	 * the mode under REPEAT_MODE for getRepeatMode; the toast appears only for a non-empty
	 * message.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    /**
     * Shows pause only when playing is true and the service is playing the activity's own list;
     * otherwise play is shown, so playback of some other list leaves the play button visible.
     * Either button is looked up the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null string gives false.
     */
    private boolean hasNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Stores the code and row, then explains the need for the write-settings permission. OK opens
	 * the system screen for this package with request code 50, and onActivityResult(50) resumes
	 * with setRingtoneAfterPermission when the permission was granted; any other button or a
	 * dismissal clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Show the system "modify system settings" screen for
						// our app to get the user to grant or deny permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:lanlabex.psalms.app"));
						startActivityForResult(intent, 50);
						// pendingRequestCode and pendingTrackIndex will be
						// retrieved later.
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// reset pendingRequestCode and pendingTrackIndex
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				okListener, cancelListener);
    }

	/**
	 * One Toast is created once and reused, so a new message replaces the text of the current
	 * toast instead of creating another; null or empty messages are ignored.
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
     * Mirrors the service's broadcasts onto the controls. Every action is ignored unless the
     * service is bound and playing the activity's own list, so broadcasts about another list never
     * touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
            if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for null or an unknown name.
                switch(AudioService.PlaybackState.valueOf(stateStr)) {
                    // A track is starting: show its title, switch to the pause button, stop
                    // blinking with the time left visible, and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink of the current time, which
                    // Playing, Preparing and Stopped stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Progress goes back to 0:00, and the title is cleared unless it already shows
                    // the no_track text, in which case that text stays.
                    case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
						}
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar maximum, which updateSeekBar
				// takes from getDuration, and TimeFormatter turns it into the current time text.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
            } else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while playback is stopped
                    nowPlayingText = "";
                }
				setTrackTitleText(nowPlayingText);
            } else if ("lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; a broadcast without one leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
					setTrackTitleText(errorMessage);
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * list, reapply the stored modes, push it to the service and refresh the rows and icons;
     * LOADED also writes the list back to file and EXPANDED stops the spinner. NOT_LOADED falls
     * back to an expand, and ERROR stops the spinner only for a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the list held before the replacement: false without a service,
                // true when the service has no list, otherwise whether the service's list matched
                // the old activity list.
                boolean isPlaying =
                    (audioService == null ? false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field, so the field is written explicitly through
                // Audio335410.this in the following lines.
                Playlist playlist = Audio335410_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio335410.this.playlist = playlist;
                    Audio335410.this.playlist.repeatMode = repeatMode;
                    Audio335410.this.playlist.shuffleMode = shuffleMode;
                    Playlist newList = Audio335410.this.playlist;
                    applyPlaylistToService(newList);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (isPlaying) {
						// Make sure the static list in the AudioService gets set:
                        audioService.setPlaylist(Audio335410.this.playlist);
                        audioService.startIndex = 0;
                    }
					updateSeekBar();
                    if (audioService != null) {
                        // After the rows are redrawn, a paused service playing this list resumes
                        // the time blink.
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file does not exist (or is unreadable)
                expandPlaylist();
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED: taken before the activity's list is replaced with the
                // expanded one.
                boolean isPlaying =
                    (audioService == null ? false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio335410_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio335410.this.playlist = playlist;
                    Audio335410.this.playlist.repeatMode = repeatMode;
                    Audio335410.this.playlist.shuffleMode = shuffleMode;
                    Playlist newList = Audio335410.this.playlist;
                    applyPlaylistToService(newList);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
						// Make sure the static list in the AudioService gets set:
                        audioService.setPlaylist(Audio335410.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not the manager returned a list, so a finished expand always
                // ends the spinner.
                stopRefreshSpinner();
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for save.
            } else if ("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String str = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS");
                if (str != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: inflates the controls, wires the buttons, prepares the
     * RecyclerView, restores saved state, then obtains the list. When the manager is idle, an
     * expandable list is loaded from file and any other is built from the resource arrays; while
     * the manager is busy only the flags are derived and a running expand shows the spinner.
     * Volume keys, the content ad, the display rotation and theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio335410_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the stub is hidden so no empty space is reserved for the
            // controls.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only on the first pass while still -1.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pending item also counts as restoring track info, so the lookup can continue
            // even when the dialog itself was not showing.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Without a saved offset the info text opens at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line before the service reconnects, so the screen doesn't flash
            // empty.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoSelectPending = false;
        // Unless the manager is loading or expanding, an expandable list is loaded from its file.
        // Otherwise the list is built directly from the resource arrays.
        if (!Audio335410_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335410_track_types,
                    R.array.Audio335410_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Use any saved playlist when restoring track info, otherwise accept one a day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio335410/playlist_813698_725917_335410";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio335410_track_files,
                        R.array.Audio335410_track_titles,
                        R.array.Audio335410_track_descriptions,
                        R.array.Audio335410_track_types);
                // The builder's own fields are set after withResources, and the modes come from
                // preferences so a rebuilt list keeps the user's shuffle and repeat choices.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // With saved state the flags were read from the bundle above; only a fresh start
            // derives them here while the manager is still busy.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335410_track_types,
                        R.array.Audio335410_track_files);
            }
            if (Audio335410_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no palette swatch, so applyThemeColors derives the control colors from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress dialog shown while
     * a lookup runs. The Activity dialog API creates each once and then calls onPrepareDialog
     * every time it is shown, so the content is filled there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState read its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait aborts the running lookup and clears the pending
                        // item, so a recreated activity won't start it again; without a task the
                        // cancel does nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when the share action is
     * disabled. The refresh item survives only while refreshNeeded is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set to null when the item is removed, so startRefreshSpinner and
        // stopRefreshSpinner fall back to the refreshSpinning flag.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the dialog views; for dialog 3 it starts
     * the lookup that fits the pending item's type. The lookup's listener later calls
     * showTrackInfo, which removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
				// When the info is not flagged as showing, the views keep whatever they held last
				// time.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are shown together when its field
					// has text and hidden together when it is null or empty; the same pattern
					// repeats for album, year, stream info and description.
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted to the ScrollView, so it runs after this method
							// has set the text, restoring trackInfoScrollY.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				}
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
					// Live streams are looked up only when their uri differs from lastBadHtml; for
					// the same uri empty metadata is shown at once.
					if (item.type.isLive()) {
						if (hasNewBadHtml(item.uri)) {
							pendingItem = item;
							// The task's listener receives the metadata for this item, and the
							// task is kept in infoTask so cancelling the progress dialog can stop
							// it.
							StreamInfoTask streamTask = new StreamInfoTask(new Audio335410$16(this, item));
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener infoDoneListener = new Audio335410$17(this, item);
						// Bundled items are read from the app's assets through a file descriptor;
						// other items go through the remote lookup with their uri.
						if (item.isAsset()) {
							AssetInfoTask localTask = new AssetInfoTask(infoDoneListener);
							infoTask = localTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String assetPath = folder != null && !"".equals(folder) ?
										folder + "/" + fileName : fileName;
								localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio335410$18(this, item));
								}
							}
						} else {
							RemoteInfoTask localTask = new RemoteInfoTask(infoDoneListener);
							infoTask = localTask;
							localTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, as when the dialog is shown again after its lookup
					// ended, a runnable bound to this activity is posted instead of starting a
					// task.
					if (handler != null) {
						handler.post(new Audio335410$19(this));
					}
				}
                break;
        }
    }

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
	 * checks shuffle_mode_off and any other shuffle mode checks shuffle_mode_on; ONE_TRACK checks
	 * repeat_mode_single, ALL_TRACKS repeat_mode_all and anything else repeat_mode_off.
	 */
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem mi = null;
		SubMenu sub = null;
		if ((mi = menu.findItem(R.id.shuffle_mode)) != null) {
			if ((sub = mi.getSubMenu()) != null) {
				int itemId =
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				mi = sub.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		if ((mi = menu.findItem(R.id.repeat_mode)) != null) {
			if ((sub = mi.getSubMenu()) != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				mi = sub.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335410_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The player type is read from PodcastPreferences on every start. Both services are bound
     * together, guarded by the service flags so a bind already in place or pending is not
     * repeated. The three receivers are registered again because onStop removed them, and
     * updateSeekBar redraws the controls from whatever service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

        // The activity is about to become visible.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the audio service's guard, so it is requested only when the
            // audio service bind is.
            bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanlabex.psalms.app.Audio335410.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
		// Before the service connects this finds no service and disables the seek bar;
		// onServiceConnected calls it again.
		updateSeekBar();
    }

    /**
     * Acts only for expandable lists. The manager's stored status decides: EXPANDED expands the
     * list again, SAVED reloads the file if it is under 24 hours old, and any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio335410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	/**
	 * A named file shared by the shuffle and repeat settings; the list position uses
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences sharedPrefs =
				getSharedPreferences("lanlabex.psalms.app.AudioActivity",
						Context.MODE_PRIVATE);
		return sharedPrefs;
	}

	/**
	 * Reads REPEAT_MODE with OFF as default, so a fresh install starts with repeat off. The
	 * fallbacks to the list, the service and OFF are used only when no preferences object is
	 * returned. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode =
				Playlist.RepeatMode.valueOf(
						prefs.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE with SEQUENTIAL as default; the list and service fallbacks
	 * apply only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode =
				Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

    /**
     * Stores the first fully visible row, 0 when none is, so refreshAdapter can scroll back to it,
     * and with a list also its playback state and current index. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPrefs;
            sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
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

	@Override
	protected void onPause() {
		super.onPause();
        // The activity is about to be paused. 
        // Save the list position.
        savePlaybackState();

		retainedForConfig = false;
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving, stops the cache sync, unbinds
     * both services, unregisters the receivers, drops cached views and stops the spinner,
     * reversing what onStart and the connections set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The activity is no longer visible (it is now "stopped")

        if (playlistExpandable && !(Audio335410_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again.
        // cacheBinding is set only where the cache bind is requested.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is released on its own flags, which the cache callbacks and onStart
        // maintain.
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

        // Views are looked up again after restart, and a null titleView lets updateSeekBar restore
        // the title from the service.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running lookup and drops the service reference so late callbacks find no service;
     * the blink is stopped so its runnable no longer toggles the view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
		// Stored only while a lookup is waiting, so onCreate can resume it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no offset is
		// written and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Play hands the activity's list to the service and asks it to start at the list's current
	 * index, or 0 without a list. Pause and stop forward to the service. Previous and next go
	 * through the service while it plays this list, and otherwise just move the list's current row
	 * locally. The shuffle and repeat indicators cycle their modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getAnalyticsEventName();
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
				// isPlayingPlaylist guarantees a bound service here, so the intent can use its
				// action and class.
				if (isPlayingPlaylist()) {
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
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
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
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one tap from it turns shuffle
				// off.
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, storing each step and announcing it
				// by toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						applyRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Items it handles set r so the base class is skipped; the shuffle items and any item it
     * doesn't know leave r false and are passed on to the base class too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean r = false;
        Intent intent = null;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The list position is saved before the rows are rebuilt by the expand, so
                // refreshAdapter can restore it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                r = true;
                break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat items act only with a list present; without one r stays false and the
				// base class gets them.
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					r = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					r = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					r = true;
				}
				break;
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				r = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                r = true;
                break;
			// Chooses the text in order: the service's now playing title, unless it is the
			// no_track text, plus the uri for a remote track; otherwise the activity's current
			// item; and when both give nothing, the listening_to text with the app's name.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						String site = item1.uri;
						nowPlayingText += site;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				r = true;
				break;
            default:
                break;
        }
        if (!r) {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }
    
    /**
     * Every row entry was added with the row position as its item id, so the id is the row index
     * and the group decides the action. An id of -1 is not a row entry and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
        int groupId = item.getGroupId();
        // Group ids 1, 2 and 3 double as request codes for setRingtoneAfterPermission,
        // onRequestPermissionsResult and the pending fields. They must match the groups added in
        // onCreateTrackContextMenu and the switch cases that map them to ringtone types.
        switch (groupId) {
			// The item is stored for onPrepareDialog, which turns showDialog(3) into the actual
			// lookup.
			case 6:	// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
                        showDialog(3);
					}
				}
				break;
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is checked first and the storage permission
                    // afterwards, inside setRingtoneAfterPermission; the same order holds for
                    // groups 2 and 3.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String nowPlayingText = buildNowPlayingText(shareItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppUtils.getAppName(Audio335410.this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(Audio335410.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio335410.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
                }
                break;
            default: {
				boolean logEvent = false;
                switch (groupId) {
					// Only downloadable, non-live items are fetched, through the bound cache
					// service when connected or by a DOWNLOAD intent that starts it otherwise; the
					// AUTOPLAY extra is true here and false for group 12.
					case 11: // Download then play
						if (playlist != null) {
							AudioItem audioItem1 = playlist.getItem(index);
							if (audioItem1 != null &&
									audioItem1.isDownloadable() && !(audioItem1.type.isLive())) {
								if (cacheService != null) {
									cacheService.download(audioItem1.uri, false, true);
								} else {
									Intent intent = new Intent(
											"lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem1.uri);
									intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
									startService(intent);
								}
								logEvent = true;
							}
						}
						break;
					case 12: // Download
						if (playlist != null) {
							AudioItem audioItem1 = playlist.getItem(index);
							if (audioItem1 != null &&
									audioItem1.isDownloadable() && !(audioItem1.type.isLive())) {
								if (cacheService != null) {
									cacheService.download(audioItem1.uri, false, false);
								} else {
									Intent intent = new Intent(
											"lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem1.uri);
									intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					case 13:
						// Cancelling needs the bound cache service; without it the entry is
						// ignored.
						if (playlist != null && cacheService != null) {
							AudioItem audioItem1 = playlist.getItem(index);
							if (audioItem1 != null) {
								cacheService.cancelDownload(audioItem1.uri);
							}
						}
						break;
					case 14:
					case 15: // Play
						playTrack(index);
						logEvent = true;
						break;
					case 16: // Pause track
						// Pause and stop act only when the row is the service's current track of
						// this same list; any other row is ignored.
						if (audioService != null &&
								playlist != null &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case 17: // Stop track
						if (audioService != null &&
								playlist != null &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					// For the service's current track it seeks to 0 and resets the cached
					// progress; for any other row only the cached progress is reset, which needs
					// the cache service. Rows are redrawn only when something changed.
					case 18: // Restart track
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(index), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19: // Remove from cache
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(audioItem.uri);
								} else {
									Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
						break;
					// Unknown groups go to the base class, which returns its own result instead of
					// the true below.
					default:
						return super.onContextItemSelected(item);
				}
				if (logEvent) {
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
                break;
			}
        }
		return true;
    }

    /**
     * True only when a service is bound, the activity has a list and the two lists match.
     */
    private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Codes 1 to 3 set the ringtone type for pendingTrackIndex when the first grant result is
	 * granted; an empty result means the request was cancelled and nothing is set. Other codes go
	 * to the base class, and the pending fields are cleared in every case.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is canceled, the result arrays will be empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is canceled, the result arrays will be empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is canceled, the result arrays will be empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
            }
        }
        // In all cases, reset pending-related variables:
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 comes from the system write-settings screen. If the permission is now granted and a
     * request is waiting, the flow continues; example: code 3 with row 4 calls
     * setRingtoneAfterPermission(3, 4), which next checks the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Permission has been granted
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Reset pendingRequestCode and pendingTrackIndex
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A background of -1 leaves the controls' background as it is; the foreground goes to
	 * applyThemeColors, where -1 means take colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Negative positions are ignored; any other position is played and an analytics name is
	 * computed.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its id and the action as its group, which
	 * onContextItemSelected decodes. Invalid rows get no menu, and the ringtone entry is offered
	 * only on devices with a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this list. With a track loaded, the
	 * maximum is the duration, progress and the current time follow the position (0:00 when it is
	 * -1), the total time is set, and progressUpdater is scheduled while playing. The change
	 * listener is installed on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String time;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					time = "0:00";
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						// The first tick comes one second later, and progressUpdater reschedules
						// itself as long as the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only drags by the user seek the service, so progress set from
							// broadcasts and progressUpdater doesn't feed back into playback.
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}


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
     * The text is stored in statusText even when no view is found, so onSaveInstanceState still
     * keeps it.
     */
    private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	// Toggles the current time indicator while playback is paused
	private ProgressBlinker blinkController =
			new ProgressBlinker(new Runnable() {
		@Override
        public void run() {
			// Each run applies the current blinkVisible and then flips it, so successive runs
			// alternate visible and invisible; the receivers force the view visible again after
			// stopping the blink.
			if (currentTimeView != null) {
				TextView view;
				int vis;
				if (blinkVisible) {
					view = currentTimeView;
					vis = View.VISIBLE;
				} else {
					view = currentTimeView;
					vis = View.INVISIBLE;
				}
				view.setVisibility(vis);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Returns "audio_event", built from the lower-cased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the row as current, then, when the adapter has that row and a service is bound, hands
     * the list to the service and sends a play intent for the row. titleView is set to null so the
     * next updateSeekBar refreshes the title. Without a bound service in place the play intent is
     * also used to bind.
     */
    private void playTrack(int from) {
		if (playlist != null) {
			playlist.setCurrentIndex(from);
		}
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem)adapter.getItem(from);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", from);
			startService(intent);
			titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The bind reuses the play intent; when the connection arrives, onServiceConnected
                // refreshes the seek bar.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

	/**
	 * With -1 the active color comes from the toolbar theme's primary color when that theme
	 * attribute resolves, and is left unchanged otherwise; any other value is used as it is. The
	 * inactive color starts equal to it and is replaced by the theme's secondary text color when a
	 * theme resolves. The shuffle and repeat indicators are tinted inactive here, until
	 * updateShuffleIcon and updateRepeatIcon apply the modes.
	 */
	private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio335410.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(Audio335410.this, toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int currentTheme = ThemeUtils.resolveThemeAttr(Audio335410.this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveTheme(Audio335410.this, currentTheme), activeColor);
        }
		ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then scrolls to
     * the saved row. A pending auto-select plays track 0 when the service is stopped, or paused on
     * another list; the flag is then cleared whether or not it played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this, this,
                            playlist,
                            R.layout.audio_list_row_audio335410);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (autoSelectPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoSelectPending = false;
        }
    }

    /**
     * Hands the manager an empty shell holding the list id and current modes, and passes the
     * resource arrays and file name as extras, asking it to save the result. The answer comes back
     * as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner this call starts.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("lanlabex.psalms.app.Audio335410.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio335410_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio335410/playlist_813698_725917_335410";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The builder's playlist id and modes are passed through setCurrentPlaylist, while the
        // resource ids and file name go as intent extras.
        Audio335410_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335410_track_files);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335410_track_titles);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335410_track_descriptions);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335410_track_types);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true); // save the expanded list to disk
        startService(intent);
        startRefreshSpinner();
    }
    
    /**
     * With the menu item present the progress view is shown and the flag cleared; otherwise the
     * flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean spinWhenMenuReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            spinWhenMenuReady = false;
        } else {
            // The menu is not ready yet; start spinning once it is
            spinWhenMenuReady = true;
        }
        refreshSpinning = spinWhenMenuReady;
    }

    /**
     * Clears the flag even without a menu item, so a spinner requested earlier won't start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }
    
    /**
     * Saves under the same file name used for loading; onStop calls this only for expandable
     * lists.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("lanlabex.psalms.app.Audio335410.PlaylistManager.action.SAVE", null, this,
				Audio335410_PlaylistManager.class);
        intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The current list, which may be null, is handed over through setCurrentPlaylist. The
        // intent carries only the file name.
        Audio335410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A device without a TelephonyManager counts as having a phone; otherwise any phone type but
     * NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony;
        telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row, not a live stream,
     * and for the ringtone type a phone radio. Each failure shows its own toast; only when all
     * pass is SetRingtoneService started with the item, the list folder and the type. Example: row
     * 9 in a 5-track list yields no item and the could_not_get_selected_item toast.
     */
    private void setRingtoneFor(int index, int ringtoneType) {
        String state;
        state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
						String message =
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
    }

    // This task checks all tracks' cache status against the underlying file
    // existence. 
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * The activity whose fields are read once on the background thread and whose adapter is
         * refreshed when changes were made.
         */
        Audio335410 host;
        private CacheSyncTask(Audio335410 host) {
            super();
            this.host = host;
        }

        @Override
        protected Boolean doInBackground(Object... v) {
            boolean changed = false;
            // This runs on a background thread and works on the host's fields as read once here,
            // so later changes to them do not affect this run. Without both a playlist and a cache
            // service it reports no change.
            final Playlist playlist = host.playlist;
            final AudioCacheService cacheService = host.cacheService;
            final AudioService audioService = host.audioService;
            if (playlist != null &&
                    cacheService != null) {
                // Both storage checks are taken once for the whole pass rather than per row.
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean playTracks = CacheSettings.isStorageWritable();
                if (audioService != null) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as current, so
                    // no row in this list counts as active.
                    AudioItem activeItem = playlistIsActive ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    // The loop checks isCancelled before each row, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < len && !(isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
							String path = item.uri;
							boolean active = item.isSameAs(activeItem);
                            boolean isCached = cacheService.contains(path);
                            if (isCached) {
								CacheItem cached = cacheService.getItem(path);
                                // Downloaded entries are marked uncached when storage is unreadable or
                                // their file no longer exists on disk.
                                if (cached.downloaded && !(storageReadable && host.isCached(path))) {
                                    // Item was cached but its file is missing.
									cacheService.setDownloaded(path, false);
									changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued items start downloading only when storage is writable,
                                // and never for live or non-downloadable items.
                                if (playTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !(item.type.isLive())) {
										cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playlistIsActive || !active)) {
									cacheService.setStatus(path,
											CacheItem.CacheState.STOPPED);
									changed = true;
                                }
                            }
                            // Only the row being played gets a live state; a stopped service
                            // leaves its entry unchanged here.
                            if (playlistIsActive && active) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
										cacheService.setStatus(path,
												CacheItem.CacheState.STREAMING);
                                    } else {
										cacheService.setStatus(path,
												CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()){
									cacheService.setStatus(path,
											CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service not used; not playing.
                    // Simply check for existence of cache files.
                    int len = playlist.size();
                    for (int i = 0; i < len && !(isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
							String path = item.uri;
                            boolean isCached = cacheService.contains(path);
                            if (isCached) {
								CacheItem cached = cacheService.getItem(path);
                                if (cached.downloaded && !(storageReadable && host.isCached(path))) {
                                    // Item was cached but its file is missing.
                                    cacheService.setDownloaded(path, false);
									changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // Still waiting for the cache service
			}
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread and redraws the rows only when the pass changed something and
            // was not cancelled.
            if (!(isCancelled())) {
                if (changed &&
                        host.recyclerView != null) {
                    // Refresh list display to reflect cache status changes
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
						adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	// Whether the cache file for the given path exists
	private boolean isCached(String path) {
		// False without a cache service or for a null or empty path. Otherwise the check is
		// whether the file at getPath exists.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

    // Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			// Rescheduling stops once the service is not playing, or when onStop has set seekBar
			// to null and no further tick is posted.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
        }
    };

    // The service binder holds a weak reference to the service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder's weak reference and redraws the controls. If the
        // service's non-empty list matches the activity's, the activity adopts the service's list
        // so both share the same current index and state; if the service has no list or an empty
        // one, it receives the activity's list. Then any pending auto-select is played and the
        // mode icons are refreshed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null &&
                    audioService != null) {
                Playlist activeList = audioService.getPlaylist();
				if (activeList != null && activeList.size() != 0) {
					if (playlist.matches(activeList)) {
						// Use the service's list for the currently playing playlist.
						playlist = activeList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(activeList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoSelectPending) {
					playTrack(0);
					autoSelectPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is switched before the sync task starts, so the task reads this
            // activity's cache entries.
            cacheService.switchCache(CACHE_FILENAME);
            // The rows' cache states are reconciled once the cache is there. onStop cancels it.
            cacheTask = new CacheSyncTask(Audio335410.this);
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };
}
