package lanlabex.psalms.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the playlist it is given with a MediaPlayer. Screens bind to it (any intent gives a
 * ServiceBinder), hand it their playlist and send PLAY, PAUSE, STOP, NEXT and PREVIOUS as started
 * intents. It keeps the playlist's current index and playback state on the track it plays and
 * reports STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "lanlabex.psalms.app.audio.action.PLAY";
    private static final String ACTION_PAUSE = "lanlabex.psalms.app.audio.action.PAUSE";
    private static final String ACTION_STOP = "lanlabex.psalms.app.audio.action.STOP";
    private static final String ACTION_NEXT = "lanlabex.psalms.app.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "lanlabex.psalms.app.audio.action.PREVIOUS";

    /** Static, so every screen sees the same instance whichever service object it is bound to. */
    private static Playlist playlist;

    /** Downloaded copies reported by AudioCacheService: item uri to file path. */
    private static final Map<String, String> cachedPaths = new HashMap<>();

    /** The offset in ms that the next prepared track starts at, when autoPlay is set. */
    public int startIndex;
    private boolean autoPlay;

    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Follows AudioCacheService: DOWNLOADED and ALREADY_IN_CACHE give a track's file, DELETED
     * drops it. With AUTOPLAY the track is played when it is in the playlist.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
            if (uri == null) {
                return;
            }
            if ("lanlabex.psalms.app.AudioCache.broadcast.DELETED".equals(intent.getAction())) {
                synchronized (cachedPaths) {
                    cachedPaths.remove(uri);
                }
                return;
            }
            synchronized (cachedPaths) {
                cachedPaths.put(uri, intent.getStringExtra("lanlabex.psalms.app.extra.TO_PATH"));
            }
            int index = playlist != null ? playlist.indexOfUri(uri) : -1;
            if (intent.getBooleanExtra("lanlabex.psalms.app.extra.AUTOPLAY", false) && index != -1) {
                play(index);
            }
        }
    };

    /** The cache as loaded from the screen's cache file: copies downloaded before a restart. */
    private static AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    static String getCachedPath(String uri) {
        synchronized (cachedPaths) {
            if (cachedPaths.containsKey(uri)) {
                return cachedPaths.get(uri);
            }
        }
        AudioCacheService loaded = cache;
        return loaded != null && loaded.isDownloaded(uri) ? loaded.getPath(uri) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("lanlabex.psalms.app.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("lanlabex.psalms.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("lanlabex.psalms.app.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        cache = null;
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START only brings the service up; it is sent to bindService, never here. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra("lanlabex.psalms.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf(startId);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track plays from the network rather than an asset or a local file. */
    public boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /** True when a track is loaded and its duration is known. */
    public boolean hasTrack() {
        return getDuration() != -1;
    }

    /** The track's title, or the no-track text when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In ms; -1 when no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is loaded or its length is unknown. */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** Repeat and shuffle are the playlist's own modes, which its play order follows. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Resumes the track when it is the paused one, leaves a playing or preparing one alone. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (playbackState != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        sendBroadcast(newBroadcast("lanlabex.psalms.app.broadcast.TRACK_CHANGED"));
        Intent textIntent = newBroadcast("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("lanlabex.psalms.app.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textIntent);
        setPlaybackState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        String cachedPath = getCachedPath(currentItem.uri);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "audio" and file "a.mp3" give "audio/a.mp3".
                try (AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                }
                streaming = false;
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                // Remote files and live streams play from their URL.
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (autoPlay && startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** Repeats the track, moves on, or stops at the end of the list, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else if (!skip(true)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = newBroadcast("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
        intent.putExtra("lanlabex.psalms.app.extra.SEEK_POSITION", mp.getCurrentPosition());
        sendBroadcast(intent);
    }

    /**
     * Plays the next or previous track of the playlist's order. The order wraps at either end
     * only with ALL_TRACKS; otherwise there is no track to go to and false is returned.
     */
    private boolean skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return false;
        }
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        if (playlist.getCurrentIndex() == index && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS) {
            return false;
        }
        startTrack(playlist.getCurrentIndex());
        return true;
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void fail() {
        String name = currentItem != null ? currentItem.uri : "";
        stop();
        broadcastError(getString(R.string.unable_to_play, name));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("lanlabex.psalms.app.broadcast.STATE_CHANGED");
        intent.putExtra("lanlabex.psalms.app.extra.STATE", state.name());
        intent.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("lanlabex.psalms.app.broadcast.ERROR");
        intent.putExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
