/*
 * Runs every job of each listed screen through ScreenHarness, so each test begins with the screen
 * open and its cache loaded. Tests act through taps, clicks, menu options and context picks, and
 * then check the player, the cache or the views. Time passes only through the harness's await and
 * pass, which move the looper clock and deliver started services. Context picks choose by group
 * number, and the screen decides what each group does. Two tests go further and tear down the
 * screen and the services, to show what lasts past a restart or a new start of the app.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Each screen's jobs, through the screen as the app opens it. A screen joins by one line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenHarness {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry's single value is the screen's simple class name, which the constructor keeps
        // and every resource lookup prefixes.
        return only(new Object[][] {
                {"Audio335372"},
                {"Audio335374"},
                {"Audio335383"},
                {"Audio335384"},
                {"Audio335388"},
                {"Audio335390"},
                {"Audio335393"},
                {"Audio335397"},
                {"Audio335416"},
                {"Audio335400"},
                {"Audio335404"},
                {"Audio335413"},
                {"Audio335414"},
                {"Audio335417"},
                {"Audio335375"},
                {"Audio335382"},
                {"Audio335420"},
                {"Audio335406"},
                {"Audio335380"},
                {"Audio335391"},
                {"Audio335386"},
                {"Audio335418"},
                {"Audio335408"},
                {"Audio335377"},
                {"Audio335415"},
                {"Audio335421"},
                {"Audio335402"},
                {"Audio335419"},
                {"Audio335399"},
                {"Audio335410"},
        });
    }

    public ScreenJobsTest(String name) {
        super(name);
    }

    @Test
    public void opensFromTheLauncherWithItsRows() {
        // The title and the first row come from the screen's own resources, found by name prefix.
        assertEquals(app.getString(res("string", "_activity_title")), screen.getTitle());
        assertEquals(app.getResources().getStringArray(res("array", "_track_titles"))[0], text(rowView(0), R.id.row_title));
        assertEquals(item(0).description, text(rowView(0), R.id.row_description));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void playsByThePlayButtonAndByRowWithControlsFollowing() throws Exception {
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(item(0).title, text(R.id.track_title));
        // A row holding a different item object, so tapping it has to switch tracks.
        int other = row(item -> item != item(0));
        tap(other);
        assertEquals(other, player().getPlaylist().getCurrentIndex());
        assertEquals(item(other).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // LENGTH is what setUp makes every source report, so the bar's maximum and the total time
        // both follow from it.
        assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(TimeFormatter.format(LENGTH), text(R.id.time_total));
        // Two seconds of clock, shown as 0:02.
        pass(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausesResumesSeeksAndStops() throws Exception {
        // An asset row plays without needing the server.
        tap(row(AudioItem::isAsset));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.pause));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 3000 ms, which shows as
        // 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        pass(100);
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
        option(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        tap(0);
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals(item(0).title, text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void shuffleAndRepeatByMenuAndIndicatorsAreKeptAcrossARestart() throws Exception {
        // Modes set by menu have to survive the screen being destroyed and launched again, as the
        // checked items and the player both show.
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        restart();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Indicator clicks cycle the modes: shuffle goes off, and repeat goes from all to off and
        // then to the current track, each change showing a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        restart();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    /** Picks the row's track info and reads one field of the dialog it opens, then closes it. */
    private String info(int row, int field) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so each look is on a new screen.
        restart();
        pick(row, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(R.id.scrollview);
        // startsWith allows the dialog title to carry more after the track title.
        assertTrue(text(content, R.id.title_text).startsWith(item(row).title));
        assertEquals(item(row).description, text(content, R.id.description_text));
        String value = text(content, field);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        return value;
    }

    @Test
    public void showsTrackInfoForAssetsRemoteFilesAndLiveStreams() throws Exception {
        // The host's part: the tag reader is told the files' tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        // Each kind of row is checked on its own field: live streams on the listener line, assets
        // on the artist given for the asset source, and other tracks on the album registered for
        // their uri.
        for (int row = 0; row < adapter().getItemCount(); row++) {
            if (item(row).type.isLive()) {
                // The expected text is the formatted resource string filled with the server's
                // MAX_LISTENERS.
                assertTrue(info(row, R.id.shoutcast_text).contains(app.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS)));
            } else if (item(row).isAsset()) {
                assertEquals("Reader", info(row, R.id.artist_text));
            } else {
                // Remote files are read by uri with empty headers, so the metadata is registered
                // under that exact source before the dialog opens.
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(row).uri, Collections.<String, String>emptyMap()),
                        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
                assertEquals("Psalms", info(row, R.id.album_text));
            }
        }
    }

    @Test
    public void setsARingtoneNotificationAndAlarmThroughThePermissionFlow() throws Exception {
        // The host's part: the app may not yet write settings nor storage.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With writing settings errored, the screen has to send the user to the settings page
        // before it can set a ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        int asset = row(AudioItem::isAsset);
        pick(asset, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is allowed before the result comes back; the screen then asks for runtime
        // permissions, and granting them lets it write.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Each pick sets one default kind, seen when the system's setting for that kind is no
        // longer null.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        pick(asset, 2);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        pick(asset, 3);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesThePlayingTrackAndARow() throws Exception {
        int asset = row(AudioItem::isAsset);
        int remote = row(REMOTE);
        tap(asset);
        option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, item(asset).title), shared());
        pick(remote, 4);
        String text = shared();
        assertTrue(text.contains(item(remote).title) && text.endsWith(" " + item(remote).uri));
    }

    @Test
    public void downloadsWithAndWithoutAutoplayCancelsAndDeletes() throws Exception {
        int remote = row(REMOTE);
        String uri = item(remote).uri;
        // Slowing the server keeps the download in progress long enough for the cancel to reach
        // it.
        server.throttleMedia(1000);
        pick(remote, 12);
        await(() -> cache().getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        pick(remote, 13);
        await(() -> cache().getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves the track not downloaded.
        assertFalse(cache().getItem(uri).downloaded);

        // Unthrottled, the next download runs to the end.
        server.throttleMedia(0);
        pick(remote, 12);
        await(() -> cache().getItem(uri).downloaded);
        String path = cache().getPath(uri);
        assertTrue(new File(path).exists());
        // This download alone leaves the player idle.
        assertFalse(player().isPlaying());
        assertEquals(app.getString(R.string.track_cache_downloaded), text(rowView(remote), R.id.row_state));
        pick(remote, 19);
        await(() -> !cache().getItem(uri).downloaded);
        // Deleting removes both the cache's downloaded flag and the file at its path.
        assertFalse(new File(path).exists());

        // This pick downloads the track and then plays it: the player ends on that row, plays from
        // the copy instead of streaming, and the track counts as downloaded.
        pick(remote, 11);
        // The first pass moves the clock by 100 ms before waiting.
        await(100, () -> player().isPlaying());
        assertEquals(remote, player().getPlaylist().getCurrentIndex());
        assertFalse(player().isStreaming());
        assertTrue(cache().getItem(uri).downloaded);
    }

    /** The app starts anew with its files kept: the screen and the services go and come back. */
    private void startAnew() throws Exception {
        controller.pause().stop().destroy();
        // A new process: the player's static state is gone.
        clearPlayer();
        // Every service is destroyed and the map cleared, so startServices creates new instances
        // while the files on disk stay.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        pass(100);
        // Reset before the new cache loads, so the wait below needs a fresh LOADED broadcast.
        cacheLoaded = false;
        startServices();
        launch();
        await(() -> cacheLoaded);
    }

    @Test
    public void aDownloadShowsAndPlaysFromItsCopyAfterTheAppStartsAnew() throws Exception {
        int remote = row(REMOTE);
        String uri = item(remote).uri;
        pick(remote, 12);
        await(() -> cache().getItem(uri).downloaded);
        startAnew();
        // With the server stopped, the row state and playback can only come from the saved copy.
        server.stop();
        assertEquals(app.getString(R.string.track_cache_downloaded), text(rowView(remote), R.id.row_state));
        pick(remote, 14);
        await(100, () -> player().isPlaying());
        assertFalse(player().isStreaming());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndStartsOver() throws Exception {
        int asset = row(AudioItem::isAsset);
        pick(asset, 15);
        assertTrue(player().isPlaying());
        // Two seconds are played before pausing, and resuming keeps the position at 0:02.
        pass(2000);
        pick(asset, 16);
        assertTrue(player().isPaused());
        pick(asset, 15);
        assertTrue(player().isPlaying());
        assertEquals("0:02", text(R.id.time_current));
        pick(asset, 18);
        // The position goes back to zero, and the seek bar with it.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        pick(asset, 17);
        assertTrue(player().isStopped());
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        // The home option acts as Up and has to start the launcher and finish the screen.
        option(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenLeftBeforeItsServicesConnectLetsThemGoAndBindsAgain() {
        // Baseline of the connections held by the screen that is already open.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // A second screen is only created and started, and that alone binds both services, adding
        // two connections.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create().start();
        assertEquals(bound + 2, shadowOf(app).getBoundServiceConnections().size());
        // Stopping lets both connections go, and starting again binds both anew.
        early.stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        early.start();
        assertEquals(bound + 2, shadowOf(app).getBoundServiceConnections().size());
        // Destroyed, so the extra screen leaves nothing bound behind.
        early.stop().destroy();
    }
}
