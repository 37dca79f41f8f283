/*
 * Shows one playlist of tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents.
 * When the track resources are expandable, the playlist comes from Audio335419_PlaylistManager:
 * loadPlaylist, expandPlaylist and savePlaylist start that service, and PlaylistManagerReceiver
 * takes the result from the manager's static current playlist; otherwise onCreate builds the
 * playlist straight from the resource arrays. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them. Shuffle
 * and repeat modes live in shared preferences and are applied to each playlist the manager
 * delivers. Track details go through progress dialog 3, a background fetch and showTrackInfo,
 * which fills the fields that dialog 2 shows.
 */
package lanlabex.psalms.app;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.PorterDuff.Mode;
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
 * Shows this playlist with music controls and binds to AudioService for playback. The playlist is
 * loaded, expanded and saved by Audio335419_PlaylistManager through intents and broadcast replies.
 */
public class Audio335419 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
	 * it from the live view, onCreate restores it, and onPrepareDialog(2) posts a scrollTo with
	 * it; showTrackInfo and refreshTrackInfo reset it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the content of dialog 2: showTrackInfo sets them and onPrepareDialog(2)
	 * copies them into the views, hiding any section whose string is null or empty. They go into
	 * the saved-state bundle so a recreated activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. Context menu group 6 sets it before showDialog(3),
	 * and onPrepareDialog(3) reads it to start the fetch. It is saved in the bundle, and onCreate
	 * counts a restored non-null value as a showing dialog, so the playlist is then loaded with a
	 * max age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Background fetch for gettingTrackInfo. Cancelling dialog 3 or destroying the activity
	 * cancels it; showTrackInfo and clearTrackInfo drop the reference once a result is in.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by isNewBadHtml with a live track's uri; a live stream's details are fetched only
	 * when the uri differs. It is kept across recreation under the bundle key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	private boolean retainingInstance;
	/**
	 * When true, the first track is started as soon as both the playlist and the bound service are
	 * there, by setupAdapter or by playerConnection, and the flag is then cleared.
	 */
	private boolean refreshPending;
	/**
	 * Whether the track resources must go through the playlist manager. It picks the loading path
	 * in onCreate, allows the reload in onRestart and the save in onStop, and is kept in the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when refreshAction runs before the options menu exists; onCreateOptionsMenu then runs
	 * refreshAction again so the spinner appears on the refresh item once it is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
	 * clears refreshItem.
	 */
	private boolean needRefreshAction;
	/**
	 * Next visibility for the current-time view; blinkTimer's runnable applies it and flips it on
	 * every tick.
	 */
	private boolean blinkVisible = false;
	boolean showingTrackInfo;
	private Playlist playlist;
	private MenuItem refreshItem;
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private CacheLoadTask loadTask;
	private SeekBar seekBar;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheSyncTask syncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the mode icons: active for shuffle on and repeat on, inactive for off. Both start
	 * at the same value and are replaced by updateControlColors from the toolbar theme or the
	 * swatch color.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * Bind state of the two services. The binding flags are set when bindService is called and the
	 * bound flags in onServiceConnected; onStop unbinds when either is set, so a connection still
	 * pending is released too, and onStart binds again only when neither player flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Switches for the track context menu entries and the share action. They are read both when
	 * building menus and when handling choices, so an entry turned off is neither offered nor
	 * acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private int screenRotation = -1;
	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share
	 * handlers pass it to AppUtils.getAppName when they have no track text.
	 */
	int accentColor = -1;
	/**
	 * Last text given to setStatusText. It is saved and restored with the instance, and the
	 * receiver compares it with the no-track string when playback stops.
	 */
	private String statusText;
	private static boolean firstRun = true;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted by
	 * showTrackInfo and onPrepareDialog touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * about the parent.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Makes the current time flash while paused. AudioServiceReceiver starts it on Paused and
	 * stops it on Preparing, Stopped and Playing, each time forcing the view back to visible;
	 * playerConnection and the playlist-loaded handler also start it when the service is already
	 * paused.
	 */
	private ProgressBlinker blinkTimer =
		new ProgressBlinker (
			new Runnable() {
				@Override
				public final void run() {
					// The view is looked up lazily by setCurrentTime, so a tick before that finds
					// nothing to toggle.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = ! blinkVisible;
					}
				}
			}
		);

	/**
	 * Polls the service once a second to move the seek bar and the time label. It reposts itself
	 * only while the service reports playing, so the loop ends by itself on pause or stop, and
	 * updateSeekBar starts it again.
	 */
	private Runnable progressRunnable =
		new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) return;
				if (seekBar == null) return;
				int position = audioService.getPosition();
				// -1 means the service has no position; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
		};

	/**
	 * Builds the share text for a track from its tags. Example: title Song, artist Ann, no album,
	 * year 1999 gives Song (Ann, 1999); a remote track adds a space and its uri. A track with no
	 * title uses its uri alone, and a null track yields an empty label; the label always goes
	 * through the listening_to string.
	 */
	private String buildTrackLabel(AudioItem track) {
		String label = "";

		if (track != null) {
			String title = track.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// The bracket is added only when at least one of artist, album and year is
				// present; they appear in that order, joined by a comma and a space.
				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";

					if (haveArtist) {
						details += artist;

						if (haveAlbum) details += ", " + album;

						if (haveYear) details += ", " + year;
					} else if (haveAlbum) {
						details += album;

						if (haveYear) details += ", " + year;
					} else if (haveYear) details += year;

					title = details + ")";
				}

				// The title is non-empty on this branch, so a remote label is always title, a
				// space and the uri.
				if (track.isRemote()) label = ((title.length() > 0) ? title + " " : title) + track.uri;
				else label = title;
			} else if ((track.uri != null) && (track.uri.length() > 0)) {
				label = track.uri;
			}
		}

		return getString(R.string.listening_to, label);
	}	// buildTrackLabel

	// Action callbacks
	public void saveTrackForType (int groupId, int itemId) {
		// The group id (1 ringtone, 2 notification, 3 alarm) and the playlist index are kept so
		// that a permission answer arriving later in onRequestPermissionsResult or
		// onActivityResult can finish the job.
		pendingRequestCode = groupId;
		pendingRequestValue = itemId;

		int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without storage write access the sound is set only after the grant: the request code is
		// the group id, which equals the matching WRITE_EXTERNAL_STORAGE_REQUEST_CODE constant, so
		// onRequestPermissionsResult knows the type.
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog (
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions (
										Audio335419.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
								default:
									// showConfirmDialog gives both buttons this listener, so
									// Cancel arrives here and drops the pending request.
									pendingRequestCode = -1;
									pendingRequestValue = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							pendingRequestCode = -1;
							pendingRequestValue = -1;
						}
					}
				);	// showConfirmDialog
			} else {
				ActivityCompat.requestPermissions (
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					groupId
				);
			}
		} else {
			// Permission already held: the sound is set now and the pending request cleared, since
			// nothing is waiting on it.
			switch (groupId) {
				case 1: setAsRingtone (itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: setAsRingtone (itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: setAsRingtone (itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}	// saveTrackForType

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
	 * makes the activity expand the playlist instead.
	 */
	private void loadPlaylist (long maxAgeMillis) {
		Intent intent = new Intent ("lanlabex.psalms.app.Audio335419.PlaylistManager.action.LOAD", null, this, Audio335419_PlaylistManager.class);
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335419_playlist.json");
		// onCreate passes 0 while track info is showing and 24 hours otherwise (60 × 60 × 24 ×
		// 1000 = 86,400,000 ms), and onRestart passes 24 hours after a save.
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService (intent);
	}

	/**
	 * OK and Cancel share one click listener, so callers tell them apart by which ==
	 * BUTTON_POSITIVE; dismissing the dialog instead goes to cancelListener.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Finishes a track info fetch. The task fields are cleared at once on the calling thread, and
	 * the rest is posted to the activity's handler so the dialogs are touched on the main thread:
	 * progress dialog 3 is removed, the dialog fields are filled and dialog 2 is shown, with
	 * onPrepareDialog(2) copying the fields into its views.
	 */
	static void showTrackInfo (final Audio335419 activity, final AudioItem item, final TrackMetadata result) {
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;

		if (activity.handler != null)
			activity.handler.post (
				new Runnable() {
					@Override
					public final void run() {
						activity.removeDialog (3);

						String shoutcast = "";

						// Without metadata, or with the shared empty instance (compared by
						// identity), only the playlist title is shown, and the stream section
						// stays hidden because its text is empty.
						if ((result == null) || (result == TrackMetadata.empty())) activity.trackInfoTitle = item.title;
						else {
							String newline = System.getProperty ("line.separator");

							// A song title is placed under the item title after a blank line, e.g.
							// Radio, newline, newline, Song.
							activity.trackInfoTitle =
								(result.getSongTitle().length() > 0) ? (item.title + newline + newline + result.getSongTitle()) : item.title;

							// Five lines of stream statistics: online when status is non-zero,
							// current and unique listeners, peak, maximum and bitrate.
							shoutcast =
								activity.getString (result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								activity.getString (R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								activity.getString (R.string.metadata_peak_listeners, result.peakListeners) + newline +
								activity.getString (R.string.metadata_max_listeners, result.maxListeners) + newline +
								activity.getString (R.string.metadata_bitrate, result.bitrate);
						}

						activity.trackInfoShoutcast = shoutcast;
						// Stream metadata carries no artist, album or year, so those sections are
						// emptied and hidden in the dialog.
						activity.trackInfoArtist = "";
						activity.trackInfoAlbum = "";
						activity.trackInfoYear = "";
						activity.trackInfoDescription = item.description;

						// A new track's info dialog opens at the top, and showingTrackInfo lets
						// onPrepareDialog(2) fill the views.
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(2);
						activity.isNewBadHtml(item.uri);
					}
				}
			);
	}

	/**
	 * The fetch is over: the task and pending item are cleared, as showTrackInfo does.
	 */
	static void clearTrackInfo (Audio335419 activity) {
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
	}

	/**
	 * The filled dialog opens scrolled to the top.
	 */
	static void refreshTrackInfo (Audio335419 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Nothing is left to prepare: onPrepareDialog(2) fills the dialog's views from the fields.
	 */
	static void prepareTrackInfo (Audio335419 activity) {
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
	 * updates the icon, stores the mode and shows the toast when there is text.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode order, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist serviceList = (audioService !=null) ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = order;
			// After the local list is shuffled, the service's list is shuffled separately only
			// when there is no local list or its order differs, so a service list that already has
			// the local order keeps it.
			if (order == Playlist.ShuffleMode.SHUFFLE)
				if ((playlist == null) || !serviceList.hasSameOrder(playlist)) serviceList.shuffle();
		}

		updateShuffleIcon (order);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; getShuffleMode turns it back with valueOf, and commit
				// writes it before returning.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) showToast (toastText);
	}	// setPlaylistMode

	/**
	 * Sequential restores the shuffle drawable with the inactive tint; shuffle keeps the current
	 * drawable and only switches to the active tint.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode mode ) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
			switch (mode) {
				case SEQUENTIAL:
				default:
					shuffleIcon.setImageDrawable (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter (inactiveIconColor, Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter (activeIconColor, Mode.SRC_IN);
					break;
			}
	}

	/**
	 * One-track repeat has its own drawable; off and all-tracks share the plain repeat drawable
	 * and differ only by tint, inactive or active.
	 */
	private void updateRepeatIcon (Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
			switch ( mode ) {
				case OFF:
				default:
					repeatIcon.setImageDrawable (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter (inactiveIconColor, Mode .SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter (activeIconColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter (ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter (activeIconColor, Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, then updates the icon, stores
	 * the mode under REPEAT_MODE and shows the toast when there is text.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) audioService.setRepeatMode (mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon (mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) showToast (toastText);
	}

	private void updatePlayPauseButtons (boolean playing) {
		// Pause shows only when the service is playing this activity's playlist; in every other
		// case play shows, so exactly one of the two is visible.
		boolean visible = (playing && isPlaylistPlaying());
		if (playButton == null) playButton = (ImageButton) findViewById (R.id.play);

		if (playButton != null)
			if (visible) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById (R.id.pause);

		if (pauseButton != null)
			if (visible) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
	}

		// Returns true if the value passed differs from the most recently
		// identified bad html.
		private boolean isNewBadHtml (String currentHtml) {
			// A null uri counts as not new, so onPrepareDialog(3) skips the stream fetch for it
			// and shows empty metadata.
			return (currentHtml != null) && ! currentHtml.equals (lastBadHtml);
		}

		// True if the cache service has a file on disk for this uri
		private boolean isCachedFile (String uri) {
			// False when the cache service isn't bound or the uri is empty; otherwise the service
			// maps the uri to a path and the file's existence on disk decides. CacheSyncTask calls
			// this from its background thread.
			return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File (audioCacheService.getPath (uri)).exists();
		}

		private void showToast (String text) {
			if ((text != null) && (text.length() > 0)) {
				// One Toast object is reused, and each call replaces its text and shows it again.
				if (toast == null) toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText (text);
					toast.show();
				}
			}
		}

		private void requestWriteSettingsPermission (int groupId, int itemId) {
			// Kept for onActivityResult, which resumes saveTrackForType with these values once the
			// user has allowed writing system settings.
			pendingRequestCode = groupId;
			pendingRequestValue = itemId;

			showConfirmDialog (
				getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page where the user allows this package to
								// change system settings; the result comes back with
								// WRITE_SETTINGS_REQUEST_CODE.
								Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData (Uri.parse ("package:lanlabex.psalms.app"));
								startActivityForResult (intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				}
			);
		}

		// Keeps the current track of a newly loaded playlist in line with the
		// track the service is playing, then hands the playlist to the service.
		private void playlistSetCurrentTrack (Playlist newPlaylist) {
			// With no service or no new playlist nothing changes; when the service holds no
			// playlist, the new one is simply handed over.
			if ((audioService == null) || (newPlaylist == null)) return;
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				// The service's position is carried into the new list only when the service holds
				// a list other than the activity's current one but matching the new one; a service
				// list that doesn't match the new one returns early, leaving the service's list in
				// place.
				if (! serviceList.isEqualTo ((Object) playlist)) {
					if (! serviceList.matches (newPlaylist)) return;
					int currentIndex = serviceList.getCurrentIndex();

					// If the service's stored index is -1 or doesn't point at the item it plays,
					// the item is looked up in the new list, first as an item and then by uri.
					// Example: the service plays uri X, which sits at index 2 of the new list, so
					// index 2 is used.
					if ((currentIndex == -1) || ! AudioItem.areSame (serviceList.getItem (currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf (currentItem);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri (currentItem.uri);
						} else currentIndex = -1;
					}

					// An index that is still -1 or out of range leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex (currentIndex))
						newPlaylist.setCurrentIndex (currentIndex);
				}

				// The new list takes the service's playback state so the rows show play or pause
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}	// playlistSetCurrentTrack

		// Applies the toolbar's contrasting colors to the music controls.
		private void updateControlColors(int color) {
			// -1 means no swatch color: the active color comes from the toolbar theme's primary
			// color, and stays as it was if no toolbar theme is set.
			if (color == -1) {
				int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

				if (toolbarThemeResId != 0) {
					activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				}
			} else activeIconColor = color;

			// The inactive color is derived from the toolbar theme's secondary text color, with
			// the active color passed along; without a toolbar theme it equals the active color.
			inactiveIconColor = activeIconColor;
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {
				inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), activeIconColor);
			}

			int activeControlColor = activeIconColor;

			ImageView playButton = (ImageView) findViewById(R.id.play);

			if (playButton != null) playButton.setColorFilter(activeControlColor, Mode.SRC_IN);

			ImageView pauseButton = (ImageView) findViewById(R.id.pause);

			if (pauseButton != null) pauseButton.setColorFilter(activeControlColor, Mode.SRC_IN);

			TextView titleView = (TextView) findViewById(R.id.track_title);
			if (titleView != null) titleView.setTextColor(activeControlColor);

			TextView timeView = (TextView) findViewById(R.id.time_current);
			if (timeView != null) timeView.setTextColor(activeControlColor);

			ImageView buttonView = (ImageView) findViewById(R.id.prev);
			if (buttonView != null) buttonView.setColorFilter(activeControlColor, Mode.SRC_IN);

			buttonView = (ImageView) findViewById(R.id.next);
			if (buttonView != null) buttonView.setColorFilter(activeControlColor, Mode.SRC_IN);

			// Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
			// updateRepeatIcon switch them to the active tint when their mode is on.
			buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
			if (buttonView != null) buttonView.setColorFilter(inactiveIconColor, Mode.SRC_IN);

			buttonView = (ImageView) findViewById(R.id.indicator_repeat);
			if (buttonView != null) buttonView.setColorFilter(inactiveIconColor, Mode.SRC_IN);

			TextView timeView2 = (TextView) findViewById(R.id.time_total);
			if (timeView2 != null) timeView2.setTextColor(activeControlColor);
		}	// updateControlColors

	// Permissions-related
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE = 1;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for the write-settings screen; onActivityResult acts only on this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Context menu group and playlist index waiting on a permission answer; -1 in both means
	 * nothing is waiting. Every outcome of a request resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

		// Saves the specified playlist index as the device's ringtone,
		// notification sound, or alarm sound, based on itemType.
		private void setAsRingtone (int index, int itemType) {
			String state = Environment.getExternalStorageState();

			// Checks, in order: external storage mounted, a playlist, a valid index with an item,
			// a non-live item, and telephony when setting a ringtone; each failure shows a long
			// toast. On success SetRingtoneService receives the item, the playlist folder and the
			// type.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				if (playlist != null) {
					AudioItem audioItem = null;
					if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (audioItem.type.isLive()) {
							String typeDesc = getRingtoneTypeName(itemType);
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeDesc), Toast.LENGTH_LONG).show();
						} else if (hasTelephony() || itemType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", itemType);
							startService(intent);
						} else Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				String typeDesc = getRingtoneTypeName(itemType);
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeDesc), Toast.LENGTH_LONG).show();
			}
		}

	// Shows the total duration of the track
	private void setTotalTime (String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	// Starts playing the track at the specified index
	private void playTrack (int index) {
		// The index is set on the local list first so the service receives a list whose current
		// track is the tapped one. If the adapter yields no track or the service isn't connected,
		// nothing else happens.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem track = (listAdapter != null) ? (AudioItem)listAdapter.getItem(index) : null;

		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);

			// Starting the service, in addition to binding it, lets it outlive the binding that
			// onStop releases.
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar refresh the title from
			// the service's now-playing text.
			titleView = null;
			// When not bound yet, the bind's onServiceConnected runs updateSeekBar instead.
			if (! serviceBound) {
				serviceBinding = true;
				bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else updateSeekBar();
		}
	}

	// Shows the current playback position
	private void setCurrentTime (String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private static String getAnalyticsEventName() {
		// Returns audio_event.
		return ("Audio".toLowerCase() + "_event");
	}

	private String getRingtoneTypeName (int mode) {
		int descResId;

		switch (mode) {
			case RingtoneManager.TYPE_RINGTONE:
				descResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				descResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				descResId = R.string.alarm_sound;
				break;
			default:
				// Every caller in this class passes one of the three RingtoneManager types; any
				// other value throws.
				throw new IllegalArgumentException ("Invalid type: " + mode);
		}

		return getString (descResId);
	}

	private void setStatusText (String text)
	{
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	// Asks the playlist manager to expand the playlist from the track resources
	private void expandPlaylist() {
		// The playlist to fill is built here with this activity's id, automatic expansion, the
		// stored shuffle and repeat modes and the class name as owner, and is handed to the
		// manager through its static setter before the intent starts it.
		Intent intent = new Intent ("lanlabex.psalms.app.Audio335419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335419_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio335419/playlist_813698_725917_335419";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
		Audio335419_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335419_track_files);
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335419_track_titles);
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335419_track_descriptions);
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335419_track_types);
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335419_playlist.json");
		// The manager is asked to save after expanding; the result arrives as PLAYLIST_EXPANDED,
		// or as an ERROR broadcast with ERROR_EXPANDING, and both stop the spinner that
		// refreshAction starts below.
		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		refreshAction();
	}	// expandPlaylist

	private void setupAdapter() {
		// Without the RecyclerView there is nothing to set up.
		if (playlistView == null) return;

		// The adapter is created once with this activity as its click and context menu listener;
		// later calls only give it the new playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter (
				new PlaylistAdapter (
					this, this, this, playlist,
					R.layout.audio_list_row_audio335419
				)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// The list position comes from the activity's own preferences, written by
		// savePlaybackState, not from the named file that getPrefs returns.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) layoutManager.scrollToPosition (listIndex);
		}

		if (refreshPending && (playlist != null) && (audioService != null)) {
			boolean playlistInSync = playlist.matches (audioService.getPlaylist());
			// With a refresh pending, the first track starts when the service is stopped, or
			// paused on a different playlist; a service paused on this same playlist is left
			// alone.
			if (audioService.isStopped() || (audioService.isPaused() && ! playlistInSync)) playTrack(0);
			refreshPending = false;
		}
	}	// setupAdapter

	private SharedPreferences getPrefs() {
		// Named preferences file for the shuffle and repeat modes, under PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences ("lanlabex.psalms.app.AudioActivity", Activity.MODE_PRIVATE);
	}

	// Gets the saved repeat mode. Falls back to the playlist's or the
	// service's repeat mode when no preferences are available.
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		// When the preferences exist, a missing key yields OFF, so the fallbacks below apply only
		// when there are no preferences; a stored name that isn't a RepeatMode constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null) mode = Playlist.RepeatMode.valueOf
			(prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			if (mode == null)
				mode = (playlist != null) ?
					playlist.repeatMode :
					((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
			return mode;
	}

	// Gets the saved shuffle mode. Falls back to the playlist's or the
	// service's order when no preferences are available.
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode order = null;

		// A missing key yields SEQUENTIAL; as with the repeat mode, valueOf throws on a stored
		// name that isn't a ShuffleMode constant.
		if (prefs != null)
			order = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (order == null) {
			order = (playlist != null) ?
				playlist.shuffleMode :
				((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return order;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playlist's playback state is stored by enum name together with its
						// current index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// True only when the service's playlist matches this activity's; it decides whether the
		// receiver reacts, whether the seek bar is enabled and whether prev, next and the pause
		// button act on the service.
		return (audioService != null) && (playlist != null) && playlist.matches (audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for this, so writing counts as allowed.
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device without a
		// phone radio, returns false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void refreshAction() {
		// If the refresh item exists the spinner goes on now; otherwise startProgressWhenReady
		// asks onCreateOptionsMenu to do it once the item is found.
		boolean readyToStartProgress;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			readyToStartProgress = false;
		} else readyToStartProgress = true;
		startProgressWhenReady = readyToStartProgress;
	}

	private void stopRefreshAnimation() {
		// Removes the spinner and drops any pending request to show it.
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Looked up anew each time because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only when the service plays this activity's list; otherwise it is
			// disabled and left as it is.
			if ((audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				// The maximum is the track duration from the service, and the one-second progress
				// loop starts only while playing.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the cached view was dropped, as onStop and
					// playTrack do.
					if (titleView == null) setStatusText(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					boolean positionKnown = (position != -1);

					if (positionKnown) seekBar.setProgress(position);
					else seekBar.setProgress(0);

					setCurrentTime(positionKnown ? TimeFormatter.format(position) : "0:00");
					int duration = audioService.getDuration();
					// A duration of -1 (unknown) shows 0:00.
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				} else seekBar.setProgress(0);

				// A new listener replaces the old one on each call. Only drags by the user seek,
				// and only while this list is still the one playing; the time label follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged (SeekBar seekBar, int position, boolean byUser) {
						if (byUser && (audioService != null)) {
							if (isPlaylistPlaying()) audioService.seekTo(position);
							setCurrentTime(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {}
				});

				updatePlayPauseButtons (audioService.isPlaying());
			} else seekBar.setEnabled(false);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent ("lanlabex.psalms.app.Audio335419.PlaylistManager.action.SAVE", null, this, Audio335419_PlaylistManager.class);

		intent.putExtra ("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335419_playlist.json");
		// The playlist goes to the manager through its static setter; the intent carries only the
		// file name.
		Audio335419_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	// Overrides

	@Override
	protected boolean isDetailActivity()
		{ return false; }

	// Returns true if the parent activity is reachable.
	@Override
	protected boolean isParentReachable()
		{ return navigationHelper.isReachable (this, "material"); }

	@Override
	protected boolean isToolbarEnabled()
		{ return true; }

	// Handles taps on the music controls
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		Intent intent = null;

		// Play hands this activity's list to the service and starts it at the current index, or at
		// 0 when there is no list.
		if (id == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			startService (intent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) return;
			intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
			startService (intent);
		} else if (id == R.id.stop) {
			if (audioService == null) return;
			intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
			startService (intent);
		} else if (id == R.id.prev) {
			// When the service plays this list, previous and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn, without playing
			// anything.
			if (isPlaylistPlaying()) {
				intent = new Intent (audioService.getPrevAction(), null, this, audioService.getClass());
				startService (intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				intent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
				startService (intent);
			} else if (playlist != null) {
				playlist.advance (Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The next mode is chosen from the stored preference, not from the icon: sequential
			// becomes shuffle and anything else becomes sequential.
			Playlist.ShuffleMode order = getShuffleMode();
			if (order == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode (
				Playlist.ShuffleMode.SHUFFLE,
				getString (R.string.audio_shuffle_is_on)
			); else setPlaylistMode (
				Playlist.ShuffleMode.SEQUENTIAL,
				getString (R.string.audio_shuffle_is_off)
			);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; e.g. a tap while
			// repeating one song switches to repeating all songs.
			switch (mode) {
				case OFF:
					setRepeatMode (
						Playlist.RepeatMode.ONE_TRACK,
						getString (R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode (
						Playlist.RepeatMode.ALL_TRACKS,
						getString (R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode (
						Playlist.RepeatMode.OFF,
						getString (R.string.repeat_is_off)
					);
					break;
			}
		}
	}	// onClick

	// Adapter callbacks
	@Override
	public void onTrackClick (int index) {
		// A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu (ContextMenu menu, int index) {
		// Each entry's group id names the action and its item id carries the playlist index;
		// onContextItemSelected reads both back. The track info entry is added only for a non-null
		// track, and the ringtone entry also needs telephony.
		if ((playlist == null) || ! playlist.isValidIndex (index)) return;
		final AudioItem track = playlist.getItem (index);

		if (track != null) {
			menu.setHeaderTitle (track.title);
			menu.add (6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony())
			menu.add (1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add (2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add (3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add (4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
		{ return (getString (R.string.Audio335419_activity_title)); }

	@Override
	protected String getActivityTypeForAnalytics()
		{ return ("Audio"); }

	@Override
	protected boolean getHandleCustomWindowColor()
		{ return false; }

	@Override
	public String[] getParentClassNamesArray()
		{ return (getResources().getStringArray (R.array.activity_000_classes)); }

	// Handle result from asking for permission to write system settings
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				// Writing settings allowed: the stored request resumes through saveTrackForType,
				// which may still ask for storage permission; refused: the request is dropped.
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
						saveTrackForType (pendingRequestCode, pendingRequestValue);
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}

				break;
		}

		super.onActivityResult (requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		int index = item.getItemId();

		// An item id of -1 carries no playlist index, so it is left to the superclass.
		if (index == -1) return (super.onContextItemSelected (item));

		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneMenuEnabled) {
					// Ringtone, notification and alarm need two grants: writing system settings
					// first, checked here, then storage, checked inside saveTrackForType.
					if (canWriteSettings()) saveTrackForType (1,index);
					else requestWriteSettingsPermission (1, index);
				}
			}

			break;
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) saveTrackForType (2, index);
					else requestWriteSettingsPermission (2, index);
				}
			}

			break;
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) saveTrackForType (3, index);
					else requestWriteSettingsPermission (3, index);
				}
			}

			break;
			case 4: {
				// Share text is built from the track's tags by buildTrackLabel, falling back to
				// the app name when it comes out empty.
				Intent shareIntent = null;

				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem (index);

						if (track != null) {
							String shareText = buildTrackLabel(track);
							if (shareText.length() == 0) shareText = getString (R.string.listening_to,
								AppUtils.getAppName(this, accentColor));
							shareIntent = new Intent (Intent.ACTION_SEND);
							shareIntent.setType ("text/plain");
							shareIntent.putExtra (Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) startActivity (shareIntent);
				}
			}

			break;
			// Track info: the item is remembered and the progress dialog shown; onPrepareDialog(3)
			// then starts the fetch, and showTrackInfo replaces dialog 3 with dialog 2.
			case 6: {
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(index);

					if (trackInfo != null) {
						trackInfo.type.isLive();
						gettingTrackInfo = trackInfo;
						showDialog (3);
					}
				}
			}
			break;
			// Groups 11 and 12 download a cached copy, with and without autoplay. Missing,
			// non-downloadable or live tracks are skipped. With the cache service unbound the
			// download is requested by intent, carrying the uri and the autoplay flag.
			case 11: {
				if (playlist == null) return (true);
				AudioItem track = playlist.getItem(index);
				if ((track == null) || !track.isDownloadable() || track.type.isLive()) return (true);
				if (audioCacheService == null) {
					Intent serviceIntent = new Intent ("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra ("lanlabex.psalms.app.extra.FROM_URI", track.uri);
					serviceIntent.putExtra ("lanlabex.psalms.app.extra.AUTOPLAY", true);
					startService (serviceIntent);
				} else audioCacheService.download (track.uri, false, true);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 12: {
				if (playlist == null) return (true);
				AudioItem track = playlist.getItem(index);
				if ((track == null) || !track.isDownloadable() || track.type.isLive()) return (true);
				if (audioCacheService == null) {
					Intent serviceIntent = new Intent ("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra ("lanlabex.psalms.app.extra.FROM_URI", track.uri);
					serviceIntent.putExtra ("lanlabex.psalms.app.extra.AUTOPLAY", false);
					startService (serviceIntent);
				} else audioCacheService.download (track.uri, false, false);
			}
			break;
			// Cancelling a download needs the bound cache service; without it the choice is
			// ignored.
			case 13: {
				if (playlist == null) return (true);
				if (audioCacheService == null) return (true);
				AudioItem track = playlist.getItem(index);
				if (track == null) return (true);
				audioCacheService.cancelDownload (track.uri);
			}
			break;
			case 14:
			case 15:
				playTrack (index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			break;
			case 16: {
				if ((audioService == null) || (playlist == null)) return (true);
				// Pause (16) and stop (17) act only on the row that is the current track of the
				// list the service is playing.
				boolean togglePause = playlist.matches (audioService.getPlaylist()) && playlist.isCurrentIndex (index);
				if (! togglePause) return (true);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
			case 17: {
				if ((audioService == null) || (playlist == null)) return (true);
				boolean stopTrack = playlist.matches (audioService.getPlaylist()) && playlist.isCurrentIndex (index);
				if (!stopTrack) return (true);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
			case 18: {
				if ((audioService == null) || (playlist == null)) return (true);
				boolean refresh = false;
				// Rewind: on the current track of the playing list the service seeks to 0 and the
				// cached progress is reset; on any other row only the cached progress is reset,
				// which needs the cache service. Rows are redrawn if anything changed.
				boolean reset = playlist.matches (audioService.getPlaylist()) && playlist.isCurrentIndex (index);
				if (reset) {
					refresh = true;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) audioCacheService.setProgress (playlist.getUri (index), 0);
				} else if (audioCacheService != null) {
					refresh = true;
					audioCacheService.setProgress (playlist.getUri (index), 0);
				}

				if (refresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
			// Deleting goes through the bound cache service or, when it is unbound, through a
			// DELETE intent with the uri.
			case 19: {
				if (playlist == null) return (true);
				AudioItem track = playlist.getItem(index);
				if (track == null) return (true);
				if (audioCacheService != null) audioCacheService.deleteCachedFile (track.uri);
				else {
					Intent serviceIntent = new Intent ("lanlabex.psalms.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra ("lanlabex.psalms.app.extra.FROM_URI", track.uri);
					startService (serviceIntent);
				}
			}
			break;
			default: return (super.onContextItemSelected (item));
		}

		return (true);

	}	// onContextItemSelected

	@Override
	public void onCreate (Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle (R.string.Audio335419_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			// The music controls layout is inflated into the stub; NO_ID lets the inflated view
			// keep the id from its own layout, and a failed inflate hides the stub.
			musicControlsStub.setLayoutResource (R.layout.music_controls);
			musicControlsStub.setInflatedId (View.NO_ID);
			if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
		}

		// Every control routes to onClick, which tells them apart by view id.
		if (playButton == null) playButton = (ImageButton) findViewById (R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById (R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton buttonView = (ImageButton) findViewById(R.id.prev);

		if (buttonView != null) buttonView.setOnClickListener(this);

		buttonView = (ImageButton) findViewById(R.id.next);

		if (buttonView != null) buttonView.setOnClickListener(this);

		buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (buttonView != null) buttonView.setOnClickListener(this);

		buttonView = (ImageButton) findViewById(R.id.indicator_repeat);

		if (buttonView != null) buttonView.setOnClickListener(this);

		// The layout must contain R.id.recycler, since it is used without a null check.
		playlistView = (RecyclerView) findViewById (R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager (this);
		playlistView.setLayoutManager (layoutManager);
		if (accentColor == -1) accentColor = AppUtils.getAppNameResId(this);
		boolean restoredShowingState1 = false;

		// Restores the track info dialog and refresh state after recreation. A restored non-null
		// GettingTrackInfo counts as showing, so the playlist below is loaded with a max age of 0.
		if (bundle != null) {
			boolean restoredShowingState2 = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredShowingState2;
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) restoredShowingState2 = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) setStatusText(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
			restoredShowingState1 = restoredShowingState2;

		}

		refreshPending = false;

		// When the manager isn't already busy, an expandable playlist is loaded through it and the
		// refresh item is kept; otherwise the playlist is built straight from the resource arrays
		// and the adapter set up at once.
		if (! Audio335419_PlaylistManager.isLoadingOrExpanding (this)) {
			playlistExpandable = Playlist.isExpandable (this, R.array.Audio335419_track_types, R.array.Audio335419_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist ((showingTrackInfo || restoredShowingState1) ? 0 : (60L * 60L * 24L * 1000L));
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.id = "Audio335419/playlist_813698_725917_335419";

				Playlist.PlaylistBuilder resourceExpander = expander.withResources (
					this,
					R.array.Audio335419_track_files,
					R.array.Audio335419_track_titles,
					R.array.Audio335419_track_descriptions,
					R.array.Audio335419_track_types
				);

				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.owner = getClass().getName();
				playlist = resourceExpander.build();
				setupAdapter();
			}
		} else {
			// The manager is already working: flags come from the bundle, or are computed when
			// starting fresh, and the spinner shows while it expands. The result reaches
			// PlaylistManagerReceiver once onStart registers it.
			if (bundle == null) needRefreshAction = playlistExpandable =
				Playlist.isExpandable (
					this, R.array.Audio335419_track_types, R.array.Audio335419_track_files
				);

			if (Audio335419_PlaylistManager.isExpanding (this)) refreshAction();
		}

		// The volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
		Display screenDisplay = ((WindowManager)getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (screenDisplay != null) screenRotation = screenDisplay.getRotation();
		// Initial control colors come from the toolbar theme; onToolbarSwatchReady may replace
		// them later.
		updateControlColors (-1);
	}	// onCreate

	@Override
	protected Dialog onCreateDialog (int id) {

		// Managed dialogs: each id is created once here and refilled by onPrepareDialog every time
		// it is shown; 2 is the track info dialog and 3 the progress dialog shown while fetching.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertBuilder =
					new android.support.v7.app.AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);

				alertBuilder.setPositiveButton (android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick (DialogInterface dialog, int which) {
							// Closing the info dialog either way clears showingTrackInfo, so it is
							// neither refilled nor restored as showing.
							showingTrackInfo = false;
						}
					}
				);

				alertBuilder.setOnCancelListener (
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel (DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				);

				Dialog infoDialog = alertBuilder.create();
				return (infoDialog);
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage (getString (R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener (
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							// Cancelling the wait also cancels the fetch and removes dialog 3, so
							// the next showDialog(3) builds it again and its prepare step starts a
							// new fetch.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog (3);
							}
						}
					}
				);

				return (progressDialog);
			default: return (super.onCreateDialog (id));
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the bar with its icon when sharing is on, and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem (R.id.share);

		// The refresh item is kept only when needRefreshAction is set; a spinner asked for before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem (R.id.refresh);
			if (startProgressWhenReady) refreshAction();
		} else {
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return (super.onCreateOptionsMenu (inflater, menu, false));
	}	// onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The running fetch is cancelled and its references dropped, and the blinker is stopped so
		// it no longer toggles the time view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null) blinkTimer.stop();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Handle menu actions
		int itemId = item.getItemId();
		boolean handled = true;

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh stores the list position first, then expands the playlist again from the
			// resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:

				if (playlist != null) setRepeatMode (
					Playlist.RepeatMode.ALL_TRACKS, null
				); else handled = false;

				break;
			case R.id.repeat_mode_off:

				if (playlist != null) setRepeatMode (
					Playlist.RepeatMode.OFF, null
				); else handled = false;

				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
					setRepeatMode (
						Playlist.RepeatMode.ONE_TRACK, null

					);
				else
					handled = false;
				break;
			case R.id.share:
				// Share text, first choice: the service's now-playing text, unless it is the
				// no-track string, with the uri appended for a remote track. Second: the label of
				// the local current track. Last: the listening_to text with the app name.
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					boolean haveTrackTitle = false;
					if (trackTitle != null)
						if (trackTitle.length() > 0)
							if (! trackTitle.equals (getString (R.string.no_track))) {
								haveTrackTitle = true;
								shareText = getString (R.string.listening_to, trackTitle);
							}

					AudioItem currentTrack = audioService.getCurrentItem();

					if ((currentTrack != null) && currentTrack.isRemote())
						shareText += (haveTrackTitle ? " " : "") + currentTrack.uri;
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentTrack = playlist.getCurrentItem();
					shareText = buildTrackLabel (currentTrack);
				}

				if (shareText.length() == 0) shareText = getString(R.string.listening_to,
					AppUtils.getAppName(this, accentColor));
				Intent shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.setType ("text/plain");
				shareIntent.putExtra (Intent.EXTRA_TEXT, shareText);
				startActivity (shareIntent);
				break;
			// handled stays false for both shuffle items, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			default: handled = false;
		}

		return ((handled) ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause so setupAdapter can scroll back to it.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog (id, dialog);

		switch (id) {
			case 2: {
				// Filled only while showingTrackInfo is set; each section hides its heading, line
				// and text when its string is null or empty, and an empty title shows the no-title
				// string.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null) {
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString (R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					boolean artistAvailable = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));

					if (artistAvailable) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);

						if (artistView != null) {
							artistView.setText((trackInfoArtist != null) ? trackInfoArtist : "");
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					boolean albumAvailable = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

					if (albumAvailable) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);

						if (albumView != null) {
							albumView.setText((trackInfoAlbum != null) ? trackInfoAlbum : "");
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					boolean yearAvailable = (trackInfoYear != null) && (trackInfoYear.length() > 0);

					if (yearAvailable) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);

						if (yearView != null) {
							yearView.setText((trackInfoYear != null) ? trackInfoYear : "");
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					boolean shoutcastAvailable = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

					if (shoutcastAvailable) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);

						if (shoutcastView != null) {
							shoutcastView.setText((trackInfoShoutcast != null) ? trackInfoShoutcast : "");
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					boolean descriptionAvailable = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

					if (descriptionAvailable) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);

						if (descriptionView != null) {
							descriptionView.setText((trackInfoDescription != null) ? trackInfoDescription : "");
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							// The scroll is posted so it runs after the dialog has laid out its
							// text, at the offset restored or reset to 0.
							if (scrollView != null) scrollView.post(new Runnable() {
								@Override
								public final void run() { scrollView.scrollTo (0, trackInfoScrollY); }
							});
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
			}

			break;
			case 3:
				// Dialog 3 starts the fetch for gettingTrackInfo. A live track uses StreamInfoTask
				// when isNewBadHtml allows it, and otherwise shows empty stream data at once.
				// Other tracks read their file tags: assets through AssetInfoTask, anything else
				// through RemoteInfoTask. With no item, a runnable is posted instead.
				final AudioItem item = gettingTrackInfo;

				if (item != null) {
					boolean getRemoteInfo = item.type.isLive();

					if (getRemoteInfo) {
						if (isNewBadHtml(item.uri)) {
							gettingTrackInfo = item;

							StreamInfoTask streamTask = new StreamInfoTask (new Audio335419$16 (this, item));
							trackInfoTask = streamTask;
							streamTask.execute (new String[] { item.uri });
						} else showTrackInfo (this, item, TrackMetadata.empty());
					} else {
						gettingTrackInfo = item;

						// File tags fill artist, album and year. The title and description come
						// from the playlist item.
						TrackInfoListener listener = new Audio335419$17 (this, item);

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask (listener);
							trackInfoTask = assetTask;

							try {
								String fromUri = item.uri;
								// Asset path: the uri alone when there is no folder, or
								// folder/uri, e.g. folder audio and uri a.mp3 give audio/a.mp3.
								String fileSpec = (playlist == null) || (playlist.folder == null) || "".equals (playlist.folder) ? fromUri : (playlist.folder + "/" + fromUri);
								AssetFileDescriptor assetFile = getAssets().openFd (fileSpec);
								assetTask.execute (new AssetFileDescriptor[] { assetFile });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;

								// If the asset can't be opened, the fetch state is cleared and a
								// runnable built from this activity and the item is posted.
								if (handler != null) handler.post (new Audio335419$18 (this, item));
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask (listener);
							trackInfoTask = remoteTask;
							remoteTask.execute (new String[] { item.uri });
						}
					}
				} else if (handler != null)
					handler.post (new Audio335419$19 (this));

				break;
		}
	}	// onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Marks the shuffle and repeat sub-menu items that match the stored modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode order = getShuffleMode();
				int itemId = (order == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem (itemId);

				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		final int repeatModes[] =
			{
				R.id.repeat_mode_off, R.id.repeat_mode_single,
				R.id.repeat_mode_all
			};

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Maps the mode to the array: ONE_TRACK gives 1 (repeat_mode_single), ALL_TRACKS 2
				// and anything else 0 (repeat_mode_off).
				int offset =
					(mode == Playlist.RepeatMode.ONE_TRACK) ?
								1 : ((mode == Playlist.RepeatMode.ALL_TRACKS) ? 2 : 0);

				MenuItem modeItem = repeatMenu.findItem (repeatModes[offset]);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 finish the request begun in saveTrackForType, setting the sound for the
		// stored index when the first result is a grant; an empty result array counts as refused.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone (pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone (pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);

				break;
			case WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone (pendingRequestValue, RingtoneManager.TYPE_ALARM);

				break;
			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}

		// Pending values are cleared after every result, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}	// onRequestPermissionsResult

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a playlist kept by the manager needs reloading, and the manager's stored status
		// decides: EXPANDED expands again, SAVED reloads with a 24-hour max age, anything else
		// does nothing.
		if (! playlistExpandable) return;
		AdManager.refresh();
		PlaylistStatus playlistStatus = Audio335419_PlaylistManager.readStatus(this);

		if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
		else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist (60L * 60L * 24L * 1000L);
	}

	@Override
	protected void onRestoreInstanceState (Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState (Bundle bundle) {
		super.onSaveInstanceState (bundle);

		// The fetch item is saved only while a fetch is in progress; onCreate treats its presence
		// as a showing dialog.
		if (gettingTrackInfo != null) bundle.putParcelable (
			"GettingTrackInfo", gettingTrackInfo
		);

		bundle.putString ("LastBad7Html", lastBadHtml);
		bundle.putBoolean ("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written to the bundle.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString ("TrackInfoTitle", trackInfoTitle);
		bundle.putString ("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString ("TrackInfoArtist", trackInfoArtist);
		bundle.putString ("TrackInfoYear", trackInfoYear);
		bundle.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString ("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean ("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		bundle.putString ("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together, guarded by the player's flags alone.
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent ("lanlabex.psalms.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
			bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService (new Intent ("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBinding = true;
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations pair up across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction ("lanlabex.psalms.app.broadcast.STATE_CHANGED");
			filter.addAction ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
			filter.addAction ("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
			filter.addAction ("lanlabex.psalms.app.broadcast.ERROR");
			filter.addCategory ("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver (audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction ("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("lanlabex.psalms.app.SetRingtoneService.ERROR");
			filter.addCategory ("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver (setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.ERROR");
			filter.addCategory ("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver (playlistManagerReceiver, filter);
		}

		// Brings the seek bar up to date if the service is already bound; otherwise
		// playerConnection does it on connect.
		updateSeekBar();

	}	// onStart

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager isn't already saving or expanding.
		if (playlistExpandable) {
			if (! Audio335419_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel (true);
			syncTask = null;
		}

		// Unbinding while a bind is still pending also releases it; both flags are then cleared so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService (playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService (cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		// Cached views are dropped; the next updateSeekBar and setStatusText look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}	// onStop

	// Notification that the toolbar theme color has changed...update ourselves accordingly
	@Override
	protected void onToolbarSwatchReady (int textColor, int barColor) {
		// -1 means no text color; otherwise it becomes the background of the music controls. The
		// bar color goes to updateControlColors, where -1 means the toolbar theme's color.
		if (textColor != -1) {
			toolbarColor = textColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById (R.id.music_controls);
			if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor (toolbarColor);
		}

		updateControlColors (barColor);
	}	// onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView (R.layout.audio_main);
	}

	// BroadcastReceiver subclasses

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list.
			if (! isPlaylistPlaying()) return;
			// Handle state change
			if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra ("lanlabex.psalms.app.extra.STATE");
				intent.getIntExtra ("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
				// The state arrives as a PlaybackState name; Preparing, Stopped and Playing stop
				// the blinker and show the time, while Paused starts it. Rows are redrawn after
				// every state change.
				switch (AudioService.PlaybackState.valueOf (newState)) {
					case Preparing:
						if (audioService != null) setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the status is cleared unless it already shows the no-track text.
						if ((statusText != null) && ! statusText.equals (getString (R.string.no_track)))
							setStatusText("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals (action)) {
				// POSITION_CHANGED moves the bar only when it has been looked up; a missing
				// position counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra ("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress (position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				String newText = intent.getStringExtra ("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string; while stopped, other text is blanked
				// unless the status already shows no track.
				if ((newText == null) || (newText.length() == 0)) newText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState()) == AudioService.PlaybackState.Stopped)
					if ((statusText != null) && !statusText.equals (getString (R.string.no_track)))
						newText = "";

				setStatusText(newText);
			} else if ("lanlabex.psalms.app.broadcast.ERROR".equals (action)) {
				String errorMessage = intent.getStringExtra ("lanlabex.psalms.app.extra.ERROR_MESSAGE");
				if (errorMessage != null) setStatusText(errorMessage);
			}
		}	// onReceive
	}	// class AudioServiceReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both take the manager's current playlist, apply the stored
			// modes, line up its current track with the service, rebind the adapter and icons, and
			// hand it to the service when resetPlayer is set. LOADED also saves it back; EXPANDED
			// stops the spinner.
			if ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// Decided before the playlist is replaced: true when the service has no list or
				// its list matches the old one.
				boolean resetPlayer = (audioService != null) && ((audioService.getPlaylist() == null)
										|| audioService.getPlaylist().matches (playlist));
				// Modes are read before the playlist changes, so their fallbacks use the old list.
				Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
				Playlist.ShuffleMode defaultPlaylistMode = getShuffleMode();
				Playlist newPlaylist = Audio335419_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultPlaylistMode;

					playlistSetCurrentTrack(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						if (blinkTimer != null) blinkTimer.start();
				}
			} else if ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				// No saved playlist: expand from the resources, which also saves after expanding.
				expandPlaylist();
			} else if ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				boolean resetPlayer = (audioService != null) && ((audioService.getPlaylist() == null) ||
									audioService.getPlaylist().matches (playlist));
				Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
				Playlist.ShuffleMode defaultPlaylistMode = getShuffleMode();
				Playlist newPlaylist = Audio335419_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultPlaylistMode;

					playlistSetCurrentTrack(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("lanlabex.psalms.app.Audio335419.PlaylistManager.broadcast.ERROR".equals (action)) {
				String statusText = intent.getStringExtra ("lanlabex.psalms.app.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf (statusText);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
						break;
						// Only an expansion error stops the spinner; load and save errors change
						// nothing here.
						case ERROR_EXPANDING: stopRefreshAnimation();
						break;
					}
				}
			}
		}	// onReceive
	}	// class PlaylistManagerReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Nothing is done when a ringtone has been set or has failed
		@Override
		public void onReceive (Context context, Intent intent) {
		}	// onReceive
	}	// class SetRingtoneReceiver

// ServiceConnection subclasses

	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected (ComponentName className, IBinder service) {
				// The service object comes from the binder's serviceRef; the cache is switched to
				// this activity's file before the rows are synced with it.
				audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceRef.get();
				cacheServiceBound = true;

				// Called when the connection with the service is established
				audioCacheService.switchCache ("Audio335419_cache.dat");
				// The rows' cache states are reconciled once the cache is there. onStop cancels it.
				syncTask = new CacheSyncTask();
				// onStop cancels and drops this sync.
				syncTask.execute();
			}	// onServiceConnected

			@Override
			public final void onServiceDisconnected (ComponentName className) {
// Called when the connection with the service disconnects unexpectedly

				cacheServiceBound = false;
				loadTask = null;
			}
	};

	private ServiceConnection playerConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected (ComponentName className, IBinder service) {
				// On connect the seek bar, the blinker and the icons are brought up to date, and
				// the two playlists are reconciled.
				audioService = (AudioService)( (ServiceBinder)service ).serviceRef.get();
				serviceBound = true;
				updateSeekBar();

				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					if (blinkTimer != null) blinkTimer.start();

				if ((playlist != null) && (audioService != null)) {
					Playlist curPlaylist = audioService.getPlaylist();

					// An empty service gets this activity's list; a matching one replaces the
					// local list so both share one object, and the adapter is switched to it. A
					// non-matching list in the service is left alone.
					if ((curPlaylist == null) || (curPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(curPlaylist)) {
						playlist = curPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null) adapter.setPlaylist(curPlaylist);
					}

					// A pending refresh starts the first track now that the service is there.
					if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}	// onServiceConnected

			@Override
			public final void onServiceDisconnected (ComponentName className) {
// Called when the connection with the service disconnects unexpectedly

				serviceBound = false;
			}
		};	// playerConnection

	// Brings the cache entries of the playlist's tracks in line with the files
	// on disk and the service's playback state.
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected final Object doInBackground (Object... params) {
			// Copied into a local so the loop works on one list even if the field is replaced
			// meanwhile.
			Playlist playlist = Audio335419.this.playlist;
			boolean updateUI = false;

			if ((playlist != null) && (audioCacheService != null)) {
				// Storage state is read once for the whole pass.
				boolean storageReadable = CacheSettings.isStorageReadable();
				boolean storageWritable = CacheSettings.isStorageWritable();

				if (audioService != null) {
					// With the service bound, entries are also lined up with playback; without it
					// only the download flags are checked, in the else branch.
					boolean serviceTracksMyPlaylist = playlist.matches(audioService.getPlaylist());

					AudioItem currentTrackInItemList =
						serviceTracksMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int numItems = playlist.size();

					for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
						AudioItem trackInfo = playlist.getItem(i);
						if (trackInfo == null) continue;
						String trackSource = trackInfo.uri;
						boolean isTrackInService = trackInfo.isSameAs (currentTrackInItemList);

						if (audioCacheService.contains (trackSource)) {
							CacheItem cachedItem = audioCacheService.getItem (trackSource);

							// An entry marked downloaded loses that flag when storage can't be
							// read or its file is gone.
							if (cachedItem.downloaded && !(storageReadable && isCachedFile (trackSource))) {
								audioCacheService.setDownloaded (trackSource, false);
								updateUI = true;
							}

							CacheItem.CacheState itemState = cachedItem.state;

							// When queued downloads may resume, a queued entry is requested again
							// without autoplay. This applies only to tracks that are downloadable
							// and not live.
							if (storageWritable && (itemState == CacheItem.CacheState.QUEUED)) {
								// A queued entry is requested again without autoplay when storage
								// is writable, and only for downloadable, non-live tracks.
								if (trackInfo.isDownloadable() && !trackInfo.type.isLive())
									audioCacheService.download (trackInfo.uri, false, false);
							} else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) &&
									!(serviceTracksMyPlaylist && isTrackInService)) {
								// A playing or streaming entry that isn't the service's current
								// track of this list is set to STOPPED.
								audioCacheService.setStatus (trackSource, CacheItem.CacheState.STOPPED);
								updateUI = true;
							}
						}

						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; in any other state its entry is left as it is.
						if (serviceTracksMyPlaylist && isTrackInService) {
							CacheItem.CacheState newCacheState;

							if (audioService.isPlaying()) {
								newCacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (! audioService.isPaused()) continue;
								newCacheState = CacheItem.CacheState.PAUSED;
							}

							audioCacheService.setStatus (trackSource, newCacheState);
							updateUI = true;
						}
					}	// for
				} else {
					final int numItems = playlist.size();

					for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem (i);
						if (track == null) continue;
						String uri = track.uri;

						if (audioCacheService.contains (uri) && audioCacheService.getItem (uri).downloaded
								&& !(storageReadable && isCachedFile (uri))) {
							audioCacheService.setDownloaded (uri, false);
							updateUI = true;
						}
					}
				}
			}	// if

			// Tells onPostExecute whether any rows changed.
			return (new Boolean (updateUI));
		}	// doInBackground

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute (Object result) {
			boolean updateUI =
				((Boolean)result).booleanValue();

			// A cancelled sync leaves the rows alone; otherwise they are redrawn only when
			// something changed.
			if (isCancelled()) return;

			// Update UI
			if (updateUI && (playlistView != null)) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}	// class CacheSyncTask

}	// class Audio335419
