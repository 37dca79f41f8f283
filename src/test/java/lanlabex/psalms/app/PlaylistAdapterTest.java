/*
 * Builds a PlaylistAdapter on a plain activity's RecyclerView over a four-track playlist, with
 * AudioCacheService reachable by binding, then changes cache entries and the playlist's current
 * index and playback state and reads back row text and context menus. Taps go into a list through
 * the adapter's click callback, and the extra menu callback adds a group 6 "Info" item to every
 * menu. menu turns a row's context menu into a string of group ids, with titles for groups above
 * 10, so one assertion checks both which actions appear and their order.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A screen's track list: rows, taps, and the row's context menu as the cache and player stand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * The activity is taken through setup so the list it shows can be laid out.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView list = new RecyclerView(screen);

    private View row(int position) {
        // Runs pending layout first; a row that has not been laid out has no view holder.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        TextView view = row(position).findViewById(id);
        // A hidden text view reads as "", so a row without a state text compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The groups of the row's context menu, each with its title when it is one of the adapter's. */
    private String menu(int position) throws Exception {
        // The menu class is internal to the framework, so it is built by name through reflection.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Every item's id must be the row's position.
            assertEquals(position, menu.getItem(i).getItemId());
            int group = menu.getItem(i).getGroupId();
            // For example, group 6 then group 15 titled "Play" give "6;15 Play;".
            groups.append(group).append(group > 10 ? " " + menu.getItem(i).getTitle() : "").append(';');
        }
        return groups.toString();
    }

    @Test
    public void rowsShowTracksAndOfferTheActionsThatFitTheirCacheAndPlayState() throws Exception {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        // The host's part: binding AudioCacheService reaches that service.
        shadowOf(screen.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(screen, AudioCacheService.class), new ComponentName(screen, AudioCacheService.class),
                new ServiceBinder<>(cache));
        // Screen 335372's tracks: asset, remote file, asset, live stream.
        Playlist playlist = new Playlist.PlaylistBuilder(screen).withResources(screen, R.array.Audio335372_track_files,
                R.array.Audio335372_track_titles, R.array.Audio335372_track_descriptions,
                R.array.Audio335372_track_types).build();
        List<Integer> taps = new ArrayList<>();
        list.setLayoutManager(new LinearLayoutManager(screen));
        // The extra callback adds the item every menu starts with: group 6, id the row's position.
        list.setAdapter(new PlaylistAdapter(screen, taps::add, (menu, position) -> menu.add(6, position, 0, "Info"),
                playlist, R.layout.audio_list_row_audio335372));
        screen.setContentView(list);
        String remote = playlist.getUri(1);

        assertEquals(playlist.getItem(1).title, text(1, R.id.row_title));
        assertEquals(playlist.getItem(1).description, text(1, R.id.row_description));
        // Track 1 is the remote file; with no cache entry its state text is empty.
        assertEquals("", text(1, R.id.row_state));
        row(2).performClick();
        assertEquals(List.of(2), taps);
        assertEquals("6;15 Play;", menu(0));
        // Only the remote row offers Download and play (11) and Download (12) besides Play.
        assertEquals("6;11 Download and play;12 Download;15 Play;", menu(1));
        assertEquals("6;15 Play;", menu(3));

        cache.setStatus(remote, CacheItem.CacheState.QUEUED);
        // Rebinds the rows so the state text is redrawn; the menus below are read without this
        // call.
        list.getAdapter().notifyDataSetChanged();
        assertEquals("Queued for download", text(1, R.id.row_state));
        // A queued download replaces both download items with Cancel (13).
        assertEquals("6;13 Cancel the download;15 Play;", menu(1));

        cache.setDownloaded(remote, true);
        cache.setStatus(remote, CacheItem.CacheState.READY);
        // A downloaded, READY copy offers playing (14) and deleting (19) it, and no plain Play.
        assertEquals("6;14 Play the downloaded copy;19 Delete the downloaded copy;", menu(1));

        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        list.getAdapter().notifyDataSetChanged();
        assertEquals("Playing · Downloaded", text(1, R.id.row_state));
        // The current, playing row shows its state text and offers Pause, Stop and Start from the
        // beginning; row 3 is unaffected.
        assertEquals("6;16 Pause;17 Stop;18 Start from the beginning;", menu(1));
        assertEquals("6;15 Play;", menu(3));
        playlist.playbackState = AudioService.PlaybackState.Paused;
        // While paused, group 15 reads Resume instead of Play.
        assertEquals("6;15 Resume;17 Stop;18 Start from the beginning;", menu(1));

        playlist.setCurrentIndex(3);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // The live stream row, when playing, offers Pause and Stop but not Start from the
        // beginning, and row 1 returns to its downloaded-copy actions.
        assertEquals("6;16 Pause;17 Stop;", menu(3));
        assertEquals("6;14 Play the downloaded copy;19 Delete the downloaded copy;", menu(1));
    }
}
