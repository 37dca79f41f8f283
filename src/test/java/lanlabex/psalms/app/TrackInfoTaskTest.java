/*
 * Tests the background tasks behind the track info dialog. StreamInfoTask runs against the local
 * media server's status page and against no server at all, the asset and remote tag tasks run
 * against tags handed to Robolectric's metadata retriever, and TimeFormatter's output is checked.
 * Every callback appends to the one heard list in arrival order. run() waits for a task's
 * background work, then idles the main looper so the main-thread callback has fired before the
 * assertions read the list.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The track info dialog's fetches: a stream's status page and the tags of asset and remote files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String host = ctx.getString(R.string.media_host);
    private final List<Object> heard = new ArrayList<>();

    /**
     * Errors are recorded as "url code" strings and metadata as the object itself, so the tests
     * can check both order and kind.
     */
    private final StreamInfoTask.DownloadCallback streamCallback = new StreamInfoTask.DownloadCallback() {
        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            heard.add(metadata);
        }
    };

    /**
     * get() blocks until the background work is done; the result callback is posted to the main
     * looper, hence the idle.
     */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        // The server runs only within this test; the unreachable case relies on no server
        // listening.
        MediaServer server = MediaServer.start(host, new File("src/main/assets/audio"));
        try {
            run(new StreamInfoTask(streamCallback).execute(host + "/stream"));
        } finally {
            server.stop();
        }
        // The expected values come from MediaServer's own constants, so they follow whatever the
        // server reports.
        TrackMetadata status = (TrackMetadata) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals(1, status.status);
        assertEquals(MediaServer.MAX_LISTENERS, status.maxListeners);
        assertEquals(MediaServer.BITRATE, status.bitrate);
        assertEquals(0, status.currentListeners);
        assertEquals("", status.getSongTitle());
    }

    @Test
    public void unreachableStatusPageIsReportedThenEmptyMetadata() throws Exception {
        // With no server started, the request fails: the callback gets the URL with code -1, then
        // the empty metadata.
        run(new StreamInfoTask(streamCallback).execute(host + "/stream"));
        assertEquals(host + "/stream -1", heard.get(0));
        // assertSame requires the task to pass the shared TrackMetadata.empty() instance itself,
        // not an equal copy.
        assertSame(TrackMetadata.empty(), heard.get(1));
    }

    @Test
    public void tagTasksDeliverTheRetrieversTags() throws Exception {
        // The host's part: the retriever is told the files' tags.
        AssetFileDescriptor file = ctx.getAssets().openFd("audio/psalm_1.ogg");
        // The key is built from the same descriptor, offset and length the asset task is given, so
        // the retriever's lookup matches these tags.
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Psalm 1");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        String url = host + "/media/psalm_23.ogg";
        // Remote sources are keyed by URL with an empty header map; only the artist is registered,
        // so title and album come back null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cantor");
        // Setting this URL as the source throws, which exercises the task's failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host + "/media/gone.ogg",
                Collections.<String, String>emptyMap()), new IllegalArgumentException("no such file"));
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                heard.add(info);
            }
        };

        // Each task is run and drained in turn, so heard holds asset, remote, then failed remote,
        // in that order.
        run(new AssetInfoTask(listener).execute(file));
        run(new RemoteInfoTask(listener).execute(url));
        run(new RemoteInfoTask(listener).execute(host + "/media/gone.ogg"));

        TrackInfo tags = (TrackInfo) heard.get(0);
        assertEquals("Psalm 1|Reader|Psalms|2024", tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year);
        tags = (TrackInfo) heard.get(1);
        assertEquals("null|Cantor|null", tags.title + "|" + tags.artist + "|" + tags.album);
        // A source that throws yields a null TrackInfo instead of an exception.
        assertNull(heard.get(2));
    }

    @Test
    public void timesReadAsMinutesAndSecondsAndHoursFromAnHour() {
        // Input is in milliseconds, and partial seconds are dropped: 65999 ms is 65 s, giving
        // "1:05". Below an hour, minutes are not padded and no hours field appears; 3723000 ms is
        // 1 h 2 min 3 s, giving "1:02:03".
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
