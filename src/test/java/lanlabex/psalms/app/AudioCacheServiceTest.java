/*
 * Drives the audio cache end to end under Robolectric: each test queues action intents for
 * AudioCacheService through send, and await hands every queued started-service intent to one
 * ServiceController per class, then idles the main looper, until a condition over the recorded
 * broadcasts holds. The receiver registered in setUp appends every cache and saver broadcast to
 * heard in arrival order, and the helpers read back either the first matching broadcast or the
 * last reported status. A MediaServer over the asset audio folder acts as the media host for each
 * test and is stopped afterwards.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as a screen uses it: AudioCacheService's intents in, its broadcasts out. The
 * services it starts are run here as the system would run them, one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name used here: send("DOWNLOAD", "FROM_URI",
     * key) builds action X + "AudioCache.action.DOWNLOAD" and extra X + "extra.FROM_URI".
     */
    private static final String X = "lanlabex.psalms.app.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a later intent for the same class reaches the existing instance;
     * removing an entry makes the next intent for that class create a new one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Grows for the whole test unless cleared, so the helpers below scan every broadcast heard so
     * far, not only the latest ones.
     */
    private final List<Intent> heard = new ArrayList<>();
    private MediaServer server;
    private String host;
    /**
     * Pre-incremented at each startCommand, so the first start id is 1 and no two are equal.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Cache keys in the tests are this host followed by "/media/" and a file name.
        host = app.getString(R.string.media_host);
        server = MediaServer.start(host, new File("src/main/assets/audio"));
        // The host's part: the device's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Accepts the saver's SAVED broadcast plus the five cache broadcasts built in the loop
        // below.
        IntentFilter filter = new IntentFilter(X + "AudioCacheSaver.broadcast.SAVED");
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // Lets broadcasts sent with CATEGORY_DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver runs on the main looper, so heard only grows while await idles that looper.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Each test starts its own host in setUp, so it is stopped after every test.
        server.stop();
    }

    /**
     * The shadow application only records the started intent; nothing runs until await takes it
     * from the queue.
     */
    private void send(String action, String extra, String value) {
        app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value));
    }

    /** Runs the started services and the main looper until done holds, for at most 20 s. */
    private void await(BooleanSupplier done) throws Exception {
        // The deadline is checked before each round, so a condition that turns true during the
        // last round still passes.
        final long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains the queue fully, including intents that a service started while handling an
            // earlier one in this same loop.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    // First intent for a class: the service is built and created once, then
                    // reused.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Gives work on other threads time to progress before the main looper runs what they
            // posted, such as broadcasts.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first broadcast heard with this action whose extra has this value, or null. */
    private Intent heard(String action, String extra, String value) {
        // Returns the earliest match, so after a repeated action it still finds the first
        // broadcast.
        for (Intent intent : heard) {
            if ((X + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(X + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /** The last status the cache broadcast for key. */
    private String status(String key) {
        // Stays "NONE" when no STATUS_CHANGE for key was heard; each later match overwrites it, so
        // the most recent status wins.
        String status = "NONE";
        for (Intent intent : heard) {
            if ((X + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && key.equals(intent.getStringExtra(X + "extra.FILE"))) {
                status = intent.getStringExtra(X + "extra.STATUS");
            }
        }
        return status;
    }

    private AudioCacheService cache() {
        // Precondition: AudioCacheService has already been started through await, otherwise the
        // map has no entry for it.
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    private String[] cachedFiles() {
        return new File(cache().getCacheDirectory()).list();
    }

    @Test
    public void downloadEndsDownloadedWithTheFileAndIsThenServedFromTheCache() throws Exception {
        final String key = host + "/media/psalm_1.ogg";
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI", key) != null);
        assertEquals("DOWNLOADED", status(key));
        // The DOWNLOADED broadcast names the cache file in TO_PATH; its bytes must equal the asset
        // the host served.
        final String path = heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI", key).getStringExtra(X + "extra.TO_PATH");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/psalm_1.ogg").toPath()),
                Files.readAllBytes(new File(path).toPath()));

        // A second download of the same key must be answered from the cache: ALREADY_IN_CACHE and
        // status READY.
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> heard("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", key) != null);
        assertEquals("READY", status(key));
        // Nothing further was started for the repeated request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlOrMissingReplyEndsInErrorAndStoresNothing() throws Exception {
        // One reply is an HTML page and one a missing file; each must end in ERROR before the next
        // key is sent.
        for (String key : new String[] {host + "/page.html", host + "/media/missing.ogg"}) {
            send("DOWNLOAD", "FROM_URI", key);
            await(() -> "ERROR".equals(status(key)));
        }
        // Neither failed reply may leave a file in the cache directory.
        assertArrayEquals(new String[0], cachedFiles());
    }

    @Test
    public void unmountedStorageQueuesNoDownload() throws Exception {
        // Set before the first intent, so the service sees unmounted storage from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("DOWNLOAD", "FROM_URI", host + "/media/psalm_1.ogg");
        // Waits only until the service exists and has handled the intent; then nothing else may be
        // queued and no status reported.
        await(() -> running.containsKey(AudioCacheService.class.getName()));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("NONE", status(host + "/media/psalm_1.ogg"));
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        final String key = host + "/media/psalm_23.ogg";
        // Slows the host's media replies so the download is still running when the cancel is
        // issued.
        server.throttleMedia(1000);
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> "DOWNLOADING".equals(status(key)));
        // As a bound screen's cancel item does.
        cache().cancelDownload(key);
        // A cancelled download leaves no partial file behind.
        await(() -> "CANCELLED".equals(status(key)));
        assertArrayEquals(new String[0], cachedFiles());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEntryReady() throws Exception {
        final String key = host + "/media/psalm_100.ogg";
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> "DOWNLOADED".equals(status(key)));
        send("DELETE", "FROM_URI", key);
        await(() -> heard("AudioCache.broadcast.DELETED", "FROM_URI", key) != null);
        // The path from the DELETED broadcast must no longer exist, while the entry stays with
        // status READY.
        assertFalse(new File(heard("AudioCache.broadcast.DELETED", "FROM_URI", key).getStringExtra(X + "extra.TO_PATH")).exists());
        assertEquals("READY", status(key));
        assertFalse(cache().isDownloaded(key));
    }

    @Test
    public void savedCacheLoadsBackAfterTheServiceIsRestarted() throws Exception {
        final String file = "Audio335372_cache.dat";
        final String key = host + "/media/psalm_1.ogg";
        // Loads first and waits for LOADED before downloading into the loaded cache.
        send("LOAD_CACHE", "FILENAME", file);
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", file) != null);
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> "DOWNLOADED".equals(status(key)));
        // Kept to check that the reloaded entry points at the same file.
        final String path = cache().getPath(key);

        // Stopping the service saves its cache.
        running.remove(AudioCacheService.class.getName()).destroy();
        await(() -> heard("AudioCacheSaver.broadcast.SAVED", "FILENAME", file) != null);
        // Cleared so that the LOADED check below cannot be met by the broadcast from the first
        // load.
        heard.clear();
        send("LOAD_CACHE", "FILENAME", file);
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", file) != null);
        assertTrue(cache().getItem(key).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(key).state);
        assertEquals(path, cache().getPath(key));
    }

    @Test
    public void missingCacheFileLoadsAsEmpty() throws Exception {
        final String key = host + "/media/psalm_1.ogg";
        send("START", "FILENAME", "");
        await(() -> running.containsKey(AudioCacheService.class.getName()));
        // Puts a QUEUED entry in place so the load below is seen to replace it.
        cache().setStatus(key, CacheItem.CacheState.QUEUED);
        // A cache file name never saved in this test; loading it must leave the key absent, status
        // NONE and path "".
        send("LOAD_CACHE", "FILENAME", "Audio335374_cache.dat");
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", "Audio335374_cache.dat") != null);
        assertFalse(cache().contains(key));
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(key));
        assertEquals("", cache().getPath(key));
    }

    /** On a device the map crosses to the saver and back from the loader as a Parcel. */
    @Test
    public void mapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("k", "/a/k.ogg");
        map.setDownloaded("k", true);
        map.setProgressStatus("k", 42, CacheItem.CacheState.PAUSED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertNotNull(copy);
        assertEquals("/a/k.ogg", copy.getPath("k"));
        assertTrue(copy.isDownloaded("k"));
        assertEquals(CacheItem.CacheState.PAUSED, copy.getStatus("k"));
        assertEquals(42, copy.getItem("k").progress);
    }
}
