/*
 * Drives each screen's playlist manager service under Robolectric, one parameterized run per
 * screen number. The test starts LOAD, EXPAND, SAVE and CANCEL intents through the application and
 * hands each recorded start to a single service controller. It then idles the main looper until
 * the receiver registered in setUp has heard the broadcast it waits for. The playlist goes in and
 * comes out through the manager's static accessors, which are found by reflection. A local media
 * server serves the audio assets, so a playlist entry can be fetched during EXPAND. setUp has to
 * run before any send, because it resolves the class, creates the service and starts filling
 * heard.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each screen's PlaylistManager as its screen uses it: LOAD, EXPAND, SAVE and CANCEL intents in,
 * the manager's broadcasts out, the playlist handed over through its static current playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix for the manager class and for every action, broadcast and extra name built
     * below. Actions and broadcasts add the screen name after it, while extras do not.
     */
    private static final String X = "lanlabex.psalms.app.";

    /**
     * Each number becomes one run named Audio followed by it, and the constructor turns it into
     * the screen and file names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int n : new int[] {335372, 335374, 335375, 335377, 335380, 335382, 335383, 335384, 335386,
                335388, 335390, 335391, 335393, 335397, 335399, 335400, 335402, 335404, 335406, 335408,
                335410, 335413, 335414, 335415, 335416, 335417, 335418, 335419, 335420, 335421}) {
            screens.add(new Object[] {n});
        }
        return screens;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final String file;
    /**
     * Broadcasts the receiver has caught that send has not yet consumed; the cancel test expects
     * it to be empty at its end.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Class<? extends Service> manager;
    /**
     * One controller per test, so every started intent reaches the same manager instance and
     * whatever state it keeps.
     */
    private ServiceController<? extends Service> service;
    private MediaServer server;
    /**
     * Start ids count up across every command delivered in a test, giving each start a fresh id.
     */
    private int startId;

    public PlaylistManagerTest(int number) {
        screen = "Audio" + number;
        file = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        // Resolves the manager by name; for example, Audio335372 gives
        // lanlabex.psalms.app.Audio335372_PlaylistManager. A class that is not there fails setUp
        // with ClassNotFoundException.
        manager = Class.forName(X + screen + "_PlaylistManager").asSubclass(Service.class);
        // Serves the asset audio folder at the host named in resources, which is where an EXPAND
        // fetches the M3U behind a playlist entry.
        server = MediaServer.start(app.getString(R.string.media_host), new File("src/main/assets/audio"));
        IntentFilter filter = new IntentFilter();
        // Listens for the manager's five outcomes; send later picks one of them by comparing the
        // exact action string.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(X + screen + ".PlaylistManager.broadcast." + action);
        }
        // A broadcast's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category through; broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The service is only created here, and each test delivers its own commands through send.
        service = Robolectric.buildService(manager).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /** The screen's intent to its manager. */
    private Intent intent(String action) {
        // Every request names the same per-screen file in its FILENAME extra, and SAVE writes that
        // file while LOAD reads it.
        return new Intent(X + screen + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(X + "PlaylistManager.extra.FILENAME", file);
    }

    /** Starts the intents as the system would and waits for a broadcast of this action. */
    private Intent send(String action, Intent... intents) throws Exception {
        for (Intent intent : intents) {
            // Robolectric only records these starts. The loop below pops each recorded start and
            // delivers it to the one controller with a new start id.
            app.startService(intent);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(started).startCommand(0, ++startId);
        }
        // Twenty seconds of wall-clock time, because the manager's work need not finish on the
        // main thread.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs posted main-thread work, which is where broadcasts reach the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : heard) {
                if ((X + screen + ".PlaylistManager.broadcast." + action).equals(intent.getAction())) {
                    // Removing the match keeps it from answering a later wait for the same action,
                    // and returning at once means the list is not touched again during the
                    // iteration.
                    heard.remove(intent);
                    return intent;
                }
            }
            // Fails once the deadline passes without the broadcast; otherwise the loop sleeps
            // briefly and idles again.
            assertTrue("no " + action + " broadcast", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(X + "PlaylistManager.extra." + name);
    }

    /** The manager's static current playlist, through its getter or setter. */
    private Playlist current(Playlist set) throws Exception {
        // Checks the declared methods in reflection order. With set null, the first static
        // no-argument method returning Playlist is read. Otherwise, the first static method taking
        // only one Playlist is called with set.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Playlist.class
                    && method.getParameterCount() == 0 && set == null) {
                // setAccessible also lets a private accessor be reached.
                method.setAccessible(true);
                return (Playlist) method.invoke(null);
            }
            if (Modifier.isStatic(method.getModifiers()) && set != null
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, set);
                return set;
            }
        }
        // Reached when no declared method has the shape the request needs.
        throw new AssertionError("no current playlist accessor");
    }

    private int array(String name) {
        // For example, Audio335374 with files gives Audio335374_track_files. A name that does not
        // exist gives 0 instead of failing here.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    /** The screen's EXPAND: the manager builds from the screen's four track arrays. */
    private Intent expand() {
        return intent("EXPAND")
                .putExtra(X + "PlaylistManager.extra.FILES_RES_ID", array("files"))
                .putExtra(X + "PlaylistManager.extra.TITLES_RES_ID", array("titles"))
                .putExtra(X + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(X + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"));
    }

    /** The playlist the screen hands over before EXPAND: id, modes and owner, no tracks. */
    private Playlist screenPlaylist() {
        // This builder takes only the context, so the id and the shuffle mode are set on its
        // fields before build.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    /**
     * Collects the uri at each index in turn, so comparing the lists checks both content and
     * order.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void expandAndSaveGivesThePlaylistThatLoadReadsBack() throws Exception {
        // Seeds the manager with the screen's trackless playlist, which the EXPAND then fills from
        // the track arrays.
        current(screenPlaylist());
        // With this extra, a single EXPAND leads to both the EXPANDED and the SAVED broadcast, so
        // the second send starts nothing and only waits.
        Intent expand = expand().putExtra(X + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        assertEquals(screen + "/playlist", extra(send("PLAYLIST_EXPANDED", expand), "PLAYLIST_ID"));
        assertEquals(file, extra(send("PLAYLIST_SAVED"), "FILENAME"));

        // One track per entry; a "playlist" entry gives the tracks of the host's M3U.
        List<String> expected = new ArrayList<>();
        String[] files = app.getResources().getStringArray(array("files"));
        String[] types = app.getResources().getStringArray(array("types"));
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                // These three tracks, in this order, are what the served M3U is expected to list.
                for (String name : new String[] {"psalm_1.ogg", "psalm_100.ogg", "psalm_23.ogg"}) {
                    expected.add(app.getString(R.string.media_host) + "/media/" + name);
                }
            } else {
                expected.add(files[i]);
            }
        }
        // Read after SAVED, the current playlist is the expanded one.
        Playlist expanded = current(null);
        assertEquals(expected, uris(expanded));

        assertEquals(file, extra(send("PLAYLIST_LOADED", intent("LOAD")), "FILENAME"));
        Playlist loaded = current(null);
        // LOAD has to build a new object rather than hand back the same one, yet with a matching
        // id and the same track order.
        assertTrue(loaded != expanded && loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals(expanded.getItem(0).title, loaded.getItem(0).title);
    }

    @Test
    public void loadIsFreshThenStaleAndNotFoundWithoutAFile() throws Exception {
        // This builder takes the id and title directly, so a playlist can be saved without an
        // EXPAND first.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist", "Psalms");
        // current returns the playlist it sets, so saved is the object the manager now holds.
        Playlist saved = current(builder.addTracks(new String[] {"audio/psalm_1.ogg"}, new String[] {"Psalm 1"},
                new String[] {"Blessed"}, new String[] {"asset"}).build());
        assertEquals(file, extra(send("PLAYLIST_SAVED", intent("SAVE")), "FILENAME"));

        send("PLAYLIST_LOADED", intent("LOAD"));
        Playlist loaded = current(null);
        // The loaded copy is a new object with the same id and order, and the title checked next
        // shows that saved fields come back too.
        assertTrue(loaded != saved && loaded.matches(saved) && loaded.hasSameOrder(saved));
        assertEquals("Psalms", loaded.title);

        // Sleeping 5 ms makes the file older than the 1 ms maximum age on the next LOAD, which
        // must therefore report STALE instead of loading.
        Thread.sleep(5);
        Intent stale = intent("LOAD").putExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", extra(send("PLAYLIST_NOT_LOADED", stale), "STATUS"));

        // Removes the app-private file that SAVE wrote, so the next LOAD finds nothing to read.
        app.deleteFile(file);
        assertEquals("NOT_FOUND", extra(send("PLAYLIST_NOT_LOADED", intent("LOAD")), "STATUS"));
    }

    @Test
    public void cancelEndsTheExpandItArrivesDuring() throws Exception {
        current(screenPlaylist());
        // The worker is found by its thread name and must be alive; it exists because setUp
        // created the service.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + screen + "_PlaylistManager]")
                    && looper.getThread().isAlive()) {
                worker = looper;
            }
        }
        assertNotNull(worker);
        // The EXPAND waits on the worker thread while the CANCEL comes in on the main thread.
        CountDownLatch cancelSent = new CountDownLatch(1);
        // This task blocks the worker until the CANCEL has been started, so the EXPAND queued
        // behind it cannot begin before the cancel is in.
        new Handler(worker).post(() -> {
            try {
                cancelSent.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        app.startService(expand());
        // Each start is delivered at once. This queues the EXPAND behind the blocking task and
        // handles the CANCEL while the worker is still held.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        app.startService(intent("CANCEL"));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        CountDownLatch expandDone = new CountDownLatch(1);
        // Posted after the EXPAND, this task runs only once the EXPAND is done, because a looper
        // runs its messages in order.
        new Handler(worker).post(expandDone::countDown);
        // Releases the worker, and the EXPAND now runs into the cancellation.
        cancelSent.countDown();
        Intent error = send("ERROR");
        assertEquals("CANCELLED_EXPANDING", extra(error, "STATUS"));
        assertEquals(screen + "/playlist", extra(error, "PLAYLIST_ID"));
        // The cancellation is the one report: no second error follows it.
        expandDone.await();
        // Delivers anything the finished EXPAND broadcast, so an empty heard means the ERROR
        // already taken was the only report.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }
}
