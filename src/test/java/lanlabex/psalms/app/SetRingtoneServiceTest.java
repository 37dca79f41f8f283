/*
 * Tests the ringtone service by starting it with an intent that carries a playlist item, the
 * playlist's folder and a ringtone type, then reading which result broadcast came back. setUp
 * registers a receiver for both result actions, which appends each action's last dotted segment to
 * the shared results list, and builds the playlist from resource arrays. set() runs the service
 * once, drains the main looper so the broadcast arrives, and takes the oldest result. Successful
 * cases compare the bytes behind the system's default sound URI with the source file's bytes.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started with the intent a screen sends, answered by the broadcasts it hears. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order and emptied from the front by set(); if a run sends
     * no broadcast, set()'s remove(0) throws IndexOutOfBoundsException.
     */
    private final List<String> results = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("lanlabex.psalms.app.SetRingtoneService.RINGTONE_SET");
        filter.addAction("lanlabex.psalms.app.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last '.', so "...SetRingtoneService.RINGTONE_SET"
                // becomes "RINGTONE_SET", the form the tests compare against.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Audio335372: asset, remote, asset, stream.
        playlist = new Playlist.PlaylistBuilder(ctx).withResources(ctx, R.array.Audio335372_track_files,
                R.array.Audio335372_track_titles, R.array.Audio335372_track_descriptions, R.array.Audio335372_track_types).build();
    }

    /**
     * Runs the service for playlist item index with the given RingtoneManager type and returns
     * "RINGTONE_SET" or "ERROR".
     */
    private String set(int index, int type) {
        Intent intent = new Intent(ctx, SetRingtoneService.class);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("lanlabex.psalms.app.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent calls the service's handler directly on this thread, so its work is
        // finished when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The broadcast is delivered through the main looper; without idling it, results would
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        return results.remove(0);
    }

    /**
     * Closes the stream it is given, including streams opened by the caller, and returns all of
     * its bytes.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        // Item 2's URI is opened directly as an asset path, so its bytes are the expected ringtone
        // content.
        byte[] track = read(ctx.getAssets().open(playlist.getUri(2)));
        // The same track is set once for each type, and each pass checks that type's default URI.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals("RINGTONE_SET", set(2, type));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
            assertArrayEquals(track, read(ctx.getContentResolver().openInputStream(sound)));
        }
        // A remote file is fetched from the media host.
        MediaServer server = MediaServer.start(ctx.getString(R.string.media_host), new File("src/main/assets/audio"));
        try {
            assertEquals("RINGTONE_SET", set(1, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
        // The expected bytes come from the asset under "audio/" named by the last segment of the
        // remote URI.
        assertArrayEquals(read(ctx.getAssets().open("audio/" + Uri.parse(playlist.getUri(1)).getLastPathSegment())),
                read(ctx.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void aLiveStreamOrAMissingFileIsAnError() {
        assertEquals("ERROR", set(3, RingtoneManager.TYPE_RINGTONE));
        // Changes the folder that set() sends, so item 0 is looked for in a folder that does not
        // exist.
        playlist.folder = "missing";
        assertEquals("ERROR", set(0, RingtoneManager.TYPE_ALARM));
        // A null default alarm URI shows that the failed run stored nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
    }
}
