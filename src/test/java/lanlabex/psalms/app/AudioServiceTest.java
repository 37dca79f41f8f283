/*
 * Tests AudioService by creating it with a START intent for player type 0, taking the instance
 * back out of its binder, and giving it a three-track playlist whose shadowed media players report
 * fixed durations. Commands arrive as started intents through send and play, and the clock moves
 * only when idle advances the main looper, so positions and track changes follow simulated
 * milliseconds. The receiver records every player broadcast and, separately, the names of the
 * playback states, so tests check broadcasts, the service's getters and the playlist's own fields
 * together.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven the way a screen drives it: bound with START, commands as started intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * A new folder per test holds the cached copy for the download test and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * valueOf at the receiver throws on a state name PlaybackState does not have, so every
     * recorded name is a real state.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Audio335375: asset, remote, asset.
        playlist = new Playlist.PlaylistBuilder(ctx).withResources(ctx, R.array.Audio335375_track_files,
                R.array.Audio335375_track_titles, R.array.Audio335375_track_descriptions, R.array.Audio335375_track_types).build();
        // The host's part: the tracks last 3, 4 and 5 s and take 100 ms to prepare.
        for (int i = 0; i < 3; i++) {
            String uri = playlist.getUri(i);
            DataSource source = DataSource.toDataSource(uri);
            // Asset tracks are registered under the DataSource of their AssetFileDescriptor, other
            // tracks under their URI string, matching how each is handed to the player.
            if (playlist.getItem(i).isAsset()) {
                try (AssetFileDescriptor afd = ctx.getAssets().openFd(uri)) {
                    source = DataSource.toDataSource(afd);
                }
            }
            // Track i lasts 3000 + 1000 * i ms, so 3000, 4000 and 5000 ms, and each takes 100 ms
            // to prepare.
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(3000 + 1000 * i, 100));
        }

        IntentFilter filter = new IntentFilter("lanlabex.psalms.app.broadcast.STATE_CHANGED");
        filter.addAction("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("lanlabex.psalms.app.broadcast.POSITION_CHANGED");
        filter.addAction("lanlabex.psalms.app.broadcast.TRACK_CHANGED");
        filter.addAction("lanlabex.psalms.app.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(AudioService.PlaybackState.valueOf(intent.getStringExtra("lanlabex.psalms.app.extra.STATE")).name());
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        Intent bind = new Intent("lanlabex.psalms.app.audio.action.START", null, ctx, AudioService.class);
        bind.putExtra("lanlabex.psalms.app.extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The instance is reached as a bound screen reaches it, through the binder's serviceRef.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
        // Before a playlist is set the service must report stopped.
        assertTrue(service.isStopped());
        service.setPlaylist(playlist);
    }

    private void send(String action) {
        controller.withIntent(new Intent(action, null, ctx, service.getClass())).startCommand(0, ++startId);
        // idle(0) runs only what is already due, without moving the clock.
        idle(0);
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, ctx, service.getClass());
        intent.putExtra("lanlabex.psalms.app.extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Advancing 100 ms covers the 100 ms preparation, so a track is Playing when play returns.
        idle(100);
    }

    private void idle(long ms) {
        // Moves the looper clock forward by ms and runs everything that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The value from the most recent broadcast with exactly this action, or null when none was
     * heard.
     */
    private String last(String action, String extra) {
        String value = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                value = intent.getStringExtra(extra);
            }
        }
        return value;
    }

    @Test
    public void playsPausesResumesAndStopsAnAssetTrack() {
        play(0);
        // Track 0 is an asset: Preparing, then Playing once the 100 ms preparation passes, with
        // the 3000 ms duration registered in setUp.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Psalm reading 3.1", last("lanlabex.psalms.app.broadcast.NOW_PLAYING_TEXT_CHANGED", "lanlabex.psalms.app.extra.NOW_PLAYING_TEXT"));
        assertEquals("Psalm reading 3.1", service.getNowPlayingText());
        assertTrue(service.hasTrack());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        idle(1000);
        send(service.getPauseAction());
        int paused = service.getPosition();
        // After 1000 ms of play the paused position is 1000.
        assertEquals(1000, paused);
        idle(1000);
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        // The 1000 ms spent paused do not count; resuming and play's own 100 ms give 1000 + 100 =
        // 1100.
        assertEquals(paused + 100, service.getPosition());

        service.seekTo(2000);
        idle(0);
        // A seek is followed by a POSITION_CHANGED broadcast once the looper runs.
        assertTrue(received.get(received.size() - 1).getAction().endsWith("POSITION_CHANGED"));
        send(service.getStopAction());
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the playlist records Stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        play(1);
        // Track 1 is the remote one, so it streams.
        assertTrue(service.isStreaming());
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        // OFF: no track after the last or before the first.
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction());
        // ONE_TRACK does not move next past the last track either.
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPrevAction());
        send(service.getPrevAction());
        send(service.getPrevAction());
        // Three previous steps from track 2 end at the first track.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPrevAction());
        // ALL_TRACKS wraps in both directions: previous from 0 goes to 2, next from 2 goes back to
        // 0.
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        // The service's setter writes the mode into the playlist it holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // A screen turns shuffle on on the service's list; next then visits every track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction());
            visited.add(playlist.getCurrentIndex());
        }
        // Three next steps under shuffle reach each of the three tracks once and end back at 0.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), visited);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatEndsMovesOnAsRepeatSays() {
        play(0);
        idle(3000 + 100);
        // Track 0 ends at 3000 ms and the next one prepares in 100 ms, so track 1 is playing after
        // 3100.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states.clear();
        idle(4000 + 100);
        assertEquals(1, playlist.getCurrentIndex());
        // Under ONE_TRACK, track 1 (4000 ms) starts over rather than moving on, which shows as a
        // fresh Preparing and Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(5000 + 100);
        // Under ALL_TRACKS the last track (5000 ms) is followed by track 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        idle(5000);
        assertEquals(2, playlist.getCurrentIndex());
        // Under OFF the last track ends and the service stops, still on index 2.
        assertTrue(service.isStopped());

        // A start offset is for the track it was given with; the next track starts at 0.
        service.setAutoPlay(true);
        service.startIndex = 2500;
        play(0);
        idle(700);
        assertEquals(1, playlist.getCurrentIndex());
        // Track 0 starts at 2500 of 3000 ms, so within idle(700) it ends and track 1 starts from
        // 0, leaving the position below 2500.
        assertTrue(service.getPosition() < 2500);
    }

    @Test
    public void aMissingAssetIsAnErrorAndStops() {
        // Points the asset lookup at a folder that holds no tracks, so preparing track 0 fails.
        playlist.folder = "missing";
        play(0);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
        assertEquals("Unable to play " + playlist.getUri(0), last("lanlabex.psalms.app.broadcast.ERROR", "lanlabex.psalms.app.extra.ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCacheFile() throws Exception {
        File file = tmp.newFile("cached.ogg");
        try (InputStream in = ctx.getAssets().open(playlist.getUri(0)); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        // Registered as 6000 ms, a duration no playlist track has, so getDuration shows the cache
        // file is the one playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(6000, 100));
        // As AudioCacheService reports a finished download of group 11 (download and play).
        Intent downloaded = new Intent("lanlabex.psalms.app.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Names track 1, the remote track, as the downloaded URI with its cache path and AUTOPLAY
        // set.
        downloaded.putExtra("lanlabex.psalms.app.extra.FROM_URI", playlist.getUri(1));
        downloaded.putExtra("lanlabex.psalms.app.extra.TO_PATH", file.getPath());
        downloaded.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", true);
        ctx.sendBroadcast(downloaded);
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(6000, service.getDuration());
        // Played from a local file, the remote track no longer counts as streaming.
        assertFalse(service.isStreaming());
        file.delete();
    }
}
