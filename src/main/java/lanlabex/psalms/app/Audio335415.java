/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it intents. It also binds
 * to AudioCacheService so that a background CacheSyncTask can bring each row's download and play
 * state in line with the cache. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved as a JSON file by Audio335415_PlaylistManager, whose replies arrive
 * as broadcasts in PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into seek
 * bar, time, title and button updates, but only while the service plays this activity's playlist.
 * onStart binds the services and registers the receivers, and onStop undoes all of it, so the
 * player link exists only while the activity is visible. Track context menus open info dialogs,
 * set ringtones through SetRingtoneService after permission steps, share text and run cache
 * actions.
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

public class Audio335415 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
      PlaylistAdapter.TrackContextMenuListener {

   /**
    * Last text passed to setTrackTitle. It is kept even when no title view exists, saved under
    * "StatusText" and reapplied in onCreate. The Stopped state and the now-playing handler compare
    * it with the no_track string to decide whether to blank the title.
    */
   private String statusText;

   /**
    * Set from the binder in playerConnection and cleared only in onDestroy. onServiceDisconnected
    * and onStop reset serviceBound but leave this reference in place, so null checks on it do not
    * mean the service is bound.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * cacheBound becomes true in cacheConnection, and cacheBinding is set in onStart right after
    * bindService. onStop unbinds when either one is set and then clears both.
    */
   private boolean cacheBound;
   private boolean cacheBinding = false;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Started each time the cache service connects and cancelled and nulled in onStop. Its
    * onPostExecute checks isCancelled, so a cancelled run refreshes no rows.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the view,
    * showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it.
    */
   int trackInfoScrollY;
   /**
    * Text shown by info dialog 2. showTrackInfo fills these fields and the bundle restores them. A
    * null or empty field makes onPrepareDialog hide that section's heading, divider line and text.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Item whose info dialog 3 is being fetched. A non-null value means a lookup is pending. It is
    * saved as the "GettingTrackInfo" parcelable and forces a zero max age when the playlist
    * reloads in onCreate.
    */
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Restored from and saved under "LastBad7Html". isNewErrorHtml compares a live item's uri with
    * it, and an equal uri makes onPrepareDialog skip the stream request.
    */
   volatile String lastErrorHtml;
   /**
    * True when the resource arrays describe a playlist that the playlist manager must expand. It
    * decides whether onStop saves, whether onRestart reloads, and whether the refresh action is
    * offered.
    */
   private boolean playlistExpandable;
   /**
    * Reset to false in onCreate. While it is true, the player connection and setupList start track
    * 0 and then clear it.
    */
   private boolean pendingAutoPlay;
   /**
    * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * refreshAnimating records a refresh spin that was asked for before refreshMenuItem existed, so
    * onCreateOptionsMenu can start it later. needRefreshAction decides whether the refresh menu
    * item is kept at all. Both survive recreation through the bundle.
    */
   private boolean refreshAnimating, needRefreshAction;
   /**
    * True while info dialog 2 should be shown. Both dismiss paths of that dialog clear it, and it
    * is saved so a recreated activity knows whether the dialog was open.
    */
   boolean showingTrackInfo;

   private Playlist playlist;
   private CacheLoadTask metadataTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet set. onCreate replaces it with AppUtils.getAppNameResId, and the share paths
    * pass it to AppUtils.getAppName for the fallback text.
    */
   int defaultColor = -1;

   private static boolean sEnabled = true;
   /**
    * Shared by every instance of this activity. isParentReachable asks it whether the parent can
    * be reached.
    */
   private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

   /**
    * The sound type code (1 ringtone, 2 notification, 3 alarm) and the track position kept across
    * the permission dialogs and screens. -1 in either one means nothing is pending. Every cancel,
    * denial and completion path resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Starting icon colours that applyColorTheme replaces during onCreate and onToolbarSwatchReady.
    * activeIconColor tints the play controls and the enabled mode icons, and inactiveIconColor
    * tints the disabled shuffle and repeat icons.
    */
   private int activeIconColor = -536870913;
   private int inactiveIconColor = -536870913;
   private int toolbarColor;
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean canSetRingtone = true;
   private boolean canSetNotificationSound = true;
   private boolean canSetAlarmSound = true;
   private boolean canShare = true;
   private boolean showShareAction = true;
   /**
    * Visibility that the next title blink tick applies. It flips on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the UI thread, so the Runnables posted to it by
    * showTrackInfo and the info-lookup paths run on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation taken in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Runs when AudioService binds. It takes the service from ServiceBinder.serviceRef, enables the
    * seek bar and resumes the paused blink. Then it reconciles playlists: a service with no
    * playlist or an empty one gets this activity's playlist with auto-play off, while a service
    * whose playlist matches ours has its instance adopted here, so the current index and playback
    * state come from the service.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
         serviceBound = true;
         // bindSeekBar needs serviceBound and audioService in place, so it has to come after the
         // two assignments above.
         bindSeekBar();
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
         }
         if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.matches(p)) {
               playlist = p;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(p);
               }
            }
            // Auto-play waits for the connection because playTrack does nothing while audioService
            // is null.
            if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
         // The icons follow the saved preferences, not the service's own modes.
         updateShuffleIcon(getShuffleModeSetting());
         updateRepeatIcon(getRepeatModeSetting());
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         serviceBound = false;
      }
   };

   /**
    * Runs when AudioCacheService binds. switchCache selects this activity's cache file before
    * CacheSyncTask starts reading entries, so the sync sees this playlist's cache and not another
    * activity's.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
         cacheBound = true;
         cacheService.switchCache("Audio335415_cache.dat");
         // The rows' cache states are reconciled once the cache is there. onStop cancels it.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio335415.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         // The cache reference itself stays set after a disconnect. Only the flag and metadataTask
         // are reset.
         metadataTask = null;
      }
   };

   /**
    * Each tick toggles the current-time label between visible and invisible, so the time blinks
    * while playback is paused. stopTitleBlink stops the ticks and leaves the label visible.
    */
   private ProgressBlinker titleBlinker = new ProgressBlinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Updates the seek bar and the current time once a second. It schedules its next run only while
    * the service is playing, so pausing or stopping ends the chain, and bindSeekBar starts it
    * again. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
               seekBar.setProgress(seekPosition);
               setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(this, 1000);
            }
         }
      }
   };

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio335415_activity_title);
   }

   /**
    * Returns "audio_event", built as the lower-cased type name plus "_event".
    */
   private static String analyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared NavigationHelper whether a parent screen is reachable, using the
      // "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The order below matters: the ViewStub must be inflated before the control buttons can be
      // found, and the RecyclerView and its layout manager must exist before setupList runs in the
      // playlist branch.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio335415_activity_title);
      // Swaps in the music_controls layout. An inflated id of View.NO_ID lets the inflated root
      // keep its own id. If inflation returns null, the stub is hidden.
      ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
      if (vs != null) {
         vs.setLayoutResource(R.layout.music_controls);
         vs.setInflatedId(View.NO_ID);
         if (vs.inflate() == null) {
            vs.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only when still null. updatePlayPauseButtons uses the same lazy
      // lookup, so either path can find them first.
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

      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler. Fixed size lets the list skip re-measuring itself
      // when rows change.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean localShowingTrackInfo = false;
      // defaultColor starts at -1, so this replacement runs once per instance.
      if (defaultColor == -1) {
         defaultColor = AppUtils.getAppNameResId(this);
      }
      // A pending track-info item counts as showing info, so the playlist below is loaded with a
      // zero max age rather than one day.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         localShowingTrackInfo = showingTrackInfo;
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            localShowingTrackInfo = true;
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
      pendingAutoPlay = false;

      // While the playlist manager is not loading or expanding, an expandable playlist is loaded
      // from its saved file, while a fixed one is built directly from the resource arrays.
      if (!Audio335415_PlaylistManager.isLoadingOrExpanding(this)) {
         // isExpandable is decided from the track types and files arrays. The fixed branch builds
         // the playlist with no service round trip and sets it up right away.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio335415_track_types,
               R.array.Audio335415_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // The maximum age is 86400000 ms, one day, unless an info dialog was showing or
            // pending, in which case 0 is passed. The manager replies by broadcast, and
            // PlaylistManagerReceiver then installs the playlist.
            loadPlaylist(!showingTrackInfo && !localShowingTrackInfo ? 86400000L : 0L);
         }
         else {
            // The builder reads files, titles, descriptions and types from the resource arrays. It
            // takes this id, the saved shuffle and repeat modes, and this class name as owner.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
            expander.id = "Audio335415/playlist_813698_725917_335415";
            Playlist.PlaylistBuilder tracks = expander.withResources(this,
                  R.array.Audio335415_track_files,
                  R.array.Audio335415_track_titles,
                  R.array.Audio335415_track_descriptions,
                  R.array.Audio335415_track_types);
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleModeSetting();
            tracks.repeatMode = getRepeatModeSetting();
            tracks.owner = getClass().getName();
            playlist = tracks.build();
            setupList();
         }
      }
      else {
         // The manager is already loading or expanding. A fresh launch recomputes expandability,
         // while a recreated activity keeps the flags from its bundle.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335415_track_types,
               R.array.Audio335415_track_files);
         }
         // During onCreate refreshMenuItem is still null, so startRefreshSpin only sets
         // refreshAnimating to true, and onCreateOptionsMenu starts the spin once the item exists.
         if (Audio335415_PlaylistManager.isExpanding(this)) {
            startRefreshSpin();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      // -1 tells applyColorTheme to resolve the active colour from the toolbar theme attribute.
      applyColorTheme(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The share item is pinned to the toolbar with its icon, or removed when showShareAction is
    * false. The refresh item is kept only when needRefreshAction is set. Its reference is stored
    * so startRefreshSpin and stopRefreshSpin can swap its action view, and a spin recorded earlier
    * is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) {
            startRefreshSpin();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Ticks the shuffle and repeat submenu entries to match the saved preferences. For example, a
    * stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and any value other than ONE_TRACK
    * or ALL_TRACKS checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int resId = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            if ((menuItem = subMenu.findItem(resId)) != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int resId = R.id.repeat_mode_off;
            switch (getRepeatModeSetting()) {
            case ONE_TRACK :
               resId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS :
               resId = R.id.repeat_mode_all;
               break;
            default :
               break;
            }
            if ((menuItem = subMenu.findItem(resId)) != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      // Saves the scroll position and playback state first, then rebuilds the playlist through the
      // manager and starts the refresh spin.
      case R.id.refresh :
         savePlaybackState();
         expandPlaylist();
         analyticsEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;

      case R.id.stop :
         // The stop request goes through an intent to the service class with the service's own
         // stop action, not through a direct call.
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                  Audio335415.this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;

      case R.id.goto_current_track :
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;

      // The share text is built from the service's now-playing text when it has a track, with the
      // uri appended for remote items. Otherwise describeItem of our current item is used, and
      // with neither, "listening to" plus the app name.
      case R.id.share :
         String audioName = "";
         if (audioService != null && audioService.hasTrack()) {
            String track = audioService.getNowPlayingText();
            if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
               audioName = getString(R.string.listening_to, track);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
               audioName = audioName.length() > 0 ? audioName + " " : audioName;
               audioName = audioName + currentItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            audioName = describeItem(playlist.getCurrentItem());
         }
         String itemToShare = audioName.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : audioName;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemToShare);
         startActivity(shareIntent);
         handled = true;
         break;

      // The shuffle entries leave handled false, so super.onOptionsItemSelected also receives them
      // after the mode changes.
      case R.id.shuffle_mode_on :
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;

      case R.id.shuffle_mode_off :
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;

      // The repeat entries count as handled only when a playlist exists. Without one they fall
      // through to super unchanged.
      case R.id.repeat_mode_off :
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_single :
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_all :
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      }
      return handled ? true : super.onOptionsItemSelected(item);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The info dialog's scroll offset is read live from its scroll view, so a recreated dialog
      // reopens at the same spot through onPrepareDialog's posted scrollTo.
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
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
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart() {
      // The player type is read from PodcastPreferences on every start.
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // serviceBinding stops a second bind while the first one is still connecting. The cache
      // service is bound only inside this same block, and both binds carry PLAYER_TYPE 0.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("lanlabex.psalms.app.audio.action.START", null,
               Audio335415.this, AudioService.class);
         intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent("lanlabex.psalms.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         cacheBinding = true;
      }
      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and nulls the field, so each start registers exactly one of each.
      if (audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
         intentFilter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
         intentFilter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
         intentFilter.addAction("lanlabex.psalms.app.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            registerReceiver(audioReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }
      // Until the player connects this leaves the seek bar disabled. playerConnection calls it
      // again once the service is there.
      bindSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved only when it is expandable and the manager is not already saving or
      // expanding, so a running save or expansion is not overwritten.
      if (playlistExpandable && !Audio335415_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Pending binds are unbound too, and the flags reset so the next onStart binds again.
      if (serviceBound || serviceBinding) {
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
      // These views are cleared so the next setTrackTitle and bindSeekBar look them up again.
      // Stopping the spin also sets refreshAnimating to false.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpin();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists react here. The manager's stored status picks the step: EXPANDED
      // runs a new expansion, and SAVED reloads the file with a one-day maximum age. Other
      // statuses do nothing.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio335415_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the list scroll position, playback state and current index to the activity
      // preferences, which setupList reads back.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // An info lookup in flight is cancelled so it cannot post results to a destroyed activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      if (titleBlinker != null) {
         titleBlinker.stop();
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      // Dialog 2 shows track info from trackInfoView, which onPrepareDialog fills. Both OK and
      // cancel clear showingTrackInfo, so a later save does not bring the dialog back.
      case 2:
         LayoutInflater factory = LayoutInflater.from(Audio335415.this);
         trackInfoView = factory.inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(Audio335415.this).setTitle(R.string.audio_context_menu_track_info).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
         break;

      // Dialog 3 is the indeterminate "getting track info" progress. Cancelling it stops the
      // lookup and removes the dialog, so the next showDialog(3) builds a fresh one and
      // onPrepareDialog starts a new lookup.
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(Audio335415.this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
               }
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
      // Each optional section (artist, album, year, shoutcast, description) shows its heading,
      // divider line and text only when the stored string is non-empty, and otherwise all three
      // are GONE. A missing title shows the track_has_no_title string.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            View v;
            TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (t != null) {
               t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                     trackInfoTitle :
                     getString(R.string.track_has_no_title));
            }

            v = trackInfoView.findViewById(R.id.artist_heading);
            View v2 = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (v != null) {
                  v.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoArtist);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (v != null) {
                  v.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            v = trackInfoView.findViewById(R.id.album_heading);
            v2 = trackInfoView.findViewById(R.id.album_line);
            t = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (v != null) {
                  v.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoAlbum);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (v != null) {
                  v.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            v = trackInfoView.findViewById(R.id.year_heading);
            v2 = trackInfoView.findViewById(R.id.year_line);
            t = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (v != null) {
                  v.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoYear);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (v != null) {
                  v.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            v2 = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (v != null) {
                  v.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoShoutcast);
                  t.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (v != null) {
                  v.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }

            v = trackInfoView.findViewById(R.id.description_heading);
            v2 = trackInfoView.findViewById(R.id.description_line);
            t = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (v != null) {
                  v.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(trackInfoDescription);
                  t.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog lays out its content. Only
                  // this description branch restores trackInfoScrollY.
                  ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (sv != null) {
                     final ScrollView scrollView = sv;
                     sv.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (v != null) {
                  v.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         // Live sources are queried over the network unless the same uri failed last time. A failed
         // request records the uri in lastErrorHtml, so reopening info for that stream skips the
         // request and shows only the item's own title and description.
         final AudioItem itemForTrackInfo = pendingTrackInfoItem;
         // Preparing dialog 3 is what starts the lookup, so every showDialog(3) after a
         // removeDialog(3) sends a new request.
         if (itemForTrackInfo != null) {
            if (itemForTrackInfo.type.isLive()) {
               if (isNewErrorHtml(itemForTrackInfo.uri)) {
                  pendingTrackInfoItem = itemForTrackInfo;
                  StreamInfoTask streamTask = new StreamInfoTask(new Audio335415DownloadCallback(this, itemForTrackInfo));
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[]{itemForTrackInfo.uri});
               }
               else {
                  showTrackInfo(itemForTrackInfo, TrackMetadata.empty());
               }
            }
            else {
               pendingTrackInfoItem = itemForTrackInfo;
               // File tags fill artist, album and year. The title and description come from the
               // playlist item.
               TrackInfoListener listener = new Audio335415TrackInfoListener(this, itemForTrackInfo);
               if (itemForTrackInfo.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String uri = itemForTrackInfo.uri;
                     String assetFolder = playlist != null ? playlist.folder : null;
                     // Assets are opened relative to the playlist folder. For example, folder
                     // "audio" with uri "a.mp3" opens "audio/a.mp3", while a null or empty folder
                     // opens the uri as it is.
                     String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                           assetFolder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  }
                  catch (IOException e) {
                     // When the asset cannot be opened, the pending state is cleared and a
                     // fallback Runnable is posted to the handler rather than run inline.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Audio335415TrackInfoFallback(this, itemForTrackInfo));
                     }
                  }
               }
               else {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{itemForTrackInfo.uri});
               }
            }
         }
         else {
            // When dialog 3 is prepared without a pending item, it is removed and a toast tells
            // that no track info was got.
            if (handler != null) {
               handler.post(new Audio335415TrackInfoErrorRunnable(this));
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track position given to menu.add in onCreateTrackContextMenu, and the
      // group id chooses the action. An id of -1 goes straight to super.
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         switch (groupId) {
         // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the info
         // lookup for pendingTrackInfoItem.
         case 6:
            if (playlist != null) {
               AudioItem itemForTrackInfo = playlist.getItem(itemId);
               if (itemForTrackInfo != null) {
                  itemForTrackInfo.type.isLive();
                  pendingTrackInfoItem = itemForTrackInfo;
                  showDialog(3);
               }
            }
            return true;

         case 15 :
            playTrack(itemId);
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         case 14 :
            playTrack(itemId);
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         // Pause and stop act only when the service is playing this playlist and the chosen row is
         // its current track. Otherwise the tap does nothing.
         case 16 :
            if (audioService != null &&
                  playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null,
                     Audio335415.this, audioService.getClass());
               startService(intent);
            }
            return true;

         case 17 :
            if (audioService != null &&
                  playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null,
                     Audio335415.this, audioService.getClass());
               startService(intent);
            }
            return true;

         // Resets saved progress to zero. For the current track the player also seeks to 0. For
         // any other track only the cache entry is reset, and that needs the cache service. The
         // rows refresh only when something was done.
         case 18 :
            if (audioService != null &&
                  playlist != null) {
               boolean done = false;
               if (playlist.matches(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(itemId), 0);
                  }
                  done = true;
               }
               else if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(itemId), 0);
                  done = true;
               }
               if (done) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;

         // With the cache service bound the file is deleted directly. Otherwise a DELETE intent
         // starts the cache service with the uri.
         case 19 :
            if (playlist != null) {
               AudioItem aItem = playlist.getItem(itemId);
               if (aItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(aItem.uri);
                  }
                  else {
                     Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", aItem.uri);
                     startService(intent);
                  }
               }
            }
            return true;

         // Group 11 downloads and plays afterwards, and group 12 only downloads. Both skip live
         // and non-downloadable items and fall back to a DOWNLOAD intent when the cache service is
         // not bound.
         case 11 :
            if (playlist != null) {
               AudioItem aItem = playlist.getItem(itemId);
               if (aItem != null && aItem.isDownloadable() && !aItem.type.isLive()) {
                  if (cacheService != null) {
                     cacheService.download(aItem.uri, false, true);
                  }
                  else {
                     Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", aItem.uri);
                     intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  analyticsEventName();
                  getActivityTitleForAnalytics();
               }
            }
            return true;

         case 12 :
            if (playlist != null) {
               AudioItem aItem = playlist.getItem(itemId);
               if (aItem != null && aItem.isDownloadable() && !aItem.type.isLive()) {
                  if (cacheService != null) {
                     cacheService.download(aItem.uri, false, false);
                  }
                  else {
                     Intent intent = new Intent("lanlabex.psalms.app.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", aItem.uri);
                     intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            return true;

         // Cancelling a download needs the bound cache service. No intent fallback exists for this
         // action.
         case 13 :
            if (playlist != null) {
               AudioItem aItem;
               if (cacheService != null &&
                     (aItem = playlist.getItem(itemId)) != null) {
                  cacheService.cancelDownload(aItem.uri);
               }
            }
            return true;

         // Groups 1 to 3 set a ringtone, notification sound or alarm sound. The system
         // write-settings permission is checked first, and requestSetSound then handles the
         // storage permission with the same code.
         case 1 :
            if (canSetRingtone) {
               if (canWriteSettings()) {
                  requestSetSound(1, itemId);
               }
               else {
                  requestWriteSettings(1, itemId);
               }
            }
            return true;

         case 2 :
            if (canSetNotificationSound) {
               if (canWriteSettings()) {
                  requestSetSound(2, itemId);
               }
               else {
                  requestWriteSettings(2, itemId);
               }
            }
            return true;

         case 3 :
            if (canSetAlarmSound) {
               if (canWriteSettings()) {
                  requestSetSound(3, itemId);
               }
               else {
                  requestWriteSettings(3, itemId);
               }
            }
            return true;

         // Shares describeItem's text for the chosen track, or toasts when the item or the
         // playlist is missing.
         case 4:
            Intent shareIntent = null;
            if (canShare) {
               if (playlist != null) {
                  AudioItem aItem = playlist.getItem(itemId);
                  if (aItem != null) {
                     String audioName = describeItem(aItem);
                     String itemToShare = audioName.length() == 0 ? getString(R.string.listening_to,
                           AppUtils.getAppName(this, defaultColor)) : audioName;
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemToShare);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            return true;

         default:
            return super.onContextItemSelected(item);
         }
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
         int[] grantResults) {
      // The request code is the sound type that requestSetSound passed to requestPermissions. A
      // grant maps 1, 2 and 3 to the ringtone, notification and alarm types, and a denial does
      // nothing.
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;

      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending values are cleared after every result, granted or not.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used when asking for the write settings permission
      if (requestCode == 50) {
         // Back from the write-settings screen: if the permission is now granted, the stored sound
         // request carries on into the storage-permission step. Otherwise it is dropped.
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestSetSound(pendingRequestCode, pendingTrackIndex);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int resId = v.getId();
         // Play hands this activity's playlist to the service and asks it to play the playlist's
         // current index, or 0 when there is no playlist.
         if (resId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null,
                     Audio335415.this, audioService.getClass());
               intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ?
                     playlist.getCurrentIndex() : 0);
               intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (resId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, Audio335415.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (resId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio335415.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (resId == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local playlist cursor moves and the rows redraw to show the new current
            // track.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null,
                     Audio335415.this, audioService.getClass());
               startService(intent);
            }
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (resId == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, Audio335415.this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (resId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (resId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step saves the
            // mode and shows a toast.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            Playlist.RepeatMode newRepeat = null;
            String resultMessage = "";
            switch(repeatMode) {

            case OFF :
               newRepeat = Playlist.RepeatMode.ONE_TRACK;
               resultMessage = getString(R.string.repeating_current_song);
               break;

            case ONE_TRACK :
               newRepeat = Playlist.RepeatMode.ALL_TRACKS;
               resultMessage = getString(R.string.repeating_all_songs);
               break;

            case ALL_TRACKS :
               newRepeat = Playlist.RepeatMode.OFF;
               resultMessage = getString(R.string.repeat_is_off);
               break;

            default:
               break;
            }
            if (newRepeat != null) {
               setRepeatMode(newRepeat, resultMessage);
            }
         }
      }
   }

   @Override
   public void onTrackClick(int position) {
      // Negative positions, such as a row that is no longer bound, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Every entry uses the row position as its item id and the action as its group, which
      // onContextItemSelected decodes. The ringtone entry needs phone hardware. Without an item,
      // the header falls back to the generic title and the info entry is left out.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem contextItem = playlist.getItem(position);
         if (contextItem != null) {
            menu.setHeaderTitle(contextItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (canSetRingtone && hasPhoneHardware()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Stores the request so a later permission result can finish it. With storage permission
    * already granted, the sound is set at once and the pending values are cleared. When a
    * rationale is due, a confirm dialog asks first. Otherwise the system prompt is shown, and its
    * result comes back to onRequestPermissionsResult with requestCode.
    */
   private void requestSetSound(final int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         switch (requestCode) {
         case 1:
            setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
           break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         // Explain why the permission is needed before asking again
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
               case DialogInterface.BUTTON_POSITIVE :
                  // pendingRequestCode is used here because this listener runs later, after the
                  // dialog is answered.
                  ActivityCompat.requestPermissions(Audio335415.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;

               case DialogInterface.BUTTON_NEGATIVE :
               default :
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
         String message = getString(R.string.file_save_permission_request);
         showConfirmDialog(message, listener, cancelListener);
      } else {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
   }

   /**
    * Explains the need in a confirm dialog and, on OK, opens this package's system write-settings
    * page with request code 50. onActivityResult continues from there. Cancel or the negative
    * button clears the pending request.
    */
   private void requestWriteSettings(final int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE :
               Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               permissionIntent.setData(Uri.parse("package:lanlabex.psalms.app"));
               startActivityForResult(permissionIntent, 50);
               break;

            case DialogInterface.BUTTON_NEGATIVE :
            default :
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
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, listener, cancelListener);
   }

   /**
    * The same click listener serves both buttons and tells them apart by the which argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
         setPositiveButton(android.R.string.ok, listener).
         setNegativeButton(android.R.string.cancel, listener).
         setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Handles the playlist manager's replies. Loaded and expanded playlists are installed with the
    * saved shuffle and repeat modes, a failed load starts an expansion from the resources, and an
    * expansion error stops the refresh spin. PLAYLIST_SAVED is received but changes nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean sameAsService = false;
         if ("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked before the field is replaced, so it compares the service's playlist with the
            // old one. A service with no playlist also counts as the same.
            sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            Playlist p = Audio335415_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               setupList();
               updateShuffleIcon(getShuffleModeSetting());
               updateRepeatIcon(getRepeatModeSetting());
               // The freshly loaded playlist is sent straight back to the manager to be saved.
               savePlaylist();
               if (sameAsService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // The service may already be playing this playlist, so the seek bar and the paused
               // blink are restored right after the swap.
               bindSeekBar();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     startTitleBlink();
                  }
               }
            }
         }
         else if ("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if ("lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            Playlist p = Audio335415_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               setupList();
               updateShuffleIcon(getShuffleModeSetting());
               updateRepeatIcon(getRepeatModeSetting());
               if (sameAsService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshSpin();
         }
         else if (!"lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "lanlabex.psalms.app.Audio335415.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status;
            if ((status = intent.getStringExtra("lanlabex.psalms.app.PlaylistManager.extra.STATUS")) != null) {
               // An unknown status name makes valueOf throw IllegalArgumentException. Of the three
               // statuses, only an expansion error changes the UI.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
               case ERROR_SAVING :
                  break;

               case ERROR_LOADING :
                  break;

               case ERROR_EXPANDING :
                  stopRefreshSpin();
                  break;

               default :
                  break;
               }
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the service is playing this activity's playlist, so
         // another playlist's playback leaves these controls alone.
         if (!isPlayingThisPlaylist()) {
            return;
         }
         else if ("lanlabex.psalms.app.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("lanlabex.psalms.app.extra.STATE");
            intent.getIntExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
            // Preparing shows the new title and the pause button, stops the blink and resets the
            // seek bar and time to zero.
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               updatePlayPauseButtons(true);
               stopTitleBlink();
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               break;

            case Playing:
               // Playing calls bindSeekBar to set the new track's duration and restart the
               // once-a-second updater.
               bindSeekBar();
               updatePlayPauseButtons(true);
               stopTitleBlink();
               break;

            case Paused:
               updatePlayPauseButtons(false);
               startTitleBlink();
               break;

            // Stopped resets progress and shows the play button. A real title is blanked, but the
            // no_track text stays.
            case Stopped:
               if (seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               updatePlayPauseButtons(false);
               stopTitleBlink();
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;

            default:
               break;
            }

            // The rows redraw after each state change so their play-state indicators follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("lanlabex.psalms.app.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position extra defaults to 0 when it is missing.
               int position = intent.getIntExtra("lanlabex.psalms.app.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT");
            // An empty title shows no_track. A new title that arrives while the service is stopped
            // and a real title is showing is blanked instead.
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            }
            else {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }
            setTrackTitle(title);
         }
         else if (!"lanlabex.psalms.app.broadcast.TRACK_CHANGED".equals(action)
               && "lanlabex.psalms.app.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Carries the current track and playback state of the service's playlist over to the newly loaded one
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Playlist.prepare() runs only when the service already holds a playlist. Callers assign the
      // playlist field before calling, so the isEqualTo check compares the service's playlist with
      // the new one. When they are not equal and do not match, the method returns and the service
      // keeps its playlist. Otherwise the service's current index is reused if it still points at
      // the service's item, or else the item is looked up in the new playlist by identity and then
      // by uri. For example, an item moved from 3 to 5 makes index 5 current.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // Keep this ahead of the isEqualTo and matches comparisons below.
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied so rows show playing or paused correctly. A
            // service with no playlist just receives the new one.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * The playlist is handed over through the manager's setCurrentPlaylist, not in the intent. The
    * intent carries only the action and file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("lanlabex.psalms.app.Audio335415.PlaylistManager.action.SAVE", null,
            this, Audio335415_PlaylistManager.class);
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335415_playlist.json");
      Audio335415_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * maxAge goes to the manager as MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the outcome,
    * and PLAYLIST_NOT_LOADED triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("lanlabex.psalms.app.Audio335415.PlaylistManager.action.LOAD", null,
            this, Audio335415_PlaylistManager.class);
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335415_playlist.json");
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private SharedPreferences getSettingsPrefs() {
      // Shuffle and repeat are kept in this named preferences file. The list position and playback
      // state go to getPreferences instead.
      return getSharedPreferences("lanlabex.psalms.app.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE and defaults to OFF. valueOf throws for an unknown stored name and never
    * returns null, so the playlist, service and OFF fallbacks below run only when the preferences
    * object is null.
    */
   private Playlist.RepeatMode getRepeatModeSetting() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSettingsPrefs();
      if (prefs != null) {
         String sRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
      }
      if (repeatMode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * Same scheme as the repeat setting, reading PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleModeSetting() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSettingsPrefs();
      if (prefs != null) {
         String sShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Finds the seek bar again each time. It is enabled only while the service plays this playlist.
    * With a track loaded, the maximum is the duration, the time labels are filled (a -1 position
    * or duration shows "0:00"), and the once-a-second updater starts if playback is running. User
    * drags seek the service and update the current-time label.
    */
   private void bindSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (!audioService.hasTrack()) {
               seekBar.setProgress(0);
            }
            else {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int seekPosition = audioService.getPosition();
               String current = "0:00";
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  current = TimeFormatter.format(seekPosition);
               }
               else {
                  seekBar.setProgress(0);
               }
               setCurrentTime(current);
               int duration = audioService.getDuration();
               String total = "0:00";
               if (duration != -1) {
                  total = TimeFormatter.format(duration);
               }
               setTotalTime(total);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                           // The match is checked again inside the callback because the service
                           // may switch playlists after this listener is set.
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Exactly one of the play and pause buttons is visible. Pause shows only when isPlaying is true
    * and the service is on this playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      if (isPlaying && isPlayingThisPlaylist()) {
         isPlaying = true;
      }
      else {
         isPlaying = false;
      }
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void startTitleBlink() {
      if (titleBlinker != null) {
         titleBlinker.start();
      }
   }

   private void stopTitleBlink() {
      // The blink is stopped only when the time label exists, and that label is made visible so it
      // does not stay hidden mid-blink.
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Returns false for a null uri or one equal to lastErrorHtml. For example, with lastErrorHtml
    * "u", the uri "u" gives false and "v" gives true.
    */
   private boolean isNewErrorHtml(String html) {
      return !(html == null || html.equals(lastErrorHtml));
   }

   void showTrackInfo(final AudioItem item, final TrackMetadata result) {
      // Clearing these first marks the lookup as finished before the UI update is posted, so a
      // save in between stores no pending item.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               String text;
               removeDialog(3);
               // TrackMetadata.empty() is compared by identity and treated like a failed lookup:
               // only the item title is shown. Otherwise the status reads online or offline,
               // followed by lines for current and unique listeners, peak, max and bitrate, each
               // after a line separator.
               if (result != null && result != TrackMetadata.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  String title = result.getSongTitle();
                  // The stream's song title is added under the item title after a blank line. For
                  // example, "Radio" and "Song A" give "Radio", an empty line, then "Song A". An
                  // empty song title leaves just the item title.
                  trackInfoTitle = title.length() > 0 ? item.title + lineSeparator + lineSeparator + title
                        : item.title;
                  // A non-zero status reads as online and zero as offline.
                  String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  status += (lineSeparator + getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners));
                  status += (lineSeparator + getString(R.string.metadata_peak_listeners,
                        result.peakListeners));
                  status += (lineSeparator + getString(R.string.metadata_max_listeners,
                        result.maxListeners));
                  status += (lineSeparator + getString(R.string.metadata_bitrate,
                        result.bitrate));
                  text = status;
               }
               else {
                  trackInfoTitle = item.title;
                  text = "";
               }
               trackInfoShoutcast = text;
               // Artist, album and year are emptied so dialog 2 hides those sections for stream
               // info.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               // Setting showingTrackInfo before showDialog(2) makes onPrepareDialog fill the view
               // instead of skipping it.
               showingTrackInfo = true;
               showDialog(2);
               isNewErrorHtml(item.uri);
            }
         });
      }
   }

   /**
    * Appends whichever of album, artist and year are present in brackets after the title. For
    * example, title "Psalm 1", album "A" and year "2000" give "Psalm 1 (A, 2000)". Remote items
    * add a space and the uri. With no title, the uri alone is used. The result always goes through
    * the listening_to format string.
    */
   private String describeItem(AudioItem item) {
      String describedItem = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasMetadata = hasAlbum || hasArtist || hasYear;
            if (hasMetadata) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            if (item.isRemote()) {
               title = title.length() > 0 ? title + " ": title;
               title += item.uri;
            }
            describedItem += title;
         }
         else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               describedItem = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, describedItem);
   }

   /**
    * A missing TelephonyManager is treated as phone hardware being present.
    */
   private boolean hasPhoneHardware() {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current drawable
    * and uses the active tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         int color = -1;
         switch(shuffleMode) {
         case SEQUENTIAL :
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveIconColor;
            break;

         case SHUFFLE :
            color = activeIconColor;
            break;

         default :
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Our playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled only
    * when its order differs from ours or we have none, so when both are the same object the list
    * is shuffled only once. The mode is committed to the preferences synchronously.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffle, String whatItDoes) {
      if (playlist != null) {
         playlist.shuffleMode = shuffle;
         if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist p = audioService != null ? audioService.getPlaylist() : null;
      if (p != null) {
         p.shuffleMode = shuffle;
         if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
            p.shuffle();
         }
      }

      updateShuffleIcon(shuffle);
      SharedPreferences prefs = getSettingsPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffle.name());
            editor.commit();
         }
      }
      if (whatItDoes != null && whatItDoes.length() > 0) {
         showToast(whatItDoes);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
    * tint and OFF with the inactive tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         int color = -1;
         switch(repeatMode) {
         case OFF :
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveIconColor;
            break;

         case ONE_TRACK :
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeIconColor;
            break;

         case ALL_TRACKS :
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int toolbar_theme = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            repeat.setColorFilter(toolbar_theme);
            color = activeIconColor;
            break;

         default :
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The new mode goes to the service, our playlist, the icon and the REPEAT_MODE preference, in
    * that order. The toast shows only for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String whatItDoes) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getSettingsPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (whatItDoes != null && whatItDoes.length() > 0) {
         showToast(whatItDoes);
      }
   }

   /**
    * The index is both a playlist position and an adapter position, since the item is fetched
    * through the adapter. Playback starts only when the adapter returns an item and the service is
    * known. The same play intent binds the service when it is not bound, and otherwise the seek
    * bar is refreshed.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioItem itemToPlay = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         itemToPlay = (AudioItem)adapter.getItem(index);
      }
      if (itemToPlay != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null,
               this, audioService.getClass());
         intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the title view makes the next setTrackTitle look it up again.
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            bindSeekBar();
         }
      }
   }

   /**
    * External storage must report "mounted". Live streams are refused, and a ringtone is refused
    * on a device without phone hardware. Otherwise the item, the playlist folder and the sound
    * type go to SetRingtoneService. getSoundTypeName throws for any type other than the three
    * RingtoneManager types.
    */
   private void setSoundFromTrack(int index, int type) {
      if (!"mounted".equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
      else if (playlist != null) {
         AudioItem selectedItem = null;
         if (playlist.isValidIndex(index)) {
            selectedItem = playlist.getItem(index);
         }
         if (selectedItem != null) {
            if (selectedItem.type.isLive()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
            }
            else {
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", selectedItem);
               intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            }
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The adapter is created once and later only given the new playlist. The scroll position comes
    * back from "listIndex", which savePlaybackState writes. A pending auto-play starts track 0
    * when the service is stopped, or paused on a different playlist.
    */
   private void setupList() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335415));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
         }
      }

      if (pendingAutoPlay && playlist != null && audioService != null) {
         boolean isSame = playlist.matches(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
            playTrack(0);
         }
         pendingAutoPlay = false;
      }
   }

   /**
    * Does nothing without a layout manager. An empty or partly visible list gives -1, which is
    * stored as 0. The state and current index are written only when a playlist exists.
    */
   private void savePlaybackState() {
      int lastCompletelyShowingPosition = 0;
      if (layoutManager != null) {
         lastCompletelyShowingPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (lastCompletelyShowingPosition == -1) {
            lastCompletelyShowingPosition = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", lastCompletelyShowingPosition);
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
    * With the menu item present, the spinner layout is set as its action view and nothing needs to
    * be remembered. Without it, refreshAnimating is set to true so onCreateOptionsMenu can start
    * the spin later.
    */
   private void startRefreshSpin() {
      boolean animating = false;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         animating = false;
      }
      else {
         animating = true;
      }
      refreshAnimating = animating;
   }

   private void stopRefreshSpin() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      refreshAnimating = false;
   }

   /**
    * statusText is updated even when the view cannot be found, so the text still reaches the
    * bundle.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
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

   private String getSoundTypeName(int ringtoneType) {
      int resId = -1;
      switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE :
         resId = R.string.ringtone;
         break;

      case RingtoneManager.TYPE_NOTIFICATION :
         resId = R.string.notification_sound;
         break;

      case RingtoneManager.TYPE_ALARM :
         resId = R.string.alarm_sound;
         break;

      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(resId);
   }

   /**
    * A single Toast is reused, so repeated messages update the same toast. Empty messages are
    * ignored.
    */
   private void showToast(String message) {
      if (message == null || message.length() == 0) {
         return;
      }
      else if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
         toast.setText(message);
         toast.show();
      }
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
      // A -1 background leaves the controls' colour unchanged. The title colour is passed on, so
      // -1 there makes applyColorTheme resolve the colour from the theme.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyColorTheme(titleTextColor);
   }

   /**
    * Brings each playlist row's cache entry in line with the files and the player on a background
    * thread. The activity reference is set before execute. The loops stop early once cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio335415 activity;

      /**
       * With the player service known, each item's stale downloaded flag is cleared. QUEUED
       * downloads are resumed when storage is writable. PLAYING or STREAMING marks are reset to
       * STOPPED unless the item is the service's current one, and the current item gets STREAMING,
       * PLAYING or PAUSED. Without the player only the downloaded flags are checked. Returns
       * whether any entry changed.
       */
      @Override
      protected Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean needsRefresh = false;
         if (playlist != null && activity.cacheService != null) {
            boolean storageReadable = CacheSettings.isStorageReadable();
            boolean resumeQueued = CacheSettings.isStorageWritable();
            if (activity.audioService != null) {
               boolean sameAsService = playlist.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared in place
               // of its current item.
               AudioItem currentServiceItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
               String uri;
               int lastIndex = playlist.size();
               for(int i = 0; i < lastIndex && !isCancelled(); i++) {
                  AudioItem aItem = playlist.getItem(i);
                  if (aItem != null) {
                     uri = aItem.uri;
                     boolean isCurrentItem = aItem.isSameAs(currentServiceItem);
                     if (activity.cacheService.contains(uri)) {
                        CacheItem cItem = activity.cacheService.getItem(uri);
                        // The downloaded flag is cleared when storage is not readable, or when the
                        // cached file for that uri is not on disk.
                        if (cItem.downloaded && (!storageReadable || !Audio335415.this_isCached(activity, uri))) {
                           activity.cacheService.setDownloaded(uri, false);
                           needsRefresh = true;
                        }
                        CacheItem.CacheState status = cItem.state;
                        if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                           if (aItem.isDownloadable() && !aItem.type.isLive()) {
                              activity.cacheService.download(aItem.uri, false, false);
                           }
                        }
                        else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                           if (!sameAsService || !isCurrentItem) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              needsRefresh = true;
                           }
                        }
                     }
                     // Runs even for items with no cache entry, so the current track's state is
                     // recorded here.
                     if (sameAsService && isCurrentItem) {
                        AudioCacheService cService = activity.cacheService;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              cService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              needsRefresh = true;
                           }
                           else {
                              cService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              needsRefresh = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           cService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           needsRefresh = true;
                        }
                     }
                  }
               }
            }
            else {
               int lastIndex = playlist.size();
               for(int i = 0; i < lastIndex && !isCancelled(); i++) {
                  AudioItem aItem = playlist.getItem(i);
                  if (aItem != null) {
                     String uri = aItem.uri;
                     if (activity.cacheService.contains(uri)) {
                        CacheItem cItem = activity.cacheService.getItem(uri);
                        if (cItem.downloaded && (!storageReadable || !Audio335415.this_isCached(activity, uri))) {
                           activity.cacheService.setDownloaded(uri, false);
                           needsRefresh = true;
                        }
                     }
                  }
               }
            }
         }
         else if (playlist != null) {
            AudioCacheService cService = activity.cacheService;
         }
         return Boolean.valueOf(needsRefresh);
      }

      @Override
      protected void onCancelled() {}

      @Override
      protected void onPostExecute(Object result) {
         boolean needsRefresh = ((Boolean)result).booleanValue();
         if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * A -1 argument takes the primary colour of the theme named by the toolbar_theme attribute, and
    * any other value is used as the active colour. The inactive colour starts as the active one
    * and is then replaced by the theme's secondary text colour, with the active colour passed
    * along. Playback controls and time labels get the active colour, and the shuffle and repeat
    * icons get the inactive one until their update methods run.
    */
   private void applyColorTheme(int toolbarTheme) {
      int toolbar_theme;
      if (toolbarTheme == -1) {
         if ((toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)) != 0) {
            activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbar_theme));
         }
      }
      else {
         activeIconColor = toolbarTheme;
      }
      inactiveIconColor = activeIconColor;
      if ((toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)) != 0) {
         inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbar_theme),
               activeIconColor);
      }

      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(activeIconColor);
      }
      TextView current = (TextView)findViewById(R.id.time_current);
      if (current != null) {
         current.setTextColor(activeIconColor);
      }
      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView total = (TextView)findViewById(R.id.time_total);
      if (total != null) {
         total.setTextColor(activeIconColor);
      }
   }

   private void expandPlaylist() {
      // Expand tracks and save them through the playlist manager
      Intent intent = new Intent("lanlabex.psalms.app.Audio335415.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio335415_PlaylistManager.class);
      // The builder carries only the id, modes and owner. The tracks come from the resource array
      // ids in the extras, and SAVE_AFTER_EXPANDING makes the manager save them to the same JSON
      // file. The spin stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
      Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
      expander.id = "Audio335415/playlist_813698_725917_335415";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleModeSetting();
      expander.repeatMode = getRepeatModeSetting();
      expander.owner = getClass().getName();
      Audio335415_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335415_track_files);
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335415_track_titles);
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335415_track_descriptions);
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335415_track_types);
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.FILENAME", "Audio335415_playlist.json");
      intent.putExtra("lanlabex.psalms.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshSpin();
   }

   private boolean isPlayingThisPlaylist() {
      boolean rc = false;
      // False when the service or the playlist is missing, or when the service's playlist does not
      // match ours.
      if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
         rc = true;
      }
      return rc;
   }

   private boolean canWriteSettings() {
      boolean rc = true;
      // Before Android M no runtime write-settings permission exists, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         rc = Settings.System.canWrite(this);
      }
      return rc;
   }

   /**
    * Static with an explicit activity so CacheSyncTask can call it from its background thread.
    * Returns false when the cache service is missing or the uri is null or empty. Otherwise it
    * checks that the file at the cache service's path for that uri exists.
    */
   static boolean this_isCached(final Audio335415 activity, String uri) {
      return activity.cacheService != null && uri != null && uri.length() > 0
            && new File(activity.cacheService.getPath(uri)).exists();
   }
}
