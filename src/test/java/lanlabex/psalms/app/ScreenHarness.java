/*
 * Base for screen tests. For one named screen, setUp starts the local media server and sets the
 * platform's storage state, media lengths and asset reads. It then creates the cache and player
 * services and wires binding to them, opens the screen through the launcher list, and waits for
 * the cache's LOADED broadcast. Services live in the running map keyed by class name, so every
 * bind and every started command reaches the same instance. await pumps the app: it hands started
 * intents to those services and idles the main looper until a condition holds, and the tap, click,
 * option and pick helpers call it after acting.
 */
package lanlabex.psalms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app as a screen's tests meet it: the launcher lists the screen and a tap starts it; the
 * services it binds and starts run for real, beside the media host's stand-in.
 */
public abstract class ScreenHarness {

    /**
     * Length in ms that every media source reports, so tests can check the seek bar and the total
     * time against it.
     */
    protected static final int LENGTH = 5000;
    /**
     * The two services reached by binding; the cache is second in the list and is set up first in
     * startServices.
     */
    protected static final List<String> BOUND = Arrays.asList(AudioService.class.getName(), AudioCacheService.class.getName());
    /**
     * Tracks that can be downloaded and are not live, the kind the download tests need.
     */
    protected static final Predicate<AudioItem> REMOTE = item -> item.isDownloadable() && !item.type.isLive();
    protected final String name;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers by class name, created when first needed by service and kept until
     * startAnew or a new test.
     */
    protected final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    protected MediaServer server;
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    /**
     * Start ids count up across every command the harness delivers.
     */
    protected int startId;
    /**
     * Set by the LOADED receiver; it is reset before waiting again after a restart of the
     * services.
     */
    protected boolean cacheLoaded;

    /** The screens of the list, or only those that -Dscreens names (comma-separated). */
    protected static Collection<Object[]> only(Object[][] screens) {
        // For example, -Dscreens=Audio335372,Audio335374 keeps those two screens, and an unset or
        // empty property keeps all of them. Names must match exactly.
        String wanted = System.getProperty("screens", "");
        List<Object[]> kept = new ArrayList<>();
        for (Object[] screen : screens) {
            if (wanted.isEmpty() || Arrays.asList(wanted.split(",")).contains(screen[0])) {
                kept.add(screen);
            }
        }
        return kept;
    }

