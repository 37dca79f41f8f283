/*
 * Stand-in for the ad library's content-ad helper that the screens call: ads are not rebuilt, so
 * it loads nothing and the ad container stays empty.
 */
package lanlabex.psalms.app;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the container; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back; does nothing. */
    public static void refresh() {
    }
}
