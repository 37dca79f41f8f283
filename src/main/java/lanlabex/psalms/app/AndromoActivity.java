package lanlabex.psalms.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's layout through the setContentView() hook,
 * shows the title in the action bar, offers Up to the parent that getParentClassNamesArray names,
 * and tells the screen the toolbar colour once the screen's onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's Up parent can be opened. */
    public static class NavigationHelper {

        /**
         * True when one of the activity's parent class names is an activity of this app. The
         * style tag names the look of the Up arrow; the action bar has one look here.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return parentOf(activity) != null;
        }

        static String parentOf(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app; try the next name.
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called inside onCreate, before the screen's own code runs. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colour is known, after the screen's onCreate.
     *
     * @param color toolbar swatch color, -1 if none
     * @param lightColor color for the player controls, -1 for the toolbar theme's
     */
    protected abstract void onToolbarSwatchReady(int color, int lightColor);

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the Up parents. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen has inflated its controls by now, so the swatch can colour them: the toolbar's
     * colour for their background, -1 so their tint comes from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The banner arrived late; the screen shows its content ad then. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by the screen once it has inflated its menu. The base adds no items of its own, so
     * addBaseItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up opens the parent screen, brought back to the top of the task. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent();
            up.setClassName(this, NavigationHelper.parentOf(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens hear only their own app's broadcasts, so from API 33 their receivers are
     * registered as not exported, as newer targets require.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }
}