    protected ScreenHarness(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(app.getString(R.string.media_host), new File("src/main/assets/audio"));
        // The host's part: mounted storage, each source's length, one name for the asset files
        // the tag reader opens, and binding that reaches the services.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports LENGTH, and the second argument is the preparation delay in ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 10));
        // Every file descriptor becomes the one data source named asset, so metadata added under
        // that name answers for any asset that is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Runs before launch, so the screen's binds find the binders already mapped.
        startServices();
        IntentFilter loaded = new IntentFilter("lanlabex.psalms.app.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheLoaded = true;
            }
        }, loaded, Context.RECEIVER_NOT_EXPORTED);
        // The receiver is registered before launch, so a LOADED sent while the screen opens is not
        // missed.
        launch();
        // The screen's cache file is loaded before anything is queued in it.
        await(() -> cacheLoaded);
    }

    @After
    public void tearDown() throws Exception {
        // The next test starts without the player's static state.
        clearPlayer();
        server.stop();
    }

    /** Empties the player's static state, its playlist and its copies' paths, as a new process has it. */
    protected void clearPlayer() throws Exception {
        // setPlaylist(null) drops the playlist, and the cachedPaths map, a static field reached by
        // reflection, is emptied in place.
        player().setPlaylist(null);
        Field paths = AudioService.class.getDeclaredField("cachedPaths");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Creates the bound services, the cache first, since the player binds it too. */
    protected void startServices() throws Exception {
        // The cache is mapped for a bind with no action and for one with the START action, and
        // both get the binder of the single cache instance.
        for (String action : new String[] {null, "lanlabex.psalms.app.AudioCache.action.START"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), service(BOUND.get(1)).onBind(null));
        }
        // The player is mapped by component alone, and its binder comes from the player instance
        // in running.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(BOUND.get(0)).onBind(null));
    }

    protected Service service(String className) throws Exception {
        if (!running.containsKey(className)) {
            // create runs the service's onCreate once, and later calls return the same
            // controller's service.
            running.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
        }
        return running.get(className).get();
    }

    /** Runs the started services and the main looper: ms of clock time, then until done holds. */
    protected void await(long ms, BooleanSupplier done) throws Exception {
        // A twenty-second wall-clock limit on the whole wait.
        long end = System.currentTimeMillis() + 20000;
        // Only the first pass moves the clock by ms; later passes idle without moving time until
        // done holds.
        for (long step = ms; ; step = 0) {
            // Two rounds per pass, so intents started while the looper ran are delivered, and
            // their posted work runs, in the same pass.
            for (int round = 0; round < 2; round++) {
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    // Robolectric lists the bind intents (no action or START) of the bound services too.
                    String action = intent.getAction() != null ? intent.getAction() : "";
                    // Bind intents of the bound services are skipped because startServices wires
                    // binding. Any other start creates its service if needed and gets a command.
                    if (!(BOUND.contains(intent.getComponent().getClassName()) && (action.isEmpty() || action.endsWith(".START")))) {
                        service(intent.getComponent().getClassName());
                        running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                    }
                }
                // idleFor moves the looper's clock and runs the tasks due within it; for example,
                // pass(2000) lets two seconds of playback elapse.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(round == 0 ? step : 0));
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected void await(BooleanSupplier done) throws Exception {
        // Waits without moving the clock.
        await(0, done);
    }

    protected void pass(long ms) throws Exception {
        // Moves the clock by ms and delivers pending work, with nothing to wait for.
        await(ms, () -> true);
    }

    /** Opens the screen from the launcher, as a tap on its row does. */
    protected void launch() throws Exception {
        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(android.R.id.list);
        // The screen's row is its position in the launcher's class list, and the label at that row
        // must be the screen's title.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(app.getPackageName() + "." + name);
        assertEquals(app.getString(res("string", "_activity_title")), list.getAdapter().getItem(row));
        // The click starts the screen through the launcher; Robolectric only records that start,
        // so the screen is built from the recorded intent.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf((Activity) list.getContext()).getNextStartedActivityForResult();
        Intent started = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        // Built from the launcher's intent and taken through setup to a resumed screen.
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        screen = controller.get();
        // Returns once the list shows rows.
        await(() -> adapter() != null && adapter().getItemCount() > 0);
    }

    protected void restart() throws Exception {
        // The screen is taken all the way to destroy, so it unbinds before a new one is launched
        // from the launcher.
        controller.pause().stop().destroy();
        launch();
    }

    protected int res(String type, String suffix) {
        // Screen-prefixed resource id; for example, _activity_title gives
        // Audio335372_activity_title, and a missing name gives 0.
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    protected PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    protected AudioItem item(int row) {
        return adapter().getItem(row);
    }

    /** The first row whose track fits. */
    protected int row(Predicate<AudioItem> fits) {
        // Scans rows in adapter order, so the lowest fitting row wins.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (fits.test(item(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    protected View rowView(int row) {
        shadowOf(Looper.getMainLooper()).idle();
        // The row is scrolled to, and a redraw asked for by the cache or the player laid out, now.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Measures the list exactly at its current size, then lays it out, so the rows scrolled
        // into view are bound now.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    protected AudioService player() {
        // Available only after startServices has put the player in running.
        return (AudioService) running.get(AudioService.class.getName()).get();
    }

    protected AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void tap(int row) throws Exception {
        // Each action is followed by 100 ms of clock, so the services and the screen can react.
        rowView(row).performClick();
        pass(100);
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pass(100);
    }

    protected void option(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        pass(100);
    }

    /** The options menu as the screen builds and prepares it. */
    protected Menu options() {
        // Built fresh on each call from the screen's own callbacks, so the checked items reflect
        // the modes the screen holds now.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks its context-menu item of that group. */
    protected void pick(int row, int group) throws Exception {
        // The platform's context menu builder is hidden, so it is loaded by name.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        rowView(row).createContextMenu(menu);
        // The first item in the group is chosen; its id does not matter.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // onContextItemSelected has to report the item as handled.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                pass(100);
                return;
            }
        }
        fail("row " + row + " offers no item of group " + group);
    }

    protected String shared() {
        // Takes the next recorded activity start, which has to be a share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

}
