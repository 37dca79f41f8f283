package lanlabex.psalms.app;

import android.content.Context;

/** The app's name, as the share text names it. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
