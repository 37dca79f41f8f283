package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The expand job of each screen whose playlist holds an expandable entry, through the screen as the
 * app opens it. A screen joins by one line in expandable().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandJobsTest extends ScreenHarness {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> expandable() {
        return only(new Object[][] {
                {"Audio335374"},
                {"Audio335397"},
                {"Audio335416"},
        });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public ExpandJobsTest(String name) {
        super(name);
    }

    /** The screen's tracks, with the host's M3U of the files of dir in place of the entry. */
    private List<String> expanded(File dir) {
        String[] files = app.getResources().getStringArray(res("array", "_track_files"));
        String[] types = app.getResources().getStringArray(res("array", "_track_types"));
        File[] media = dir.listFiles(File::isFile);
        Arrays.sort(media);
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                for (File file : media) {
                    uris.add(app.getString(R.string.media_host) + "/media/" + file.getName());
                }
            } else {
                uris.add(files[i]);
            }
        }
        return uris;
    }

    private List<String> rows() {
        List<String> uris = new ArrayList<>();
        for (int row = 0; row < adapter().getItemCount(); row++) {
            uris.add(item(row).uri);
        }
        return uris;
    }

    /** The tracks of the screen's saved playlist, or null while there is none to read. */
    private List<String> saved() {
        try {
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, name + "_playlist.json");
            Playlist playlist = loader.readPlaylist(app);
            List<String> uris = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                uris.add(playlist.getUri(i));
            }
            return uris;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean spinning(Menu menu) {
        return menu.findItem(R.id.refresh).getActionView() != null;
    }

    @Test
    public void expandsOnOpeningAndByRefreshWithItsSpinnerAndKeepsTheRowsWhenTheHostIsDown() throws Exception {
        List<String> first = expanded(new File("src/main/assets/audio"));
        await(() -> first.equals(saved()));
        assertEquals(first, rows());

        // The host lists another file now: the refresh spins while it expands the entry again.
        File media = folder.newFolder();
        Files.copy(new File("src/main/assets/audio/psalm_1.ogg").toPath(), new File(media, "psalm_150.ogg").toPath());
        server.stop();
        server = MediaServer.start(app.getString(R.string.media_host), media);
        // The options menu of the screen's tool bar.
        Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(menu));
        await(() -> !spinning(menu));
        List<String> second = expanded(media);
        assertEquals(second, rows());
        await(() -> second.equals(saved()));

        // While the host doesn't answer, a refresh stops its spinner and leaves the rows.
        server.stop();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(menu));
        await(() -> !spinning(menu));
        assertEquals(second, rows());

        // Opened again, the screen shows its saved playlist.
        restart();
        assertEquals(second, rows());
    }
}
