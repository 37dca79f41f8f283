/*
 * Checks Playlist on its own, under Robolectric for resources and app files. It covers comparison
 * by id and by track order, index movement under the repeat and shuffle modes, the expandable
 * check on screen arrays, and failure on a bad playlist entry or a bad saved file. Most playlists
 * come from builder, whose tracks all name asset files, so no service is involved; only the M3U
 * test starts the local media server.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules the screens and managers rest on: comparing playlists, moving through them, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base address of the media server, read from resources just as the screens read it.
     */
    private final String host = app.getString(R.string.media_host);

    /**
     * Builds n asset tracks, using each file name as title and description too; for example, 3
     * gives audio/psalm_0.ogg, audio/psalm_1.ogg and audio/psalm_2.ogg.
     */
    private static Playlist.PlaylistBuilder builder(String id, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "audio/psalm_" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, "Psalms").addTracks(files, files, files, types);
    }

    @Test
    public void playlistsMatchByIdAndKeepOrderUntilShuffled() {
        // sameId shares the id but has two tracks, while copy has another id yet the same six
        // tracks in order.
        Playlist a = builder("a", 6).build();
        Playlist sameId = builder("a", 2).build();
        Playlist copy = builder("b", 6).build();
        assertTrue(a.matches(sameId) && a.isEqualTo(a));
        // matches needs the same id, and isEqualTo fails on sameId, so it needs more than a
        // matching id.
        assertFalse(a.matches(null) || a.matches(copy) || a.isEqualTo(sameId));
        assertTrue(a.hasSameOrder(copy) && a.hasSameOrder(a));
        // hasSameOrder compares the tracks, so it fails on a list of another length even when the
        // id matches.
        assertFalse(a.hasSameOrder(null) || a.hasSameOrder(sameId));
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles until the order differs from copy, allowing 20 tries because a random order
        // of six tracks can come out unchanged.
        for (int tries = 0; a.hasSameOrder(copy); tries++) {
            assertTrue(tries < 20);
            a.shuffle();
        }
        assertTrue(a.hasSameOrder(a));
        // Back in sequence, the old shuffled order no longer counts.
        a.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(a.hasSameOrder(copy));
    }

    /** The indexes advance and previous reach, starting at index start. */
    private static List<Integer> moves(Playlist playlist, int start, int count, boolean forward) {
        playlist.setCurrentIndex(start);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (forward) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = builder("a", 3).build();
        // Without repeat, advance stops at the last index, so starting at 0 over three tracks
        // gives 1, 2, 2; previous likewise stops at 0.
        assertEquals(List.of(1, 2, 2), moves(playlist, 0, 3, true));
        assertEquals(List.of(0, 0), moves(playlist, 1, 2, false));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK still moves on a manual advance and then holds at the end, so starting at 1
        // gives 2, 2.
        assertEquals(List.of(2, 2), moves(playlist, 1, 2, true));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways. Forward from 2 gives 0 and then 1, and back from 0 gives 2
        // and then 1.
        assertEquals(List.of(0, 1), moves(playlist, 2, 2, true));
        assertEquals(List.of(2, 1), moves(playlist, 0, 2, false));
        // Starting at -1, before the first index, one advance lands on 0.
        assertEquals(List.of(0), moves(playlist, -1, 1, true));

        // Shuffled, the moves visit every track once per round, starting from the current one.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        List<Integer> round = moves(playlist, 1, 3, true);
        // With three tracks and the round starting at 1, the third advance comes back to 1, and
        // all three indexes differ.
        assertEquals(Integer.valueOf(1), round.get(2));
        assertEquals(3, new java.util.HashSet<>(round).size());
        // Going back from the round's second index retraces it, giving first the round's first
        // index and then 1.
        assertEquals(List.of(round.get(0), 1), moves(playlist, round.get(1), 2, false));
        // Out-of-range lookups give null or false instead of throwing.
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isValidIndex(-1));
    }

    @Test
    public void onlyAScreenWithAPlaylistEntryIsExpandable() {
        // Audio335374's types include a playlist entry and Audio335372's do not, and only the
        // first counts as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio335374_track_types, R.array.Audio335374_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio335372_track_types, R.array.Audio335372_track_files));
    }

    /**
     * A single entry of type playlist that points at url, so build has to fetch it.
     */
    private Playlist.PlaylistBuilder expand(String url) {
        return new Playlist.PlaylistBuilder("a", "Psalms").addTracks(new String[] {url},
                new String[] {"More psalms"}, new String[] {""}, new String[] {"playlist"});
    }

    @Test
    public void aPlaylistEntryThatIsNoM3uOrNotThereFailsTheBuild() throws Exception {
        MediaServer server = MediaServer.start(host, new File("src/main/assets/audio"));
        try {
            // One address the server answers with something that is not an M3U, and one it does
            // not have; both make build return null.
            assertNull(expand(host + "/page.html").build());
            assertNull(expand(host + "/missing.m3u").build());
        } finally {
            server.stop();
        }
        // Once the server is stopped nothing answers, and build again returns null.
        assertNull(expand(host + "/playlist.m3u").build());
    }

    @Test
    public void aFileThatIsNoSavedPlaylistFailsTheLoad() throws Exception {
        // Writes markup into the file name a screen's manager uses, with mode 0 being private app
        // storage.
        try (OutputStream out = app.openFileOutput("Audio335372_playlist.json", 0)) {
            out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertThrows(IOException.class, () -> loader.load(app, "Audio335372_playlist.json"));
        // The loader keeps the failure after throwing, so hasFailed reports it.
        assertTrue(loader.hasFailed());
    }
}
