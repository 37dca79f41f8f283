/*
 * Drives the app by hand inside Robolectric. start() brings up the local media server, gives the
 * shadow media player a duration for each source, and hands real service binders to bindService.
 * These are all in place before any activity is built, so binds made during setup find a binder.
 * It then builds the launcher and, if a screen is named, clicks that screen's list row and builds
 * the started activity. idle() then runs started services and the main looper until things settle,
 * after which print() dumps the view tree and writePng() renders it. The server is stopped in
 * finally, whatever fails.
 */
package lanlabex.psalms.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app in Robolectric, its host here. It launches the launcher from the
 * manifest, opens the screen that -Dscreen names (when given), prints what the window shows and
 * writes a PNG of it to target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaServer server = MediaServer.start(
                RuntimeEnvironment.getApplication().getString(R.string.media_host),
                new File("src/main/assets/audio"));
        try {
            // The host's part: Robolectric's media player is told each source's duration.
            ShadowMediaPlayer.setMediaInfoProvider(StartApp::mediaInfo);
            // And a screen's binds reach the services, which Robolectric does not create itself.
            Application application = RuntimeEnvironment.getApplication();
            // Binds to the AudioService component now reach the binder from this one set-up
            // service instance.
            shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioService.class),
                    Robolectric.setupService(AudioService.class).onBind(null));
            // A single AudioCacheService instance backs both intent registrations below, so every
            // bind shares its state.
            IBinder cache = Robolectric.setupService(AudioCacheService.class).onBind(null);
            // The registration is keyed by the intent, so each action a bind may carry (none, or
            // START) needs its own entry.
            for (String action : new String[] {null, "lanlabex.psalms.app.AudioCache.action.START"}) {
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, application, AudioCacheService.class),
                        new ComponentName(application, AudioCacheService.class), cache);
            }
            // The manifest's launch intent is passed to the HomeActivity build, so the activity
            // receives it as getIntent().
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity app = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
            // With no -Dscreen, the empty default keeps the launcher as the shown screen.
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                app = open((HomeActivity) app, screen);
            }
            // Lets started services and posted work finish before the window is read.
            idle();
            System.out.println("== " + app.getClass().getSimpleName() + ": " + app.getTitle());
            print(app.getWindow().getDecorView(), "");
            writePng(app.getWindow().getDecorView(), new File("target/start.png"));
            System.out.println("== PNG: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Finds the first home_screen_classes entry ending in "." plus screen (so "Foo" matches any
     * "x.y.Foo"), clicks the list row at that position, and builds whatever activity the click
     * started. The click must start an activity, or next is null. With no matching entry, the home
     * activity is returned unchanged.
     */
    private static Activity open(HomeActivity home, String screen) {
        AbsListView list = home.findViewById(android.R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + screen)) {
                // A fresh row view from the adapter serves as the clicked view, and the position
                // doubles as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent next = shadowOf(home).getNextStartedActivity();
                try {
                    Class<? extends Activity> type =
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    return Robolectric.buildActivity(type, next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        System.out.println("== " + screen + " is not in the build; the launcher stays open");
        return home;
    }

    /**
     * Picks a duration in milliseconds from the source's string form. Anything containing "stream"
     * gets -1, psalm_23 gets 3000, psalm_100 gets 2500 and everything else 2000, each with a 10 ms
     * preparation delay. The stream check runs first, so a name containing both "stream" and
     * "psalm_23" still gets -1.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = source.toString();
        int duration = name.contains("stream") ? -1
                : name.contains("psalm_23") ? 3000 : name.contains("psalm_100") ? 2500 : 2000;
        return new ShadowMediaPlayer.MediaInfo(duration, 10);
    }

    /**
     * Runs the main looper and, the host's part too, the services the screen starts (its
     * PlaylistManager), until none has been started for a second.
     */
    private static void idle() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<? extends Service>> started = new HashMap<>();
        // Hard cap: the loop ends after 20 seconds even if services keep being started.
        long end = System.currentTimeMillis() + 20000;
        // Runs in 10 ms passes until one second goes by without a new service start, or until the
        // cap. If the last start happens at 3.2 s, the loop ends at about 4.2 s.
        for (long quiet = System.currentTimeMillis() + 1000; System.currentTimeMillis() < Math.min(quiet, end); Thread.sleep(10)) {
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                // A null action becomes "", so the bind check below skips it.
                String action = intent.getAction() != null ? intent.getAction() : "";
                // Robolectric lists the binds too, which reach the services set up above.
                if (!action.isEmpty() && !action.endsWith(".START")) {
                    String name = intent.getComponent().getClassName();
                    // Each service class is created once and then reused, so later commands reach
                    // the same instance and its state.
                    if (!started.containsKey(name)) {
                        started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                    }
                    // The start id passed is the number of distinct services created so far, not a
                    // count per service.
                    started.get(name).withIntent(intent).startCommand(0, started.size());
                    // Each new start pushes the quiet deadline back by one second.
                    quiet = System.currentTimeMillis() + 1000;
                }
            }
            // Idling on every pass runs the results that services post to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Skips an invisible view together with its whole subtree. A view gets a line only if it has
     * an id name or something to show (text, check state, progress or disabled), so a line looks
     * like "Switch #name "Label" [on]". Children are indented two more spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id, or with an id of zero or below, are printed without a name.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? idName(view) : "";
        StringBuilder line = new StringBuilder();
        // A CompoundButton is also a TextView, so its label and its on/off state both appear on
        // one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append('"').append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof ProgressBar) {
            line.append(" progress ").append(((ProgressBar) view).getProgress())
                    .append('/').append(((ProgressBar) view).getMax());
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        // A view with nothing to show is not printed, but its children are still visited below.
        if (line.length() > 0 || !id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + " " + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws for ids that are not resource ids, such as generated ones; those
     * get "" and so print without a name.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // A root that was never laid out has size 0, so the image falls back to 480 by 800.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is absent.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
